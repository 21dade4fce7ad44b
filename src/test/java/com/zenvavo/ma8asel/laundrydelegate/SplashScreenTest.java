/*
 * Robolectric tests of SplashScreenActivity's start-up routing, using TestSupport.follow() to get
 * the activity the splash went on to. A stored login refreshes the token and opens
 * ContainerActivity. No login opens MainActivity. A higher server version opens UpdateActivity
 * even when logged in. A rejected token, or an error reply without token fields, sends the user
 * back to login. Offline, or with the backend unreachable, the splash only toasts and finishes
 * after three seconds; the stored login is kept and nothing is started.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.MainActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.SplashScreenActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.UpdateActivity;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenTest extends AppTest {

    @Test
    public void storedLoginRefreshesTokenAndOpensHome() throws Exception {
        // login() returns the token it stored. The splash must replace it with a new one that the
        // backend still accepts.
        String token = login("966511111111", "pass1234");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity home = TestSupport.follow();
        assertTrue(home instanceof ContainerActivity);
        String refreshed = AppUtils.getPrefString(app(), "token");
        assertNotEquals(token, refreshed);
        assertTrue(backend.hasSession(refreshed));
    }

    @Test
    public void noLoginOpensLogin() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(MainActivity.class.getName(), TestSupport.follow().getClass().getName());
    }

    @Test
    public void offlineShowsToastAndClosesAfterThreeSeconds() {
        // Setting the active network to null makes the app see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(app().getString(R.string.no_internet_for_continue), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // Three seconds of looper time run the delayed finish; before that the splash stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void newerServerVersionOpensUpdateEvenWhenLoggedIn() throws Exception {
        login("966511111111", "pass1234");
        // Raises the reported version to 44. The stub reply further down reports 43 and does not
        // lead to UpdateActivity.
        backend.version = 44;
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(UpdateActivity.class.getName(), TestSupport.follow().getClass().getName());
    }

    @Test
    public void invalidStoredTokenLogsOut() throws Exception {
        login("966511111111", "pass1234");
        // Overwrites only the token, so user and role stay stored and the splash itself has to
        // reject the token and clear all three.
        AppUtils.putStringPrefs(app(), new String[]{"token"}, new String[]{"not-a-session"});
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(MainActivity.class.getName(), TestSupport.follow().getClass().getName());
        assertEquals(app().getString(R.string.please_login_again), ShadowToast.getTextOfLatestToast());
        assertNull(AppUtils.getPrefString(app(), "user"));
        assertNull(AppUtils.getPrefString(app(), "role"));
        assertNull(AppUtils.getPrefString(app(), "token"));
    }

    @Test
    public void errorReplyWithoutTokenFlagsAsksToLoginAgain() throws Exception {
        login("966511111111", "pass1234");
        // Stops the test backend so its port can be taken by a stub server that answers every path
        // the same way.
        backend.stop();
        // Binds the loopback address on BASE_URL's port so the app's requests reach this stub.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(ApiUrls.BASE_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            // The body has error true and a version, but no token fields.
            byte[] body = "{\"error\":true,\"version\":{\"android_delegate_version\":43}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            assertEquals(MainActivity.class.getName(), TestSupport.follow().getClass().getName());
            assertEquals(app().getString(R.string.please_login_again), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the stub even when an assertion fails, so the port is free for later tests.
            server.stop(0);
        }
    }

    @Test
    public void unreachableBackendKeepsTheLoginAndClosesAfterThreeSeconds() throws Exception {
        login("966511111111", "pass1234");
        // With the backend stopped, requests fail to connect. Unlike a rejected token, this must
        // keep the stored login.
        backend.stop();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.waitUntil(() -> app().getString(R.string.bad_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(AppUtils.getPrefString(app(), "user"));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertNull(TestSupport.nextStarted());
    }
}
