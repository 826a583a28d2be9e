/*
 * Plays a video's sound without the picture, in two ways: as a foreground service, and through the
 * static playSound helper that the popup screen-off listeners call. onStartCommand takes the path
 * from MainActivity.currentVideoPath and the index and position from the intent, then starts
 * playback. It then posts a notification whose tap reopens MainActivity with fromNotification set.
 * The static fields are what MainActivity reads when it takes over.
 */
package com.Quavotia.popupplayer.Video_Service.PlayerService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.Quavotia.popupplayer.R;

import java.io.File;

/**
 * Keeps the sound of the video going after the player is left with the pause setting off.
 * flagOpenVideo is 100 while this service holds the player; a tap on its notification sets 40 in
 * MainActivity, which takes over at the same position and stops this service.
 */
public class PlayAudioService extends Service {
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    public static int flagOpenVideo;
    public static int videoIndex;
    public static MediaPlayer mediaPlayer;
    public static String videoPath;

    /**
     * Plays the sound of a video from a position, or returns null when the file can't be played.
     */
    public static MediaPlayer playSound(String path, int position) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare blocks the calling thread until the file is ready.
            player.prepare();
        } catch (Exception e) {
            // The failed player is released so that its resources are freed before null is
            // returned.
            player.release();
            return null;
        }
        // The seek comes after prepare and before start, so playback begins at the saved position;
        // a position of 0 starts at the beginning.
        player.seekTo(position);
        player.start();
        return player;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The path comes from MainActivity rather than the intent, so it must be set before this
        // service starts.
        videoPath = MainActivity.currentVideoPath;
        videoIndex = intent.getIntExtra("index", 0);
        mediaPlayer = playSound(videoPath, intent.getIntExtra("position", 0));
        if (mediaPlayer == null) {
            // When the file can't be played, the service stops without going foreground, and
            // flagOpenVideo keeps its previous value.
            stopSelf();
            return START_NOT_STICKY;
        }
        flagOpenVideo = 100;

        Intent open = new Intent(this, MainActivity.class).putExtra(EXTRA_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so this can run on every
            // start.
            manager.createNotificationChannel(new NotificationChannel("sound", "Background sound", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "sound");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.play)
                .setContentTitle(new File(videoPath).getName())
                .setContentText("Tap to go back to the video")
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Going foreground with notification id 1 keeps the sound playing after the app leaves the
        // screen.
        startForeground(1, builder.build());
        // With NOT_STICKY the system does not restart a killed service, so onStartCommand always
        // receives the intent that started it.
        return START_NOT_STICKY;
    }
}
