/*
 * Runs GalleryActivity over GalleryHost's provider. The tests cover the folder list, entering a
 * folder or the all-media entry of folderSpinner, tapping media to start the full-screen player or
 * a popup service, the back key and back button, and the ad banner. setUp calls
 * GalleryHost.media() before each test, so the shared statics start clean and the provider holds
 * the same four videos and two images. Results are read from the activity's views, from the
 * statics it sets (galleryMode, outputName, VideoListAdapter fields) and from the shadow's record
 * of started activities and services.
 */
package com.Quavotia.popupplayer;

import static com.Quavotia.popupplayer.GalleryHost.idle;
import static com.Quavotia.popupplayer.GalleryHost.open;
import static com.Quavotia.popupplayer.GalleryHost.tapRow;
import static com.Quavotia.popupplayer.GalleryHost.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.gallery.media.core.picker.model.VideoItem;

import com.Quavotia.popupplayer.PopupPlayer.All_Activity.Start_Activity;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.Service.DefaultService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Kept so a test can change the seeded rows before it opens the gallery.
     */
    GalleryHost.Media media;

    @Before
    public void setUp() {
        media = GalleryHost.media();
    }

    @Test
    public void openingListsEachVideoFolderOnce() {
        GalleryActivity a = open("single", "video", "fullscreen");
        assertEquals("Folder", a.folderSpinner.getSelectedItem());
        // Each bucket shows once although DCIM and Movies each hold two videos; galleryMode is 1
        // on the folder list and 2 inside a folder.
        assertEquals(asList("DCIM", "Movies"), texts(a.folderRecycler));
        assertEquals(1, GalleryActivity.galleryMode);
    }

    @Test
    public void imageGalleryListsImageFolders() {
        GalleryActivity a = open("single", "image", "fullscreen");
        assertEquals(asList("Pictures"), texts(a.folderRecycler));
        tapRow(a, 0);
        // Inside Pictures, p2.jpg with datetaken 20 comes before p1.jpg with 10.
        assertEquals(asList("p2.jpg", "p1.jpg"), texts(a.folderRecycler));
    }

    @Test
    public void folderRowListsThatFoldersMediaByName() {
        GalleryActivity a = open("single", "video", "fullscreen");
        // Row 1 is Movies; a2.mp4 (datetaken 300) is listed before a1.mp4 (100), and the title
        // takes the folder name.
        tapRow(a, 1);
        assertEquals(asList("a2.mp4", "a1.mp4"), texts(a.folderRecycler));
        assertEquals("Movies", a.titleText.getText().toString());
        assertEquals(2, GalleryActivity.galleryMode);
    }

    @Test
    public void galleryEntryListsAllVideosOrImagesNewestFirstWithoutFlv() {
        GalleryActivity a = open("single", "video", "fullscreen");
        a.folderSpinner.setSelection(0);
        // Entry 0 lists every video by datetaken descending: 400, 300, 200, 100 would give b2.flv,
        // a2, b1, a1, and b2.flv is dropped.
        assertEquals(asList("a2.mp4", "b1.mp4", "a1.mp4"), texts(a.folderRecycler));
        GalleryActivity images = open("single", "image", "fullscreen");
        images.folderSpinner.setSelection(0);
        assertEquals(asList("p2.jpg", "p1.jpg"), texts(images.folderRecycler));
    }

    @Test
    public void galleryEntryWithNoMediaShowsToast() {
        // Emptying the seeded video rows before open leaves the all-videos entry with nothing to
        // show, which gives the toast instead of an empty list.
        media.videos.clear();
        GalleryActivity a = open("single", "video", "fullscreen");
        a.folderSpinner.setSelection(0);
        idle();
        assertEquals("No video found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaTapInFullscreenOpensPlayer() {
        GalleryActivity a = open("single", "video", "fullscreen");
        // The first tap opens Movies and the second picks its row 1, a1.mp4. videoItems keeps the
        // folder's list in display order and selectedPosition the tapped index, which are the
        // statics PlayerTest sets before building MainActivity.
        tapRow(a, 1);
        tapRow(a, 1);
        assertEquals("/sdcard/Movies/a1.mp4", GalleryActivity.outputName);
        assertEquals(1, VideoListAdapter.selectedPosition);
        List<String> paths = new ArrayList<>();
        for (VideoItem item : VideoListAdapter.videoItems) {
            paths.add(item.path);
        }
        assertEquals(asList("/sdcard/Movies/a2.mp4", "/sdcard/Movies/a1.mp4"), paths);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // In fullscreen mode the gallery stays open beneath the player.
        assertFalse(a.isFinishing());
    }

    @Test
    public void mediaTapFromPopupSendsVideoToPopupAndCloses() {
        open("single", "video", "fullscreen");
        GalleryActivity a = open("single", "video", "popumode");
        // DCIM is folder row 0, and its row 0 is b1.mp4 because b2.flv is not listed.
        tapRow(a, 0);
        tapRow(a, 0);
        assertEquals("/sdcard/DCIM/b1.mp4", GalleryActivity.outputName);
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(serviceOne.class.getName(), service.getComponent().getClassName());
        // In popumode the path goes to serviceOne with mode "popup", and the gallery finishes.
        assertEquals("popup", service.getStringExtra("mode"));
        assertTrue(a.isFinishing());

        // with the multi popup setting off, DefaultService is the one popup
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("multi_popup", false).commit();
        GalleryActivity b = open("single", "video", "popumode");
        tapRow(b, 0);
        tapRow(b, 0);
        // With multi_popup false the same two taps start DefaultService rather than serviceOne.
        assertEquals(DefaultService.class.getName(), shadowOf(b).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backKeyLeavesTheGalleryInFrontAfterASecondOneClosed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("flag", "single").putExtra("inputType", "video").putExtra("fullscreenmode", "fullscreen");
        // Built through a controller so the test can pause and resume this gallery around the
        // second one.
        ActivityController<GalleryActivity> first = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        GalleryActivity a = first.get();
        // Opens Movies, so the first back press has a folder level to leave.
        tapRow(a, 1);
        first.pause();
        // a second gallery, opened from a popup, sends a video to the popup and closes
        GalleryActivity b = open("single", "video", "popumode");
        tapRow(b, 0);
        tapRow(b, 0);
        assertTrue(b.isFinishing());
        // Both galleries share GalleryActivity statics; after resuming, the first gallery must
        // still step back to folders on one press and finish on the next.
        first.resume();
        pressBack(a);
        assertEquals(asList("DCIM", "Movies"), texts(a.folderRecycler));
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backButtonReturnsToFoldersThenLeaves() {
        GalleryActivity a = open("single", "video", "fullscreen");
        tapRow(a, 1);
        // The back button leaves the folder first and finishes only on a second click.
        a.backButton.performClick();
        assertEquals(asList("DCIM", "Movies"), texts(a.folderRecycler));
        assertFalse(a.isFinishing());
        a.backButton.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyReturnsFromAllMediaToFoldersThenLeaves() {
        GalleryActivity a = open("single", "video", "fullscreen");
        a.folderSpinner.setSelection(0);
        // Lets the all-videos list lay out before the back key is sent.
        texts(a.folderRecycler);
        pressBack(a);
        assertEquals(asList("DCIM", "Movies"), texts(a.folderRecycler));
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    /**
     * Sends down then up, as a hardware key does, then runs the work they posted.
     */
    static void pressBack(GalleryActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void bannerOfTheNamedNetworkShows() {
        // adNetwork "admob" puts the Google AdView first in the banner container; "facebook" puts
        // the com.facebook.ads AdView there, which shows the text "Ad".
        RelativeLayout banner = open("single", "video", "fullscreen").findViewById(R.id.adMobView11);
        assertEquals(com.google.android.gms.ads.AdView.class, banner.getChildAt(0).getClass());
        Start_Activity.adNetwork = "facebook";
        banner = open("single", "video", "fullscreen").findViewById(R.id.adMobView11);
        assertEquals(com.facebook.ads.AdView.class, banner.getChildAt(0).getClass());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }
}
