package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.MainActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.SplashScreenActivity;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppTest {

    @Test
    public void storedLoginRefreshesTokenAndOpensHome() throws Exception {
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
}
