/*
 * Holds the player's typed settings in one shared object, INSTANCE, whose static fields are
 * created by calls on it while the class initializes. Each field is a typed pref object made by a
 * factory inherited from PrefsBase, most given a key string and a default value. Some are made
 * with no key at all, and several are registered in bare static blocks whose result is not kept.
 * Java runs these initializers in the order they appear, so INSTANCE must be declared first and
 * the completeInit block must stay after the last registration. The public static methods either
 * read a field's value member or write it through set, and createEntry is the override that maps a
 * type number to an entry object.
 */
package com.lanvobex.audioplayer.prefs;

import common.BoolPlainPref;
import common.BoolPref;
import common.BoolPrefOpt;
import common.Consts;
import common.FloatPref;
import common.FloatPrefOpt;
import common.IntPref;
import common.IntPrefOpt;
import common.ItemEntry;
import common.LongPref;
import common.PrefsBase;
import common.PrefsEntry;
import common.StringPref;
import common.StringPrefOpt;

/**
 * Final, and its only constructor is private, so INSTANCE is the one object of this class; every
 * setting lives in the pref objects returned by its factory calls, not in instance fields of its
 * own.
 */
public final class FTypedPrefs extends PrefsBase {

	/**
	 * Must stay the first static field. Every later initializer calls a method on INSTANCE, and
	 * Java runs static initializers top to bottom, so declaring this further down would leave it
	 * null when those calls run and class initialization would fail with a NullPointerException.
	 */
	public static final FTypedPrefs INSTANCE = new FTypedPrefs();

	/**
	 * Passes the literal "ftp" to the base constructor. This runs exactly once, while INSTANCE is
	 * being built and before any pref field below exists.
	 */
	private FTypedPrefs() {super("ftp");}

	/**
	 * boolPref, stringPref and floatPref take the key first and the default second, but intPref
	 * takes the default first and the key second; follow each factory's own argument order when
	 * adding a pref.
	 */
	private static final BoolPref dvcEnabled = INSTANCE.boolPref("dvc_enabled", true);
	private static final BoolPref noDvcBtAbsvol = INSTANCE.boolPref("no_dvc_bt_absvol", true);
	private static final IntPref crossfadeAutoAdvance = INSTANCE.intPref(0, "crossfade_auto_advance");
	/**
	 * Default 5000, read back unchanged by getCrossfade_length_ms; this class does no clamping or
	 * unit conversion, so a stored 0 or negative number reaches callers as it is.
	 */
	private static final IntPref crossfadeLengthMs = INSTANCE.intPref(5000, "crossfade_length_ms");
	private static final IntPref fadeManualAdvance = INSTANCE.intPref(1, "fade_manual_advance");
	/**
	 * fadeShortMs and fadeShortXfadeMs share the default 400 but are separate keys, so changing
	 * one default or stored value leaves the other untouched.
	 */
	private static final IntPref fadeShortMs = INSTANCE.intPref(400, "fade_short_ms");
	private static final IntPref fadeShortXfadeMs = INSTANCE.intPref(400, "fade_short_xfade_ms");
	/**
	 * Paired in name with the fadeSeek boolean below, but the two are stored and read
	 * independently; nothing in this class consults one when returning the other.
	 */
	private static final IntPref fadeSeekMs = INSTANCE.intPref(100, "fade_seek_ms");
	private static final IntPref gaplessPreloadMs = INSTANCE.intPref(0, "gapless_preload_ms");

	private static final BoolPref fadePlayPause = INSTANCE.boolPref("fade_play_pause", true);
	private static final BoolPref fadeSeek = INSTANCE.boolPref("fade_seek", true);
	private static final IntPref trackEndSilenceMs = INSTANCE.intPref(0, "track_end_silence_ms");
	/**
	 * The only IntPref here with a negative default (-600). getNo_dvc_gain_mb returns it with no
	 * sign check.
	 */
	private static final IntPref noDvcGainMb = INSTANCE.intPref(-600, "no_dvc_gain_mb");
	/**
	 * Default 30000. resetStream_timeout_ms writes this same literal, so if the default changes,
	 * the reset must change with it, or a reset would bring back the old number.
	 */
	private static final IntPref streamTimeoutMs = INSTANCE.intPref(30000, "stream_timeout_ms");
	private static final IntPref streamBufferBytes = INSTANCE.intPref(1048576, "stream_buffer_bytes");
	/**
	 * Defaults to null, and getUser_agent passes the value straight through with no fallback
	 * string, so callers must cope with null.
	 */
	private static final StringPref userAgent = INSTANCE.stringPref("user_agent", null);

	private static final BoolPref pauseOnVolume = INSTANCE.boolPref("pause_on_volume", false);
	private static final IntPref volumeLevels = INSTANCE.intPref(0, "volume_levels");
	/**
	 * floatPrefOpt() is called with no key and no argument. Each of the five float fields that
	 * follow is written only through its setVol_* method and read only through its getVol_*
	 * method.
	 */
	private static final FloatPrefOpt volSpeaker = INSTANCE.floatPrefOpt();
	private static final FloatPrefOpt volHeadset = INSTANCE.floatPrefOpt();
	private static final FloatPrefOpt volBt = INSTANCE.floatPrefOpt();
	private static final FloatPrefOpt volUsb = INSTANCE.floatPrefOpt();
	private static final FloatPrefOpt volOther = INSTANCE.floatPrefOpt();
	private static final BoolPref dspBorderGain = INSTANCE.boolPref("dsp_border_gain", true);
	private static final BoolPref forceNoSpeaker = INSTANCE.boolPref("force_no_speaker", false);
	private static final BoolPref forceAudioOnFocus = INSTANCE.boolPref("force_audio_on_focus", false);
	/**
	 * A separate key from platformFxEnabled further down; setPlatform_fx_enabled writes only that
	 * other one, and this flag has just a getter here.
	 */
	private static final BoolPref allowPlatformFx = INSTANCE.boolPref("allow_platform_fx", false);

	// Rg
	private static final IntPref rgDefaultMb = INSTANCE.intPref(0, "rg_default_mb");
	/**
	 * The Rg ints all default to 0 and have only getters in this class; nothing here writes them.
	 */
	private static final IntPref rgPreampMb = INSTANCE.intPref(0, "rg_preamp_mb");
	private static final IntPref rgType = INSTANCE.intPref(0, "rg_type");
	private static final IntPref rgSource = INSTANCE.intPref(0, "rg_source");
	// Rg end

	// AA
	private static final BoolPref aaAlways = INSTANCE.boolPref("aa_always", false);
	/**
	 * Within the AA group, the only writers in this class are setAa_8888, setAa_no_ashmem and
	 * enableAa_hi_res_for_apis; every other AA flag is read-only here.
	 */
	private static final BoolPref aaForceDefault = INSTANCE.boolPref("aa_force_default", false);
	private static final BoolPref aaNoAshmem = INSTANCE.boolPref("aa_no_ashmem", false);
	private static final BoolPref preferDownloadedAa = INSTANCE.boolPref("prefer_downloaded_aa", false);
	private static final BoolPref downloadAaWifiOnly = INSTANCE.boolPref("download_aa_wifi_only", true);
	private static final BoolPref aaAnim = INSTANCE.boolPref("aa_anim", true);
	private static final BoolPref aaMobileAgent = INSTANCE.boolPref("aa_mobile_agent", false);
	private static final BoolPref aaDownloadHd = INSTANCE.boolPref("aa_download_hd", false);
	private static final BoolPref aa8888 = INSTANCE.boolPref("aa_8888", false);
	private static final BoolPref aaHiResForApis = INSTANCE.boolPref("aa_hi_res_for_apis", false);
	private static final BoolPref aaHigherRes = INSTANCE.boolPref("aa_higher_res", false);

	// AA end

	private static final BoolPref keepService = INSTANCE.boolPref("keep_service", false);
	/**
	 * The default comes from Consts.KEEP_NOTIFICATION_DEFAULT rather than a literal.
	 * enableKeep_notification writes true regardless of that constant, and this class has no
	 * method that writes false.
	 */
	private static final BoolPref keepNotification = INSTANCE.boolPref("keep_notification", Consts.KEEP_NOTIFICATION_DEFAULT);
	private static final BoolPref keepNotificationAlways = INSTANCE.boolPref("keep_notification_always", false);
	private static final BoolPref noKeepNotifOnDscn = INSTANCE.boolPref("no_keep_notif_on_dscn", false);
	/**
	 * Default 2, which resetQueue_start writes back; queueEnd below has only a getter.
	 */
	private static final IntPref queueStart = INSTANCE.intPref(2, "queue_start");
	private static final IntPref queueEnd = INSTANCE.intPref(1, "queue_end");
	private static final BoolPref qNextForcesAfterSong = INSTANCE.boolPref("q_next_forces_after_song", true);
	/**
	 * Built with intPrefOpt() and no argument, unlike libraryLists and prefsVersion, which each
	 * pass an int.
	 */
	private static final IntPrefOpt searchCats = INSTANCE.intPrefOpt();
	private static final BoolPref hierFlatShf = INSTANCE.boolPref("hier_flat_shf", true);
	private static final BoolPref noReshuffle = INSTANCE.boolPref("no_reshuffle", false);
	private static final BoolPref hierNoAdvance = INSTANCE.boolPref("hier_no_advance", false);
	private static final BoolPref enableDeletion = INSTANCE.boolPref("enable_deletion", true);
	private static final IntPref listItemAction = INSTANCE.intPref(1, "list_item_action");
	private static final BoolPref listActionResets = INSTANCE.boolPref("list_action_resets", false);
	private static final BoolPref listShfCatSongs = INSTANCE.boolPref("list_shf_cat_songs", false);
	private static final BoolPref sendErrors = INSTANCE.boolPref("send_errors", true);
	private static final BoolPref previousResets = INSTANCE.boolPref("previous_resets", false);
	private static final BoolPref scrobbleToLastFm = INSTANCE.boolPref("scrobble_to_last_fm", false);
	private static final BoolPref scrobbleToSimpleLastFm = INSTANCE.boolPref("scrobble_to_simple_last_fm", false);

	/**
	 * All three af flags default to true. enableAf_short and enableAf_short_duck write true, the
	 * same as their defaults, so they can undo an earlier false but never turn a flag off.
	 */
	private static final BoolPref afPermanent = INSTANCE.boolPref("af_permanent", true);
	private static final BoolPref afShort = INSTANCE.boolPref("af_short", true);
	private static final BoolPref afShortDuck = INSTANCE.boolPref("af_short_duck", true);

	private static final BoolPref lsEnable = INSTANCE.boolPref("ls_enable", false);
	// Registered here but not exposed through this class
	static { INSTANCE.boolPref("direct_unlock", false); }
	private static final BoolPref icsLsAa = INSTANCE.boolPref("ics_ls_aa", true);
	private static final BoolPref lsEnableLand = INSTANCE.boolPref("ls_enable_land", false);
	private static final BoolPref lsAaBlur = INSTANCE.boolPref("ls_aa_blur", false);
	private static final BoolPref lsDefaultAa = INSTANCE.boolPref("ls_default_aa", false);
	static { INSTANCE.boolPref("ls_force_timeout", true); }

	/**
	 * Of the resume and pause flags here, only resumeOnBt and resumeOnHeadset have writers in this
	 * class, and those only write false.
	 */
	private static final BoolPref resumeOnHeadset = INSTANCE.boolPref("resume_on_headset", true);
	private static final BoolPref resumeOnBt = INSTANCE.boolPref("resume_on_bt", true);
	private static final BoolPref resumeOnStart = INSTANCE.boolPref("resume_on_start", false);
	private static final BoolPref resumeOnResume = INSTANCE.boolPref("resume_on_resume", false);
	private static final BoolPref resumeOnMount = INSTANCE.boolPref("resume_on_mount", false);
	private static final BoolPref pauseOnHeadset = INSTANCE.boolPref("pause_on_headset", true);
	private static final BoolPref resumeAfterCall = INSTANCE.boolPref("resume_after_call", true);
	private static final BoolPref pauseInCall = INSTANCE.boolPref("pause_in_call", true);
	private static final BoolPref enableHeadsetControls = INSTANCE.boolPref("enable_headset_controls", true);
	private static final BoolPref headsetBeep = INSTANCE.boolPref("headset_beep", true);
	private static final BoolPref headsetVibrate = INSTANCE.boolPref("headset_vibrate", false);
	private static final IntPref headsetControls = INSTANCE.intPref(1, "headset_controls");
	private static final IntPref avrcpControls = INSTANCE.intPref(0, "avrcp_controls");
	private static final BoolPref noAndroidLongPress = INSTANCE.boolPref("no_android_long_press", false);

	private static final BoolPref longVolumeControls = INSTANCE.boolPref("long_volume_controls", false);

	/**
	 * notificationColors has a getter and a reset to 0; notificationType has both a setter and a
	 * getter that take and return a plain int.
	 */
	private static final IntPref notificationColors = INSTANCE.intPref(0, "notification_colors");
	private static final IntPref notificationType = INSTANCE.intPref(0, "notification_type");


	/**
	 * Built with the argument 520127, where searchCats and libraryHome pass none. setLibrary_lists
	 * replaces the value with any int, and no range check happens here.
	 */
	private static final IntPrefOpt libraryLists = INSTANCE.intPrefOpt(520127);
	/**
	 * clearLibrary_home stores -1 here instead of removing anything, so getLibrary_home returns -1
	 * after a clear; callers must treat -1 as the cleared state.
	 */
	private static final IntPrefOpt libraryHome = INSTANCE.intPrefOpt();
	private static final BoolPref menuNavToFolders = INSTANCE.boolPref("menu_nav_to_folders", false);

	/**
	 * Theme defaults to 0 and font to 2; each has a setter that stores any int unchecked.
	 */
	private static final IntPref settingsTheme = INSTANCE.intPref(0, "settings_theme");
	private static final IntPref settingsFont = INSTANCE.intPref(2, "settings_font");
	/**
	 * Built with no key; it has only getSearch_string in this class.
	 */
	private static final StringPrefOpt searchString = INSTANCE.stringPrefOpt();
	private static final BoolPref searchPlayTracks = INSTANCE.boolPref("search_play_tracks", true);

	private static final BoolPref autoScan = INSTANCE.boolPref("auto_scan", true);
	private static final BoolPref scanNoWait = INSTANCE.boolPref("scan_no_wait", false);
	static {
		// These two scan flags are registered without keeping the returned objects, so this class
		// offers no accessor for either.
		INSTANCE.boolPref("initial_scan", true);
		INSTANCE.boolPref("scan_post_usb_mount", true);
	}
	private static final BoolPref scanPostSystem = INSTANCE.boolPref("scan_post_system", true);
	private static final BoolPref scanProviders = INSTANCE.boolPref("scan_providers", false);
	/**
	 * Default 6, which resetScan_min_track_duration writes back.
	 */
	private static final IntPref scanMinTrackDuration = INSTANCE.intPref(6, "scan_min_track_duration");

	private static final BoolPref skipVideo = INSTANCE.boolPref("skip_video", false);

	/**
	 * The three split-character strings default to null and are independent keys; setting one
	 * leaves the others as they were, and the getters return null until a value is stored.
	 */
	private static final StringPref genresSplitChars = INSTANCE.stringPref("genres_split_chars", null);
	private static final StringPref artistsSplitChars = INSTANCE.stringPref("artists_split_chars", null);
	private static final StringPref composersSplitChars = INSTANCE.stringPref("composers_split_chars", null);
	/**
	 * Unlike the three split-character strings above, this one has a non-null default literal and
	 * no setter in this class.
	 */
	private static final StringPref artistsSplitIgnore = INSTANCE.stringPref("artists_split_ignore", "AC/DC | +/-");

	private static final BoolPref m3uUtf8 = INSTANCE.boolPref("m3u_utf8", true);

	private static final BoolPref useWakelock = INSTANCE.boolPref("use_wakelock", false);
	private static final BoolPref statusLib = INSTANCE.boolPref("status_lib", false);
	private static final BoolPref sendMetachanged = INSTANCE.boolPref("send_metachanged", true);
	private static final IntPref notifyPrio = INSTANCE.intPref(2, "notify_prio");
	private static final BoolPref notifyColorize = INSTANCE.boolPref("notify_colorize", true);
	private static final BoolPref notifyPreferNav = INSTANCE.boolPref("notify_prefer_nav", false);
	private static final BoolPref notifyResume = INSTANCE.boolPref("notify_resume", false);

	private static final BoolPref sendOldApiAa = INSTANCE.boolPref("send_old_api_aa", false);

	private static final BoolPref azScroll = INSTANCE.boolPref("az_scroll", true);
	private static final BoolPref restorePos = INSTANCE.boolPref("restore_pos", true);
	private static final IntPref restorePosMinDur = INSTANCE.intPref(45, "restore_pos_min_dur");
	private static final IntPref playedDur = INSTANCE.intPref(50, "played_dur");
	private static final BoolPref sendMediasessionQ = INSTANCE.boolPref("send_mediasession_q", false);

	static { INSTANCE.boolPref("pl_auto_resolve", true); }
	private static final BoolPref plImportRatings = INSTANCE.boolPref("pl_import_ratings", false);
	static {
		// The three mb_a flags are registered the same way as other bare block entries; no
		// reference is kept and no accessor exists here.
		INSTANCE.boolPref("mb_a_grid", false);
		INSTANCE.boolPref("mb_a_aa_cats", true);
		INSTANCE.boolPref("mb_a_aa_tracks", true);
	}

	private static final IntPref lyricsPlugin = INSTANCE.intPref(2, "lyrics_plugin");

	/**
	 * The only pref built with boolPlainPref. markPaid_welcome_shown sets it to true, and nothing
	 * in this class sets it back to false.
	 */
	private static final BoolPlainPref paidWelcomeShown = INSTANCE.boolPlainPref("paid_welcome_shown", false);

	private static final BoolPref checkUpdates = INSTANCE.boolPref("check_updates", false);
	private static final BoolPref checkBetaUpdates = INSTANCE.boolPref("check_beta_updates", false);
	/**
	 * longPref() takes no key or default. Storing the value as a long lets it hold numbers beyond
	 * the int range.
	 */
	private static final LongPref checkUpdateTs = INSTANCE.longPref();

	/**
	 * Both BoolPrefOpt fields here are built with no key and expose only getters.
	 */
	private static final BoolPrefOpt dataMigrated29 = INSTANCE.boolPrefOpt();
	private static final BoolPrefOpt tileEnabled = INSTANCE.boolPrefOpt();

	private static final IntPref equType = INSTANCE.intPref(0, "equ_type");
	private static final IntPref equOverlap = INSTANCE.intPref(0, "equ_overlap");
	private static final IntPref equBandsNum = INSTANCE.intPref(10, "equ_bands_num");
	private static final BoolPref equCustomBands = INSTANCE.boolPref("equ_custom_bands", false);
	/**
	 * The custom band ints default to 10 bands, first 20 and last 16000, with getters only; this
	 * class never compares first and last, so any ordering between them is left to callers.
	 */
	private static final IntPref equCustomBandsNum = INSTANCE.intPref(10, "equ_custom_bands_num");
	private static final IntPref equCustomBandsFirstFr = INSTANCE.intPref(20, "equ_custom_bands_first_fr");
	private static final IntPref equCustomBandsLastFr = INSTANCE.intPref(16000, "equ_custom_bands_last_fr");
	private static final LongPref build906Ts = INSTANCE.longPref();


	/**
	 * Built with -1 as its argument, unlike the no-argument intPrefOpt() fields. setPrefs_version
	 * and getPrefs_version are its only accessors.
	 */
	private static final IntPrefOpt prefsVersion = INSTANCE.intPrefOpt(-1);

	private static final IntPrefOpt lastSdk = INSTANCE.intPrefOpt();

	/**
	 * Default false. enableUse_stream3_player writes true, and nothing in this class writes false.
	 */
	private static final BoolPref useStream3Player = INSTANCE.boolPref("use_stream3_player", false);

	private static final StringPref shutdownIntent = INSTANCE.stringPref("shutdown_intent", null);
	/**
	 * Default is the literal "_default_", which resetTag_encoding writes back; keep the two
	 * strings identical.
	 */
	private static final StringPref tagEncoding = INSTANCE.stringPref("tag_encoding", "_default_");

	private static final BoolPref platformFxEnabled = INSTANCE.boolPref("platform_fx_enabled", false);

	private static final IntPref resamplerType = INSTANCE.intPref(0, "resampler_type");
	private static final IntPref dither = INSTANCE.intPref(0, "dither");
	/**
	 * Default 970. The static block after it declares "cc_force_aa" through the static
	 * PrefsBase.declareKey, passing INSTANCE as an argument, and no field holds a result for that
	 * key.
	 */
	private static final IntPref resamplerCutoff = INSTANCE.intPref(970, "resampler_cutoff");
	static { PrefsBase.declareKey(INSTANCE, "cc_force_aa"); }

	private static final IntPrefOpt indexedVersion = INSTANCE.intPrefOpt();
	private static final StringPrefOpt indexedLang = INSTANCE.stringPrefOpt();
	/**
	 * Built with no key, and set and read through setNo_perm_warn and getNo_perm_warn. The static
	 * block after it calls intPrefOpt(2) and drops the returned object.
	 */
	private static final BoolPrefOpt noPermWarn = INSTANCE.boolPrefOpt();
	static { INSTANCE.intPrefOpt(2); }

	private static final IntPref toneBassFreq = INSTANCE.intPref(0, "tone_bass_freq");
	/**
	 * One of the two FloatPref fields. Both pass the key first and 0.0F second, and their setters
	 * accept any float.
	 */
	private static final FloatPref toneBassQ = INSTANCE.floatPref("tone_bass_q", 0.0F);
	private static final IntPref toneTrebleFreq = INSTANCE.intPref(0, "tone_treble_freq");
	private static final FloatPref toneTrebleQ = INSTANCE.floatPref("tone_treble_q", 0.0F);
	/**
	 * Default 4. setCategory_shuffle2 writes 2, not this default, so after that call
	 * getCategory_shuffle returns 2 rather than 4.
	 */
	private static final IntPref categoryShuffle = INSTANCE.intPref(4, "category_shuffle");

	private static final BoolPref pauseOnScreenOff = INSTANCE.boolPref("pause_on_screen_off", false);

	static { INSTANCE.stringPref("lyrics_custom_url", "https://www.google.com/search?q=lyrics %ARTIST% %TITLE%"); }
	/**
	 * The static block just above registers a string pref with a non-null default and keeps no
	 * reference to it; the block after this line does the same for a boolean.
	 */
	private static final BoolPref lrcUtf8 = INSTANCE.boolPref("lrc_utf8", true);
	static { INSTANCE.boolPref("lrc_scan", true); }
	private static final BoolPref suggestAutoeq = INSTANCE.boolPref("suggest_autoeq", true);

	/**
	 * The six notify action ints default to 2, 3, 1, 8, 7 and 0, all different, and have only
	 * getters here.
	 */
	private static final IntPref notifyAction1 = INSTANCE.intPref(2, "notify_action1");
	private static final IntPref notifyAction2 = INSTANCE.intPref(3, "notify_action2");
	private static final IntPref notifyAction3 = INSTANCE.intPref(1, "notify_action3");
	private static final IntPref notifyAction4 = INSTANCE.intPref(8, "notify_action4");
	private static final IntPref notifyAction5 = INSTANCE.intPref(7, "notify_action5");
	/**
	 * The last registration before the completeInit block runs. New prefs must be added above that
	 * block so they are created before completeInit is called.
	 */
	private static final IntPref notifyAction6 = INSTANCE.intPref(0, "notify_action6");

	// All prefs are declared at this point
	static { INSTANCE.completeInit(); }

	/**
	 * Getters read the pref object's value member directly, so each call returns whatever the last
	 * set or load left there; no default is substituted here.
	 */
	public static final boolean getLrc_utf8() {
		return lrcUtf8.value;
	}

	public static final boolean getScan_no_wait() {
		return scanNoWait.value;
	}

	/**
	 * Writes a fixed false. This class has no method that writes true for this key.
	 */
	public static final void disableHeadset_beep() {
		headsetBeep.set(false);
	}

	public static final boolean getLs_aa_blur() {
		return lsAaBlur.value;
	}

	public static final boolean getScan_post_system() {
		return scanPostSystem.value;
	}

	/**
	 * Writes the literal 1, which matches the declared default; if the default in the declaration
	 * changes, this reset must change too.
	 */
	public static final void resetHeadset_controls() {
		headsetControls.set(1);
	}

	public static final boolean getLs_default_aa() {
		return lsDefaultAa.value;
	}

	public static final boolean getScan_providers() {
		return scanProviders.value;
	}

	public static final void enableKeep_notification() {
		keepNotification.set(true);
	}

	public static final boolean getCheck_updates() {
		return checkUpdates.value;
	}

	public static final boolean getLs_enable() {
		return lsEnable.value;
	}

	public static final boolean getScrobble_to_last_fm() {
		return scrobbleToLastFm.value;
	}

	public static final void disableKeep_service() {
		keepService.set(false);
	}

	public static final String getComposers_split_chars() {
		return composersSplitChars.value;
	}

	public static final int getLyrics_plugin() {
		return lyricsPlugin.value;
	}

	public static final boolean getScrobble_to_simple_last_fm() {
		return scrobbleToSimpleLastFm.value;
	}

	/**
	 * Stores any int it is given; getLast_sdk returns the same number.
	 */
	public static final void setLast_sdk(int value) {
		lastSdk.set(value);
	}

	public static final int getCrossfade_auto_advance() {
		return crossfadeAutoAdvance.value;
	}

	public static final boolean getM3u_utf8() {
		return m3uUtf8.value;
	}

	/**
	 * Returns the IntPrefOpt's value as a plain int; the class itself does not distinguish a
	 * stored number from an unset one.
	 */
	public static final int getSearch_cats() {
		return searchCats.value;
	}

	/**
	 * Writes -1, the value callers of getLibrary_home must read as cleared.
	 */
	public static final void clearLibrary_home() {
		libraryHome.set(-1);
	}

	public static final int getCrossfade_length_ms() {
		return crossfadeLengthMs.value;
	}

	public static final boolean getMenu_nav_to_folders() {
		return menuNavToFolders.value;
	}

	public static final boolean getSearch_play_tracks() {
		return searchPlayTracks.value;
	}

	public static final void setLibrary_lists(int value) {
		libraryLists.set(value);
	}

	public static final boolean getNo_android_long_press() {
		return noAndroidLongPress.value;
	}

	public static final String getSearch_string() {
		return searchString.value;
	}

	public static final void enableList_action_resets() {
		listActionResets.set(true);
	}

	/**
	 * Read from a BoolPrefOpt that was built with no key; this class has no setter for it.
	 */
	public static final boolean getData_migrated_29() {
		return dataMigrated29.value;
	}

	public static final boolean getNo_dvc_bt_absvol() {
		return noDvcBtAbsvol.value;
	}

	public static final boolean getSend_errors() {
		return sendErrors.value;
	}

	public static final void disableLs_aa_blur() {
		lsAaBlur.set(false);
	}

	public static final int getDither() {
		return dither.value;
	}

	public static final int getNo_dvc_gain_mb() {
		return noDvcGainMb.value;
	}

	public static final boolean getSend_mediasession_q() {
		return sendMediasessionQ.value;
	}

	public static final void disableLs_enable() {
		lsEnable.set(false);
	}

	public static final boolean getNo_keep_notif_on_dscn() {
		return noKeepNotifOnDscn.value;
	}

	public static final boolean getSend_metachanged() {
		return sendMetachanged.value;
	}

	public static final void enableLs_enable_land() {
		lsEnableLand.set(true);
	}

	public static final boolean getDownload_aa_wifi_only() {
		return downloadAaWifiOnly.value;
	}

	public static final boolean getNo_perm_warn() {
		return noPermWarn.value;
	}

	public static final boolean getSend_old_api_aa() {
		return sendOldApiAa.value;
	}

	/**
	 * The only writer for noPermWarn; getNo_perm_warn returns what it stored.
	 */
	public static final void setNo_perm_warn(boolean value) {
		noPermWarn.set(value);
	}

	public static final boolean getDsp_border_gain() {
		return dspBorderGain.value;
	}

	public static final boolean getNo_reshuffle() {
		return noReshuffle.value;
	}

	public static final int getSettings_font() {
		return settingsFont.value;
	}

	/**
	 * Writes 0, matching the declared default of notificationColors.
	 */
	public static final void resetNotification_colors() {
		notificationColors.set(0);
	}

	public static final boolean getDvc_enabled() {
		return dvcEnabled.value;
	}

	public static final int getNotification_colors() {
		return notificationColors.value;
	}

	public static final int getSettings_theme() {
		return settingsTheme.value;
	}

	public static final void setNotification_type(int value) {
		notificationType.set(value);
	}

	public static final int getNotification_type() {
		return notificationType.value;
	}

	public static final String getShutdown_intent() {
		return shutdownIntent.value;
	}

	public static final void disableNotify_resume() {
		notifyResume.set(false);
	}

	public static final int getNotify_action1() {
		return notifyAction1.value;
	}

	public static final boolean getStatus_lib() {
		return statusLib.value;
	}

	/**
	 * One-way: this sets the flag to true, and nothing here clears it.
	 */
	public static final void markPaid_welcome_shown() {
		paidWelcomeShown.set(true);
	}

	public static final boolean getEnable_deletion() {
		return enableDeletion.value;
	}

	public static final int getNotify_action2() {
		return notifyAction2.value;
	}

	public static final int getStream_buffer_bytes() {
		return streamBufferBytes.value;
	}

	public static final void disablePl_import_ratings() {
		plImportRatings.set(false);
	}

	public static final boolean getEnable_headset_controls() {
		return enableHeadsetControls.value;
	}

	public static final int getNotify_action3() {
		return notifyAction3.value;
	}

	public static final int getStream_timeout_ms() {
		return streamTimeoutMs.value;
	}

	/**
	 * Writes platformFxEnabled only. The separate allowPlatformFx flag is not touched.
	 */
	public static final void setPlatform_fx_enabled(boolean value) {
		platformFxEnabled.set(value);
	}

	public static final int getEqu_bands_num() {
		return equBandsNum.value;
	}

	public static final int getNotify_action4() {
		return notifyAction4.value;
	}

	public static final boolean getSuggest_autoeq() {
		return suggestAutoeq.value;
	}

	/**
	 * Overwrites the stored number with no comparison against the previous one, so a lower number
	 * replaces a higher one just as readily.
	 */
	public static final void setPrefs_version(int value) {
		prefsVersion.set(value);
	}

	public static final boolean getEqu_custom_bands() {
		return equCustomBands.value;
	}

	public static final int getNotify_action5() {
		return notifyAction5.value;
	}

	public static final String getTag_encoding() {
		return tagEncoding.value;
	}

	/**
	 * Writes 2, matching the declared default of queueStart.
	 */
	public static final void resetQueue_start() {
		queueStart.set(2);
	}

	public static final int getEqu_custom_bands_first_fr() {
		return equCustomBandsFirstFr.value;
	}

	public static final int getNotify_action6() {
		return notifyAction6.value;
	}

	public static final boolean getTile_enabled() {
		return tileEnabled.value;
	}

	public static final void disableResume_on_bt() {
		resumeOnBt.set(false);
	}

	public static final int getEqu_custom_bands_last_fr() {
		return equCustomBandsLastFr.value;
	}

	public static final boolean getNotify_colorize() {
		return notifyColorize.value;
	}

	public static final int getTone_bass_freq() {
		return toneBassFreq.value;
	}

	public static final void disableResume_on_headset() {
		resumeOnHeadset.set(false);
	}

	public static final int getEqu_custom_bands_num() {
		return equCustomBandsNum.value;
	}

	public static final boolean getNotify_prefer_nav() {
		return notifyPreferNav.value;
	}

	public static final float getTone_bass_q() {
		return toneBassQ.value;
	}

	/**
	 * Writes 6, matching the declared default of scanMinTrackDuration.
	 */
	public static final void resetScan_min_track_duration() {
		scanMinTrackDuration.set(6);
	}

	public static final int getNotify_prio() {
		return notifyPrio.value;
	}

	public static final int getTone_treble_freq() {
		return toneTrebleFreq.value;
	}

	public static final void disableSend_errors() {
		sendErrors.set(false);
	}

	public static final int getEqu_overlap() {
		return equOverlap.value;
	}

	public static final boolean getPause_in_call() {
		return pauseInCall.value;
	}

	public static final float getTone_treble_q() {
		return toneTrebleQ.value;
	}

	public static final void disableSend_mediasession_q() {
		sendMediasessionQ.set(false);
	}

	public static final int getEqu_type() {
		return equType.value;
	}

	public static final boolean getPause_on_headset() {
		return pauseOnHeadset.value;
	}

	public static final int getTrack_end_silence_ms() {
		return trackEndSilenceMs.value;
	}

	/**
	 * Stores any int unchecked, and getSettings_font returns it as stored.
	 */
	public static final void setSettings_font(int value) {
		settingsFont.set(value);
	}

	public static final boolean getAa_8888() {
		return aa8888.value;
	}

	public static final int getFade_manual_advance() {
		return fadeManualAdvance.value;
	}

	public static final boolean getPause_on_screen_off() {
		return pauseOnScreenOff.value;
	}

	public static final boolean getUse_stream3_player() {
		return useStream3Player.value;
	}

	public static final void setSettings_theme(int value) {
		settingsTheme.set(value);
	}

	public static final boolean getAa_always() {
		return aaAlways.value;
	}

	public static final boolean getFade_play_pause() {
		return fadePlayPause.value;
	}

	public static final boolean getPause_on_volume() {
		return pauseOnVolume.value;
	}

	public static final boolean getUse_wakelock() {
		return useWakelock.value;
	}

	public static final void enableSkip_video() {
		skipVideo.set(true);
	}

	public static final boolean getFade_seek() {
		return fadeSeek.value;
	}

	public static final boolean getPl_import_ratings() {
		return plImportRatings.value;
	}

	public static final String getUser_agent() {
		return userAgent.value;
	}

	/**
	 * Writes 30000, matching the declared default of streamTimeoutMs.
	 */
	public static final void resetStream_timeout_ms() {
		streamTimeoutMs.set(30000);
	}

	public static final boolean getAa_anim() {
		return aaAnim.value;
	}

	public static final int getFade_seek_ms() {
		return fadeSeekMs.value;
	}

	public static final boolean getPlatform_fx_enabled() {
		return platformFxEnabled.value;
	}

	/**
	 * Reads a FloatPrefOpt that has no key of its own; the matching writer is setVol_bt.
	 */
	public static final float getVol_bt() {
		return volBt.value;
	}

	/**
	 * Writes "_default_", matching the declared default literal of tagEncoding.
	 */
	public static final void resetTag_encoding() {
		tagEncoding.set("_default_");
	}

	public static final boolean getAa_download_hd() {
		return aaDownloadHd.value;
	}

	public static final int getFade_short_ms() {
		return fadeShortMs.value;
	}

	public static final int getPlayed_dur() {
		return playedDur.value;
	}

	public static final float getVol_headset() {
		return volHeadset.value;
	}

	/**
	 * The tone frequency and Q setters store values without checking them against each other or
	 * any range.
	 */
	public static final void setTone_bass_freq(int value) {
		toneBassFreq.set(value);
	}

	public static final boolean getAa_force_default() {
		return aaForceDefault.value;
	}

	public static final int getFade_short_xfade_ms() {
		return fadeShortXfadeMs.value;
	}

	public static final boolean getPrefer_downloaded_aa() {
		return preferDownloadedAa.value;
	}

	public static final float getVol_other() {
		return volOther.value;
	}

	public static final void setTone_bass_q(float value) {
		toneBassQ.set(value);
	}

	public static final boolean getAa_hi_res_for_apis() {
		return aaHiResForApis.value;
	}

	public static final boolean getForce_audio_on_focus() {
		return forceAudioOnFocus.value;
	}

	public static final int getPrefs_version() {
		return prefsVersion.value;
	}

	public static final float getVol_speaker() {
		return volSpeaker.value;
	}

	public static final void setTone_treble_freq(int value) {
		toneTrebleFreq.set(value);
	}

	public static final boolean getPaid_welcome_shown() {
		return paidWelcomeShown.value;
	}

	public static final boolean getAa_higher_res() {
		return aaHigherRes.value;
	}

	public static final boolean getForce_no_speaker() {
		return forceNoSpeaker.value;
	}

	public static final boolean getPrevious_resets() {
		return previousResets.value;
	}

	public static final float getVol_usb() {
		return volUsb.value;
	}

	public static final void setTone_treble_q(float value) {
		toneTrebleQ.set(value);
	}

	public static final boolean getAa_mobile_agent() {
		return aaMobileAgent.value;
	}

	public static final int getGapless_preload_ms() {
		return gaplessPreloadMs.value;
	}

	public static final boolean getQ_next_forces_after_song() {
		return qNextForcesAfterSong.value;
	}

	public static final int getVolume_levels() {
		return volumeLevels.value;
	}

	public static final void enableUse_stream3_player() {
		useStream3Player.set(true);
	}

	public static final boolean getAf_permanent() {
		return afPermanent.value;
	}

	public static final String getGenres_split_chars() {
		return genresSplitChars.value;
	}

	public static final int getQueue_end() {
		return queueEnd.value;
	}

	public static final String get_indexed_lang() {
		return indexedLang.value;
	}

	public static final void disableUse_wakelock() {
		useWakelock.set(false);
	}

	public static final boolean getAf_short() {
		return afShort.value;
	}

	public static final boolean getHeadset_beep() {
		return headsetBeep.value;
	}

	public static final int getQueue_start() {
		return queueStart.value;
	}

	public static final int get_indexed_version() {
		return indexedVersion.value;
	}

	/**
	 * Each setVol_* method writes only its own float; the other four volume floats keep their
	 * values.
	 */
	public static final void setVol_bt(float value) {
		volBt.set(value);
	}

	public static final boolean getAf_short_duck() {
		return afShortDuck.value;
	}

	public static final int getHeadset_controls() {
		return headsetControls.value;
	}

	public static final int getResampler_cutoff() {
		return resamplerCutoff.value;
	}

	/**
	 * setAa_8888 and setAa_no_ashmem take any boolean, unlike the one-way enable and disable
	 * helpers elsewhere in this class.
	 */
	public static final void setAa_8888(boolean value) {
		aa8888.set(value);
	}

	public static final void setVol_headset(float value) {
		volHeadset.set(value);
	}

	public static final boolean getAllow_platform_fx() {
		return allowPlatformFx.value;
	}

	public static final boolean getHeadset_vibrate() {
		return headsetVibrate.value;
	}

	public static final int getResampler_type() {
		return resamplerType.value;
	}

	public static final void enableAa_hi_res_for_apis() {
		aaHiResForApis.set(true);
	}

	public static final void setVol_other(float value) {
		volOther.set(value);
	}

	public static final String getArtists_split_chars() {
		return artistsSplitChars.value;
	}

	public static final boolean getHier_flat_shf() {
		return hierFlatShf.value;
	}

	public static final boolean getRestore_pos() {
		return restorePos.value;
	}

	public static final void setAa_no_ashmem(boolean value) {
		aaNoAshmem.set(value);
	}

	public static final void setVol_speaker(float value) {
		volSpeaker.set(value);
	}

	public static final boolean getHier_no_advance() {
		return hierNoAdvance.value;
	}

	public static final int getRestore_pos_min_dur() {
		return restorePosMinDur.value;
	}

	/**
	 * Writes true, which is also the declared default, so this can only restore the flag, never
	 * clear it.
	 */
	public static final void enableAf_short() {
		afShort.set(true);
	}

	public static final void setVol_usb(float value) {
		volUsb.set(value);
	}

	public static final boolean getIcs_ls_aa() {
		return icsLsAa.value;
	}

	public static final boolean getResume_after_call() {
		return resumeAfterCall.value;
	}

	public static final void enableAf_short_duck() {
		afShortDuck.set(true);
	}

	public static final void setVolume_levels(int value) {
		volumeLevels.set(value);
	}

	public static final String getArtists_split_ignore() {
		return artistsSplitIgnore.value;
	}

	public static final boolean getKeep_notification() {
		return keepNotification.value;
	}

	public static final boolean getResume_on_bt() {
		return resumeOnBt.value;
	}

	/**
	 * Stores the given string, null included, for this key only; genres and composers have their
	 * own setters.
	 */
	public static final void setArtists_split_chars(String value) {
		artistsSplitChars.set(value);
	}

	/**
	 * set_indexed_lang and set_indexed_version write two separate keyless Opt fields; nothing here
	 * updates one when the other changes.
	 */
	public static final void set_indexed_lang(String value) {
		indexedLang.set(value);
	}

	public static final boolean getAuto_scan() {
		return autoScan.value;
	}

	public static final boolean getKeep_notification_always() {
		return keepNotificationAlways.value;
	}

	public static final boolean getResume_on_headset() {
		return resumeOnHeadset.value;
	}

	/**
	 * setBuild_906_ts and setCheck_update_ts each store a long in a keyless LongPref.
	 */
	public static final void setBuild_906_ts(long value) {
		build906Ts.set(value);
	}

	public static final void set_indexed_version(int value) {
		indexedVersion.set(value);
	}

	public static final int getAvrcp_controls() {
		return avrcpControls.value;
	}

	public static final boolean getKeep_service() {
		return keepService.value;
	}

	public static final boolean getResume_on_mount() {
		return resumeOnMount.value;
	}

	/**
	 * Writes 2 and takes no argument; this differs from the declared default of 4.
	 */
	public static final void setCategory_shuffle2() {
		categoryShuffle.set(2);
	}

	public static final boolean getAz_scroll() {
		return azScroll.value;
	}

	public static final int getLast_sdk() {
		return lastSdk.value;
	}

	// Reads the value without returning it
	public static final void readResume_on_resume() {
		boolean value = resumeOnResume.value;
	}

	/**
	 * Stores the long unchanged; getCheck_update_ts returns the same number.
	 */
	public static final void setCheck_update_ts(long value) {
		checkUpdateTs.set(value);
	}

	public static final long getBuild_906_ts() {
		return build906Ts.value;
	}

	public static final int getLibrary_home() {
		return libraryHome.value;
	}

	public static final boolean getResume_on_start() {
		return resumeOnStart.value;
	}

	public static final void disableCheck_updates() {
		checkUpdates.set(false);
	}

	public static final int getCategory_shuffle() {
		return categoryShuffle.value;
	}

	public static final int getLibrary_lists() {
		return libraryLists.value;
	}

	public static final int getRg_default_mb() {
		return rgDefaultMb.value;
	}

	public static final void setComposers_split_chars(String value) {
		composersSplitChars.set(value);
	}

	public static final boolean getCheck_beta_updates() {
		return checkBetaUpdates.value;
	}

	public static final boolean getList_action_resets() {
		return listActionResets.value;
	}

	public static final int getRg_preamp_mb() {
		return rgPreampMb.value;
	}

	public static final void enableEnable_deletion() {
		enableDeletion.set(true);
	}

	public static final int getList_item_action() {
		return listItemAction.value;
	}

	public static final int getRg_source() {
		return rgSource.value;
	}

	public static final void disableForce_audio_on_focus() {
		forceAudioOnFocus.set(false);
	}

	public static final boolean getList_shf_cat_songs() {
		return listShfCatSongs.value;
	}

	public static final int getRg_type() {
		return rgType.value;
	}

	public static final void setForce_no_speaker(boolean value) {
		forceNoSpeaker.set(value);
	}

	public static final long getCheck_update_ts() {
		return checkUpdateTs.value;
	}

	public static final boolean getLong_volume_controls() {
		return longVolumeControls.value;
	}

	public static final int getScan_min_track_duration() {
		return scanMinTrackDuration.value;
	}

	public static final void setGenres_split_chars(String value) {
		genresSplitChars.set(value);
	}

	/**
	 * Override of the base hook that maps a type number to an entry object. Only type 0 yields an
	 * entry, a new ItemEntry(9); any other type, negative ones included, returns null, so callers
	 * must handle null.
	 */
	@Override public final PrefsEntry createEntry(int type) {
		return type == 0 ? new ItemEntry(9) : null;
	}
}
