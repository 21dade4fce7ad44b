/*
 * Robolectric tests of the recharge form reached from the home toolbar, built on DrawerHostTest's
 * openHome and its home activity. rechargeDialog() taps the toolbar's recharge item and returns
 * the latest dialog. fillAndCharge() fills phone, confirmation and amount, then taps charge.
 * error() reads a field's error as text, or null. The tests check a full lookup, confirm and
 * charge, local validation that sends nothing, an unknown phone, and that a laundry account has no
 * recharge item.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends DrawerHostTest {

    /**
     * Customer phone whose balance the tests expect to start at 0, so charging 25 leaves 25.
     */
    private static final String SARA = "966500000012";

    private Toolbar toolbar() {
        return (Toolbar) home.findViewById(R.id.toolbar);
    }

    /* Taps the toolbar's recharge item; returns the dialog it shows */
    private Dialog rechargeDialog() {
        // performIdentifierAction runs the menu item as a tap would. Idling the looper lets the
        // dialog show before it is read.
        toolbar().getMenu().performIdentifierAction(R.id.recharge, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private EditText field(Dialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private void fillAndCharge(Dialog dialog, String phone, String confPhone, String amount) {
        field(dialog, R.id.phone).setText(phone);
        field(dialog, R.id.confPhone).setText(confPhone);
        field(dialog, R.id.newBalance).setText(amount);
        dialog.findViewById(R.id.charge).performClick();
    }

    private String error(Dialog dialog, int id) {
        CharSequence error = field(dialog, id).getError();
        // Returns null when the field has no error, so the tests can use assertNull.
        return error == null ? null : error.toString();
    }

    @Test
    public void rechargeLooksUpCustomerConfirmsAndChargesBalance() throws Exception {
        openHome("966511111111");
        Dialog form = rechargeDialog();
        fillAndCharge(form, SARA, SARA, "25");
        // The confirm dialog appears only after the lookup reply; it is recognised by its confirm
        // button.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Sara Hassan", ((TextView) confirm.findViewById(R.id.userName)).getText().toString());
        assertEquals(SARA, ((TextView) confirm.findViewById(R.id.phone)).getText().toString());
        confirm.findViewById(R.id.confirm).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The balance of Sara Hassan was increased by 25", ShadowToast.getTextOfLatestToast());
        assertEquals(25, backend.balance(SARA));
    }

    @Test
    public void badInputsShowErrorsAndSendNothing() throws Exception {
        openHome("966522222222");
        Dialog form = rechargeDialog();
        // An 11-digit phone gets the length error, and an empty amount is invalid.
        fillAndCharge(form, "96650000001", "96650000001", "");
        assertEquals("Phone must be at least 12 digits", error(form, R.id.phone));
        assertEquals("Invalid field", error(form, R.id.newBalance));
        // A 12-digit phone that does not start with 966 is invalid, and so is an amount of 0.
        fillAndCharge(form, "056500000012", "056500000012", "0");
        assertEquals("Invalid field", error(form, R.id.phone));
        assertEquals("Invalid field", error(form, R.id.newBalance));
        // Valid but different numbers mark both phone fields, while the amount 10 passes.
        fillAndCharge(form, SARA, "966500000013", "10");
        assertEquals("Phone numbers do not match", error(form, R.id.phone));
        assertEquals("Phone numbers do not match", error(form, R.id.confPhone));
        assertNull(error(form, R.id.newBalance));
        shadowOf(Looper.getMainLooper()).idle();
        // no progress or confirm dialog came up, and the form is still open
        assertSame(form, ShadowDialog.getLatestDialog());
        assertTrue(form.isShowing());
        // Nothing reached the backend, so SARA's balance is still 0.
        assertEquals(0, backend.balance(SARA));
    }

    @Test
    public void unknownPhoneToastsNoUserFound() throws Exception {
        openHome("966511111111");
        fillAndCharge(rechargeDialog(), "966500000099", "966500000099", "10");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No user found with this phone number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laundryHasNoRechargeItem() throws Exception {
        openHome("966533333331");
        // The laundry's toolbar menu has no recharge item at all, not merely a hidden one.
        assertNull(toolbar().getMenu().findItem(R.id.recharge));
    }
}
