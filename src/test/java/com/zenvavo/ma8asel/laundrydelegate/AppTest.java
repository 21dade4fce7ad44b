package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.fragments.NavDrawerFragment;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import laundrybackend.LaundryBackend;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh backend from the seed file for every test, and a login stored as the login screen
 * stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final Path SEED = Paths.get("stubs/backend/laundrybackend/seed.txt");

    protected LaundryBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend(SEED);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /* Logs in through the backend and stores user, role and token; returns the token */
    protected static String login(String mobile, String password) throws Exception {
        JSONObject reply = new JSONObject(post(ApiUrls.androidLoginUrl,
                "mobile=" + mobile + "&password=" + URLEncoder.encode(password, "UTF-8") + "&fcm_token=test"));
        JSONObject user = reply.getJSONObject("user");
        AppUtils.putStringPrefs(app(), new String[]{"user", "role", "token"},
                new String[]{user.toString(), user.getString("role"), reply.getString("token")});
        if (user.getString("role").equals("laundry"))
            Laundry.laundry = new Gson().fromJson(user.toString(), Laundry.class);
        else
            User.user = new Gson().fromJson(user.toString(), User.class);
        return reply.getString("token");
    }

    /* ContainerActivity after a stored login, as the splash leaves it: "set" true (the home list
       shows on resume) and the first drawer item selected */
    protected static ContainerActivity home(String mobile) throws Exception {
        login(mobile, "pass1234");
        return showHome();
    }

    protected static ContainerActivity showHome() {
        AppUtils.putBooleanPrefs(app(), new String[]{"set"}, new boolean[]{true});
        NavDrawerFragment.selectedItem = 1;
        return Robolectric.buildActivity(ContainerActivity.class).setup().get();
    }

    protected static void waitRows(RecyclerView list, int count) throws Exception {
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /* The order or request number shown in row i, scrolled into view */
    protected static String row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.orderId)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /* The map of a screen, once it is ready */
    protected static GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        TestSupport.waitUntil(() -> map[0] != null);
        return map[0];
    }

    /* All rows of a list with no further page */
    protected static List<String> rows(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            ids.add(row(list, i));
        return ids;
    }

    /* Leaves the screen and comes back to it, as a details screen opened from a row does */
    protected static void leaveAndReturn(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /* Scrolls a list of two pages to its end, leaves and returns; then its end loads page two again */
    protected static void assertPagesAgainAfterReturn(Activity activity, RecyclerView list, int total) throws Exception {
        list.scrollToPosition(total - 1);
        shadowOf(Looper.getMainLooper()).idle();
        leaveAndReturn(activity);
        waitRows(list, 10);
        list.scrollToPosition(9);
        waitRows(list, total);
        assertEquals(total, new HashSet<>(rows(list)).size());
    }

    /* Shows a list fragment of the given type in the home screen's content */
    protected static <T extends Fragment> T show(ContainerActivity activity, T fragment, String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_home, fragment).commitNow();
        return fragment;
    }

    protected static RecyclerView list(ContainerActivity activity) {
        return activity.findViewById(R.id.ordersList);
    }

    protected static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.ordersList);
    }

    /* A pull calls the app's OnRefreshListener when the spinner's animation ends, which Robolectric
       never draws; so call that same listener of the layout directly */
    protected static void pull(SwipeRefreshLayout refresh) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    /* The intent as the system hands it over: through a Parcel */
    protected static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(Order.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /* A pushed order, as a notification would carry it */
    protected static Order pushedOrder(int id) {
        Order order = new Order();
        order.id = id;
        order.type = "normal";
        order.created_at = "2026-12-02 09:00";
        return order;
    }

    /* Taps a details screen's action button and waits for it to close with RESULT_OK */
    protected static void clickAndWaitToClose(Activity activity) throws Exception {
        activity.findViewById(R.id.sharedButton).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /* Opens home with the backend down, sees the hint and the toast, then brings the backend back
       and taps the hint: the list loads this many rows and the hint goes */
    protected RecyclerView retryFromHintOnceReachable(String mobile, int count) throws Exception {
        login(mobile, "pass1234");
        backend.stop();
        ContainerActivity activity = showHome();
        View hints = activity.findViewById(R.id.hintsLayout);
        TestSupport.waitUntil(() -> hints.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.bad_internet_connection), ShadowToast.getTextOfLatestToast());

        backend = TestSupport.startBackend(SEED);
        hints.performClick();
        RecyclerView list = list(activity);
        waitRows(list, count);
        assertEquals(View.GONE, hints.getVisibility());
        return list;
    }

    /* Taps the action button and leaves the screen before the reply comes: the progress dialog
       goes with the cancelled step, so the screen is usable on return */
    protected static void assertLeavingDropsTheProgressDialog(Activity activity) {
        activity.findViewById(R.id.sharedButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertFalse(progress.isShowing());
    }

    /* Live Volley network threads: each request queue starts its own four */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /* Restarts the backend from the seed plus the records format % from..to */
    protected void reseed(String format, int from, int to) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(SEED));
        for (int i = from; i <= to; i++)
            lines.add(String.format(format, i));
        Path seed = Files.createTempFile("seed", ".txt");
        seed.toFile().deleteOnExit();
        Files.write(seed, lines);
        backend.stop();
        backend = TestSupport.startBackend(seed);
    }

    protected static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
