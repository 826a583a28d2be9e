/*
 * A TextView that polls its MediaPlayer every 100 ms on the UI thread. Each tick it shows the text
 * of the first cue whose range covers the position, or nothing. setSubtitleSource fills the cue
 * list, and setPlayer starts or stops the polling. The two can be called in either order, because
 * each tick reads the current list.
 */
package com.Quavotia.popupplayer.Video_Service.ADO_popupVideoModule;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Shows the SubRip (.srt) cue under the player's position, checked every 100 ms while a player is
 * set.
 */
public class SubtitleView extends TextView implements Runnable {

    /**
     * Times are in milliseconds, and end is inclusive.
     */
    public static class Cue {
        public int start;
        public int end;
        public String text = "";

        public Cue(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public MediaPlayer player;
    public ArrayList<Cue> cues = new ArrayList<Cue>();

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // null detaches the view from its player
    public void setPlayer(MediaPlayer player) {
        this.player = player;
        // Removing the pending tick first keeps a repeated setPlayer from starting a second
        // polling loop.
        removeCallbacks(this);
        if (player != null) {
            post(this);
        }
    }

    // Reads the cues of a SubRip file; a null path, or a file that can't be read, gives none.
    public void setSubtitleSource(String path, String mime) {
        cues.clear();
        if (path == null) {
            return;
        }
        // The file is read as UTF-8 whatever the mime argument says.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            Cue cue = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Strips a byte-order mark so that it can't prefix the first line.
                line = line.replace("\uFEFF", "").trim();
                // A timing line opens a cue. The text lines after it are joined with newlines
                // until a blank line closes the cue. Cue numbers are skipped because they follow a
                // blank line, when cue is null, and text before the first timing line is ignored.
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    cue = new Cue(parseTime(times[0]), parseTime(times[1]));
                    cues.add(cue);
                } else if (line.isEmpty()) {
                    cue = null;
                } else if (cue != null) {
                    cue.text = cue.text.isEmpty() ? line : cue.text + "\n" + line;
                }
            }
        } catch (Exception e) {
            // Any error drops every cue, not only the bad one, so a partly broken file shows no
            // subtitles.
            cues.clear();
        }
    }

    // "01:02:03,456" gives 3723456 ms
    public static int parseTime(String time) {
        // Splits on a colon, comma or dot, so both comma and dot before the milliseconds parse.
        // Fewer than four fields throws.
        String[] parts = time.trim().split("[:,.]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }

    @Override
    public void run() {
        // No new tick is posted, so a null player ends the loop.
        if (player == null) {
            return;
        }
        int position;
        try {
            position = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            // the player was released
            return;
        }
        String text = "";
        for (Cue cue : cues) {
            // Cues are scanned in file order, so when cues overlap the earlier one wins.
            if (position >= cue.start && position <= cue.end) {
                text = cue.text;
                break;
            }
        }
        setText(text);
        // The next tick is posted only after a successful read, so a released player stops the
        // polling.
        postDelayed(this, 100);
    }
}
