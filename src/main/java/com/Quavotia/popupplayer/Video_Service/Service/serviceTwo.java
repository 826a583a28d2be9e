/*
 * Runs a floating video popup from a background service: it inflates a layout into an overlay
 * window, plays a video whose path comes from the gallery or main screen, and keeps the controls,
 * seek bar, subtitles and window size in step with it. onCreate sets up the window parameters,
 * builds and wires the views through initViews and adds the window. Each onStartCommand then
 * chooses the source and starts playback, and installs a prepared listener that sizes the window
 * from the video's aspect ratio. Next, previous, completion and error handlers all move through
 * the shared static list in VideoListAdapter, mostly through playIndex. Static fields such as
 * currentVideoPath, repeatMode and playMode carry state between this service and other screens,
 * while a 100 ms self-reposting task refreshes the time labels and seek bar.
 */
package com.Quavotia.popupplayer.Video_Service.Service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import app.popup.player.core.utils.DeviceUtils;
import app.popup.player.core.utils.ServiceEventListener;
import app.popup.player.core.utils.TimeUtils;
import app.popup.player.core.watcher.EventWatcher;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule.SubtitleView;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.VodView;

import java.util.ArrayList;

public class serviceTwo extends Service implements MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Read in onStartCommand's playMode 400 branch, where a true value copies the resume
     * preference into resumePlayback and is then cleared; the call listener acts on mediaPlayer
     * only while this is false.
     */
    public static Boolean resumeFlag = false;
    /**
     * Set to this service in onCreate and cleared to null when the popup closes or the last item
     * fails; FullscreenClickListener passes it to DeviceUtils.requestRotation.
     */
    public static Context activeService;
    /**
     * Path of the video now loaded. The volume button reloads it, and the prepared listeners
     * derive the .srt path from it; it is null after the popup closes.
     */
    public static String currentVideoPath;
    /**
     * Compared with 400 in initViews and onStartCommand, and with 300 in the call listener.
     * onStartCommand sets it to 3 after handling the 400 case, so only the first start command
     * after that value was set takes that path.
     */
    public static int playMode;
    /**
     * Cycled 0 to 1 to 2 by cycleRepeatMode. On completion, 2 advances through the list and wraps
     * to 0, 1 replays the same index, and any other value only shows the play icon.
     */
    public static int repeatMode;
    /**
     * Taken as currentIndex by initViews when playMode is 400.
     */
    public static int savedIndex;
    public static SettingsStore prefStore;
    /**
     * Position sought to in the playMode 400 path; when resumePlayback is set, it is first
     * overwritten with mediaPlayer's position.
     */
    public static int savedPosition;
    public Button appButton;
    public Button closeButton;
    public Button forwardButton;
    public Button fullscreenButton;
    public Button volumeButton;
    public Button playButton;
    public Button rewindButton;
    public Button repeatButton;
    public Button subtitleButton;
    public LinearLayout bottomLayout;
    /**
     * Read in the playMode 400 resume path and by the call listener when playMode is 300.
     */
    public MediaPlayer mediaPlayer;
    public RelativeLayout videoFrame;
    public RelativeLayout topLayout;
    public SeekBar seekBar;
    public SubtitleView subtitleOverlay;
    public TextView currentTimeView;
    public TextView maxTimeView;
    public TextView subtitleText;
    public VodView videoView;
    public WindowManager windowManager;
    public Runnable autoHideTask;
    public EventWatcher screenWatcher;
    public ScaleGestureDetector scaleDetector;
    public Intent galleryIntent;

    /**
     * screenWidth holds the long side and screenHeight the short side, as set in onCreate;
     * fullscreen sizing and drag clamping use them.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Video size from the last prepare. videoHeight > videoWidth picks the narrow 150 dp popup,
     * otherwise 260 dp is used.
     */
    public int videoHeight;
    /**
     * Width divided by height, so 1920x1080 gives about 1.778; every resize derives one side from
     * the other with it.
     */
    public float aspectRatio;
    public int videoWidth;

    /**
     * Player track index of the chosen timed-text track, 0 when none is chosen. The dialog's
     * checked row is this minus (trackOffset - 1), so track 2 with offset 2 checks row 1.
     */
    public int selectedTrack = 0;
    /**
     * Number of video and audio tracks counted by onInfo; subtracting (trackOffset - 1) turns a
     * player track index into a dialog row.
     */
    public int trackOffset = 0;

    /**
     * subtitleTrackEnabled covers tracks embedded in the video, and subtitleFileEnabled covers a
     * sibling .srt file read by subtitleOverlay.
     */
    public boolean subtitleTrackEnabled = false;
    public boolean subtitleFileEnabled = false;
    /**
     * Changed only by the volume button's PreparedListener, and reset to false on each start
     * command.
     */
    public boolean muted;
    /**
     * True from FullscreenEnterTask until toggleFullscreen leaves fullscreen; it chooses the
     * sizing branch in the prepared listener and the limits used while dragging.
     */
    public boolean fullscreen = false;
    /**
     * Set by the volume button so that the next prepare flips the mute state; that prepare clears
     * it again.
     */
    public boolean restoreVolume = false;

    /**
     * The "popup" value takes the path from GalleryActivity; any other value takes the path and
     * position from MainActivity.
     */
    public String mode = "";
    /**
     * Rows of the subtitle dialog. Row 0 is always "Disable" and the rest name timed-text tracks.
     */
    public ArrayList<String> trackNames = new ArrayList<String>();

    /**
     * volatile because the main thread writes it while OrientationWatcher reads it on its own
     * thread; without that the watcher could miss the change and keep polling.
     */
    public volatile Boolean running = true;
    /**
     * When true in the playMode 400 path, the window is added again and the old player's position
     * is saved before it is released.
     */
    public boolean resumePlayback = false;
    /**
     * 1 after playIndex and 2 after a playback error; only PreviousClickListener reads it.
     */
    public int playbackState = 1;
    public GalleryPreferences galleryPrefs;
    /**
     * Position of the current video in VideoListAdapter.videoItems; next, previous, completion and
     * error handling all step from it.
     */
    public int currentIndex = 0;
    /**
     * Created while the service is constructed on the main thread, so progressTask runs there and
     * may touch views.
     */
    public Handler uiHandler = new Handler();
    public GestureDetector gestureDetector;
    /**
     * The player whose tracks onInfo last listed; the dialog selects tracks on it.
     */
    public MediaPlayer trackPlayer;
    /**
     * Runs autoHideTask 20000 ms after a start command or the latest single tap.
     */
    public Handler hideHandler = new Handler();
    public View popupView;

    /**
     * Shared instance, so removeCallbacks on this field stops every pending copy of the refresh
     * task.
     */
    public Runnable progressTask = new ProgressUpdater();
    /**
     * Path last set by playIndex or ErrorListener, which reloads the same item from it.
     */
    public String currentPath = "";
    /**
     * Thread running OrientationWatcher while a rotation into fullscreen is pending.
     */
    public Thread fullscreenThread;
    /**
     * The one layout object for the overlay window. Resizing, dragging and fullscreen all change
     * it in place and take effect only through updateViewLayout.
     */
    public WindowManager.LayoutParams popupParams;
    public serviceTwo self;
    public ScreenController screenController;
    public TimeUtils timeFormatter;
    public CallStateListener callStateListener;
    /**
     * Kept so that the volume button's PreparedListener can run this listener first.
     */
    public MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set only when a call paused videoView, so that idle resumes only what the call paused.
     */
    public boolean callPaused = false;

    /**
     * Shows trackNames in a single-choice dialog. Row 0 hides the subtitle text; any other row
     * selects player track trackOffset - 1 + row, so with offset 2 row 1 selects track 2 and
     * stores selectedTrack 2.
     */
    public void showSubtitleTrackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] trackArray = new String[trackNames.size()];
        trackNames.toArray(trackArray);
        builder.setSingleChoiceItems(trackArray, selectedTrack - (trackOffset - 1), new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                selectedTrack = (which + trackOffset) - 1;
                if (which == 0) {
                    subtitleText.setVisibility(View.GONE);
                } else {
                    subtitleText.setVisibility(View.VISIBLE);
                    // trackPlayer is set by onInfo, which also makes the subtitle button visible
                    // once it has selected a text track.
                    trackPlayer.selectTrack(trackOffset - 1 + which);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // A service has no activity window to attach a dialog to. The window type must be set to
        // an overlay type before show(); from Android O apps may only use TYPE_APPLICATION_OVERLAY.
        dialog.getWindow().setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * When fullscreen, this re-centres the popup and sizes it to 150 dp wide for portrait video or
     * 260 dp for other video, with the height from aspectRatio. For example 260 dp at density 2
     * gives 520 px, and 520 / 1.778 gives a height of 292. When not fullscreen, the rotation is
     * still pending, so it re-enables the buttons FullscreenClickListener dimmed and stops the
     * orientation watcher.
     */
    @SuppressLint("NewApi")
    public void toggleFullscreen() {
        if (this.fullscreen) {

            this.fullscreen = false;
            screenController.exitFullscreen();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

            if (videoHeight > videoWidth) {


                this.popupParams.x = 0;
                this.popupParams.y = 0;

                this.popupParams.gravity = Gravity.CENTER;
                this.popupParams.width = dpToPx(150);
                this.popupParams.height = (int) (this.popupParams.width / aspectRatio);
                videoView.setDimensions(this.popupParams.width, this.popupParams.height);

                // updateViewLayout throws IllegalArgumentException when the view is not attached
                // to the window manager; it is ignored, so the fields still hold the new size.
                try {

                    windowManager.updateViewLayout(popupView, this.popupParams);
                } catch (IllegalArgumentException e) {
                }
            } else {
                this.popupParams.x = 0;
                this.popupParams.y = 0;

                this.popupParams.gravity = Gravity.CENTER;
                this.popupParams.width = dpToPx(260);
                this.popupParams.height = (int) (this.popupParams.width / aspectRatio);
                videoView.setDimensions(this.popupParams.width, this.popupParams.height);
                try {
                    windowManager.updateViewLayout(popupView, this.popupParams);
                } catch (IllegalArgumentException e) {
                }
            }
        } else {
            this.fullscreenButton.setClickable(true);
            this.appButton.setClickable(true);
            this.rewindButton.setClickable(true);
            this.forwardButton.setClickable(true);
            this.playButton.setClickable(true);
            this.repeatButton.setClickable(true);
            this.volumeButton.setClickable(true);
            this.closeButton.setClickable(true);
            this.fullscreenButton.setAlpha(1.0f);
            this.appButton.setAlpha(1.0f);
            this.rewindButton.setAlpha(1.0f);
            this.forwardButton.setAlpha(1.0f);
            this.playButton.setAlpha(1.0f);
            this.repeatButton.setAlpha(1.0f);
            this.volumeButton.setAlpha(1.0f);
            this.closeButton.setAlpha(1.0f);
            // Clearing running ends the watcher's loop at its next check.
            if (this.fullscreenThread != null && this.fullscreenThread.isAlive()) {
                this.running = false;
            }

        }
    }

    /**
     * Maps repeatMode 0, 1 and 2 to their icons; any other value leaves the current icon.
     */
    public final void updateRepeatIcon() {
        if (repeatMode == 0) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatMode == 1) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatMode == 2) {
            this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    /**
     * Hides both bars only when both are shown; if just one is shown, both become visible.
     */
    public void toggleControls() {
        if (topLayout.isShown() && bottomLayout.isShown()) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.invalidate();
            bottomLayout.invalidate();
        }
    }

    /**
     * The first refresh runs 100 ms later, and ProgressUpdater then reposts itself until
     * progressTask is removed from uiHandler.
     */
    public void scheduleProgressUpdate() {
        this.uiHandler.postDelayed(this.progressTask, 100);
    }

    public void onCreate() {
        super.onCreate();
        this.timeFormatter = new TimeUtils();
        activeService = this;
        // Assigned before initViews, which reads the resume and subtitle preferences from it.
        prefStore = SettingsStore.getInstance(this);
        this.galleryPrefs = GalleryPreferences.getInstance(this);
        // A local used only to read the display size; the field of the same name is set below.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Both branches leave screenWidth as the long side and
        // screenHeight as the short side. For example, a 1080x2340 portrait display gives
        // screenWidth 2340 and screenHeight 1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.screenWidth = windowManager.getDefaultDisplay().getWidth();
            this.screenHeight = windowManager.getDefaultDisplay().getHeight();
        } else {
            this.screenHeight = windowManager.getDefaultDisplay().getWidth();
            this.screenWidth = windowManager.getDefaultDisplay().getHeight();
        }
        screenController = new ScreenController(this);
        this.popupParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ERROR is an overlay type that draws above other apps; from Android O
        // apps may only use TYPE_APPLICATION_OVERLAY. The default constructor leaves width and
        // height at MATCH_PARENT, so the popup fills the screen until a prepared listener sizes it.
        this.popupParams.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Touches outside the popup go to the app beneath, and key input is never taken.
        this.popupParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // x and y are offsets from the screen centre. This is why
        // dragging clamps them to plus or minus half a screen.
        this.popupParams.gravity = Gravity.CENTER;
        // initViews adds the popup through this field, so it must be assigned before initViews
        // runs.
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        initViews();
        // Both listener and innerWatcher are set before startWatch is called; onDestroy stops the
        // watch.
        this.screenWatcher = new EventWatcher(this);
        this.screenWatcher.listener = new ServiceEventListener(this);
        this.screenWatcher.innerWatcher = this.screenWatcher.new InnerWatcher();
        this.screenWatcher.startWatch();
        // The popup's touch listener reads this field on each event, so creating it after
        // initViews is enough.
        this.gestureDetector = new GestureDetector(this, new TapListener(this));
        callStateListener = new CallStateListener();
        // The service may have no telephony manager, in which case call handling is skipped.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void onDestroy() {
        if (this.screenWatcher != null) {
            this.screenWatcher.stopWatch();
        }
        // The progress task reposts itself, the rotation wait polls and the call listener stays
        // registered, so all three end with the service.
        this.uiHandler.removeCallbacks(this.progressTask);
        this.running = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && this.callStateListener != null) {
            telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Only started with startService; binding returns no interface.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true for every info event. The track list is rebuilt only when subtitle tracks are
     * enabled and a different player reports.
     */
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The track list is built once for each player, so a choice made in the dialog survives
        // later info events such as buffering.
        if (this.subtitleTrackEnabled && this.trackPlayer != mp) {
            this.trackPlayer = mp;
            // trackOffset counts the
            // video and audio tracks, so a list index maps back to a player track index. For
            // example, tracks [video, audio, text] give offset 2, label "Track 1" at list index 2
            // - 1 = 1, and player track 2.
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            if (!this.trackNames.isEmpty()) {
                this.trackNames.clear();
            }
            // Starting from 0 means that if no timed-text track is found, the subtitle text and
            // button are hidden below.
            this.selectedTrack = 0;
            this.trackNames.add(0, "Disable");
            this.trackOffset = 0;
            int i = 0;
            int firstTrackPending = 1;
            // Lists the timed-text tracks and selects the first one found
            while (i < trackInfo.length) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    this.trackOffset++;
                }
                trackInfo[i].getTrackType();
                trackInfo[i].getTrackType();
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    this.trackNames.add(i - (this.trackOffset - 1), "Track " + (i - (this.trackOffset - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    if (firstTrackPending != 0) {
                        mp.selectTrack(i);
                        this.selectedTrack = i;
                        firstTrackPending = 0;
                    }
                }
                trackInfo[i].getTrackType();
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    this.trackOffset++;
                }
                i++;
            }
            if (this.selectedTrack != 0) {
                this.subtitleText.setVisibility(View.VISIBLE);
                this.subtitleButton.setVisibility(View.VISIBLE);
            } else {
                this.subtitleText.setVisibility(View.GONE);
                this.subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Each start command clears the subtitle overlay, reads the mode, schedules the 20 s
     * auto-hide, loads and starts the source chosen by playMode and mode, then installs the
     * prepared listener that sizes the window.
     */
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Detaching the old player stops it from driving the overlay while the next source loads.
        if (this.subtitleOverlay != null) {
            this.subtitleOverlay.setText("");
            this.subtitleOverlay.setVisibility(View.GONE);
            this.subtitleOverlay.setPlayer(null);
        }
        this.mode = intent.getStringExtra("mode");
        try {
            // autoHideTask is created in initViews, which runs from onCreate before any start
            // command.
            this.hideHandler.postDelayed(this.autoHideTask, 20000);
        } catch (Exception e) {
        }
        try {
            if (playMode == 400) {
                if (resumePlayback) {
                    try {
                        this.windowManager.addView(this.popupView, this.popupParams);
                    } catch (WindowManager.BadTokenException e2) {
                    }
                    // The old player's position is read before stop and release, because a
                    // released player can no longer be queried.
                    savedPosition = this.mediaPlayer.getCurrentPosition();
                    this.mediaPlayer.stop();
                    this.mediaPlayer.release();
                    if (this.muted) {
                        this.volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        this.muted = false;
                    }
                    // Leaving fullscreen first means the restored video starts at popup size.
                    if (this.fullscreen) {
                        toggleFullscreen();
                    }
                }
                this.videoView.setVideoURI(Uri.parse(currentVideoPath));
                this.videoView.seekTo(savedPosition);
                this.playButton.setBackgroundResource(R.drawable.pause_1);
                this.videoView.start();
                scheduleProgressUpdate();
            } else if (this.mode.equals("popup")) {
                currentVideoPath = GalleryActivity.outputName;
                this.videoView.setVideoURI(Uri.parse(currentVideoPath));
            } else {
                currentVideoPath = MainActivity.currentVideoPath;
                // The repeat mode comes from the intent extra "repeatCounter", with 0 as the
                // default.
                repeatMode = intent.getIntExtra("repeatCounter", 0);
                this.videoView.setVideoURI(Uri.parse(currentVideoPath));
            }
        } catch (Exception e3) {
        }
        try {
            // In the playMode 400 case playback already started above, so this step only copies
            // the resume preference once and sets playMode to 3 for later start commands.
            if (playMode == 400) {
                if (resumeFlag != null && resumeFlag.booleanValue()) {
                    this.resumePlayback = prefStore.isResumeEnabled();
                    resumeFlag = false;
                }
                playMode = 3;
            } else if (this.mode.equals("popup")) {
                this.videoView.start();

                // The bar works in percent, so its maximum is reset to 100 and its progress to 0
                // for the new video.
                this.seekBar.setProgress(0);
                this.seekBar.setMax(100);
                scheduleProgressUpdate();
            } else {
                // Continues from the position MainActivity's player had reached, so playback
                // carries on in the popup.
                this.videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                this.videoView.start();
                this.seekBar.setProgress(0);
                this.seekBar.setMax(100);
                scheduleProgressUpdate();
            }
        } catch (Exception e4) {
        }
        // The info listener is what onInfo uses to list subtitle tracks; it is attached only from
        // API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.videoView.setOnInfoListener(this);
        }
        // Videos prepared through this listener play with sound, so the popup is no longer muted.
        this.muted = false;
        // Stored in preparedListener as well, so the volume button's listener can call it.
        this.videoView.setOnPreparedListener(preparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (subtitleTrackEnabled) {
                    setupSubtitles(mp);
                }
                // The .srt path is derived from currentVideoPath. If no such file exists, the
                // overlay is hidden but still bound to the player with no source.
                if (subtitleFileEnabled && currentVideoPath != null) {
                    if (DeviceUtils.fileExists(getSubtitlePath(currentVideoPath))) {
                        subtitleOverlay.setVisibility(View.VISIBLE);
                        subtitleOverlay.setPlayer(mp);
                        subtitleOverlay.setSubtitleSource(getSubtitlePath(currentVideoPath), "application/x-subrip");
                    } else {
                        subtitleOverlay.setText("");
                        subtitleOverlay.setVisibility(View.GONE);
                        subtitleOverlay.setPlayer(mp);
                        subtitleOverlay.setSubtitleSource(null, "application/x-subrip");
                    }
                }
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                aspectRatio = ((float) videoWidth) / ((float) videoHeight);
                // Fits the height to screenHeight first and narrows only if the width overflows.
                // With a 2340x1080 screen, ratio 1.778 gives 1920x1080; ratio 2.4 gives 2592,
                // which is clamped to 2340 wide and 975 high.
                if (fullscreen) {
                    popupParams.x = 0;
                    popupParams.y = 0;
                    popupParams.gravity = Gravity.CENTER;
                    popupParams.height = screenHeight;
                    popupParams.width = (int) (popupParams.height * aspectRatio);
                    if (popupParams.width > screenWidth) {
                        popupParams.width = screenWidth;
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                    }

                    videoView.setDimensions(popupParams.width, popupParams.height);

                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);

                    windowManager.updateViewLayout(popupView, popupParams);

                } else if (videoHeight > videoWidth) {
                    popupParams.width = dpToPx(150);
                    popupParams.height = (int) (popupParams.width / aspectRatio);
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    windowManager.updateViewLayout(popupView, popupParams);
                } else {
                    popupParams.width = dpToPx(260);
                    popupParams.height = (int) (popupParams.width / aspectRatio);
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    windowManager.updateViewLayout(popupView, popupParams);
                }
                // Each prepare shows the volume icon and plays with sound, and the bars are shown
                // again for the new video.
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                mp.setVolume(100.0f, 100.0f);
                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
            }
        });
        updateRepeatIcon();
        // The system does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Nothing happens while the thumb moves; the seek is applied on release.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Stops the refresh task so it does not move the thumb while the user drags it.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.uiHandler.removeCallbacks(this.progressTask);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.uiHandler.removeCallbacks(this.progressTask);
        // progressToTimer turns the bar's progress, out of a maximum of 100, and the duration into
        // a seek position; refreshing then restarts.
        this.videoView.seekTo(this.timeFormatter.progressToTimer(seekBar.getProgress(), this.videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Steps 0 to 1 to 2 and back to 0; any other value is left unchanged.
     */
    public final void cycleRepeatMode() {
        if (repeatMode == 0) {
            repeatMode = 1;
        } else if (repeatMode == 1) {
            repeatMode = 2;
        } else {
            if (repeatMode == 2) {
                repeatMode = 0;
            }
        }
        Log.e("DefaultServ", "repeatCounter==" + repeatMode);
    }

    /**
     * Replaces everything from the last dot with ".srt", so "/videos/clip.mp4" becomes
     * "/videos/clip.srt". The path must contain a dot, or substring is given -1 and throws.
     */
    public String getSubtitlePath(String movieLocation) {
        return movieLocation.substring(0, movieLocation.lastIndexOf(".")) + ".srt";
    }

    @SuppressLint("NewApi")

    public void setupSubtitles(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text != null) {
                    if (text.getText() != null) {
                        subtitleText.setText(text.getText());
                    } else {
                        subtitleText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 150 dp at density 2.75 gives
     * 412.5 + 0.5, which is 413.
     */
    public int dpToPx(int dp) {
        return (int) ((((float) dp) * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Opens this package's overlay permission screen; FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity from a service.
     */
    public void openSettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The positive button is labelled "Cancel" and the negative one opens settings. The dialog
     * cannot be dismissed any other way.
     */
    public void showDialog(Context context, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogStyle));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                openSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Inflates the popup layout, looks up its views, wires every listener, chooses the list index
     * and subtitle settings by playMode, and adds the window as its last step.
     */
    public void initViews() {
        this.popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);
        this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
        this.videoView = (VodView) popupView.findViewById(R.id.videoView);
        this.seekBar = popupView.findViewById(R.id.mplayer_seekbar);
        this.currentTimeView = popupView.findViewById(R.id.mplayer_curpos);
        this.maxTimeView = popupView.findViewById(R.id.mplayer_maxpos);
        this.repeatButton = popupView.findViewById(R.id.suffle_btn);
        this.volumeButton = (Button) popupView.findViewById(R.id.popup_btn);
        this.playButton = (Button) popupView.findViewById(R.id.play_btn);
        this.bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        this.topLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        this.forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        this.rewindButton = (Button) popupView.findViewById(R.id.backword_btn);
        this.videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        this.subtitleOverlay = (SubtitleView) popupView.findViewById(R.id.subs_box);
        this.subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        this.subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);
        this.fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.seekBar.setProgress(0);
        this.seekBar.setMax(100);
        this.appButton = popupView.findViewById(R.id.app);
        long totalDuration = this.videoView.getDuration();
        this.currentTimeView.setText("" + this.timeFormatter.formatTime(this.videoView.getCurrentPosition()));
        this.maxTimeView.setText("" + this.timeFormatter.formatTime(totalDuration));
        this.windowManager.getDefaultDisplay().getWidth();
        this.windowManager.getDefaultDisplay().getHeight();
        this.autoHideTask = new ControlsHideTask();
        // The playMode 400 path restores savedIndex with both subtitle sources off. Otherwise the
        // preferences and the adapter's selected position are used.
        if (playMode == 400) {
            this.currentIndex = savedIndex;
            this.subtitleFileEnabled = false;
            this.subtitleTrackEnabled = false;
        } else {
            this.resumePlayback = prefStore.isResumeEnabled();
            this.subtitleFileEnabled = prefStore.isSubtitleFileEnabled();
            this.currentIndex = VideoListAdapter.selectedPosition;
            this.subtitleTrackEnabled = prefStore.isSubtitleTrackEnabled();
        }
        // Only the embedded-subtitle views are hidden or shown by onInfo; the file overlay is
        // shown here as soon as its preference is on.
        if (this.subtitleFileEnabled) {
            this.subtitleOverlay.setVisibility(View.VISIBLE);
        }
        this.fullscreenButton.setOnClickListener(new FullscreenClickListener());
        this.appButton.setOnClickListener(new PopupClickListener());
        this.videoView.setOnErrorListener(new ErrorListener());
        this.forwardButton.setOnClickListener(new NextClickListener());
        this.rewindButton.setOnClickListener(new PreviousClickListener());
        this.repeatButton.setOnClickListener(new RepeatClickListener());
        this.subtitleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showSubtitleTrackDialog();
            }
        });
        // With repeatMode 2, the next item is played unless its isAd flag is set, in which case
        // the one after it is played. With five items and currentIndex 2 and item 3 flagged, item
        // 4 plays. At currentIndex 3 with item 4 flagged, playback wraps to 0.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                if (repeatMode == 2) {
                    if (currentIndex < VideoListAdapter.videoItems.size() - 1) {

                        Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(currentIndex + 1).isAd + "and position==" + (currentIndex) + 1);
                        if (!VideoListAdapter.videoItems.get(currentIndex + 1).isAd) {
                            playIndex(currentIndex + 1);
                        } else if (currentIndex < VideoListAdapter.videoItems.size() - 2) {
                            playIndex(currentIndex + 2);
                        } else {
                            playIndex(0);
                        }
                    } else {
                        playIndex(0);
                    }
                } else if (repeatMode == 1) {
                    // Replaying goes through playIndex, which loads the same path again from the
                    // start.
                    playIndex(currentIndex);
                } else {
                    playButton.setBackgroundResource(R.drawable.play);
                }
            }
        });
        // The mute toggle reaches the player only in onPrepared, so the current video is reloaded
        // at its current position to get a fresh prepare.
        this.volumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                restoreVolume = true;
                try {
                    int currentlyPlayedPosition = videoView.getCurrentPosition();
                    Uri videoUri = Uri.parse(currentVideoPath);
                    if (subtitleOverlay != null) {
                        subtitleOverlay.setPlayer(null);
                    }

                    videoView.setVideoURI(videoUri);
                    videoView.seekTo(currentlyPlayedPosition);
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                } catch (Exception e) {
                }
                // This replaces the prepared listener from onStartCommand until the next start
                // command. It runs that one first, so later videos still get track setup and
                // resizing, then applies the mute.
                videoView.setOnPreparedListener(new PreparedListener());
            }

            // Runs the start command's listener, which sets full volume and the volume icon, and
            // then decides the final volume. With restoreVolume set and muted false, the result is
            // volume 0, the mute icon and muted true; without restoreVolume the current mute state
            // is applied again.
            public class PreparedListener implements MediaPlayer.OnPreparedListener {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparedListener.onPrepared(mp);
                    if (subtitleFileEnabled) {
                        if (currentVideoPath != null) {
                            if (DeviceUtils.fileExists(getSubtitlePath(currentVideoPath))) {
                                subtitleOverlay.setVisibility(View.VISIBLE);
                                subtitleOverlay.setPlayer(mp);
                                subtitleOverlay.setSubtitleSource(getSubtitlePath(currentVideoPath), "application/x-subrip");
                            } else {
                                subtitleOverlay.setText("");
                                subtitleOverlay.setVisibility(View.GONE);
                                subtitleOverlay.setPlayer(mp);
                                subtitleOverlay.setSubtitleSource(null, "application/x-subrip");
                            }
                        }
                    }
                    if (restoreVolume) {
                        restoreVolume = false;
                        if (muted) {
                            volumeButton.setBackgroundResource(R.drawable.volume_icon);
                            mp.setVolume(100f, 100f);
                            muted = false;
                        } else {
                            mp.setVolume(0.0f, 0.0f);
                            volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                            muted = true;
                        }
                    } else if (muted) {
                        mp.setVolume(0.0f, 0.0f);
                        volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                    } else {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        mp.setVolume(100f, 100f);
                    }
                }
            }
        });
        // The icon always shows the next action, so pausing shows play and starting shows pause.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    return;
                }
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
            }
        });
        this.closeButton = (Button) popupView.findViewById(R.id.cross);
        // Cancels the auto-hide, leaves fullscreen, detaches the overlay, updates
        // GalleryActivity's static state, removes the window and stops the service. All steps
        // share one try, so an exception at any step skips the steps after it.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideHandler.removeCallbacks(autoHideTask);
                try {
                    if (fullscreen) {
                        screenController.exitFullscreen();
                    }
                    if (subtitleOverlay != null) {
                        subtitleOverlay.setPlayer(null);
                    }
                    GalleryActivity.serviceTwoFree = true;
                    currentVideoPath = null;
                    GalleryActivity.serviceTwoMarker = 4;
                    GalleryActivity.popupCount--;
                    windowManager.removeView(popupView);
                    activeService = null;
                    stopSelf();
                } catch (Exception e2) {

                }

            }
        });
        // Sets GalleryActivity's serviceOneFree and serviceTwoFree to false and serviceThreeFree
        // to true each time the views are built. Closing, or an error on the last item, sets
        // serviceTwoFree back to true.
        GalleryActivity.serviceOneFree = false;
        GalleryActivity.serviceTwoFree = false;
        GalleryActivity.serviceThreeFree = true;
        // Every event is fed to the pinch and tap detectors before the drag handling, so one touch
        // stream serves resizing, tapping and moving.
        this.popupView.setOnTouchListener(new View.OnTouchListener() {
            private WindowManager.LayoutParams params;
            private double startX;
            private double startY;
            private double startRawX;
            private double startRawY;

            {
                // params is the same object as popupParams, so a drag moves the same window that
                // resizes act on.
                this.params = popupParams;
            }

            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    // The new position is the start offset plus
                    // the finger's raw travel. For example, start x 0 with raw x going from 100 to
                    // 160 gives x = 60.
                    case MotionEvent.ACTION_DOWN:
                        this.startX = (double) this.params.x;
                        this.startY = (double) this.params.y;
                        this.startRawX = (double) event.getRawX();
                        this.startRawY = (double) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        this.params.x = (int) ((this.startX + ((double) event.getRawX())) - this.startRawX);
                        this.params.y = (int) ((this.startY + ((double) event.getRawY())) - this.startRawY);
                        // Keeps the popup within half a screen of the centre
                        if (fullscreen) {
                            if (this.params.y > screenHeight / 2) {
                                this.params.y = screenHeight / 2;
                            }
                            if (this.params.y < (-screenHeight) / 2) {
                                this.params.y = (-screenHeight) / 2;
                            }
                            if (this.params.x > screenWidth / 2) {
                                this.params.x = screenWidth / 2;
                            }
                            if (this.params.x < (-screenWidth) / 2) {
                                this.params.x = (-screenWidth) / 2;
                            }

                        } else {
                            if (this.params.y > screenWidth / 2) {
                                this.params.y = screenWidth / 2;
                            }
                            if (this.params.y < (-screenWidth) / 2) {
                                this.params.y = (-screenWidth) / 2;
                            }
                            if (this.params.x > screenHeight / 2) {
                                this.params.x = screenHeight / 2;
                            }
                            if (this.params.x < (-screenHeight) / 2) {
                                this.params.x = (-screenHeight) / 2;
                            }

                        }
                        // The window is moved on every move event, so it follows the finger
                        // without waiting for release.
                        windowManager.updateViewLayout(popupView, this.params);
                        break;
                }
                return false;
            }
        });
        try {
            // If adding the window fails, the error is dropped and no popup appears.
            this.windowManager.addView(this.popupView, this.popupParams);
        } catch (Exception e2) {
        }

    }

    /**
     * Only ever hides the bars, because it acts only when both are shown.
     */
    public class ControlsHideTask implements Runnable {
        public void run() {
            if (topLayout.isShown() && bottomLayout.isShown()) {
                toggleControls();
            }
        }
    }

    public class TapListener extends GestureDetector.SimpleOnGestureListener {

        public TapListener(serviceTwo service) {

        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        /**
         * A single tap restarts the 20 s auto-hide timer and then shows or hides the bars.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            hideHandler.removeCallbacks(autoHideTask);
            hideHandler.postDelayed(autoHideTask, 20000);
            toggleControls();
            return true;
        }
    }

    /**
     * Hides the bars and the subtitle overlay, then plays the next item. An item whose isAd flag
     * is set is skipped, and playback wraps to index 0 with a toast; with four items and
     * currentIndex 3, index 0 plays.
     */
    public class NextClickListener implements View.OnClickListener {
        public void onClick(View view) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleOverlay != null) {
                subtitleOverlay.setText("");
                subtitleOverlay.setVisibility(View.GONE);
                subtitleOverlay.setPlayer(null);
            }
            if (currentIndex < VideoListAdapter.videoItems.size() - 1) {
                Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(currentIndex + 1).isAd + "and position==" + (currentIndex) + 1);
                if (!VideoListAdapter.videoItems.get(currentIndex + 1).isAd) {
                    playIndex(currentIndex + 1);
                } else if (currentIndex < VideoListAdapter.videoItems.size() - 2) {
                    playIndex(currentIndex + 2);
                } else {
                    Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
                    playIndex(0);
                }
            } else {
                Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_SHORT).show();
                playIndex(0);
            }

        }
    }

    /**
     * Hides the bars and the subtitle overlay, then plays the previous item, skipping one whose
     * isAd flag is set. At index 0 or below it wraps to the last item, or to the one before it if
     * the last is flagged.
     */
    public class PreviousClickListener implements View.OnClickListener {
        public void onClick(View view) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleOverlay != null) {
                subtitleOverlay.setText("");
                subtitleOverlay.setVisibility(View.GONE);
                subtitleOverlay.setPlayer(null);
            }
            // playbackState becomes 2 in ErrorListener, and playIndex resets it. After an error,
            // and until another video is chosen, a press steps back one extra position before
            // choosing.
            if (playbackState == 2) {
                currentIndex--;
            }
            if (currentIndex <= 0) {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
                if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size() - 1).isAd) {
                    playIndex(VideoListAdapter.videoItems.size() - 2);
                } else {
                    playIndex(VideoListAdapter.videoItems.size() - 1);
                }
            } else if (!VideoListAdapter.videoItems.get(currentIndex - 1).isAd) {
                // With currentIndex 2 and item 1 flagged, the branch below plays item 0; with
                // currentIndex 1 and item 0 flagged, playback wraps to the end.
                playIndex(currentIndex - 1);
            } else if (currentIndex > 1) {
                playIndex(currentIndex - 2);
            } else {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
                if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size() - 1).isAd) {
                    playIndex(VideoListAdapter.videoItems.size() - 2);
                } else {
                    playIndex(VideoListAdapter.videoItems.size() - 1);
                }
            }
        }
    }

    /**
     * index must lie within videoItems. This sets every field that other handlers step from,
     * clears the error state, loads the path, resets the bar and starts playback with refreshing.
     */
    public final void playIndex(int index) {
        currentPath = VideoListAdapter.videoItems.get(index).path;
        currentIndex = index;
        playbackState = 1;
        Uri videoUri = Uri.parse(currentPath);
        currentVideoPath = currentPath;
        videoView.setVideoURI(videoUri);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        videoView.start();
        scheduleProgressUpdate();
        playButton.setBackgroundResource(R.drawable.pause_1);
    }

    public class RepeatClickListener implements View.OnClickListener {
        public void onClick(View v) {
            cycleRepeatMode();
            updateRepeatIcon();
        }
    }

    /**
     * Every 100 ms this reads the duration and position, writes both labels and sets the bar to
     * the position as a percentage. It reposts itself unconditionally, so only removeCallbacks on
     * progressTask ends it.
     */
    public class ProgressUpdater implements Runnable {
        public void run() {
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            maxTimeView.setText("" + timeFormatter.formatTime(totalDuration));
            currentTimeView.setText("" + timeFormatter.formatTime(currentDuration));
            seekBar.setProgress(timeFormatter.getProgressPercentage(currentDuration, totalDuration));
            uiHandler.postDelayed(this, 100);
        }
    }

    /**
     * Opens the gallery in a new task with the stored flag and input type plus a "fullscreenmode"
     * extra. Below API 23 the overlay permission is granted at install; from API 23,
     * canDrawOverlays is checked first and a settings dialog is shown if it fails.
     */
    public class PopupClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                // service context.
                galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                galleryIntent.putExtra("flag", galleryPrefs.getFlag());
                galleryIntent.putExtra("inputType", galleryPrefs.getInputType());
                galleryIntent.putExtra("fullscreenmode", "popumode");
                startActivity(galleryIntent);
            } else if (Settings.canDrawOverlays(getApplicationContext())) {
                galleryIntent = new Intent(getApplicationContext(), GalleryActivity.class);
                galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                galleryIntent.putExtra("flag", galleryPrefs.getFlag());
                galleryIntent.putExtra("inputType", galleryPrefs.getInputType());
                galleryIntent.putExtra("fullscreenmode", "popumode");
                startActivity(galleryIntent);
            } else {
                showDialog(serviceTwo.this, "Permission needed", getString(R.string.System_permission_dialog_message));
            }
        }
    }

    /**
     * Returning true marks the error as handled, so the completion listener is not called for it.
     */
    public class ErrorListener implements MediaPlayer.OnErrorListener {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playbackState = 2;
            // When videoHeight is 1080, the same item is reloaded once. Otherwise playback moves to
            // the next item, without the ad check the next button does.
            if (videoHeight == 1080) {
                // Clearing videoHeight makes a second error on the same item move on, unless a
                // later prepare has set it back to 1080.
                videoHeight = 0;
                try {
                    currentPath = currentPath = VideoListAdapter.videoItems.get(currentIndex).path;
                    Uri videoUri = Uri.parse(currentPath);
                    currentVideoPath = currentPath;
                    videoView.setVideoURI(videoUri);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    videoView.start();
                    scheduleProgressUpdate();
                } catch (Exception e) {
                }
            } else if (currentIndex < VideoListAdapter.videoItems.size() - 1) {
                try {
                    currentPath = currentPath = VideoListAdapter.videoItems.get(currentIndex + 1).path;
                    currentIndex++;
                    Uri videoUri = Uri.parse(currentPath);
                    currentVideoPath = currentPath;
                    videoView.setVideoURI(videoUri);
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    videoView.start();
                    scheduleProgressUpdate();
                } catch (Exception e2) {
                }
            } else {
                // An error on the last item closes the popup with the same bookkeeping as the
                // close button.
                currentVideoPath = null;
                GalleryActivity.serviceTwoFree = true;
                GalleryActivity.serviceTwoMarker = 4;
                GalleryActivity.popupCount--;
                stopSelf();
                activeService = null;
                windowManager.removeView(popupView);
            }
            return true;
        }
    }

    /**
     * Idle restarts the popup video if the call
     * paused it.
     */
    public class CallStateListener extends PhoneStateListener {
        /**
         * Ringing and off-hook pause playback, and idle resumes it. When playMode is 300, these
         * calls go to mediaPlayer and only while resumeFlag is false; otherwise they go to
         * videoView, tracked through callPaused.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (playMode == 300) {
                    if (resumeFlag != null && !resumeFlag.booleanValue() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } else if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play);
                    callPaused = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (playMode != 300) {
                    if (callPaused) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.pause_1);
                    }
                    callPaused = false;
                } else if (resumeFlag != null && !resumeFlag.booleanValue() && mediaPlayer != null) {
                    // In this mode idle starts mediaPlayer whether or not the call paused it.
                    mediaPlayer.start();
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (playMode == 300) {
                    if (resumeFlag != null && !resumeFlag.booleanValue() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } else if (videoView != null && videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    callPaused = true;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * A tap while fullscreen leaves it. Otherwise it asks for rotation, dims and disables the
     * buttons, and starts a thread that waits for landscape before entering fullscreen.
     */
    public class FullscreenClickListener implements View.OnClickListener {

        @SuppressLint("NewApi")
        public void onClick(View view) {
            if (fullscreen) {
                toggleFullscreen();
                return;
            }
            DeviceUtils.requestRotation(activeService);
            Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
            serviceTwo.this.fullscreenButton.setClickable(false);
            serviceTwo.this.appButton.setClickable(false);
            serviceTwo.this.rewindButton.setClickable(false);
            serviceTwo.this.forwardButton.setClickable(false);
            serviceTwo.this.playButton.setClickable(false);
            serviceTwo.this.repeatButton.setClickable(false);
            serviceTwo.this.volumeButton.setClickable(false);
            serviceTwo.this.closeButton.setClickable(false);
            serviceTwo.this.fullscreenButton.setAlpha(0.5f);
            serviceTwo.this.appButton.setAlpha(0.5f);
            serviceTwo.this.rewindButton.setAlpha(0.5f);
            serviceTwo.this.forwardButton.setAlpha(0.5f);
            serviceTwo.this.playButton.setAlpha(0.5f);
            serviceTwo.this.repeatButton.setAlpha(0.5f);
            serviceTwo.this.volumeButton.setAlpha(0.5f);
            serviceTwo.this.closeButton.setAlpha(0.5f);
            // running is set before the thread starts, so its loop runs at least once.
            running = true;
            fullscreenThread = new Thread(new OrientationWatcher());
            fullscreenThread.start();
        }

        /**
         * Polls every 100 ms on a background thread. Once the device leaves portrait, fullscreen
         * is applied on the main thread, where views may be touched. The loop also ends when
         * running is cleared by toggleFullscreen or onDestroy.
         */
        public class OrientationWatcher implements Runnable {
            // Polls until the device is no longer in portrait, then enters fullscreen on the main thread
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop carries on and checks the
                        // orientation.
                        e.printStackTrace();
                    }
                    if (!DeviceUtils.isPortrait(getApplicationContext())) {
                        new Handler(Looper.getMainLooper()).post(new FullscreenEnterTask());
                        running = false;
                        return;
                    }
                }
            }

            /**
             * Sizes the window like the prepared listener's fullscreen branch, fitting
             * screenHeight first and clamping the width to screenWidth, then restores the buttons
             * dimmed while the rotation was pending.
             */
            public class FullscreenEnterTask implements Runnable {
                public void run() {
                    fullscreen = true;
                    screenController.enterFullscreen();
                    videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                    popupParams.x = 0;
                    popupParams.y = 0;
                    popupParams.gravity = Gravity.CENTER;
                    popupParams.height = screenHeight;
                    popupParams.width = (int) (popupParams.height * aspectRatio);
                    if (popupParams.width > screenWidth) {
                        popupParams.width = screenWidth;
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                    }

                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, popupParams);
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    serviceTwo.this.fullscreenButton.setClickable(true);
                    serviceTwo.this.appButton.setClickable(true);
                    serviceTwo.this.rewindButton.setClickable(true);
                    serviceTwo.this.forwardButton.setClickable(true);
                    serviceTwo.this.playButton.setClickable(true);
                    serviceTwo.this.repeatButton.setClickable(true);
                    serviceTwo.this.volumeButton.setClickable(true);
                    serviceTwo.this.closeButton.setClickable(true);
                    serviceTwo.this.fullscreenButton.setAlpha(1.0f);
                    serviceTwo.this.appButton.setAlpha(1.0f);
                    serviceTwo.this.rewindButton.setAlpha(1.0f);
                    serviceTwo.this.forwardButton.setAlpha(1.0f);
                    serviceTwo.this.playButton.setAlpha(1.0f);
                    serviceTwo.this.repeatButton.setAlpha(1.0f);
                    serviceTwo.this.volumeButton.setAlpha(1.0f);
                    serviceTwo.this.closeButton.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * scaleWidth and scaleHeight start at the video view's size and are multiplied by each step's
     * factor. A step is applied only while the width is above the 150 or 260 dp floor and the
     * height is below screenWidth, the long side; 520x292 with factor 1.1 becomes 572x321.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public int scaleHeight;
        public int scaleWidth;

        public boolean onScale(ScaleGestureDetector detector) {
            // Each step truncates to int, so many small steps lose a few pixels between them.
            this.scaleWidth = (int) (((float) this.scaleWidth) * detector.getScaleFactor());
            this.scaleHeight = (int) (((float) this.scaleHeight) * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                if (this.scaleWidth > dpToPx(150) && this.scaleHeight < screenWidth) {
                    serviceTwo.this.popupParams.width = this.scaleWidth;
                    popupParams.height = this.scaleHeight;
                    videoView.setDimensions(popupParams.width, popupParams.height);
                    // The frame gets the same size as the video view, so the controls laid out
                    // inside it follow the new size.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(serviceTwo.this.popupParams.width, serviceTwo.this.popupParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, popupParams);
                }
            } else if (this.scaleWidth > dpToPx(260) && this.scaleHeight < screenWidth) {
                serviceTwo.this.popupParams.width = this.scaleWidth;
                popupParams.height = this.scaleHeight;
                videoView.setDimensions(popupParams.width, popupParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(serviceTwo.this.popupParams.width, serviceTwo.this.popupParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, popupParams);
            }
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {

            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            // Starting from the view's current size lets each pinch continue from where the last
            // one ended.
            this.scaleWidth = videoView.getWidth();
            this.scaleHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }


        public ScaleListener(serviceTwo service) {

        }
    }
}
