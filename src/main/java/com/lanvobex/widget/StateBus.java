/*
 * Stores values by int state id under a lock, and announces every real change on its message bus.
 * Typed getters read the raw value and map missing or wrong-typed entries to 0, false or null.
 * setState stores the value and then posts, so subscribers get the news later on the main thread,
 * not inside the write.
 */
package com.lanvobex.widget;

import android.util.SparseArray;

import java.util.Objects;

/**
 * Values by state id. A write that changes a value is announced on the state message bus, with
 * the state id as the message, the int value (or 0) as arg1 and the value as obj.
 */
public class StateBus {
	/**
	 * NOOP drops every write, so its getters always see no value (null, 0 or false), and
	 * MsgBus.NOOP has no subscriber to tell.
	 */
	public static final StateBus NOOP = new StateBus(MsgBus.NOOP) {
		@Override
		public void setState(int stateId, Object value) {
		}
	};

	/** Whatever owns state buses by id. */
	public interface Owner {
		StateBus getStateBus(int busId);
	}

	/**
	 * Every access synchronizes on this array, so writers on several threads cannot interleave.
	 */
	private final SparseArray<Object> states = new SparseArray<>();
	private final MsgBus stateMsgBus;

	public StateBus(MsgBus stateMsgBus) {
		this.stateMsgBus = stateMsgBus;
	}

	public MsgBus getStateMsgBus() {
		return stateMsgBus;
	}

	public Object getObjectState(int stateId) {
		synchronized (states) {
			return states.get(stateId);
		}
	}

	public int getIntState(int stateId) {
		Object value = getObjectState(stateId);
		// A missing value or any value that is not a Number gives 0; a Long or Double is cut down
		// by intValue, so 3.9 gives 3.
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	public boolean getBooleanState(int stateId) {
		Object value = getObjectState(stateId);
		// A missing value, null, or a value of any other type gives false.
		return value instanceof Boolean && (Boolean)value;
	}

	public String getStringState(int stateId) {
		Object value = getObjectState(stateId);
		return value != null ? value.toString() : null;
	}

	public void setState(int stateId, Object value) {
		synchronized (states) {
			// SparseArray.get returns null for a missing key, so the indexOfKey check lets a first
			// write of null still be stored and announced instead of looking like an equal value.
			if (Objects.equals(states.get(stateId), value) && states.indexOfKey(stateId) >= 0) {
				return;
			}
			states.put(stateId, value);
		}
		// The post happens outside the lock. arg1 is the int form of a number (for example 7 for
		// 7L) and 0 otherwise; the bus itself is the sender, so it never receives its own
		// announcement.
		stateMsgBus.post(this, stateId, value instanceof Number ? ((Number)value).intValue() : 0, 0, value);
	}
}
