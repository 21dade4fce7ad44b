/*
 * Robolectric tests of the receiver's recharge requests screen. open() signs in as RECEIVER and
 * puts RechargeRequestsFragment into content_home. Its pager holds one RequestListFragment per
 * type, "new" and "accepted". tab() polls the child fragment manager until the fragment with that
 * type argument has a view, and the tests read its requestsList rows as "#id" text. The cases
 * cover paging and scroll-to-top on the New tab, the lists filling again after a replace, pull to
 * refresh after an accept made over plain HTTP, opening a row, and a broadcast request joining
 * only the New tab.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.RequestRechargeDetailsActivity;
import com.zenvavo.ma8asel.laundrydelegate.fragments.SuggestionFragment;
import com.zenvavo.ma8asel.laundrydelegate.models.RequestRecharge;
import com.zenvavo.ma8asel.laundrydelegate.orders.RechargeRequestsFragment;
import com.zenvavo.ma8asel.laundrydelegate.orders.RequestListFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The recharge requests tabs (orders/RechargeRequestsFragment) of a receiver. */
public class RechargeRequestsListTest extends AppTest {

    /**
     * Seeded receiver whose areas 1 and 2 hold the new requests #1 to #3, and who has already
     * accepted #5.
     */
    private static final String RECEIVER = "966511111111";

    @Test
    public void newTabLoadsThePageAfterAtTheEndAndReselectingItScrollsToTheTop() throws Exception {
        // ten more new requests in area 1 (6-15), so the 13 of areas 1-2 fill two pages
        reseed("recharge|%d|11|1|2026-12-02 09:00|16:00 - 18:00|", 6, 15);
        ContainerActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(asList("New", "Accepted"), asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText()));
        RecyclerView list = tab(activity, "new").requestsList;
        // With 13 requests the first page holds ten rows, from #15 down. Scrolling to position 9
        // must load the rest, show the please_wait toast and end with #1 at row 12.
        waitRows(list, 10);
        assertEquals("#15", row(list, 0));
        list.scrollToPosition(9);
        waitRows(list, 13);
        assertEquals(app().getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals("#1", row(list, 12));

        // Selecting the tab that is already selected must scroll its list back to the top. Three
        // seconds of looper time let that scroll finish.
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Paging must work again after leaving and returning, ending at 13 rows.
        assertPagesAgainAfterReturn(activity, list, 13);
    }

    @Test
    public void reopenedRequestsShowTheirListsAgain() throws Exception {
        ContainerActivity activity = open();
        waitRows(tab(activity, "new").requestsList, 3);
        // Replacing the screen with another fragment and then with a new RechargeRequestsFragment
        // rebuilds the tabs. The new list must fill again and be attached to the window.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_home, new SuggestionFragment()).commitNow();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_home, new RechargeRequestsFragment()).commitNow();
        RecyclerView list = tab(activity, "new").requestsList;
        waitRows(list, 3);
        assertTrue(list.isAttachedToWindow());
    }

    @Test
    public void acceptedTabListsOwnRequestsAndPullToRefreshReloadsIt() throws Exception {
        ContainerActivity activity = open();
        RequestListFragment accepted = tab(activity, "accepted");
        waitRows(accepted.requestsList, 1);
        // The accepted tab holds only this receiver's request, #5.
        assertEquals(asList("#5"), rows(accepted.requestsList));
        RecyclerView fresh = tab(activity, "new").requestsList;
        waitRows(fresh, 3);
        assertEquals(asList("#3", "#2", "#1"), rows(fresh));

        // Request 1 is accepted on the backend outside the UI, so only a refresh can bring it into
        // the accepted tab.
        acceptRequest(1);
        SwipeRefreshLayout refresh = accepted.getView().findViewById(R.id.refresh);
        pull(refresh);
        waitRows(accepted.requestsList, 2);
        // The spinner must have stopped, and #1 must list after #5.
        assertEquals(false, refresh.isRefreshing());
        assertEquals(asList("#5", "#1"), rows(accepted.requestsList));
    }

    @Test
    public void rowOpensTheRequestDetailsWithTheRequest() throws Exception {
        ContainerActivity activity = open();
        RecyclerView list = tab(activity, "new").requestsList;
        waitRows(list, 3);
        // Child 0 is the top row, #3. Its customer, Omar Saleh, must arrive in the parcelled
        // extra.
        list.getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestRechargeDetailsActivity.class.getName(), intent.getComponent().getClassName());
        RequestRecharge request = parceled(intent).getParcelableExtra("request");
        assertEquals(3, request.id);
        assertEquals("Omar Saleh", request.user.name);
        assertEquals("966500000013", request.user.mobile);
    }

    @Test
    public void pushedRequestJoinsTheTopOfTheNewTab() throws Exception {
        ContainerActivity activity = open();
        RecyclerView fresh = tab(activity, "new").requestsList;
        RecyclerView accepted = tab(activity, "accepted").requestsList;
        waitRows(fresh, 3);
        waitRows(accepted, 1);
        // Only id and created_at are set on the pushed request. It must go on top of the New tab
        // and leave the accepted tab at #5.
        RequestRecharge request = new RequestRecharge();
        request.id = 99;
        request.created_at = "2026-12-02 09:00";
        app().sendBroadcast(new Intent("MY_ACTION").putExtra("request", request));
        waitRows(fresh, 4);
        assertEquals(asList("#99", "#3", "#2", "#1"), rows(fresh));
        assertEquals(asList("#5"), rows(accepted));
    }

    // ---- helpers ----

    /* ContainerActivity of the logged-in receiver showing the recharge requests, as the drawer's item does */
    private ContainerActivity open() throws Exception {
        ContainerActivity activity = home(RECEIVER);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_home, new RechargeRequestsFragment()).commitNow();
        return activity;
    }

    /* The tab's list, once the pager has added it */
    private static RequestListFragment tab(ContainerActivity activity, String type) throws Exception {
        // One-element array so the polling lambda can keep what it finds. A match whose view is
        // not created yet keeps the wait going.
        RequestListFragment[] found = new RequestListFragment[1];
        TestSupport.waitUntil(() -> {
            // The pager's tabs are child fragments of the fragment in content_home, not of the
            // activity. If several match, the last one wins.
            for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.content_home).getChildFragmentManager().getFragments())
                if (f instanceof RequestListFragment && type.equals(f.getArguments().getString("type")))
                    found[0] = (RequestListFragment) f;
            return found[0] != null && found[0].getView() != null;
        });
        return found[0];
    }

    /* The logged-in delegate accepts a request, as the details screen would */
    private static void acceptRequest(int id) throws Exception {
        // POSTs "id=<id>" as the body, with the stored token as Bearer authorisation.
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiUrls.rechargesUrl("", false)).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + AppUtils.getPrefString(app(), "token"));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("id=" + id).getBytes("UTF-8"));
        }
        // Reading the reply sends the request and waits for the answer; closing the stream
        // releases the connection.
        connection.getInputStream().close();
    }

}
