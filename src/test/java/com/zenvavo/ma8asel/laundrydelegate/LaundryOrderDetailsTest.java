/*
 * Opens OrderDetailsForLaundryActivity for a laundry account with a hand-built Order that has only
 * an id, a state and a creation time. The details list is loaded by id. The state picks the shared
 * button: at_laundry shows a green start button and moves the order to start_working;
 * start_working shows a blue finish button and moves it to finished; finished hides the button. A
 * refused step shows the server's message and keeps the screen open.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.zenvavo.ma8asel.laundrydelegate.activities.laundry.OrderDetailsForLaundryActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/* The laundry's order details screen */
public class LaundryOrderDetailsTest extends AppTest {

    private Activity open(int id, String state) throws Exception {
        // Every call logs in again, so each order opened in a test uses a fresh login.
        login("966533333331", "pass1234");
        Order order = new Order();
        order.id = id;
        order.state = state;
        order.created_at = "2026-11-29 10:30";
        Intent intent = new Intent(app(), OrderDetailsForLaundryActivity.class).putExtra("order", order);
        return Robolectric.buildActivity(OrderDetailsForLaundryActivity.class, intent).setup().get();
    }

    private static void assertButton(Activity activity, int text, int colour) {
        Button button = activity.findViewById(R.id.sharedButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(activity.getString(text), button.getText().toString());
        // The button's background must be a plain ColorDrawable for its colour to be compared.
        assertEquals(ContextCompat.getColor(activity, colour), ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void listsItemsAndStartsWork() throws Exception {
        Activity activity = open(18, "at_laundry");
        RecyclerView list = activity.findViewById(R.id.orderDetails);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        // Four rows: the header and three items.
        assertEquals(4, list.getAdapter().getItemCount());
        // Without this measure and layout no view holder is bound; a height of 5000 fits all four
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("#18", text(header, R.id.orderId));
        assertEquals("2026-11-29 10:30", text(header, R.id.orderDate));
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Thobe", text(first, R.id.clothes));
        assertEquals("Number - 3 / wash", text(first, R.id.data));
        View last = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Towel", text(last, R.id.clothes));
        assertEquals("Number - 1 / wash", text(last, R.id.data));

        assertButton(activity, R.string.start, R.color.green_bg_btn);
        clickAndWaitToClose(activity);
        assertEquals("start_working", backend.orderState(18));
        assertEquals("Order 18 is now start_working", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishesWorkingOrderAndHidesButtonOtherwise() throws Exception {
        Activity working = open(19, "start_working");
        assertButton(working, R.string.finish, R.color.blue_bg_btn);
        clickAndWaitToClose(working);
        assertEquals("finished", backend.orderState(19));

        // A finished order has no next step, so the button is gone.
        assertEquals(View.GONE, open(21, "finished").findViewById(R.id.sharedButton).getVisibility());
    }

    @Test
    public void refusedStepShowsServerMessageAndStays() throws Exception {
        // Order 17 is at_laundry on the backend, but the local state offers finish; the backend
        // refuses, and the activity does not finish.
        Activity activity = open(17, "start_working");
        activity.findViewById(R.id.sharedButton).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Order 17 is at_laundry; this step is not possible now", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("at_laundry", backend.orderState(17));
    }

    @Test
    public void leavingDuringAStepDropsTheProgressDialog() throws Exception {
        // In at_laundry the start step applies, so a tap starts a request and the shared check can
        // leave while it runs.
        assertLeavingDropsTheProgressDialog(open(18, "at_laundry"));
    }
}
