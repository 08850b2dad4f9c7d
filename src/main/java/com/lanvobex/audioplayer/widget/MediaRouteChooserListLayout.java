/*
 * Shows a one-column list of media routes the user can choose from, fed by the shared MediaRouter
 * rather than by a content query. When attached, it reads an optional route selector from the
 * hosting activity's intent and registers RouteCallback under it. Each add, change or remove event
 * calls refreshRoutes, which filters and name-sorts the routes and then either hands them to
 * RouteAdapter at once or defers them through the handler, so updates land at least 300 ms apart.
 * Tapping an enabled route selects it and dismisses the dialog, and a selection reported by the
 * router dismisses it too. Detaching unregisters the callback and drops any deferred update.
 */
package com.lanvobex.audioplayer.widget;

import common.MediaRouter;
import common.RouteSelector;
import common.ListModel;
import common.ListItem;
import common.ListAdapters;
import common.PowerListAdapter;
import common.ListQuery;
import common.BaseListAdapter;
import common.BaseListLayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaRouteChooserListLayout extends BaseListLayout {

    final static String TAG = "MediaRouteChooserListLayout"; //$NON-NLS-1$

    /**
     * Message code for a deferred adapter update; the filtered route list travels in the message's
     * obj field.
     */
    private final static int MSG_UPDATE_ROUTES = 1;

    private final MediaRouter router;

    private final RouteCallback routeCallback;

    private ArrayList<MediaRouter.RouteInfo> routeList;

    // Selector the routes are matched against
    private RouteSelector selector = RouteSelector.EMPTY;

    /**
     * Minimum spacing between two adapter updates; a refresh that comes sooner is scheduled for
     * lastUpdateTime plus this delay.
     */
    private final static long UPDATE_DELAY_MILLIS = 300;

    /**
     * Uptime of the last updateAdapter call; it starts at 0, so the first refresh is normally
     * applied at once.
     */
    private long lastUpdateTime;

    /**
     * True only between attach and detach; refreshRoutes returns without work while it is false.
     */
    private boolean attached;

    public MediaRouteChooserListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public MediaRouteChooserListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Routes are shown as a plain single column with no header, fast scroller or context menu.
        hasHeader = false;
        columnCount = 1;
        hasFastScroll = false;
        hasContextMenu = false;
        router = MediaRouter.getInstance(context);
        routeCallback = new RouteCallback();

        routeList = new ArrayList<MediaRouter.RouteInfo>();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // updateAdapter drops routes while listAdapter is null, so the list is set up before any
        // refresh below.
        initList();

        // The launching activity may pass a selector bundle under "route_selector"; if it is
        // missing, cannot be parsed or equals the current one, the current selector (EMPTY at
        // first) is kept.
        Bundle args = Utils.getActivity(getContext()).getIntent().getBundleExtra("route_selector"); //$NON-NLS-1$
        if(args != null) {
            RouteSelector selector = RouteSelector.fromBundle(args);
            if(selector != null && !this.selector.equals(selector)) { // Selector changed - unregister and register back again if attached
                this.selector = selector;
                if(attached) {
                    router.removeCallback(routeCallback);
                    router.addCallback(selector, routeCallback, 1);
                }
                refreshRoutes();
            }
        }

        attached = true;
        // Registers with whatever selector is now current, then the refresh below builds the
        // initial list.
        router.addCallback(selector, routeCallback, 1);

        refreshRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        releaseList();

        attached = false;
        router.removeCallback(routeCallback);
        // Removing the queued message keeps a deferred list from being pushed into the adapter
        // after the view has left the window.
        handler.removeMessages(MSG_UPDATE_ROUTES);

        super.onDetachedFromWindow();
    }

    @Override
    public final Uri getListUri() {
        // There is no content URI or model; routes come only from the router through
        // refreshRoutes.
        return null;
    }

    @Override
    public final boolean acceptsModel(ListModel aaModel) {
        return false;
    }

    @Override
    public final void onItemClick(ListItem listItem) {
        RouteAdapter adapter = (RouteAdapter)listAdapter;

        // Taps are ignored while the list is scrolling, i.e. while the scroll state is not 0.
        if(listView == null || listView.getScrollState() != 0) return;

        if(adapter == null) return;

        final int position = listItem.position;

        ArrayList<MediaRouter.RouteInfo> list = adapter.routes;
        // The position indexes the adapter's own copy of the routes, which is the list the rows
        // were bound from.
        if(list != null && position >= 0 && position < list.size()) {
            MediaRouter.RouteInfo route = list.get(position);
            if(route.enabled) {
                route.select();
                DialogBehavior.from(getContext()).dismiss(false, true);
            }
        }
    }

    @Override
    public final PowerListAdapter createAdapter(Context context, ListQuery query, PowerList listView) {
        return new RouteAdapter(context, query);
    }

    /**
     * Filters the route list to exclude unsuitable or unmatched routes.
     */
    private void filterRoutes(List<MediaRouter.RouteInfo> routes) {
        // Walks from the end so that removing index i never shifts an index still to be visited. A
        // route is kept only if it is non-null, not the default route, enabled and matching the
        // selector; for example, with four routes and the default at index 0, indices 3 to 1 are
        // checked first and index 0 is removed last.
        for (int i = routes.size(); i-- > 0; ) {
            MediaRouter.RouteInfo route = routes.get(i);
            if (route != null && (!route.isDefault()
                    && route.enabled
                    && route.matchesSelector(selector))) {
            } else {
                routes.remove(i);
            }
        }
    }

    /**
     * Rebuilds the filtered, name-sorted route list and passes it to the adapter,
     * delaying the update if the previous one was too recent.
     */
    public final void refreshRoutes() {
        if(!attached) return;

        // Copied because filterRoutes removes entries in place.
        ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>(MediaRouter.getRoutes());
        filterRoutes(routes);
        Collections.sort(routes, TitleComparator.INSTANCE);

        // Example: with the last update at 1000 ms, a refresh at 1100 ms is queued for 1300 ms; a
        // second refresh at 1200 ms replaces that queued message, so only the newest list is
        // applied at 1300 ms.
        if (SystemClock.uptimeMillis() - lastUpdateTime >= UPDATE_DELAY_MILLIS) {
            updateAdapter(routes);
        } else {
            handler.removeMessages(MSG_UPDATE_ROUTES);
            handler.sendMessageAtTime(handler.obtainMessage(MSG_UPDATE_ROUTES, routes),
                    lastUpdateTime + UPDATE_DELAY_MILLIS);
        }
    }

    final void updateAdapter(List<MediaRouter.RouteInfo> routes) {
        // The time is recorded even when there is no adapter, which still pushes the next
        // immediate update back.
        lastUpdateTime = SystemClock.uptimeMillis();
        if(listAdapter != null) {
            ((RouteAdapter)listAdapter).setRoutes(routes);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_ROUTES:
                    //noinspection unchecked
                    updateAdapter((List<MediaRouter.RouteInfo>)msg.obj);
                    break;
            }
        }
    };

    final class RouteCallback extends MediaRouter.MediaRouterCallback {
        private MediaRouteChooserListLayout owner = MediaRouteChooserListLayout.this;

        @Override
        public final void onRouteAdded(MediaRouter.RouteInfo route) {
            owner.refreshRoutes();
        }

        @Override
        public final void onRouteChanged(MediaRouter.RouteInfo route) {
            owner.refreshRoutes();
        }

        @Override
        public final void onRouteRemoved(MediaRouter.RouteInfo route) {
            owner.refreshRoutes();
        }

        @Override
        public final void onRouteSelected(MediaRouter.RouteInfo route) {
            // A route selected from anywhere, not only from this list, closes the dialog.
            DialogBehavior.from(owner.getContext()).dismiss(false, true);
        }
    }

    /**
     * The adapter for the list of available routes.
     */
    public final class RouteAdapter extends BaseListAdapter
            implements ListAdapters.IdMapper, ListAdapters.ViewBinder {
        private MediaRouteChooserListLayout owner = MediaRouteChooserListLayout.this;

        /**
         * The adapter's own copy of the routes; null until the first accepted setRoutes call, and
         * bindView and onItemClick both check bounds against it.
         */
        protected ArrayList<MediaRouter.RouteInfo> routes;

        private final Drawable defaultIcon;
        private final Drawable lineIcon;
        private final Drawable remoteIcon;
        private final Drawable specialIcon;

        public RouteAdapter(Context context, ListQuery query) {
            super(context, query);

            int[] attrs = {
                2130773411, // default route icon
                2130773418, // icon for device type 1
                2130773415, // icon for device type 2
                2130773414, // route group icon
            };
            // The four attributes are read in array order, so indices 0 to 3 fill the four
            // drawable fields below.
            TypedArray a = owner.getContext().obtainStyledAttributes(attrs);
            defaultIcon = a.getDrawable(0);
            lineIcon = a.getDrawable(1);
            remoteIcon = a.getDrawable(2);
            specialIcon = a.getDrawable(3);
            a.recycle();
        }

        public final void setRoutes(List<MediaRouter.RouteInfo> routes) {
            // Routes arriving while the adapter is not bound and active are dropped, and the next
            // refresh supplies them again. The incoming list is copied into this.routes, so the
            // caller's list is not kept.
            if(isBound() && isActive()) {
                itemCount = routes != null ? routes.size() : 0;

                if(this.routes == null) {
                    this.routes = new ArrayList<MediaRouter.RouteInfo>(routes);
                } else {
                    this.routes.clear();
                    this.routes.addAll(routes);
                }

                notifyChanged();
            }
        }

        @Override
        public final int getItemLayout(int position) {
            if(position >= 0) {
                return 2130968760; // route item layout
            }
            return super.getItemLayout(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is the row position, and getPositionForId maps it straight back, so ids are
            // not stable across refreshes.
            return position;
        }

        @Override
        public final int getPositionForId(long id, int position, int viewType, int flags, boolean current) {
            return (int)id;
        }

        @Override
        public final void bindView(View view, ListItem item, int offset, int position) {
            if(position == -4) return;

            ArrayList<MediaRouter.RouteInfo> routes = this.routes;
            // Binds only item views whose position lies inside the current route copy; any other
            // view is left untouched.
            if((view instanceof PowerListAdapter.ItemView) && position >= 0 && routes != null && position < routes.size()) {
                PowerListAdapter.ItemView iv = (PowerListAdapter.ItemView)view;

                if(view instanceof AAItemView) {
                    ((AAItemView)view).resetState();
                }

                MediaRouter.RouteInfo route = routes.get(position);
                String text = route.name;
                // The subtitle shows the host address when the route extras describe a Cast
                // device, and is null otherwise.
                CastDevice castDevice = CastDevice.getFromBundle(route.extras);
                String subText = castDevice != null ? castDevice.inetAddress.getHostAddress() : null;

                view.setEnabled(route.enabled);
                iv.setItem(position, position, text, subText, loadIcon(route));
            }
        }

        /**
         * Tries the route's own icon URI through the content resolver first; a failure to open or
         * decode it falls back to a themed icon, and the stream is closed in the finally block
         * either way. The fallback is chosen by device type (1 gives lineIcon, 2 gives
         * remoteIcon), then groups get specialIcon and everything else gets defaultIcon.
         */
        private Drawable loadIcon(MediaRouter.RouteInfo info) {
            InputStream instr = null;
            Uri iconUri = info.iconUri;
            if (iconUri != null) {
                try {
                    try {
                        instr = owner.getContext().getContentResolver().openInputStream(iconUri);
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to load " + iconUri, e); // If we fail to load a custom icon, let's fall back to the default.
                    }

                    if (instr != null) {
                        Drawable drawable = Drawable.createFromStream(instr, null);
                        if (drawable != null) {
                            return drawable;
                        }
                    }
                } finally {
                    if (instr != null) {
                        try {
                            instr.close();
                        } catch (IOException e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }
            }

            switch (info.deviceType) {
                case 1:
                    return lineIcon;
                case 2:
                    return remoteIcon;
            }
            return info.isGroup() ? specialIcon : defaultIcon;
        }
    }

    /**
     * Stateless, so one shared instance serves every sort.
     */
    static final class TitleComparator implements Comparator<MediaRouter.RouteInfo> {
        public static final TitleComparator INSTANCE = new TitleComparator();

        @Override
        public final int compare(MediaRouter.RouteInfo lhs, MediaRouter.RouteInfo rhs) {
            // Comparison ignores case, so "alpha" and "Alpha" compare equal, and Collections.sort
            // keeps their router order.
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }
}
