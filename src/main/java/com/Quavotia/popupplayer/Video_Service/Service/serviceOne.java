/*
 * Runs a video player in a floating overlay window owned by a Service, with drag, pinch resize,
 * fullscreen, repeat, mute, subtitle and playlist controls. onCreate measures the screen, builds
 * the overlay window parameters and calls setupPopupView, which inflates the popup, wires every
 * control and adds it to the WindowManager. onStartCommand then loads the video chosen by the
 * "mode" extra and installs the prepared listener that sizes the window to the video's aspect
 * ratio. Next, previous, completion and error all step through VideoListAdapter.videoItems via
 * playVideoAt, and a self-reposting runnable refreshes the progress bar every 100 ms. Much state
 * is static and shared with GalleryActivity, MainActivity and VideoListAdapter, including the
 * current path, repeat mode, playbackState and the slot flags the close path releases.
 */
package com.Quavotia.popupplayer.Video_Service.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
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
import app.popup.player.core.utils.DeviceUtils;
import app.popup.player.core.utils.TimeUtils;
import app.popup.player.core.watcher.EventWatcher;
import base.app.player.core.util.PlayerCallback;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule.SubtitleView;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.MainActivity;
import com.Quavotia.popupplayer.Video_Service.PlayerService.VodView;

import java.util.ArrayList;

public class serviceOne extends Service implements
        MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {

    /**
     * MediaPlayer track index of the subtitle track in use, not a position in the dialog list; 0
     * means none was chosen. The dialog converts between the two with trackOffset.
     */
    public int selectedTrack = 0;
    /**
     * Read from preferences in setupPopupView unless playbackState is 250. It gates the track
     * listing in onInfo and the timed-text listener set on prepare.
     */
    public boolean subtitleTrackEnabled = false;
    /**
     * When true, each prepare looks for a .srt file next to the video, built by getSubtitlePath,
     * and hands it to subtitleView.
     */
    public boolean subtitleFileEnabled = false;
    /**
     * Static handle set in onCreate and cleared when the popup closes or runs out of videos;
     * FullscreenListener passes it to DeviceUtils.requestRotation.
     */
    public static Context serviceInstance;
    public EventWatcher screenWatcher;
    public GalleryPreferences preferences;
    public View popupView;
    public WindowManager.LayoutParams windowParams;
    public WindowManager windowManager;
    public RelativeLayout videoFrame;
    public VodView videoView;
    public LinearLayout bottomLayout;
    public Button forwardButton;
    public Button rewindButton;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public SeekBar progressBar;
    public TextView currentTimeText;
    public TextView maxTimeText;
    public TextView subtitleText;
    public RelativeLayout topLayout;
    public Button closeButton;
    public Button playButton;
    /**
     * True while the popup plays silently. Only the volume button's prepare listener sets it to
     * true; onStartCommand and the playbackState 250 path reset it to false.
     */
    public boolean muted;
    public boolean resumePlayback = false;
    /**
     * Position in VideoListAdapter.videoItems of the video now playing. Next, previous, completion
     * and error all compute their target from it, and playVideoAt updates it.
     */
    public int videoIndex = 0;
    /**
     * A Handler made with no looper binds to the thread that constructs it, which for a Service is
     * the main thread, so ProgressUpdater touches the views on the UI thread.
     */
    public Handler progressHandler = new Handler();
    public SubtitleView subtitleView;
    public String mode = "";
    /**
     * Set to 1 by playVideoAt and to 2 by ErrorListener. PreviousListener steps back one extra
     * place while it is 2.
     */
    public int errorState = 1;
    /**
     * True while the popup fills the screen. The prepared listener, the drag clamps and
     * toggleFullscreen all branch on it.
     */
    public boolean isFullscreen = false;
    public Button fullscreenButton;
    public Button repeatButton;
    public Button volumeButton;
    public Button appButton;
    /**
     * The thread running CheckRunnable, kept so toggleFullscreen can tell whether a rotation check
     * is still pending.
     */
    public Thread fullscreenThread;
    /**
     * Both are stored in landscape terms whatever the orientation at creation, so on a phone
     * screenWidth holds the longer side. For example, a portrait display of 1080 x 2340 gives
     * screenWidth 2340 and screenHeight 1080.
     */
    public int screenHeight, screenWidth;
    public String currentVideoUri = "";
    public Button subtitleButton;
    /**
     * Volatile because CheckRunnable reads it on its own thread while the main thread clears it in
     * onDestroy and toggleFullscreen; the loop exits within one 100 ms sleep after it turns false.
     */
    public volatile Boolean keepChecking = true;
    public TimeUtils timeFormatter;
    /**
     * Set from the player on each prepare. Both sizes are static, so their values outlive this
     * instance, and ErrorListener reads the height to decide whether to retry.
     */
    public static int videoWidth;
    public static int videoHeight;
    /**
     * Width divided by height of the prepared video, used to derive one window side from the
     * other; 1920 x 1080 gives about 1.778.
     */
    public float aspectRatio;
    /**
     * Static path of the video now loaded. onStartCommand fills it from GalleryActivity or
     * MainActivity, playVideoAt and ErrorListener overwrite it, and closing sets it to null.
     */
    public static String currentVideoPath;
    public Handler hideHandler = new Handler();
    /**
     * Static mode switch read by onStartCommand, setupPopupView and the call listener. 250 takes
     * over from mediaPlayer, 100 sends call handling to mediaPlayer, and onStartCommand moves 250
     * to 3 so later starts take the normal path.
     */
    public static int playbackState;
    public Runnable autoHideTask;
    public Runnable progressUpdater = new ProgressUpdater();
    /**
     * Set by the volume button just before it reloads the video, so the next prepare flips the
     * mute state once; any other prepare only reapplies the current state.
     */
    public boolean restoreVolume = false;
    /**
     * Static Boolean that may be null; every reader checks for null before unboxing.
     */
    public static Boolean resumeRequested = false;
    /**
     * Position taken from mediaPlayer before it is released, used once to seek the popup and then
     * reset to 0.
     */
    public static int savedPosition;
    public static SettingsStore popupPrefs;
    public static int startIndex;
    /**
     * After the onInfo scan, the number of audio and video tracks seen. Subtracting trackOffset -
     * 1 turns a player track index into a dialog position, and adding it turns a position back
     * into an index.
     */
    public int trackOffset = 0;
    /**
     * Dialog entries, with "Disable" always at position 0 and one "Track n - [language]" entry for
     * each timed-text track.
     */
    public ArrayList<String> trackLabels = new ArrayList<String>();
    /**
     * A player this class never creates. It is stopped and released when playbackState is 250, and
     * paused or started by the call listener when playbackState is 100.
     */
    public android.media.MediaPlayer mediaPlayer;
    public Intent galleryIntent;
    /**
     * The player whose tracks onInfo last listed. The subtitle dialog selects tracks on it, and
     * comparing against it keeps the list from being rebuilt for the same player.
     */
    public android.media.MediaPlayer activePlayer;
    public ScreenController screenController;
    public CallStateListener phoneStateListener;
    /**
     * Kept in a field so the volume button's replacement listener can run it first on every later
     * prepare.
     */
    public MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set only when the call listener paused the popup, so going idle after a call restarts only a
     * video the call stopped, not one the user paused.
     */
    public boolean callPaused = false;
    /**
     * Static cycle of 0, 1 and 2. On completion, 0 stops and shows the play icon, 1 replays the
     * same index, and 2 moves down the list and wraps to the first item.
     */
    public static int repeatMode;



    /**
     * Left empty; a seek is applied only once the thumb is released, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater so its 100 ms refresh does not pull the thumb back while the user
        // drags.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removes any queued run again so scheduleProgressUpdate below leaves exactly one chain of
        // updates; a second chain would double the refresh rate.
        progressHandler.removeCallbacks(progressUpdater);
        int progress = seekBar.getProgress();
        // Every place that sets the bar gives it a max of 100, so progress runs 0 to 100;
        // progressToTimer combines it with the duration into the position passed to seekTo.
        videoView.seekTo(timeFormatter.progressToTimer(progress,
                videoView.getDuration()));
        scheduleProgressUpdate();
    }

    public void scheduleProgressUpdate() {
        // Posts one run after 100 ms. ProgressUpdater then reposts itself, so each call starts a
        // chain that lasts until removeCallbacks.
        progressHandler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onCreate() {
        // The order below matters: timeFormatter, popupPrefs, windowParams and windowManager must
        // all exist before setupPopupView, which formats times, reads preferences and adds the
        // view to the window manager.
        super.onCreate();
        timeFormatter = new TimeUtils();
        serviceInstance =serviceOne.this;

        popupPrefs = SettingsStore.getInstance(this);
        preferences = GalleryPreferences.getInstance(this);
        int width, height;
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // The two branches read the same display size but store it differently, so screenWidth and
        // screenHeight keep landscape meaning. In portrait, 1080 x 2340 is stored as screenWidth
        // 2340 and screenHeight 1080.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
            screenWidth = width;
            screenHeight = height;
        } else {
            width = wm.getDefaultDisplay().getWidth();
            height = wm.getDefaultDisplay().getHeight();
            screenWidth = height;
            screenHeight = width;
        }


        screenController = new ScreenController(this);

        // Before Android O the overlay uses TYPE_PHONE; from O apps may only use
        // TYPE_APPLICATION_OVERLAY for such windows. Both variants are otherwise identical.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // NOT_FOCUSABLE leaves key input to the app underneath, NOT_TOUCH_MODAL passes touches
            // outside the popup through, and LAYOUT_NO_LIMITS lets a drag push the window past the
            // screen edge.
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Top-left gravity with x and y at 0 places the popup in the top-left corner until a
            // drag or prepare moves it.
            windowParams.gravity = Gravity.START | Gravity.TOP;
            windowParams.x = 0;
            windowParams.y = 0;
        }else{
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            windowParams.gravity = Gravity.START | Gravity.TOP;
            windowParams.x = 0;
            windowParams.y = 0;}

        // The display measured above came from the service context; this manager, from the
        // application context, is the one used for every later add, update and remove of the
        // popup.
        this.windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

        setupPopupView();

        // The watcher gets its callback and inner watcher before startWatch, and onDestroy stops
        // it.
        screenWatcher = new EventWatcher(this);
        screenWatcher.listener = new PlayerCallback(this);
        screenWatcher.innerWatcher = screenWatcher.new InnerWatcher();
        screenWatcher.startWatch();

        // The drag listener set in setupPopupView reads this field on each touch, so it only has
        // to exist before the first touch.
        this.gestureDetector = new GestureDetector(this, new TapListener());
        // Handle incoming phone calls
        phoneStateListener = new CallStateListener();
        // The telephony service can be absent, so the listener is registered only when the manager
        // exists; onDestroy unregisters it with LISTEN_NONE.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if( telephonyManager != null ) {
            telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {

        // screenWatcher is null if onCreate failed before creating it.
        if (screenWatcher != null) {
            screenWatcher.stopWatch();
        }
        // The progress updater reposts itself, the orientation check polls and the call listener
        // stays registered, so all three end with the service.
        progressHandler.removeCallbacks(progressUpdater);
        // Ends CheckRunnable's loop within its next 100 ms sleep.
        keepChecking = false;
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }


        super.onDestroy();
        // Runs after super.onDestroy and only logs whether the system still lists this class among
        // running services.
        if(isServiceRunning(serviceOne.class,getApplicationContext())) {
            Log.i("jj", "onStartCommand: " + isServiceRunning(serviceOne.class, getApplicationContext()));
        }
    }
    /**
     * Scans running services for one whose class name equals serviceClass's. Since Android O,
     * getRunningServices returns only the caller's own services, which still covers this class.
     */
    public final boolean isServiceRunning(Class<?> serviceClass, Context currentActivityContext){
        ActivityManager manager = (ActivityManager) currentActivityContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceClass.getName().equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the icon for repeat modes 0, 1 and 2; any other value leaves the current background
     * unchanged.
     */
    public final void updateRepeatIcon() {
        if (repeatMode == 0) {
            repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatMode == 1) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatMode == 2) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    /**
     * Steps 0 to 1, 1 to 2 and 2 back to 0; a value outside that range stays as it is.
     */
    public final void advanceRepeatMode() {
        if (repeatMode == 0) {
            repeatMode = 1;
        } else if (repeatMode == 1) {
            repeatMode = 2;
        } else if (repeatMode == 2) {
            repeatMode = 0;
        }
        Log.e("DefaultServ", "repeatCounter=="+repeatMode);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {

        // The tracks are listed once for each player, so a track chosen in the dialog stays through
        // later info events such as buffering.
        if (subtitleTrackEnabled && activePlayer != mp) {
            activePlayer = mp;
            // Example: tracks video, audio, text, text. After index 0, trackOffset is 1; after
            // index 1 it is 2. Index 2 becomes label position 1, "Track 1", and is selected; index
            // 3 becomes position 2, "Track 2".
            android.media.MediaPlayer.TrackInfo trackInfo[] = mp.getTrackInfo();

            if (!trackLabels.isEmpty()) {
                trackLabels.clear();
            }
            // Reset so the list starts empty apart from "Disable"; selectedTrack stays 0 when the
            // player has no timed-text track.
            selectedTrack = 0;
            trackLabels.add(0, "Disable");
            trackOffset = 0;
            boolean noTrackSelected = true;

            // Audio tracks are counted before the timed-text test and video tracks after it, so
            // each text track's position uses only the audio and video tracks before it.
            for (int i = 0; i < trackInfo.length; i++) {

                // Look for all subtitle tracks; audio and video tracks shift their list position
                if (trackInfo[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    trackOffset++;
                }

                if (trackInfo[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {

                    // The insert position equals the current list size when all audio and video
                    // tracks come before the text tracks, as in the example above.
                    trackLabels.add((i - (trackOffset - 1)), (
                            "Track "
                                    + (i - (trackOffset - 1))
                                    + " - ["
                                    + trackInfo[i].getLanguage() + "]"));

                    // Only the first timed-text track found is selected automatically; the rest
                    // can be picked in the dialog.
                    if (noTrackSelected) {
                        mp.selectTrack(i);
                        selectedTrack = i;
                        noTrackSelected = false;
                    }
                }

                if (trackInfo[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    trackOffset++;
                }
            }

            // The subtitle text and the track button are shown only when a track was selected;
            // otherwise both stay hidden.
            if( selectedTrack != 0 ) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            }
            else {
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }


        return true;
    }

    @SuppressLint("InlinedApi")
    public void showSubtitleDialog() {
        // The theme wrapper gives the builder the AlertDialogCustom style, which a service context
        // does not supply.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(serviceOne.this,
                R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");

        CharSequence[] trackItems = new CharSequence[trackLabels.size()];

        trackLabels.toArray(trackItems);

        // Marks the current track as checked by turning its index back into a position: with
        // trackOffset 2 and selectedTrack 2 the checked row is 1.
        builder.setSingleChoiceItems(trackItems, selectedTrack-(trackOffset-1),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog,
                                        int item) {

                        // Turns the chosen position back into a track index: with trackOffset 2,
                        // row 2 becomes track 3.
                        selectedTrack = (item +(trackOffset -1));

                        // Row 0 only hides the subtitle text; no track call is made on the player.
                        if( item == 0 ) {
                            subtitleText.setVisibility(View.GONE);
                        }
                        else {
                            subtitleText.setVisibility(View.VISIBLE);
                            activePlayer.selectTrack(item+(trackOffset -1));
                        }

                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        // A service has no activity window, so the dialog is given an overlay window type to be
        // shown at all; from Android O apps may only use TYPE_APPLICATION_OVERLAY.
        alert.getWindow().setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // Tapping outside the dialog dismisses it without changing the track.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("jj", "onLowMemory: ");
    }



    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Detaches the previous video's subtitles before a new one is loaded.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        // A missing extra leaves mode null; the mode.equals calls sit in try blocks with empty
        // catches, so loading is skipped and only the listener setup further down runs.
        this.mode = intent.getStringExtra("mode");

        try {
            // Hides the controls after 20 s through AutoHideTask unless a tap resets the timer.
            hideHandler.postDelayed(autoHideTask, 20000);
        } catch (Exception e) {
        }

        try {
            // With playbackState 250, playback moves from mediaPlayer into the popup. When
            // resumePlayback is set, the popup is re-added, the player's position saved before it
            // is released, and mute and fullscreen are reset, then currentVideoPath plays from
            // savedPosition.
            if (playbackState==250) {
                if (resumePlayback) {
                    try {
                        windowManager.addView(popupView, windowParams);
                    } catch (WindowManager.BadTokenException e) {
                    }
                    savedPosition=mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    if (muted) {
                        volumeButton.setBackgroundResource(R.drawable.volume_icon);
                        muted = false;
                    }
                    if (isFullscreen) {
                        toggleFullscreen();
                    }
                }
                videoView.setVideoURI(Uri.parse(currentVideoPath));
                videoView.seekTo(savedPosition);
                playButton.setBackgroundResource(R.drawable.pause_1);
                videoView.start();
                // Cleared after the seek so a later start does not jump back to this position.
                savedPosition=0;
                scheduleProgressUpdate();

            } else {
                // Popup mode takes the path from GalleryActivity and the index from the adapter's
                // selection; any other mode takes MainActivity's path and reads the repeat mode
                // from the "repeatCounter" extra, defaulting to 0.
                if (mode.equals("popup") ) {
                    currentVideoPath=GalleryActivity.outputName;
                    videoIndex = VideoListAdapter.selectedPosition;
                    videoView.setVideoURI(Uri.parse(currentVideoPath));
                } else {
                    currentVideoPath = MainActivity.currentVideoPath;
                    repeatMode = intent.getIntExtra("repeatCounter", 0);
                    videoView.setVideoURI(Uri.parse(currentVideoPath));
                }
            }
        }catch (Exception e){

        }


        try {
            // For 250, the resume preference is refreshed only when a resume was requested, and
            // playbackState moves to 3 so the next start command takes the mode branches.
            if (playbackState==250) {
                if (resumeRequested != null && resumeRequested) {

                    resumePlayback = popupPrefs.isResumeEnabled();

                    resumeRequested = false;
                }
                playbackState = 3;
            } else {
                if (mode.equals("popup") ) {
                    videoView.start();
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    scheduleProgressUpdate();
                } else {
                    // Continues from where MainActivity's own video view is, seeking before start
                    // so playback does not begin at 0.
                    videoView.seekTo(MainActivity.videoView.getCurrentPosition());
                    videoView.start();
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    scheduleProgressUpdate();
                }
            }
        }catch (Exception e){

        }


        // Info callbacks on the video view are hooked only from API 17 up; below that onInfo never
        // runs and no track list is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);

        }
        // Videos prepared through this listener play with sound, so the popup is no longer muted.
        muted = false;
        // Stored in preparedListener so the volume button's listener can run this same sizing and
        // subtitle setup on later prepares.
        videoView.setOnPreparedListener(preparedListener = new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (subtitleTrackEnabled) {
                    setTimedTextListener(mp);
                }

                if(subtitleFileEnabled){
                    if (currentVideoPath != null) {

                        // Looks for a subtitle file beside the video; "/movies/clip.mp4" is
                        // checked as "/movies/clip.srt". When it is missing, the view is cleared
                        // and given a null source.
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

                // Float division does not throw, so a 0 x 0 size gives NaN and a height of 0 gives
                // infinity rather than an exception.
                aspectRatio=(float) videoWidth /videoHeight;
                // Fullscreen fits the height first and clamps the width. With screenHeight 1080,
                // screenWidth 2340 and ratio 1.778, the window is 1920 x 1080; a 0.5625 portrait
                // video gets 607 x 1080.
                if (isFullscreen) {
                    windowParams.x = 0;
                    windowParams.y = 0;
                    windowParams.gravity = Gravity.CENTER;
                    windowParams.height = screenHeight;
                    windowParams.width = (int) (windowParams.height * aspectRatio);

                    if (windowParams.width > screenWidth) {
                        windowParams.width = screenWidth;
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                    }

                    videoView.setDimensions(windowParams.width,windowParams.height);

                    fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                    windowManager.updateViewLayout(popupView, windowParams);
                } else {
                    // A windowed portrait video is 150 dp wide and a landscape one 260 dp, each
                    // with height from the ratio. At density 3, 260 dp is 780 px, and a 16:9 video
                    // gets 438 px of height.
                    if (videoHeight > videoWidth) {
                        windowParams.width = dpToPx(150);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setDimensions(windowParams.width,windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                    } else {
                        windowParams.width = dpToPx(260);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setDimensions(windowParams.width,windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                    }
                }

                // Each prepare through this listener plays with sound and shows both control bars
                // again.
                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                mp.setVolume(100, 100);
                bottomLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
            }
        });

        updateRepeatIcon();

        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // killing it, so the intent read above is not null.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    public String getSubtitlePath(String path) {
        // Cuts at the last dot in the whole path, so "/a/b.c/video" becomes "/a/b.srt". A path
        // with no dot gives -1, and substring then throws StringIndexOutOfBoundsException.
        int extensionPosition = path.lastIndexOf(".");
        String partBeforeExtension = path.substring(0,extensionPosition);
        return partBeforeExtension + ".srt";
    }

    @SuppressLint("NewApi")
    public void setTimedTextListener(android.media.MediaPlayer mp) {
        // A null TimedText leaves the current line on screen; a TimedText with null text clears
        // it.
        mp.setOnTimedTextListener(new android.media.MediaPlayer.OnTimedTextListener() {
            @Override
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

    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            // Runs on progressHandler's looper, writing both time labels and a 0 to 100 bar value,
            // then reposts itself every 100 ms until removeCallbacks is called.
            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();
            maxTimeText.setText("" + timeFormatter.formatTime(totalDuration));
            currentTimeText.setText("" + timeFormatter.formatTime(currentDuration));
            progressBar.setProgress(timeFormatter.getProgressPercentage(currentDuration,totalDuration));
            progressHandler.postDelayed(this, 100);
        }
    }

    // Initialize floating window view and controls
    public void setupPopupView() {
        // Inflate view from XML file
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);
        // Called once from onCreate. It looks up every control, chooses subtitle and index
        // settings, attaches all listeners and adds the popup to the window manager as its last
        // step.
        this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = (VodView) popupView.findViewById(R.id.videoView);
        progressBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentTimeText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxTimeText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.suffle_btn);
        volumeButton = (Button) popupView.findViewById(R.id.popup_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (LinearLayout) popupView.findViewById(R.id.bottom_layout);
        topLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        rewindButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        subtitleView = (SubtitleView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        this.appButton = (Button) popupView.findViewById(R.id.app);
        // No video is loaded yet, so these labels show whatever the view reports before playback;
        // ProgressUpdater overwrites them once started.
        long totalDuration = videoView.getDuration();
        long currentDuration = videoView.getCurrentPosition();
        currentTimeText.setText("" + timeFormatter.formatTime(currentDuration));
        maxTimeText.setText("" + timeFormatter.formatTime(totalDuration));
        autoHideTask = new AutoHideTask();

        // For 250, both subtitle kinds are switched off and the index comes from the static
        // startIndex; otherwise the preferences and the adapter's selection decide.
        if (playbackState==250) {
            videoIndex=startIndex;
            subtitleFileEnabled = false;
            subtitleTrackEnabled = false;
        } else {
            resumePlayback = popupPrefs.isResumeEnabled();
            subtitleFileEnabled = popupPrefs.isSubtitleFileEnabled();
            videoIndex = VideoListAdapter.selectedPosition;
            subtitleTrackEnabled = popupPrefs.isSubtitleTrackEnabled();
        }
        if (subtitleFileEnabled) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setOnClickListener(new FullscreenListener());


        videoView.setOnErrorListener(new ErrorListener());
        forwardButton.setOnClickListener(new NextListener());
        rewindButton.setOnClickListener(new PreviousListener());
        repeatButton.setOnClickListener(new RepeatButtonListener());
        subtitleButton.setOnClickListener(new SubtitleButtonListener());


        // Example for mode 2 with five items: at index 2 with item 3 an ad, item 4 plays; at index
        // 3 with item 4 an ad, play wraps to 0. Only one ad in a row is skipped.
        videoView
                .setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(android.media.MediaPlayer mp) {

                        if (repeatMode == 2) {
                            if (videoIndex < (VideoListAdapter.videoItems.size())-1) {
                                Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(videoIndex + 1).isAd + "and position==" + videoIndex + 1);
                                if (!VideoListAdapter.videoItems.get(videoIndex + 1).isAd) {
                                    playVideoAt(videoIndex + 1);
                                } else {
                                    if (videoIndex < (VideoListAdapter.videoItems.size()) - 2) {
                                        playVideoAt(videoIndex + 2);
                                    } else {
                                        playVideoAt(0);
                                    }
                                }
                            } else {
                                playVideoAt(0);
                            }
                        } else if (repeatMode == 1) {
                            playVideoAt(videoIndex);
                        } else {
                            playButton.setBackgroundResource(R.drawable.play);
                        }
                    }
                });

        // Activities started from a service need FLAG_ACTIVITY_NEW_TASK. From Android M the
        // gallery opens only if overlay permission is still granted; otherwise the permission
        // dialog is shown.
        this.appButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View paramView) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    galleryIntent = new Intent(getApplicationContext(),
                            GalleryActivity.class);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    galleryIntent.putExtra("flag",preferences.getFlag() );
                    galleryIntent.putExtra("inputType", preferences.getInputType());
                    galleryIntent.putExtra("fullscreenmode", "popumode");
                    startActivity(galleryIntent);
                } else {
                    if (Settings.canDrawOverlays(getApplicationContext())) {
                        galleryIntent = new Intent(getApplicationContext(),
                                GalleryActivity.class);
                        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        galleryIntent.putExtra("flag",preferences.getFlag() );
                        galleryIntent.putExtra("inputType", preferences.getInputType());
                        galleryIntent.putExtra("fullscreenmode", "popumode");
                        startActivity(galleryIntent);


                    } else {
                        showPermissionDialog(serviceOne.this, "Permission needed",getString(R.string.System_permission_dialog_message));
                    }
                }


            }
        });
        // Reloads the current video at its position so a new prepare runs, then swaps in a
        // listener that flips mute on that prepare and reapplies the mute state on later ones.
        this.volumeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View paramView) {

                restoreVolume = true;
                try {
                    int position = videoView.getCurrentPosition();
                    // Any failure here, such as a null currentVideoPath, is swallowed, but the new
                    // listener is still installed below.
                    Uri uri = Uri.parse(currentVideoPath);
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }
                    videoView.setVideoURI(uri);

                    videoView.seekTo(position);
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();

                } catch (Exception e) {
                }
                // This listener replaces the one set in onStartCommand for every later prepare
                // until onStartCommand runs again. It runs that one first, so each video still
                // sizes the popup and sets up its tracks, then applies the mute.
                videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        preparedListener.onPrepared(mp);
                        if (subtitleFileEnabled) {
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
                        // A volume click flips the state: unmuted becomes volume 0 with the mute
                        // icon, muted goes back to full volume. Prepares from next or previous
                        // keep the current state.
                        if (restoreVolume) {
                            restoreVolume = false;
                            if (muted) {
                                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100, 100);
                                muted = false;
                            } else {
                                mp.setVolume(0, 0);
                                volumeButton.setBackgroundResource(R.drawable.mute_blue_60);
                                muted = true;
                            }
                        } else {
                            if (muted) {
                                mp.setVolume(0, 0);
                                volumeButton.setBackgroundResource(R.drawable.mute_blue_60);

                            } else {
                                volumeButton.setBackgroundResource(R.drawable.volume_icon);
                                mp.setVolume(100, 100);
                            }
                        }
                    }
                });
            }
        });

        this.playButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View paramView) {
                // Toggles between pause and start, setting the icon that matches the new state.
                if (videoView.isPlaying()) {
                    playButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                } else {
                    playButton.setBackgroundResource(R.drawable.pause_1);
                    videoView.start();
                }
            }
        });


        // Closes the popup window
        closeButton = (Button) popupView.findViewById(R.id.cross);
        // Closing cancels the pending auto-hide, leaves fullscreen, frees this popup's slot and
        // count on GalleryActivity, removes the view and stops the service. All of it is in one
        // try, so a failure skips the steps after it.
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View paramView) {
                hideHandler.removeCallbacks(autoHideTask);

                try {

                    if (isFullscreen) {
                        screenController.exitFullscreen();

                    }
                    if (subtitleView != null) {
                        subtitleView.setPlayer(null);
                    }
                    GalleryActivity.serviceOneFree = true;
                    currentVideoPath = null;
                    GalleryActivity.serviceOneMarker = 2;
                    GalleryActivity.popupCount = GalleryActivity.popupCount - 1;

                    // Close the service and remove the popup from the window manager
                    windowManager.removeView(popupView);
                    serviceInstance = null;
                    stopSelf();

                }catch (Exception e){}
            }
        });


        // Sets the three static slot flags on GalleryActivity when the popup is built; the close
        // and error paths set serviceOneFree back to true.
        GalleryActivity.serviceOneFree = false;
        GalleryActivity.serviceTwoFree = true;
        GalleryActivity.serviceThreeFree = false;

        // Drag and move floating popup window
        popupView.setOnTouchListener(new android.view.View.OnTouchListener() {
            // An alias of windowParams, not a copy, so drag positions stay in the object that
            // prepare, resize and fullscreen code later update.
            WindowManager.LayoutParams params = windowParams;
            double startX;
            double startY;
            double startRawX;
            double startRawY;

            public boolean onTouch(View paramView, MotionEvent event) {
                // Both detectors see every event first, so a pinch or tap is detected on the same
                // stream that drives the drag.
                serviceOne.this.scaleDetector.onTouchEvent(event);
                serviceOne.this.gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:


                        // The window position and finger position at touch-down are the base for
                        // every move until the next touch-down.
                        startX = params.x;
                        startY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's offset since touch-down: starting at x
                        // 100 with the finger moving from 500 to 560 gives x 160.
                        params.x = (int) (event.getRawX() - startRawX
                                + startX);
                        params.y = (int) (event.getRawY() - startRawY
                                + startY);
                        // Fullscreen limits y to half of screenHeight and x to half of screenWidth
                        // either way. Windowed uses the swapped halves, so with 2340 x 1080, y
                        // stays within 1170 and x within 540.
                        if (isFullscreen) {
                            if (params.y > (screenHeight / 2)) {
                                params.y = screenHeight / 2;
                            }
                            if (params.y < (-(screenHeight / 2))) {
                                params.y = -(screenHeight / 2);
                            }
                            if (params.x > (screenWidth / 2)) {
                                params.x = screenWidth / 2;
                            }
                            if (params.x < (-(screenWidth / 2))) {
                                params.x = -(screenWidth / 2);
                            }
                        } else {
                            if (params.y > (screenWidth / 2)) {
                                params.y = screenWidth / 2;
                            }
                            if (params.y < (-(screenWidth / 2))) {
                                params.y = -(screenWidth / 2);
                            }
                            if (params.x > (screenHeight / 2)) {
                                params.x = screenHeight / 2;
                            }
                            if (params.x < (-(screenHeight / 2))) {
                                params.x = -(screenHeight / 2);
                            }
                        }
                        windowManager.updateViewLayout(popupView, params);
                        break;
                }
                return false;
            }
        });

        try {
            // Added only after every listener is attached; a BadTokenException leaves the popup
            // off screen with no message.
            windowManager.addView(popupView, windowParams);
        } catch (WindowManager.BadTokenException e) {
        }


    }

    public final void playVideoAt(int index) {
        try {
            // A bad index throws inside the try and is swallowed, so nothing changes and the old
            // video stays loaded.
            currentVideoUri = VideoListAdapter.videoItems.get(index).path;
            videoIndex = index;
            // Clears the error state so PreviousListener steps normally after a successful pick.
            errorState = 1;
            // Keeps the static path in step so the volume reload, subtitle lookup and later starts
            // use this video.
            currentVideoPath = currentVideoUri;

            videoView.setVideoURI(Uri.parse(currentVideoUri));
            progressBar.setProgress(0);
            progressBar.setMax(100);
            videoView.start();
            scheduleProgressUpdate();
            playButton.setBackgroundResource(R.drawable.pause_1);
        } catch (Exception e) {
        }
    }

    public class FullscreenListener implements android.view.View.OnClickListener {
        @SuppressLint("NewApi")
        public void onClick(View paramView) {
            // When already fullscreen, a click returns to the window. Otherwise it asks for
            // rotation, disables and dims the eight buttons, and starts a thread that waits for
            // landscape.
            if (isFullscreen) {
                toggleFullscreen();
            } else {

                DeviceUtils.requestRotation(serviceInstance);

                Toast.makeText(getApplicationContext(), getString(R.string.LandScapeToPortrait), Toast.LENGTH_LONG).show();
                fullscreenButton.setClickable(false);
                appButton.setClickable(false);
                rewindButton.setClickable(false);
                forwardButton.setClickable(false);
                playButton.setClickable(false);
                repeatButton.setClickable(false);
                volumeButton.setClickable(false);
                closeButton.setClickable(false);
                fullscreenButton.setAlpha(0.5f);
                appButton.setAlpha(0.5f);
                rewindButton.setAlpha(0.5f);
                forwardButton.setAlpha(0.5f);
                playButton.setAlpha(0.5f);
                repeatButton.setAlpha(0.5f);
                volumeButton.setAlpha(0.5f);
                closeButton.setAlpha(0.5f);

                // Set before the thread starts so its loop runs at least once.
                keepChecking = true;

                fullscreenThread = new Thread(new CheckRunnable());
                fullscreenThread.start();



            }
        }

        // Waits until the device has left portrait, then switches the popup to fullscreen
        public class CheckRunnable implements Runnable {
            @Override
            public void run() {
                while (keepChecking) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(!DeviceUtils.isPortrait(getApplicationContext())){
                        // Views may only be changed on the main thread, so the fullscreen layout
                        // is posted to the main looper rather than applied on this thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            public void run(){
                                isFullscreen = true;
                                screenController.enterFullscreen();
                                videoFrame.setBackgroundResource(R.color.popup_background_transparent);
                                windowParams.x = 0;
                                windowParams.y = 0;
                                windowParams.gravity = Gravity.CENTER;
                                windowParams.height = screenHeight;
                                // Same fit as the prepared listener: height first, then the width
                                // is clamped to screenWidth and the height recomputed.
                                windowParams.width = (int) (windowParams.height * aspectRatio);
                                if (windowParams.width > screenWidth) {
                                    windowParams.width = screenWidth;
                                    windowParams.height = (int) (windowParams.width / aspectRatio);
                                }
                                fullscreenButton.setBackgroundResource(R.drawable.screen_zoomout2);
                                windowManager.updateViewLayout(popupView, windowParams);
                                videoView.setDimensions(windowParams.width,windowParams.height);
                                fullscreenButton.setClickable(true);
                                appButton.setClickable(true);
                                rewindButton.setClickable(true);
                                forwardButton.setClickable(true);
                                playButton.setClickable(true);
                                repeatButton.setClickable(true);
                                volumeButton.setClickable(true);
                                closeButton.setClickable(true);
                                fullscreenButton.setAlpha(1f);
                                appButton.setAlpha(1f);
                                rewindButton.setAlpha(1f);
                                forwardButton.setAlpha(1f);
                                playButton.setAlpha(1f);
                                repeatButton.setAlpha(1f);
                                volumeButton.setAlpha(1f);
                                closeButton.setAlpha(1f);
                            }
                        });
                        // Stops after one post so the fullscreen layout is applied only once.
                        keepChecking = false;
                        break;
                    }

                }


            }
        }
    }

    @SuppressLint("NewApi")
    public void toggleFullscreen() {
        // Leaving fullscreen recentres the popup at 150 dp or 260 dp wide, like the prepared
        // listener. updateViewLayout throws IllegalArgumentException when the view is not
        // attached, and that is caught.
        if (isFullscreen) {
            isFullscreen = false;
            screenController.exitFullscreen();
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

            if (videoHeight > videoWidth) {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(150);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                videoView.setDimensions(windowParams.width,windowParams.height);
                try {
                    windowManager.updateViewLayout(popupView, windowParams);

                } catch (IllegalArgumentException e) {
                    // popup view is not attached to the window manager
                }
            } else {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(260);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                videoView.setDimensions(windowParams.width,windowParams.height);
                try {
                    windowManager.updateViewLayout(popupView, windowParams);
                } catch (IllegalArgumentException e) {
                    // popup view is not attached to the window manager
                }
            }

        } else {
            // When not fullscreen, this undoes the dimming FullscreenListener applies and ends any
            // pending orientation check.
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            rewindButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            volumeButton.setClickable(true);
            closeButton.setClickable(true);
            fullscreenButton.setAlpha(1f);
            appButton.setAlpha(1f);
            rewindButton.setAlpha(1f);
            forwardButton.setAlpha(1f);
            playButton.setAlpha(1f);
            repeatButton.setAlpha(1f);
            volumeButton.setAlpha(1f);
            closeButton.setAlpha(1f);
            // stop a pending orientation check
            Thread thread = fullscreenThread;
            // Clearing the flag lets the thread finish within its next 100 ms sleep; no interrupt
            // is sent.
            if (thread != null && thread.isAlive()) {
                keepChecking = false;
            }
        }
    }


    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Seeded from the video view's size when a pinch begins, then scaled on each event.
         */
        public int scaledWidth, scaledHeight;

        public boolean onScale(ScaleGestureDetector detector) {

            // getScaleFactor is relative to the previous event, so the factors multiply; the int
            // result truncates, and 780 times 1.05 becomes 819.
            scaledWidth *= detector.getScaleFactor();
            scaledHeight *= detector.getScaleFactor();

            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);

            // A new size is used only when wider than the 150 dp or 260 dp minimum and shorter
            // than screenWidth. Rejected steps leave the window as it is, but the running size
            // keeps changing.
            if (videoHeight > videoWidth) {
                if ((scaledWidth > dpToPx(150)) && (scaledHeight < screenWidth)) {
                    windowParams.width = scaledWidth;
                    windowParams.height = scaledHeight;

                    videoView.setDimensions(windowParams.width,windowParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width,
                            windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();


                    windowManager.updateViewLayout(popupView, windowParams);
                }
            } else {
                if ((scaledWidth > dpToPx(260)) && (scaledHeight < screenWidth)) {
                    windowParams.width = scaledWidth;
                    windowParams.height = scaledHeight;

                    videoView.setDimensions(windowParams.width,windowParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width,
                            windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();

                    windowManager.updateViewLayout(popupView, windowParams);
                }
            }
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Both control bars hide while resizing; a tap brings them back.
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            scaledWidth = videoView.getWidth();
            scaledHeight = videoView.getHeight();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }


    public class ErrorListener implements
            android.media.MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true below stops the player from also calling the completion listener, so
            // repeat logic does not run after an error.
            errorState = 2;
            // If the last prepared height was 1080, the same index is retried once. Otherwise the
            // next index plays. When none is left, the popup closes, frees its slot and the service
            // stops.
            if (videoHeight == 1080) {
                videoHeight = 0;
                try {

                    currentVideoUri = currentVideoUri = VideoListAdapter.videoItems.get(videoIndex).path;
                    Uri uri = Uri.parse(currentVideoUri);
                    currentVideoPath = currentVideoUri;

                    videoView.setVideoURI(uri);
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    videoView.start();
                    scheduleProgressUpdate();
                } catch (Exception e) {
                }
            } else if (videoIndex < (VideoListAdapter.videoItems.size() - 1)) {
                try {
                    currentVideoUri = currentVideoUri = VideoListAdapter.videoItems.get(videoIndex + 1).path;
                    videoIndex = videoIndex + 1;
                    Uri uri = Uri.parse(currentVideoUri);
                    currentVideoPath = currentVideoUri;

                    videoView.setVideoURI(uri);
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    videoView.start();
                    scheduleProgressUpdate();
                } catch (Exception ex) {
                }
            } else {
                // Past the last item the popup shuts down like the close button, except that
                // stopSelf runs before the view is removed and nothing here is in a try.
                currentVideoPath=null;
                GalleryActivity.serviceOneFree = true;
                GalleryActivity.serviceOneMarker = 2;
                GalleryActivity.popupCount = GalleryActivity.popupCount - 1;
                stopSelf();
                serviceInstance = null;
                windowManager.removeView(popupView);
            }
            return true;
        }
    }
    public class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A single tap that is not part of a double tap restarts the 20 s hide timer and toggles
         * the controls.
         */
        public TapListener() {
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            hideHandler.removeCallbacks(autoHideTask);
            hideHandler.postDelayed(autoHideTask, 20000);
            toggleControls();
            return true;
        }
    }
    public void toggleControls() {
        // isShown also needs every ancestor to be visible, so if either bar counts as hidden both
        // are shown again.
        if (topLayout.isShown() &&
                bottomLayout.isShown()) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.invalidate();
            bottomLayout.invalidate();
        }
    }

    public class NextListener implements android.view.View.OnClickListener {
        public NextListener() {
        }
        /**
         * Hides the controls, detaches subtitles and steps forward, skipping one ad. Example with
         * five items: from index 2 with item 3 an ad, 4 plays; from 3 with item 4 an ad, 0 plays
         * with a toast.
         */
        public void onClick(View paramView) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleView != null) {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);
            }
            if (videoIndex < (VideoListAdapter.videoItems.size() - 1)) {
                Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(videoIndex + 1).isAd + "and position==" + videoIndex + 1);
                if (!VideoListAdapter.videoItems.get(videoIndex + 1).isAd) {
                    playVideoAt(videoIndex + 1);
                } else {
                    if (videoIndex < (VideoListAdapter.videoItems.size()) - 2) {
                        playVideoAt(videoIndex + 2);
                    } else {
                        Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                        playVideoAt(0);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();
                playVideoAt(0);
            }
        }
    }

    public class PreviousListener implements android.view.View.OnClickListener {
        public PreviousListener() {
        }
        /**
         * Steps backward, skipping one ad, and wraps from the start to the last item, or the one
         * before it if the last is an ad.
         */
        public void onClick(View paramView) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            if (subtitleView != null) {
                subtitleView.setText("");
                subtitleView.setVisibility(View.GONE);
                subtitleView.setPlayer(null);
            }
            // After an error moved on, and until another video is chosen, videoIndex is stepped
            // back once more before the previous item is chosen.
            if (errorState == 2) {
                videoIndex--;
            }
            // Example: an error moved play from 3 to 4, so errorState is 2; the step above makes
            // 3, and item 2 plays. From index 0, with five items and item 4 an ad, item 3 plays.
            if (videoIndex > 0) {
                try {
                    if (!VideoListAdapter.videoItems.get(videoIndex - 1).isAd) {
                        playVideoAt(videoIndex - 1);
                    } else {
                        if (videoIndex > 1) {
                            playVideoAt(videoIndex - 2);
                        } else {
                            Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                            if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size() - 1).isAd) {
                                playVideoAt(VideoListAdapter.videoItems.size() - 2);
                            } else {
                                playVideoAt(VideoListAdapter.videoItems.size() - 1);
                            }
                        }
                    }
                }catch (Exception e){}

            } else {
                Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_LONG).show();
                if (VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size() - 1).isAd) {
                    playVideoAt(VideoListAdapter.videoItems.size() - 2);
                } else {
                    playVideoAt(VideoListAdapter.videoItems.size() - 1);
                }
            }

        }
    }

    /**
     * Pauses on ringing or an active call and starts the video it paused when the line goes
     * idle. When playbackState is 100, mediaPlayer is controlled instead of the popup's videoView.
     */
    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Phone going ring
                if (playbackState==100) {
                    // With playbackState 100, mediaPlayer is paused only when resumeRequested is
                    // set and false.
                    if (resumeRequested != null && !resumeRequested) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }
                    }
                } else {
                    // The popup is paused only if it is playing, and only then is callPaused set.
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playButton.setBackgroundResource(R.drawable.play);
                            callPaused = true;
                        }
                    }
                }
            } else if ((state == TelephonyManager.CALL_STATE_IDLE)) {
                // Start playing
                // Call is has ended or phone just was idle
                // Only a video that the call paused starts again.
                if (playbackState != 100) {
                    // The flag is cleared on every idle, so an idle event with nothing paused
                    // leaves playback as it is.
                    if (callPaused) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.pause_1);
                    }
                    callPaused = false;
                } else {
                    // With playbackState 100, mediaPlayer restarts on idle under the same
                    // resumeRequested rule as the pause, with no check that it was playing before
                    // the call.
                    if (resumeRequested != null && !resumeRequested) {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                if (playbackState==100) {
                    if (resumeRequested != null && !resumeRequested) {
                        if(mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }
                    }
                } else {
                    if(videoView != null) {
                        if (videoView.isPlaying()) {
                            playButton.setBackgroundResource(R.drawable.play);
                            videoView.pause();
                            callPaused = true;
                        }
                    }
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    public class AutoHideTask implements Runnable {
        /**
         * Hides only when both bars are showing; if they are already hidden it does nothing, so a
         * late timer never brings them back.
         */
        public void run() {
            if (topLayout.isShown() &&
                    bottomLayout.isShown()) {
                toggleControls();
            }
        }
    }
    public class RepeatButtonListener implements android.view.View.OnClickListener {

        public RepeatButtonListener() {
        }

        /**
         * Advances the mode first so the icon shows the new mode.
         */
        public void onClick(View paramView) {
            advanceRepeatMode();
            updateRepeatIcon();
        }
    }
    public class SubtitleButtonListener implements android.view.View.OnClickListener {

        public SubtitleButtonListener() {
        }

        public void onClick(View paramView) {
            showSubtitleDialog();
        }
    }

    // Convert to pixel
    public int dpToPx(int dp) {
        // Rounds half up: at density 2.625, 150 dp gives 393.75 + 0.5, truncated to 394 px; at
        // density 3, 260 dp gives 780 px.
        float density = this.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

public void showPermissionDialog(Context context, String title, CharSequence message) {
    // The positive button is labelled "Cancel" and the negative "Open Settings", so the buttons
    // appear in the platform's order for those roles.
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.MyAlertDialogStyle));
    if (title != null) builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    });
    builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openOverlaySettings();
        }
    });
    // Not cancelable, so back and outside taps do not close it; one of the two buttons must be
    // pressed.
    builder.setCancelable(false);
    builder.show();
}

    /**
     * The "package:" URI opens this app's own overlay permission screen; FLAG_ACTIVITY_NEW_TASK is
     * needed to start it from a service context.
     */
    public void openOverlaySettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
