/*
 * Builds the start screen from a preference resource and, on Android M and later, asks for
 * storage, media, phone-state and notification permissions. Clicking an entry stores that entry's
 * flag and input type, then lets the entry's own intent open the gallery.
 */
package com.Quavotia.popupplayer.PopupPlayer.All_Activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.popup.player.core.gallery.prefs.GalleryPreferences;

import com.Quavotia.popupplayer.R;

/**
 * The start screen: the gallery's three entries and the player's settings (res/xml/start.xml).
 */
public class Start_Activity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * The banner network GalleryActivity shows ("admob" or "facebook") and the networks' unit ids.
     */
    public static String adNetwork = "admob";
    /**
     * Both ids are empty until set elsewhere.
     */
    public static String bannerAdId = "";
    public static String adMobBannerId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.start);
        findPreference("videos").setOnPreferenceClickListener(this);
        findPreference("images").setOnPreferenceClickListener(this);
        findPreference("merge").setOnPreferenceClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All permissions are requested in one request with code 1, on every onCreate.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * Keeps the entry's flag and input type for the popups' app button; the entry's own intent
     * then opens the gallery.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = preference.getIntent();
        // The entry's intent must carry both the flag and inputType extras.
        GalleryPreferences.getInstance(this).save(intent.getStringExtra("flag"), intent.getStringExtra("inputType"));
        // Returning false lets the framework go on to start the preference's intent; returning
        // true would consume the click.
        return false;
    }
}
