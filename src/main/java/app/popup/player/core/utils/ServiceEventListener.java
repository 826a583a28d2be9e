/*
 * Carries serviceTwo's popup across a screen-off and unlock cycle, through serviceTwo's static
 * fields. Screen off saves the position and index, and with the resume setting on it pauses the
 * video, removes the popup window and starts the sound alone. Unlock marks a resume and restarts
 * serviceTwo so that it rebuilds from the saved values.
 */
package app.popup.player.core.utils;

import android.content.Intent;

import app.popup.player.core.watcher.EventWatcher;

import com.Quavotia.popupplayer.Video_Service.PlayerService.PlayAudioService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceTwo;

/**
 * serviceTwo across screen off and on: playMode 300 while the screen is off, 400 to resume.
 */
public class ServiceEventListener implements EventWatcher.Listener {
    public final serviceTwo service;

    public ServiceEventListener(serviceTwo service) {
        this.service = service;
    }

    @Override
    public void onScreenOff() {
        // A second screen off before the user is back changes nothing; with the resume setting
        // on, a paused popup stays on screen, silent.
        if (serviceTwo.playMode == 300 || (service.resumePlayback && !service.videoView.isPlaying())) {
            return;
        }
        // This is read before any pause, so the audio and the rebuilt popup both continue from
        // this point.
        serviceTwo.savedPosition = service.videoView.getCurrentPosition();
        serviceTwo.savedIndex = service.currentIndex;
        // With the resume setting on, the popup leaves the screen and its sound goes on.
        if (service.resumePlayback) {
            service.videoView.pause();
            service.windowManager.removeView(service.popupView);
            // This is null when playSound can't open the file; the popup is gone either way.
            service.mediaPlayer = PlayAudioService.playSound(serviceTwo.currentVideoPath, serviceTwo.savedPosition);
        }
        serviceTwo.playMode = 300;
    }

    @Override
    public void onUserPresent() {
        if (serviceTwo.playMode == 300) {
            // The state moves from 300 to 400 only here, so a second unlock event before the
            // restart doesn't start the service again.
            serviceTwo.playMode = 400;
            serviceTwo.resumeFlag = true;
            service.startService(new Intent(service, serviceTwo.class));
        }
    }
}
