/*
 * Lists playlists so the user can pick one and return a home-screen shortcut for it to the
 * launching activity. A click on a playlist with a nonzero id and a non-empty title builds that
 * playlist's items URI, which carries an "shf" parameter set from a checkbox. It then asks the
 * AAProvider for the playlist's artwork. The result callback posts to a Handler made at click
 * time, which builds either a ShortcutManager result intent or legacy shortcut extras, sets it as
 * the activity result and dismisses the dialog. The provider is acquired before the request and
 * released one second later.
 */
package com.lanvobex.audioplayer.widget;

import common.AAProvider;
import common.AAResponse;
import common.AAResultCallback;
import common.BitmapScaler;
import common.DeviceFlags;
import common.LaunchActivity;
import common.ListItem;
import common.MediaLibrary;
import common.PlaylistListLayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastCheckBox;

public class PlaylistSelectShortcutListLayout extends PlaylistListLayout {

    public PlaylistSelectShortcutListLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PlaylistSelectShortcutListLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The list is set up only after the parent's attach work has run.
        initList();
    }

    @Override
    public final void onItemClick(ListItem listItem) {
        // Taps during scrolling, or before an adapter exists, are ignored.
        if(listView == null || listView.getScrollState() != 0) return;
        final PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
        if(adapter == null) return;

        final int position = listItem.position;

        final long id = adapter.getItemId(position);
        final String title = adapter.getItemTitle(position);
        // A zero id or empty title means there is nothing to point a shortcut at, so the click
        // does nothing.
        if(id != 0 && Utils.notEmpty(title)) {
            View rootView = getRootView();
            // The checkbox is found by id in the root view rather than in this list; when checked,
            // shf becomes "2" instead of "0".
            boolean checked = ((FastCheckBox)rootView
                    .findViewById(2131559114)).isChecked();

            final Uri uri = MediaLibrary.get(getContext()).playlists.buildItemsUri(id, 0, -1)
                    .appendQueryParameter("shf", !checked ? Integer.toString(0) : Integer.toString(2)).build();

            // Made on the click thread, so the result intent is built and set there, whatever
            // thread onResult runs on.
            final Handler handler = new Handler();

            // True only on API 26 or later with a ShortcutManager present, and, on devices with
            // RESTRICTED_SHORTCUTS, only from API 28. It picks between the two result formats and
            // decides whether the artwork is shrunk.
            final boolean supportsShortcuts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && (ShortcutManager)getContext().getSystemService(Context.SHORTCUT_SERVICE) != null
                    && (!DeviceFlags.RESTRICTED_SHORTCUTS || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

            final AAProvider provider = (AAProvider)Utils.notNull(getContext().getApplicationContext()
                    .getSystemService("__AAProvider"));

            // This acquire is paired with the delayed release at the end of the click handler.
            provider.acquire();
            provider.request(-1, 48, id, 9, 0,
                    new AAResultCallback() {
                @Override
                public boolean onResult(boolean canceled, long id, int type, int cmd, AAResponse response, Object user) {
                    Bitmap _scaled = null;
                    // An Empty response leaves scaled null, which later selects the resource icon.
                    if(!(response instanceof AAResponse.Empty)) {
                        final Bitmap bitmap = response.getBitmap();
                        _scaled = bitmap;
                        if(bitmap != null) {
                            try {
                                // The artwork is copied as an immutable RGB_565 bitmap, and on the
                                // legacy path scaled to at most 256 pixels. If either step throws,
                                // the error is logged and scaled keeps the last bitmap assigned to
                                // it.
                                _scaled = bitmap.copy(Bitmap.Config.RGB_565, false);
                                if(!supportsShortcuts && _scaled != null){
                                    // Adaptive icons are not available, so shrink the bitmap
                                    BitmapScaler.Options options = new BitmapScaler.Options();
                                    options.mode = 5;
                                    options.setMaxSize(256);
                                    _scaled = BitmapScaler.scale(_scaled, options);
                                }
                            } catch (Throwable ex){
                                Log.e("PlaylistSelectShortcutListLayout", "", ex); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }

                    // Final copy so the posted Runnable can read the bitmap.
                    final Bitmap scaled = _scaled;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getContext(), LaunchActivity.class)
                                    .setAction(Intent.ACTION_VIEW)
                                    .setData(uri);

                            if(supportsShortcuts){
                                try {
                                    ShortcutManager shortcutManager = (ShortcutManager)getContext().getSystemService(Context.SHORTCUT_SERVICE);
                                    Icon icon = null;
                                    if(scaled != null) {
                                        icon = Icon.createWithAdaptiveBitmap(scaled);
                                    }
                                    if(icon == null) {
                                        icon = Icon.createWithResource(getContext(), 2130903046);
                                    }

                                    // The shortcut id is the URI string, so the same playlist with
                                    // the same shf value always yields the same id.
                                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), uri.toString())
                                            .setIntent(intent)
                                            .setShortLabel(title)
                                            .setIcon(icon);

                                    ShortcutInfo shortcutInfo = builder.build();

                                    // The launch intent is wrapped into the platform's shortcut
                                    // result intent, which becomes the activity result.
                                    intent = shortcutManager.createShortcutResultIntent(shortcutInfo);

                                    Utils.getActivity(getContext()).setResult(Activity.RESULT_OK, intent);
                                }catch (Throwable ex){
                                    Log.e("PlaylistSelectShortcutListLayout", "", ex); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                            } else {
                                // Legacy format: the launch intent, title and either the bitmap or
                                // a resource icon go in as extras.
                                Intent data = new Intent();
                                data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                                data.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                                if (scaled == null){
                                    data.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                            Intent.ShortcutIconResource.fromContext(getContext(), 2130837990));
                                }else {
                                    data.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaled);
                                }

                                Utils.getActivity(getContext()).setResult(Activity.RESULT_OK, data);
                            }

                            DialogBehavior.from(getContext()).dismiss(false, true);
                        }
                    });
                    return false;
                }
            }, null);

            // Released after 1000 ms whether or not the artwork result has arrived.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    provider.release();
                }
            }, 1000);
        }
    }
}
