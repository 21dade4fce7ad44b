/*
 * Drives the delegate's order details screen (OrderDetailsForDelegateActivity) against the test
 * backend. Each test logs in, fetches a real order list, picks one order by id and parses it the
 * way the list screens do, then passes it as the "order" extra. The tests read the map marker, the
 * header and item rows of the details list, and the shared button's label. After a tap they ask
 * the backend which state the order has reached. The helpers run in a fixed order: order() needs a
 * reply from get() or post(), open() needs that Order, and row() needs the opened activity.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.OrderDetailsForDelegateActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.UserLocationActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/* The delegates' order details screen */
public class DelegateOrderDetailsTest extends AppTest {

    /* The order with this id from a list reply, read as the list screens read it */
    static Order order(String listJson, int id) throws Exception {
        // The reply holds its orders under orders.data; an empty array falls straight through to
        // the failure below.
        JSONArray data = new JSONObject(listJson).getJSONObject("orders").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.getJSONObject(i);
            // Every order whose id differs is skipped, so the first order with a matching id is
            // the one returned.
            if (json.getInt("id") != id)
                continue;
            // Gson fills only the Order fields; the customer comes as a one-element array under
            // "user", so its first element is parsed on its own into orderUser, as the details
            // screen expects.
            Order order = new Gson().fromJson(json.toString(), Order.class);
            order.orderUser = new Gson().fromJson(json.getJSONArray("user").getJSONObject(0).toString(), User.class);
            return order;
        }
        // Fails the test with the id when the list has no such order, for example when the backend
        // seed changes.
        throw new AssertionError("no order " + id);
    }

    /**
     * Reads the whole body of a plain GET; the "\A" delimiter makes the first token run to the end
     * of input, so next() returns everything. An empty body makes next() throw. Closing the
     * Scanner also closes the URL stream.
     */
    static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    static Activity open(Order order) {
        // Order travels as the "order" extra, which is where the activity reads it.
        Intent intent = new Intent(app(), OrderDetailsForDelegateActivity.class).putExtra("order", order);
        // setup() takes the activity through create, start and resume, so its views and requests
        // are live when it returns.
        return Robolectric.buildActivity(OrderDetailsForDelegateActivity.class, intent).setup().get();
    }

    /* The list's row at this position, laid out tall enough to hold every row */
    private static View row(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.orderDetails);
        // The adapter appears only once the details load, so rows can't be looked up before then.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // Robolectric does no layout on its own; without this measure and layout no view holder is
        // bound, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        // A position with no bound row gives null here, and the test fails with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void receiverSeesCustomerItemsAndAcceptsProcessingOrder() throws Exception {
        // The receiver account sees orders from areas 1 and 2; order 13 is in processing, so the
        // screen offers Accept.
        login("966511111111", "pass1234");
        Activity activity = open(order(post(ApiUrls.orderListUrl, "area_id=1,2"), 13));
        GoogleMap map = map(activity);
        // There is one marker, for the customer's location. Tapping it is handled (it returns
        // true) and starts UserLocationActivity with that customer as the "user" extra.
        assertEquals(1, map.getMarkers().size());
        assertEquals(24.7150, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(46.6700, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertTrue(map.clickMarker(map.getMarkers().get(0)));
        Intent location = TestSupport.nextStarted();
        assertEquals(UserLocationActivity.class.getName(), location.getComponent().getClassName());
        assertEquals("966500000011", location.<User>getParcelableExtra("user").mobile);

        // Row 0 is the header; item rows follow it, and the towel item sits at position 2.
        View header = row(activity, 0);
        assertEquals("#13", text(header, R.id.orderId));
        assertEquals("966500000011", text(header, R.id.phone));
        assertEquals("Pickup time", text(header, R.id.h));
        assertEquals("2026-12-01 20:00", text(header, R.id.time));
        assertEquals("30 SR", text(header, R.id.cost));
        // The receiver sees the cost but not the laundry; the sender test below checks the
        // reverse.
        assertEquals(View.VISIBLE, header.findViewById(R.id.costLayout).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.laundryLayout).getVisibility());
        assertEquals("Olaya, Riyadh", text(header, R.id.address));
        View item = row(activity, 2);
        assertEquals("Towel", text(item, R.id.clothes));
        assertEquals("Number - 3 / wash", text(item, R.id.data));

        // The shared button lives outside the list, so it is looked up from the window's decor
        // view.
        assertEquals("Accept", text(activity.getWindow().getDecorView(), R.id.sharedButton));
        clickAndWaitToClose(activity);
        // Accepting moves the order on the backend from processing to to_laundry.
        assertEquals("to_laundry", backend.orderState(13));
    }

    @Test
    public void senderSeesReceiveTimeAndLaundryTakesAndDelivers() throws Exception {
        // The sender account sees a finished order with its receive time and the laundry that did
        // the work; taking it moves it to to_home.
        login("966522222222", "pass1234");
        Activity finished = open(order(get(ApiUrls.finishedOrdersByAreaUrl("1")), 21));
        View header = row(finished, 0);
        assertEquals("Receive time", text(header, R.id.h));
        assertEquals("2026-11-29 16:00", text(header, R.id.time));
        assertEquals(View.VISIBLE, header.findViewById(R.id.laundryLayout).getVisibility());
        assertEquals("Clean Wave Laundry", text(header, R.id.laundryName));
        assertEquals(View.GONE, header.findViewById(R.id.costLayout).getVisibility());
        clickAndWaitToClose(finished);
        assertEquals("to_home", backend.orderState(21));

        // An order already in to_home offers Deliver, and tapping it marks the order delivered.
        Activity toHome = open(order(get(ApiUrls.senderAcceptedUrl("5", "to_home")), 23));
        assertEquals("Deliver", text(toHome.getWindow().getDecorView(), R.id.sharedButton));
        clickAndWaitToClose(toHome);
        assertEquals("delivered", backend.orderState(23));
    }

    @Test
    public void phoneTapAsksForCallPermissionThenCalls() throws Exception {
        // Without CALL_PHONE, the first tap only requests the permission. Robolectric records that
        // request as a started REQUEST_PERMISSIONS intent, and the null that follows shows no call
        // was started.
        login("966511111111", "pass1234");
        Activity activity = open(order(post(ApiUrls.orderListUrl, "area_id=1,2"), 13));
        View phone = row(activity, 0).findViewById(R.id.phone);
        phone.performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", TestSupport.nextStarted().getAction());
        assertNull(TestSupport.nextStarted());

        // Once the permission is granted, the same tap starts ACTION_CALL with a tel: URI built
        // from the customer's mobile.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        Intent call = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:966500000011", call.getDataString());
    }

    @Test
    public void refusedStepShowsServerMessage() throws Exception {
        login("966511111111", "pass1234");
        // Order 15 is in to_laundry on the backend. Forcing the local state to processing makes
        // the screen offer Accept, which the backend refuses.
        Order stale = order(get(ApiUrls.unassignedHistoryUrl("4")), 15);
        stale.state = "processing";
        Activity activity = open(stale);
        long threads = volleyThreads();
        activity.findViewById(R.id.sharedButton).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's refusal text as-is, and the backend state is unchanged.
        assertEquals("Order 15 is to_laundry; this step is not possible now", ShadowToast.getTextOfLatestToast());
        assertEquals("to_laundry", backend.orderState(15));
        // The thread count taken before the tap must be the same afterwards, so the refused
        // request adds no lasting Volley threads.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void leavingDuringAStepDropsTheProgressDialog() throws Exception {
        login("966511111111", "pass1234");
        // Order 13 is one the Accept step applies to, so a tap starts a request and the shared
        // check can leave while it runs.
        assertLeavingDropsTheProgressDialog(open(order(post(ApiUrls.orderListUrl, "area_id=1,2"), 13)));
    }
}
