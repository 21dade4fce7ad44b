package com.zenvavo.ma8asel.laundrydelegate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 and 10: the delegates' order lists (orders/OrdersListFragment) in ContainerActivity. */
public class DelegateOrdersListTest extends AppTest {

    private static final String RECEIVER = "966511111111", SENDER = "966522222222";

    @Test
    public void receiverHomePostsItsAreasAndLoadsThePageAfterAtTheEnd() throws Exception {
        RecyclerView list = list(home(RECEIVER));
        waitRows(list, 10);
        assertEquals("#13", row(list, 0));
        list.scrollToPosition(9);
        waitRows(list, 13);
        assertEquals(app().getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals("#4", row(list, 9));
        assertEquals("#1", row(list, 12));
    }

    @Test
    public void eachRoleAndTypeListsItsOwnOrders() throws Exception {
        ContainerActivity receiver = home(RECEIVER);
        RecyclerView list = list(show(receiver, "unassigned"));
        waitRows(list, 2);
        assertEquals(asList("#16", "#15"), rows(list));
        list = list(show(receiver, "assigned"));
        waitRows(list, 10);
        assertEquals("#27", row(list, 0));

        ContainerActivity sender = home(SENDER);
        list = list(sender.getSupportFragmentManager().findFragmentById(R.id.content_home));
        waitRows(list, 2);
        assertEquals(asList("#22", "#21"), rows(list));
        list = list(show(sender, "unassigned"));
        waitRows(list, 2);
        assertEquals(asList("#24", "#23"), rows(list));
        list = list(show(sender, "assigned"));
        waitRows(list, 3);
        assertEquals(asList("#27", "#26", "#25"), rows(list));
    }

    @Test
    public void pullToRefreshReloadsTheListUntilItIsEmpty() throws Exception {
        OrdersListFragment fragment = show(home(RECEIVER), "unassigned");
        RecyclerView list = list(fragment);
        waitRows(list, 2);
        SwipeRefreshLayout refresh = fragment.getView().findViewById(R.id.refresh);

        post(ApiUrls.orderPlaceUrl, "laundry_id=1&order_id=16");
        pull(refresh);
        TestSupport.waitUntil(() -> !refresh.isRefreshing() && list.getAdapter() != null);
        assertEquals(asList("#15"), rows(list));

        post(ApiUrls.orderPlaceUrl, "laundry_id=1&order_id=15");
        pull(refresh);
        View hints = fragment.getView().findViewById(R.id.hintsLayout);
        TestSupport.waitUntil(() -> hints.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.no_items),
                ((TextView) fragment.getView().findViewById(R.id.t_1)).getText().toString());
        assertNull(list.getAdapter());
    }

    @Test
    public void unreachableBackendShowsTheHintAndTappingItRetries() throws Exception {
        login(RECEIVER, "pass1234");
        backend.stop();
        ContainerActivity activity = showHome();
        View hints = activity.findViewById(R.id.hintsLayout);
        TestSupport.waitUntil(() -> hints.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.bad_internet_connection), ShadowToast.getTextOfLatestToast());

        backend = TestSupport.startBackend(SEED);
        hints.performClick();
        RecyclerView list = list(activity);
        waitRows(list, 10);
        assertEquals(View.GONE, hints.getVisibility());
        assertEquals("#13", row(list, 0));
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
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", order(99)));
        waitRows(list, 11);
        assertEquals("#99", row(list, 0));

        list = list(show(activity, "unassigned"));
        waitRows(list, 2);
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("order", order(98)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("#16", "#15"), rows(list));
    }

    // ---- helpers ----

    private static OrdersListFragment show(ContainerActivity activity, String type) {
        OrdersListFragment fragment = new OrdersListFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_home, fragment).commitNow();
        return fragment;
    }

    private static RecyclerView list(ContainerActivity activity) {
        return activity.findViewById(R.id.ordersList);
    }

    private static RecyclerView list(android.support.v4.app.Fragment fragment) {
        return fragment.getView().findViewById(R.id.ordersList);
    }

    /* A pull calls the app's OnRefreshListener when the spinner's animation ends, which Robolectric
       never draws; so call that same listener of the layout directly */
    private static void pull(SwipeRefreshLayout refresh) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    /* The intent as the system hands it over: through a Parcel */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(Order.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    private static Order order(int id) {
        Order order = new Order();
        order.id = id;
        order.type = "express";
        order.created_at = "2026-12-02 09:00";
        return order;
    }
}
