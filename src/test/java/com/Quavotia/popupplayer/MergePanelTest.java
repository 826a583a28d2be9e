/*
 * Runs the merge panel that GalleryActivity shows when opened with flag "multy". The tests cover
 * picking clips into clipGrid, the ten-clip limit, reordering by long press and drag, removal by
 * tap, resizing the panel, the Done check and recording clips with the camera button. Chosen or
 * recorded clips are kept in the static GalleryActivity.mergeClips; the grid mirrors that list and
 * videoCounter counts it. Camera answers go through the activity's result handling, with a
 * duration registered for the output file in ShadowMediaMetadataRetriever, so each test sets how
 * long a recording appears to be.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.gallery.media.core.picker.model.MergeClip;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MergePanelTest {
    
    @Before
    public void setUp() {
        // Resets the shared statics and reseeds the provider for each test.
        GalleryHost.media();
    }

    /** The merge gallery on its all-videos list: a2.mp4, b1.mp4, a1.mp4. */
    static GalleryActivity merge() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        // Spinner entry 0 switches to the all-videos list.
        a.folderSpinner.setSelection(0);
        idle();
        return a;
    }

    static List<String> clipNames() {
        List<String> names = new ArrayList<>();
        for (MergeClip clip : GalleryActivity.mergeClips) {
            // Only file names are compared, since recorded clips have paths under external
            // storage.
            names.add(new File(clip.path).getName());
        }
        return names;
    }

    static void touch(GalleryActivity a, int action, int cell) {
        // The cell must already be laid out, which texts(a.clipGrid) ensures; the touch lands on
        // its centre in grid coordinates.
        View c = a.clipGrid.getChildAt(cell);
        long now = SystemClock.uptimeMillis();
        // Each call is a separate instant, so long-press timing comes from advancing the looper
        // between calls.
        a.clipGrid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, c.getX() + c.getWidth() / 2f, c.getY() + c.getHeight() / 2f, 0));
    }

    static void pass(long ms) {
        // Advances the main looper's clock and runs delayed tasks, such as long-press detection
        // and removal callbacks, that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses the camera button and returns what the app asked the camera for. */
    static IntentForResult camera(GalleryActivity a) {
        a.cameraButton.performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The camera app's answer: resultCode, and the recorded length in ms (null: none readable). */
    static void answer(GalleryActivity a, IntentForResult asked, int resultCode, String durationMs) {
        // The activity names the output file in the "output" extra; registering the duration under
        // that path is what lets it read the recording's length.
        String path = ((Uri) asked.intent.getParcelableExtra("output")).getPath();
        if (durationMs != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
        // The result carries no data intent, so the activity has to rely on the output path it
        // chose itself.
        shadowOf(a).receiveResult(asked.intent, resultCode, null);
        idle();
    }

    static void assertCapture(IntentForResult asked, String action, String extension) {
        assertEquals(action, asked.intent.getAction());
        // Camera requests use requestCode 2 and write into Videditor_CamCapture under external
        // storage, with .mp4 for video and .jpg for images.
        assertEquals(2, asked.requestCode);
        String path = ((Uri) asked.intent.getParcelableExtra("output")).getPath();
        assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory() + "/Videditor_CamCapture/") && path.endsWith(extension));
    }

    @Test
    public void chosenClipsFillTheGridUpToTen() {
        GalleryActivity a = merge();
        for (int row = 0; row < 3; row++) {
            // Rows 0 to 2 are a2, b1, a1, and they enter the grid in that order.
            tapRow(a, row);
        }
        assertEquals(asList("a2.mp4", "b1.mp4", "a1.mp4"), texts(a.clipGrid));
        assertEquals(" 3 Clip", a.videoCounter.getText().toString());
        // The same row can be added repeatedly; eight more taps make eleven attempts, the grid
        // stops at 10 and the last tap shows the limit toast.
        for (int i = 3; i < 11; i++) {
            tapRow(a, 0);
        }
        assertEquals(10, GalleryActivity.mergeClips.size());
        assertEquals(" 10 Clip", a.videoCounter.getText().toString());
        assertEquals("At most 10 clips can be merged", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAndDragMovesTheClip() {
        GalleryActivity a = merge();
        for (int row = 0; row < 3; row++) {
            tapRow(a, row);
        }
        texts(a.clipGrid);
        touch(a, MotionEvent.ACTION_DOWN, 0);
        // Holding past the tap and long-press timeouts puts the grid into edit mode, so the
        // following move drags the cell.
        pass(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
        touch(a, MotionEvent.ACTION_MOVE, 2);
        touch(a, MotionEvent.ACTION_UP, 2);
        // Dropping cell 0 (a2) on cell 2 moves it to the end and shifts the others up; releasing
        // also ends editMode.
        assertEquals(asList("b1.mp4", "a1.mp4", "a2.mp4"), clipNames());
        assertEquals(clipNames(), texts(a.clipGrid));
        assertFalse(a.clipGrid.editMode);
    }

    @Test
    public void tapOnCellRemovesClipWithItsDuration() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        answer(a, camera(a), Activity.RESULT_OK, "2000");
        pass(1000);
        answer(a, camera(a), Activity.RESULT_OK, "3000");
        // Recordings of 2000 and 3000 ms add up to 5000 in m_totalDuration.
        assertEquals(5000, a.m_totalDuration);
        String second = clipNames().get(1);
        texts(a.clipGrid);
        touch(a, MotionEvent.ACTION_DOWN, 0);
        // A down and up with no wait is a tap; after pass(1000) the first clip is gone and its
        // 2000 ms is subtracted, leaving 3000.
        touch(a, MotionEvent.ACTION_UP, 0);
        pass(1000);
        assertEquals(asList(second), texts(a.clipGrid));
        assertEquals(" 1 Clip", a.videoCounter.getText().toString());
        assertEquals(3000, a.m_totalDuration);
    }

    @Test
    public void sizeButtonGrowsAndShrinksThePanel() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        int height = a.halfView.getHeight();
        a.viewSizeButton.performClick();
        idle();
        // Each click makes the panel 300 px taller or returns it, and swaps the button background
        // between thumb_output_segment_bg_doun and thumb_output_segment_bg_up.
        assertEquals(height + 300, a.halfView.getHeight());
        assertEquals(R.drawable.thumb_output_segment_bg_doun, shadowOf(a.viewSizeButton.getBackground()).getCreatedFromResId());
        a.viewSizeButton.performClick();
        idle();
        assertEquals(height, a.halfView.getHeight());
        assertEquals(R.drawable.thumb_output_segment_bg_up, shadowOf(a.viewSizeButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void doneNeedsTwoClips() {
        GalleryActivity a = merge();
        tapRow(a, 0);
        // With one clip Done only shows a toast; with two it moves on to the screen titled MERGE
        // VIDEO.
        a.doneButton.performClick();
        assertEquals("Pick at least two clips to merge", ShadowToast.getTextOfLatestToast());
        tapRow(a, 1);
        a.doneButton.performClick();
        assertEquals("MERGE VIDEO", a.titleText.getText().toString());
    }

    @Test
    public void cameraRecordsVideoOrPhotoIntoRecordings() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        IntentForResult asked = camera(a);
        assertCapture(asked, "android.media.action.VIDEO_CAPTURE", ".mp4");
        answer(a, asked, Activity.RESULT_OK, "1000");
        assertEquals(asList(new File(((Uri) asked.intent.getParcelableExtra("output")).getPath()).getName()), texts(a.clipGrid));
        GalleryActivity photos = open("multy", "image", "fullscreen");
        asked = camera(photos);
        assertCapture(asked, "android.media.action.IMAGE_CAPTURE", ".jpg");
        // No duration is registered for the photo, yet it still counts as one clip.
        answer(photos, asked, Activity.RESULT_OK, null);
        assertEquals(" 1 Clip", photos.videoCounter.getText().toString());
    }

    @Test
    public void shortVideoAsksToRecordAgain() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        // 1000 ms is accepted elsewhere but 999 is not, so no clip is added and a dialog offers to
        // record again; its positive button sends a fresh video capture request.
        answer(a, camera(a), Activity.RESULT_OK, "999");
        assertTrue(GalleryActivity.mergeClips.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertCapture(shadowOf(a).getNextStartedActivityForResult(), "android.media.action.VIDEO_CAPTURE", ".mp4");
    }

    @Test
    public void cancelledAndFailedRecordingsShowToasts() {
        GalleryActivity a = open("multy", "video", "fullscreen");
        // RESULT_CANCELED and any other non-OK code each show their own toast, and neither adds a
        // clip.
        answer(a, camera(a), Activity.RESULT_CANCELED, null);
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        answer(a, camera(a), Activity.RESULT_FIRST_USER, null);
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        assertTrue(GalleryActivity.mergeClips.isEmpty());
    }
}
