/*
 * Forces landscape by adding a zero-size overlay window whose layout asks for sensor landscape,
 * and releases it by removing that window. Because holder is static, enterFullscreen adds at most
 * one window across all instances. DeviceUtils makes a new controller for each request, and any
 * instance can then exit.
 */
package app.popup.player.core.display;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the screen in landscape while a popup is full screen: a service has no activity to set
 * the orientation on, so an empty overlay window that asks for landscape does it. There is one
 * device orientation, so one holder is shared.
 */
public class ScreenController {
    public static View holder;

    public Context context;
    public WindowManager windowManager;

    public ScreenController(Context context) {
        // The application context is used so that the overlay is not tied to the activity or
        // service that made the controller.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void enterFullscreen() {
        if (holder != null) {
            return;
        }
        // TYPE_APPLICATION_OVERLAY replaced TYPE_PHONE from Android O. Either type needs the
        // draw-over-other-apps permission, and without it addView throws.
        int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Zero size plus both flags means the window shows nothing and takes no input; only its
        // orientation request has any effect.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        holder = new View(context);
        windowManager.addView(holder, params);
    }

    public void exitFullscreen() {
        if (holder != null) {
            windowManager.removeView(holder);
            // Clearing holder lets the next enterFullscreen add a fresh window.
            holder = null;
        }
    }
}
