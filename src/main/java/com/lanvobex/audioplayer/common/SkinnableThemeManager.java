/*
 * Keeps the app's current skin: the Resources it is read from, a Theme built on top of it, and
 * number options taken from user prefs, and rebuilds them when the skin, prefs, locale or device
 * configuration change. loadSkin finds the requested SkinInfo among either the host app's skins or
 * another package's skins. For a package skin it creates an AssetManager over both APKs, then
 * hands the result to applyLoadedSkin and applyLocale. createTheme layers the base style, global
 * appearance prefs and per-skin options into one Theme. The static migrate helpers write per-skin
 * pref defaults keyed by the skin's style id.
 */
package com.lanvobex.audioplayer.common;

import shared.BaseThemeManager;
import shared.CastConfig;
import shared.DeviceFlags;
import shared.IntKeyMap;
import shared.NumberOption;
import shared.PagePref;
import shared.PrefGroup;
import shared.PrefItem;
import shared.PrefTreeBuilder;
import shared.PrefsManager;
import shared.SkinInfo;
import shared.StyleOption;
import shared.ThemeRegistry;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds one active skin at a time; currentSkin, skinResources, currentTheme and options are
 * replaced together when a skin is applied, and options is refilled on every createTheme.
 */
public class SkinnableThemeManager extends BaseThemeManager {
	/* ================================================================================================================= */
	/* STATIC */
	/* ================================================================================================================= */

	private static final String TAG = "SkinnableThemeManager";

	/**
	 * Reflective handle to AssetManager.addAssetPath, looked up once on the first package-skin
	 * load and then shared by all instances.
	 */
	private static Method addAssetPathMethod;

	/**
	 * Modification time of the skin APK when it was loaded; reloadIfModified compares the file
	 * against it, and it stays 0 for built-in skins.
	 */
	private long skinLastModified;

	/**
	 * Locale in effect before any custom language is applied; onConfigurationChanged refreshes it,
	 * and applyLocale falls back to it when the tag is empty.
	 */
	private Locale systemLocale = Locale.getDefault();

	/**
	 * Bumped by notifyThemeChanged so readers can tell that themed values cached at an older
	 * version are stale.
	 */
	private int themeVersion = 0;

	/**
	 * Language tag last passed to applyLocale, with null stored as ""; an empty tag means the
	 * system locale.
	 */
	public String localeTag = "";

	/** non-null */
	private Resources.Theme currentTheme;
	/**
	 * Null until the first successful loadSkin; several methods do nothing until it is set.
	 */
	private SkinInfo currentSkin;

	/** non-null */
	private Resources skinResources;
	/** can be null */
	private AssetManager skinAssets;
	/** non-null */
	private SharedPreferences prefs;
	/**
	 * Holds only the night-mode bits of the configuration, so onConfigurationChanged reacts to
	 * day/night switches and not to other uiMode changes.
	 */
	private int uiMode;

	/**
	 * Cached Locale built from localeTag; it is null whenever the system locale is in use.
	 */
	private Locale customLocale;

	/** non-null */
	private final IntKeyMap<Object> options = new IntKeyMap();

	/**
	 * Told after each rebuild of the theme, with the pak and id that were applied.
	 */
	private ThemeListener listener;

	/**
	 * Callback for the owner of the manager; it gets the new Theme together with the skin package
	 * (null for built-in) and the style id.
	 */
	public interface ThemeListener {
		public abstract void onThemeUpdated(SkinnableThemeManager skinnableThemeManager, String skinPak, int skinId, Resources.Theme theme);
	}

	/**
	 * Starts from the host app's own resources and theme, so the getters return usable values
	 * before any skin is loaded.
	 */
	public SkinnableThemeManager(Application app, SharedPreferences prefs, ThemeListener listener) {
		super(app);
		skinResources = Utils.nonNull(app.getBaseContext().getResources());
		currentTheme = Utils.nonNull(app.getBaseContext().getTheme());
		this.prefs = prefs;
		this.listener = listener;
		uiMode = skinResources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	/**
	 * Increments the version and posts a theme-changed message on the app bus; the bus must be
	 * registered on the app, or fromContextOrThrow fails.
	 */
	@Override public final void notifyThemeChanged() {
		themeVersion++;
		MsgBus.Helper.fromContextOrThrow(app, R.id.app_res).post(R.id.msg_theme_changed, 0, 0, null);
	}

	@Override public final int getThemeVersion() {
		return themeVersion;
	}

	/**
	 * Only keys written from scaled NumberOptions hold a Float; an unscaled option stores an
	 * Integer under its key. A key the current skin did not set returns defValue.
	 */
	@Override public final float getFloatOption(int key, float defValue) {
		final Object value = options.get(key);
		return (value != null) ? (Float) value : defValue;
	}

	/**
	 * Tells listeners on the core bus that a theme update is starting, then forces the skin to
	 * apply (applyTheme true) with the configured language, without the night-mode switch or the
	 * built-in fallback.
	 */
	public final void applySkin(String pak, int resId) {
		MsgBus.Helper.fromContextOrThrow(app, R.id.app_core).send(this, R.id.msg_theme_updating, 0, 0, null);
		loadSkin(pak, resId, CastConfig.lang, true, false, false);
	}

	/**
	 * Reloads a package skin when its APK is gone or its modification time differs from the one
	 * recorded at load; built-in skins have no path and are skipped.
	 */
	@Override public final void reloadIfModified() {
		SkinInfo skinInfo = currentSkin;
		if (skinInfo != null && !Utils.isEmpty(skinInfo.path)) {
			final File file = new File(skinInfo.path);
			if (!file.exists() || file.lastModified() != skinLastModified) {
				Log.w(TAG, "Reloading skin");

				MsgBus.Helper.fromContextOrThrow(app, R.id.app_core).send(this, R.id.msg_theme_updating, 0, 0, null);
				loadSkin(skinInfo.pak, skinInfo.themeId, localeTag, true, false, false);
			}
		}
	}

	/**
	 * Same reload as reloadIfModified but unconditional, and it also lets loadSkin swap to the
	 * night/day counterpart.
	 */
	public final void forceReload() {
		SkinInfo skinInfo = currentSkin;
		if (skinInfo != null) {
			MsgBus.Helper.fromContextOrThrow(app, R.id.app_core).send(this, R.id.msg_theme_updating, 0, 0, null);
			loadSkin(skinInfo.pak, skinInfo.themeId, localeTag, true, true, false);
		}
	}

	/**
	 * Rebuilds the Theme from the resources already loaded, which picks up changed prefs without
	 * touching assets.
	 */
	@Override public final void refreshTheme() {
		SkinInfo skinInfo = currentSkin;
		if (skinInfo != null) {
			currentTheme = createTheme(skinResources, skinInfo);
			if (listener != null) listener.onThemeUpdated(this, skinInfo.pak, skinInfo.themeId, currentTheme);
		}
	}

	/**
	 * A non-empty theme_pak means a package skin is active: the user is told, the activity is
	 * recreated and the built-in default skin is loaded. Although applyTheme is false, the
	 * built-in skin still gets applied because its null pak differs from the failed skin's pak.
	 * With no package skin there is nothing to fall back to, so the activity is finished instead.
	 */
	@Override public final void handleLayoutFailure(Throwable ex, Activity act) {
		// rollback to the built in skin on fail
		if (!Utils.isEmpty(CastConfig.theme_pak)) {
			try {
				final String message = app.getString(R.string.err_skin_fail, CastConfig.theme_pak);
				Log.e(TAG, message, ex);
				Toast.makeText(app, message, Toast.LENGTH_LONG).show();
			} catch (Throwable th) {
				Log.e(TAG, CastConfig.theme_pak, ex);
				Toast.makeText(app, CastConfig.theme_pak, Toast.LENGTH_LONG).show();
			}

			if (act != null) {
				try {
					act.recreate();
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			}

			Log.e(TAG, "handleLayoutFailure=>resetSkinOnFail");
			MsgBus.Helper.fromContextOrThrow(app, R.id.app_core).send(this, R.id.msg_theme_updating, 0, 0, null);
			loadSkin(null, R.style.jrpp_r, CastConfig.lang, false, true, false);
		} else {
			Log.e(TAG, "handleLayoutFailure=>new SkinFailedException act=" + act, ex);
			if (act != null) {
				try {
					act.finish();
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
				try {
					final String message = app.getString(R.string.err_skin_fail, ex.getMessage());
					Toast.makeText(act, message, Toast.LENGTH_LONG).show();
				} catch (Throwable th) {
					Log.e(TAG, "", th);
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first skin with a matching style id, or null.
	 */
	private static SkinInfo findSkin(ArrayList<SkinInfo> sortedSkinsList, int skinId) {
		for (SkinInfo info : sortedSkinsList) {
			if (info.themeId == skinId) {
				return info;
			}
		}
		return null;
	}

	/* ================================================================================================================= */
	/* THEME HANDLING */
	/* ================================================================================================================= */

	/**
	 * @param followNightMode
	 *           only takes effect if CastConfig.follow_night_mode is enabled
	 */
	public final void loadSkin(String requestedThemePak,
			int requestedThemeId,
			String lang,
			boolean applyTheme,
			boolean followNightMode,
			boolean reset) {
		// Locals gather the load result; the finally block always runs, even after the early
		// returns, and applies whatever skin was found.
		long skinLastModified = 0;
		SkinInfo currentSkin = null;
		Resources currentSkinResources = null;
		AssetManager currentSkinAssets = null;

		String currentThemePath = null;

		// Flags from the application that decide which built-in skins parseBuiltinSkins lists.
		int skinFlags = ((BasePowerWidgetApplication) app).getSkinFlags();

		try {
			// A non-blank package name selects a skin from another package; otherwise the host
			// app's own skins are searched.
			final boolean usePackage = Utils.hasText(requestedThemePak);

			PrefTreeBuilder prefTreeBuilder = new PrefTreeBuilder(app);
			PackageManager packageManager = Utils.nonNull(app.getPackageManager());

			/* ======================================================================== */
			// find the needed theme
			/* ======================================================================== */

			ApplicationInfo appInfo;
			ArrayList<SkinInfo> skinsList = new ArrayList(10);

			if (usePackage) {
				appInfo = Utils.nonNull(packageManager.getApplicationInfo(requestedThemePak, PackageManager.GET_META_DATA));
				prefTreeBuilder.parsePackageSkins(packageManager, appInfo, skinsList, 4);
			} else {
				appInfo = Utils.nonNull(app.getApplicationInfo()); // not null for our app

				prefTreeBuilder.parseBuiltinSkins(packageManager, appInfo, skinsList, skinFlags, 4);
			}

			currentSkin = findSkin(skinsList, requestedThemeId);
			if (currentSkin == null) {
				Log.e(TAG, "initThemeAndLang failed to find skin resId=0x" + Integer.toHexString(requestedThemeId) + " pak=" + requestedThemePak + " in skin xml");
				// With reset the search falls back to the built-in default; without it the method
				// returns, and the finally block applies nothing because currentSkin is still
				// null.
				if (reset) {
					requestedThemePak = null;
					requestedThemeId = R.style.jrpp_r;
					appInfo = Utils.nonNull(app.getApplicationInfo());
					// Built-in skins are appended to the same list, and findSkin returns the first
					// match.
					prefTreeBuilder.parseBuiltinSkins(packageManager, appInfo, skinsList, skinFlags, 4);
					currentSkin = findSkin(skinsList, requestedThemeId);
					if (currentSkin == null) {
						// This is a RuntimeException, so the catch below logs it; currentSkin
						// stays null and nothing is applied.
						throw new NoBuilinSkinFound();
					}
				} else {
					return;
				}
			}

			/* ======================================================================== */
			// find the optional counterpart skin
			/* ======================================================================== */

			final Resources resources = app.getBaseContext().getResources();
			// A non-zero otherThemeId names the day/night counterpart; both entries are linked and
			// given opposite nightMode flags, so later switches need no new search.
			if (currentSkin.otherThemeId != 0) {
				// link them to each other
				SkinInfo skin2 = currentSkin.otherSkin = findSkin(skinsList, currentSkin.otherThemeId);
				if (skin2 != null) {
					skin2.nightMode = !currentSkin.nightMode;
					skin2.otherSkin = currentSkin;
					if (skin2.otherThemeId != currentSkin.themeId) {
						Log.e(TAG, "initThemeAndLang BAD light/darkMode specified for skin=" + skin2 + " not matching skinInfo=" + currentSkin.themeKey);
					}
				} else {
					Log.e(TAG, "initThemeAndLang FAIL no otherSkinInfo style=0x" + Integer.toHexString(currentSkin.otherThemeId) + " for skinInfo=" + currentSkin);
				}
			}

			/** NOTE: check the theme on device config change also */
			if (followNightMode) {
				// The swap happens only when the caller asks for it and the global setting is on,
				// and only for these pairings of system night bits and the skin's nightMode flag;
				// with no counterpart the requested skin stays.
				if (CastConfig.follow_night_mode) {
					int uiMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
					if ((uiMode == Configuration.UI_MODE_NIGHT_NO && !currentSkin.nightMode) || (uiMode == Configuration.UI_MODE_NIGHT_YES && currentSkin.nightMode)) {
						// switch to the counterpart skin, but only if it's present
						if (currentSkin.otherSkin != null) {
							currentSkin = currentSkin.otherSkin;
						}
					}
				}
			}

			// Built-in skins use the host resources as they are; this return still runs the
			// finally block, with a null path and null resources.
			if (!usePackage) {
				// the skins are from the host app
				return;
			}

			// A package skin is read straight from its APK, so the file must be a readable regular
			// file.
			final File skinFile = new File(appInfo.publicSourceDir);
			if (!skinFile.exists() || !skinFile.isFile() || !skinFile.canRead()) {
				Log.w(TAG, "Invalid skin file=" + skinFile);
				return;
			}

			Log.w(TAG, "Loading skin=" + skinFile);

			// A fresh AssetManager is made by reflection because its public constructor is not
			// part of the public SDK.
			final AssetManager newAssetMgr = AssetManager.class.getConstructor().newInstance();
			appInfo = app.getApplicationInfo();

			/* ======================================================================== */
			// add the built-in theme
			/* ======================================================================== */

			Method m = addAssetPathMethod;
			if (m == null) {
				// addAssetPath returns a cookie, and 0 means the path was not added. The host APK
				// goes in first so the skin's styles can refer to the host's resources.
				addAssetPathMethod = m = newAssetMgr.getClass().getMethod("addAssetPath", String.class);
			}
			Object res = m.invoke(newAssetMgr, appInfo.sourceDir);
			if (((Integer) res).intValue() == 0) {
				Log.w(TAG, "failed to load built-in theme");
				return;
			}

			/* ======================================================================== */
			// Load the skin
			/* ======================================================================== */

			res = m.invoke(newAssetMgr, skinFile.getPath());
			// If the skin APK cannot be added, the method returns with currentSkinResources still
			// null, so the skin is applied against the host resources instead.
			if (((Integer) res).intValue() == 0) {
				Log.w(TAG, "failed to load skin " + skinFile);
				return;
			}

			// Copies of the configuration and display metrics, so the new Resources does not share
			// mutable objects with the host resources.
			final Configuration deviceConfig = new Configuration(resources.getConfiguration());

			final DisplayMetrics dm = new DisplayMetrics();
			dm.setTo(resources.getDisplayMetrics());

			final Resources newResources = new Resources(newAssetMgr, dm, deviceConfig);

			// These assignments happen only after both asset paths loaded, so a partial failure
			// never leaves a half-built Resources to apply.
			skinLastModified = skinFile.lastModified();

			currentSkinResources = newResources; // loaded fine
			currentSkinAssets = newAssetMgr;

			currentThemePath = skinFile.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "initThemeAndLang FAIL requestedThemePath=" + currentThemePath + " requestedThemePak=" + requestedThemePak + " requestedThemeId=0x"
					+ Integer.toHexString(requestedThemeId), e);
			// On any error the requested target becomes the built-in default, which the finally
			// block then applies with the skin found so far.
			requestedThemePak = null;
			requestedThemeId = R.style.jrpp_r;
		} finally {
			// Applying the skin and locale here means that early returns and caught errors still
			// apply whatever skin was found.
			if (currentSkin != null) {
				applyLoadedSkin(currentSkin, currentThemePath, requestedThemePak, requestedThemeId,
						skinLastModified, currentSkinAssets, currentSkinResources, applyTheme);
				applyLocale(lang);
			}
		}
	}

	/**
	 * Commits a loaded skin to the manager's state and to CastConfig, then notifies the bus, the
	 * listener and the prefs manager.
	 */
	private void applyLoadedSkin(
			final SkinInfo skin,
			final String currentThemePath,
			String requestedThemePak,
			int requestedThemeId,
			long skinLastModified,
			final AssetManager currentSkinAssets,
			final Resources currentSkinResources,
			boolean applyTheme) {
		// Without a loaded skin file only the two built-in style ids are kept; for example, a
		// package id requested with no APK loaded becomes the jrpp_r default.
		if (currentThemePath == null || requestedThemePak == null) {
			// no skin file loaded, bind the default skin unless a built-in one is requested
			if (requestedThemeId != R.style.jrpp_r) {
				if (requestedThemeId != R.style.jrpp_b) requestedThemeId = R.style.jrpp_r;
			}
		}

		final SkinInfo oldSkin = currentSkin;
		// The skin is committed when the caller forces it, when no skin is active yet, or when the
		// id or pak differs from the active skin; otherwise the call does nothing.
		if (applyTheme || oldSkin == null || requestedThemeId != oldSkin.themeId || !Utils.equalsSafe(requestedThemePak, oldSkin.pak)) {
			try {
				Resources resources = currentSkinResources;
				if (resources == null) {
					resources = Utils.nonNull(app.getBaseContext().getResources());
				}

				// The theme is built before any field is assigned, so if createTheme throws, the
				// catch leaves the previous skin in full effect.
				currentTheme = createTheme(resources, skin);
				this.skinLastModified = skinLastModified;
				currentSkin = skin;
				skinAssets = currentSkinAssets;
				skinResources = resources;

				// Bumps the version before CastConfig and the listener are updated.
				notifyThemeChanged();

				CastConfig.theme_pak = requestedThemePak;
				CastConfig.theme_id = requestedThemeId;

				if (listener != null) {
					listener.onThemeUpdated(this, requestedThemePak, requestedThemeId, currentTheme);
				}

				final PrefsManager manager = (PrefsManager) app.getSystemService("TypedPrefsManager");
				manager.sync();
			} catch (Throwable th) {
				Log.w(TAG, "", th);
			}
		}
	}

	/**
	 * Resolves prefs to styles and applies them
	 * 
	 * @param themeResources
	 *           cannot be null
	 */
	public Resources.Theme createTheme(Resources themeResources, SkinInfo skinInfo) {
		// Starts a new theme from the skin's base style and then layers styles on top; each later
		// applyStyle with force true wins over earlier values.
		Resources.Theme theme = themeResources.newTheme();

		theme.applyStyle(skinInfo.themeId, true);

		// options is rebuilt from scratch, so number options from the previous skin do not carry
		// over.
		options.clear();

		// Without overrideDefaults the rating, counter and header styles are applied with force
		// false and only fill attributes the skin left unset.
		boolean override = skinInfo != null && skinInfo.overrideDefaults;

		// ==========================================================================
		// APPLY THE PREFS APPEARANCE OPTIONS
		// ==========================================================================

		switch (CastConfig.rating_type) {
			// Rating type 0 adds no rating style; 2 and 3 pick the like and heart variants, and
			// any other value the star variant.
			case 0: {
				break;
			}
			case 2: {
				int resId = Utils.resolveAttr(theme, R.attr.rp_vote_like_attrs);
				if (resId != 0) theme.applyStyle(resId, override);
				break;
			}
			case 3: {
				int resId = Utils.resolveAttr(theme, R.attr.rp_vote_heart_attrs);
				if (resId != 0) theme.applyStyle(resId, override);
				break;
			}
			default: {
				int resId = Utils.resolveAttr(theme, R.attr.rp_vote_star_attrs);
				if (resId != 0) theme.applyStyle(resId, override);
				break;
			}
		}

		// Each appearance choice maps to an attribute in the skin theme; a skin that leaves the
		// attribute unset resolves to 0 and the choice is skipped.
		if (CastConfig.hide_menu) {
			int resId = Utils.resolveAttr(theme, R.attr.aa_hide_menu_attrs);
			if (resId != 0) theme.applyStyle(resId, true);
		}

		switch (CastConfig.aa_aspect) {
			case 1: {
				int resId = Utils.resolveAttr(theme, R.attr.aa_aspect_square_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
			case 2: {
				int resId = Utils.resolveAttr(theme, R.attr.aa_norm_aspect_key_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
		}

		if (CastConfig.show_counter) {
			int resId = Utils.resolveAttr(theme, R.attr.rc_show_counter_attrs);
			if (resId != 0) theme.applyStyle(resId, override);
		}

		switch (CastConfig.cc_button) {
			case 0: {
				int resId = Utils.resolveAttr(theme, R.attr.more_buttons_0_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
			case 2: {
				int resId = Utils.resolveAttr(theme, R.attr.more_buttons_2_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
			case 3: {
				int resId = Utils.resolveAttr(theme, R.attr.more_buttons_3_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
			case 4: {
				int resId = Utils.resolveAttr(theme, R.attr.more_buttons_library_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
		}

		if (CastConfig.headers_meta) {
			int resId = Utils.resolveAttr(theme, R.attr.headers_meta_attrs);
			if (resId != 0) theme.applyStyle(resId, override);
		}

		switch (CastConfig.vis_frs_type) {
			case 2: {
				int resId = Utils.resolveAttr(theme, R.attr.linear_waveform_enable_attrs);
				if (resId != 0) theme.applyStyle(resId, true);
				break;
			}
		}

		// Per-skin options come last so the user's choices for this skin override the global
		// appearance styles above.
		String prefPrefix = skinInfo.prefPrefix;
		applySkinOptions(skinInfo, theme, prefPrefix, prefs);

		ThemeRegistry.register(prefPrefix);

		return theme;
	}

	/**
	 * Walks the skin's pref tree depth-first, turning each stored pref, or its default, into an
	 * option value or an applied style.
	 */
	private void applySkinOptions(PrefGroup group, Resources.Theme theme, String prefPrefix, SharedPreferences prefs) {
		if (group.items.size() > 0) {
			// The editor is created only when a default has to be written, and it is applied once
			// at the end of this group; nested groups apply their own.
			SharedPreferences.Editor editor = null;
			for (PrefItem item : group.items) {
				if (item instanceof PrefGroup) {
					applySkinOptions((PrefGroup) item, theme, prefPrefix, prefs);
				} else if (item != null) {
					final String key = prefPrefix + item.prefKey;
					if (item instanceof NumberOption) {
						final NumberOption numberOption = (NumberOption) item;
						// A rawValue of 0 marks the option as having no default, and nothing is
						// stored for it.
						if (numberOption.rawValue != 0) {
							if (numberOption.scale != 0) {
								// Scaled options keep a fixed-point default; for example, rawValue
								// 150 with scale 100 gives 1.5f.
								final float defValue = (float) numberOption.rawValue / numberOption.scale;
								float value;
								try {
									// MAX_VALUE stands for a missing pref, as does a value of the
									// wrong type that makes the getter throw; in either case the
									// default is written back and used.
									value = prefs.getFloat(key, Float.MAX_VALUE);
								} catch (Throwable th) {
									Log.e(TAG, "option=" + item, th);
									value = Float.MAX_VALUE;
								}
								if (value == Float.MAX_VALUE) {
									if (editor == null) editor = prefs.edit();
									editor.remove(key).putFloat(key, defValue);
									value = defValue;
								}
								options.put(numberOption.key, value);
							} else {
								final int defValue = numberOption.rawValue;
								int value;
								try {
									value = prefs.getInt(key, Integer.MAX_VALUE);
								} catch (Throwable th) {
									Log.e(TAG, "option=" + item, th);
									value = Integer.MAX_VALUE;
								}
								if (value == Integer.MAX_VALUE) {
									if (editor == null) editor = prefs.edit();
									editor.remove(key).putInt(key, defValue);
									value = defValue;
								}
								options.put(numberOption.key, value);
							}
						}
					} else if (item instanceof StyleOption) {
						// The stored int may be a theme attribute or a style id. It is resolved
						// through the theme first, and used as a style when that gives 0.
						int styleId = prefs.getInt(key, ((StyleOption) item).defaultStyle);
						if (styleId != 0) {
							int resolved = Utils.resolveAttr(theme, styleId);
							if (resolved == 0) resolved = styleId;
							theme.applyStyle(resolved, true);
						}
					} else {
						// Plain items are on/off toggles: a direct style wins over a style
						// attribute, and a disabled toggle applies nothing.
						final boolean check = prefs.getBoolean(key, item.defaultEnabled);
						if (check) {
							if (item.style != 0) {
								theme.applyStyle(item.style, true);
							} else if (item.styleAttr != 0) {
								int resolved = Utils.resolveAttr(theme, item.styleAttr);
								if (resolved != 0) {
									theme.applyStyle(resolved, true);
								} else {
									Log.e(TAG, "applySkinOptionsImpl bad style for option=" + item);
								}
							}
						}
					}
				}
			}
			if (editor != null) {
				editor.apply();
			}
		}
	}

	/**
	 * Re-applies the skin only if it is the one currently configured, so editing prefs of another
	 * skin does not switch to it.
	 */
	public final void onThemeSelected(String currentSkinPak, int currentSkinId) {
		if (Utils.equalsSafe(CastConfig.theme_pak, currentSkinPak) && CastConfig.theme_id == currentSkinId) {
			applySkin(currentSkinPak, currentSkinId);
		}
	}

	@Override public final int getThemeId() {
		SkinInfo skin = currentSkin;
		return skin != null ? skin.themeId : 0;
	}

	@Override public final Resources getSkinResources() {
		return skinResources;
	}

	@Override public final Resources.Theme getSkinTheme() {
		return currentTheme;
	}

	/* ================================================================================================================= */
	/* LANGUAGE HANDLING */
	/* ================================================================================================================= */

	private final void applyLocale(String tag) {
		// The bus is notified only on a real change of tag; null and "" both mean the system
		// locale.
		if (tag == null) tag = "";
		if (!Utils.equalsSafe(tag, localeTag) && !(Utils.isEmpty(tag) && Utils.isEmpty(localeTag))) {
			notifyThemeChanged();
		}
		localeTag = tag;

		Resources baseRes = app.getBaseContext().getResources();
		if (baseRes == null) {
			Log.w(TAG, "getBaseResources is null", new Exception());
			return;
		}

		final Configuration config = baseRes.getConfiguration();
		Resources extRes = skinResources;

		Locale locale = null;

		// For example, "pt_BR" is split into Locale("pt", "BR"), while "pt" or "zh-TW" go whole
		// into Locale(tag). The cached locale is reused when its string equals the tag, ignoring
		// case.
		if (!"".equals(tag)) {
			if (customLocale == null || !customLocale.toString().equalsIgnoreCase(tag)) {
				if (tag.length() > 3 && tag.charAt(2) == '_') {
					customLocale = new Locale(tag.substring(0, 2), tag.substring(3, tag.length()));
				} else {
					customLocale = new Locale(tag);
				}
			}
			locale = customLocale;
		} else {
			locale = systemLocale;
			customLocale = null;
		}
		// Sets the JVM default locale and both Resources, so formatting code and resource lookups
		// agree on the language.
		Locale.setDefault(locale);

		config.locale = locale;
		baseRes.updateConfiguration(config, baseRes.getDisplayMetrics());

		// For built-in skins skinResources is the base Resources itself, so the second update is
		// skipped.
		if (baseRes != extRes) { // can be the same instance
			Configuration extResConfig = extRes.getConfiguration();
			DisplayMetrics dm = extRes.getDisplayMetrics();
			extResConfig.locale = locale;
			extRes.updateConfiguration(extResConfig, dm);
		}
	}

	@Override public final void onConfigurationChanged(Configuration newConfig) {
		// The new configuration carries the system locale, which is kept as the fallback for an
		// empty tag.
		systemLocale = newConfig.locale;

		skinResources.updateConfiguration(newConfig, app.getBaseContext().getResources().getDisplayMetrics());
		// updateConfiguration just set the system locale on the skin resources, so a custom locale
		// has to be applied again.
		if (customLocale != null) applyLocale(localeTag); // restore the custom app locale

		boolean themeModeChanged = false;

		final int newUiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (newUiMode != uiMode) {
			themeModeChanged = true;
			uiMode = newUiMode;
		}

		SkinInfo skin = currentSkin;
		if (skin != null) {
			if (themeModeChanged && CastConfig.follow_night_mode) {
				SkinInfo otherSkin = null;
				// On a change of night bits while the setting is on, the counterpart for these
				// pairings becomes the active skin and is also saved to CastConfig.
				if ((uiMode == Configuration.UI_MODE_NIGHT_YES && skin.nightMode) || (uiMode == Configuration.UI_MODE_NIGHT_NO && !skin.nightMode)) {
					otherSkin = skin.otherSkin;
				}
				if (otherSkin != null) {
					skin = currentSkin = otherSkin;
					CastConfig.theme_id = otherSkin.themeId;
					CastConfig.theme_pak = otherSkin.pak;
					notifyThemeChanged();
				}
			}

			// The theme is rebuilt on every configuration change, since theme values may depend on
			// the new configuration.
			currentTheme = createTheme(skinResources, skin);
			if (listener != null) listener.onThemeUpdated(this, skin.pak, skin.themeId, currentTheme);
		}
	}

	/** Resets the options of the skin, or only of the given page */
	public final void resetOptions(SkinInfo skin, PagePref pagePref) {
		// A page limits the reset to its items; otherwise all of the skin's options are cleared.
		final List<PrefItem> resetPrefs;
		if (pagePref != null) {
			resetPrefs = pagePref.items;
		} else {
			resetPrefs = skin.items;
		}

		if (resetPrefs.size() > 0) {
			final String prefPrefix = skin.prefPrefix;
			final SharedPreferences.Editor editor = prefs.edit();
			removeOptions(resetPrefs, editor, prefPrefix);
			// For skins that ask for it, migration defaults are written again into the same edit,
			// so the reset lands on those values rather than bare defaults.
			if (skin.resetOnApply) {
				migrateSkin(skin, editor);
			}
			editor.apply();
			// The theme is rebuilt only if this skin is the active one.
			onThemeSelected(skin.pak, skin.themeId);
		}
	}

	/**
	 * versionFrom 0 runs every migration step, including the first-run defaults, with local false
	 * so the random and device-flag branches do not apply.
	 */
	protected void migrateSkin(SkinInfo skin, SharedPreferences.Editor edit) {
		migrate(app, prefs, edit, 0, skin.themeId, false);
	}

	/**
	 * Removes the prefixed key of every leaf item, recursing into groups; items without a key are
	 * skipped.
	 */
	private void removeOptions(List<PrefItem> items, SharedPreferences.Editor editor, String prefPrefix) {
		if (items.size() > 0) {
			for (PrefItem item : items) {
				if (item instanceof PrefGroup) {
					removeOptions(((PrefGroup) item).items, editor, prefPrefix);
				} else {
					if (item != null && item.prefKey != null) {
						editor.remove(prefPrefix + item.prefKey);
					}
				}
			}
		}
	}

	// migration

	public static void migratePrefs(Context context, SharedPreferences prefs, SharedPreferences.Editor edit, final int versionFrom) {
		// Migrates the prefs of both built-in skins from the given stored version.
		migrate(context, prefs, edit, versionFrom, R.style.jrpp_b, true);
		migrate(context, prefs, edit, versionFrom, R.style.jrpp_r, true);
	}

	private static void migrate(Context context, SharedPreferences prefs, SharedPreferences.Editor edit, final int versionFrom,
			int skinId, boolean local) {
		// Keys are "skin_" plus the style id in lower-case hex plus "_", then the option name.
		final String skinPrefPrefix = "skin_" + Integer.toHexString(skinId) + "_";

		// Each block runs when versionFrom is below its threshold, so migrating from an old
		// version applies every later step in order.
		if (versionFrom < 792) {
			// more buttons
			if (versionFrom != -1 || !local || DeviceFlags.buildFlag || DeviceFlags.configFlag || DeviceFlags.deviceFlag
					|| !DeviceFlags.deviceFlag && Math.random() > 0.6699999999999999) {
				edit.putBoolean(skinPrefPrefix + "more_buttons", true);
			}
		}
		// An old boolean pref is turned into the seekbar style pref.
		if (versionFrom < 815) {
			if (prefs.getBoolean(skinPrefPrefix + "static_seekbar", false)) {
				edit.putInt(skinPrefPrefix + "seekbar", R.style.seekbar_static);
			}
		}
		// The stored value becomes an attribute id; applySkinOptions resolves such ids through the
		// theme.
		if (versionFrom < 816) {
			final int seekBarStyle = prefs.getInt(skinPrefPrefix + "seekbar", 0);
			if (seekBarStyle == R.style.seekbar_thick) {
				edit.putInt(skinPrefPrefix + "seekbar", R.attr.seekbar_low_attrs_miui);
			}
		}

		if (versionFrom < 842) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				edit.putInt(skinPrefPrefix + "font_variant", R.style.font_variant_auto);
			}
		}

		// For versionFrom 0 or less, defaults are written; tall screens qualify for the random
		// seekbar choice, for example 2340/1080 ≈ 2.17 ≥ 1.95.
		if (versionFrom <= 0) {
			if (((float) context.getResources().getDisplayMetrics().heightPixels / context.getResources().getDisplayMetrics().widthPixels) >= 1.95F && local) {
				if (Math.random() >= 0.5) edit.putInt(skinPrefPrefix + "seekbar", 2);
			}
			edit.putBoolean(skinPrefPrefix + "more_buttons", true);
			edit.putInt(skinPrefPrefix + "font_variant", R.style.font_variant_auto);
		}

		if (versionFrom < 856) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				putNavbarDefaults(edit, skinId);
			}
		}
	}

	/**
	 * Writes the navigation bar defaults for both built-in skins.
	 */
	public static void putNavbarDefaultsAll(SharedPreferences.Editor editor) {
		putNavbarDefaults(editor, R.style.jrpp_b);
		putNavbarDefaults(editor, R.style.jrpp_r);
	}

	/**
	 * Only on Android 10 (Q) and above are both navigation bar options turned off.
	 */
	private static void putNavbarDefaults(SharedPreferences.Editor editor, final int skinId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final String skinPrefPrefix = "skin_" + Integer.toHexString(skinId) + "_";
			editor.putBoolean(skinPrefPrefix + "navbar_offset", false);
			editor.putBoolean(skinPrefPrefix + "trans_navbar", false);
		}
	}

	/* ================================================================================================================= */
	/* MISC */
	/* ================================================================================================================= */

	public static class NoBuilinSkinFound extends RuntimeException {
		/**
		 * Signals that even the built-in default skin could not be found among the parsed skins.
		 */
		private static final long serialVersionUID = 3369026782865453305L;
	}
}
