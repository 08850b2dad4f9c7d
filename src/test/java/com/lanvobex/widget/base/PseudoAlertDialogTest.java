/*
 * A PseudoAlertDialog built from a host activity is shown as a separate AlertDialogActivity
 * started by an intent. The test catches that intent and builds the activity itself, then clicks
 * its views or calls the dialog object to check the view text, enabled and visible state, listener
 * calls and finishing. Calls made on builder.dialog take effect at once. Calls through the handle
 * taken from the dialog activity need the main looper to run. got collects listener calls as
 * "name:which:isPseudoAlertDialog" strings.
 */
package com.lanvobex.widget.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.PseudoAlertDialogAPI;

import common.AlertDialogHost;
import common.AlertDialogSupport;
import common.DialogLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PseudoAlertDialogTest {
	/** A dialog host as the program's screens are: an Activity implementing AlertDialogHost. */
	public static class Host extends Activity implements AlertDialogHost {
		/**
		 * One object serves both as the dialog support and as the launcher that show() goes
		 * through.
		 */
		final AlertDialogSupportImpl support = new AlertDialogSupportImpl(this);

		@Override
		public AlertDialogSupport getAlertDialogSupport() {
			return support;
		}

		@Override
		public DialogLauncher getDialogLauncher() {
			return support;
		}
	}

	private Host host;
	private final List<String> got = new ArrayList<>();

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	private AlertDialogActivity open(PseudoAlertDialog.Builder builder) {
		// show() only starts an activity; no dialog window exists until the caught intent is built
		// below.
		builder.show();
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		TextView view = a.findViewById(id);
		// Returns null for a view that is hidden or sits under a hidden parent, so assertions can
		// tell a hidden view from empty text.
		return view.getVisibility() == View.VISIBLE && view.isShown() ? view.getText().toString() : null;
	}

	private DialogInterface.OnClickListener click(String name) {
		// Records the button or item index and whether the listener was given the
		// PseudoAlertDialog itself.
		return (di, which) -> got.add(name + ":" + which + ":" + (di instanceof PseudoAlertDialog));
	}

	@Test
	public void showOpensTheDialogAndPositiveCallsItsListenerAndCloses() {
		PseudoAlertDialog.Builder builder = new PseudoAlertDialog.Builder(host).setTitle("T").setMessage("M")
				.setPositiveButton("OK", click("pos")).setNegativeButton("No", null)
				.setCheckbox("Again", (di, which, checked) -> got.add("box:" + checked));
		View custom = new View(host);
		builder.setView(custom);
		AlertDialogActivity dialog = open(builder);
		// The custom view is placed inside the android.R.id.custom container of the dialog window.
		assertSame(dialog.findViewById(android.R.id.custom), custom.getParent());
		assertEquals("T", text(dialog, R.id.dialogs_title));
		assertEquals("M", text(dialog, android.R.id.message));
		assertEquals("No", text(dialog, android.R.id.button2));
		// No neutral button was set, so button3 is hidden; the negative button shows even with a
		// null listener.
		assertNull(text(dialog, android.R.id.button3));
		assertTrue(builder.dialog.isShowing());
		PseudoAlertDialog shown = builder.dialog;
		dialog.findViewById(android.R.id.checkbox).performClick();
		dialog.findViewById(android.R.id.button1).performClick();
		// which is -1, the value DialogInterface uses for the positive button.
		assertEquals(List.of("box:true", "pos:-1:true"), got);
		assertTrue(dialog.isFinishing());
		assertFalse(shown.isShowing());

		AlertDialogActivity stays = open(new PseudoAlertDialog.Builder(host).setDismissOnPositive(false)
				.setPositiveButton("OK", click("pos")));
		// With dismiss-on-positive off, the listener still runs (a third entry) but the window
		// stays open.
		stays.findViewById(android.R.id.button1).performClick();
		assertEquals(3, got.size());
		assertFalse(stays.isFinishing());
	}

	@Test
	public void choiceItemsReachTheirListeners() {
		AlertDialogActivity single = open(new PseudoAlertDialog.Builder(host)
				.setSingleChoiceItems(new CharSequence[] {"a", "b"}, 0, click("single")));
		ListView list = single.findViewById(android.R.id.list);
		// A single-choice click passes the item position as which, moves the check and leaves the
		// dialog open.
		list.performItemClick(null, 1, 1);
		assertEquals(List.of("single:1:true"), got);
		assertEquals(1, list.getCheckedItemPosition());
		assertFalse(single.isFinishing());

		AlertDialogActivity multi = open(new PseudoAlertDialog.Builder(host).setMultiChoiceItems(
				new CharSequence[] {"a", "b"}, new boolean[] {false, true}, (di, which, checked) -> got.add("multi:" + which + ":" + checked)));
		list = multi.findViewById(android.R.id.list);
		// Item 1 starts checked, so clicking it reports false; item 0 starts unchecked and reports
		// true.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		assertEquals(List.of("single:1:true", "multi:1:false", "multi:0:true"), got);
		assertFalse(multi.isFinishing());

		AlertDialogActivity plain = open(new PseudoAlertDialog.Builder(host).setItems(new CharSequence[] {"a", "b"}, click("plain")));
		((ListView)plain.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// A plain item list closes after a click; index 3 is the fourth recorded call.
		assertEquals("plain:0:true", got.get(3));
		assertTrue(plain.isFinishing());
	}

	@Test
	public void commandsChangeTheOpenDialog() {
		PseudoAlertDialog.Builder builder = new PseudoAlertDialog.Builder(host).setTitle("T").setMessage("M")
				.setPositiveButton("OK", null).setCancelable(false).setOnCancelListener(di -> got.add("cancel"))
				.setOnDismissListener(di -> got.add("dismiss"));
		AlertDialogActivity dialog = open(builder);
		PseudoAlertDialog pad = builder.dialog;
		// These setters return the dialog, so they chain, and they change the open window with no
		// idle.
		pad.setTitle("T2").setMessage("M2").setPositiveButtonEnabled(false);
		assertEquals("T2", text(dialog, R.id.dialogs_title));
		assertEquals("M2", text(dialog, android.R.id.message));
		assertFalse(dialog.findViewById(android.R.id.button1).isEnabled());
		pad.toProgress("Working");
		assertEquals("Working", text(dialog, R.id.dialogs_progress_message));
		// Switching to progress hides the message.
		assertNull(text(dialog, android.R.id.message));
		// With cancelable false, neither cancel() nor the back key closes the window, and the
		// cancel listener is not called.
		pad.cancel();
		dialog.onBackPressed();
		assertFalse(dialog.isFinishing());
		pad.toToast("Done");
		assertEquals("Done", text(dialog, R.id.dialogs_toast_text));
		// The toast replaces the progress view.
		assertNull(text(dialog, R.id.dialogs_progress_message));
		pad.dismiss();
		assertTrue(dialog.isFinishing());
		// dismiss() closes the window and calls only the dismiss listener, once.
		assertEquals(List.of("dismiss"), got);

		PseudoAlertDialog.Builder cancelable = new PseudoAlertDialog.Builder(host).setMessage("M")
				.setOnCancelListener(di -> got.add("cancel")).setOnDismissListener(di -> got.add("dismiss"));
		dialog = open(cancelable);
		cancelable.dialog.cancel();
		assertTrue(dialog.isFinishing());
		// A cancel on a cancelable dialog finishes it and calls the cancel listener and then the
		// dismiss listener.
		assertEquals(List.of("dismiss", "cancel", "dismiss"), got);
	}

	@Test
	public void handleFromInsideTheDialogActsOnIt() {
		AlertDialogActivity dialog = open(new PseudoAlertDialog.Builder(host).setMessage("M"));
		PseudoAlertDialogAPI handle = PseudoAlertDialog.getPseudoAlertDialog(dialog);
		// Only the dialog activity yields a handle; the host activity gives null.
		assertNull(PseudoAlertDialog.getPseudoAlertDialog(host));
		handle.toProgress("Busy");
		// Handle commands are delivered through the main looper, so each one is followed by an
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Busy", text(dialog, R.id.dialogs_progress_message));
		handle.toToast(0, "Saved", "to file", -1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", text(dialog, R.id.dialogs_toast_text));
		assertEquals("to file", text(dialog, R.id.dialogs_toast_hint));
		handle.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void newBuilderNeedsAnAlertDialogHost() {
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		// The factory returns null for an activity that is not an AlertDialogHost rather than
		// building a dialog for it.
		assertNull(new PseudoAlertDialog.BuilderFactory().newBuilder(plain));
		assertNotNull(new PseudoAlertDialog.BuilderFactory().newBuilder(host));
	}

	@Test
	public void commandsReachOnlyTheirDialogAndAToastClosesAfterItsDuration() {
		PseudoAlertDialog.Builder first = new PseudoAlertDialog.Builder(host).setMessage("1");
		AlertDialogActivity one = open(first);
		AlertDialogActivity two = open(new PseudoAlertDialog.Builder(host).setMessage("2"));
		// The toast goes only to the first window, and the second keeps its message.
		first.dialog.toToast("Bye");
		assertEquals("2", text(two, android.R.id.message));
		// The toast closes its window after 900 ms and by 1100 ms; the second dialog is left open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(one.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(one.isFinishing());
		assertFalse(two.isFinishing());
	}
}
