/*
 * Robolectric tests drive the popup video services through their floating window and check what
 * the window shows. Each test starts a service with an intent that carries a mode and reads its
 * private popupView by reflection. It then feeds player callbacks (prepared, completion, error,
 * info), clicks and synthetic touch events into the service and advances the main looper. Finally
 * it checks the window layout params, the video URI, button backgrounds, toasts and dialogs. The
 * services read shared statics: the settings and gallery singletons, the screen holder, the play
 * modes, the video list and the current path. setUp resets all of these, so every case starts from
 * the same four-item list at position 0. The view helpers work only after start, because popupView
 * is set when the service handles its start command.
 */
package com.Quavotia.popupplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.gallery.media.core.picker.model.VideoItem;
import app.popup.player.core.display.ScreenController;
import app.popup.player.core.gallery.prefs.GalleryPreferences;
import app.popup.player.core.settings.SettingsStore;

import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.VodView;
import com.Quavotia.popupplayer.Video_Service.Service.DefaultService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;
import com.Quavotia.popupplayer.Video_Service.Service.serviceThree;
import com.Quavotia.popupplayer.Video_Service.Service.serviceTwo;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The popup players, each case run on serviceOne, serviceTwo and serviceThree. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PopupTest {
    /**
     * The services most cases loop over; closeAndErrors uses each index k with slotFree(k), so
     * this order must match the order of the flags there.
     */
    static final Class<?>[] ALL = {serviceOne.class, serviceTwo.class, serviceThree.class};
    /**
     * Gives each test a fresh folder that is deleted afterwards; subtitles writes its .srt file
     * here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application, used as context for intents and resources and for reading which
     * activities were started.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the indexes passed to selectTrack by players built with mp; JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    List<Integer> selected = new ArrayList<>();

    /**
     * The services keep their state in statics, so every value they read is put back to a known
     * start here; otherwise a mode set by one case, such as a repeat mode in controls, could carry
     * into the next.
     */
    @Before
    public void setUp() {
        SettingsStore.instance = null;
        GalleryPreferences.instance = null;
        ScreenController.holder = null;
        serviceOne.playbackState = 0;
        serviceTwo.playMode = 0;
        serviceThree.playbackMode = 0;
        serviceOne.videoHeight = 0;
        ShadowSettings.setCanDrawOverlays(true);
        VideoListAdapter.videoItems = new ArrayList<>();
        // Builds /v/0.mp4 to /v/3.mp4; the flag is true only for i == 1, the row that the next and
        // previous buttons pass over (forward from 0 lands on 2).
        for (int i = 0; i < 4; i++) {
            VideoListAdapter.videoItems.add(new VideoItem("/v/" + i + ".mp4", i == 1));
        }
        // Position 0 and currentVideoPath agree, so a "fullscreen" start opens /v/0.mp4.
        VideoListAdapter.selectedPosition = 0;
        MainActivity.currentVideoPath = "/v/0.mp4";
        // A shared VodView seeked to 4321 ms; open and mute expect the popup's own view to resume
        // at exactly this position.
        MainActivity.videoView = new VodView(app, null);
        MainActivity.videoView.seekTo(4321);
    }

    @SuppressWarnings("unchecked")
    Service start(Class<?> c, String mode) {
        // The mode extra chooses the source: "fullscreen" plays currentVideoPath, and "popup"
        // plays GalleryActivity.outputName, as open shows.
        Intent i = new Intent(app, c).putExtra("mode", mode).putExtra("repeatCounter", 0);
        // The unchecked cast is needed because buildService wants a Service subclass type;
        // startCommand(0, 1) passes flags 0 and startId 1, and get returns the service after
        // onStartCommand has run.
        Service s = Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, 1).get();
        // Drains work posted during start, such as attaching the window and starting playback, so
        // callers see its results.
        idle();
        return s;
    }

    static View popup(Service s) {
        // Read by reflection from the service's private field; it is null until the start command
        // has built the window, so every helper below needs start first.
        return ReflectionHelpers.getField(s, "popupView");
    }

    static <T extends View> T v(Service s, int id) {
        // The result type is inferred from the caller, so asking for the wrong view type fails
        // with a ClassCastException at the call site.
        return popup(s).findViewById(id);
    }

    static VodView video(Service s) {
        return v(s, R.id.videoView);
    }

    static String uri(Service s) {
        // The shadow records the URI handed to the VideoView, which lets assertions compare it
        // with plain path strings like "/v/0.mp4".
        return shadowOf(video(s)).getVideoURIString();
    }

    static WindowManager.LayoutParams params(Service s) {
        // These are the same params the service mutates when it moves or resizes the window, so a
        // reference kept by a test sees later changes.
        return (WindowManager.LayoutParams) popup(s).getLayoutParams();
    }

    static int bg(Service s, int id) {
        // Compares backgrounds by the drawable resource they were created from, so assertions can
        // use R.drawable ids.
        return shadowOf(v(s, id).getBackground()).getCreatedFromResId();
    }

    static void click(Service s, int id) {
        // performClick runs the listener at once; the idle after it runs anything the listener
        // posted.
        v(s, id).performClick();
        idle();
    }

    static void idle() {
        // Runs only tasks that are already due; delayed tasks such as the bar auto-hide need
        // idleFor, which also moves the paused looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int px(int dp) {
        // Converts dp to px with rounding; under the xhdpi qualifier the density is 2, so px(260)
        // = 520 and px(150) = 300.
        return (int) (dp * app.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A player as the host hands it to the listeners: a video size, a position and tracks. */
    MediaPlayer mp(int w, int h, int... trackTypes) {
        // Builds one TrackInfo per requested type, each tagged with language "eng", through the
        // reflective (int, MediaFormat) constructor.
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[trackTypes.length];
        for (int i = 0; i < tracks.length; i++) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_LANGUAGE, "eng");
            tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, trackTypes[i]), ClassParameter.from(MediaFormat.class, f));
        }
        // Overrides only what the services read; the position is fixed at 1000 ms, and the other
        // calls reach the shadow, so mute can read the volume the service set.
        return new MediaPlayer() {
            @Override public int getVideoWidth() { return w; }
            @Override public int getVideoHeight() { return h; }
            @Override public int getCurrentPosition() { return 1000; }
            @Override public TrackInfo[] getTrackInfo() { return tracks; }
            // Records the chosen index instead of switching tracks, so subtitles can assert which
            // tracks were picked and how often.
            @Override public void selectTrack(int index) { selected.add(index); }
        };
    }

    static void prepared(Service s, MediaPlayer mp) {
        // Calls the listener the service registered on its VodView, as the framework would once
        // the video is ready; the passed player decides the video size the service sees.
        shadowOf(video(s)).getOnPreparedListener().onPrepared(mp);
        idle();
    }

    /** One touch event; pointer i at (xy[2i], xy[2i+1]). */
    static void touch(View view, int action, float... xy) {
        // Coordinates come in x,y pairs; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, which the pointer-index bits that moveAndSize
            // encodes for the second finger rely on.
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        // Advances 20 ms after each event so consecutive events get distinct times and anything
        // the gesture handling posted runs.
        idleFor(20);
    }

    @Test
    public void open() {
        // DefaultService is checked here only for opening; the other cases use ALL.
        for (Class<?> c : new Class<?>[] {serviceOne.class, DefaultService.class, serviceTwo.class, serviceThree.class}) {
            Service s = start(c, "fullscreen");
            assertTrue(c + " window", popup(s).isAttachedToWindow());
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params(s).type);
            assertEquals("/v/0.mp4", uri(s));
            // 4321 is the position setUp seeked the shared VodView to.
            assertEquals(4321, video(s).getCurrentPosition());
            assertTrue(video(s).isPlaying());
            prepared(s, mp(640, 360));
            // Landscape 640 x 360: the width is 520 px and the height 520 / (640 / 360) = 292.5,
            // truncated to 292.
            assertEquals(px(260), params(s).width);
            assertEquals((int) (px(260) / (640f / 360)), params(s).height);
            assertEquals(px(260), video(s).getWidth());
            prepared(s, mp(360, 640));
            // Portrait 360 x 640: the width drops to 300 px and the height 300 / 0.5625 = 533.3,
            // truncated to 533.
            assertEquals(px(150), params(s).width);
            assertEquals((int) (px(150) / (360f / 640)), params(s).height);
            assertEquals(params(s).height, video(s).getHeight());
            // the bottom row's buttons share the narrow popup's width
            for (int id : new int[] {R.id.backword_btn, R.id.play_btn, R.id.forword_btn, R.id.suffle_btn, R.id.popup_btn}) {
                View b = v(s, id);
                assertTrue(c + " button", b.isShown() && b.getWidth() > 0 && b.getRight() <= px(150));
            }

            // Set before the "popup" start so the service takes the gallery's pick instead of
            // currentVideoPath.
            GalleryActivity.outputName = "/g/picked.mp4";
            Service g = start(c, "popup");
            assertEquals("/g/picked.mp4", uri(g));
            assertTrue(video(g).isPlaying());
        }
    }

    @Test
    public void galleryTapWhileRunningGoesOnFromTheTappedRow() {
        Intent i = new Intent(app, serviceOne.class).putExtra("mode", "fullscreen");
        // The controller is kept so the same service instance can receive a second start command.
        ServiceController<serviceOne> one = Robolectric.buildService(serviceOne.class, i).create().startCommand(0, 1);
        GalleryActivity.outputName = "/v/2.mp4";
        VideoListAdapter.selectedPosition = 2;
        // A second start with startId 2 and mode "popup" stands for a gallery tap while the popup
        // is playing; with selectedPosition 2, "next" must go to 3, not continue from the earlier
        // row.
        one.withIntent(new Intent(app, serviceOne.class).putExtra("mode", "popup")).startCommand(0, 2);
        click(one.get(), R.id.forword_btn);
        assertEquals("/v/3.mp4", uri(one.get()));
    }

    @Test
    public void controls() {
        for (Class<?> c : ALL) {
            Service s = start(c, "fullscreen");
            prepared(s, mp(640, 360));
            // The play button toggles playback and swaps its background between play and pause_1.
            click(s, R.id.play_btn);
            assertFalse(c + " pause", video(s).isPlaying());
            assertEquals(R.drawable.play, bg(s, R.id.play_btn));
            click(s, R.id.play_btn);
            assertTrue(video(s).isPlaying());
            assertEquals(R.drawable.pause_1, bg(s, R.id.play_btn));

            // items 0..3, item 1 an ad
            click(s, R.id.backword_btn);
            assertEquals("Last Video of Folder", ShadowToast.getTextOfLatestToast());
            assertEquals("/v/3.mp4", uri(s));
            click(s, R.id.forword_btn);
            assertEquals("First Video of Folder", ShadowToast.getTextOfLatestToast());
            assertEquals("/v/0.mp4", uri(s));
            // From 0, "next" passes over item 1 to 2, and "previous" from 2 passes over it back to
            // 0.
            click(s, R.id.forword_btn);
            assertEquals("/v/2.mp4", uri(s));
            click(s, R.id.backword_btn);
            assertEquals("/v/0.mp4", uri(s));

            // repeat: 0 -> 1 (same video again) -> 2 (next one) -> 0 (stops)
            MediaPlayer.OnCompletionListener end = shadowOf(video(s)).getOnCompletionListener();
            assertEquals(R.drawable.popup_pause_one, bg(s, R.id.suffle_btn));
            click(s, R.id.suffle_btn);
            assertEquals(R.drawable.popup_reapeat_one, bg(s, R.id.suffle_btn));
            // Pausing first shows that repeat-one starts playback again on completion, not just
            // keeps it running.
            click(s, R.id.play_btn);
            end.onCompletion(null);
            assertEquals("/v/0.mp4", uri(s));
            assertTrue(video(s).isPlaying());
            click(s, R.id.suffle_btn);
            assertEquals(R.drawable.popup_reapeat_list, bg(s, R.id.suffle_btn));
            end.onCompletion(null);
            assertEquals("/v/2.mp4", uri(s));
            click(s, R.id.suffle_btn);
            assertEquals(R.drawable.popup_pause_one, bg(s, R.id.suffle_btn));
            // With the mode back at 0, completion leaves the last video in place and the play
            // button shows play.
            end.onCompletion(null);
            assertEquals("/v/2.mp4", uri(s));
            assertEquals(R.drawable.play, bg(s, R.id.play_btn));

            // the seek bar seeks, the labels follow
            prepared(s, mp(640, 360));
            // Sets the duration to 100000 ms (100 s); the test then expects one seek-bar step per
            // second, so the position equals progress × 1000 and the max label reads 1:40.
            shadowOf(video(s)).setDuration(100000);
            SeekBar bar = v(s, R.id.mplayer_seekbar);
            // Tapping the bar's middle should land near 50; the 30 to 70 window allows for padding
            // around the track.
            float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
            touch(bar, MotionEvent.ACTION_DOWN, x, y);
            touch(bar, MotionEvent.ACTION_UP, x, y);
            int p = bar.getProgress();
            assertTrue("progress " + p, p > 30 && p < 70);
            assertEquals(p * 1000, video(s).getCurrentPosition());
            // Waiting 300 ms lets the periodic updater refresh both labels.
            idleFor(300);
            // Labels use minutes:seconds with two-digit seconds, so for example p = 50 gives
            // "0:50".
            assertEquals(String.format("%d:%02d", p / 60, p % 60), ((TextView) v(s, R.id.mplayer_curpos)).getText().toString());
            assertEquals("1:40", ((TextView) v(s, R.id.mplayer_maxpos)).getText().toString());

            // a tap hides and shows the bars; they hide by themselves 20 s after the last tap
            View top = v(s, R.id.up_layout), bottom = v(s, R.id.bottom_layout);
            assertTrue(top.isShown() && bottom.isShown());
            tap(s);
            assertFalse(top.isShown() || bottom.isShown());
            tap(s);
            assertTrue(top.isShown() && bottom.isShown());
            // Still shown 19 s after the last tap and hidden by 21 s, which pins the hide delay
            // between the two.
            idleFor(19000);
            assertTrue(top.isShown() && bottom.isShown());
            idleFor(2000);
            assertFalse(top.isShown() || bottom.isShown());
        }
    }

    static void tap(Service s) {
        // Down and up at the same point with no move in between, so the popup treats it as a tap,
        // not a drag; the 400 ms idle runs any tap handling it posted before the caller checks.
        touch(popup(s), MotionEvent.ACTION_DOWN, 10, -10);
        touch(popup(s), MotionEvent.ACTION_UP, 10, -10);
        idleFor(400);
    }

    @Test
    public void mute() {
        for (Class<?> c : ALL) {
            Service s = start(c, "fullscreen");
            prepared(s, mp(640, 360));
            // The popup button mutes here; the URI and position checks show that muting neither
            // reloads the video nor loses its place.
            click(s, R.id.popup_btn);
            assertEquals("/v/0.mp4", uri(s));
            assertEquals(4321, video(s).getCurrentPosition());
            MediaPlayer m = mp(640, 360);
            // The volume is checked on a freshly prepared player, showing the service applies mute
            // in its prepared handling.
            prepared(s, m);
            assertEquals(c + " muted", 0f, shadowOf(m).getLeftVolume(), 0);
            assertEquals(R.drawable.mute_blue_60, bg(s, R.id.popup_btn));
            // the next video stays muted and still sizes the popup
            click(s, R.id.forword_btn);
            m = mp(360, 640);
            prepared(s, m);
            assertEquals(0f, shadowOf(m).getLeftVolume(), 0);
            assertEquals(px(150), params(s).width);
            click(s, R.id.popup_btn);
            m = mp(640, 360);
            prepared(s, m);
            assertTrue(shadowOf(m).getLeftVolume() > 0);
            assertEquals(R.drawable.volume_icon, bg(s, R.id.popup_btn));
        }
    }

    @Test
    public void moveAndSize() {
        for (Class<?> c : ALL) {
            Service s = start(c, "fullscreen");
            prepared(s, mp(640, 360));
            View pv = popup(s);
            WindowManager.LayoutParams lp = params(s);
            // The window's position before the drag; the drag moves it by the finger's offset from
            // this point.
            int x0 = lp.x, y0 = lp.y;
            touch(pv, MotionEvent.ACTION_DOWN, 10, -10);
            // A move from (10, -10) to (60, 30) is a change of 50 and 40, added to the window's x
            // and y.
            touch(pv, MotionEvent.ACTION_MOVE, 60, 30);
            assertEquals(c + " drag", x0 + 50, lp.x);
            assertEquals(y0 + 40, lp.y);
            // held within half a screen (720 x 1280 px) of the centre
            touch(pv, MotionEvent.ACTION_MOVE, 9000, 9000);
            assertEquals(360, lp.x);
            assertEquals(640, lp.y);
            touch(pv, MotionEvent.ACTION_MOVE, -9000, -9000);
            assertEquals(-360, lp.x);
            assertEquals(-640, lp.y);
            touch(pv, MotionEvent.ACTION_UP, -9000, -9000);
            // Lets work posted at the end of the drag finish before the pinch starts.
            idleFor(1000);

            // a pinch: the span grows 400 -> 800 -> 1000 -> 1200, then shrinks to 400
            int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            touch(pv, MotionEvent.ACTION_DOWN, 0, -10);
            // The two fingers start 400 px apart, the span the later moves are measured against.
            touch(pv, down, 0, -10, 400, -10);
            touch(pv, MotionEvent.ACTION_MOVE, 0, -10, 800, -10);
            touch(pv, MotionEvent.ACTION_MOVE, 0, -10, 1000, -10);
            touch(pv, MotionEvent.ACTION_MOVE, 0, -10, 1200, -10);
            int wide = lp.width;
            // The grown width must exceed 1.3 × 520 = 676 px, and the video view follows the
            // window's width.
            assertTrue(c + " pinch " + wide, wide > px(260) * 1.3);
            assertEquals(wide, video(s).getWidth());
            touch(pv, MotionEvent.ACTION_MOVE, 0, -10, 400, -10);
            // Shrinking the span back to 400 leaves the width at least 520 px, so the pinch does
            // not go below the default size.
            assertTrue(lp.width >= px(260));
        }
    }

    @Test
    public void fullScreen() throws Exception {
        // The toast text expected while the popup waits for landscape.
        String land = app.getString(R.string.LandScapeToPortrait);
        int sdk = Build.VERSION.SDK_INT;
        try {
            // on Android 9 too, where the wait for landscape once never ended
            for (int version : new int[] {sdk, Build.VERSION_CODES.P}) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
                for (Class<?> c : ALL) {
                    // Each service starts in portrait, so going fullscreen has to ask for
                    // landscape.
                    RuntimeEnvironment.setQualifiers("+port");
                    Service s = start(c, "fullscreen");
                    prepared(s, mp(640, 360));
                    click(s, R.id.fullscreenplayer);
                    // Going fullscreen attaches a holder view whose window params request sensor
                    // landscape, published in the ScreenController.holder static.
                    View holder = ScreenController.holder;
                    assertTrue(c + " holder", holder != null && holder.isAttachedToWindow());
                    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                            ((WindowManager.LayoutParams) holder.getLayoutParams()).screenOrientation);
                    assertEquals(land, ShadowToast.getTextOfLatestToast());
                    // While it waits for landscape, the controls are dimmed to half alpha and the
                    // close button cannot be clicked.
                    assertEquals(0.5f, v(s, R.id.play_btn).getAlpha(), 0);
                    assertFalse(v(s, R.id.cross).isClickable());

                    RuntimeEnvironment.setQualifiers("+land");
                    // Stops as soon as the height reaches 720; otherwise it sleeps 50 ms of real
                    // time and drains the looper, up to 100 times (about 5 s) before the assertion
                    // fails.
                    for (int i = 0; i < 100 && params(s).height != 720; i++) {
                        Thread.sleep(50);
                        idle();
                    }
                    // In landscape the window fills the 1280 x 720 px screen, with a 1 px
                    // tolerance on the width, and the controls are back at full alpha.
                    assertEquals(720, params(s).height);
                    assertEquals(1280, params(s).width, 1);
                    assertEquals(1f, v(s, R.id.play_btn).getAlpha(), 0);
                    assertTrue(holder.isAttachedToWindow());

                    // A second click returns the popup to its 520 px default width, detaches the
                    // holder and clears the static.
                    click(s, R.id.fullscreenplayer);
                    assertEquals(px(260), params(s).width);
                    assertNull(ScreenController.holder);
                    assertFalse(holder.isAttachedToWindow());
                }
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void appButton() {
        // These saved values must come back as the flag and inputType extras of the gallery
        // intent.
        GalleryPreferences.getInstance(app).save("multy", "image");
        for (Class<?> c : ALL) {
            // Reset each pass because the previous pass ended with the permission denied.
            ShadowSettings.setCanDrawOverlays(true);
            Service s = start(c, "fullscreen");
            click(s, R.id.app);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(c + " gallery", GalleryActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("multy", i.getStringExtra("flag"));
            assertEquals("image", i.getStringExtra("inputType"));
            assertEquals("popumode", i.getStringExtra("fullscreenmode"));
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            // Without overlay permission no activity starts; a dialog appears instead, and its
            // negative button opens the overlay settings for this package.
            ShadowSettings.setCanDrawOverlays(false);
            click(s, R.id.app);
            assertNull(shadowOf(app).getNextStartedActivity());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.System_permission_dialog_message), shadowOf(d).getMessage());
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            i = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
            assertEquals("package:" + app.getPackageName(), i.getDataString());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void subtitles() throws Exception {
        // The .srt file shares clip.mp4's base name and folder, and its cue runs from 0.5 s to 5
        // s, so the fixed 1000 ms position falls inside it.
        File dir = tmp.newFolder();
        try (FileWriter w = new FileWriter(new File(dir, "clip.srt"))) {
            w.write("1\n00:00:00,500 --> 00:00:05,000\nHello there\n");
        }
        // commit writes at once, so the service sees both options when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("subtitle_file", true).putBoolean("subtitle_track", true).commit();
        MainActivity.currentVideoPath = new File(dir, "clip.mp4").getPath();
        for (Class<?> c : ALL) {
            Service s = start(c, "fullscreen");
            // Track types 1, 2 and 3 are video, audio and timed text, so index 2 is the only
            // timed-text track.
            MediaPlayer m = mp(640, 360, 1, 2, 3);
            prepared(s, m);
            TextView box = v(s, R.id.subs_box);
            assertEquals(c + " srt", "Hello there", box.getText().toString());
            assertTrue(box.isShown());

            selected.clear();
            // Read from the VideoView's private field by reflection, so info events can be
            // delivered by hand.
            MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video(s), "mOnInfoListener");
            info.onInfo(m, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
            // The list was cleared just before, so it holds only this event's selection: the
            // timed-text track at index 2.
            assertEquals(List.of(2), selected);
            assertTrue(v(s, R.id.subtitle_btn).isShown());
            View text = v(s, R.id.SubtitleTextView);
            click(s, R.id.subtitle_btn);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is raised from a service, so its window uses the overlay type like the
            // popup does.
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, d.getWindow().getAttributes().type);
            CharSequence[] items = shadowOf(d).getItems();
            // Item 0 turns subtitles off; item 1 is the one timed-text track, labelled with its
            // number and language.
            assertEquals("Disable", items[0].toString());
            assertEquals("Track 1 - [eng]", items[1].toString());
            shadowOf(d).clickOnItem(0);
            assertEquals(View.GONE, text.getVisibility());
            // the choice stays through the player's later info events
            info.onInfo(m, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            assertEquals(View.GONE, text.getVisibility());
            click(s, R.id.subtitle_btn);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(View.VISIBLE, text.getVisibility());
            // Choosing the track again selects index 2 a second time.
            assertEquals(List.of(2, 2), selected);
        }
    }

    /** The GalleryActivity flag that marks service k's slot free. */
    static boolean slotFree(int k) {
        // The flags are listed in ALL's order.
        return new boolean[] {GalleryActivity.serviceOneFree, GalleryActivity.serviceTwoFree, GalleryActivity.serviceThreeFree}[k];
    }

    @Test
    public void closeAndErrors() {
        for (int k = 0; k < ALL.length; k++) {
            Class<?> c = ALL[k];
            // Set to 1 so closing must bring the count to exactly 0.
            GalleryActivity.popupCount = 1;
            Service s = start(c, "fullscreen");
            // Starting a service takes its slot; closing with the cross must give it back.
            assertFalse(c + " slot taken", slotFree(k));
            click(s, R.id.cross);
            assertFalse(popup(s).isAttachedToWindow());
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertEquals(0, GalleryActivity.popupCount);
            assertTrue(c + " slot freed", slotFree(k));
            // the progress updater ends with the service
            s.onDestroy();
            String shown = ((TextView) v(s, R.id.mplayer_maxpos)).getText().toString();
            shadowOf(video(s)).setDuration(100000);
            idleFor(300);
            assertEquals(c + " updater", shown, ((TextView) v(s, R.id.mplayer_maxpos)).getText().toString());

            // a failing video moves on; at the end of the list the popup closes
            VideoListAdapter.selectedPosition = 2;
            GalleryActivity.popupCount = 1;
            s = start(c, "fullscreen");
            MediaPlayer.OnErrorListener err = shadowOf(video(s)).getOnErrorListener();
            err.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle();
            assertEquals("/v/3.mp4", uri(s));
            assertTrue(popup(s).isAttachedToWindow());
            err.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle();
            assertFalse(popup(s).isAttachedToWindow());
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertEquals(0, GalleryActivity.popupCount);
            assertTrue(c + " slot freed on error", slotFree(k));
            // Back to 0 for the next block.
            VideoListAdapter.selectedPosition = 0;

            // a failing 1080-line video is tried once more, then the list moves on
            s = start(c, "fullscreen");
            // The 1920 x 1080 size is what marks this video as a 1080-line one for the error
            // handling.
            prepared(s, mp(1920, 1080));
            err = shadowOf(video(s)).getOnErrorListener();
            err.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle();
            // The first error reloads /v/0.mp4, and the second moves on to /v/1.mp4; unlike the
            // buttons, the error path lands on item 1.
            assertEquals("/v/0.mp4", uri(s));
            err.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle();
            assertEquals(c + " 1080", "/v/1.mp4", uri(s));
            // "previous" skips the failed video once, then steps back one at a time
            click(s, R.id.backword_btn);
            // From /v/1.mp4, "previous" passes over the failed /v/0.mp4 and wraps to 3, and the
            // next press goes normally to 2.
            assertEquals("/v/3.mp4", uri(s));
            click(s, R.id.backword_btn);
            assertEquals(c + " previous", "/v/2.mp4", uri(s));
        }
    }

    @Test
    public void calls() {
        for (Class<?> c : ALL) {
            Service s = start(c, "fullscreen");
            TelephonyManager tm = s.getSystemService(TelephonyManager.class);
            // A ringing call pauses playback and shows the play icon; going idle resumes it and
            // shows pause_1 again.
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
            idle();
            assertFalse(c + " ringing", video(s).isPlaying());
            assertEquals(R.drawable.play, bg(s, R.id.play_btn));
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
            idle();
            assertTrue(video(s).isPlaying());
            assertEquals(R.drawable.pause_1, bg(s, R.id.play_btn));
            // a closed popup no longer hears calls
            click(s, R.id.cross);
            s.onDestroy();
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
            idle();
            assertEquals(c + " closed", R.drawable.pause_1, bg(s, R.id.play_btn));
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }
    }
}
