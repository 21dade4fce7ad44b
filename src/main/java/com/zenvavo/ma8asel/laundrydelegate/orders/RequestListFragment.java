/*
 * Shows one paginated list of recharge requests, either "new" or "accepted" as chosen by the
 * "type" argument. Each page is fetched with a Volley GET, and its JSON "data" array is parsed by
 * Gson into RequestRecharge items. Resuming, tapping the hint area and pull-to-refresh each load
 * the first page and start a ten-second countdown. Scrolling near the end loads the page named by
 * nextPageUrl, without starting that countdown. The responseReceived flag is shared by the
 * response handler, the countdown and the broadcast receiver: it decides whether a timeout is
 * reported and whether pushed requests are inserted. While resumed, the "new" list also listens
 * for broadcasts that push single requests to the top.
 */
package com.zenvavo.ma8asel.laundrydelegate.orders;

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
import com.zenvavo.ma8asel.laundrydelegate.adapters.RechargeRequestsAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.RequestRecharge;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestListFragment extends Fragment {
    public RecyclerView requestsList;
    /**
     * One tag is shared by every request this fragment sends, so a single cancelAll drops all
     * pending loads.
     */
    public final String requestTag = "requestTag";
    /**
     * Static, so it is shared by all instances: any instance sets it true in onResume and false in
     * onPause.
     */
    public static boolean requestsVisible = false;
    private Typeface typeface;
    private LinearLayoutManager layoutManager;
    private LinearLayout hintsLayout;
    private ProgressBar progressBar;
    private TextView emptyText, subtitleText;
    private SwipeRefreshLayout refreshLayout;
    private RechargeRequestsAdapter requestsAdapter;

    /**
     * Chooses how a timeout is reported: true shows the full error state, false (pull-to-refresh)
     * only stops the spinner and shows a toast.
     */
    private boolean errorOnTimeout;
    private String requestType;
    private ArrayList<RequestRecharge> requests;
    private Gson gson;

    private RequestQueue requestQueue;
    private StringRequest request;

    private CountDownTimer timeoutTimer;
    private boolean responseReceived = false;
    /**
     * Null means the next load starts from the first page, or that the server reported no further
     * page.
     */
    private String nextPageUrl;

    private NewRequestReceiver newRequestReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_or_accepted_requests, container, false);
        // Views are only set up while attached; the arguments must carry "type", or the later
        // equals calls fail.
        if (getActivity() != null) {

            bindViews(v);

            Bundle extras = getArguments();
            requestType = extras.getString("type");

            Typeface typeface = AppUtils.loadTypeface(getActivity(), 0);
            AppUtils.applyTextViewsTypeface(new TextView[]{emptyText, subtitleText}, typeface);

            requestsList.setLayoutManager(layoutManager);

            refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

            setupListeners();

        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so its onFinish cannot touch views that no longer exist, then drops
        // any request still in flight.
        if(timeoutTimer != null){
            timeoutTimer.cancel();
        }
        cancelLoading();
    }

    @Override
    public void onResume() {
        if (AppUtils.isNetworkAvailable(getActivity())) {

            if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);

            // The list, adapter and paging are reset before the fresh load, so a resumed screen
            // always starts again from the first page.
            requests.clear();
            requestsAdapter = null;
            setupRecyclerView();
            nextPageUrl = null;

            AppUtils.setLoadingState(1, progressBar, hintsLayout);
            responseReceived = false;
            loadRequests();
            // true means a timeout here replaces the list with the error state.
            startLoading(true);

        } else {
            AppUtils.showNoInternet(getActivity(), requestsList, progressBar, hintsLayout, emptyText);
        }

        if(getActivity() != null){
            requestsVisible = true;

            if(requestType.equals("new")) {
                newRequestReceiver = new NewRequestReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("MY_ACTION");
                // Registered with AppUtils.PUSH_PERMISSION as the broadcast permission, so only
                // senders holding that permission can deliver to this receiver.
                getActivity().registerReceiver(newRequestReceiver, filter, AppUtils.PUSH_PERMISSION, null);
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if(getActivity() != null) {

            requestsVisible = false;

            // Unregisters under the same condition used to register in onResume, keeping each
            // registration paired with one removal.
            if(requestType.equals("new")) getActivity().unregisterReceiver(newRequestReceiver);
        }
        super.onPause();
    }

    private void bindViews(View v) {
        requestsList = (RecyclerView) v.findViewById(R.id.requests);
        hintsLayout = (LinearLayout) v.findViewById(R.id.hintsLayout);
        emptyText = (TextView) v.findViewById(R.id.t_1);
        subtitleText = (TextView) v.findViewById(R.id.t_2);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        progressBar = (ProgressBar) v.findViewById(R.id.p);

        GsonBuilder builder = new GsonBuilder();
        // Gson parses date fields with this pattern: numeric month and day, a two-digit year, and
        // a 12-hour clock with an AM/PM marker.
        builder.setDateFormat("M/d/yy hh:mm a");
        gson = builder.create();
        if(getActivity() != null) layoutManager = new LinearLayoutManager(getActivity());
        requests = new ArrayList<>();
        // The timer is created once per view and reused; each start() restarts the full ten
        // seconds.
        createTimeoutTimer();
        typeface = AppUtils.loadTypeface(getActivity(), 0);
    }

    private void setupListeners() {
        // Tapping the hint area retries a full load: resetList sends the first-page request, and
        // the countdown reports a timeout with the error state.
        hintsLayout.setOnClickListener(v -> {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                responseReceived = false;
                AppUtils.setLoadingState(1, progressBar, hintsLayout);
                resetList();
                startLoading(true);
            } else {
                AppUtils.showNoInternet(getActivity(), requestsList, progressBar, hintsLayout, emptyText);
            }
        });

        // Pull-to-refresh also reloads from the first page, but a timeout here only shows a toast,
        // leaving the current list in place.
        refreshLayout.setOnRefreshListener(() -> {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                refreshLayout.setRefreshing(true);
                responseReceived = false;
                resetList();
                startLoading(false);
            } else {
                refreshLayout.setRefreshing(false);
            }
        });

        setupRecyclerView();
    }

    // Gives up on the request if no response arrived within ten seconds.
    private void createTimeoutTimer() {
        // Runs 10000 ms in total with 1000 ms ticks; the ticks do nothing, and only onFinish acts.
        timeoutTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // A successful response sets responseReceived and cancels this timer; reaching
                // this branch means nothing arrived in ten seconds.
                if (!responseReceived) {
                    cancelLoading();
                    if (errorOnTimeout) {
                        showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                    } else {
                        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bad_internet_connection),

                                    Toast.LENGTH_SHORT).show();
                    }
                }
                // Cleared after every run, so the next countdown starts from "no response yet".
                responseReceived = false;
            }
        };
    }

    private void loadRequests() {
        String url;

        // The area id has its square brackets removed, so "[3]" becomes "3" and "[1,2]" becomes
        // "1,2".
        if (requestType.equals("new"))
            url = ApiUrls.rechargesUrl(User.user.area_id.replace("[", "").replace("]", ""), true);
        else
            url = ApiUrls.acceptedRechargesUrl;
        // A stored next-page URL overrides the base URL, so this one method loads both the first
        // page and later pages.
        if (nextPageUrl != null)
            url = nextPageUrl;

        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        try {
                            responseReceived = true;

                            // Stops the countdown so it cannot report a timeout for a request that
                            // has already answered.
                            if (timeoutTimer != null) timeoutTimer.cancel();

                            JSONObject object = new JSONObject(response);
                            boolean error = object.getBoolean("error");

                            if (!error) {

                                JSONObject paginationObject = object.getJSONObject("requests");
                                JSONArray array = new JSONArray(paginationObject.getJSONArray("data").toString());

                                // A JSON null in next_page_url reads back through getString as the
                                // text "null", which is why the string is compared rather than
                                // checked with isNull.
                                if (object.getJSONObject("requests").getString("next_page_url")
                                        .equals("null")) {
                                    nextPageUrl = null;
                                } else {
                                    nextPageUrl = object.getJSONObject("requests")
                                            .getString("next_page_url");
                                }

                                // A pull-to-refresh replaces the whole list. An empty list builds
                                // a new adapter through addRequests. Otherwise the page is
                                // appended and the existing adapter is notified.
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    requests.clear();
                                    addRequests(array);
                                } else {
                                    if (requests.size() == 0) {
                                        addRequests(array);
                                    } else {
                                        requests.addAll(Arrays.asList(gson.fromJson(array.toString(),
                                                RequestRecharge[].class)));
                                        requestsAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // When the server sets "error", the empty state is shown along
                                // with the server's message, in Arabic if the device language is
                                // "ar" and in English otherwise.
                                AppUtils.showErrorMessage(getActivity(), requestsList, progressBar,
                                        hintsLayout, emptyText, getResources().getString(R.string.no_items));
                                if (Locale.getDefault().getLanguage().equals("ar")) {
                                    Toast.makeText(getActivity(), object.getString("ar_msg"),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), object.getString("en_msg"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure or missing key ends the load with the generic
                            // error state.
                            e.printStackTrace();
                            refreshLayout.setRefreshing(false);
                            showError(getActivity().getResources().getString(R.string.error_occurred));
                        }
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only reports while attached, and stops the countdown so the failure is
                        // not reported a second time as a timeout.
                        if (getActivity() != null) {
                            if (timeoutTimer != null) timeoutTimer.cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showError(getActivity().getResources()
                                            .getString(R.string.bad_internet_connection));
                                }
                            });
                        }
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Each request sends the token stored in preferences as a Bearer Authorization
                // header.
                params.put("Authorization", "Bearer " +
                        AppUtils.getPrefString(RequestListFragment.this.getActivity(), "token"));

                return params;
            }
        };

        // The arguments are the initial timeout in milliseconds, the maximum retry count and the
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));

        // the tag lets cancelLoading drop this request
        request.setTag(requestTag);
        // The queue is created on the first load and reused for every later page.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(request);
    }

    private void addRequests(JSONArray array) {
        if (getActivity() != null) {
            // New items are appended to whatever the list already holds; the adapter is only
            // attached when the result is non-empty, and the no_items state is shown otherwise.
            requests.addAll(Arrays.asList(gson.fromJson(array.toString(), RequestRecharge[].class)));
            if (requests.size() > 0) {
                requestsAdapter = new RechargeRequestsAdapter(getActivity(), requests, this);
                requestsList.setAdapter(requestsAdapter);
            } else {
                AppUtils.showErrorMessage(getActivity(), requestsList, progressBar,
                        hintsLayout, emptyText, getResources().getString(R.string.no_items));
            }
        }
    }

    private void startLoading(boolean show) {
        // Records how a timeout should be reported before restarting the ten-second countdown.
        errorOnTimeout = show;
        timeoutTimer.start();
    }

    private void cancelLoading() {
        // Does nothing before the first load has created the queue; otherwise stops the spinner,
        // drops pending requests and clears the response flag.
        if (requestQueue != null) {
            refreshLayout.setRefreshing(false);
            requestQueue.cancelAll(requestTag);
            responseReceived = false;
        }
    }

    private void setupRecyclerView() {

        // A new layout manager and a cleared adapter give a fresh start, and a new endless-scroll
        // listener is attached bound to that manager.
        layoutManager = new LinearLayoutManager(getActivity());
        requestsList.setLayoutManager(layoutManager);
        requestsList.setAdapter(null);

        requestsList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int total_item_count, RecyclerView view) {
                // Loads more only when the server named a next page and the network is up;
                // otherwise the helper is given the cant_load_more text.
                if (nextPageUrl != null && AppUtils.isNetworkAvailableWithToast(getActivity(),
                        getActivity().getResources().getString(R.string.cant_load_more))) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_wait),
                                Toast.LENGTH_LONG).show();
                    loadRequests();
                }
            }
        });

    }

    /**
     * Paging and the list are cleared before loadRequests, so the request uses the first-page URL
     * rather than a leftover next page.
     */
    private void resetList() {
        setupRecyclerView();
        nextPageUrl = null;
        requests.clear();
        loadRequests();
    }

    /**
     * Ends any loading indicators, shows the no_items empty state and toasts the given message.
     */
    private void showError(String message) {
        refreshLayout.setRefreshing(false);
        AppUtils.setLoadingState(0, progressBar, hintsLayout);
        AppUtils.showErrorMessage(getActivity(), requestsList,
                progressBar, hintsLayout, emptyText, getResources().getString(R.string.no_items));
        if (getActivity() != null) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private class NewRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pushed requests are only taken after a load has succeeded, so they are not mixed
            // into a list that is still being fetched.
            if(responseReceived){
                RequestRecharge request = intent.getExtras().getParcelable("request");

                if(getActivity() != null && request != null){

                    // The newest request goes to index 0, the top of the list.
                    requests.add(0, request);

                    // A size of 1 means the list was empty before this item, so no adapter was
                    // attached yet and one is created here.
                    if (requests.size() == 1) {
                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        requestsAdapter = new RechargeRequestsAdapter(getActivity(), requests,
                                RequestListFragment.this);
                        requestsList.setAdapter(requestsAdapter);
                    } else {
                        requestsAdapter.notifyDataSetChanged();
                        requestsList.scrollToPosition(0);
                    }

                }

            }

        }
    }

}
