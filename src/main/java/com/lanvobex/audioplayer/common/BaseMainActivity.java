/*
 * Rebuilds the launching Intent from an allow-list of its fields, replaces the activity's intent
 * with the filtered copy, and may finish and restart itself before normal startup continues.
 * applyThemeFromState copies the cached theme and then layers rounded-corner and powerui styles on
 * top. onCreate sets orientation and theme before super.onCreate, then filters the component,
 * package, flags, action, data, type, categories, extras, clip data, identifier and source bounds.
 * The redirected field records every early exit, whether from a self-restart, LaunchChecker, or a
 * missing application.
 */
package com.lanvobex.audioplayer.common;

import support.ActivityState;
import support.ClipDataSink;
import support.IntentSourceCompat;
import support.TypedValues;
import support.ClipItemSanitizer;
import support.DisplayCompat;
import support.AppServiceManager;
import support.ExtraFilter;
import support.ThemedActivityState;
import support.LaunchChecker;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.RoundedCorner;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.base.BadSkinException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public abstract class BaseMainActivity extends BaseActivity {

	// Set when this activity finished or restarted itself in onCreate
	public boolean redirected;

	/**
	 * Style order matters: the rounded-corner style is forced over the copied theme, while the Top
	 * and then Base powerui styles are applied unforced, so they only fill attributes still unset
	 * and Top values win over Base.
	 */
	@Override public final void applyThemeFromState(ActivityState state, Resources.Theme theme) {
		ThemedActivityState themedActivityState = (ThemedActivityState)state;

		currentThemeId = themedActivityState.themeId;
		theme.setTo(themedActivityState.theme);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // android.view.RoundedCorner requires api=31
			Display display = getDisplay();

			if (display != null) {
				RoundedCorner roundedCorner = DisplayCompat.getRoundedCorner(display);
				// A display reporting radius 0, or no corner at all, leaves the theme untouched.
				if (roundedCorner != null && roundedCorner.getRadius() > 0) {
					int styleRes = AUtils.resolveStyleResId(theme, R.attr.OptionRoundedScreenCorners);
					if (styleRes != 0) { // override default style
						theme.applyStyle(styleRes, true);
					}
				}
			}
		}

		// One shared TypedValue serves both lookups, so each failed lookup zeroes resourceId to
		// keep an id from an earlier resolve from being applied.
		TypedValue typedValue = TypedValues.sharedValue;
		if (!theme.resolveAttribute(R.attr.TopPoweruiStyles, typedValue, true)) { typedValue.resourceId = 0; } // not found leaves the shared value as it was
		int poweruiStyleResId;
		// Both attributes are required; Base is only looked up once Top resolved, and a missing
		// one aborts with BadSkinException.
		if ((poweruiStyleResId = typedValue.resourceId) != 0) {
			theme.applyStyle(poweruiStyleResId, false);

			if (!theme.resolveAttribute(R.attr.BasePoweruiStyles, typedValue, true)) { typedValue.resourceId = 0; }
			if ((poweruiStyleResId = typedValue.resourceId) != 0) {
				theme.applyStyle(poweruiStyleResId, false);
			} else {
				throw new BadSkinException("bad BasePoweruiStyles attr for me=" + this);
			}
		} else {
			throw new BadSkinException("bad TopPoweruiStyles attr for me=" + this);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// Orientation and theme are configured before super.onCreate
		setAsLastStartedNonTempActivity();
		setOrientationFromPrefs();

		// The theme is set again only when there is no cached state or its theme id differs from
		// currentThemeId, and this happens before super.onCreate.
		if ((activityState == null) || currentThemeId != ((ThemedActivityState)activityState).themeId) {
			setTheme(0);
		}

		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		Bundle oldExtras = launchIntent.getExtras();
		// Extras are taken off the launch intent while filtering and put back just before
		// setIntent, so the original intent ends with the same extras.
		launchIntent.replaceExtras((Bundle)null);

		HashMap<String, ExtraFilter> allowedExtras = new HashMap<>();

		String appPackagePrivate = getPackageName();
		String appPackagePublic = getPackageName();

		// The application context must provide this named service; a null result ends onCreate
		// with AssertionError.
		AppServiceManager appServiceManager = (AppServiceManager)getApplicationContext().
				getSystemService("RestLibrary");
		if (appServiceManager == null) {
			throw new AssertionError();
		}
		String myContentProviderAuthority = appServiceManager.contentAuthority;

		// Copy only the allowed Intent properties into a new Intent

		ClipDataSink pendingUnsafeUriPermissions = new ClipDataSink();

		// The filtered intent starts empty and receives each field only after its check.
		Intent filteredLaunchIntent = new Intent();

		{ // ComponentName must be located in our package
			ComponentName componentName = launchIntent.getComponent();

			if (appPackagePrivate.equals(componentName.getPackageName())) {
				filteredLaunchIntent.setComponent(componentName);

			} else {
				new IllegalArgumentException("Component is not allowed: " + componentName);
				// A component from another package is replaced by a placeholder ComponentName
				// rather than copied.
				filteredLaunchIntent.setComponent(new ComponentName("android", "java.lang.Void")); // Safe dummy component
			}
		}

		{ // Package must match our app package
			String packageName = launchIntent.getPackage();

			// A null package is copied as null; a different package leaves the filtered intent
			// without one.
			if (packageName != null && !appPackagePublic.equals(packageName)) {
				new IllegalArgumentException("Package is not allowed: " + packageName);
			} else {
				filteredLaunchIntent.setPackage(packageName);
			}
		}

		filteredLaunchIntent.setFlags(launchIntent.getFlags()); // before setData / setType

		filteredLaunchIntent.setAction(launchIntent.getAction());

		{ // Content URI
			Uri uri = launchIntent.getData();

			// A URI with no authority is dropped too, since equals(null) is false.
			if (uri != null) {
				if (!myContentProviderAuthority.equals(uri.getAuthority())) uri = null; // only our own provider's content
			}

			filteredLaunchIntent.setData(uri);
		}

		// setData clears the type, restore it
		filteredLaunchIntent.setDataAndType(filteredLaunchIntent.getData(), launchIntent.getType());

		// Categories are copied as is
		Set<String> categories = launchIntent.getCategories();
		if (categories != null) {
			for (String category : categories) {
				filteredLaunchIntent.addCategory(category);
			}
		}

		{ // Extras
			if (oldExtras != null) {
				for (String key : oldExtras.keySet()) {
					if (key.equals("android.intent.extra.STREAM")) {
						;
					} else if (key.equals("output")) {
						;
					}
					Object value = oldExtras.get(key);

					ExtraFilter filter = allowedExtras.get(key);

					// Only keys that have a filter in allowedExtras and whose value that filter
					// accepts are copied; all others are left out.
					if (filter == null || !filter.accepts(value)) { // Non-allowed extra
						new IllegalArgumentException("Extra is not allowed. Key: " + key + ". Value: " + value);

					} else {
						if (value == null) {
							filteredLaunchIntent.getExtras().putString(key, null);

						} else if (value instanceof Parcelable) {
							filteredLaunchIntent.putExtra(key, (Parcelable)value);

						} else if (value instanceof Parcelable[]) {
							filteredLaunchIntent.putExtra(key, ((Parcelable[])value));

						} else if (value instanceof Serializable) {
							filteredLaunchIntent.putExtra(key, (Serializable)value);
						} else {
							throw new IllegalArgumentException("Unsupported type " + value.getClass());
						}
					}
				}
			}
		}

		{
			ClipData clipData = launchIntent.getClipData();
			if (clipData != null) {

				ClipData filteredClipData = null;
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					// On API 31 and later, each item is checked by ClipItemSanitizer with
					// pendingUnsafeUriPermissions as its sink; older versions only inspect
					// htmlText and intent here.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						ClipItemSanitizer.check(i, item, pendingUnsafeUriPermissions);

					} else if (item.getHtmlText() != null || item.getIntent() != null) {
						/** No use case for clip items with any of these fields:
						 {@link ClipData.Item#getHtmlText()} {@link ClipData.Item#getTextLinks()} {@link ClipData.Item#getIntent()}
						 When those fields are set - it could lead to some unexpected behaviour or vulnerabilities.*/
						new IllegalArgumentException("ClipData item at position " + i
								+ " contains htmlText, textLinks or intent: " + item);
					}
					CharSequence text = item.getText();
					Uri uri;
					// Both branches leave uri null, so every rebuilt item keeps only its text.
					if (item.getUri() != null) {
						uri = null;
						new IllegalArgumentException("Item URI is not allowed. Item position: " + i + ". URI: "
								+ item.getUri());

					} else {
						uri = item.getUri();
					}
					// Items with neither text nor uri are skipped; the first kept item creates the
					// ClipData with the original description, and later ones are appended.
					if (text != null || uri != null) {
						if (filteredClipData == null) {
							filteredClipData = new ClipData(clipData.getDescription(),
									new ClipData.Item(text, null /*htmlText*/, uri));
						} else {
							filteredClipData.addItem(new ClipData.Item(text, null /*htmlText*/, uri));
						}
					}
				}
				if (filteredClipData != null) {
					filteredLaunchIntent.setClipData(filteredClipData);
				} // else just skip
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Intent identifiers exist from API 29, hence the version guard.
			IntentSourceCompat.setIdentifier(filteredLaunchIntent, IntentSourceCompat.getIdentifier(launchIntent));
		}

		if (launchIntent.getSelector() != null) {
			new IllegalArgumentException("Selector is not allowed: " + launchIntent.getSelector());
		}

		filteredLaunchIntent.setSourceBounds(launchIntent.getSourceBounds());

		// directly restore input intent
		launchIntent.replaceExtras(oldExtras);
		// From here on the filtered copy is the activity's intent, so later getIntent calls see
		// only allowed fields.
		launchIntent = filteredLaunchIntent;
		setIntent(launchIntent);

		int flags = launchIntent.getFlags();
		// Example: NEW_TASK with action VIEW and neither SINGLE_TOP nor CLEAR_TOP triggers a
		// restart; the same flags with action MAIN, or with CLEAR_TOP set, continue normally.
		if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			if ((flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == 0) {
				if (!Intent.ACTION_MAIN.equals(launchIntent.getAction())) {
					// Finish this instance and start the activity again as a single top activity.

					finish();
					// setFlags replaces every flag, NEW_TASK included, so only CLEAR_TOP,
					// SINGLE_TOP and the URI grant flags kept below reach the restarted activity.
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					{ // Move permission granting flags to restart
						int flagsToKeep = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						if (flagsToKeep != 0) {
							launchIntent.addFlags(flagsToKeep);
						}
					}

					try {
						// A failure to start is only logged; finish was already called, so
						// onCreate still marks redirected and returns.
						startActivity(launchIntent);
					} catch (Throwable t) {
						Log.e("BaseActivity", "", t);
					}

					redirected = true;
					return;
				}  // if (!Intent.ACTION_MAIN.equals(launchIntent.getAction()))
			}  // if ((flags & (FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_CLEAR_TOP)) == 0)
		} // if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)

		// When LaunchChecker.handle reports true, startup stops here and redirected is set.
		if (LaunchChecker.handle(this)) {
			redirected = true;
			return;
		}

		// Without a BaseApplication the activity finishes itself and is marked redirected.
		BaseApplication app = (BaseApplication)AUtils.getApp(this);
		if (app == null) {
			Log.e("BaseMainActivity", "IGNORE wrong app=" + app);
			finish();
			redirected = true;
			return;
		}
	}
}
