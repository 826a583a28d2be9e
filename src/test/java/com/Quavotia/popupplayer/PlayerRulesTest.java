/*
 * Checks TimeUtils' time labels and its conversions between seek bar percent and milliseconds.
 * Also checks that SubtitleView shows SubRip cues as a MediaPlayer's position changes. The
 * subtitle test writes a .srt file and registers a 4,000,000 ms source with ShadowMediaPlayer. It
 * then attaches the view to an activity and seeks, running the looper so the view's posted updates
 * take effect.
 */
package com.Quavotia.popupplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaPlayer;

import app.popup.player.core.utils.TimeUtils;

import com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule.SubtitleView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The rules the player rests on: time labels, seek bar percents, SubRip cues. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void timeLabelsAndPercents() {
        TimeUtils t = new TimeUtils();
        // Labels drop the hour part below one hour and truncate milliseconds, so 59999 reads 0:59
        // and 3600000 reads 1:00:00.
        assertEquals("0:00", t.formatTime(0));
        assertEquals("0:59", t.formatTime(59999));
        assertEquals("59:59", t.formatTime(3599999));
        assertEquals("1:00:00", t.formatTime(3600000));
        assertEquals("10:00:05", t.formatTime(36005000));
        // 25 percent of 60000 is 15000; 100 percent of 2,000,000,000 must come back exact, so the
        // product of percent and total must not overflow int.
        assertEquals(15000, t.progressToTimer(25, 60000));
        assertEquals(2000000000, t.progressToTimer(100, 2000000000));
        assertEquals(25, t.getProgressPercentage(15000, 60000));
        assertEquals(100, t.getProgressPercentage(60000, 60000));
        // A zero total gives 0 rather than dividing by zero.
        assertEquals(0, t.getProgressPercentage(5000, 0));
    }

    SubtitleView view;
    MediaPlayer player;

    String at(int ms) {
        player.seekTo(ms);
        // 200 ms of main-looper time lets the view refresh after the seek before its text is read.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return view.getText().toString();
    }

    @Test
    public void subRipCues() throws Exception {
        File dir = Files.createTempDirectory("srt").toFile();
        File srt = new File(dir, "v.srt");
        // Covers a leading byte order mark, CRLF and LF line ends, a two-line cue and a final cue
        // with no trailing blank line.
        Files.write(srt.toPath(), ("\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nLine one\r\nLine two\r\n\r\n"
                + "2\r\n00:00:04,000 --> 00:00:05,000\r\nSecond\r\n\r\n"
                + "3\n01:02:03,456 --> 01:02:05,000\nLate").getBytes("UTF-8"));
        String video = new File(dir, "v.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new MediaInfo(4000000, 0));
        player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SubtitleView(activity, null);
        activity.setContentView(view);

        view.setSubtitleSource(srt.getPath(), "application/x-subrip");
        view.setPlayer(player);
        // Cue bounds are inclusive: 1000 and 2500 show the first cue while 999 and 2501 show
        // nothing; 3724000 ms is 01:02:04, inside the last cue.
        assertEquals("", at(999));
        assertEquals("Line one\nLine two", at(1000));
        assertEquals("Line one\nLine two", at(2500));
        assertEquals("", at(2501));
        assertEquals("Second", at(4500));
        assertEquals("Late", at(3724000));

        // Clearing the source, or naming a file that does not exist, leaves the text empty.
        view.setSubtitleSource(null, null);
        assertEquals("", at(1000));
        view.setSubtitleSource(new File(dir, "none.srt").getPath(), "application/x-subrip");
        assertEquals("", at(4500));
    }
}
