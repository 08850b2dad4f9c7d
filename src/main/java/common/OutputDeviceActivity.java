/*
 * Builds its ListView in code rather than from a layout; onCreate sets the preferences and key
 * prefix that onItemClick later writes through. Keys are the prefix plus buf_preset for the list
 * index and buf_ms for the matching value of R.array.buf_preset_ms.
 */
package common;

import shared.OutputActions;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvobex.equalizer.R;

/**
 * Buffer size of a plugin on a device (extras uniqName, device): a tap on a preset stores it and its
 * length under the plugin's prefix and returns RESULT_OK.
 */
public class OutputDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
	private SharedPreferences prefs;
	private String prefix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefix = OutputActions.prefixFor(getIntent().getStringExtra("uniqName"), getIntent().getStringExtra("device"));
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.pref_entries_buf_preset)));
		// Index 0 is checked when nothing is stored yet.
		list.setItemChecked(prefs.getInt(prefix + "buf_preset", 0), true);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both arrays are read at the same position, so buf_preset_ms needs at least as many
		// entries as there are preset names; tapping row 2 stores 2 and the third milliseconds
		// value. apply() writes asynchronously.
		prefs.edit().putInt(prefix + "buf_preset", position).putInt(prefix + "buf_ms", getResources().getIntArray(R.array.buf_preset_ms)[position]).apply();
		// The result is set before finish(), so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
