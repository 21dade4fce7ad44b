package com.zenvavo.ma8asel.laundrydelegate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import laundrybackend.LaundryBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend of stubs/ where ApiUrls points, and waits for Volley's replies under
 * Robolectric's paused main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static LaundryBackend startBackend(Path seed) throws Exception {
        return LaundryBackend.start(URI.create(ApiUrls.BASE_URL).getPort(), seed);
    }

    /* Runs the main looper until the condition holds; the fake clock stays put, so the screens'
       10 s timers don't fire */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /* The next activity the app started, or null */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /* Waits for the app to start an activity and starts it as the system would */
    public static Activity follow() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted()) != null);
        return start(next[0]);
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
