/*
 * Opens ContainerActivity through DrawerHostTest.openHome for delegate and laundry accounts. The
 * tests check which orders list fragment fills content_home, the drawer's rows and highlight
 * colour, the toolbar title after a drawer tap, and logout online and offline. The drawer's
 * highlighted item is kept in the static NavDrawerFragment.selectedItem, which outlives a single
 * test; logout resets it to 1.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.activities.MainActivity;
import com.zenvavo.ma8asel.laundrydelegate.fragments.NavDrawerFragment;
import com.zenvavo.ma8asel.laundrydelegate.fragments.SuggestionFragment;
import com.zenvavo.ma8asel.laundrydelegate.orders.RechargeRequestsFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends DrawerHostTest {

    /* The toolbar is the action bar, so the titles set show on it */
    private String title() {
        // Reads the toolbar itself, since the screen sets its titles on the action bar.
        return ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String rowText(int position) {
        // Row 0 is the header and shows the account in accountType; every other row shows its
        // label in name.
        return ((TextView) row(position).findViewById(position == 0 ? R.id.accountType : R.id.name)).getText().toString();
    }

    private int rowColor(int position) {
        // The row's background must be a plain ColorDrawable, or the cast throws.
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) home.findViewById(R.id.drawer_layout);
    }

    @Test
    public void delegateHomeShowsDelegateListAndToolbarButtonOpensDrawer() throws Exception {
        openHome("966511111111");
        assertEquals(com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment.class, content().getClass());
        assertEquals("home", content().getArguments().getString("type"));
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The drawer toggle is an ImageButton child of the toolbar, so each such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // the drawer slides in as it is drawn; a settled slide leaves it open
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 600, Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the slide one second of clock, and each draw moves it along.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            home.getWindow().getDecorView().draw(canvas);
        }
        // Runs the callbacks the slide posted, so the drawer reports its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void laundryHomeShowsLaundryListAndItsDrawer() throws Exception {
        // A laundry account gets the orders2 list and a drawer of 8 rows, with the laundry's name
        // in the header.
        openHome("966533333331");
        assertEquals(com.zenvavo.ma8asel.laundrydelegate.orders2.OrdersListFragment.class, content().getClass());
        assertEquals("home", content().getArguments().getString("type"));
        assertEquals(8, drawerList().getAdapter().getItemCount());
        assertEquals("Clean Wave Laundry", rowText(0));
        assertEquals("Pending", rowText(2));
        assertEquals("Logout", rowText(7));
        // the laundry's 4th item is the suggestion, not the recharge requests
        assertTrue(open(4) instanceof SuggestionFragment);
        assertEquals("Suggestions", title());
    }

    @Test
    public void delegateDrawerItemHighlightsSetsTitleAndReplacesContent() throws Exception {
        openHome("966511111111");
        // The delegate drawer has 9 rows. Row 1 is highlighted at start with the accent colour.
        // Opening row 4 moves the highlight there, sets the title and closes the drawer.
        assertEquals(9, drawerList().getAdapter().getItemCount());
        assertEquals("Khalid Receiver", rowText(0));
        assertEquals("To laundry", rowText(2));
        int accent = ContextCompat.getColor(home, R.color.colorAccent);
        assertEquals(accent, rowColor(1));
        assertTrue(open(4) instanceof RechargeRequestsFragment);
        assertEquals(4, NavDrawerFragment.selectedItem);
        assertEquals(accent, rowColor(4));
        assertNotEquals(accent, rowColor(1));
        assertEquals("Recharge requests", title());
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void senderDrawerSaysToClient() throws Exception {
        // The sender's row 2 reads "To client", where the receiver's reads "To laundry".
        openHome("966522222222");
        assertEquals("Fahad Sender", rowText(0));
        assertEquals("To client", rowText(2));
    }

    @Test
    public void logoutEndsSessionClearsLoginAndOpensLogin() throws Exception {
        openHome("966511111111");
        // Row 8 is the last delegate row, Logout.
        row(8).performClick();
        // The intent is kept in an array because the lambda can't assign a local variable.
        final Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // After logout the backend session is gone, the stored token and user are cleared, and the
        // highlight is back on row 1.
        assertFalse(backend.hasSession(token));
        assertNull(AppUtils.getPrefString(app(), "token"));
        assertNull(AppUtils.getPrefString(app(), "user"));
        assertEquals(1, NavDrawerFragment.selectedItem);
    }

    @Test
    public void logoutOfflineShowsHintAndKeepsLogin() throws Exception {
        openHome("966511111111");
        // Setting no active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, logout starts nothing, and both the backend session and the stored token stay.
        assertNull(TestSupport.nextStarted());
        assertTrue(backend.hasSession(token));
        assertEquals(token, AppUtils.getPrefString(app(), "token"));
    }
}
