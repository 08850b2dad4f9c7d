/*
 * Joins lookup of a state bus by id with access to the registry of main-thread buses; NOOP answers
 * every id with StateBus.NOOP.
 */
package com.lanvobex.widget;

/** An Activity or the Application that owns state buses by id. */
public interface StateBusHost extends StateBus.Owner {
	StateBusHost NOOP = new StateBusHost() {
		@Override
		public StateBus getStateBus(int busId) {
			return StateBus.NOOP;
		}

		@Override
		public MainThreadStateBusRegistry getMainThreadRegistry() {
			// A new empty registry comes back on every call, so anything registered on it is lost.
			return new MainThreadStateBusRegistry();
		}
	};

	@Override
	StateBus getStateBus(int busId);

	MainThreadStateBusRegistry getMainThreadRegistry();
}
