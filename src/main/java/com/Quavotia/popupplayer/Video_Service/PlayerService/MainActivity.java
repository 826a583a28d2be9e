/*
 * Full-screen video player activity built on a VodView, with its controls, gestures and subtitles.
 * onCreate looks up the views and wires every listener, then onStart loads a video into videoView
 * and starts playback. That video comes from one of two places: from PlayAudioService when
 * flagOpenVideo is 40, or otherwise from GalleryActivity.outputName and
 * VideoListAdapter.selectedPosition. Moves through VideoListAdapter.videoItems go through
 * playVideoAt, skipping ad entries and wrapping at either end. Static fields here and in
 * GalleryActivity (paths, repeatMode, popupCount and the service markers) are shared with the
 * popup services, so onPause either finishes because a popup took over or hands the sound to
 * PlayAudioService. A self-reposting task refreshes the seek bar every 100 ms, and
 * CallStateListener pauses and resumes playback around phone calls.
 */
package com.Quavotia.popupplayer.Video_Service.PlayerService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.media.core.picker.adapter.VideoListAdapter;
import app.popup.player.core.settings.SettingsStore;
import app.popup.player.core.utils.TimeUtils;

import com.Quavotia.popupplayer.R;
import com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule.SubtitleView;
import com.Quavotia.popupplayer.Video_Service.Gallary_ADO.Ui.GalleryActivity;
import com.Quavotia.popupplayer.Video_Service.Service.DefaultService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;
import com.Quavotia.popupplayer.Video_Service.Service.serviceThree;
import com.Quavotia.popupplayer.Video_Service.Service.serviceTwo;

import java.util.ArrayList;

/**
 * The activity listens to its own seek bar and, on API 17+, to videoView's info events.
 * videoView's completion events go to the anonymous listener set in onCreate, not to this class's
 * onCompletion.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity implements OnCompletionListener,OnInfoListener,OnSeekBarChangeListener
{
	public static boolean statusFlag;
	/**
	 * Static and assigned in onCreate; most handlers below dereference it, so they depend on
	 * onCreate having run.
	 */
	public static SettingsStore prefs = null;
	/**
	 * Passed to startActivityForResult in requestOverlayPermission and matched again in
	 * onActivityResult.
	 */
	public int OVERLAY_PERMISSION_REQ_CODE=101;

	/**
	 * 0 stops at the end and shows the play icon, 1 replays the current item, 2 advances through
	 * the list. It is static, so every instance shares it; cycleRepeatMode steps it, and
	 * openPopupPlayer passes it to the services as "repeatCounter".
	 */
	public static int repeatMode;


	/**
	 * Set from isSubtitleFileEnabled; when true, onPrepared points subs_box at a ".srt" file
	 * beside the video.
	 */
	public boolean subOn = false;
	/**
	 * Holds the player's track index, not the dialog row; showSubtitleDialog converts between the
	 * two using audioVideoTrackCount.
	 */
	public int selectedTrack = 0;
	/**
	 * Set from isSubtitleTrackEnabled; enables the TimedTextListener and the track listing in
	 * onInfo.
	 */
	public boolean hasSubtitle = false;
	public int jump = 10*1000;


	/**
	 * Static, so the value is shared across instances and outlives this one; openPopupPlayer
	 * compares it with each service's currentVideoPath to avoid opening the same video twice.
	 */
	public static String currentVideoPath=null,copyriteProtectedVideoPath=null;
	public SeekBar mSeekBar;
	public Button mPlayButton,mFullScreenButton,mForwardButton,mBackwardButton,popupButton;
	public Button btn_Repeat;
	public TextView mCurrentExecTimeDisplayText;
	public TextView mMaxTimeDisplayText;
	public TimeUtils mTimeFormatter;

	/**
	 * 20 000 ms, so the controls hide 20 seconds after onStart or after the last single tap.
	 */
	private final static int SHOW_OPERATION_DELAY_TIME      = 20000;

	public Handler mHandlerProgressUpdate = new Handler();
	public Handler mHandlerHideController = new Handler();
	/**
	 * Created at construction and bound to this instance; scheduleProgressUpdate posts it, and
	 * onDestroy removes it.
	 */
	public Runnable mActionProgressUpdate = new ProgressUpdateTask(this);
	/**
	 * Assigned in onCreate; onStart and the tap listener post it on mHandlerHideController.
	 */
	public Runnable mActionHideController;
	public Runnable mActionAutoHide;

	public int restored_position = 0;
	public LinearLayout layoutActionBar;
	public RelativeLayout layoutRoot;
	public LinearLayout layout_player;
	public View layout_operation_volume_brightness;
	public ImageView operation_bg;
	public ImageView operation_percent;


	/**
	 * -1 means no brightness drag is in progress; the first adjustBrightness call of a drag
	 * replaces it with a baseline, and the touch listener resets it on ACTION_UP.
	 */
	public float mBrightness = -1;//0~1 
	public static VodView videoView;
	public AudioManager mAudioManager;

	/**
	 * -1 plays the same role as mBrightness, for the music stream volume.
	 */
	public int mVolume = -1;

	public int mMaxVolume;

	public int mSwipeEnd = 0;
	/**
	 * Written in onPrepared; openPopupPlayer refuses the second popup slot when this equals 1080.
	 */
	public static int videoHeight;
	public static int videoWidth;

	/**
	 * CallStateListener sets 1 when a call pauses playing video; onResume moves 1 to 2 after
	 * resuming, so the same interruption is not resumed twice.
	 */
	public int interrupted_status=0;    // 0=normal onStart,1=during phone, 2=normal phone

	public int videoViewWidth;

	/**
	 * Saved in onPause only while interrupted_status is 1, then used by onResume as the seek
	 * target.
	 */
	public int video_position;

	public ImageView closeButton;

	/**
	 * Read in onError: true moves on to the next list index, false finishes the activity.
	 */
	public boolean autoplay_next = false;
	public SubtitleView subs_box;
	public TextView subTextView;
	public TextView subtitle_text;
	public boolean fullscreenMode = false;
	/**
	 * While false, openPopupPlayer highlights the popup button before starting a service.
	 */
	public boolean popup_launched = false;
	/**
	 * Index into VideoListAdapter.videoItems. That list mixes videos with entries flagged isAd,
	 * which navigation skips.
	 */
	public int current_listvideo = 0;
	/**
	 * Row 0 is "Disable"; onInfo adds one row per timed text track, and showSubtitleDialog shows
	 * the list.
	 */
	public ArrayList<String> trackLabels = new ArrayList<String>();
	/**
	 * Offset between a dialog row and a player track index; rebuilt by onInfo for each new player.
	 */
	public int audioVideoTrackCount = 0;
	/**
	 * The player onInfo last listed tracks for; showSubtitleDialog selects tracks on it.
	 */
	public MediaPlayer activePlayer;
	/**
	 * Kept so onDestroy can unregister the same object it registered.
	 */
	public CallStateListener callStateListener;

	/**
	 * Swaps the button background on press and release. Returning false lets the button's click
	 * listener still receive the tap.
	 */
	public void setForwardTouchEffect(View v)
	{
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.tab_frwd_blue);

					mSwipeEnd = 5;
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.tab_frd);
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Same press and release swap as setForwardTouchEffect, with the backward icons; false keeps
	 * the click listener working.
	 */
	public void setBackwardTouchEffect(View v)
	{
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.tab_bck_blue);

					mSwipeEnd = 5;
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.tab_bckd);
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Press and release swap for the fullscreen button; FullscreenClickListener still gets the
	 * click because this returns false.
	 */
	public void setRotationTouchEffect(View v)
	{
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.screen_rotation_blue);

					mSwipeEnd = 5;
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.screen_rotation);
					v.invalidate();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Pressing shows the blue variant of the current mode's icon, and any mode other than 0 and 2
	 * uses the repeat-one icon. On release this listener runs before the click listener, so the
	 * new mode's icon set by updateRepeatImage ends up on screen.
	 */
	public void buttonEffectRepeat(View v)
	{
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					switch (repeatMode) 
					{
					case 0:
						btn_Repeat.setBackgroundResource(R.drawable.pause_one_blue);
						break;
					case 2:
						btn_Repeat.setBackgroundResource(R.drawable.reapeat_list_blue);
						break;
					default:
						btn_Repeat.setBackgroundResource(R.drawable.reapeat_one_blue);
						break;
					}
					break;
				case MotionEvent.ACTION_UP:
					//Repeat button code
					switch (repeatMode) 
					{
					case 0:
						btn_Repeat.setBackgroundResource(R.drawable.pause_one_white);
						break;
					case 2:
						btn_Repeat.setBackgroundResource(R.drawable.reapeat_list_white);
						break;
					default:
						btn_Repeat.setBackgroundResource(R.drawable.reapeat_one_white);
						break;
					}
					break;
				}
				return false;
			}
		});
	}

	public void updateRepeatImage()
	{
		// Values outside 0–2 leave the current icon unchanged.
		switch (repeatMode) {
		case 0:
			btn_Repeat.setBackgroundResource(R.drawable.pause_one_white);
			break;
		case 1:
			btn_Repeat.setBackgroundResource(R.drawable.reapeat_one_white);
			break;
		case 2:
			btn_Repeat.setBackgroundResource(R.drawable.reapeat_list_white);
			break;
		default:
			break;
		}
	}

	// Shows or hides the player controls
	public void toggleController(){
		// GONE rather than INVISIBLE, so the controls also give up their layout space while
		// hidden.
		if(layout_player.getVisibility() == View.VISIBLE){
			layout_player.setVisibility(View.GONE);
			return;
		}
		layout_player.setVisibility(View.VISIBLE);
		layout_player.invalidate();            
	}

	public void scheduleProgressUpdate(){
		// Starts the 100 ms refresh loop; the task reposts itself, so one post keeps it running.
		mHandlerProgressUpdate.postDelayed(mActionProgressUpdate, 100);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only shows a warning when permission was refused; the popup is not retried after the
		// user returns from settings.
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try{
			// Stops a pending auto-hide so it cannot run against a closing activity.
			mHandlerHideController.removeCallbacks(mActionHideController);
		}
		catch(Exception e)
		{		}
		try {
			// With backKey true (also the default when unset) the activity only finishes.
			// Otherwise it detaches the subtitle view, finishes and plays the slide transition.
			// Any exception, such as a null prefs, is swallowed.
			if(!prefs.preferences.getBoolean(prefs.backKey, true))
			{
				if (subs_box != null) {
					subs_box.setPlayer(null);
				}
				finish();
				super.onBackPressed();
				overridePendingTransition(R.anim.lit_slide_in_right,R.anim.lit_slide_out_left);
			}
			else
			{
				finish();
			}

		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen        
		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			try 
			{
				layoutActionBar.setVisibility(LinearLayout.GONE);
				layoutActionBar.invalidate();

			} catch (Exception e) {
			}

			break;
		case Configuration.ORIENTATION_PORTRAIT:
			try 
			{
				layoutActionBar.setVisibility(LinearLayout.VISIBLE);  
				layoutActionBar.invalidate();
			} catch (Exception e) {
			}
			break;
		}
	}

	@SuppressLint({"NewApi", "WrongViewCast"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);      
		setContentView(R.layout.player_activity);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		new View(MainActivity.this);
		// Must come first, because the subtitle flags and the protected-mode checks below read
		// prefs.
		prefs = SettingsStore.getInstance(this);
		// A tap on PlayAudioService's notification hands its sound back to this player.
		if (getIntent().getBooleanExtra(PlayAudioService.EXTRA_FROM_NOTIFICATION, false))
			PlayAudioService.flagOpenVideo = 40;

		findViewById(R.id.root_view).getLayoutParams();
		layout_player = (LinearLayout) findViewById(R.id.player);
		layoutRoot = (RelativeLayout) findViewById(R.id.root_view);

		videoView = (VodView) findViewById(R.id.vodView1);
		layoutActionBar = (LinearLayout) findViewById(R.id.actiobar);

		mPlayButton = (Button) findViewById(R.id.play_btn);
		closeButton = (ImageView) findViewById(R.id.btn);
		// The close icon simply finishes the activity; pause handling happens in onPause.
		closeButton.setOnClickListener(new CloseClickListener(this));
		mSeekBar = (SeekBar) findViewById(R.id.mplayer_seekbar);

		mFullScreenButton = (Button) findViewById(R.id.fullscreenbtn);

		mForwardButton = (Button) findViewById(R.id.forword_btn);
		mBackwardButton = (Button) findViewById(R.id.backword_btn);
		popupButton = (Button) findViewById(R.id.popup_btn);

		mCurrentExecTimeDisplayText = (TextView)findViewById(R.id.mplayer_curpos);
		mMaxTimeDisplayText = (TextView)findViewById(R.id.mplayer_maxpos);
		mTimeFormatter = new TimeUtils();

		mSeekBar.setOnSeekBarChangeListener(this);

		layout_player = (LinearLayout) findViewById(R.id.player);
		
		layout_operation_volume_brightness = findViewById(R.id.operation_volume_brightness);
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Upper bound for adjustVolume, which scales a drag fraction by this value.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		operation_bg = (ImageView) findViewById(R.id.operation_bg);
		operation_percent = (ImageView) findViewById(R.id.operation_percent);
		
		// Recognises drags for volume and brightness; layoutRoot's touch listener feeds it every
		// event.
		GestureDetector gestureScrollDetector = new GestureDetector(this, new ScrollGestureListener());
		btn_Repeat = (Button) findViewById(R.id.suffle_btn);
		subs_box = (SubtitleView) findViewById(R.id.subs_box);
		Button subtitle = (Button) findViewById(R.id.subtitle_btn);
		subTextView = (TextView) findViewById(R.id.SubtitleTextView);
		subtitle_text = (TextView) findViewById(R.id.subtitle_text);
		subtitle.setOnClickListener(new SubtitleButtonListener());

		// Touch effects and click listeners are separate listener types, so both stay attached to
		// each button.
		setForwardTouchEffect(mForwardButton);
		setBackwardTouchEffect(mBackwardButton);
		setRotationTouchEffect(mFullScreenButton);
		buttonEffectRepeat(btn_Repeat);

		long currentPosition = videoView.getCurrentPosition();
		mMaxTimeDisplayText.setText(""+mTimeFormatter.formatTime(videoView.getDuration()));
		// These labels are filled before any video is prepared; ProgressUpdateTask overwrites them
		// once playback runs.
		mCurrentExecTimeDisplayText.setText(""+mTimeFormatter.formatTime(currentPosition));
		// Created before onStart posts it; a null runnable there would make postDelayed throw,
		// which onStart catches.
		mActionHideController = new HideControlsTask(this);

		Display display = getWindowManager().getDefaultDisplay();

		display.getWidth();  // deprecated
		display.getHeight();  // deprecated

		videoViewWidth = videoView.getWidth();
		videoView.getHeight();

		subOn = prefs.isSubtitleFileEnabled();
		hasSubtitle = prefs.isSubtitleTrackEnabled();

		// subs_box stays hidden unless file subtitles are enabled, even if onPrepared later gives
		// it a source.
		if (subOn) {
			subs_box.setVisibility(View.VISIBLE);
		}

		// Final so the anonymous layoutRoot touch listener at the end of onCreate can use it.
		final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener(this));

		try{
			// Any failure while registering is ignored, and onDestroy unregisters only when
			// callStateListener was set.
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if(tm != null)
				tm.listen(callStateListener = new CallStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);
		}
		catch(Exception ex)
		{    	}
		mFullScreenButton.setOnClickListener(new FullscreenClickListener());
		try {
			// Path and list index come from the gallery's current selection.
			currentVideoPath = GalleryActivity.outputName;
			current_listvideo = VideoListAdapter.selectedPosition;
			prefs.isProtectedMode();

			// Matches ".mpeg" anywhere in the path. finish() only schedules the close, so the
			// lines below still run.
			if(currentVideoPath.contains(".mpeg"))
			{
				Toast.makeText(getApplicationContext(), "Unsupported Video Format. Pl. Select another Video", Toast.LENGTH_LONG).show();
				finish();
			}

			if(prefs.isProtectedMode())
			{
				Uri video = Uri.parse(currentVideoPath);
				videoView.setVideoURI(video);

				mSeekBar.setProgress(0);
				mSeekBar.setMax(videoView.getDuration());
			}
			else{
				Uri video = Uri.parse(currentVideoPath);
				videoView.setVideoURI(video);

				mSeekBar.setProgress(0);
				mSeekBar.setMax(videoView.getDuration());
			}
		} catch (Exception e) {
		}
		
		// VideoView.setOnInfoListener exists only from API 17, which is why onInfo is limited to
		// those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(this);
		}
		
		videoView.setOnPreparedListener(new OnPreparedListener()
		{

			class TimedTextListener 
			implements OnTimedTextListener
			{

				@SuppressLint("NewApi")
				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) 
				{
					// A TimedText whose text is null clears the line, so an old subtitle does not
					// stay on screen past its cue.
					if (text != null) {
						// Let's check if the current subtitle should be changed
						if (text.getText() != null) {
							subTextView.setText(text.getText());
						} else {
							subTextView.setText("");
						}
					}

				}

			}

			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp)
			{

				// Attached on every prepare, so a newly loaded video gets its own listener.
				if (hasSubtitle) {
					mp.setOnTimedTextListener(new TimedTextListener());
				}

				if (subOn) {

					if (currentVideoPath != null) {
						subs_box.setPlayer(mp);

						// The subtitle path is the video path with its extension swapped for
						// ".srt", read as SubRip.
						subs_box.setSubtitleSource(subtitlePathFor(currentVideoPath), "application/x-subrip");
					}
				}
				// Stored statically for openPopupPlayer's popup checks.
				videoWidth = mp.getVideoWidth();
				if(prefs.isProtectedMode())
					videoHeight = mp.getVideoHeight();
				else
					videoHeight = mp.getVideoHeight();

				prefs.isProtectedMode();
			}
		});

		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon shows the state after the tap: new_ply once paused, tab_pos_blue once
				// playing.
				if(videoView.isPlaying())
				{
					mPlayButton.setBackgroundResource(R.drawable.new_ply);
					videoView.pause();
				}
				else
				{
					mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
					videoView.start();
				}
			}
		});

		mBackwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {


				if(videoViewWidth==2)
				{current_listvideo--;}

				// Wrapping picks the last non-ad item. With items [v0, ad1, v2, v3, ad4], going
				// back from 0 lands on index 4, which is an ad, so v3 plays. From 2, item 1 is an
				// ad and 2 > 1, so v0 plays.
				if(current_listvideo<=0)
				{


					Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();
					if(VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size()-1).isAd)
					{	playVideoAt(VideoListAdapter.videoItems.size()-2);}
					else
					{	playVideoAt(VideoListAdapter.videoItems.size()-1);}

				}
				else
				{
					// When the previous item is an ad it is skipped. If that ad sits at index 0,
					// playback wraps to the end, skipping an ad there too.
					if(VideoListAdapter.videoItems.get(current_listvideo-1).isAd){  
						if(current_listvideo>1)
						{
							playVideoAt(current_listvideo - 2);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Last Video of Folder", Toast.LENGTH_SHORT).show();


							if(VideoListAdapter.videoItems.get(VideoListAdapter.videoItems.size()-1).isAd)
							{	playVideoAt(VideoListAdapter.videoItems.size()-2);}
							else
							{	playVideoAt(VideoListAdapter.videoItems.size()-1);}

						}
					}
					else
					{
						playVideoAt(current_listvideo - 1);
					}
				}
			}
		});



		popupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {


				// Before API 23 the overlay permission needs no runtime check, so the popup opens
				// directly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					openPopupPlayer();
				}
				else {
					//If the draw over permission is not available open the settings screen
					//to grant the permission.
					if (Settings.canDrawOverlays(getApplicationContext())) // check for permission and Implement accordingly
					{

						openPopupPlayer();
					} else {
						showPermissionDialog(MainActivity.this,"Permission needed",getString(R.string.System_permission_dialog_message));
					}
				}
			}


		});

		mForwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With [v0, ad1, v2, v3, ad4]: from 0 the next item is an ad and 0 < 3, so v2
				// plays. From 3 the next item is ad4 and 3 < 3 fails, so playback wraps to 0 with
				// the "First Video of Folder" toast.
				if (current_listvideo < (VideoListAdapter.videoItems.size() - 1)) {
					Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(current_listvideo + 1).isAd + "and position==" + current_listvideo + 1);
					if (VideoListAdapter.videoItems.get(current_listvideo + 1).isAd) {
						if (current_listvideo < (VideoListAdapter.videoItems.size() - 2)) {
							playVideoAt(current_listvideo + 2);
						} else {
							Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();


							playVideoAt(0);

						}

					} else {
						playVideoAt(current_listvideo + 1);
					}
				} else {
					Toast.makeText(getApplicationContext(), "First Video of Folder", Toast.LENGTH_LONG).show();

					playVideoAt(0);
				}

			}
		});

		btn_Repeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Advances the mode first so updateRepeatImage shows the new one.
				cycleRepeatMode();
				updateRepeatImage();
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	Toast.makeText(getApplicationContext(), "Unsupported Video Format. Pl. Select another Video", Toast.LENGTH_LONG).show();
				
				// Moves one index forward without the ad check that playVideoAt's callers perform.
				// Any exception, for example an index past the list end, is swallowed and leaves
				// playback stopped.
				if (autoplay_next) {
					try {
						current_listvideo++;

						currentVideoPath = copyriteProtectedVideoPath = (VideoListAdapter.videoItems.get(current_listvideo).path);


						Uri video = Uri.parse(copyriteProtectedVideoPath);

						if(prefs.isProtectedMode())
						{                   		

							videoView.setVideoURI(video);

							mSeekBar.setProgress(0);
							mSeekBar.setMax(videoView.getDuration());
						}
						else{

							videoView.setVideoURI(video);

							mSeekBar.setProgress(0);
							mSeekBar.setMax(videoView.getDuration());

						}
						if(prefs.isProtectedMode())
						{
							videoView.start();
							scheduleProgressUpdate();
						}
						else
						{
							videoView.start();
							scheduleProgressUpdate();
						}
					} catch (Exception e) {
					}



				} else {
					finish();
				}

				return true;
			}
		});
		videoView.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				
				// Mode 2 follows the same next-item and ad-skip rules as the forward button, but
				// wraps to 0 without a toast.
				if(repeatMode == 2)
				{
					if(current_listvideo<(VideoListAdapter.videoItems.size()-1))
					{
						Log.e("GridViewAds", "flag==" + VideoListAdapter.videoItems.get(current_listvideo + 1).isAd + "and position==" + current_listvideo + 1);
						if(VideoListAdapter.videoItems.get(current_listvideo+1).isAd)
						{
							if(current_listvideo<(VideoListAdapter.videoItems.size()-2))
							{
								playVideoAt(current_listvideo + 2);
							}
							else
							{	playVideoAt(0);}

						}
						else
						{
							playVideoAt(current_listvideo + 1);
						}

					}
					else
					{	playVideoAt(0);}

				}
				else if(repeatMode == 1 )
				{

					// Mode 1 reloads the same index through playVideoAt, which restarts it from
					// the beginning.
					playVideoAt(current_listvideo);
				}
				else
				{
					mPlayButton.setBackgroundResource(R.drawable.new_ply);}
			}
		});

		layoutRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both detectors see every event, so taps toggle the controls while drags at the
				// screen edges change volume or brightness.
				tapGestureDetector.onTouchEvent(event);
				gestureScrollDetector.onTouchEvent(event);
				// A drag's volume or brightness baseline lasts until the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mVolume = -1;
					mBrightness = -1;
					layout_operation_volume_brightness.setVisibility(View.GONE);
				}
				// Returning true keeps the whole gesture, up to ACTION_UP, coming to this
				// listener.
				return true;
			}
		});
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// The tracks are listed once for each player, so a track chosen in the dialog stays through
		// later info events such as buffering.
		if (hasSubtitle && activePlayer != mp) {
			activePlayer = mp;
			TrackInfo[] trackInfo = mp.getTrackInfo();

			if(!trackLabels.isEmpty())
				trackLabels.clear();
			// Rebuilt from scratch for each new player so rows from an earlier video do not
			// remain.
			trackLabels.add(0, "Disable");
			audioVideoTrackCount = 0;

			boolean checkfirst=true;
			for (int i = 0; i < trackInfo.length; i++) {
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
					audioVideoTrackCount++;
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					// audioVideoTrackCount counts the audio and video tracks seen so far. The label
					// index is the track index shifted by that count minus one; for the tracks
					// [video, audio, text], the text track at i=2 gets 2 - 1 = 1.
					trackLabels.add((i-(audioVideoTrackCount-1)), "Track " + (i-(audioVideoTrackCount-1)) + " - [" + trackInfo[i].getLanguage() + "]");
					// The first timed text track found is selected on the player straight away, so
					// subtitles appear without opening the dialog.
					if(checkfirst){
						mp.selectTrack(i);
						selectedTrack = i;
						checkfirst=false;
					}
				}
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN);
				if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO)
					audioVideoTrackCount++;
			}

			// Once a track has been selected, the subtitle_text view is hidden.
			if(selectedTrack != 0)
				subtitle_text.setVisibility(View.GONE);
		}

		// Returns true for every info event.
		return true;
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {

			// "Position" is the millisecond offset written by onSaveInstanceState; any failure
			// restoring it is ignored.
			restored_position = savedInstanceState.getInt("Position");
			videoView.seekTo(restored_position);
			videoView.start();

		} catch (Exception e) {
		}

	}

	@Override
	public void onResume() {
		// A call paused playback and onPause saved video_position, so playback resumes there;
		// moving to 2 keeps a later onResume from seeking again.
		if(interrupted_status == 1){
			interrupted_status=2;

			videoView.seekTo(video_position);
			videoView.start();

			mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
		}
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);  
		// Saves the playback offset in milliseconds under the key onRestoreInstanceState reads.
		savedInstanceState.putInt("Position", videoView.getCurrentPosition());

		// When this instance was opened from the audio notification, playback is started here and
		// the flag moved to 50.
		if (PlayAudioService.flagOpenVideo == 40) {

			videoView.start();
			PlayAudioService.flagOpenVideo = 50;
		}

	}
	@Override
	public void onStart() {

		super.onStart();
		try{
			// Starts the 20-second auto-hide each time the activity becomes visible.
			mHandlerHideController.postDelayed(mActionHideController, SHOW_OPERATION_DELAY_TIME);}
		catch(Exception e){
		}

		Log.e("on appopen","on appopen PlayAudioService.flag_open_video="+PlayAudioService.flagOpenVideo);
		// 40 is set by onCreate when the audio notification opened this activity; the video then
		// continues from the service's position, path and list index.
		if (PlayAudioService.flagOpenVideo == 40)
		{
			try
			{
				PlayAudioService.flagOpenVideo = 50;
				current_listvideo = PlayAudioService.videoIndex;

				// Read before the service player is released below, since the position can no
				// longer be read after release().
				int resumeTime = PlayAudioService.mediaPlayer.getCurrentPosition();
				currentVideoPath = PlayAudioService.videoPath;
				 videoView.setVideoPath(Uri.parse(currentVideoPath).toString());

				videoView.seekTo(resumeTime);
				videoView.start();
				mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
				scheduleProgressUpdate();
				PlayAudioService.mediaPlayer.pause();
				PlayAudioService.mediaPlayer.stop();
				PlayAudioService.mediaPlayer.release();
				stopService(new Intent(this, PlayAudioService.class));



			}
			catch(Exception ex)
			{
			}
		}	
		else
		{
			Log.e("MainActivity"," mVodView.start() else else");
			try
			{
				// At 100 the service player is paused if playing, then stopped and released, and
				// the service is stopped before the gallery video loads.
				if(PlayAudioService.flagOpenVideo == 100)
				{
					if (PlayAudioService.mediaPlayer != null) {

						if (PlayAudioService.mediaPlayer.isPlaying()) {
							PlayAudioService.mediaPlayer.pause();
						}
						PlayAudioService.mediaPlayer.stop();
						PlayAudioService.mediaPlayer.release();
					}
					stopService(new Intent(this, PlayAudioService.class));
				}	
				// Every path through onStart leaves the flag at 50 unless an exception skips this
				// line.
				PlayAudioService.flagOpenVideo = 50;
				current_listvideo = VideoListAdapter.selectedPosition;

				currentVideoPath = GalleryActivity.outputName;

				// Loads the gallery selection again, so returning to the activity restarts that
				// video from its beginning.
				videoView.setVideoURI(Uri.parse(currentVideoPath));
				videoView.start();
				mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
				scheduleProgressUpdate();

			}
			catch(Exception e)
			{
			}

		}
		updateRepeatImage();
	}

	@Override
	public void onPause() {

		// Detaches the subtitle view from the player before the activity pauses.
		if (subOn && null != subs_box) {
			subs_box.setPlayer(null);
		}

		super.onPause();
		// Records where a call interrupted playback so onResume can seek back to it.
		if(interrupted_status == 1){
			video_position = videoView.getCurrentPosition();
		}
		// A marker set by openPopupPlayer means a popup service now plays the video, so this
		// screen closes instead of pausing.
		if(GalleryActivity.defaultServiceMarker == 100)
		{finish();}
		else if(GalleryActivity.serviceOneMarker == 250)
		{finish();}
		else if(GalleryActivity.serviceTwoMarker == 300)
		{finish();}
		else if(GalleryActivity.serviceThreeMarker == 400)
		{finish();}
		else
		{
			// With the pause setting off, the sound goes on in PlayAudioService.
			if(!prefs.preferences.getBoolean(prefs.pauseKey, true) && videoView.isPlaying())
				startService(new Intent(this, PlayAudioService.class).putExtra("position", videoView.getCurrentPosition()).putExtra("index", current_listvideo));
			prefs.isProtectedMode();
		}

		// Runs after any hand-off to PlayAudioService, so the activity's own player stops in every
		// case.
		if(videoView.isPlaying()){
			videoView.pause();     
			mPlayButton.setBackgroundResource(R.drawable.tab_play);

		}
	}

	@Override
	public void onDestroy() {
		// The progress task reposts itself and the call listener stays registered, so both go
		// with the activity.
		mHandlerProgressUpdate.removeCallbacks(mActionProgressUpdate);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only unregisters when onCreate managed to register the listener.
		if(tm != null && callStateListener != null)
			tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser){
		// Only user drags seek; ProgressUpdateTask's setProgress calls come with fromUser false,
		// so they do not loop back into seekTo.
		if(fromUser){
			seekBar.setMax(videoView.getDuration());
			videoView.seekTo(seekBar.getProgress());
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(prefs.isProtectedMode()){jump=jump +10*1000;}}


	/**
	 * Refreshes the seek bar and time labels from the video position, then reposts itself every
	 * 100 ms. Once started, it keeps running until it is removed from mHandlerProgressUpdate, as
	 * onDestroy does.
	 */
	public class ProgressUpdateTask implements Runnable{

		public final MainActivity activity;

		public ProgressUpdateTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The maximum is reset on each tick because the duration is not available until the
			// video is prepared.
			mSeekBar.setMax(videoView.getDuration());
			mSeekBar.setProgress(videoView.getCurrentPosition());
			long currentPosition = videoView.getCurrentPosition();
			mMaxTimeDisplayText.setText(""+mTimeFormatter.formatTime(videoView.getDuration()));
			mCurrentExecTimeDisplayText.setText("" + mTimeFormatter.formatTime(currentPosition));

			mHandlerProgressUpdate.postDelayed(this, 100);
		}

	}

	/**
	 * Loads the item at index, updates the shared path fields and the list position, and starts
	 * playback. The index must be valid for VideoListAdapter.videoItems.
	 */
	public void playVideoAt(int index)
	{
		// Both static path fields get the new path, so openPopupPlayer and the services compare
		// against it.
		currentVideoPath = copyriteProtectedVideoPath = (VideoListAdapter.videoItems.get(index).path);
		// Also updates the adapter's selectedPosition, so the gallery selection follows the
		// player.
		current_listvideo = VideoListAdapter.selectedPosition = index;
		videoView.setVideoURI(Uri.parse(currentVideoPath));

		mSeekBar.setProgress(0);
		// Right after setVideoURI the duration is not known yet; ProgressUpdateTask corrects the
		// maximum once playback runs.
		mSeekBar.setMax(videoView.getDuration());
		videoView.start();
		scheduleProgressUpdate();

		mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
	}

	public void cycleRepeatMode()
	{
		// Cycles 0 → 1 → 2 → 0; any other value is left unchanged.
		if(repeatMode == 0)
		{repeatMode = 1;}
		else if(repeatMode == 1)
		{repeatMode = 2;}
		else if(repeatMode == 2)
		{repeatMode = 0;}
		Log.e("DefaultServ","repeatCounter=="+repeatMode);
	}

	public class FullscreenClickListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Locks the requested orientation to portrait or landscape, and the lock stays until
			// the button is tapped again; onConfigurationChanged then shows or hides the action
			// bar.
			if(fullscreenMode)
			{
				mFullScreenButton.setBackgroundResource(R.drawable.screen_rotation);
				fullscreenMode = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				mFullScreenButton.setBackgroundResource(R.drawable.screen_rotation);
				fullscreenMode = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	public class CloseClickListener implements android.view.View.OnClickListener
	{
		public final MainActivity activity;

		public CloseClickListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Just finishes; onPause still runs its marker checks and the optional hand-off to the
			// audio service.
			activity.finish();
		}
	}
	/**
	 * Lists trackLabels with the selected track checked. A track is selected on the player that
	 * onInfo reported and its text shown; "Disable" hides the text.
	 */
	public void showSubtitleDialog()
	{
		CharSequence[] tracks = trackLabels.toArray(new CharSequence[trackLabels.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Subtitle track");
		// The checked row is selectedTrack minus (audioVideoTrackCount − 1). For tracks [video,
		// audio, text] the count is 2, so track 2 maps to row 1; choosing row 1 maps back to track
		// 2.
		builder.setSingleChoiceItems(tracks, selectedTrack-(audioVideoTrackCount-1), new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int item) {
				selectedTrack = item+(audioVideoTrackCount-1);
				// Row 0 only hides subTextView; it does not deselect the track on the player.
				if(item == 0)
				{	subTextView.setVisibility(View.GONE);}
				else
				{
					activePlayer.selectTrack(selectedTrack);
					subTextView.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	public class SubtitleButtonListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			showSubtitleDialog();
		}
	}
	public class CallStateListener extends PhoneStateListener{

		public final MainActivity activity;

		public CallStateListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			//react on call states 

			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:

				// Resumes only while the status is still 1; after onResume has moved it to 2, call
				// end does nothing.
				if(interrupted_status ==1){
					videoView.start();
					mPlayButton.setBackgroundResource(R.drawable.tab_pos_blue);
				}
				break;
			// Ringing pauses playing video, marks the interruption, and shows the play icon.
			case TelephonyManager.CALL_STATE_RINGING:
				if(videoView!= null)
				{
					if(videoView.isPlaying())
					{	interrupted_status =1;
					videoView.pause();

					mPlayButton.setBackgroundResource(R.drawable.tab_play);
					}
				}
				break;
			// Answering or dialing pauses and marks the interruption too, but leaves the play
			// button icon as it is.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(videoView!= null)
				{
					if(videoView.isPlaying())
					{	interrupted_status =1;  
					videoView.pause();
					}
				}
				break;
			}
			super.onCallStateChanged(state, phoneNumber);
		}
	}
	public class HideControlsTask implements Runnable {
		public final MainActivity activity;

		public HideControlsTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Hides only when the controls are shown, because toggleController would otherwise
			// make them visible.
			if(layout_player.isShown())
				toggleController();
		}
	}


	public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		public TapGestureListener(MainActivity activity) {
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}



		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap (not part of a double tap) restarts the 20-second hide timer,
			// then toggles the controls.
			mHandlerHideController.removeCallbacks(mActionHideController);
			mHandlerHideController.postDelayed(mActionHideController, SHOW_OPERATION_DELAY_TIME);
			toggleController();
			return true;
		}


	}
	public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		// Right edge adjusts volume, left edge adjusts brightness
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// The drag is measured from where it started, not step by step, and only the outer
			// fifths of the screen react. With width 1080, x > 864 sets volume and x < 216 sets
			// brightness. With height 1920, a start y of 1500 and a current raw y of 1020 give 480
			// / 1920 = 0.25; dragging up gives positive values.
			float xPos = e1.getX();
			float yPos = e1.getY();

			int yOffset = (int) e2.getRawY();
			Display display = getWindowManager().getDefaultDisplay();

			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (xPos > 4.0 * screenWidth / 5.0)
			{
				adjustVolume((yPos - yOffset) / screenHeight);
			}        
			else if (xPos < screenWidth / 5.0)
			{     
				adjustBrightness((yPos - yOffset) / screenHeight);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@SuppressLint("WrongViewCast")
	public void adjustBrightness(float percent) {
		// The baseline is taken once per drag, and the touch listener clears it on ACTION_UP. A
		// window value of 0 or below, including the default, is treated as 0.5.
		if (mBrightness < 0) {
			mBrightness = getWindow().getAttributes().screenBrightness;
			if (mBrightness <= 0.00f)
			{
				mBrightness = 0.50f;
			}
			else if (mBrightness < 0.01f)
			{
				mBrightness = 0.01f;
			}        

			operation_bg.setImageResource(R.drawable.video_brightness_bg); 
			layout_operation_volume_brightness.setVisibility(View.VISIBLE); 
		}     

		WindowManager.LayoutParams windowAttributes = getWindow().getAttributes();
		// Baseline plus drag, clamped to [0.01, 1]; for example 0.5 + 0.25 = 0.75. This changes
		// only this window's brightness, not the system setting.
		windowAttributes.screenBrightness = mBrightness + percent;
		if (windowAttributes.screenBrightness > 1.0f)
			windowAttributes.screenBrightness = 1.0f;
		else if (windowAttributes.screenBrightness < 0.01f)
			windowAttributes.screenBrightness = 0.01f; 
		getWindow().setAttributes(windowAttributes);
		ViewGroup.LayoutParams lp = operation_percent.getLayoutParams();
		// The indicator bar's width is the full bar's width scaled by the new brightness.
		lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * windowAttributes.screenBrightness);
		operation_percent.setLayoutParams(lp);
	}

	@SuppressLint("WrongViewCast")
	public void adjustVolume(float percent) {
		// The current music volume becomes the baseline for this drag and the volume indicator
		// appears.
		if (mVolume == -1) {
			mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mVolume < 0)
				mVolume = 0;
			operation_bg.setImageResource(R.drawable.video_volumn_bg);
			layout_operation_volume_brightness.setVisibility(View.VISIBLE); 
		}

		// With mMaxVolume 15, baseline 6 and percent 0.25: (int) 3.75 = 3, plus 6 gives 9, clamped
		// to [0, 15]. Flag 0 sets the volume without showing the system volume UI.
		int index = (int) (percent * mMaxVolume) + mVolume;
		if (index > mMaxVolume)
			index = mMaxVolume;
		else if (index < 0)
			index = 0;                

		// change music stream volume
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

		// changed UI
		ViewGroup.LayoutParams lp = operation_percent.getLayoutParams();
		// The bar width is the full width × 9 / 15 in the example above; integer math rounds it
		// down.
		lp.width = findViewById(R.id.operation_full).getLayoutParams().width * index / mMaxVolume;
		operation_percent.setLayoutParams(lp);

	}

	public void showPermissionDialog(Activity context, String title, CharSequence message) {

		// The button labelled "Cancel" only dismisses the dialog; "Open Settings" leads to the
		// permission request.
		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.MyAlertDialogStyle));
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		dialog.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestOverlayPermission();        			}
		}).show();
	}
	/**
	 * to request the permission "Display over other apps" from the system
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void requestOverlayPermission() {


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.canDrawOverlays(this)) {
				// Opens the overlay settings page for this package; the result comes back to
				// onActivityResult under OVERLAY_PERMISSION_REQ_CODE. Nothing is requested when
				// permission is already granted.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent,OVERLAY_PERMISSION_REQ_CODE);
			}

		}
	}


	public void openPopupPlayer() {
		// Runs before any popup limit checks, so the button is highlighted even when no popup
		// starts.
		if(!popup_launched){
			popupButton.setBackgroundResource(R.drawable.popup_tab_blue);
		}
		// In multi-popup mode, popupCount counts the popups started. At 3 no more are
		// started, and the GalleryActivity flags choose which service slot is used.
		if(prefs.preferences.getBoolean(prefs.multiPopupKey, true))
		{
			if((GalleryActivity.popupCount == 3))
			{
				Toast.makeText(getApplicationContext(), "Maximum Of 3 Popups Allowed", Toast.LENGTH_LONG).show();
			}
			else if(GalleryActivity.serviceOneFree)
			{
				// The first free slot decides: if slot one already plays this path, nothing starts
				// and no toast is shown, and slots two and three are not tried.
				if(!currentVideoPath.equals(serviceOne.currentVideoPath))
				{
					GalleryActivity.popupCount+=1;
					// The marker values set here are the ones onPause checks, so the finish()
					// below does not hand audio to PlayAudioService.
					GalleryActivity.serviceOneMarker = 250;
					Intent serviceIntent = new Intent(MainActivity.this, serviceOne.class);
					serviceIntent.putExtra("mode", "fullscreen");
					serviceIntent.putExtra("repeatCounter", repeatMode);
					startService(serviceIntent);
					Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
				}
			}
			else if(GalleryActivity.serviceTwoFree)
			{
				// A video height of exactly 1080 refuses slot two with a toast.
				if(videoHeight == 1080)	
				{Toast.makeText(getApplicationContext(), "Only one Popup allowed ", Toast.LENGTH_SHORT).show();}
				else if(!currentVideoPath.equals(serviceOne.currentVideoPath) && !currentVideoPath.equals(serviceTwo.currentVideoPath))
				{
				GalleryActivity.popupCount+=1; 
				GalleryActivity.serviceTwoMarker = 300;
				Intent serviceIntent = new Intent(MainActivity.this, serviceTwo.class);
				serviceIntent.putExtra("mode", "fullscreen");
				serviceIntent.putExtra("repeatCounter", repeatMode);
				startService(serviceIntent);
				Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
				}
				else
				{Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_LONG).show();}
			}
			else if(GalleryActivity.serviceThreeFree)
			{
				if(!currentVideoPath.equals(serviceThree.currentVideoPath) && !currentVideoPath.equals(serviceTwo.currentVideoPath) && !currentVideoPath.equals(serviceOne.currentVideoPath))
				{
					GalleryActivity.popupCount+=1;
					GalleryActivity.serviceThreeMarker = 400;
					Intent serviceIntent = new Intent(MainActivity.this, serviceThree.class);
					serviceIntent.putExtra("mode", "fullscreen");
					serviceIntent.putExtra("repeatCounter", repeatMode);

					startService(serviceIntent);
					Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			// Single-popup mode uses DefaultService and checks popupCount against 3 but does not
			// increment it.
			if(GalleryActivity.popupCount == 3)
			{
				Toast.makeText(getApplicationContext(), "Maximum limit over", Toast.LENGTH_LONG).show();
			}
			else if(currentVideoPath.equals(DefaultService.currentVideoPath))
			{
				Toast.makeText(getApplicationContext(), "Video already Playing in Popup", Toast.LENGTH_SHORT).show();
			}
			else
			{
			GalleryActivity.defaultServiceMarker = 100;
			Intent serviceIntent = new Intent(MainActivity.this, DefaultService.class);
			serviceIntent.putExtra("mode", "fullscreen");
			serviceIntent.putExtra("repeatCounter", repeatMode);
			startService(serviceIntent);

			Toast.makeText(getApplicationContext(), "You can resize the Popup by Pinch/Zoom", Toast.LENGTH_LONG).show();
			}}

		// Finishes the activity whether or not a popup service was started.
		finish();
	}

	// Replaces the video file extension with ".srt"
	public String subtitlePathFor(String videoPath) {
		// For "/movies/clip.mp4" this gives "/movies/clip.srt". The last dot wins even inside a
		// folder name, so "/my.dir/clip" gives "/my.srt". A path with no dot makes substring throw
		// StringIndexOutOfBoundsException.
		int periodIndex = videoPath.lastIndexOf(".");
		String newPath = videoPath.substring(0, periodIndex);

		newPath = newPath + ".srt";
		return newPath;
	}
}
