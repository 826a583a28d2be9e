/*
 * Stores two strings in a private preferences file named gallery. save writes both strings in one
 * edit. The getters fall back to single and video when nothing has been saved. getInstance keeps
 * one instance for the whole process.
 */
package app.popup.player.core.gallery.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The gallery's "flag" and "inputType" as last opened from the start screen, so that a popup's
 * app button reopens the gallery the same way.
 */
public class GalleryPreferences {
    public static GalleryPreferences instance;

    public SharedPreferences preferences;

    public GalleryPreferences(Context context) {
        // The application context keeps the singleton from holding on to its first caller, which
        // may be an activity.
        preferences = context.getApplicationContext().getSharedPreferences("gallery", Context.MODE_PRIVATE);
    }

    public static GalleryPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new GalleryPreferences(context);
        }
        return instance;
    }

    public void save(String flag, String inputType) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // values.
        preferences.edit().putString("flag", flag).putString("inputType", inputType).apply();
    }

    public String getFlag() {
        return preferences.getString("flag", "single");
    }

    public String getInputType() {
        return preferences.getString("inputType", "video");
    }
}
