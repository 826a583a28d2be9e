/*
 * Plays videos in a floating overlay window. onCreate builds the window parameters and calls
 * initPopupView, which inflates the popup, wires its listeners and adds it to the window manager.
 * Each onStartCommand picks a source and starts it in videoView: the gallery selection, the main
 * activity's video, or, in playbackMode 600, a handover from the separate mediaPlayer. Playback
 * moves by index through VideoListAdapter.videoItems via playIndex, driven by the next and
 * previous buttons, by completion under repeatMode and by the error listener. The prepared
 * listener sizes the window from the video's aspect ratio and attaches subtitles, either an .srt
 * file beside the video or timed-text tracks listed in onInfo. Touches drag the window, pinches
 * resize it and taps toggle the controls; fullscreen waits on a worker thread for landscape, and
 * phone calls pause and resume playback.
 */
package com.Quavotia.popupplayer.Video_Service.Service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.popup.player.core.display.ScreenController;
import app.popup.player.core.gallery.prefs.GalleryPreferences;
import app.popup.player.core.settings.SettingsStore;
import app.popup.player.core.util.ControllerListener;
import app.popup.player.core.utils.DeviceUtils;
import app.popup.player.core.utils.TimeUtils;
import app.popup.player.core.watcher.EventWatcher;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule.SubtitleView;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.VodView;

import java.util.ArrayList;

public class serviceThree extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Receives the .srt path and the current player in the prepared listeners; it is detached with
     * setPlayer(null) before each new load and on close, so cues from an old player do not stay on
     * screen.
     */
    public SubtitleView subtitleView;
    /**
     * Shows cue text from the player's timed-text tracks, written by setTimedTextListener;
     * subtitleButton opens the track dialog and is shown only when onInfo selected a track.
     */
    public TextView subtitleTextView;
    public Button subtitleButton;

    /**
     * Read only when playbackMode is 600: initPopupView restores currentIndex from savedIndex, and
     * onStartCommand seeks to savedPosition, first copying it from mediaPlayer when resumePlayback
     * is set.
     */
    public static int savedIndex;
    public static int savedPosition;

    /**
     * Static, so it survives across instances; set on every load, read by the prepared listeners
     * to find the .srt file and by the volume button to reload, and set to null when the popup
     * closes or the error path runs off the end of the list.
     */
    public static String currentVideoPath;
    /**
     * Path picked by the latest start command; it is copied into currentVideoPath, which later
     * loads overwrite.
     */
    public String lastVideoPath;

    public static SettingsStore prefs;

    public LinearLayout bottomLayout;

    /**
     * Read at completion: 0 only shows the play icon, 1 replays the current item, 2 moves on
     * through the list and wraps to the start. The repeat button cycles it, and non-popup starts
     * take it from the intent's repeatCounter extra.
     */
    public static int repeatMode;

    /**
     * Boxed, so every reader checks for null first. While it is true the call listener leaves
     * mediaPlayer alone; in mode 600 onStartCommand rereads resumePlayback and then clears it.
     */
    public static Boolean isResumePending = false;



    /**
     * Set in onCreate and cleared when the popup is torn down; FullscreenButtonListener passes it
     * to DeviceUtils.requestRotation.
     */
    public static Context appContext;
    /**
     * Values handled here: 500 sends call handling to mediaPlayer; 600 makes initPopupView reuse
     * savedIndex and onStartCommand resume at savedPosition, after which onStartCommand sets it to
     * 3 so the next start takes the normal path.
     */
    public static int playbackMode;

    /**
     * Built in initPopupView; posted 20 seconds after each start command and each confirmed single
     * tap, and removed by the close button.
     */
    public Runnable hideControlsRunnable;
    /**
     * Holds a player track index, not a position in the dialog list; it stays 0 when onInfo finds
     * no timed-text track.
     */
    public int subtitleTrackIndex = 0;

    /**
     * subtitleTracksEnabled gates onInfo and the timed-text listener, while showSubtitles gates
     * .srt loading; both come from prefs in initPopupView and are forced false in mode 600.
     */
    public boolean subtitleTracksEnabled = false;
    public boolean showSubtitles = false;

    /**
     * Set by the volume button and cleared by MuteOnPreparedListener, so only the reload that the
     * button started flips the mute state.
     */
    public boolean volumeToggleRequested = false;
    /**
     * Counts the audio and video tracks onInfo has passed; the dialog uses it to turn list
     * positions back into player track indices.
     */
    public int subtitleTrackOffset = 0;
    /**
     * The intent's "mode" extra: "popup" loads GalleryActivity.outputName, and any other value
     * loads MainActivity.currentVideoPath.
     */
    public String mode = "";


    /**
     * Rebuilt by onInfo for each new player, with "Disable" at position 0 and one "Track n -
     * [language]" entry per timed-text track after it.
     */
    public ArrayList<String> subtitleTrackLabels = new ArrayList<String>();



    /**
     * Volatile because OrientationWatcher reads it on its own thread while the main thread clears
     * it; FullscreenButtonListener sets it true just before starting each new watcher.
     */
    public volatile Boolean fullscreenLoopActive = true;




    /**
     * Read from prefs in initPopupView outside mode 600; in mode 600 onStartCommand uses it to
     * decide whether to re-add the popup and take over from mediaPlayer.
     */
    public boolean resumePlayback = false;




    /**
     * Root of the inflated popup layout and the only view this service adds to windowManager.
     */
    public View popupView;

    public WindowManager windowManager;
    /**
     * One LayoutParams object serves sizing, fullscreen and dragging, and the touch listener holds
     * a reference to it. Gravity starts as TOP|START and becomes CENTER once fullscreen is entered
     * or left, which turns x and y from offsets from the top-left corner into offsets from the
     * centre.
     */
    public WindowManager.LayoutParams popupLayoutParams;
    /**
     * The player whose tracks onInfo last listed; comparing against it makes onInfo run once per
     * player, and the dialog selects tracks on it.
     */
    public MediaPlayer trackPlayer;

    /**
     * Set to 2 by any playback error and back to 1 by playIndex; PreviousButtonListener reads it.
     */
    public int errorState = 1;
    /**
     * Landscape-oriented screen size, fixed in onCreate; neither field is updated on rotation.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Taken from each prepared player; the error listener also checks videoHeight for 1080 and
     * resets it to 0.
     */
    public int videoWidth;
    public int videoHeight;

    /**
     * Width over height as a float: 1920×1080 gives about 1.778, and heights are then computed as
     * width divided by it.
     */
    public float aspectRatio;
    public Button playPauseButton;
    /**
     * Both detectors are fed every touch on popupView before the drag logic runs.
     */
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * All popup playback goes through this view; mediaPlayer is a separate player that is touched
     * only in modes 500 and 600.
     */
    public VodView videoView;
    public SeekBar progressBar;


    public TextView currentPosText;
    public TextView maxPosText;
    public Button repeatButton;
    public Button openAppButton;
    public Button volumeButton;
    public Button closeButton;
    public Button forwardButton;
    public Button backwardButton;
    public Button fullscreenButton;
    public RelativeLayout videoFrame;
    public RelativeLayout upperLayout;


    public ScreenController orientationHelper;

    /**
     * Set only by FullscreenEnterRunnable and cleared only by toggleFullscreen; onPrepared reads
     * it so a newly loaded video keeps the fullscreen size.
     */
    public boolean isFullscreen = false;

    /**
     * Position of the playing item in VideoListAdapter.videoItems; seeded in initPopupView and
     * changed by playIndex and the error listener.
     */
    public int currentIndex = 0;

    /**
     * Created while the service object is constructed on the main thread, so both handlers run
     * their posts on the main thread, where the views live.
     */
    public Handler progressHandler = new Handler();

    public Handler hideHandler = new Handler();

    /**
     * A single instance, so removeCallbacks(progressUpdater) cancels whichever pending post of it
     * exists.
     */
    public Runnable progressUpdater = new ProgressUpdater();
    /**
     * Flipped and applied by MuteOnPreparedListener; each start command resets it to false.
     */
    public boolean isMuted;

    public Intent galleryIntent;

    /**
     * Not assigned in this class; used only when playbackMode is 500 or 600, and in mode 600 with
     * resumePlayback it is stopped and released after its position is read.
     */
    public MediaPlayer mediaPlayer;
    public EventWatcher screenWatcher;
    /**
     * The most recent OrientationWatcher thread; toggleFullscreen checks whether it is still alive
     * before ending its loop.
     */
    public Thread fullscreenThread;

    /**
     * Supplies the "flag" and "inputType" extras that the open-app button passes to
     * GalleryActivity.
     */
    public GalleryPreferences inputInfo;

    public TimeUtils timeFormatter;
    /**
     * Path of the item last loaded by playIndex or the error listener; currentVideoPath is always
     * set to the same value alongside it.
     */
    public String currentSourcePath = "";
    public PhoneCallListener phoneStateListener;
    /**
     * Kept in a field so MuteOnPreparedListener can call it after the volume button has replaced
     * it on videoView.
     */
    public MediaPlayer.OnPreparedListener preparedListener;
    /**
     * True only while a call has paused videoView, so going idle resumes only playback that the
     * call stopped.
     */
    public boolean callPaused = false;



    //lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // timeFormatter, prefs and inputInfo must be set before initPopupView runs, because it
        // formats the time labels and reads the resume and subtitle settings.
        timeFormatter = new TimeUtils();
        appContext = this;
        prefs = SettingsStore.getInstance(this);
        inputInfo = GalleryPreferences.getInstance(this);


        // Both branches leave the fields landscape-oriented. For example, a 1080×2340 display held
        // in portrait gives screenWidth 2340 and screenHeight 1080.
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = window.getDefaultDisplay().getWidth();
            screenHeight = window.getDefaultDisplay().getHeight();
        } else {
            screenHeight = window.getDefaultDisplay().getWidth();
            screenWidth = window.getDefaultDisplay().getHeight();
        }

        orientationHelper = new ScreenController(this);
        // NOT_FOCUSABLE leaves key input with the app underneath, NOT_TOUCH_MODAL lets touches
        // outside the popup reach the windows behind it, WATCH_OUTSIDE_TOUCH reports those as
        // ACTION_OUTSIDE, and LAYOUT_NO_LIMITS lets the window sit partly off screen while it is
        // dragged.
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        int type;
        // The branches differ only in window type: from Android O apps must use
        // TYPE_APPLICATION_OVERLAY for windows over other apps, and both types need the
        // draw-over-other-apps permission.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
            popupLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);
            // WRAP_CONTENT is only the starting size; onPrepared sets width and height once the
            // video size is known.
            popupLayoutParams.gravity = Gravity.TOP | Gravity.START;
            popupLayoutParams.x = 0;
            popupLayoutParams.y = 0;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            popupLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);
            popupLayoutParams.gravity = Gravity.TOP | Gravity.START;
            popupLayoutParams.x = 0;
            popupLayoutParams.y = 0;
        }
        // Must be set before initPopupView, which adds popupView through it as its last step.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        initPopupView();


        screenWatcher = new EventWatcher(this);
        screenWatcher.listener = new ControllerListener(this);
        screenWatcher.innerWatcher = screenWatcher.new InnerWatcher();
        screenWatcher.startWatch();

        // Created after initPopupView, but it is used only from the touch listener, and touches
        // arrive on the main thread after onCreate returns.
        gestureDetector = new GestureDetector(this, new GestureListener(this));
        phoneStateListener = new PhoneCallListener();
        // Registered here and unregistered with LISTEN_NONE in onDestroy, so call handling lasts
        // exactly as long as the service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    public class HideControlsRunnable implements Runnable {
        @Override
        public void run() {
            // The runnable only ever hides: if either bar is already hidden it returns, so a late
            // run never brings back controls the user has just hidden.
            if (!upperLayout.isShown() || !bottomLayout.isShown()) {
                return;
            }
            toggleControlsVisibility();
        }
    }


    /**
     * Pauses on ringing or an active call and resumes when the line goes idle. With playbackMode
     * 500 the separate mediaPlayer is used, and only while isResumePending is false; otherwise
     * videoView is used, and resumed only if the call paused it.
     */
    public class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (playbackMode == 500) {
                    if (isResumePending != null && !isResumePending && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }
                } else if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    callPaused = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (playbackMode == 500) {
                    if (isResumePending != null && !isResumePending && mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } else {
                    // On idle, videoView is started only if the call paused it.
                    if (callPaused) {
                        videoView.start();
                        playPauseButton.setBackgroundResource(R.drawable.pause_1);
                    }
                    callPaused = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (playbackMode == 500) {
                    if (isResumePending != null && !isResumePending && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }
                } else if (videoView != null && videoView.isPlaying()) {
                    playPauseButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    callPaused = true;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The subtitle view is cleared and detached before any new source loads; the next prepare
        // attaches it again.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }

        // getStringExtra returns null when the extra is absent; the mode.equals calls below then
        // throw, and the surrounding catch blocks skip loading and starting.
        mode = intent.getStringExtra("mode");
        try {
            // Starts the 20-second auto-hide; the runnable was created by initPopupView during
            // onCreate.
            hideHandler.postDelayed(hideControlsRunnable, 20000);

        } catch (Exception e) {
        }
        try {
            // Mode 600 hands playback over from mediaPlayer. With resumePlayback set, the popup is
            // added again (a BadTokenException is ignored), the position is read from mediaPlayer
            // before it is stopped and released, sound is restored and fullscreen is left;
            // videoView then seeks to savedPosition and starts.
            if (playbackMode == 600) {
                if (resumePlayback) {
                    try {
                        windowManager.addView(popupView, popupLayoutParams);

                    } catch (WindowManager.BadTokenException e) {
                    }
                    savedPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    if (isMuted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        isMuted = false;
                    }
                    if (isFullscreen)
                        toggleFullscreen();
                }
                videoView.setVideoURI(Uri.parse(currentVideoPath));
                videoView.seekTo(savedPosition);

                playPauseButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                scheduleProgressUpdate();
            } else {
                // A "popup" start comes from the gallery and loads its chosen file; any other
                // start continues the main activity's video with the repeat mode from the intent.
                if (mode.equals("popup")) {
                    lastVideoPath = GalleryActivity.outputName;
                    currentVideoPath = lastVideoPath;
                    videoView.setVideoURI(Uri.parse(lastVideoPath));

                } else {
                    lastVideoPath = MainActivity.currentVideoPath;

                    currentVideoPath = lastVideoPath;
                    repeatMode = intent.getIntExtra("repeatCounter", 0);
                    videoView.setVideoURI(Uri.parse(lastVideoPath));

                }
            }
        } catch (Exception e) {
        }
        // Starting is kept in a separate try, so it still runs when the load block above threw.
        // Mode 600 has already started, so here it only rereads resumePlayback while a resume is
        // pending and drops playbackMode to 3.
        try {
            if (playbackMode == 600) {
                if (isResumePending != null && isResumePending) {
                    resumePlayback = prefs.isResumeEnabled();

                    isResumePending = false;
                }
                playbackMode = 3;
            } else {
                if (mode.equals("popup")) {
                    videoView.start();
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    scheduleProgressUpdate();
                } else {
                    // Seeks to MainActivity's current position, so moving to the popup continues
                    // where the activity was.
                    videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                    videoView.start();
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    scheduleProgressUpdate();

                }
            }
        } catch (Exception e) {
        }

        // VideoView.setOnInfoListener exists from JELLY_BEAN_MR1; onInfo is where timed-text
        // tracks are listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }
        // Runs for each prepared video until the volume button replaces this listener with
        // MuteOnPreparedListener. Videos prepared here play with sound, so the popup is no longer
        // muted.
        isMuted = false;
        videoView.setOnPreparedListener(preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The timed-text listener is attached to each prepared player, since a new load
                // can bring a new MediaPlayer.
                if (subtitleTracksEnabled) {
                    setTimedTextListener(mp);
                }
                // When no .srt file sits next to the video, the subtitle view is hidden, emptied
                // and given a null source instead.
                if (showSubtitles) {
                    if (currentVideoPath != null) {
                        if (DeviceUtils.fileExists(getSubtitlePath(currentVideoPath))) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(getSubtitlePath(currentVideoPath), "application/x-subrip");
                        } else {

                            subtitleView.setText("");
                            subtitleView.setVisibility(View.GONE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(null, "application/x-subrip");
                        }
                    }
                }


                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                // The casts keep the fraction: 1920/1080 becomes about 1.778 instead of integer 1.
                aspectRatio = (float) videoWidth / (float) (videoHeight);
                // Fullscreen fit: height takes screenHeight and width follows the ratio; if that
                // exceeds screenWidth, width is capped and height recomputed. With a 1920×1080
                // screen and a 2.35 ratio, width 2538 exceeds 1920, so the window becomes
                // 1920×817.
                if (isFullscreen) {
                    popupLayoutParams.x = 0;
                    popupLayoutParams.y = 0;
                    popupLayoutParams.gravity = Gravity.CENTER;
                    popupLayoutParams.height = screenHeight;
                    popupLayoutParams.width = (int) (popupLayoutParams.height * aspectRatio);
                    if (popupLayoutParams.width > screenWidth) {
                        popupLayoutParams.width = screenWidth;
                        popupLayoutParams.height = (int) ((popupLayoutParams.width / aspectRatio));
                    }
                    videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                } else {
                    // Windowed size: portrait videos get 150 dp of width and others 260 dp, and
                    // height follows the ratio. At density 2, a 720×1280 video gives 300×533 and a
                    // 1920×1080 video gives 520×292.
                    if (videoHeight > videoWidth) {

                        popupLayoutParams.width = dpToPx(150);
                        popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                        videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                        windowManager.updateViewLayout(popupView, popupLayoutParams);
                    } else {
                        popupLayoutParams.width = dpToPx(260);
                        popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                        videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                        windowManager.updateViewLayout(popupView, popupLayoutParams);
                    }
                }
                // Every video prepared here gets full volume and the volume icon;
                // MuteOnPreparedListener reapplies mute afterwards when it is on.
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                mp.setVolume(100, 100);
                bottomLayout.setVisibility(View.VISIBLE);
                upperLayout.setVisibility(View.VISIBLE);
            }
        });

        // Brings the icon in line with repeatMode, which a non-popup start may have just read from
        // the intent.
        updateRepeatIcon();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless a new start arrives.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * The screen watcher, the progress updater, the fullscreen watcher and the call listener
     * are stopped here; the popup is removed by the close button or the error listener.
     */
    @Override
    public void onDestroy() {
        if (screenWatcher != null) {
            screenWatcher.stopWatch();
        }
        progressHandler.removeCallbacks(progressUpdater);
        // Clearing the flag ends a running OrientationWatcher at its next check, within about 100
        // ms.
        fullscreenLoopActive = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }


    //service Core
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * The running size during a pinch, seeded from videoView in onScaleBegin and multiplied by
         * each step's factor. Being ints, each step truncates: 400 × 1.05 gives 420 and 400 × 0.99
         * gives 396.
         */
        public int scaledWidth;
        public int scaledHeight;

        /**
         * The owner argument is not stored; as an inner class the listener reaches the service's
         * fields directly.
         */
        public ScaleListener(serviceThree owner) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaledWidth *= detector.getScaleFactor();
            scaledHeight *= detector.getScaleFactor();

            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            // A step is applied only while the width is above the windowed minimum (150 dp for
            // portrait, 260 dp otherwise) and the height is below screenWidth. Rejected steps
            // still change scaledWidth and scaledHeight, so the gesture can bring the size back
            // into range.
            if (videoHeight > videoWidth) {
                if (scaledWidth > dpToPx(150) && scaledHeight < screenWidth ) {
                    popupLayoutParams.width = scaledWidth;
                    popupLayoutParams.height = scaledHeight;
                    videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);

                    // videoFrame gets matching layout params so the frame grows and shrinks with
                    // the window.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(popupLayoutParams.width, popupLayoutParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                }

            } else if (scaledWidth > dpToPx(260) && scaledHeight < screenWidth ) {
                popupLayoutParams.width = scaledWidth;
                popupLayoutParams.height = scaledHeight;

                videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(popupLayoutParams.width, popupLayoutParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, popupLayoutParams);

            }


            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The controls stay hidden for the whole pinch and return on a tap or the next
            // prepare.
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            scaledWidth = videoView.getWidth();
            scaledHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener(serviceThree owner) {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Removing and reposting restarts the 20-second countdown from this tap, so controls
            // shown by the tap stay for the full period.
            hideHandler.removeCallbacks(hideControlsRunnable);
            hideHandler.postDelayed(hideControlsRunnable, 20000);
            toggleControlsVisibility();

            return true;
        }

    }

    /**
     * Refreshes the time labels and the 0–100 bar, then reposts itself every 100 ms. The chain
     * stops only through removeCallbacks in the seek bar handlers and onDestroy.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            long duration = videoView.getDuration();
            long position = videoView.getCurrentPosition();
            maxPosText.setText("" + timeFormatter.formatTime(duration));
            currentPosText.setText("" + timeFormatter.formatTime(position));
            progressBar.setProgress(timeFormatter.getProgressPercentage(position, duration));
            progressHandler.postDelayed(this, 100);
        }
    }

    /**
     * Unless the last prepared video was 1080 pixels tall, an error moves to the next list item.
     * At the end of the list it stops the service and removes the popup instead. A 1080-pixel
     * video reloads the current item once. Returning true marks the error as handled, so
     * MediaPlayer does not go on to call the completion listener.
     */
    public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // errorState 2 makes PreviousButtonListener step currentIndex back one first, since
            // this listener has already advanced it.
            errorState = 2;

            if (videoHeight != 1080) {
                // With 5 items and currentIndex 3, item 4 is loaded; at currentIndex 4 the popup
                // closes instead. Unlike the buttons and completion, this path does not check
                // isAd.
                if (currentIndex < (VideoListAdapter.videoItems.size() - 1)) {
                    try {
                        currentSourcePath = VideoListAdapter.videoItems.get(currentIndex + 1).path;
                        currentIndex = currentIndex + 1;
                        Uri videoUri = Uri.parse(currentSourcePath);


                        currentVideoPath = currentSourcePath;
                        videoView.setVideoURI(videoUri);
                        progressBar.setProgress(0);
                        progressBar.setMax(100);
                        videoView.start();
                        scheduleProgressUpdate();
                    } catch (Exception e) {
                    }
                } else {
                    // Same teardown as the close button: the gallery's slot flag and counters are
                    // reset, then the service stops and the window is removed.
                    currentVideoPath = null;
                    GalleryActivity.serviceThreeFree = true;
                    GalleryActivity.serviceThreeMarker = 0;
                    GalleryActivity.popupCount = GalleryActivity.popupCount - 1;
                    stopSelf();
                    appContext = null;
                    windowManager.removeView(popupView);

                }
                return true;
            }
            // Clearing videoHeight means a second error before the next prepare takes the advance
            // branch, so an item is reloaded at most once per prepare.
            videoHeight = 0;
            try {
                currentSourcePath = VideoListAdapter.videoItems.get(currentIndex).path;
                Uri videoUri = Uri.parse(currentSourcePath);
                currentVideoPath = currentSourcePath;
                videoView.setVideoURI(videoUri);
                progressBar.setProgress(0);
                progressBar.setMax(100);
                videoView.start();
                scheduleProgressUpdate();
            } catch (Exception e) {
            }
            return true;
        }
    }

    public class NextButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Controls and subtitles are cleared before switching; the next prepare shows the
            // controls again.
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            if (subtitleView!=null)
            {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);

            }

        // Skips at most one ad entry. With 5 items: from 1, with item 2 not an ad, it plays 2;
        // from 2, with item 3 an ad, it plays 4; from 3 with item 4 an ad, or from 4, it shows the
        // toast and wraps to 0.
        if (currentIndex < (VideoListAdapter.videoItems.size() - 1)) {

            Log.e("GridViewAds","flag=="+ VideoListAdapter.videoItems.get(currentIndex+1).isAd+"and position=="+currentIndex+1);

            if (!VideoListAdapter.videoItems.get(currentIndex+1).isAd) {
                playIndex(currentIndex + 1);

            } else {
                if (currentIndex <(VideoListAdapter.videoItems.size() - 2)){
                    playIndex(currentIndex + 2);

                }
                else {
                    Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                    playIndex(0);
                }

            }
            }
        else {
            Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                playIndex(0);
            }

    }}

    public class PreviousButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            bottomLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.GONE);
            if (subtitleView!=null)
            {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);

            }
            // Every branch below ends in playIndex, which resets errorState to 1, so this extra
            // step back happens once per error.
            if (errorState == 2) {
                currentIndex = currentIndex - 1;
            }
            // With 6 items: from 3, with item 2 an ad, it plays 1; from 1 with item 0 an ad, or
            // from 0, it wraps to 5, or to 4 when item 5 is an ad. An empty list makes the get
            // call throw.
            if (currentIndex <= 0) {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size()-1).isAd){
                    playIndex(VideoListAdapter.videoItems.size()-2);

                }
                else {
                    playIndex(VideoListAdapter.videoItems.size()-1);
                }
            } else {
                if (!VideoListAdapter.videoItems.get(currentIndex - 1).isAd) {
                    playIndex(currentIndex - 1);
                } else {
                    if (currentIndex > 1) {
                        playIndex(currentIndex - 2);

                    } else {
                        Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                        if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size()-1).isAd) {
                            playIndex(VideoListAdapter.videoItems.size()-2);
                        } else {
                            playIndex(VideoListAdapter.videoItems.size() - 1);
                        }
                    }

                }
            }
        }

    }

    public class RepeatButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            cycleRepeatMode();
            updateRepeatIcon();
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0 and leaves any other value as it is; repeatMode is static, so the
     * choice carries over to later starts.
     */
    public final void cycleRepeatMode() {
        if (repeatMode == 0){
            repeatMode = 1;
        } else if (repeatMode == 1){
            repeatMode = 2;

        } else if (repeatMode == 2){
            repeatMode = 0;
        }
        Log.e("DefaultServ", "repeatCounter==" + repeatMode);

    }

    public class FullscreenButtonListener implements View.OnClickListener {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View view) {

            // Leaving fullscreen is immediate. Entering asks for rotation, dims and disables the
            // eight buttons, and waits on a thread for landscape; the buttons return in
            // FullscreenEnterRunnable, or in toggleFullscreen's non-fullscreen branch.
            if (isFullscreen)

                toggleFullscreen();
            else {
                DeviceUtils.requestRotation(appContext);
                Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                fullscreenButton.setClickable(false);
                openAppButton.setClickable(false);
                backwardButton.setClickable(false);
                forwardButton.setClickable(false);
                playPauseButton.setClickable(false);
                repeatButton.setClickable(false);
                volumeButton.setClickable(false);
                closeButton.setClickable(false);


                fullscreenButton.setAlpha(0.5f);
                openAppButton.setAlpha(0.5f);
                backwardButton.setAlpha(0.5f);
                forwardButton.setAlpha(0.5f);
                playPauseButton.setAlpha(0.5f);
                repeatButton.setAlpha(0.5f);
                volumeButton.setAlpha(0.5f);
                closeButton.setAlpha(0.5f);

                // Has to be set true before the thread starts: an earlier cancel or a finished
                // watcher left it false, and the loop would otherwise exit at once.
                fullscreenLoopActive = true;
               fullscreenThread = new Thread(new OrientationWatcher());
                fullscreenThread.start();
            }
        }

        /**
         * Polls every 100 ms before entering fullscreen, and hands off to the main thread once
         * DeviceUtils.isPortrait returns false. It also stops when fullscreenLoopActive is
         * cleared, which toggleFullscreen does when called while not fullscreen, and onDestroy.
         */
        public class OrientationWatcher implements Runnable {
            @Override
            public void run() {

                while (fullscreenLoopActive) {
                    try {
                        // Sleeps before checking, so the earliest check comes 100 ms after the
                        // click; an interrupt only skips to the check.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    if (DeviceUtils.isPortrait(getApplicationContext())) {
                        continue;
                    } else {
                        // Views may only be changed on the main thread, so the resize is posted to
                        // its looper; clearing the flag also records that no watcher is running.
                        new Handler(Looper.getMainLooper()).post(new FullscreenEnterRunnable());
                        fullscreenLoopActive = false;
                        break;
                    }
                }
            }

            public class FullscreenEnterRunnable implements Runnable {
                @Override
                public void run() {


                    // Same fit-to-screen calculation as onPrepared's fullscreen case; CENTER
                    // gravity with x and y at 0 centres the window.
                    isFullscreen = true;
                    orientationHelper.enterFullscreen();
                    videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                    popupLayoutParams.x = 0;
                    popupLayoutParams.y = 0;
                    popupLayoutParams.gravity = Gravity.CENTER;
                    popupLayoutParams.height = screenHeight;
                    popupLayoutParams.width = (int) (popupLayoutParams.height * aspectRatio);
                    if (popupLayoutParams.width > screenWidth) {
                        popupLayoutParams.width = screenWidth;
                        popupLayoutParams.height = (int) ((popupLayoutParams.width / aspectRatio));
                    }
                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                    videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);

                    fullscreenButton.setClickable(true);
                    openAppButton.setClickable(true);
                    backwardButton.setClickable(true);
                    forwardButton.setClickable(true);
                    playPauseButton.setClickable(true);
                    repeatButton.setClickable(true);
                    volumeButton.setClickable(true);
                    closeButton.setClickable(true);

                    fullscreenButton.setAlpha(1f);
                    openAppButton.setAlpha(1f);
                    backwardButton.setAlpha(1f);
                    forwardButton.setAlpha(1f);
                    playPauseButton.setAlpha(1f);
                    repeatButton.setAlpha(1f);
                    volumeButton.setAlpha(1f);
                    closeButton.setAlpha(1f);

                }
            }
        }
    }


    /**
     * Builds the popup, wires every listener and adds the window; onCreate calls it once, after
     * popupLayoutParams, windowManager, timeFormatter and prefs are set.
     */
    public void initPopupView() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes the root of its own window.
        popupView = layoutInflater.inflate(R.layout.popup, null);

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
        videoView = (VodView) popupView.findViewById(R.id.videoView);
        progressBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentPosText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.suffle_btn);
        volumeButton = (Button) popupView.findViewById(R.id.popup_btn);
        playPauseButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        upperLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwardButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        subtitleView=popupView.findViewById(R.id.subs_box);
        subtitleTextView=popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton=popupView.findViewById(R.id.subtitle_btn);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        openAppButton = (Button) popupView.findViewById(R.id.app);
        long duration = videoView.getDuration();
        currentPosText.setText("" + timeFormatter.formatTime(videoView.getCurrentPosition()));
        maxPosText.setText("" + timeFormatter.formatTime(duration));
        // Created here so onStartCommand and the tap handler can post it.
        hideControlsRunnable = new HideControlsRunnable();
        // Mode 600 reuses savedIndex and turns both subtitle options off; other starts read the
        // settings and take the position selected in the gallery adapter.
        if (playbackMode == 600) {
            currentIndex = savedIndex;
            showSubtitles=false;
            subtitleTracksEnabled=false;
        } else {
            resumePlayback = prefs.isResumeEnabled();
            showSubtitles=prefs.isSubtitleFileEnabled();
            currentIndex = VideoListAdapter.selectedPosition;
            subtitleTracksEnabled = prefs.isSubtitleTrackEnabled();
        }
        if (showSubtitles) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setOnClickListener(new FullscreenButtonListener());
        forwardButton.setOnClickListener(new NextButtonListener());
        backwardButton.setOnClickListener(new PreviousButtonListener());
        repeatButton.setOnClickListener(new RepeatButtonListener());
        videoView.setOnErrorListener(new PlaybackErrorListener());
        subtitleButton.setOnClickListener(new SubtitleButtonListener());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Mode 2 walks the list like the next button, skipping one ad and wrapping to 0
            // without a toast; mode 1 replays the same item through playIndex; any other value
            // only shows the play icon.
            if (repeatMode == 2) {
                if (currentIndex < (VideoListAdapter.videoItems.size() - 1)) {
                    Log.e("GridViewAds","flag=="+ VideoListAdapter.videoItems.get(currentIndex+1).isAd+"and position=="+currentIndex+1);
                    if (!VideoListAdapter.videoItems.get(currentIndex+1).isAd) {
                        playIndex(currentIndex + 1);
                    } else {
                        if (currentIndex < (VideoListAdapter.videoItems.size() - 2)) {
                            playIndex(currentIndex + 2);

                        } else {
                            playIndex(0);
                        }
                    }
                }
                else {
                    playIndex(0);
                }

            }
            else if (repeatMode == 1) {
                playIndex(currentIndex);
            } else {
                playPauseButton.setBackgroundResource(R.drawable.play);

            }
        }
    });

        openAppButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Activities started from a service need FLAG_ACTIVITY_NEW_TASK. Below Android M there
            // is no runtime overlay check, so the gallery opens directly; from M it opens only
            // when Settings.canDrawOverlays is true, otherwise a dialog offers the settings
            // screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivity.class);
                galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                galleryIntent.putExtra("flag", inputInfo.getFlag());

                galleryIntent.putExtra("inputType", inputInfo.getInputType());

                galleryIntent.putExtra("fullscreenmode", "popumode");

                startActivity(galleryIntent);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    galleryIntent = new Intent(getApplicationContext(), GalleryActivity.class);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    galleryIntent.putExtra("flag", inputInfo.getFlag());

                    galleryIntent.putExtra("inputType", inputInfo.getInputType());

                    galleryIntent.putExtra("fullscreenmode", "popumode");

                    startActivity(galleryIntent);

                } else {
                    showPermissionDialog(serviceThree.this, "Permission needed", getString(R.string.System_permission_dialog_message));
                }

            }
        }
    });

        // Mute is toggled by reloading the video at its current position and applying the volume
        // in the prepared callback. This replaces the prepared listener, so later loads also go
        // through MuteOnPreparedListener until onStartCommand installs its own again; it runs that
        // one first, so each video still sizes the popup and sets up its tracks.
        volumeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: while unmuted, a press reloads at the current position, and the prepared
            // callback sees the request, sets volume 0 and isMuted true. A later next-video load,
            // without a request, is muted again because isMuted is still true.
            volumeToggleRequested = true;
            try {
                int resumeFrom = videoView.getCurrentPosition();
                Uri videoUri = Uri.parse(currentVideoPath);
                if (subtitleView!=null){
                    subtitleView.setPlayer(null);
                }
                videoView.setVideoURI(videoUri);
                videoView.seekTo(resumeFrom);
                playPauseButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();

            } catch (Exception e) {
            }

            videoView.setOnPreparedListener(new MuteOnPreparedListener());
        }

        public class MuteOnPreparedListener implements MediaPlayer.OnPreparedListener {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // After the saved listener has set full volume and the volume icon, the steps
                // below reapply the .srt source and then the mute state, so the mute state has the
                // last word.
                preparedListener.onPrepared(mp);
                if (showSubtitles) {
                    if (currentVideoPath != null) {
                        if (DeviceUtils.fileExists(getSubtitlePath(currentVideoPath))) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(getSubtitlePath(currentVideoPath), "application/x-subrip");
                        } else {
                            subtitleView.setText("");
                            subtitleView.setVisibility(View.GONE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(null, "application/x-subrip");
                        }
                    }
                }
                if (volumeToggleRequested) {
                    volumeToggleRequested = false;
                    if (isMuted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        mp.setVolume(100, 100);
                        isMuted = false;
                    } else {
                        mp.setVolume(0, 0);
                        volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                        isMuted = true;
                    }

                } else {
                    if (isMuted) {
                        mp.setVolume(0, 0);
                        volumeButton.setBackgroundResource(R.drawable.mute_blue_60);

                    } else {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        mp.setVolume(100, 100);
                    }

                }
            }

        }
    });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The icon shows what the next tap will do: play while paused, pause while playing.
            if (videoView.isPlaying()) {
                playPauseButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
            } else {
                playPauseButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
            }

        }
    });
        // Looked up here, after the other buttons, but before its listener is set.
        closeButton = (Button) popupView.findViewById(R.id.cross);
        closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancels a pending auto-hide so it does not run on the removed view. All steps share
            // one try, so if an earlier step throws, removeView, clearing appContext and stopSelf
            // are all skipped.
            hideHandler.removeCallbacks(hideControlsRunnable);
            try {
                if (isFullscreen) {
                    orientationHelper.exitFullscreen();
                }
                if (subtitleView!=null){
                    subtitleView.setPlayer(null);
                }

                GalleryActivity.serviceThreeFree = true;
                currentVideoPath = null;
                GalleryActivity.serviceThreeMarker = 0;
                GalleryActivity.popupCount = GalleryActivity.popupCount - 1;
                windowManager.removeView(popupView);
                appContext = null;
                stopSelf();


            } catch (Exception e) {
            }
        }
    });
        // All three GalleryActivity free flags are set false here; the close button and the error
        // path set only serviceThreeFree back to true.
        GalleryActivity.serviceOneFree = false;
        GalleryActivity.serviceTwoFree = false;
        GalleryActivity.serviceThreeFree = false;
        popupView.setOnTouchListener(new View.OnTouchListener() {
        WindowManager.LayoutParams params = popupLayoutParams;
        double startX;
        double startY;
        double downRawX;
        double downRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event first; a pinch also moves the window, since the drag
            // code below runs for the same events.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = params.x;
                    startY = params.y;
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // New position is the position at touch down plus the finger's travel in raw
                    // screen pixels: down at raw x 500 with params.x 100, then a move to raw x
                    // 560, gives params.x 160.
                    params.x = (int) (startX + (event.getRawX() - downRawX));
                    params.y = (int) (startY + (event.getRawY() - downRawY));

                    // Fullscreen bounds x by half of screenWidth and y by half of screenHeight;
                    // outside fullscreen the limits swap. With screenWidth 2340 and screenHeight
                    // 1080, fullscreen allows x −1170..1170 and y −540..540, and the window allows
                    // x −540..540 and y −1170..1170.
                    if (isFullscreen) {
                        if (params.y > (screenHeight / 2))
                            params.y = (screenHeight / 2);
                        if (params.y < -(screenHeight / 2))
                            params.y = -(screenHeight / 2);
                        if (params.x > (screenWidth / 2))
                            params.x = screenWidth / 2;
                        if (params.x < -(screenWidth / 2))
                            params.x = -(screenWidth / 2);
                    } else {

                        if (params.y > (screenWidth / 2))
                            params.y = (screenWidth / 2);
                        if (params.y < -(screenWidth / 2))
                            params.y = -(screenWidth / 2);
                        if (params.x > (screenHeight / 2))
                            params.x = screenHeight / 2;
                        if (params.x < -(screenHeight / 2))
                            params.x = -(screenHeight/2);
                    }

                    windowManager.updateViewLayout(popupView, params);
                    break;
            }
            // Returning false lets the view's own touch handling see the event as well.
            return false;
        }
    });
        try {
            // Adding throws without the overlay permission or when the view is already attached;
            // the exception is swallowed and the popup is then not shown.
            windowManager.addView(popupView, popupLayoutParams);
        } catch (Exception e) {
        }
    }


    /**
     * Builds the label list and selects the first timed-text track on the first info event of
     * each player, so a track chosen in the dialog stays through later events. Does nothing
     * unless subtitleTracksEnabled was set in initPopupView. Returning true marks the event as
     * handled.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer player, int vendorSpecificWhat, int vendorSpecificExtra) {
        if (subtitleTracksEnabled && trackPlayer != player) {
            trackPlayer = player;
            MediaPlayer.TrackInfo[] trackInfo = player.getTrackInfo();
            if (!subtitleTrackLabels.isEmpty())
                subtitleTrackLabels.clear();
            boolean needsFirst = true;
            subtitleTrackIndex = 0;
            subtitleTrackLabels.add(0, "Disable");
            subtitleTrackOffset = 0;
            // Builds subtitleTrackLabels so that list position 0 is "Disable" and position n is
            // the n-th timed-text track. subtitleTrackOffset counts the audio and video
            // tracks met so far, so index - (offset - 1) turns a player track index into a list
            // position. Example: tracks [video, audio, text, text] give offset 2 by index 2, so
            // index 2 lands at position 1 ("Track 1") and index 3 at position 2 ("Track 2"). The
            // mapping holds only while every audio and video track comes before the first
            // timed-text track; otherwise the insert position can pass the list size.
            for (int index = 0; index < trackInfo.length; index++) {
                if (trackInfo[index].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {

                    subtitleTrackOffset++;

                }
                trackInfo[index].getTrackType();
                trackInfo[index].getTrackType();
                if (trackInfo[index].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackLabels.add(index - (subtitleTrackOffset - 1), "Track " + (index - (subtitleTrackOffset - 1)) + " - [" + trackInfo[index].getLanguage() + "]");
                    if (needsFirst) {
                        player.selectTrack(index);
                        needsFirst = false;
                        subtitleTrackIndex = index;

                    }
                }
                trackInfo[index].getTrackType();
                if (trackInfo[index].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
                    subtitleTrackOffset++;
            }

            // subtitleTrackIndex still 0 means no timed-text track was selected, so the cue text
            // view and the dialog button are hidden.
            if (subtitleTrackIndex != 0) {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);

            } else {
                subtitleTextView.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    public class SubtitleButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            showSubtitleTrackDialog();
        }
    }


    //methods

    public void scheduleProgressUpdate() {
        // Starts a ProgressUpdater chain after 100 ms; it does not remove a pending post first.
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * isShown is false when a bar or one of its ancestors is hidden or detached; when only one bar
     * is showing, both are made visible.
     */
    public void toggleControlsVisibility() {
        if (upperLayout.isShown() && bottomLayout.isShown()) {
            upperLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            return;
        }
        upperLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        upperLayout.invalidate();
        bottomLayout.invalidate();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list and does not check isAd, so
     * callers do the ad skipping. Resetting errorState limits PreviousButtonListener's extra step
     * to the press right after an error.
     */
    public final void playIndex(int i) {
        currentSourcePath = VideoListAdapter.videoItems.get(i).path;
        currentIndex = i;
        errorState = 1;
        currentVideoPath = currentSourcePath;
        videoView.setVideoURI(Uri.parse(currentSourcePath));
        progressBar.setProgress(0);
        progressBar.setMax(100);
        videoView.start();
        scheduleProgressUpdate();
        playPauseButton.setBackgroundResource(R.drawable.pause_1);

    }

    @SuppressLint("InlinedApi")
    public  void showSubtitleTrackDialog()

    {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle( "Subtitle track");

        String items[] = new String[subtitleTrackLabels.size()];
        subtitleTrackLabels.toArray(items);


        // Example with subtitleTrackOffset 2: player track 3 is checked at position 2, and picking
        // position 1 selects track 2. Picking position 0 sets subtitleTrackIndex to 1 and only
        // hides the text view, so reopening checks "Disable" again.
        builder.setSingleChoiceItems(items, subtitleTrackIndex- (subtitleTrackOffset - 1), new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {

                subtitleTrackIndex=(subtitleTrackOffset - 1) + which;

                if (which==0) {

                    subtitleTextView.setVisibility(View.GONE);
                }
                else  {
                    subtitleTextView.setVisibility(View.VISIBLE);

                    // trackPlayer is set by onInfo, and the button that opens this dialog is
                    // visible only when onInfo selected a track.
                    trackPlayer.selectTrack((subtitleTrackOffset - 1) + which);
                }




                dialog.dismiss();
            }
        });

        AlertDialog trackSelectionDialog = builder.create();


        // The service has no activity window token, so the dialog gets an overlay window type to
        // appear over other apps; from Android O apps may only use TYPE_APPLICATION_OVERLAY.
        trackSelectionDialog.getWindow().setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // A touch outside the dialog dismisses it without changing the track.
        trackSelectionDialog.setCanceledOnTouchOutside(true);
        trackSelectionDialog.show();


    }

    /**
     * In fullscreen it restores the windowed size, centred. Otherwise it cancels a pending entry
     * by restoring the buttons and ending a live watcher. updateViewLayout throws
     * IllegalArgumentException when popupView is not attached to the window manager, and that case
     * is ignored.
     */
    @SuppressLint("NewApi")
    public void toggleFullscreen() {
        if (isFullscreen) {
            isFullscreen = false;
            orientationHelper.exitFullscreen();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            // Same windowed widths as onPrepared: 150 dp for portrait videos, 260 dp otherwise,
            // with height following the ratio.
            if (videoHeight > videoWidth) {
                popupLayoutParams.x = 0;
                popupLayoutParams.y = 0;
                popupLayoutParams.gravity = Gravity.CENTER;
                popupLayoutParams.width = dpToPx(150);
                popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                } catch (IllegalArgumentException iae) {
                }
            } else {
                popupLayoutParams.x = 0;
                popupLayoutParams.y = 0;
                popupLayoutParams.gravity = Gravity.CENTER;
                popupLayoutParams.width = dpToPx(260);
                popupLayoutParams.height = (int) (popupLayoutParams.width / aspectRatio);
                videoView.setDimensions(popupLayoutParams.width, popupLayoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, popupLayoutParams);
                } catch (IllegalArgumentException iae) {
                }
            }
        } else {

            fullscreenButton.setClickable(true);
            openAppButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playPauseButton.setClickable(true);
            repeatButton.setClickable(true);
            volumeButton.setClickable(true);
            closeButton.setClickable(true);
            fullscreenButton.setAlpha(1f);
            openAppButton.setAlpha(1f);
            backwardButton.setAlpha(1f);
            forwardButton.setAlpha(1f);
            playPauseButton.setAlpha(1f);
            repeatButton.setAlpha(1f);
            volumeButton.setAlpha(1f);
            closeButton.setAlpha(1f);


            // Only a live watcher is stopped; its loop sees the cleared flag within about 100 ms
            // and ends.
            if (fullscreenThread != null)
            {
                if(fullscreenThread.isAlive())
                fullscreenLoopActive = false;
            }
        }
    }


    /**
     * Any repeatMode other than 0, 1 or 2 leaves the icon unchanged.
     */
    public final void updateRepeatIcon() {
        if (repeatMode == 0){
            repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        }
        else if (repeatMode == 1){
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        }
        else if (repeatMode == 2){
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }


    }

    /**
     * Replaces the extension: "/sdcard/Movies/clip.mp4" becomes "/sdcard/Movies/clip.srt". A path
     * with no dot makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public String getSubtitlePath(String videoPath) {
        String subtitlePath = videoPath.substring(0, videoPath.lastIndexOf("."));
        subtitlePath = subtitlePath + ".srt";
        return subtitlePath;

    }


    @SuppressLint("NewApi")
    public void setTimedTextListener(MediaPlayer mediaPlayer) {

        // A null TimedText is ignored, and one with no text clears the view, so the last cue does
        // not stay on screen.
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text != null) {


                    if (text.getText() != null) {
                        subtitleTextView.setText(text.getText());
                    } else {
                        subtitleTextView.setText("");
                    }
                }

            }
        });

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater so it does not move the thumb under the finger while dragging.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing again cancels any chain started during the drag, for example by a new load,
        // before seeking and starting a fresh one.
        progressHandler.removeCallbacks(progressUpdater);
        // timeFormatter turns the 0–100 bar value back into a position within the current
        // duration.
        videoView.seekTo(timeFormatter.progressToTimer(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Rounds to the nearest pixel: 150 dp at density 2.625 gives 393.75 + 0.5 = 394.25, so 394.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * "Cancel" is wired to the positive button and "Open Settings" to the negative one;
     * setCancelable(false) means only these buttons close the dialog.
     */
    public void showPermissionDialog(Context context, String title, CharSequence message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();


                    }
                });
        builder.setNegativeButton("Open Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();


                    }
                });
        builder.setCancelable(false);
        builder.show();


    }

    /**
     * Opens the system's draw-over-other-apps screen for this package; FLAG_ACTIVITY_NEW_TASK is
     * needed because the caller is a service.
     */
    public void openSettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
