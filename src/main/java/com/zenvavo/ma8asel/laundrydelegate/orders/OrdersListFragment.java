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
import com.zenvavo.ma8asel.laundrydelegate.adapters.OrdersAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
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
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersListFragment extends Fragment {
    private LinearLayout hintsLayout;
    private String listType;
    private TextView titleView;
    private TextView subtitleView;
    public static boolean isHomeActive = false;
    private RecyclerView ordersRecycler;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private CountDownTimer timeoutTimer;
    private ArrayList<Order> orders;
    private OrdersAdapter adapter;
    private RequestQueue requestQueue;
    private StringRequest ordersRequest;
    /* Need this tag to as to cancel requests */
    public final String requestTag = "requestTag";
    /* To determine if the api request returned a response or not yet.
     * Can be used when the timeout timer reaches zero or when a new
     * request is added and we need to kill any pending requests.
     */
    private boolean responseReceived = false;
    /* Whether a timeout shows the error screen instead of only a toast */
    private boolean refreshRequested = false;
    private Gson gson;
    /* The url to be used to fetch the next (bottom side) order itemsList */
    private String nextPageUrl;

    /* Receives new orders while the home list is shown */
    private NewOrderReceiver orderReceiver;

    public OrdersListFragment() {

    }

    /* Reset the itemsList by clearing and re requesting the itemsList */
    private void resetList() {
        /* This will instantiate a new instance of the LayoutManager used */
        setupPaging();
        /* Changing list item so the next cursor/url is reset */
        nextPageUrl = null;
        orders.clear();
        loadOrders();
    }

    /* Setups the RecyclerView infinite scrolling paging */
    private void setupPaging() {
        layoutManager = new LinearLayoutManager(getActivity());
        ordersRecycler.setLayoutManager(layoutManager);
        ordersRecycler.setAdapter(null);
        ordersRecycler.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
                /* If we have a cursor, as in we have a next url to request,
                * we continue loading more items */
                if (nextPageUrl != null) {
                    /* Checking if network is available first and showing a toast not responding */
                    if (AppUtils.isNetworkAvailableWithToast(getActivity(), getActivity().getResources().getString(R.string.cant_load_more))) {
                        if (AppUtils.getPrefString(getActivity(), "role").equals("d_sender")) {
                            /* if we have the area id not replaced yet */
                            if (nextPageUrl.contains("{area}")) {
                                nextPageUrl = nextPageUrl.replace("{area}", User.user.area_id.replace("[", "").replace("]", ""));
                            } else if (nextPageUrl.contains("{state}")) {
                                nextPageUrl = nextPageUrl.replace("{id}", String.valueOf(User.user.id));
                                nextPageUrl = nextPageUrl.replace("{state}", "to_home");
                            }
                        }

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_wait), Toast.LENGTH_LONG).show();
                        loadOrders();
                    }
                }
            }
        });
    }

    private void loadOrders() {
        String requestUrl = buildRequestUrl();
        int type = getRequestType();
        ordersRequest = new StringRequest(type, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.setLoadingState(0, progressBar, hintsLayout);
                try {
                    responseReceived = true;
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    JSONObject result = new JSONObject(response);
                    if (!result.getBoolean("error")) {
                        // first get the orders items array
                        JSONArray ordersArray = new JSONArray(result.getJSONObject("orders").getJSONArray("data").toString());
                        // get the next page url, if it has one
                        if (result.getJSONObject("orders").getString("next_page_url").equals("null")) {
                            nextPageUrl = null;
                        } else {
                            nextPageUrl = result.getJSONObject("orders").getString("next_page_url");
                        }
                        /* First check if we were just refreshing, thus clearing and filling the itemsList */
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            orders.clear();
                            showOrders(ordersArray);
                        } else if (orders.size() == 0) {
                            showOrders(ordersArray);
                        } else {
                            int previousSize = orders.size();
                            orders.addAll(Arrays.asList(gson.fromJson(ordersArray.toString(), Order[].class)));
                            assignOrderUsers(ordersArray, previousSize);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        /* lets show an error to the user! */
                        AppUtils.showErrorMessage(getActivity(), ordersRecycler, progressBar, hintsLayout, titleView, getResources().getString(R.string.no_items));
                        if (Locale.getDefault().getLanguage().equals("ar"))
                            Toast.makeText(getActivity(), result.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), result.getString("en_msg"), Toast.LENGTH_SHORT).show();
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
                if (getActivity() != null) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                        }
                    });
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                if (AppUtils.getPrefString(getActivity(), "role").equals("d_receiver")) {
                    params.put("area_id", User.user.area_id.replace("[", "").replace("]", ""));
                }
                return params;
            }
        };
        /* Setting the request timeout */
        ordersRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /* Adding a tag to the request */
        ordersRequest.setTag(requestTag);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(ordersRequest);
    }

    private int getRequestType() {
        int type = Request.Method.GET;
        switch (listType) {
            case "home":
                if (AppUtils.getPrefString(getActivity(), "role").equals("d_receiver"))
                    type = Request.Method.POST;
                break;
        }
        return type;
    }

    private void setupListeners() {
        hintsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    responseReceived = false;
                    AppUtils.setLoadingState(1, progressBar, hintsLayout);
                    resetList();
                    startLoading(true);
                } else {
                    AppUtils.showNoInternet(getActivity(), ordersRecycler, progressBar, hintsLayout, titleView);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    refreshLayout.setRefreshing(true);
                    responseReceived = false;
                    resetList();
                    startLoading(false);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        setupPaging();
    }

    private void showOrders(JSONArray ordersArray) throws JSONException {
        if (getActivity() != null) {
            orders.addAll(Arrays.asList(gson.fromJson(ordersArray.toString(), Order[].class)));
            assignOrderUsers(ordersArray, 0);
            if (orders.size() > 0) {
                adapter = new OrdersAdapter(getActivity(), orders, listType, this);
                ordersRecycler.setAdapter(adapter);
            } else {
                AppUtils.showErrorMessage(getActivity(), ordersRecycler, progressBar, hintsLayout, titleView, getResources().getString(R.string.no_items));
            }
        }
    }

    /* Setting the user object in the order class from the json array object */
    private void assignOrderUsers(JSONArray ordersArray, int startIndex) throws JSONException {
        for (int i = 0; i < ordersArray.length(); i++) {
            JSONObject itemObject = ordersArray.getJSONObject(i);
            orders.get(startIndex + i).orderUser = gson.fromJson(itemObject.getJSONArray("user").getJSONObject(0).toString(), User.class);
        }
    }

    /* Starts the timeout timer. If showLoading is true, a timeout shows the error screen,
       else only the refresh indicator is stopped and a toast is shown
    */
    private void startLoading(boolean showLoading) {
        refreshRequested = showLoading;
        timeoutTimer.start();
    }

    private String buildRequestUrl() {
        String url;
        /* if the url for the next page is null, then check for the list type to create the url, else use the returned next page url */
        if (nextPageUrl == null) {
            switch (listType) {
                case "home":
                    url = AppUtils.getPrefString(getActivity(), "role").equals("d_receiver") ? ApiUrls.orderListUrl : ApiUrls.finishedOrdersByAreaUrl(User.user.area_id.replace("[", "").replace("]", ""));
                    break;
                default:
                    url = AppUtils.getPrefString(getActivity(), "role").equals("d_receiver") ? ApiUrls.assignedHistoryUrl(String.valueOf(User.user.id)) : ApiUrls.senderAcceptedUrl(String.valueOf(User.user.id), "delivered");
                    break;
                case "unassigned":
                    url = AppUtils.getPrefString(getActivity(), "role").equals("d_receiver") ? ApiUrls.unassignedHistoryUrl(String.valueOf(User.user.id)) : ApiUrls.senderAcceptedUrl(String.valueOf(User.user.id), "to_home");
                    break;
            }
        } else {
            url = listType.equals("home") ? nextPageUrl : nextPageUrl.replace("{id}", String.valueOf(User.user.id));
        }
        return url;
    }

    private void createTimeoutTimer() {
        /* The countdown timer is set for 10 seconds */
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                /* If a response has not been received */
                if (!responseReceived) {
                    cancelRequest();
                    /* Toast with no internet connection */
                    if (refreshRequested) {
                        showError(getActivity().getResources().getString(R.string.bad_internet_connection));
                    } else {
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
                /* Reset the variable, to be used by the next request */
                responseReceived = false;
            }
        };
    }

    private void cancelRequest() {
        if (requestQueue != null) {
            refreshLayout.setRefreshing(false);
            requestQueue.cancelAll(requestTag);
            responseReceived = false;
        }
    }

    private void bindViews(View v) {
        hintsLayout = (LinearLayout) v.findViewById(R.id.hintsLayout);
        titleView = (TextView) v.findViewById(R.id.t_1);
        subtitleView = (TextView) v.findViewById(R.id.t_2);
        ordersRecycler = (RecyclerView) v.findViewById(R.id.ordersList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        progressBar = (ProgressBar) v.findViewById(R.id.p);
        /* Gson for parsing dates into java dates */
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();
        /* instantiate layout manager with the activity context */
        if (getActivity() != null)
            layoutManager = new LinearLayoutManager(getActivity());
        orders = new ArrayList<>();
        createTimeoutTimer();
    }

    /* Shows the error hints and a toast with the given message */
    private void showError(String message) {
        refreshLayout.setRefreshing(false);
        AppUtils.setLoadingState(0, progressBar, hintsLayout);
        AppUtils.showErrorMessage(getActivity(), ordersRecycler, progressBar, hintsLayout, titleView, getResources().getString(R.string.no_items));
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_orders_list, container, false);
        if (getActivity() != null) {
            bindViews(v);
            listType = getArguments().getString("type");
            /* set fonts */
            Typeface font = AppUtils.loadTypeface(getActivity(), 0);
            AppUtils.applyTextViewsTypeface(new TextView[]{titleView, subtitleView}, font);

            ordersRecycler.setLayoutManager(layoutManager);

            refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

            setupListeners();
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        cancelRequest();
    }

    @Override
    public void onResume() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
            orders.clear();
            adapter = null;
            setupPaging();
            nextPageUrl = null;
            AppUtils.setLoadingState(1, progressBar, hintsLayout);
            responseReceived = false;
            loadOrders();
            startLoading(true);
        } else {
            AppUtils.showNoInternet(getActivity(), ordersRecycler, progressBar, hintsLayout, titleView);
        }
        /* If the user active list we are home, then set home to be active and make the broadcast registeration */
        if (getActivity() != null) {
            if (listType.equals("home")) {
                /* Flag that the home list is currently shown */
                isHomeActive = true;
                orderReceiver = new NewOrderReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("MY_ACTION");
                getActivity().registerReceiver(orderReceiver, filter, AppUtils.PUSH_PERMISSION, null);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            if (listType.equals("home")) {
                isHomeActive = false;
                getActivity().unregisterReceiver(orderReceiver);
            }
        }
        super.onPause();
    }

    /* Broadcast receiver which is used to add an order to the top of the list,
    * and if it's the only one in the list, change the status to hide the hints screen */
    private class NewOrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (responseReceived) {
                Order order = intent.getExtras().getParcelable("order");
                if (getActivity() != null && order != null) {
                    orders.add(0, order);
                    /* lets see if this is the first order */
                    if (orders.size() == 1) {
                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        adapter = new OrdersAdapter(getActivity(), orders, "home", OrdersListFragment.this);
                        ordersRecycler.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                        ordersRecycler.scrollToPosition(0);
                    }
                }
            }
        }
    }
}
