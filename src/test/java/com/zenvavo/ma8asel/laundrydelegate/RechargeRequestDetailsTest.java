/*
 * Robolectric tests of RequestRechargeDetailsActivity for the logged-in receiver. open() fetches a
 * real request from the backend's new or accepted list and maps it onto RequestRecharge with Gson.
 * It then starts the screen with that request as the "request" extra. The first test checks the
 * shown fields and the map marker, then accepts a new request. The second leaves while an accept
 * is running. The third recharges an accepted request's customer through the form and confirm
 * dialogs, checking the toasts and the backend balance.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.RequestRechargeDetailsActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.RequestRecharge;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* A recharge request's details, accepted or carried out by the logged-in delegate */
public class RechargeRequestDetailsTest extends AppTest {

    /* Logs in as the receiver and opens the request with this id from a recharge list */
    private Activity open(boolean isNew, int id) throws Exception {
        // A real token is needed, since the list endpoints below are fetched with a Bearer header.
        String token = login("966511111111", "pass1234");
        // New requests come from the recharges URL for areas 1 and 2; accepted ones come from the
        // delegate's accepted list.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                isNew ? ApiUrls.rechargesUrl("1,2", true) : ApiUrls.acceptedRechargesUrl).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole body. The reply nests its rows
            // under requests.data.
            JSONArray data = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("requests").getJSONArray("data");
            for (int i = 0; i < data.length(); i++)
                if (data.getJSONObject(i).getInt("id") == id) {
                    // Gson maps the matching row's JSON onto RequestRecharge, so the screen gets
                    // exactly the fields the backend sent.
                    RequestRecharge request = new Gson().fromJson(data.getJSONObject(i).toString(), RequestRecharge.class);
                    Intent intent = new Intent(app(), RequestRechargeDetailsActivity.class).putExtra("request", request);
                    return Robolectric.buildActivity(RequestRechargeDetailsActivity.class, intent).setup().get();
                }
        }
        // Reached when no row in the reply has this id.
        throw new AssertionError("no request " + id);
    }

    private static String text(Object owner, int id) {
        // Finds the view in either a Dialog or an Activity. Any other owner type throws
        // ClassCastException.
        TextView view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void showsNewRequestAndAcceptsIt() throws Exception {
        Activity activity = open(true, 1);
        assertEquals("#1", text(activity, R.id.orderId));
        assertEquals("2026-12-01 09:00", text(activity, R.id.orderDate));
        assertEquals("Olaya, Riyadh", text(activity, R.id.address));
        assertEquals("16:00 - 18:00", text(activity, R.id.time));
        assertEquals("966500000011", text(activity, R.id.phone));
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals(24.7150, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // The shared button reads Accept for a new request. Tapping it must finish the screen once
        // the backend records delegate 4 against request 1.
        assertEquals("Accept", text(activity, R.id.sharedButton));
        activity.findViewById(R.id.sharedButton).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(Integer.valueOf(4), backend.rechargeDelegate(1));
        assertEquals("You accepted recharge request 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringAnAcceptDropsTheProgressDialog() throws Exception {
        assertLeavingDropsTheProgressDialog(open(true, 1));
    }

    @Test
    public void rechargesAcceptedRequestsCustomer() throws Exception {
        Activity activity = open(false, 5);
        assertEquals("Recharge", text(activity, R.id.sharedButton));
        activity.findViewById(R.id.sharedButton).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Phone and confirmation are prefilled with the customer's number and disabled, so only
        // the amount can be changed.
        for (int id : new int[]{R.id.phone, R.id.confPhone}) {
            assertEquals("966500000011", text(form, id));
            assertFalse(form.findViewById(id).isEnabled());
        }
        EditText amount = form.findViewById(R.id.newBalance);
        // An amount of 0 must be refused locally: the field gets an error and the form stays open.
        amount.setText("0");
        form.findViewById(R.id.charge).performClick();
        assertNotNull(amount.getError());
        assertTrue(form.isShowing());

        amount.setText("30");
        form.findViewById(R.id.charge).performClick();
        // The customer lookup replies asynchronously, so the test waits for the confirm dialog,
        // recognised by its userName view.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userName) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Ahmed Ali", text(confirm, R.id.userName));
        assertEquals("30 SR", text(confirm, R.id.newBalanceValue));
        confirm.findViewById(R.id.confirm).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        // 80 is the customer's balance once the 30 has been added.
        assertEquals(80, backend.balance("966500000011"));
        assertEquals("The balance of Ahmed Ali was increased by 30", ShadowToast.getTextOfLatestToast());
    }
}
