/*
 * Drives a cast button that follows the selected media route and opens a chooser or controller
 * screen when tapped. The constructor gets the router and loads the themed icon, either from a
 * shared cache or on a background executor that hands the result back to the main thread. It also
 * reads the route selector from the store; any failure there disables the button and nulls the
 * router, so every later path returns early. Attaching and detaching register and unregister
 * RouteCallback, and each of its events runs updateRoute, which recomputes flags, description,
 * drawable state, enabled state and animation. A long click posts a settings request on a message
 * bus, and two bus messages drive a pending state animation.
 */
package com.lanvobex.audioplayer.widget;

import common.BackgroundExecutors;
import common.CastConfig;
import common.DeviceFlags;
import common.MediaRouteChooserActivity;
import common.MediaRouteControllerActivity;
import common.MediaRouter;
import common.MediaRouter.RouteInfo;
import common.MediaRouterStore;
import common.RouteAnimator;
import common.RouteSelector;
import common.SettingsArgs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;

import com.google.android.gms.dynamite.DynamiteModule;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.FastButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Button that reflects the cast route state and opens the
 * {@link MediaRouteChooserActivity} or {@link MediaRouteControllerActivity} when tapped.
 */
public class MediaRouteButton extends FastButton implements MsgBus.MsgBusSubscriber {

	///////////////////////////////////////////////////////////////////////////
	// Static members
	private static final int[] ANIMATION_STATES = {2131559148};
	
	/**
	 * Shared by all instances and keyed by drawable id. It holds constant states so later buttons
	 * build a fresh drawable with newDrawable instead of loading again. It is written only in
	 * IconLoader.onLoaded on the main thread and read in the constructor.
	 */
	protected static final SparseArray<Drawable.ConstantState> drawableCache = new SparseArray<Drawable.ConstantState>(2);
	
    /**
     * checkedState is merged while connected but not casting; checkableState is merged while
     * casting.
     */
    private static final int[] checkedState = new int[] {android.R.attr.state_checked};
    private static final int[] checkableState = new int[] {android.R.attr.state_checkable};	

	///////////////////////////////////////////////////////////////////////////
	// Instance members
    private RouteSelector routeSelector = Utils.fixNullOrThrow(RouteSelector.EMPTY);

    /**
     * Null when cast setup was skipped or failed; most route, click and dialog paths check it and
     * return early.
     */
    private MediaRouter mediaRouter;
    private RouteCallback routeCallback;

    private String routeName;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; it gates callback registration,
     * the dialog, starting animations and the setEnabled call in updateRoute.
     */
    private boolean attached;
	private Drawable iconDrawable;
    /**
     * connected means a non-default route matching the selector is selected; casting additionally
     * requires that route to be a cast route.
     */
    private boolean connected;
    private boolean casting;

    /**
     * Set by the first animation bus message and consumed by the second, so the reverse animation
     * runs only after the forward states were applied.
     */
    private boolean animationPending;
	private RouteAnimator animator;
	
	private MsgBus msgBus;
	
	/**
	 * Non-null while a background icon load is in flight; setIconDrawable marks it cancelled so a
	 * late result cannot replace an icon set in the meantime.
	 */
	protected IconLoader iconLoader;

	///////////////////////////////////////////////////////////////////////////
	// Constructors

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(final Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
		
		// A button that is disabled at inflation gets no router, no callback and a NONE bus, which
		// turns every route-dependent method into a no-op.
		if (isEnabled()) {
			mediaRouter = MediaRouter.get(context);
			routeCallback = new RouteCallback();
	
			int iconDrawableId = Utils.getThemeDrawableResId(context, R.attr.iconCastButton);
			if (iconDrawableId != 0) {
				// Cache hit: a new drawable is built from the stored constant state synchronously,
				// and no loader is created.
				Drawable.ConstantState state = drawableCache.get(iconDrawableId);
				if (state != null) {
					setIconDrawable(state.newDrawable());
				} else {
					iconLoader = new IconLoader(iconDrawableId);
					// The loader is captured in a final local so both runnables keep checking this
					// loader's cancelled flag even after the field is cleared or replaced.
					final IconLoader loader = iconLoader;
					BackgroundExecutors.executor.execute(new Runnable() {public final void run() {
						// Cancellation is checked before the resource load and again on the main
						// thread, because setIconDrawable may run between the two steps.
						if (loader.cancelled) {return;}
						
						Drawable d;
						try {
							// A failed load yields null; onLoaded then skips the cache and sets a
							// null icon.
							d = context.getResources().getDrawable(loader.iconResId);
						} catch (Exception e) {
							d = null;
						}
						final Drawable drawable = d;
						// The result is posted to the main looper because setIconDrawable changes
						// the view.
						loader.handler.post(new Runnable() {public final void run() {
							if (loader.cancelled) {return;}
							
							loader.onLoaded(drawable);
						}});
					}});
				}
			}
	    	
			try {
				MediaRouterStore store = MediaRouterStore.get(context);
				RouteSelector newSelector = store.getRouteSelector();
		        if (newSelector == null) {throw new IllegalArgumentException("selector must not be null");}
		        // routeSelector starts as RouteSelector.EMPTY, so any different store selector is
		        // adopted. attached is still false during construction, so no callback is added
		        // here; onAttachedToWindow registers it.
		        if (mediaRouter != null && !routeSelector.equals(newSelector)) {
		            if (attached) {
		                if (!routeSelector.isEmpty()) {
		                    mediaRouter.removeCallback(routeCallback);
		                }
		                if (!newSelector.isEmpty()) {
		                    mediaRouter.addCallback(newSelector, routeCallback, 0);
		                }
		            }
	
		            routeSelector = newSelector;
		            updateRoute();
		        }
			} catch (Throwable t) {
				Log.e("MediaRouteButton", String.valueOf(t.getMessage()));
				
				// Only a DynamiteModule.LoadingException cause zeroes CastConfig.cc_button; other
				// failures just disable this button.
				if(t.getCause() instanceof DynamiteModule.LoadingException) {
                	CastConfig.cc_button = 0;
	            }
				
				// With the bus in use, no error message is shown here.
				if (!useMsgBus) {
                	showErrorMessage(R.string.app_cc_fail);
                }

				setEnabled(false); // Disables UI if Cast libs are missing
				
	            // Nulling the router and callback makes attach, detach, click and updateRoute skip
	            // all route work from now on.
	            mediaRouter = null;
	            routeCallback = null;
	            msgBus = MsgBus.NONE;
	            return;
			}
			
			updateContentDescription();
			
			setClickable(true);
			setFocusable(true);
			
			if (useMsgBus) {
				msgBus = MsgBus.Helper.fromContextOrThrow(context, 2131558749);
			} else {
				msgBus = MsgBus.NONE;
			}
		} else {
			mediaRouter = null;
            routeCallback = null;
            msgBus = MsgBus.NONE;		}
	}
	
	/**
	 * When the bus is used, clickability, focus and long-click follow the enabled state;
	 * updateRoute calls this on every route update while attached.
	 */
	@Override public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (useMsgBus) {
			setClickable(enabled);
			setFocusable(enabled);
			setLongClickable(enabled);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Lifecycle
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
        attached = true;
        // The callback is added only for a non-empty selector, and onDetachedFromWindow removes it
        // under the same condition, so the two calls stay paired. updateRoute then catches route
        // changes missed while detached.
        if (mediaRouter != null) {
            if (!routeSelector.isEmpty()) {
                mediaRouter.addCallback(routeSelector, routeCallback, 0);
            }
            updateRoute();
        }
        if (useMsgBus) {
        	msgBus.subscribe(this);
        }
    }

	@Override
    public void onDetachedFromWindow() {
        // attached is cleared before removing the callback and before super, so no route update or
        // dialog runs during teardown.
        attached = false;
        if (mediaRouter != null && !routeSelector.isEmpty()) {
            mediaRouter.removeCallback(routeCallback);
        }
        if (useMsgBus) {
        	msgBus.unsubscribe(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
		if (mediaRouter == null) {
			return super.performClick();
		} else {
			// The click sound plays only when no listener handled the click; showDialog's result
			// is ORed in, so the click counts as handled whenever the dialog is posted.
			boolean handled = super.performClick();

			if (!handled) {
				playSoundEffect(SoundEffectConstants.CLICK);
			}
			handled |= showDialog();
			return handled;
		}
    }

    private boolean showDialog() {
    	if (!attached) {
    		return false;
    	}

    	if (mediaRouter == null) {
    		return false;
    	}
    	
		RouteInfo route = MediaRouter.getSelectedRoute();
		final Intent intent;
		// The chooser opens, with the selector bundle as an extra, when the default route is
		// selected or the selected route does not match the selector; otherwise the controller
		// opens.
		if (route.isDefaultRoute() || !route.matchesSelector(routeSelector)) {
			intent = new Intent(getContext(), MediaRouteChooserActivity.class);
			intent.putExtra("route_selector", routeSelector.bundle);
		} else {
			intent = new Intent(getContext(), MediaRouteControllerActivity.class);
		}
		
		// Starting the activity is posted instead of run inline, and any Throwable it raises is
		// logged rather than thrown back into the click handling.
		postDelayed(new Runnable() { public void run() {
			try {
				Utils.getActivity(getContext()).startActivityForResult(intent, 0);
			} catch (Throwable t) {
				Log.e("MediaRouteButton", "", t);
			}
		}}, 0L);
		return true;
	}
    
    @Override
    public boolean performLongClick() {
    	// Settings arguments are built from this fixed URI and posted on a bus looked up from the
    	// context; haptic feedback depends on DeviceFlags.hapticFeedback.
    	Uri uri = Uri.parse("settings/audio_output_device_opts?uniqName=com.lanvobex.audioplayer/output.cc&device=chromecast");
		Bundle args = SettingsArgs.fromUri(uri);
		
		MsgBus msgBus = MsgBus.Helper.fromContextOrThrow(getContext(), 2131558748);
		msgBus.post(this, 2131558462, 0, 0, args);
    	
		if (DeviceFlags.hapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
    	return super.performLongClick();
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one state is merged: casting wins over
        // connected, and neither adds nothing.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (casting) {
            mergeDrawableStates(drawableState, checkableState);
        } else if (connected) {
            mergeDrawableStates(drawableState, checkedState);
        }

        return drawableState;
    }

    public final void setIconDrawable(Drawable iconDrawable) {
    	// An explicit icon cancels any pending background load so the loader cannot overwrite it.
    	if (iconLoader != null) {
    		iconLoader.cancelled = true;
    	}
    	
		this.iconDrawable = iconDrawable;
    	setDrawable(iconDrawable);
    	
        if (iconDrawable != null) {
        	startAnimation(iconDrawable);
        }
    }

	private void startAnimation(Drawable iconDrawable) {
		if (!attached) {
			return;
		}
		
		// Only an AnimationDrawable current frame is started, and only while attached and casting.
		Drawable draw = iconDrawable.getCurrent();
        if (draw instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) draw;
            if (casting && !animation.isRunning()) {
                animation.start();
            }
        }
	}
    
    @Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Being shown again restarts the icon animation if it is still casting.
		if (iconDrawable != null) {
        	startAnimation(iconDrawable);
        }
	}

    protected final void updateRoute() {
        if (mediaRouter == null) {
            return;
        }
        // Example: a selected non-default route that matches the selector and is a cast route,
        // starting from false flags, gives connected true, casting true and changed true, so the
        // casting description is set and the checkable state merged.
        RouteInfo route = MediaRouter.getSelectedRoute();
        boolean connected = !route.isDefaultRoute() && route.matchesSelector(routeSelector);
        boolean isRemotePlayback = connected &&
        		route.isCastRoute()
                ;

        boolean changed = false;
        // routeName is refreshed on every call, even when neither flag changes.
        routeName = route.name;
        if (this.connected != connected) {
            this.connected = connected;
            changed = true;
        }

        if (this.casting != isRemotePlayback) {
            this.casting = isRemotePlayback;
            changed = true;
        }

        if (changed) {
            updateContentDescription();
            refreshDrawableState();
        }
        if (attached) {
            setEnabled(MediaRouter.isRouteEnabled(routeSelector, 1));
        }
        if (iconDrawable != null) {
        	Drawable draw = iconDrawable.getCurrent();
        	if (draw instanceof AnimationDrawable) {
        		AnimationDrawable animation = (AnimationDrawable)draw;
	            // Unlike startAnimation, this also starts the animation on any change while
	            // attached, not only while casting.
	            if (attached && (changed || isRemotePlayback) && !animation.isRunning()) {
	                animation.start();
	            }
        	}
        }
        
        // A route-supplied icon is shown only on a connect without remote playback; on any other
        // change the themed icon is restored. setDrawable leaves iconDrawable as the themed icon,
        // so later animation and visibility handling still use it.
        if (!isRemotePlayback && connected && changed) {
        	final Uri iconUri = route.iconUri;
        	if (iconUri != null) {
	        	Drawable drawable = loadIcon(iconUri);
	        	if (drawable != null) {
	        		setDrawable(drawable);
	        	}
        	}
        } else if (changed) {
        	setDrawable(iconDrawable);
        }
    }

	private Drawable loadIcon(Uri iconUri) {
    	Drawable icon = null;
    	// android.resource URIs go through resolveResource, content and file URIs are read as
    	// streams, and any other scheme is treated as a file path. Each failure gives null, and
    	// the caller then keeps the current drawable.
    	String uriScheme = iconUri.getScheme();

    	if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uriScheme)) {
    		try {
    			IconResource iconResource = resolveResource(iconUri);
    			icon = iconResource.resources.getDrawable(iconResource.resId, getContext().getTheme());
    		} catch (Exception exception) {
    			// Ignore failure to load the image.
    			Log.w("MediaRouteButton", "Unable to open content: " + iconUri, exception);
    		}
    	} else if (ContentResolver.SCHEME_CONTENT.equals(uriScheme) || ContentResolver.SCHEME_FILE.equals(uriScheme)) {
    		InputStream inputStream = null;
    		try {
    			inputStream = getContext().getContentResolver().openInputStream(iconUri);
    			icon = Drawable.createFromStream(inputStream, null);
    		} catch (Exception exception) {
    			// Ignore failure to load the image.
    			Log.w("MediaRouteButton", "Unable to open content: " + iconUri, exception);
    		} finally {
    			// The stream is closed in finally so it is released even when decoding throws.
    			if (inputStream != null) {
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    					Log.e("MediaRouteButton", "", e);
    				}
    			}
    		}
    	} else {
    		icon = Drawable.createFromPath(iconUri.toString());
    	}
    	return icon;
	}
	
    /**
     * Resolves an android.resource URI to an {@link IconResource}.
     * @throws FileNotFoundException if the resource was not found.
     */
    private IconResource resolveResource(Uri uri) throws FileNotFoundException {
        // The authority names the package whose resources are used.
        String authority = uri.getAuthority();
        if (Utils.isEmpty(authority)) {
		    throw new FileNotFoundException("No authority: " + uri);
        }

        Resources res;
        try {
            PackageManager pm = getContext().getPackageManager();
            res = pm.getResourcesForApplication(authority);
        } catch (PackageManager.NameNotFoundException ex) {
            throw new FileNotFoundException("No package found for authority: " + uri);
        }

        List<String> path = uri.getPathSegments();
        if (path == null) {
            throw new FileNotFoundException("No path: " + uri);
        }
    	final int pathSize = path.size();

    	int resId;
        // One segment must be a numeric id. Two segments are type then name: for example, the path
        // drawable/icon calls getIdentifier("icon", "drawable", authority).
        if (pathSize == 1) {
            try {
                resId = Integer.parseInt(path.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
            }
        } else if (pathSize == 2) {
            resId = res.getIdentifier(path.get(1), path.get(0), authority);
        } else {
            throw new FileNotFoundException("More than two path segments: " + uri);
        }

        // getIdentifier returns 0 when nothing matches, and a parsed id of 0 is rejected the same
        // way.
        if (resId == 0) {
            throw new FileNotFoundException("No resource found for: " + uri);
        }

        IconResource iconRes = new IconResource();
        iconRes.resources = res;
        iconRes.resId = resId;
        return iconRes;
    }
    
    private void updateContentDescription() {
        String contentDescription = null;
        // Casting formats the route name into the casting string, connected uses the bare route
        // name, and otherwise the disconnected string is used.
        if (casting) {
            contentDescription = Utils.formatString(getContext().getString(R.string.mr_cast_button_casting), routeName);
        } else if (connected) {
        	contentDescription = routeName;
        } else {
            contentDescription = getContext().getString(R.string.mr_cast_button_disconnected);
        }
        
        setDescription(contentDescription);
    }

    /**
     * Every route and provider event, whatever route it concerns, just reruns updateRoute, which
     * recomputes all state from the router.
     */
    final class RouteCallback extends MediaRouter.MediaRouterCallback {
    	private MediaRouteButton button = MediaRouteButton.this;

        @Override
        public final void onRouteAdded(RouteInfo info) {
        	button.updateRoute();
        }

        @Override
        public final void onRouteRemoved(RouteInfo info) {
        	button.updateRoute();
        }

        @Override
        public final void onRouteChanged(RouteInfo info) {
        	button.updateRoute();
        }

        @Override
        public final void onRouteSelected(RouteInfo info) {
        	button.updateRoute();
        }

        @Override
        public final void onProviderAdded() {
        	button.updateRoute();
        }

        @Override
        public final void onProviderRemoved() {
        	button.updateRoute();
        }

        @Override
        public final void onProviderChanged() {
        	button.updateRoute();
        }

        @Override
        public final void onSelectionChanged() {
        	button.updateRoute();
        }
    }

    /**
     * The result of resolveResource: the package's Resources plus the resolved id.
     */
    public final class IconResource {
        @SuppressWarnings("unused")
		private MediaRouteButton owner = MediaRouteButton.this;

        public Resources resources;

        public int resId;
    }

    /**
     * The handler is bound to the main looper. cancelled is volatile because the main thread
     * writes it and the executor thread reads it.
     */
    final class IconLoader {
    	final Handler handler = new Handler(Looper.getMainLooper());
    	volatile boolean cancelled;
    	final int iconResId;
    	
    	IconLoader(int iconResId) {
			this.iconResId = iconResId;
		}

		protected final void onLoaded(Drawable drawable) {
			if (drawable != null) {
				// Only a successful load is cached, so a failed id is tried again by the next
				// button.
				drawableCache.put(iconResId, drawable.getConstantState());
			}
			
			// Clearing the field first means setIconDrawable finds no loader to cancel.
			iconLoader = null;
			setIconDrawable(drawable);
		}
    }

	@Override public void onBusMsg(MsgBus msgBus, int msg, int arg1, int arg2, Object obj) {
		// The first message, with the matching arg1, applies ANIMATION_STATES at once and marks an
		// animation pending. It falls back to RouteAnimator.Factory.of(this) when the animator
		// field is null.
		if (msg == 2131558488) {
			if (arg1 == 2131559352) {
				RouteAnimator animator = this.animator;
				if (animator == null) {
					animator = RouteAnimator.Factory.of(this);
				}
				animator.applyStates(this, ANIMATION_STATES);

				animationPending = true;
			}
		} else if (msg == 2131558489) {
			if (animationPending) {
				RouteAnimator animator = this.animator;
				if (animator == null) {
					animator = RouteAnimator.Factory.of(this);
				}
				// A gone view gets the null states applied directly; a view that is not gone
				// animates to them with 0.25F.
				if (getVisibility() != View.GONE) {
					animator.animateStates(this, null, 0.25F);
				} else {
					animator.applyStates(this, null);
				}
				
				animationPending = false;
			}
		}
	}
}
