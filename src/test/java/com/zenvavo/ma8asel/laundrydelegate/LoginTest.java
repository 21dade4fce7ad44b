/*
 * Robolectric tests of the login screen, MainActivity. Each case builds a fresh screen, fills
 * phone and password, taps sign-in, then checks field errors, toasts, the next started activity
 * and the stored preferences. A successful login must store user, role and token and open
 * ContainerActivity. Refused roles and a wrong password must leave all three preferences unset.
 * Local validation failures must show no dialog and start nothing.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.MainActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /* A fresh login screen with the fields filled and sign-in tapped */
    private static Activity signIn(String phone, String password) {
        // setup() runs the activity through its creation and resume, so its views exist before
        // they are filled.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.pass)).setText(password);
        screen.findViewById(R.id.signIn).performClick();
        // Idles the main looper so the work posted by the click runs before the caller checks
        // errors or toasts. Replies from the backend can still arrive later, which is why the
        // tests poll with waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static CharSequence error(Activity screen, int field) {
        return ((EditText) screen.findViewById(field)).getError();
    }

    /**
     * A refused login must write none of the three login preferences.
     */
    private static void assertNothingStored() {
        assertNull(AppUtils.getPrefString(app(), "user"));
        assertNull(AppUtils.getPrefString(app(), "role"));
        assertNull(AppUtils.getPrefString(app(), "token"));
    }

    @Test
    public void successStoresLoginAndOpensHome() throws Exception {
        // Clears the static current user, so the name check at the end proves this login set it.
        User.user = null;
        Activity screen = signIn("966 51 111 1111", "pass1234");
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. The poll ends as soon as
        // any activity has been started.
        TestSupport.waitUntil(() -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(ContainerActivity.class.getName(), next[0].getComponent().getClassName());
        // The login screen must be finishing once home has been opened.
        assertTrue(screen.isFinishing());
        // The spaces typed in the phone are stripped: "966 51 111 1111" is stored as 966511111111.
        assertEquals("966511111111", new JSONObject(AppUtils.getPrefString(app(), "user")).getString("mobile"));
        assertEquals("d_receiver", AppUtils.getPrefString(app(), "role"));
        assertTrue(backend.hasSession(AppUtils.getPrefString(app(), "token")));
        assertEquals("Khalid Receiver", User.user.name);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        signIn("966511111111", "wrong1234");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong mobile number or password", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextStarted());
        assertNothingStored();
    }

    @Test
    public void customerAndAdminAreRefused() throws Exception {
        // A customer and an admin account: the credentials are valid, but both roles must be
        // refused.
        String[][] accounts = {{"966500000011", "user1234"}, {"966500000001", "admin1234"}};
        for (String[] account : accounts) {
            // Reset for each account, so the toast that is checked belongs to this attempt and not
            // the previous one.
            ShadowToast.reset();
            Activity screen = signIn(account[0], account[1]);
            // Waiting also ends if the screen finishes, so a login that is wrongly accepted fails
            // the assertion quickly instead of timing out.
            TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || screen.isFinishing());
            assertEquals(account[0], app().getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
            assertNull(TestSupport.nextStarted());
            assertNothingStored();
        }
    }

    @Test
    public void invalidPhoneMarksFieldAndSendsNothing() {
        // {phone, expected error}: 11 digits once the spaces are gone; 12 digits, not "966"
        String[][] cases = {{"966 511 11111", app().getString(R.string.invalid_phone_feild)},
                {"971 50 111 1111", app().getString(R.string.invalid_feild)}};
        for (String[] c : cases) {
            Activity screen = signIn(c[0], "pass1234");
            assertEquals(c[0], c[1], String.valueOf(error(screen, R.id.phone)));
            assertNull(c[0], error(screen, R.id.pass));
        }
        // No dialog came up and nothing was started: validation stops sign-in before any request
        // is made.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(TestSupport.nextStarted());
    }

    @Test
    public void weakPasswordMarksFieldShowsHintAndSendsNothing() {
        String hint = app().getString(R.string.pass_ins);
        // Each password here counts as too weak: "pass123" has only seven characters, "password"
        // only letters, "12345678" only digits. "pass1234" passes elsewhere.
        for (String password : new String[]{"pass123", "password", "12345678"}) {
            Activity screen = signIn("966511111111", password);
            assertEquals(password, app().getString(R.string.too_weak), String.valueOf(error(screen, R.id.pass)));
            assertNull(password, error(screen, R.id.phone));
            ArrayList<View> shown = new ArrayList<>();
            // The password instructions text must appear exactly once in the window.
            screen.getWindow().getDecorView().findViewsWithText(shown, hint, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(password, 1, shown.size());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(TestSupport.nextStarted());
    }
}
