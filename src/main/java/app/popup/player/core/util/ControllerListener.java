/*
 * Carries serviceThree's popup across one screen-off and unlock cycle, using serviceThree's static
 * fields. On screen off it records the position and index. With the resume setting on, it also
 * swaps the popup for background sound from PlayAudioService.playSound. On unlock it sets the
 * resume flag and restarts serviceThree, which reads what was saved.
 */
package app.popup.player.core.util;

import android.content.Intent;

import app.popup.player.core.watcher.EventWatcher;

import com.Quavotia.popupplayer.Video_Service.PlayerService.PlayAudioService;
import com.Quavotia.popupplayer.Video_Service.Service.serviceThree;

/**
 * serviceThree across screen off and on: playbackMode 500 while the screen is off, 600 to resume.
 */
public class ControllerListener implements EventWatcher.Listener {
    public final serviceThree service;

    public ControllerListener(serviceThree service) {
        this.service = service;
    }

    @Override
    public void onScreenOff() {
        // A second screen off before the user is back changes nothing; with the resume setting
        // on, a paused popup stays on screen, silent.
        if (serviceThree.playbackMode == 500 || (service.resumePlayback && !service.videoView.isPlaying())) {
            return;
        }
        // The position is saved before the pause, so both the sound and the later resume start
        // where the picture stopped.
        serviceThree.savedPosition = service.videoView.getCurrentPosition();
        serviceThree.savedIndex = service.currentIndex;
        // With the resume setting on, the popup leaves the screen and its sound goes on.
        if (service.resumePlayback) {
            service.videoView.pause();
            service.windowManager.removeView(service.popupView);
            // playSound returns null when the file can't be played, so mediaPlayer can be null
            // after this line.
            service.mediaPlayer = PlayAudioService.playSound(serviceThree.currentVideoPath, serviceThree.savedPosition);
        }
        serviceThree.playbackMode = 500;
    }

    @Override
    public void onUserPresent() {
        if (serviceThree.playbackMode == 500) {
            // Only a cycle that recorded 500 resumes. An unlock after a skipped screen off changes
            // nothing.
            serviceThree.playbackMode = 600;
            serviceThree.isResumePending = true;
            service.startService(new Intent(service, serviceThree.class));
        }
    }
}
