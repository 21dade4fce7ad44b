/*
 * Robolectric tests of the laundry's order lists inside ContainerActivity, driven through the
 * shared AppTest helpers against the test backend. Each test opens home for a laundry phone and
 * reads rows by their "#id" text, so the expected ids rest on the seeded orders and on the lists
 * running in descending id order. The tests cover paging on the home list, the pending and history
 * lists, pull to refresh, the empty state and orders pushed by broadcast, the retry hint, and
 * opening a row.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.laundry.OrderDetailsForLaundryActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.orders2.OrdersListFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The laundries' order lists (orders2/OrdersListFragment) in ContainerActivity. */
public class LaundryOrdersListTest extends AppTest {

    /**
     * Phones of two seeded laundry accounts. The tests expect LAUNDRY_1's home to hold #18 and #17
     * and LAUNDRY_3's home to be empty.
     */
    private static final String LAUNDRY_1 = "966533333331", LAUNDRY_3 = "966533333333";

    @Test
    public void homeListsAtLaundryOrdersAndLoadsThePageAfterAtTheEnd() throws Exception {
        // ten more orders at laundry 1 (28-37), so its 12 fill two pages
        reseed("order|%d|normal|at_laundry|11|1|25|2026-12-02 08:00|2026-12-02 16:00|2026-12-04 16:00|4||1", 28, 37);
        ContainerActivity activity = home(LAUNDRY_1);
        RecyclerView list = list(activity);
        // With 12 orders the first page holds ten rows, from #37 down to #28.
        waitRows(list, 10);
        assertEquals("#37", row(list, 0));
        // Scrolling to the last row of the first page (position 9) must fetch the second page.
        // That shows the please_wait toast and appends #18 and #17, for 12 rows in all.
        list.scrollToPosition(9);
        waitRows(list, 12);
        assertEquals(app().getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("#28", "#18", "#17"), asList(row(list, 9), row(list, 10), row(list, 11)));
        // Paging is checked again after leaving the activity and coming back, with 12 as the
        // expected total.
        assertPagesAgainAfterReturn(activity, list, 12);
    }

    @Test
    public void pendingAndHistoryListTheirStates() throws Exception {
        ContainerActivity activity = home(LAUNDRY_1);
        // Each call shows a fresh OrdersListFragment for its list type, so the RecyclerView is
        // looked up again rather than reused.
        RecyclerView list = list(show(activity, new OrdersListFragment(), "pending"));
        waitRows(list, 2);
        assertEquals(asList("#20", "#19"), rows(list));
        list = list(show(activity, new OrdersListFragment(), "history"));
        waitRows(list, 2);
        assertEquals(asList("#26", "#25"), rows(list));
    }

    @Test
    public void pullToRefreshShowsTheOrdersNowThere() throws Exception {
        ContainerActivity activity = home(LAUNDRY_1);
        RecyclerView list = list(activity);
        waitRows(list, 2);
        // Places order 15 at laundry 1 directly on the backend, so the shown list stays stale
        // until the pull.
        post(ApiUrls.orderPlaceUrl, "laundry_id=1&order_id=15");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        waitRows(list, 3);
        // The spinner must have stopped once the reload lands, and #15 sorts below #17 by id.
        assertEquals(false, refresh.isRefreshing());
        assertEquals(asList("#18", "#17", "#15"), rows(list));
    }

    @Test
    public void emptyHomeShowsTheHintAndPushedOrdersJoinOnTop() throws Exception {
        ContainerActivity activity = home(LAUNDRY_3);
        View hints = activity.findViewById(R.id.hintsLayout);
        TestSupport.waitUntil(() -> hints.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.no_items), ((TextView) activity.findViewById(R.id.t_1)).getText().toString());
        RecyclerView list = list(activity);
        // The empty home shows only the no_items hint; no adapter is set on the list.
        assertNull(list.getAdapter());

        // A broadcast sent from another installed package's context must be ignored: after the
        // main looper idles there is still no adapter.
        otherApp().sendBroadcast(new Intent("MY_ACTION").putExtra("order", pushedOrder(98)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.getAdapter());
        // The same action sent by the app itself adds the order and hides the hint. The next
        // pushed order then goes above it, giving #100 then #99.
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", pushedOrder(99)));
        waitRows(list, 1);
        assertEquals(View.GONE, hints.getVisibility());
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", pushedOrder(100)));
        waitRows(list, 2);
        assertEquals(asList("#100", "#99"), rows(list));
    }

    @Test
    public void unreachableBackendShowsTheHintAndTappingItRetries() throws Exception {
        // Expects the two home orders of laundry 1, #18 then #17, once the retry from the hint
        // succeeds.
        assertEquals(asList("#18", "#17"), rows(retryFromHintOnceReachable(LAUNDRY_1, 2)));
    }

    @Test
    public void rowOpensTheLaundryDetailsWithTheOrder() throws Exception {
        ContainerActivity activity = home(LAUNDRY_1);
        RecyclerView list = list(activity);
        waitRows(list, 2);
        // Child 1 is the second row, #17. The started intent must carry that order, with cost 20.
        list.getChildAt(1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsForLaundryActivity.class.getName(), intent.getComponent().getClassName());
        Order order = parceled(intent).getParcelableExtra("order");
        assertEquals(17, order.id);
        assertEquals(20, order.cost);
    }

    // ---- helpers ----

    /* Another app installed beside this one */
    private static Context otherApp() throws Exception {
        // Registers a second package in the shadow package manager so that createPackageContext
        // can return a context for it. That context sends the broadcast the app must not act on.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        shadowOf(app().getPackageManager()).installPackage(info);
        return app().createPackageContext(info.packageName, 0);
    }

}
