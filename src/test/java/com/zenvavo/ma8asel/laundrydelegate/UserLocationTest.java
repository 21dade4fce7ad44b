/*
 * Posts area ids 1,2 to the order-list URL as a logged-in user and opens the details of an order
 * from that reply. It then taps the details screen's in-memory map and follows the activity that
 * starts. Last, it checks the location screen's single marker and that the home item finishes it.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static com.zenvavo.ma8asel.laundrydelegate.DelegateOrderDetailsTest.open;
import static com.zenvavo.ma8asel.laundrydelegate.DelegateOrderDetailsTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.UserLocationActivity;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import org.junit.Test;

/* The customer's position, opened by a tap on the order details' map */
public class UserLocationTest extends AppTest {

    @Test
    public void mapTapShowsCustomerPositionAndHomeCloses() throws Exception {
        login("966511111111", "pass1234");
        Activity details = open(order(post(ApiUrls.orderListUrl, "area_id=1,2"), 13));
        // The stub map only forwards this point to whatever listener the details screen set.
        map(details).clickMap(new LatLng(0, 0));
        // Robolectric queues started intents instead of launching them, so follow builds the next
        // one itself.
        Activity location = TestSupport.follow();
        assertTrue(location instanceof UserLocationActivity);

        GoogleMap map = map(location);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(24.7150, marker.getPosition().latitude, 1e-9);
        assertEquals(46.6700, marker.getPosition().longitude, 1e-9);
        assertEquals("Ahmed Ali", marker.getTitle());

        assertTrue(shadowOf(location).clickMenuItem(android.R.id.home));
        assertTrue(location.isFinishing());
    }
}
