/*
 * Checks the two bus types that the context helpers hand out. A message bus post reaches every
 * subscriber later on the main looper, send delivers at once to everyone except the given
 * subscriber, and unsubscribing stops both. A state bus stores values by id, reads them back as
 * other types, and announces each change on its own message bus. For an unknown bus id the helpers
 * return null, a NOOP bus or throw AssertionError, depending on the variant called.
 */
package com.lanvobex.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanvobex.equalizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusesTest {
	/**
	 * Fails the test if any delivery happens off the main looper, and records each message as
	 * "msg:arg1:arg2:obj".
	 */
	static class Recorder implements MsgBusSubscriber {
		final List<String> got = new ArrayList<>();

		@Override
		public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			got.add(msg + ":" + arg1 + ":" + arg2 + ":" + obj);
		}
	}

	@Test
	public void postReachesSubscribersOnMainThreadSendAtOnceNoneAfterUnsubscribe() {
		MsgBus bus = MsgBusHelper.fromContextOrThrow(RuntimeEnvironment.getApplication(), R.id.bus_ui);
		Recorder a = new Recorder(), b = new Recorder();
		// subscribe returns the bus itself, so calls can be chained.
		assertSame(bus, bus.subscribe(a));
		bus.subscribe(b);
		bus.post(7, 1, 2, "x");
		// post is asynchronous: nothing arrives until the main looper runs.
		assertTrue(a.got.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("7:1:2:x"), a.got);
		assertEquals(List.of("7:1:2:x"), b.got);

		// send skips the subscriber it is given, here a, and reaches b synchronously with no idle
		// needed.
		bus.send(a, 8, 0, 0, null);
		assertEquals(1, a.got.size());
		assertEquals("8:0:0:null", b.got.get(1));

		bus.unsubscribe(b);
		MsgBusHelper.unsubscribeQuietly(bus, a);
		// After both unsubscribe, neither send with a null subscriber nor post reaches anyone, so
		// the counts stay at 1 and 2.
		bus.send(null, 9, 0, 0, null);
		bus.post(10, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.got.size());
		assertEquals(2, b.got.size());
	}

	@Test
	public void stateWriteReadsBackByTypeAndIsAnnounced() {
		StateBus bus = StateBusHelper.fromContextMainThOrThrow(RuntimeEnvironment.getApplication(), R.id.state_bus);
		Recorder r = new Recorder();
		bus.getStateMsgBus().subscribe(r);
		// The ids of other buses are used only as arbitrary state keys. Setting the same value
		// twice is announced once.
		bus.setState(R.id.bus_ui, 1);
		bus.setState(R.id.bus_ui, 1);
		bus.setState(R.id.bus_dsp, true);
		assertEquals(1, bus.getIntState(R.id.bus_ui));
		assertTrue(bus.getBooleanState(R.id.bus_dsp));
		// An int stored under a key reads back as the string "1".
		assertEquals("1", bus.getStringState(R.id.bus_ui));
		assertEquals(0, bus.getIntState(R.id.state_bus));
		assertNull(bus.getObjectState(R.id.state_bus));
		shadowOf(Looper.getMainLooper()).idle();
		// An int change puts the value in arg1 and the boxed value in obj; a boolean leaves arg1
		// at 0 and carries true in obj.
		assertEquals(List.of(R.id.bus_ui + ":1:0:1", R.id.bus_dsp + ":0:0:true"), r.got);
	}

	@Test
	public void unknownBusIdGivesNoopNullOrThrows() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		assertNull(MsgBusHelper.fromContext(activity, 1));
		assertSame(MsgBus.NOOP, MsgBusHelper.fromContextOrNoop(activity, 1));
		assertNull(MsgBusHelper.INSTANCE.subscribe(activity, 1, new Recorder()));
		Recorder r = new Recorder();
		// A NOOP binding counts as unbound, so the real bus is looked up and r subscribed to it.
		MsgBus bound = MsgBusHelper.subscribeIfUnbound(activity, MsgBus.NOOP, R.id.bus_ui, r);
		assertNotSame(MsgBus.NOOP, bound);
		// An already bound bus comes back unchanged, even though the id given is unknown.
		assertSame(bound, MsgBusHelper.subscribeIfUnbound(activity, bound, 1, r));
		assertThrows(AssertionError.class, () -> MsgBusHelper.fromContextOrThrow(activity, 1));
		assertSame(StateBus.NOOP, StateBusHelper.fromContext(activity, 1));
		assertSame(StateBus.NOOP, StateBusHelper.fromContextMainThOrNoop(activity, 1));
		assertThrows(AssertionError.class, () -> StateBusHelper.fromContextOrThrow(activity, 1));
		assertThrows(AssertionError.class, () -> StateBusHelper.fromContextMainThOrThrow(activity, 1));
	}
}
