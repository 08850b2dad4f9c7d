/*
 * Builds LaunchActivity from prepared intents and checks what it does on create. The theme must
 * give the powerui styles, or creation throws BadSkinException. The incoming intent is stripped of
 * extras and of clip items without text, and the kept items lose their URIs. A new-task launch
 * with an action other than MAIN is relaunched into the task and the first screen finishes. A
 * launcher start that is not the task root, or that runs under another Application, finishes too
 * and sets redirected.
 */
package common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.base.BadSkinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import support.AppServiceManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
	/**
	 * A content URI under the app's own authority; the relaunch passes it on, while one under
	 * another authority is dropped.
	 */
	static final Uri SONG = Uri.parse("content://com.lanvobex.equalizer.rest/song/1");

	/** An Application of another program that serves the services but is not ours */
	public static class ForeignApp extends android.app.Application {
		@Override
		public Object getSystemService(String name) {
			// Gives the service lookup that LaunchActivity uses, so the only difference from the
			// real app is the Application class itself.
			return "RestLibrary".equals(name) ? new AppServiceManager(this) : super.getSystemService(name);
		}
	}

	static ActivityController<LaunchActivity> launcher(Intent intent) {
		// Sets LaunchActivity only when the intent names no component, so an intent already naming
		// another package reaches the screen as received.
		if (intent.getComponent() == null) {
			intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
		}
		return Robolectric.buildActivity(LaunchActivity.class, intent);
	}

	static Intent main() {
		// The intent a home-screen launcher sends.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	@Test
	public void opensWithPoweruiStylesAndThemeWithoutThemThrows() {
		LaunchActivity a = launcher(main()).setup().get();
		assertFalse(a.isFinishing());
		// After a normal launch the screen runs with LauncherSkin, whose theme resolves
		// BasePoweruiStyles to PoweruiBase.
		assertEquals(R.style.LauncherSkin, a.currentThemeId);
		assertEquals(R.style.PoweruiBase, AUtils.resolveStyleResId(a.getTheme(), R.attr.BasePoweruiStyles));

		// after a launch that resolved the styles, so a stale shared TypedValue would hide the missing ones
		ActivityController<LaunchActivity> plain = launcher(main());
		// Theme_Material has no BasePoweruiStyles attribute; it is set before create, so create
		// must throw.
		plain.get().setTheme(android.R.style.Theme_Material);
		assertThrows(BadSkinException.class, plain::create);
	}

	@Test
	public void launchIntentIsFiltered() {
		// The first item has text and a URI, and the second added below has only a URI, so the
		// filter has one item to keep and one to drop.
		ClipData clip = new ClipData(new ClipDescription("c", new String[]{"text/plain"}), new ClipData.Item("kept", null, SONG));
		clip.addItem(new ClipData.Item(null, null, SONG));
		Intent intent = new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setComponent(new ComponentName("other.app", LaunchActivity.class.getName())).putExtra("evil", "x");
		intent.setClipData(clip);
		LaunchActivity a = launcher(intent).create().get();
		// the restart goes out with the filtered intent, which the screen holds too
		Intent filtered = shadowOf(a).getNextStartedActivity();
		// The restart targets the fixed component asserted here, not the other.app component on
		// the incoming intent.
		assertEquals(new ComponentName("android", "java.lang.Void"), filtered.getComponent());
		assertNull(filtered.getExtras());
		// The item without text is removed, and the kept item keeps its text but loses its URI.
		assertEquals(1, filtered.getClipData().getItemCount());
		assertEquals("kept", filtered.getClipData().getItemAt(0).getText());
		assertNull(filtered.getClipData().getItemAt(0).getUri());
		assertFalse(a.getIntent().hasExtra("evil"));
	}

	@Test
	public void newTaskWithOtherActionRelaunchesSingleTopMainStays() {
		Intent view = new Intent(Intent.ACTION_VIEW, SONG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		LaunchActivity a = launcher(view).create().get();
		assertTrue(a.redirected);
		assertTrue(a.isFinishing());
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(SONG, again.getData());
		// The flags are exactly these three: NEW_TASK is replaced by CLEAR_TOP and SINGLE_TOP, and
		// the read grant is kept.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION, again.getFlags());
		view.setData(Uri.parse("content://other.app/song/1"));
		assertNull(shadowOf(launcher(view).create().get()).getNextStartedActivity().getData()); // another app's content is not passed on

		// A MAIN launch in a new task stays open with no restart, but its extras are still
		// removed.
		LaunchActivity m = launcher(main().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("evil", "x")).create().get();
		assertFalse(m.redirected);
		assertFalse(m.getIntent().hasExtra("evil"));
		assertFalse(m.isFinishing());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void launcherStartOverRunningTaskFinishes() {
		ActivityController<LaunchActivity> c = launcher(main());
		// Marks the screen as not the task root, as when the launcher starts it over a running
		// task.
		shadowOf(c.get()).setIsTaskRoot(false);
		LaunchActivity a = c.create().get();
		assertTrue(a.redirected);
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(application = ForeignApp.class)
	public void wrongApplicationFinishes() {
		LaunchActivity a = launcher(main()).create().get();
		assertTrue(a.redirected);
		assertTrue(a.isFinishing());
	}
}
