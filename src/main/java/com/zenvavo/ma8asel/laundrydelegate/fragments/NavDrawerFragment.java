package com.zenvavo.ma8asel.laundrydelegate.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.b.m;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.a.a.http.i;
import com.a.a.http.j;
import com.a.a.l;
import com.a.a.r;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.NavigationAdapter;
import com.zenvavo.ma8asel.laundrydelegate.orders2.OrdersListFragment;
import com.zenvavo.ma8asel.laundrydelegate.orders.RechargeRequestsFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Drawer menu whose items depend on the stored "role". Positions are 1-based: position 1 is
 * titles[0]. The last item is always logout.
 */
public class NavDrawerFragment extends m implements NavigationAdapter.OnItemClickListener
{
    private String[] titles;

    private NavigationAdapter adapter;
    private RecyclerView navList;

    private DrawerLayout drawerLayout;
    private android.support.v7.app.a drawerToggle;

    /**
     * Static, so every instance shares it. It is 1-based to match the switch cases, and a
     * successful logout resets it to 1.
     */
    public static int selectedItem = 1;
    private int itemCount;

    private ProgressDialog progressDialog;

    public final String requestTag = "requestTag";
    private i logoutRequest;
    private l requestQueue;

    private boolean responseReceived = false;
    private CountDownTimer timeoutTimer;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_nav_drawer, container, false);

        initViews(rootView);

        LinearLayoutManager llm = new LinearLayoutManager(h());
        navList.setLayoutManager(llm);
        navList.setAdapter(adapter);

        return rootView;
    }

    private void showConnectionError()
    {
        if(h() != null)
        {
            h().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(h(), h().getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                }
            });
        }
    }

    private void createTimeoutTimer()
    {
        // Ten seconds in total. onTick does nothing, so the 1000 ms interval has no effect.
        timeoutTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                // No response arrived in time: cancel the request and show an error.
                if(!responseReceived)
                {
                    cancelRequest();

                    showConnectionError();
                }

                // Cleared on both paths so the next request starts with a fresh flag.
                responseReceived = false;
            }
        };
    }

    private void cancelRequest()
    {
        if(requestQueue != null)
        {
            // Drops whatever is still queued under requestTag, so no callback for it runs
            // afterwards.
            requestQueue.a(requestTag);

            responseReceived = false;
        }
    }

    private void startTimer()
    {
        timeoutTimer.start();
    }

    private void logout()
    {
        // Not cancelable, so only a response, an error or the timeout can close it.
        progressDialog.show();

        logoutRequest = new i(1, ApiUrls.logoutUrl, new com.a.a.m.b<String>() {
            @Override
            public void a(String response)
            {
                progressDialog.dismiss();

                try
                {
                    // Set first so that a timer finishing at the same time does not also report a
                    // timeout.
                    responseReceived = true;

                    if(timeoutTimer != null)
                        timeoutTimer.cancel();

                    JSONObject jsonResponse = new JSONObject(response);

                    if(!jsonResponse.getBoolean("error"))
                    {
                        // logout from the app.
                        selectedItem = 1;

                        AppUtils.logout(h());
                    }
                    else
                    {
                        // The presence of "token_expired" picks the branch. If it is false,
                        // "token_invalid" must exist, or getBoolean throws into the catch below.
                        // If both are false, nothing is shown.
                        if(jsonResponse.has("token_expired"))
                        {
                            if(jsonResponse.getBoolean("token_expired") ||
                                    jsonResponse.getBoolean("token_invalid"))
                            {
                                AppUtils.logout(h());

                                Toast.makeText(h(),
                                        i().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // An Arabic locale gets "ar_msg"; every other language gets "en_msg".
                            if(Locale.getDefault().getLanguage().equals("ar"))
                            {
                                Toast.makeText(h(), jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(h(), jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached on any malformed JSON or missing key. The dialog was already
                    // dismissed above.
                    e.printStackTrace();

                    Toast.makeText(h(), h().getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.a.a.m.a()
        {
            @Override
            public void a(r error)
            {
                // Stopped here so the timer cannot show a second connection error.
                if(timeoutTimer != null)
                    timeoutTimer.cancel();

                showConnectionError();
            }
        })
        {
            @Override
            public Map<String, String> b()
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + AppUtils.getPrefString(NavDrawerFragment.this.h(), "token"));

                return headers;
            }
        };

        logoutRequest.a(new com.a.a.d(0, 1, 1.0f));
        // The tag is what lets cancelRequest find and drop this request.
        logoutRequest.a((Object) requestTag);

        requestQueue = j.a(h());
        requestQueue.a(logoutRequest);
    }

    private void initViews(View view)
    {
        createTimeoutTimer();

        // The "laundry" role gets 7 items. Every other role gets 8, including request_recharge.
        // The position numbers in navigateLaundry and navigateDelivery must follow these arrays.
        if(!AppUtils.getPrefString(h(), "role").equals("laundry"))
        {
            titles = new String[]{h().getResources().getString(R.string.title_activity_home),
                    h().getResources().getString(R.string.to_laundry), h().getResources().getString(R.string.history),
                    h().getResources().getString(R.string.request_recharge), h().getResources().getString(R.string.suggestion),
                    h().getResources().getString(R.string.about_app), h().getResources().getString(R.string.about_company),
                    h().getResources().getString(R.string.logout)};

            // Only entry 2 (index 1) differs for "d_sender"; the positions stay the same.
            if(AppUtils.getPrefString(h(), "role").equals("d_sender"))
            {
                // change "to laundry" to "to client"
                titles[1] = h().getResources().getString(R.string.to_client);
            }
        }
        else
        {
            titles = new String[]{h().getResources().getString(R.string.title_activity_home),
                    h().getResources().getString(R.string.pending), h().getResources().getString(R.string.history),
                    h().getResources().getString(R.string.suggestion),
                    h().getResources().getString(R.string.about_app), h().getResources().getString(R.string.about_company),
                    h().getResources().getString(R.string.logout)};
        }

        // 7 or 8. This is used to tell the logout item apart from the others.
        itemCount = titles.length;

        adapter = new NavigationAdapter(h(), titles);
        navList = (RecyclerView) view.findViewById(R.id.navItems);

        adapter.setOnItemClickListener(this);

        progressDialog = new ProgressDialog(h());
        progressDialog.setMessage(h().getResources().getString(R.string.logging_out));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onItemClick(int position)
    {
        selectedItem = position;

        // Redraws the list so the new selectedItem is highlighted.
        adapter.c();

        // The role is read again on every click, so it must match the role used to build titles.
        if(AppUtils.getPrefString(h(), "role").equals("laundry"))
        {
            navigateLaundry(position);
        }
        else
        {
            navigateDelivery(position);
        }

        // "position < itemCount" leaves out the last item (logout), so the title stays unchanged
        // and the drawer stays open while logging out. For example, with 7 items, positions 1–6
        // set titles[0]–titles[5].
        if(position < itemCount)
            drawerToggle.a(titles[position - 1]);

        if(drawerLayout != null && position < itemCount)
            drawerLayout.f(Gravity.START);
    }

    private void navigateLaundry(int position)
    {
        switch (position)
        {
            // One list fragment serves three items; only the "type" argument differs.
            case 1: case 2: case 3:
                // get this into the orders fragment of laundry.
                OrdersListFragment ordersListFragment = new OrdersListFragment();
                Bundle args = new Bundle();

                if(position == 1)
                    args.putString("type", "home");
                else if(position == 2)
                    args.putString("type", "pending");
                else
                    args.putString("type", "history");

                ordersListFragment.g(args);

                h().e().a().b(R.id.content_home, ordersListFragment).b();
                break;
            case 4:
                // q comments and suggestions.
                h().e().a()
                        .b(R.id.content_home, new SuggestionFragment()).b();
                break;
            case 5:
                // about app.
                h().e().a().b(R.id.content_home, new AboutAppFragment()).b();
                break;
            case 6:
                // about company.
                h().e().a().b(R.id.content_home, new AboutCompanyFragment()).b();
                break;
            case 7:
                // logout.
                if(AppUtils.isNetworkAvailable(h()))
                {
                    // Cleared before sending. The timer starts only after the request is queued.
                    responseReceived = false;

                    logout();

                    startTimer();
                }
                else
                {
                    Toast.makeText(h(), h().getResources().getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void navigateDelivery(int position)
    {
        switch (position)
        {
            case 1: case 2: case 3:
                // get this into the orders fragment of delivery.
                com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment ordersListFragment = new com
                        .zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment();

                Bundle args = new Bundle();

                if(position == 1)
                    args.putString("type", "home");
                else if(position == 2)
                    args.putString("type", "unassigned");
                else
                    args.putString("type", "assigned");

                ordersListFragment.g(args);

                h().e().a().b(R.id.content_home, ordersListFragment).b();
                break;
            case 4:
                // delivery - em hna lma ye3mel request recharge (recharge requests fragment)
                h().e().a()
                        .b(R.id.content_home, new RechargeRequestsFragment()).b();
                break;
            case 5:
                // q comments and suggestions.
                h().e().a()
                        .b(R.id.content_home, new SuggestionFragment()).b();
                break;
            case 6:
                // about app.
                h().e().a().b(R.id.content_home, new AboutAppFragment()).b();
                break;
            case 7:
                // about company.
                h().e().a().b(R.id.content_home, new AboutCompanyFragment()).b();
                break;
            // Logout is position 8 here but 7 for "laundry", because this list has the extra
            // recharge item.
            case 8:
                // logout.
                if(AppUtils.isNetworkAvailable(h()))
                {
                    responseReceived = false;

                    logout();

                    startTimer();
                }
                else
                {
                    Toast.makeText(h(), h().getResources().getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout)
    {
        this.drawerLayout = drawerLayout;
    }

    public void setDrawerToggle(android.support.v7.app.a drawerToggle) {
        this.drawerToggle = drawerToggle;
    }

    /**
     * Cancels the pending timeout and any tagged request so that neither one's callbacks run
     * later.
     */
    @Override
    public void d()
    {
        super.d();

        if(timeoutTimer != null)
            timeoutTimer.cancel();

        cancelRequest();
    }
}
