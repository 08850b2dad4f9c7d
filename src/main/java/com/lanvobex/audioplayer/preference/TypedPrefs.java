/*
 * Holds settings as public static fields, so any code in the process reads and writes them
 * directly by name. They are plain, non-volatile, unsynchronized shared state. Each field starts
 * at its Java default (0, 0f, 0L, false or null) until something assigns it, and a write on one
 * thread has no guaranteed visibility on another. A nested unchecked exception type is declared
 * next to the fields.
 */
package com.lanvobex.audioplayer.preference;

public class TypedPrefs {
	private static final String TAG = "TypedPrefs";
	private static final boolean LOG = false;
	/**
	 * Both flags are compile-time constants, so any branch that tests them is settled when
	 * compiling and costs nothing at run time.
	 */
	private static final boolean DEBUG_CHECKS = false;

	/**
	 * Because it extends RuntimeException, it can be thrown without a throws clause. It has only
	 * the implicit no-argument constructor, so it carries no message or cause.
	 */
	public static class BadTypedPrefsAccessException extends RuntimeException {
		/**
		 * Serialized instances stay readable only while this value is unchanged; changing it makes
		 * older serialized forms fail to deserialize.
		 */
		private static final long serialVersionUID = -6420479022398648788L;
	}

   //region[Members]
	public static int rg_source;
	/**
	 * Int fields such as this one read as 0 until assigned, so a reader cannot tell an unassigned
	 * field from a stored 0.
	 */
	public static int rg_type;
	public static int rg_preamp_mb;
	public static int rg_default_mb;
	public static int no_dvc_gain_mb;
	public static int notification_type;
	public static boolean auto_scan;
	public static boolean use_wakelock;
	public static boolean keep_service;
	public static boolean keep_notification;
	public static boolean keep_notification_always;
	public static boolean notify_prefer_nav;
	public static boolean notify_colorize;
	public static int notify_prio;
	public static boolean tile_enabled;
	public static boolean scrobble_to_simple_last_fm;
	public static boolean scrobble_to_last_fm;
	public static boolean send_metachanged;
	public static boolean enable_headset_controls;
	public static boolean send_mediasession_q;
	/**
	 * String fields start as null, not empty, so readers must handle null until a value is
	 * assigned.
	 */
	public static String user_agent;
	public static boolean force_audio_on_focus;
	public static boolean check_beta_updates;
	public static boolean prefer_downloaded_aa;
	public static boolean restore_pos;
	public static int restore_pos_min_dur;
	public static boolean check_updates;
	/**
	 * Declared as long, unlike the int fields, so its value is not limited to the 32-bit range; it
	 * reads 0L until assigned.
	 */
	public static long check_update_ts;
	public static boolean status_lib;
	public static int stream_buffer_bytes;
	public static int stream_timeout_ms;
	public static boolean send_errors;
	public static boolean direct_unlock;
	public static boolean skip_video;
	public static boolean paid_welcome_shown;
	public static int equ_bands_num;
	public static boolean equ_custom_bands;
	public static int equ_custom_bands_num;
	public static int equ_custom_bands_first_fr;
	public static int equ_custom_bands_last_fr;
	public static int lyrics_plugin;
	public static boolean ics_ls_aa;
	/**
	 * The five vol_ fields are floats that read 0f until assigned. Because they are plain statics,
	 * concurrent writers can overwrite each other with no ordering.
	 */
	public static float vol_headset;
	public static float vol_bt;
	public static float vol_speaker;
	public static float vol_usb;
	public static float vol_other;
	public static boolean pause_in_call;
	public static boolean resume_after_call;
	public static boolean pause_on_volume;
	public static boolean long_volume_controls;
	public static boolean headset_vibrate;
	public static boolean headset_beep;
	public static boolean pause_on_headset;
	public static boolean resume_on_headset;
	public static boolean resume_on_bt;
	public static boolean force_no_speaker;
	/**
	 * This field and the three String fields after it are null until assigned, so any splitting
	 * based on them must check for null first.
	 */
	public static String composers_split_chars;
	public static String genres_split_chars;
	public static String artists_split_chars;
	public static String artists_split_ignore;
	public static int queue_start;
	public static int queue_end;
	public static boolean enable_deletion;
	public static int played_dur;
	public static boolean no_reshuffle;
	public static boolean m3u_utf8;
	public static boolean list_action_resets;
	public static boolean previous_resets;
	public static int headset_controls;
	public static boolean allow_platform_fx;
	public static String search_string;
	public static boolean search_play_tracks;
	public static int scan_min_track_duration;
	public static int avrcp_controls;
	public static boolean q_next_forces_after_song;
	public static boolean pl_auto_resolve;
	public static boolean pl_import_ratings;
	public static boolean no_dvc_bt_absvol;
	public static boolean initial_scan;
	public static boolean dvc_enabled;
	public static int list_item_action;
	public static boolean ls_enable;
	public static boolean ls_enable_land;
	public static boolean ls_default_aa;
	/**
	 * Like check_update_ts, this is a long that reads 0L until something assigns it.
	 */
	public static long build_906_ts;
	public static int equ_type;
	public static int equ_overlap;
	public static boolean scan_no_wait;
	public static boolean resume_on_start;
	public static boolean resume_on_resume;
	public static int search_cats;
	public static int library_home;
	public static int library_lists;
	public static boolean mb_a_grid;
	public static boolean mb_a_aa_tracks;
	public static boolean mb_a_aa_cats;
	public static boolean no_android_long_press;
	public static boolean data_migrated_29;
	public static int notification_colors;
	public static int settings_theme;
	public static int settings_font;
	public static boolean send_old_api_aa;
	public static boolean aa_8888;
	public static boolean aa_force_default;
	public static int volume_levels;
	public static boolean list_shf_cat_songs;
	public static boolean scan_post_system;
	public static boolean scan_post_usb_mount;
	public static boolean scan_providers;
	public static boolean notify_resume;
	public static boolean az_scroll;
	public static boolean aa_always;
	public static boolean aa_higher_res;
	public static boolean aa_hi_res_for_apis;
	public static boolean no_keep_notif_on_dscn;
	public static boolean menu_nav_to_folders;
	public static boolean ls_aa_blur;
	public static boolean aa_mobile_agent;
	public static boolean ls_force_timeout;
	public static boolean aa_download_hd;
	public static boolean aa_anim;
	public static boolean dsp_border_gain;
	public static int crossfade_length_ms;
	public static int crossfade_auto_advance;
	public static boolean af_short;
	public static boolean af_short_duck;
	public static boolean resume_on_mount;
	public static boolean af_permanent;
	public static boolean hier_flat_shf;
	public static boolean hier_no_advance;
	public static boolean aa_no_ashmem;
	/**
	 * Like every boolean here, it is false until assigned, so a setting meant to be on by default
	 * reads as off before any assignment.
	 */
	public static boolean download_aa_wifi_only;
	//endregion [Members]
}
