/*
 * Shows a paged list of a laundry's orders fetched with Volley, either the "home" list or a
 * history list chosen by the "type" fragment argument. Each resume clears the list and loads the
 * first page, while scrolling to the end, swipe-to-refresh and tapping the hint view request more
 * or fresh pages through nextPageUrl. A single 10-second CountDownTimer, started with each fresh
 * load, cancels the tagged request and shows an error if no response has set dataLoaded. For the
 * home list, a broadcast receiver registered between onResume and onPause puts pushed orders at
 * the top once a page has loaded.
 */
package com.zenvavo.ma8asel.laundrydelegate.orders2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.EndlessRecyclerOnScrollListener;
import com.zenvavo.ma8asel.laundrydelegate.adapters.LaundryOrdersAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersListFragment extends Fragment {

    /**
     * True while the home list's receiver is registered: set in onResume, cleared in onPause, and
     * readable by other classes because it is public and static.
     */
    public static boolean isReceiving;

    private LinearLayoutManager layoutManager;
    private ArrayList<Order> orders;
    private RecyclerView ordersList;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleText, subtitleText;
    private LinearLayout hintsLayout;
    private ProgressBar progressBar;
    private RequestQueue requestQueue;
    private StringRequest request;

    private Gson gson;
    public final String requestTag = "requestTag";
    private LaundryOrdersAdapter adapter;
    /**
     * orderType comes from the "type" argument and picks the endpoint; "home" also enables the
     * push receiver. nextPageUrl is null when the next request should fetch the first page,
     * otherwise it holds the server's next_page_url.
     */
    private String orderType = "home", nextPageUrl;
    private CountDownTimer timeoutTimer;
    /**
     * Set true once a success response is parsed; the timer's onFinish checks it, the receiver
     * ignores pushes until it is true, and fresh loads and cancelRequest reset it to false.
     */
    private boolean dataLoaded = false;

    private OrderReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_orders_list, container, false);

        if (getActivity() != null) {
            bindViews(rootView);

            Typeface typeface = AppUtils.loadTypeface(getActivity(), 0);
            AppUtils.applyTextViewsTypeface(new TextView[]{titleText, subtitleText}, typeface);

            // The argument decides every later branch between requestHomeOrders and
            // requestTypedOrders and whether the receiver is used.
            orderType = getArguments().getString("type");
            ordersList.setLayoutManager(new LinearLayoutManager(getActivity()));
            refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

            setupListeners();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping the timer keeps onFinish from touching views after they are gone; cancelRequest
        // then drops in-flight requests carrying requestTag.
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        cancelRequest();
    }

    @Override
    public void onResume() {
        if (AppUtils.isNetworkAvailable(getActivity())) {

            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);

            // Every resume discards the current list and paging state, so returning to the
            // fragment always shows the first page again rather than appended pages.
            orders.clear();
            adapter = null;
            setupRecyclerView();
            nextPageUrl = null;

            AppUtils.setLoadingState(1, progressBar, hintsLayout);
            dataLoaded = false;
            retryLoad();
            // The timer starts after the request is queued; if no response arrives within 10
            // seconds, onFinish cancels it and shows the connection error.
            startTimeout();

        } else {
            AppUtils.showNoInternet(getActivity(), ordersList, progressBar, hintsLayout, titleText);
        }

        if (getActivity() != null && orderType.equals("home")) {

            isReceiving = true;

            receiver = new OrderReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("MY_ACTION");
            // Only broadcasts with action "MY_ACTION" sent by holders of AppUtils.PUSH_PERMISSION
            // reach the receiver.
            getActivity().registerReceiver(receiver, filter, AppUtils.PUSH_PERMISSION, null);
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        // Uses the same condition as registration in onResume so unregisterReceiver is only called
        // for a receiver that was registered.
        if (getActivity() != null && orderType.equals("home")) {

            isReceiving = false;
            getActivity().unregisterReceiver(receiver);
        }

        super.onPause();
    }

    /**
     * Clears paging and the list, then asks for the first page; on a swipe refresh the response
     * handler sees isRefreshing() and clears the list again before showing results.
     */
    private void reloadOrders() {
        setupRecyclerView();

        nextPageUrl = null;
        orders.clear();

        if (orderType.equals("home"))
            requestHomeOrders();
        else
            requestTypedOrders();
    }

    /**
     * Builds a fresh layout manager with no adapter; each call adds a new endless-scroll listener
     * to the RecyclerView.
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(getActivity());
        ordersList.setLayoutManager(layoutManager);
        ordersList.setAdapter(null);

        ordersList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {

                // More pages are requested only while the server supplied a next_page_url and the
                // network check passes; the check's helper takes the cant_load_more text to show
                // when offline.
                if (nextPageUrl != null &&
                        AppUtils.isNetworkAvailableWithToast(getActivity(), getActivity().getResources().getString(R.string.cant_load_more))) {

                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_wait), Toast.LENGTH_LONG).show();

                    if (orderType.equals("home"))
                        requestHomeOrders();
                    else
                        requestTypedOrders();
                }
            }
        });
    }

    private void retryLoad() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.setLoadingState(1, progressBar, hintsLayout);

            if (orderType.equals("home"))
                requestHomeOrders();
            else
                requestTypedOrders();

        } else {
            AppUtils.showNoInternet(getActivity(), ordersList, progressBar, hintsLayout, titleText);
        }
    }

    private void requestHomeOrders() {
        // The first page URL comes from ApiUrls with the laundry id; later pages use the server's
        // next_page_url with its "{id}" placeholder replaced by the same id.
        String url = nextPageUrl == null? ApiUrls.laundryOrdersUrl(String.valueOf(Laundry.laundry.id)) :
                nextPageUrl.replace("{id}", String.valueOf(Laundry.laundry.id));

        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.setLoadingState(0, progressBar, hintsLayout);

                try {
                    // Marks data as loaded before parsing, so even a response that later fails to
                    // parse stops the timer from reporting a timeout.
                    dataLoaded = true;

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();

                    JSONObject json = new JSONObject(response);

                    // Expects {"error": boolean, "orders": {"data": [...], "next_page_url": ...}};
                    // a JSON null next_page_url reads back as the text "null", which ends paging.
                    if (!json.getBoolean("error")) {

                        JSONArray data = new JSONArray(json.getJSONObject("orders").getJSONArray("data").toString());

                        if (json.getJSONObject("orders").getString("next_page_url").equals("null"))
                            nextPageUrl = null;
                        else
                            nextPageUrl = json.getJSONObject("orders").getString("next_page_url");

                        // Three cases: a pull-to-refresh replaces the list and adapter, an empty
                        // list gets its first page and a new adapter, and otherwise the page is
                        // appended; for example a second page of 10 after a first of 10 leaves 20
                        // orders under the existing adapter.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            orders.clear();
                            showOrders(data);

                        } else if (orders.size() == 0) {
                            showOrders(data);

                        } else {
                            orders.addAll(Arrays.asList(gson.fromJson(data.toString(), Order[].class)));
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        AppUtils.showErrorMessage(getActivity(), ordersList, progressBar, hintsLayout, titleText,
                                getResources().getString(R.string.no_items));

                        if (getActivity() != null) {
                            // The server sends the message in two languages; an Arabic device
                            // locale shows ar_msg, every other locale en_msg.
                            if (Locale.getDefault().getLanguage().equals("ar"))
                                Toast.makeText(getActivity(), json.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getActivity(), json.getString("en_msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    // Any parse failure, such as a missing key, ends the refresh spinner and shows
                    // the generic error.
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                    showError(getActivity().getResources().getString(R.string.error_occurred));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Cancelling the timer here keeps onFinish from showing a second error for the
                // same failed request.
                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                        }
                    });
                }
            }
        });

        sendRequest();
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner the gesture started is simply stopped, without any message.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    dataLoaded = false;
                    refreshLayout.setRefreshing(true);
                    reloadOrders();
                    startTimeout();

                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        hintsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the hint view works as a retry, showing the progress state and starting
                // a new timeout.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    dataLoaded = false;
                    AppUtils.setLoadingState(1, progressBar, hintsLayout);
                    reloadOrders();
                    startTimeout();

                } else {
                    AppUtils.showNoInternet(getActivity(), ordersList, progressBar, hintsLayout, titleText);
                }
            }
        });

        setupRecyclerView();
    }

    /**
     * A non-empty result gets a new adapter over the shared orders list; an empty one shows the
     * no_items hint instead.
     */
    private void showOrders(JSONArray data) {
        orders.addAll(Arrays.asList(gson.fromJson(data.toString(), Order[].class)));

        if (orders.size() > 0) {
            adapter = new LaundryOrdersAdapter(getActivity(), orders, this);
            ordersList.setAdapter(adapter);

        } else {
            ordersList.setAdapter(null);
            AppUtils.showErrorMessage(getActivity(), ordersList, progressBar, hintsLayout, titleText,
                    getResources().getString(R.string.no_items));
        }
    }

    private void sendRequest() {
        // Sets a 0 ms timeout, one retry and a backoff multiplier of 1; the fragment's own
        // 10-second timer is what cancels a request that takes too long.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        request.setTag(requestTag);
        // The queue is created once and reused, so cancelAll(requestTag) reaches every request
        // this fragment queued.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(request);
    }

    private void requestTypedOrders() {
        String url = null;

        if (nextPageUrl == null) {
            // "pending" asks for orders in the "start_working" state; any other non-home type asks
            // for "delivered" ones.
            if (orderType.equals("pending"))
                url = ApiUrls.laundryHistoryUrl(String.valueOf(Laundry.laundry.id), "start_working");
            else
                url = ApiUrls.laundryHistoryUrl(String.valueOf(Laundry.laundry.id), "delivered");
        } else {
            url = nextPageUrl.replace("{id}", String.valueOf(Laundry.laundry.id));
        }

        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.setLoadingState(0, progressBar, hintsLayout);

                try {
                    dataLoaded = true;

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();

                    JSONObject json = new JSONObject(response);

                    if (!json.getBoolean("error")) {

                        JSONArray data = new JSONArray(json.getJSONObject("orders").getJSONArray("data").toString());

                        if (json.getJSONObject("orders").getString("next_page_url").equals("null"))
                            nextPageUrl = null;
                        else
                            nextPageUrl = json.getJSONObject("orders").getString("next_page_url");

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            orders.clear();
                            showOrders(data);

                        } else if (orders.size() == 0) {
                            showOrders(data);

                        } else {
                            orders.addAll(Arrays.asList(gson.fromJson(data.toString(), Order[].class)));
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        AppUtils.showErrorMessage(getActivity(), ordersList, progressBar, hintsLayout, titleText,
                                getResources().getString(R.string.no_items));

                        // This endpoint's error reply carries a single "msg" field instead of the
                        // localized pair used by the home endpoint.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                    showError(getActivity().getResources().getString(R.string.error_occurred));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                        }
                    });
                }
            }
        });

        sendRequest();
    }

    // Cancels the pending request if no response has arrived when the timer ends
    private void createTimeoutTimer() {
        // Runs 10000 ms in total; the 1000 ms ticks are ignored.
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!dataLoaded) {
                    cancelRequest();
                    showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                }

                // The flag is cleared whenever the timer finishes, whether or not data arrived.
                dataLoaded = false;
            }
        };
    }

    /**
     * Does nothing until the first request has created the queue; otherwise it also stops the
     * refresh spinner and marks data as not loaded.
     */
    private void cancelRequest() {
        if (requestQueue != null) {
            refreshLayout.setRefreshing(false);
            requestQueue.cancelAll(requestTag);
            dataLoaded = false;
        }
    }

    private void startTimeout() {
        // Reuses the one timer built in bindViews, so bindViews must run before any load starts.
        timeoutTimer.start();
    }

    /**
     * Besides finding views, creates the orders list, the Gson instance and the timeout timer that
     * onResume and the request handlers use later.
     */
    private void bindViews(View v) {
        hintsLayout = (LinearLayout) v.findViewById(R.id.hintsLayout);
        titleText = (TextView) v.findViewById(R.id.t_1);
        subtitleText = (TextView) v.findViewById(R.id.t_2);
        layoutManager = new LinearLayoutManager(getActivity());
        orders = new ArrayList<>();
        ordersList = (RecyclerView) v.findViewById(R.id.ordersList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        progressBar = (ProgressBar) v.findViewById(R.id.p);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Order dates are parsed as month/day/two-digit year with 12-hour time and an AM/PM
        // marker.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();

        createTimeoutTimer();
    }

    /**
     * The hint view always shows the no_items text; the specific cause only appears in the toast.
     */
    private void showError(String message) {
        refreshLayout.setRefreshing(false);
        AppUtils.setLoadingState(0, progressBar, hintsLayout);
        AppUtils.showErrorMessage(getActivity(), ordersList, progressBar, hintsLayout, titleText,
                getResources().getString(R.string.no_items));

        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds orders delivered by broadcast to the top of the home list, but only after a page has
     * loaded and while the fragment is attached.
     */
    private class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (dataLoaded && getActivity() != null) {
                // The pushed order arrives as a Parcelable extra under the key "order".
                Order order = intent.getExtras().getParcelable("order");

                if (order != null) {
                    orders.add(0, order);

                    // A size of 1 after inserting means the list was empty and may have no adapter
                    // attached, so one is created; otherwise the existing adapter is notified and
                    // the list scrolls to the new top item.
                    if (orders.size() == 1) {

                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        adapter = new LaundryOrdersAdapter(getActivity(), orders, OrdersListFragment.this);
                        ordersList.setAdapter(adapter);

                    } else {
                        adapter.notifyDataSetChanged();
                        ordersList.scrollToPosition(0);
                    }
                }
            }
        }
    }
}
