/*
 * Renders Start_Activity with Robolectric's native graphics on a 360 by 900 dp screen and saves a
 * PNG of the whole window. Nothing is asserted, so the test fails only on an exception.
 */
package com.Quavotia.popupplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.Quavotia.popupplayer.PopupPlayer.All_Activity.Start_Activity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric and writes its start screen to target/start-screen.png:
 * mvn -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Start_Activity activity = Robolectric.buildActivity(Start_Activity.class).setup().get();
        // Runs the posted layout work so the decor view has its final size before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A window not laid out yet has size 0, and createBitmap throws IllegalArgumentException
        // for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
