/*
 * Runs MainActivity, the full-screen player, which starts from GalleryActivity.outputName and
 * VideoListAdapter.selectedPosition. The tests cover play and pause, seeking and time labels,
 * stepping through the list and repeat modes. They also cover control hiding, volume and
 * brightness drags, subtitles from a file or a text track, pausing on calls, handing off to popup
 * services and continuing sound in PlayAudioService. reset clears the statics shared by the
 * player, the three popup services and the audio service, seeds a five-item list and registers
 * 80-second media for A, B and C. Results are read through MainActivity's public fields, the
 * static videoView and Robolectric shadows.
 */
package com.Quavotia.popupplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;
import android.widget.VideoView;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.gallery.media.core.picker.model.VideoItem;
import app.popup.player.core.settings.SettingsStore;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.*;
import com.Quavotia.popupplayer.Video_Service.Service.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The full-screen player, opened the way a gallery tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * AD has no media info registered, and the items built with it are stepped over when the
     * player moves through the list.
     */
    static final String A = "/sdcard/Movies/a.mp4", AD = "/sdcard/Movies/ad.mp4",
            B = "/sdcard/Movies/b.mp4", C = "/sdcard/Movies/c.mp4";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Statics outlive each test, so every popup marker, free flag, count and current path is
        // put back, with only serviceOne free.
        SettingsStore.instance = null;
        MainActivity.repeatMode = 0;
        PlayAudioService.flagOpenVideo = 0;
        GalleryActivity.serviceOneFree = true;
        GalleryActivity.serviceTwoFree = GalleryActivity.serviceThreeFree = false;
        GalleryActivity.popupCount = GalleryActivity.defaultServiceMarker = 0;
        GalleryActivity.serviceOneMarker = GalleryActivity.serviceTwoMarker = GalleryActivity.serviceThreeMarker = 0;
        serviceOne.currentVideoPath = serviceTwo.currentVideoPath = serviceThree.currentVideoPath = null;
        // Index order is A, AD, B, C, AD; next and previous skip the items flagged true, so A goes
        // forward to B and back, by wrapping, to C.
        VideoListAdapter.videoItems = new ArrayList<>(Arrays.asList(new VideoItem(A, false),
                new VideoItem(AD, true), new VideoItem(B, false), new VideoItem(C, false), new VideoItem(AD, true)));
        for (String p : new String[] {A, B, C}) {
            // 80000 ms of media info lets A, B and C prepare under ShadowMediaPlayer.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new MediaInfo(80000, 0));
        }
    }

    ActivityController<MainActivity> start(String path, int index) {
        // MainActivity reads the path and index from these statics when it is created, so they
        // must be set before setup.
        GalleryActivity.outputName = path;
        VideoListAdapter.selectedPosition = index;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    MainActivity open(String path, int index) {
        return start(path, index).get();
    }

    void set(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    /**
     * A prepared MediaPlayer on path, handed to listeners the activity registered so the test can
     * call them directly.
     */
    static MediaPlayer player(String path) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        mp.prepare();
        return mp;
    }

    static ShadowVideoView video() {
        return shadowOf(MainActivity.videoView);
    }

    static int bg(View v) {
        // The resource id the view's background drawable was created from.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void drag(View v, float x, float y0, float y1) {
        // A down, two moves and an up at a fixed x give a vertical drag from y0 to y1 in two equal
        // steps.
        touch(v, MotionEvent.ACTION_DOWN, x, y0);
        touch(v, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x, y1);
        touch(v, MotionEvent.ACTION_UP, x, y1);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void play() {
        MainActivity a = open(A, 0);
        VideoView v = MainActivity.videoView;
        assertEquals(A, video().getVideoURIString());
        // Playback starts on open; the play button swaps between paused with new_ply and playing
        // with tab_pos_blue.
        assertTrue(v.isPlaying());
        a.mPlayButton.performClick();
        assertFalse(v.isPlaying());
        assertEquals(R.drawable.new_ply, bg(a.mPlayButton));
        a.mPlayButton.performClick();
        assertTrue(v.isPlaying());
        assertEquals(R.drawable.tab_pos_blue, bg(a.mPlayButton));

        // With duration 3675000 and position 75000, once the progress task runs, the seek bar
        // takes those values in ms and the labels read 1:15 and 1:01:15.
        video().setDuration(3675000);
        v.seekTo(75000);
        idle(200);
        assertEquals(3675000, a.mSeekBar.getMax());
        assertEquals(75000, a.mSeekBar.getProgress());
        assertEquals("1:15", a.mCurrentExecTimeDisplayText.getText().toString());
        assertEquals("1:01:15", a.mMaxTimeDisplayText.getText().toString());
        // Tapping the centre of the seek bar seeks to about half the length, within a tenth of it.
        touch(a.mSeekBar, MotionEvent.ACTION_DOWN, a.mSeekBar.getWidth() / 2f, a.mSeekBar.getHeight() / 2f);
        touch(a.mSeekBar, MotionEvent.ACTION_UP, a.mSeekBar.getWidth() / 2f, a.mSeekBar.getHeight() / 2f);
        assertTrue(Math.abs(v.getCurrentPosition() - 3675000 / 2) < 3675000 / 10);

        // the progress task ends with the player
        ActivityController<MainActivity> closed = start(A, 0);
        // After destroy, no progress update is left posted on the handler.
        closed.pause().stop().destroy();
        assertFalse(closed.get().mHandlerProgressUpdate.hasCallbacks(closed.get().mActionProgressUpdate));

        // An .mpeg path gets the format toast and the activity finishes.
        MainActivity m = open("/sdcard/Movies/x.mpeg", 0);
        assertEquals("Unsupported Video Format. Pl. Select another Video", toast());
        assertTrue(m.isFinishing());
    }

    @Test
    public void list() {
        MainActivity a = open(A, 0);
        a.mForwardButton.performClick();
        assertEquals(B, video().getVideoURIString());
        a.mForwardButton.performClick();
        assertEquals(C, video().getVideoURIString());
        assertNull(toast());
        // Past C the next item is the skipped AD at index 4, so playback wraps to A with "First
        // Video of Folder"; back from A wraps to C with "Last Video of Folder".
        a.mForwardButton.performClick();
        assertEquals(A, video().getVideoURIString());
        assertEquals("First Video of Folder", toast());
        ShadowToast.reset();
        a.mBackwardButton.performClick();
        assertEquals(C, video().getVideoURIString());
        assertEquals("Last Video of Folder", toast());
        a.mBackwardButton.performClick();
        assertEquals(B, video().getVideoURIString());
        a.mBackwardButton.performClick();
        assertEquals(A, video().getVideoURIString());
        assertTrue(MainActivity.videoView.isPlaying());
    }

    @Test
    public void repeat() throws Exception {
        MainActivity a = open(B, 2);
        MediaPlayer mp = player(B);
        // The completion listener is taken from the VideoView and called directly with a player on
        // B.
        MediaPlayer.OnCompletionListener end = video().getOnCompletionListener();
        MainActivity.videoView.pause();
        end.onCompletion(mp);
        // With repeatMode 0 completion leaves the video stopped and shows new_ply.
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.new_ply, bg(a.mPlayButton));

        // Clicks cycle repeatMode 0, 1, 2 and back to 0: in mode 1 completion replays B, and in
        // mode 2 it moves to C, then to A after skipping the trailing AD.
        a.btn_Repeat.performClick();
        assertEquals(1, MainActivity.repeatMode);
        assertEquals(R.drawable.reapeat_one_white, bg(a.btn_Repeat));
        end.onCompletion(mp);
        assertTrue(MainActivity.videoView.isPlaying());
        assertEquals(B, video().getVideoURIString());

        a.btn_Repeat.performClick();
        assertEquals(R.drawable.reapeat_list_white, bg(a.btn_Repeat));
        end.onCompletion(mp);
        assertEquals(C, video().getVideoURIString());
        end.onCompletion(mp);
        assertEquals(A, video().getVideoURIString());

        a.btn_Repeat.performClick();
        assertEquals(0, MainActivity.repeatMode);
        assertEquals(R.drawable.pause_one_white, bg(a.btn_Repeat));
    }

    @Test
    public void controls() {
        MainActivity a = open(A, 0);
        View root = a.findViewById(R.id.root_view);
        View controls = a.findViewById(R.id.player);
        // Controls are still shown after 5000 ms, so the first tap hides them and the second shows
        // them again.
        idle(5000);
        for (int shown : new int[] {View.GONE, View.VISIBLE}) {
            touch(root, MotionEvent.ACTION_DOWN, 150, 200);
            touch(root, MotionEvent.ACTION_UP, 150, 200);
            // Waiting past the double-tap timeout makes each tap count as a single tap.
            idle(ViewConfiguration.getDoubleTapTimeout() + 50);
            assertEquals(shown, controls.getVisibility());
        }
        // After the last tap the controls stay through 19000 ms and are gone 1500 ms later.
        idle(19000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(1500);
        assertEquals(View.GONE, controls.getVisibility());

        // The full-screen button toggles the requested orientation between landscape and portrait.
        a.mFullScreenButton.performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        a.mFullScreenButton.performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a.closeButton.performClick();
        assertTrue(a.isFinishing());

        MainActivity b = open(A, 0);
        // With back_key at its default, back finishes without the lit_slide_in_right transition;
        // with back_key false it finishes with that enter animation.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertNotEquals(R.anim.lit_slide_in_right, shadowOf(b).getPendingTransitionEnterAnimationResourceId());
        set("back_key", false);
        MainActivity c = open(A, 0);
        c.onBackPressed();
        assertTrue(c.isFinishing());
        assertEquals(R.anim.lit_slide_in_right, shadowOf(c).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void swipes() {
        MainActivity a = open(A, 0);
        View root = a.findViewById(R.id.root_view);
        int w = a.getWindowManager().getDefaultDisplay().getWidth();
        int h = a.getWindowManager().getDefaultDisplay().getHeight();
        AudioManager audio = (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A drag at the right edge sets music volume and one at the left edge sets window
        // brightness.
        touch(root, MotionEvent.ACTION_DOWN, w - 10, h * 0.8f);
        touch(root, MotionEvent.ACTION_MOVE, w - 10, h * 0.4f);
        // Dragging up 0.4 of the screen height adds 0.4 × max to the volume, truncated; for a max
        // of 15 that is 2 + 6 = 8.
        assertEquals(2 + (int) (0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, a.findViewById(R.id.operation_volume_brightness).getVisibility());
        touch(root, MotionEvent.ACTION_UP, w - 10, h * 0.4f);
        // The volume and brightness overlay shows during the drag and hides on release.
        assertEquals(View.GONE, a.findViewById(R.id.operation_volume_brightness).getVisibility());
        // the next drag starts from the level the last one left
        drag(root, w - 10, h * 0.8f, h * 0.6f);
        assertEquals(2 + (int) (0.4f * max) + (int) (0.2f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        drag(root, 10, h * 0.8f, h * 0.6f);
        // A left-edge drag up 0.2 of the height leaves window brightness near 0.7.
        assertEquals(0.7f, a.getWindow().getAttributes().screenBrightness, 0.02f);
    }

    @Test
    public void subtitles() throws Exception {
        File dir = Files.createTempDirectory("subs").toFile();
        String path = new File(dir, "clip.mp4").getPath();
        // The .srt sits beside the video under the same base name, with one cue from 1000 to 2000
        // ms.
        Files.write(new File(dir, "clip.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n".getBytes());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(80000, 0));
        set("subtitle_file", true);
        set("subtitle_track", true);
        MainActivity a = open(path, 0);
        TextView subs = a.findViewById(R.id.subs_box);
        assertEquals(View.VISIBLE, subs.getVisibility());
        MediaPlayer mp = player(path);
        // Calling the prepared listener with mp ties subtitle display to that player, so seeking
        // mp drives the subs_box text.
        video().getOnPreparedListener().onPrepared(mp);
        mp.seekTo(1500);
        idle(200);
        assertEquals("Hello", subs.getText().toString());
        mp.seekTo(2500);
        idle(200);
        assertEquals("", subs.getText().toString());

        // The activity set a timed text listener on mp; firing it puts the track's text in
        // SubtitleTextView.
        MediaPlayer.OnTimedTextListener timed = ReflectionHelpers.getField(mp, "mOnTimedTextListener");
        timed.onTimedText(mp, new TimedText("Track line", null));
        assertEquals("Track line", ((TextView) a.findViewById(R.id.SubtitleTextView)).getText().toString());

        // the host reports tracks [video, audio, text]: the text track is chosen and listed after "Disable"
        MediaFormat english = new MediaFormat();
        english.setString(MediaFormat.KEY_LANGUAGE, "eng");
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[3];
        for (int i = 0; i < 3; i++) {
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, i + 1), ClassParameter.from(MediaFormat.class, english));
        }
        ArrayList<Integer> selected = new ArrayList<>();
        // onInfo with METADATA_UPDATE reads the tracks, labels the text track and selects its
        // index 2; the anonymous player records each selectTrack call.
        a.onInfo(new MediaPlayer() {
            @Override public TrackInfo[] getTrackInfo() { return tracks; }
            @Override public void selectTrack(int index) { selected.add(index); }
        }, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertEquals(Arrays.asList("Disable", "Track 1 - [eng]"), a.trackLabels);
        assertEquals(2, a.selectedTrack);

        // the SUBS button lists them, the chosen track checked
        View text = a.findViewById(R.id.SubtitleTextView);
        a.findViewById(R.id.subtitle_btn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Disable", "Track 1 - [eng]"), Arrays.asList(shadowOf(d).getItems()));
        assertEquals(1, d.getListView().getCheckedItemPosition());
        // Choosing Disable hides the text view, and choosing the track shows it and selects index
        // 2 again, so selectTrack saw 2 twice.
        shadowOf(d).clickOnItem(0);
        assertEquals(View.GONE, text.getVisibility());
        a.findViewById(R.id.subtitle_btn).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(1);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(Arrays.asList(2, 2), selected);
    }

    @Test
    public void calls() {
        MainActivity a = open(A, 0);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) a.getSystemService(Activity.TELEPHONY_SERVICE));
        // Ringing pauses playback with tab_play; going idle resumes with tab_pos_blue.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_play, bg(a.mPlayButton));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MainActivity.videoView.isPlaying());
        assertEquals(R.drawable.tab_pos_blue, bg(a.mPlayButton));
    }

    /** Taps popup_btn on a player of path and runs the service it starts; returns its class. */
    @SuppressWarnings("unchecked")
    Class<? extends Service> popup(String path) {
        MainActivity a = open(path, 0);
        a.popupButton.performClick();
        assertTrue(a.isFinishing());
        Intent i = shadowOf(app).getNextStartedService();
        // No started service means the player refused the popup, as with a path already in a popup
        // or all three popups in use.
        if (i == null) {
            return null;
        }
        Class<? extends Service> c = (Class<? extends Service>) ReflectionHelpers.loadClass(
                getClass().getClassLoader(), i.getComponent().getClassName());
        // The service is created and started so that later calls see the state it leaves behind.
        Robolectric.buildService(c, i).create().startCommand(0, 1);
        return c;
    }

    @Test
    public void popupButton() {
        ShadowSettings.setCanDrawOverlays(true);
        // the popup goes on from the item the player moved on to
        MainActivity n = open(A, 0);
        // Forward moves to B, so the popup starts on B, and its forword_btn then moves on to C.
        n.mForwardButton.performClick();
        n.popupButton.performClick();
        Service one = Robolectric.buildService(serviceOne.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        View pv = ReflectionHelpers.getField(one, "popupView");
        assertEquals(B, shadowOf((VideoView) pv.findViewById(R.id.videoView)).getVideoURIString());
        pv.findViewById(R.id.forword_btn).performClick();
        idle(0);
        assertEquals(C, shadowOf((VideoView) pv.findViewById(R.id.videoView)).getVideoURIString());
        // Clears the statics the first popup left before the single-path checks.
        reset();
        assertEquals(serviceOne.class, popup(A));
        // A new String equal to A is still refused, so the check compares path contents rather
        // than identity.
        assertNull(popup(new String(A)));
        assertEquals("Video already Playing in Popup", toast());
        assertEquals(serviceTwo.class, popup(B));
        // Each distinct path takes the next free service, and a fourth request is refused with the
        // limit toast.
        assertEquals(serviceThree.class, popup(C));
        assertEquals(3, GalleryActivity.popupCount);
        assertNull(popup(C));
        assertEquals("Maximum Of 3 Popups Allowed", toast());

        reset();
        set("multi_popup", false);
        assertEquals(DefaultService.class, popup(A));

        // Without overlay permission a dialog appears, and its negative button opens the overlay
        // permission settings.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = open(B, 2);
        a.popupButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void backgroundSound() throws Exception {
        set("pause_key", false);
        ActivityController<MainActivity> first = start(B, 2);
        MainActivity.videoView.seekTo(30000);
        // With pause_key false, stopping the player at 30000 ms starts PlayAudioService, which
        // carries on from that position with flagOpenVideo 100.
        first.pause().stop();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(PlayAudioService.class.getName(), i.getComponent().getClassName());
        PlayAudioService s = Robolectric.buildService(PlayAudioService.class, i).create().startCommand(0, 1).get();
        assertEquals(100, PlayAudioService.flagOpenVideo);
        assertTrue(PlayAudioService.mediaPlayer.isPlaying());
        assertEquals(30000, PlayAudioService.mediaPlayer.getCurrentPosition());

        // 15000 ms later the sound is at 45000; the notification's tap intent reopens
        // MainActivity, which sets flagOpenVideo to 40 on create and 50 on start and resumes B
        // from 45000.
        idle(15000);
        Intent tap = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, tap).create();
        assertEquals(40, PlayAudioService.flagOpenVideo);
        back.start();
        assertEquals(50, PlayAudioService.flagOpenVideo);
        assertEquals(B, video().getVideoPath());
        assertEquals(45000, MainActivity.videoView.getCurrentPosition());
        assertTrue(MainActivity.videoView.isPlaying());

        // Stopping again starts a new sound; opening a player on A then stops that sound and the
        // service, and plays A.
        back.resume().pause().stop();
        Robolectric.buildService(PlayAudioService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MediaPlayer sound = PlayAudioService.mediaPlayer;
        open(A, 0);
        assertFalse(sound.isPlaying());
        assertEquals(PlayAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(A, video().getVideoURIString());
        assertEquals(50, PlayAudioService.flagOpenVideo);
    }
}
