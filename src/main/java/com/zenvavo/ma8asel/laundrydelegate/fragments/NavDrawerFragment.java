/*
 * Builds the navigation drawer list for the logged-in role and swaps the matching fragment into
 * R.id.content_home when an item is clicked. initViews picks the titles from the stored "role"
 * preference and wires the adapter's click callback to onItemClick, which records the 1-based
 * position in the static selectedItem and sends it to navigateLaundry or navigateDelivery. The
 * last item in each list runs a logout POST together with a 10-second CountDownTimer. The Volley
 * callbacks, the timer and onDestroyView coordinate through the shared responseReceived flag and
 * the requestTag, so a slow request is cancelled and reported as a connection error.
 */
package com.zenvavo.ma8asel.laundrydelegate.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

public class NavDrawerFragment extends Fragment implements NavigationAdapter.OnItemClickListener
{
    /**
     * Labels shown in the drawer, where click position p maps to titles[p - 1]. The laundry role
     * gets 7 entries and every other role gets 8, with logout always last.
     */
    private String[] titles;

    private NavigationAdapter adapter;
    private RecyclerView navList;

    private DrawerLayout drawerLayout;
    private ActionBar actionBar;

    /**
     * 1-based position of the highlighted item. It is static, so the choice outlives this fragment
     * instance, and a successful logout resets it to 1 (home).
     */
    public static int selectedItem = 1;
    /**
     * Equals titles.length, which is also the position of the logout item, so "position <
     * itemCount" means any item except logout.
     */
    private int itemCount;

    private ProgressDialog progressDialog;

    /**
     * Shared by every request this fragment queues, so that cancelAll(requestTag) can drop a
     * pending logout.
     */
    public final String requestTag = "requestTag";
    private StringRequest logoutRequest;
    private RequestQueue requestQueue;

    /**
     * Set true by the success listener. The timer's onFinish reads it to tell a late response from
     * a missing one.
     */
    private boolean responseReceived = false;
    private CountDownTimer timeoutTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_nav_drawer, container, false);

        // Must run before the two lines below, because navList and adapter are only assigned
        // inside initViews.
        initViews(rootView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        navList.setLayoutManager(llm);
        navList.setAdapter(adapter);

        return rootView;
    }

    private void showConnectionError()
    {
        // When the fragment is detached there is no activity to show the toast on, so the error is
        // silently dropped.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                }
            });
        }
    }

    private void createTimeoutTimer()
    {
        // Fires onFinish once, 10000 ms after start(). The 1000 ms ticks are ignored, so only the
        // final expiry matters.
        timeoutTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                // No response arrived in time: cancel the request and show an error.
                if(!responseReceived)
                {
                    cancelRequest();

                    showConnectionError();
                }

                // Clears the flag so the next logout attempt starts from "no response yet".
                responseReceived = false;
            }
        };
    }

    /**
     * Does nothing until logout has created the queue. Resetting the flag here keeps a cancelled
     * request from counting as answered.
     */
    private void cancelRequest()
    {
        if(requestQueue != null)
        {
            requestQueue.cancelAll(requestTag);

            responseReceived = false;
        }
    }

    private void startTimer()
    {
        timeoutTimer.start();
    }

    /**
     * Shows the blocking dialog, then queues an authenticated POST to ApiUrls.logoutUrl. The
     * caller starts the timeout timer right after this returns.
     */
    private void logout()
    {
        progressDialog.show();

        logoutRequest = new StringRequest(Request.Method.POST, ApiUrls.logoutUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                try
                {
                    // Set before the timer is cancelled, so even an already-expired timer sees the
                    // request as answered.
                    responseReceived = true;

                    if(timeoutTimer != null)
                        timeoutTimer.cancel();

                    JSONObject jsonResponse = new JSONObject(response);

                    // The server replies with JSON carrying an "error" boolean. Success resets the
                    // drawer selection to home before AppUtils.logout leaves the session.
                    if(!jsonResponse.getBoolean("error"))
                    {
                        // logout from the app.
                        selectedItem = 1;

                        AppUtils.logout(getActivity());
                    }
                    else
                    {
                        // An "error" reply that includes a "token_expired" key is an
                        // authentication failure. If either token flag is true, the user is logged
                        // out locally and asked to sign in again.
                        if(jsonResponse.has("token_expired"))
                        {
                            if(jsonResponse.getBoolean("token_expired") ||
                                    jsonResponse.getBoolean("token_invalid"))
                            {
                                AppUtils.logout(getActivity());

                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Error text comes in two languages: "ar_msg" is shown when the device
                            // language is Arabic, otherwise "en_msg".
                            if(Locale.getDefault().getLanguage().equals("ar"))
                            {
                                Toast.makeText(getActivity(), jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Covers unparsable JSON and missing keys. The dialog was already dismissed
                    // above, so only a generic error toast is shown.
                    e.printStackTrace();

                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Stops the timer so the connection error is shown only once, here rather than
                // again from onFinish.
                if(timeoutTimer != null)
                    timeoutTimer.cancel();

                showConnectionError();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<String, String>();
                // Reads the saved "token" preference each time the request is built and sends it
                // as a Bearer token.
                headers.put("Authorization", "Bearer " + AppUtils.getPrefString(NavDrawerFragment.this.getActivity(), "token"));

                return headers;
            }
        };

        // Timeout of 0 ms, one retry, backoff multiplier 1.0. The 10-second CountDownTimer is what
        // cancels the request if no answer arrives.
        logoutRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        logoutRequest.setTag(requestTag);

        // The queue is created lazily on the first logout and reused afterwards.
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(logoutRequest);
    }

    /**
     * Also builds the timeout timer and the progress dialog, so logout and startTimer depend on
     * this having run.
     */
    private void initViews(View view)
    {
        createTimeoutTimer();

        // Any role other than "laundry" gets the 8-item delivery menu, which includes "request
        // recharge" at position 4.
        if(!AppUtils.getPrefString(getActivity(), "role").equals("laundry"))
        {
            titles = new String[]{getActivity().getResources().getString(R.string.title_activity_home),
                    getActivity().getResources().getString(R.string.to_laundry), getActivity().getResources().getString(R.string.history),
                    getActivity().getResources().getString(R.string.request_recharge), getActivity().getResources().getString(R.string.suggestion),
                    getActivity().getResources().getString(R.string.about_app), getActivity().getResources().getString(R.string.about_company),
                    getActivity().getResources().getString(R.string.logout)};

            // For "d_sender" only the second label changes. Position 2 still routes to the same
            // "unassigned" orders list.
            if(AppUtils.getPrefString(getActivity(), "role").equals("d_sender"))
            {
                // change "to laundry" to "to client"
                titles[1] = getActivity().getResources().getString(R.string.to_client);
            }
        }
        else
        {
            titles = new String[]{getActivity().getResources().getString(R.string.title_activity_home),
                    getActivity().getResources().getString(R.string.pending), getActivity().getResources().getString(R.string.history),
                    getActivity().getResources().getString(R.string.suggestion),
                    getActivity().getResources().getString(R.string.about_app), getActivity().getResources().getString(R.string.about_company),
                    getActivity().getResources().getString(R.string.logout)};
        }

        itemCount = titles.length;

        adapter = new NavigationAdapter(getActivity(), titles);
        navList = (RecyclerView) view.findViewById(R.id.navItems);

        // Clicks come back to onItemClick with a 1-based position, which matches the cases in the
        // navigate methods.
        adapter.setOnItemClickListener(this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.logging_out));
        progressDialog.setCanceledOnTouchOutside(false);
        // Not cancelable by touch or back, so it stays up until a response, an error or the
        // timeout dismisses it.
        progressDialog.setCancelable(false);
    }

    /**
     * Records the selection, redraws the list, routes by role, then updates the title and closes
     * the drawer for every item except logout.
     */
    @Override
    public void onItemClick(int position)
    {
        selectedItem = position;

        // Redraws all rows so the list reflects the new selectedItem.
        adapter.notifyDataSetChanged();

        if(AppUtils.getPrefString(getActivity(), "role").equals("laundry"))
        {
            navigateLaundry(position);
        }
        else
        {
            navigateDelivery(position);
        }

        // Example: a delivery user taps position 3, so 3 < 8 and the title becomes titles[2]
        // (history). Tapping logout at position 8 fails the test, so the title is left unchanged.
        if(position < itemCount)
            actionBar.setTitle(titles[position - 1]);

        // For logout the drawer stays open while the progress dialog runs. A null drawerLayout
        // just skips closing.
        if(drawerLayout != null && position < itemCount)
            drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Positions 1–3 all open the laundry orders list, distinguished only by the "type" argument.
     * Positions 4–6 open static screens, and 7 logs out.
     */
    private void navigateLaundry(int position)
    {
        switch (position)
        {
            case 1: case 2: case 3:
                // get this into the orders fragment of laundry.
                OrdersListFragment ordersListFragment = new OrdersListFragment();
                Bundle args = new Bundle();

                // Position 1 maps to "home", 2 to "pending", and any other value reaching this
                // case (3) to "history".
                if(position == 1)
                    args.putString("type", "home");
                else if(position == 2)
                    args.putString("type", "pending");
                else
                    args.putString("type", "history");

                ordersListFragment.setArguments(args);

                // Replaces whatever is in content_home without adding to the back stack.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, ordersListFragment).commit();
                break;
            case 4:
                // q comments and suggestions.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_home, new SuggestionFragment()).commit();
                break;
            case 5:
                // about app.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, new AboutAppFragment()).commit();
                break;
            case 6:
                // about company.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, new AboutCompanyFragment()).commit();
                break;
            case 7:
                // logout.
                if(AppUtils.isNetworkAvailable(getActivity()))
                {
                    // The flag is cleared before the request is queued, and the timer starts only
                    // after logout has queued it. A position with no case does nothing.
                    responseReceived = false;

                    logout();

                    startTimer();
                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Same layout as navigateLaundry, but it shifts everything by one because of the recharge
     * entry at 4, and logout sits at position 8.
     */
    private void navigateDelivery(int position)
    {
        switch (position)
        {
            case 1: case 2: case 3:
                // get this into the orders fragment of delivery.
                com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment ordersListFragment = new com
                        .zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment();

                // Targets the delivery orders list from the orders package, not the orders2 one
                // used for laundry.
                Bundle args = new Bundle();

                // Position 1 maps to "home", 2 to "unassigned", and 3 to "assigned".
                if(position == 1)
                    args.putString("type", "home");
                else if(position == 2)
                    args.putString("type", "unassigned");
                else
                    args.putString("type", "assigned");

                ordersListFragment.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, ordersListFragment).commit();
                break;
            case 4:
                // delivery - em hna lma ye3mel request recharge (recharge requests fragment)
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_home, new RechargeRequestsFragment()).commit();
                break;
            case 5:
                // q comments and suggestions.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_home, new SuggestionFragment()).commit();
                break;
            case 6:
                // about app.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, new AboutAppFragment()).commit();
                break;
            case 7:
                // about company.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_home, new AboutCompanyFragment()).commit();
                break;
            case 8:
                // logout.
                if(AppUtils.isNetworkAvailable(getActivity()))
                {
                    // Same logout sequence as laundry position 7: reset the flag, queue the
                    // request, then start the 10-second timer.
                    responseReceived = false;

                    logout();

                    startTimer();
                }
                else
                {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Optional. When it is never set, clicks still navigate but the drawer is not closed.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout)
    {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Must be set before any non-logout click, because onItemClick calls setTitle on it without a
     * null check.
     */
    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stopping the timer and dropping tagged requests keeps onFinish and the Volley listeners
        // from touching the dialog or activity after the view is gone.
        if(timeoutTimer != null)
            timeoutTimer.cancel();

        cancelRequest();
    }
}
