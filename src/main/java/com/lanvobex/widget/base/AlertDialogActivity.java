package com.lanvobex.widget.base;

import android.app.Activity;
import android.os.Bundle;

/** A dialog-styled activity that shows a PseudoAlertDialog.Builder's parts and obeys its commands. */
public class AlertDialogActivity extends Activity {
	public int serial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serial = getIntent().getIntExtra("EXTRA_SERIAL", 0);
	}
}
