/*
 * Starts the seeded backend and launches SplashScreenActivity under Robolectric. It then keeps
 * following any activity the current screen starts until none has started for a while. Finally it
 * prints the class of the screen reached and saves a PNG of that screen's window. The backend is
 * stopped in a finally block, so it goes down even if a step throws.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenvavo.ma8asel.laundrydelegate.activities.SplashScreenActivity;

import java.io.FileOutputStream;

import laundrybackend.LaundryBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (a launcher, not a test; the plain test run leaves it out): starts the backend,
 * launches the launcher activity as its host would, follows the activities it starts, prints the
 * screen reached and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Uses the same seed file as the tests, so it starts from the same data.
        LaundryBackend backend = TestSupport.startBackend(AppTest.SEED);
        try {
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // Waits at most 10 seconds for the first screen change.
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                TestSupport.waitUntil(() -> true);
                Intent next = TestSupport.nextStarted();
                if (next != null) {
                    // The started intent is launched for real, and following continues from the
                    // new screen.
                    activity = TestSupport.start(next);
                    // Each new screen resets the limit to 2 seconds. For example, with starts at 1
                    // s and 2.5 s the loop ends at about 4.5 s.
                    deadline = System.currentTimeMillis() + 2_000;
                }
                // Polls for new starts every 50 ms.
                Thread.sleep(50);
            }
            System.out.println("Screen reached: " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size as laid out under the w360dp-h640dp-xhdpi
            // qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            backend.stop();
        }
    }
}
