/*
 * Boots the app under Robolectric and checks its start-up wiring: the Application subclass, that
 * an activity context and a service context resolve the same message and state buses, and that the
 * package's launch activity comes up without finishing. It prints what it found, so a run shows
 * the start.
 */
package com.lanvobex.audioplayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanvobex.audioplayer.common.BaseMainActivity;
import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's start in its host: README's start command runs this and shows what it prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * A minimal Service that never binds; it exists only to supply a service Context for the bus
	 * look-ups.
	 */
	public static class PlainService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void programStarts() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Service service = Robolectric.buildService(PlainService.class).create().get();
		MsgBus bus = MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui);
		// Getting the same instance from an activity context and a service context shows that the
		// bus is held app-wide, not per context.
		assertSame(bus, MsgBusHelper.fromContextOrThrow(service, R.id.bus_ui));
		StateBus stateBus = StateBusHelper.fromContextMainThOrThrow(activity, R.id.state_bus);
		assertSame(stateBus, StateBusHelper.fromContextMainTh(service, R.id.state_bus));
		System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
		System.out.println("bus_ui: " + bus + ", state_bus: " + stateBus);

		// The launcher class comes from the package manager's launch intent, so the test follows
		// the manifest instead of naming the class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume. The cast requires the launch activity to extend
		// BaseMainActivity.
		BaseMainActivity launcher = (BaseMainActivity)Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// A fresh launch must leave the launcher running, not finishing.
		assertFalse(launcher.isFinishing());
		System.out.println("launcher: " + launcher.getClass().getName() + " holds " + launcher.getIntent() + ", theme "
				+ app.getResources().getResourceEntryName(launcher.currentThemeId) + ", redirected " + launcher.redirected
				+ ", finishing " + launcher.isFinishing());
	}
}
