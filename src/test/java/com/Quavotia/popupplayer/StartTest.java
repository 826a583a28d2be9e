/*
 * A single Robolectric test: it starts Start_Activity, checks that READ_PHONE_STATE is among the
 * permissions it asks for, clicks the second list entry and checks the gallery intent's extras. It
 * also checks that the "single" flag reached the gallery preferences, so later reads see it.
 */
package com.Quavotia.popupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.popup.player.core.gallery.prefs.GalleryPreferences;

import com.Quavotia.popupplayer.PopupPlayer.All_Activity.Start_Activity;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // The start screen asks for its permissions; its videos entry opens the gallery and is kept
    // for the popups' app button.
    @Test
    public void videosEntryOpensTheGallery() {
        // Clears the static singleton so the read at the end builds it from this test's activity
        // rather than reusing one from an earlier test.
        GalleryPreferences.instance = null;
        Start_Activity activity = Robolectric.buildActivity(Start_Activity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));

        ListView list = activity.getListView();
        // The list rows are laid out only after this; before it, getChildAt(1) would give null.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the videos entry.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("single", started.getStringExtra("flag"));
        assertEquals("video", started.getStringExtra("inputType"));
        assertEquals("fullscreen", started.getStringExtra("fullscreenmode"));
        // The flag must also be stored, not just passed as an extra.
        assertEquals("single", GalleryPreferences.getInstance(activity).preferences.getString("flag", null));
    }
}
