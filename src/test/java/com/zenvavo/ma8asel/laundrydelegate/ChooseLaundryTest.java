/*
 * Tests the receiver sending an order to a laundry chosen on the map. The order details screen's
 * button starts ChooseLaundryFromMapActivity with the order. The chooser shows the area's
 * laundries as markers. Tapping a marker opens a dialog, and its send button moves the order on
 * the backend. The chooser then closes with RESULT_OK. When that result is handed back, the
 * details screen closes with RESULT_OK too. Both the backend's order state and the chosen
 * laundry's order list are checked.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static com.zenvavo.ma8asel.laundrydelegate.DelegateOrderDetailsTest.get;
import static com.zenvavo.ma8asel.laundrydelegate.DelegateOrderDetailsTest.open;
import static com.zenvavo.ma8asel.laundrydelegate.DelegateOrderDetailsTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.receiver.ChooseLaundryFromMapActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/* The receiver sends a to_laundry order to a laundry chosen on the map */
public class ChooseLaundryTest extends AppTest {

    @Test
    public void chosenLaundryGetsOrderAndBothScreensClose() throws Exception {
        login("966511111111", "pass1234");
        // Order 15 comes from receiver 4's unassigned list and is opened in its details screen.
        Activity details = open(order(get(ApiUrls.unassignedHistoryUrl("4")), 15));
        assertEquals("Send to laundry", ((TextView) details.findViewById(R.id.sharedButton)).getText().toString());
        // The click does not contact the backend directly. It starts the chooser, carrying the
        // order as an extra.
        details.findViewById(R.id.sharedButton).performClick();
        Intent started = TestSupport.nextStarted();
        assertEquals(ChooseLaundryFromMapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(15, started.<Order>getParcelableExtra("order").id);

        Activity chooser = TestSupport.start(started);
        GoogleMap map = map(chooser);
        // The markers come from the backend, so the test waits until both laundries are on the
        // map.
        TestSupport.waitUntil(() -> map.getMarkers().size() == 2);
        assertEquals("Clean Wave Laundry", map.getMarkers().get(0).getTitle());
        assertEquals("Fresh Press Laundry", map.getMarkers().get(1).getTitle());

        // clickMarker is expected to return true, meaning the app consumed the marker click.
        assertTrue(map.clickMarker(map.getMarkers().get(1)));
        // The dialog shows the name of the tapped laundry, so a wrong name would mean the wrong
        // marker was matched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Fresh Press Laundry", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        TestSupport.waitUntil(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // After sending, the backend holds the order in state at_laundry.
        assertEquals("at_laundry", backend.orderState(15));
        // Order 15 now appears in the list of laundry 2.
        assertTrue(get(ApiUrls.laundryOrdersUrl("2")).contains("{\"id\":15,"));

        // The details screen gets the chooser's result as the system would deliver it, and only
        // then finishes.
        shadowOf(details).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }
}
