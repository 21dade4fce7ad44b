/*
 * Exercises the delegates' OrdersListFragment inside ContainerActivity for a receiver and a sender
 * account. home() logs in and shows the role's home list, and show() replaces the content with a
 * list of the given type, "unassigned" or "assigned". Rows are compared by their "#id" text. The
 * tests cover loading the next page at the end of the list, pull to refresh down to an empty list,
 * retrying from the hint, opening details from a row, and orders pushed by broadcast.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.OrderDetailsForDelegateActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The delegates' order lists (orders/OrdersListFragment) in ContainerActivity. */
public class DelegateOrdersListTest extends AppTest {

    /**
     * The two delegate roles; their lists differ in the orders they see, and the sender's home
     * list holds fewer rows.
     */
    private static final String RECEIVER = "966511111111", SENDER = "966522222222";

    @Test
    public void receiverHomePostsItsAreasAndLoadsThePageAfterAtTheEnd() throws Exception {
        ContainerActivity activity = home(RECEIVER);
        RecyclerView list = list(activity);
        waitRows(list, 10);
        assertEquals("#13", row(list, 0));
        list.scrollToPosition(9);
        waitRows(list, 13);
        assertEquals(app().getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals("#4", row(list, 9));
        assertEquals("#1", row(list, 12));
        assertPagesAgainAfterReturn(activity, list, 13);
    }

    @Test
    public void eachRoleAndTypeListsItsOwnOrders() throws Exception {
        ContainerActivity receiver = home(RECEIVER);
        RecyclerView list = list(show(receiver, new OrdersListFragment(), "unassigned"));
        waitRows(list, 2);
        assertEquals(asList("#16", "#15"), rows(list));
        list = list(show(receiver, new OrdersListFragment(), "assigned"));
        waitRows(list, 10);
        assertEquals("#27", row(list, 0));

        ContainerActivity sender = home(SENDER);
        list = list(sender.getSupportFragmentManager().findFragmentById(R.id.content_home));
        waitRows(list, 2);
        assertEquals(asList("#22", "#21"), rows(list));
        list = list(show(sender, new OrdersListFragment(), "unassigned"));
        waitRows(list, 2);
        assertEquals(asList("#24", "#23"), rows(list));
        list = list(show(sender, new OrdersListFragment(), "assigned"));
        waitRows(list, 3);
        assertEquals(asList("#27", "#26", "#25"), rows(list));
    }

    @Test
    public void pullToRefreshReloadsTheListUntilItIsEmpty() throws Exception {
        OrdersListFragment fragment = show(home(RECEIVER), new OrdersListFragment(), "unassigned");
        RecyclerView list = list(fragment);
        waitRows(list, 2);
        long threads = volleyThreads();
        SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.refresh);

        post(ApiUrls.orderPlaceUrl, "laundry_id=1&order_id=16");
        pull(refresh);
        // Waiting for the spinner to stop is not enough on its own; the rows are read only once an
        // adapter is attached again.
        TestSupport.waitUntil(() -> !refresh.isRefreshing() && list.getAdapter() != null);
        assertEquals(asList("#15"), rows(list));

        post(ApiUrls.orderPlaceUrl, "laundry_id=1&order_id=15");
        pull(refresh);
        View hints = fragment.getView().findViewById(R.id.hintsLayout);
        // With no orders left, the hint shows the no-items text and the adapter is removed rather
        // than emptied. The thread count matches the one taken before the refreshes.
        TestSupport.waitUntil(() -> hints.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.no_items),
                ((TextView) fragment.getView().findViewById(R.id.t_1)).getText().toString());
        assertNull(list.getAdapter());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void unreachableBackendShowsTheHintAndTappingItRetries() throws Exception {
        // The retry loads the receiver's first page of 10, which again starts with order 13.
        assertEquals("#13", row(retryFromHintOnceReachable(RECEIVER, 10), 0));
    }

    @Test
    public void rowOpensTheDelegateDetailsWithTheOrderAndItsCustomer() throws Exception {
        ContainerActivity activity = home(RECEIVER);
        RecyclerView list = list(activity);
        waitRows(list, 10);
        list.getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsForDelegateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("home", intent.getStringExtra("from"));
        Order order = parceled(intent).getParcelableExtra("order");
        assertEquals(13, order.id);
        assertEquals("Ahmed Ali", order.orderUser.name);
        assertEquals("966500000011", order.orderUser.mobile);
    }

    @Test
    public void pushedOrderJoinsTheTopOfTheHomeListOnly() throws Exception {
        ContainerActivity activity = home(RECEIVER);
        RecyclerView list = list(activity);
        waitRows(list, 10);
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", pushedOrder(99)));
        waitRows(list, 11);
        assertEquals("#99", row(list, 0));

        list = list(show(activity, new OrdersListFragment(), "unassigned"));
        waitRows(list, 2);
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", pushedOrder(98)));
        // Idling the main looper delivers the second broadcast; the unassigned list must ignore it
        // and keep its two rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("#16", "#15"), rows(list));
    }

}
