/*
 * Wraps the default shared preferences in a lazily created singleton and exposes the player's
 * boolean settings, each false when never set. The key fields are not read here. Callers use them
 * with preferences directly, as VideoListAdapter does with multiPopupKey, and they choose their
 * own defaults.
 */
package app.popup.player.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player's settings, kept in the default shared preferences that the start screen's check
 * boxes write.
 */
public class SettingsStore {
    public static SettingsStore instance;

    public SharedPreferences preferences;
    public String backKey = "back_key";
    public String pauseKey = "pause_key";
    public String multiPopupKey = "multi_popup";

    public SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SettingsStore getInstance(Context context) {
        // This is not synchronized. The first caller's context creates the instance, and contexts
        // passed later are ignored.
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    // Subtitles from the .srt file beside the video
    public boolean isSubtitleFileEnabled() {
        return preferences.getBoolean("subtitle_file", false);
    }

    // Subtitle tracks inside the video
    public boolean isSubtitleTrackEnabled() {
        return preferences.getBoolean("subtitle_track", false);
    }

    // The sound goes on while the screen is off
    public boolean isResumeEnabled() {
        return preferences.getBoolean("resume_audio", false);
    }

    /**
     * Reads false until the start screen stores protected_mode.
     */
    public boolean isProtectedMode() {
        return preferences.getBoolean("protected_mode", false);
    }
}
