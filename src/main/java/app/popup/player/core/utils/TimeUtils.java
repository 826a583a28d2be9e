package app.popup.player.core.utils;

/**
 * Converts between player positions, time labels and the 0-100 seek bar.
 */
public class TimeUtils {

    // 75000 ms gives "1:15", 3675000 ms gives "1:01:15"
    public String formatTime(long ms) {
        // Division truncates, so 75999 ms also shows 1:15.
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    // 25 percent of 60000 ms gives 15000 ms
    public int progressToTimer(int percent, int durationMs) {
        // The product is widened to long before multiplying so it can't overflow int. For example,
        // 100 × 30000000 exceeds the int range.
        return (int) ((long) percent * durationMs / 100);
    }

    // 15000 ms of 60000 ms gives 25; an unknown duration gives 0
    public int getProgressPercentage(long positionMs, long durationMs) {
        if (durationMs <= 0) {
            return 0;
        }
        // A position past the duration gives more than 100; the result is not clamped.
        return (int) (positionMs * 100 / durationMs);
    }
}
