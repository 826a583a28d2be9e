/*
 * Robolectric tests that run serviceOne, serviceTwo and serviceThree through screen-off and unlock
 * broadcasts and check where playback goes: to a sound-only MediaPlayer, to a saved position and
 * index for a later restart, or nowhere. The three services name the same state differently, so
 * each test reaches their fields by reflection through parallel arrays indexed in SERVICES order.
 * setUp clears the services' statics and seeds MainActivity, startPopups must run before any field
 * is read, and send drains the main looper so every receiver has run before the asserts.
 */
package com.Quavotia.popupplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.VideoView;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.popup.player.core.settings.SettingsStore;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.VodView;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;
import com.Quavotia.popupplayer.Video_Service.Service.serviceThree;
import com.Quavotia.popupplayer.Video_Service.Service.serviceTwo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** The three popup services across screen off and unlock. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {
    /**
     * Index i here matches index i in STATE, REQUEST, INDEX, OFF and ON, so reordering one list
     * without the others makes the reflection read the wrong service's field.
     */
    static final List<Class<? extends Service>> SERVICES =
            Arrays.asList(serviceOne.class, serviceTwo.class, serviceThree.class);
    /**
     * Field names per service for the same value; serviceTwo and serviceThree share "savedIndex"
     * in INDEX.
     */
    static final String[] STATE = {"playbackState", "playMode", "playbackMode"};
    static final String[] REQUEST = {"resumeRequested", "resumeFlag", "isResumePending"};
    static final String[] INDEX = {"startIndex", "savedIndex", "savedIndex"};
    /**
     * The value each service's STATE field must hold after screen off; ON gives the value after
     * unlock.
     */
    static final int[] OFF = {100, 300, 500};
    static final int[] ON = {250, 400, 600};
    /**
     * Only this path has media info registered in setUp, so a player given any other path has no
     * duration to report.
     */
    static final String PATH = "/sdcard/Movies/clip.mp4";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by startPopups; get(i, ...) before that fails with NullPointerException on
     * popups[i].get().
     */
    final ServiceController<?>[] popups = new ServiceController<?>[3];
    final Intent[] intents = new Intent[3];

    @Before
    public void setUp() throws Exception {
        // Statics survive from one test to the next, so a state left by an earlier screen off
        // would otherwise leak into this test.
        SettingsStore.instance = null;
        for (int i = 0; i < 3; i++) {
            // set(null, ...) works only on static fields; if one of these were an instance field,
            // it would throw NullPointerException.
            SERVICES.get(i).getField(STATE[i]).set(null, 0);
            SERVICES.get(i).getField(REQUEST[i]).set(null, false);
            SERVICES.get(i).getField(INDEX[i]).set(null, 0);
            SERVICES.get(i).getField("savedPosition").set(null, 0);
        }
        // Makes Settings.canDrawOverlays report true while the services add their popups.
        ShadowSettings.setCanDrawOverlays(true);
        // 60000 ms long with no preparation delay, so a player on PATH prepares at once and can
        // run past the 3500 ms checked in the unlock test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.currentVideoPath = PATH;
        MainActivity.videoView = new VodView(app, null);
        // The 1500 ms the services take from this view is the position the tests expect in
        // savedPosition and on every restarted video.
        MainActivity.videoView.seekTo(1500);
        // Expected back in each service's INDEX field after a sound-off screen off.
        VideoListAdapter.selectedPosition = 2;
    }

    /** Starts the three popups as MainActivity's popup button does, resume_audio set as given. */
    void startPopups(boolean resumeAudio) throws Exception {
        // true makes screen off hand the sound to a MediaPlayer; false makes it keep position and
        // index instead, as the tests below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("resume_audio", resumeAudio).commit();
        for (int i = 0; i < 3; i++) {
            intents[i] = new Intent(app, SERVICES.get(i)).putExtra("mode", "fullscreen").putExtra("repeatCounter", 0);
            // Start id 1; the restart and the normal start later use ids 2 and 3.
            popups[i] = Robolectric.buildService(SERVICES.get(i), intents[i]).create().startCommand(0, 1);
            assertTrue(popup(i).isAttachedToWindow());
            assertTrue(video(i).isPlaying());
        }
        idle();
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    static void idle() {
        // Runs what is queued on the main looper up to the current fake time, including broadcast
        // delivery; later delayed posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T> T get(int i, String field) throws Exception {
        // Unchecked cast: a wrong T fails only where the caller uses the value, with
        // ClassCastException. getField finds public fields only, and it also reads the static
        // fields, ignoring the instance.
        return (T) SERVICES.get(i).getField(field).get(popups[i].get());
    }

    View popup(int i) throws Exception {
        return get(i, "popupView");
    }

    VideoView video(int i) throws Exception {
        return popup(i).findViewById(R.id.videoView);
    }

    @Test
    public void screenOffWithSoundOnMovesTheSoundToTheMediaPlayerAndCallsPauseIt() throws Exception {
        startPopups(true);
        // Start of the interval that the sound's position must have advanced by.
        long off = SystemClock.uptimeMillis();
        send(Intent.ACTION_SCREEN_OFF);
        for (int i = 0; i < 3; i++) {
            assertFalse(popup(i).isAttachedToWindow());
            assertFalse(video(i).isPlaying());
            MediaPlayer sound = get(i, "mediaPlayer");
            assertTrue(sound.isPlaying());
            // from 1500, moved on by the time the host's clock took to take the popups off
            assertEquals(1500 + SystemClock.uptimeMillis() - off, sound.getCurrentPosition());
            assertEquals(OFF[i], (int) get(i, STATE[i]));

            // Ringing must pause the handed-over sound and idle must resume it, so each service
            // listens to call state after screen off.
            TelephonyManager phone = (TelephonyManager) popups[i].get().getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
            assertFalse(sound.isPlaying());
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertTrue(sound.isPlaying());
        }
    }

    @Test
    public void aPausedPopupStaysSilentAndPausedAcrossScreenOff() throws Exception {
        startPopups(true);
        for (int i = 0; i < 3; i++) {
            // Clicking play on a playing video pauses it, so screen off finds nothing to carry
            // over.
            popup(i).findViewById(R.id.play_btn).performClick();
        }
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_USER_PRESENT);
        // A paused popup gets no restart intent on unlock.
        assertNull(shadowOf(app).getNextStartedService());
        for (int i = 0; i < 3; i++) {
            assertNull(get(i, "mediaPlayer"));
            assertTrue(popup(i).isAttachedToWindow());
            assertFalse(video(i).isPlaying());
            assertEquals(1500, video(i).getCurrentPosition());
        }
    }

    @Test
    public void screenOffWithSoundOffKeepsPositionAndIndex() throws Exception {
        startPopups(false);
        send(Intent.ACTION_SCREEN_OFF);
        for (int i = 0; i < 3; i++) {
            assertEquals(1500, (int) get(i, "savedPosition"));
            assertEquals(2, (int) get(i, INDEX[i]));
            assertEquals(OFF[i], (int) get(i, STATE[i]));
            assertTrue(popup(i).isAttachedToWindow());
            assertNull(get(i, "mediaPlayer"));
            video(i).stopPlayback(); // the host lets the video go with the screen
        }
        send(Intent.ACTION_USER_PRESENT);
        for (int i = 0; i < 3; i++) {
            // getNextStartedService gives the unlock restarts in the order sent, one per service
            // in SERVICES order, and each is fed back to its own service as start id 2.
            popups[i].withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertTrue(popup(i).isAttachedToWindow());
            assertTrue(video(i).isPlaying());
            assertEquals(1500, video(i).getCurrentPosition());
        }
    }

    @Test
    public void unlockRestartsThePopupAtTheSoundsPositionThenStartsNormally() throws Exception {
        startPopups(true);
        send(Intent.ACTION_SCREEN_OFF);
        MediaPlayer[] sounds = new MediaPlayer[3];
        for (int i = 0; i < 3; i++) {
            sounds[i] = get(i, "mediaPlayer");
        }
        // Lets the sound play for 2 s, so its position is at least 1500 + 2000 = 3500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(Intent.ACTION_USER_PRESENT);
        for (int i = 0; i < 3; i++) {
            // One restart intent per service, queued in SERVICES order.
            Intent again = shadowOf(app).getNextStartedService();
            assertEquals(SERVICES.get(i).getName(), again.getComponent().getClassName());
            assertEquals(ON[i], (int) get(i, STATE[i]));
            assertTrue(get(i, REQUEST[i]));

            // the video takes over where the sound is when the start command reads it
            long t = SystemClock.uptimeMillis();
            int kept = sounds[i].getCurrentPosition();
            assertTrue(kept >= 3500);
            popups[i].withIntent(again).startCommand(0, 2);
            int at = video(i).getCurrentPosition();
            // The video must land at the sound's position read just before, plus at most the time
            // the start command took.
            assertTrue(at >= kept && at <= kept + SystemClock.uptimeMillis() - t);
            assertTrue(popup(i).isAttachedToWindow());
            // END means the sound player was released once the video took over.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds[i]).getState());
            assertTrue(video(i).isPlaying());
            assertFalse(get(i, REQUEST[i]));

            // Start id 3 with the first intent is a normal start again: it goes back to the 1500
            // ms still held by MainActivity.videoView and to state 3.
            popups[i].withIntent(intents[i]).startCommand(0, 3);
            assertEquals(1500, video(i).getCurrentPosition());
            assertEquals(3, (int) get(i, STATE[i]));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterTheCloseButtonScreenOffDoesNothing() throws Exception {
        startPopups(true);
        for (int i = 0; i < 3; i++) {
            popup(i).findViewById(R.id.cross).performClick();
            assertTrue(shadowOf(popups[i].get()).isStoppedBySelf());
            // Runs onDestroy as the system would after stopSelf; the instance stays readable, and
            // the broadcasts that follow must leave the zeros from setUp in place.
            popups[i].destroy();
        }
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_USER_PRESENT);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, (int) get(i, STATE[i]));
            assertNull(get(i, "mediaPlayer"));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unlockWithoutScreenOffAndASecondScreenOffChangeNothing() throws Exception {
        startPopups(true);
        // Unlock with no screen off before it restarts nothing.
        send(Intent.ACTION_USER_PRESENT);
        assertNull(shadowOf(app).getNextStartedService());
        send(Intent.ACTION_SCREEN_OFF);
        MediaPlayer[] sounds = new MediaPlayer[3];
        for (int i = 0; i < 3; i++) {
            sounds[i] = get(i, "mediaPlayer");
        }
        // A second screen off must keep the same player, checked by identity, and leave it
        // playing.
        send(Intent.ACTION_SCREEN_OFF);
        for (int i = 0; i < 3; i++) {
            assertSame(sounds[i], get(i, "mediaPlayer"));
            assertTrue(sounds[i].isPlaying());
        }
    }
}
