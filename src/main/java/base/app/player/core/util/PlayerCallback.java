/*
 * Carries serviceOne's popup across a screen-off and unlock cycle, through serviceOne's static
 * fields. Screen off saves the position and video index. With the resume setting on, it also
 * replaces the popup with its sound. Unlock sets resumeRequested and starts the service again, and
 * the service picks up from what was saved.
 */
package base.app.player.core.util;

import android.content.Intent;

import app.popup.player.core.watcher.EventWatcher;

import com.Quavotia.popupplayer.Video_Service.PlayerService.PlayAudioService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceOne;

/**
 * serviceOne across screen off and on: playbackState 100 while the screen is off, 250 to resume.
 */
public class PlayerCallback implements EventWatcher.Listener {
    public final serviceOne service;

    public PlayerCallback(serviceOne service) {
        this.service = service;
    }

    @Override
    public void onScreenOff() {
        // A second screen off before the user is back changes nothing; with the resume setting
        // on, a paused popup stays on screen, silent.
        if (serviceOne.playbackState == 100 || (service.resumePlayback && !service.videoView.isPlaying())) {
            return;
        }
        // Saved before the pause so that sound and resumed picture both start where the picture
        // stopped.
        serviceOne.savedPosition = service.videoView.getCurrentPosition();
        serviceOne.startIndex = service.videoIndex;
        // With the resume setting on, the popup leaves the screen and its sound goes on.
        if (service.resumePlayback) {
            service.videoView.pause();
            service.windowManager.removeView(service.popupView);
            // Null when the file can't be played, and then no sound plays while the screen is off.
            service.mediaPlayer = PlayAudioService.playSound(serviceOne.currentVideoPath, serviceOne.savedPosition);
        }
        serviceOne.playbackState = 100;
    }

    @Override
    public void onUserPresent() {
        if (serviceOne.playbackState == 100) {
            serviceOne.playbackState = 250;
            serviceOne.resumeRequested = true;
            // getClass is the running class, so a subclass of serviceOne restarts itself rather
            // than serviceOne.
            service.startService(new Intent(service, service.getClass()));
        }
    }
}
