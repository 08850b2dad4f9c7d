/*
 * Hosts the settings search screen: a text box whose trimmed contents are kept in query, and a
 * list whose SearchAdapter is reloaded when that text changes or when the app bus reports that the
 * settings index changed. On attach it builds the adapter and touch handling once, loads the list,
 * hooks the text watcher and subscribes to the bus. On detach it unsubscribes and releases the
 * list. A row click reads the row's cursor, builds a settings uri and posts an open-settings
 * command on a second bus.
 */
package com.lanvobex.audioplayer.preference;

import internal.AdapterOptions;
import internal.BaseListAdapter;
import internal.ItemHolder;
import internal.ItemListener;
import internal.ListParams;
import internal.RowListParams;
import internal.SearchAdapter;
import internal.AppUtils;
import internal.Styleable;
import internal.TextUtil;
import internal.TouchConfig;
import internal.TouchDetector;
import internal.TouchHandler;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.EditText;
import com.lanvobex.widget.base.PowerList;
import com.lanvobex.widget.base.SceneFastLayout;
import com.lanvobex.widget.base.UriBundles;

public class SearchLayout extends SceneFastLayout implements ItemListener, TextWatcher, MsgBus.MsgBusSubscriber {
	
	/**
	 * Column order matters because onItemClick reads pref_key and pref_uri by index, 5 and 6, so
	 * reordering this array breaks uri building.
	 */
	public static final String[] SEARCH_COLUMNS = {"pref_search._id", "title", "summary", "breadcrumb", "icon", "pref_key", "pref_uri", "type"};
	
	public final int rowHeight;
	
	public SearchAdapter adapter;
	public PowerList list;
	public EditText searchEdit;
	
	public String query;
	
	public final MsgBus bus;
	
	public SearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SEARCH_LAYOUT);
		
		// Row height comes from attribute index 0 of the styleable, in pixels, falling back to 100
		// when unset.
		rowHeight = a.getDimensionPixelSize(0, 100);
		
		a.recycle();
		
		// The bus is resolved once here, so attach and detach subscribe and unsubscribe the same
		// instance.
		bus = MsgBus.Helper.fromContextOrThrow(context, R.id.bus_app);
	}
	
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Context context = getContext();
		AppUtils.ensureInitialized(context);
		
		// Setup runs only while list is still null. If search_list is missing, list and adapter
		// stay null, and the click, text and bus handlers then do nothing.
		if(list == null) {
			PowerList l = (PowerList) findViewById(R.id.search_list);
			if(l != null) {
				final AdapterOptions options = new AdapterOptions();
				final SearchAdapter adapter = new SearchAdapter(this, context, options, l);
				this.adapter = adapter;
				
				l.itemListener = this;
				
				// Row layout params for the list.
				final float density = getResources().getDisplayMetrics().density;
				// The row height from the attributes and the screen density shape each row.
				final ListParams params = new RowListParams(1, null, rowHeight, 0, density);
				params.startOffset = 0;
				
				final TouchHandler touchHandler = new TouchHandler(new TouchDetector(new TouchConfig(context), false));
				
				l.touchTracker.setup(params, adapter, touchHandler);
				
				this.list = l;
				
				adapter.reload();
			}
		}
		this.searchEdit = (EditText) findViewById(R.id.search_edit);
		// This watcher is what routes typing into onTextChanged and so into adapter reloads.
		this.searchEdit.addTextChangedListener(this);
		
		bus.subscribe(this);
	}
	
	@Override
	public final void onDetachedFromWindow() {
		// Undoes the subscribe done in onAttachedToWindow before the list is torn down.
		bus.unsubscribe(this);
		
		PowerList l = this.list;
		if(l != null) {
			l.onInteractivityCancel();
			l.releaseResources();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public final void onItemLongPress(ItemHolder holder) {
		
	}
	
	@Override
	public final void onItemViewAttached(ItemHolder holder, View view) {
		
	}
	
	@Override
	public final void onItemViewDetached(ItemHolder item, View holderView) {
	
	}
	
	@Override
	public final void onItemClick(ItemHolder holder) {
		SearchAdapter adapter = this.adapter;
		if(adapter == null) return;
		
		final int position = holder.position;
		final Cursor c = adapter.cursor;
		Uri uri = null;
		// Settings uri is built from the pref_uri and pref_key columns of the clicked row
		if(position >= 0 && position < adapter.count && c != null && !c.isClosed()) {
			if(c.moveToPosition(position)) {
				// For example, pref_uri "audio" and pref_key "gain" give "settings/audio#gain".
				uri = Uri.parse("settings/" + c.getString(6) /*pref_uri*/ + "#"
						+ c.getString(5) /*pref_key*/);
			}
		}
		if(uri != null) {
			BaseBundle args = UriBundles.fromUri(getContext(), uri);
			if(args != null) {
				// The flag travels with the bundle to the open-settings command.
				args.putBoolean("no_backstack", true);
				MsgBus.Helper.fromContextOrThrow(getContext(), R.id.bus_app_cmd).post(this,
						R.id.cmd_app_open_settings, 0, 0, args);
			}
		}
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimming means "bass " and "bass" count as the same query, so only real changes trigger
		// a reload.
		final String ns = s.toString().trim();
		if(!TextUtil.areEqual(query, ns)) {
			query = ns;
			BaseListAdapter adapter = this.adapter;
			if(adapter != null) {
				adapter.reload();
			}
		}
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		// Other bus messages are ignored.
		if(msg == R.id.msg_app_settings_index_changed) {
			BaseListAdapter adapter = this.adapter;
			if(adapter != null) {
				adapter.reload();
			}
		}
	}
}
