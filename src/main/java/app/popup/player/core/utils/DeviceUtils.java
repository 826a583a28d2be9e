/*
 * Static helpers for the player: a file check, a request for landscape and a portrait check.
 */
package app.popup.player.core.utils;

import android.content.Context;
import android.content.res.Configuration;

import app.popup.player.core.display.ScreenController;

import java.io.File;

public class DeviceUtils {

    public static boolean fileExists(String path) {
        // Returns false for a missing path. A null path makes the File constructor throw.
        return new File(path).exists();
    }

    // Asks the system for landscape; ScreenController keeps it until the popup leaves full screen.
    public static void requestRotation(Context context) {
        new ScreenController(context).enterFullscreen();
    }

    public static boolean isPortrait(Context context) {
        // Reads the configuration at call time. Landscape, square or undefined orientations all
        // report false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
