package com.zenvavo.ma8asel.laundrydelegate.orders2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.b.m;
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

import com.a.a.http.i;
import com.a.a.http.j;
import com.a.a.l;
import com.a.a.r;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.EndlessRecyclerOnScrollListener;
import com.zenvavo.ma8asel.laundrydelegate.adapters.LaundryOrdersAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.utils.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.utils.AppUtils;
import com.google.a.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersListFragment extends m {

    public static boolean isReceiving;

    private LinearLayoutManager layoutManager;
    private ArrayList<Order> orders;
    private RecyclerView ordersList;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleText, subtitleText;
    private LinearLayout hintsLayout;
    private ProgressBar progressBar;
    private l requestQueue;
    private i request;

    private com.google.a.f gson;
    public final String requestTag = "requestTag";
    private LaundryOrdersAdapter adapter;
    private String orderType = "home", nextPageUrl;
    private CountDownTimer timeoutTimer;
    private boolean dataLoaded = false;

    private OrderReceiver receiver;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_orders_list, container, false);

        if (h() != null) {
            bindViews(rootView);

            Typeface typeface = AppUtils.loadTypeface(h(), 0);
            AppUtils.applyTextViewsTypeface(new TextView[]{titleText, subtitleText}, typeface);

            orderType = g().getString("type");
            ordersList.setLayoutManager(new LinearLayoutManager(h()));
            refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

            setupListeners();
        }

        return rootView;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
    }

    @Override
    public void d() {
        super.d();

        if (timeoutTimer != null)
            timeoutTimer.cancel();

        cancelRequest();
    }

    @Override
    public void p() {
        if (AppUtils.isNetworkAvailable(h())) {

            if (refreshLayout.b())
                refreshLayout.setRefreshing(false);

            orders.clear();
            adapter = null;
            ordersList.setAdapter(null);
            nextPageUrl = null;

            AppUtils.setLoadingState(1, progressBar, hintsLayout);
            dataLoaded = false;
            retryLoad();
            startTimeout();

        } else {
            AppUtils.showNoInternet(h(), ordersList, progressBar, hintsLayout, titleText);
        }

        if (h() != null && orderType.equals("home")) {

            isReceiving = true;

            receiver = new OrderReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("MY_ACTION");
            h().registerReceiver(receiver, filter);
        }
        super.p();
    }

    @Override
    public void q() {

        if (h() != null && orderType.equals("home")) {

            isReceiving = false;
            h().unregisterReceiver(receiver);
        }

        super.q();
    }

    private void reloadOrders() {
        setupRecyclerView();

        nextPageUrl = null;
        orders.clear();

        if (orderType.equals("home"))
            requestHomeOrders();
        else
            requestTypedOrders();
    }

    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(h());
        ordersList.setLayoutManager(layoutManager);
        ordersList.setAdapter(null);

        ordersList.a(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {

                if (nextPageUrl != null &&
                        AppUtils.isNetworkAvailableWithToast(h(), h().getResources().getString(R.string.cant_load_more))) {

                    if (h() != null)
                        Toast.makeText(h(), h().getResources().getString(R.string.please_wait), Toast.LENGTH_LONG).show();

                    if (orderType.equals("home"))
                        requestHomeOrders();
                    else
                        requestTypedOrders();
                }
            }
        });
    }

    private void retryLoad() {
        if (AppUtils.isNetworkAvailable(h())) {
            AppUtils.setLoadingState(1, progressBar, hintsLayout);

            if (orderType.equals("home"))
                requestHomeOrders();
            else
                requestTypedOrders();

        } else {
            AppUtils.showNoInternet(h(), ordersList, progressBar, hintsLayout, titleText);
        }
    }

    private void requestHomeOrders() {
        String url = nextPageUrl == null? ApiUrls.laundryOrdersUrl(String.valueOf(Laundry.laundry.id)) :
                nextPageUrl.replace("{id}", String.valueOf(Laundry.laundry.id));

        request = new i(0, url, new com.a.a.m.b<String>() {
            @Override
            public void a(String response) {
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

                        if (refreshLayout.b()) {
                            refreshLayout.setRefreshing(false);
                            orders.clear();
                            showOrders(data);

                        } else if (orders.size() == 0) {
                            showOrders(data);

                        } else {
                            orders.addAll(Arrays.asList(gson.a(data.toString(), Order[].class)));
                            adapter.c();
                        }

                    } else {
                        AppUtils.showErrorMessage(h(), ordersList, progressBar, hintsLayout, titleText,
                                i().getString(R.string.no_items));

                        if (h() != null) {
                            if (Locale.getDefault().getLanguage().equals("ar"))
                                Toast.makeText(h(), json.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(h(), json.getString("en_msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                    showError(h().getResources().getString(R.string.error_occurred));
                }
            }
        }, new com.a.a.m.a() {
            @Override
            public void a(r error) {

                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                if (h() != null) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(h().getResources().getString(R.string.bad_internet_connection));
                        }
                    });
                }
            }
        });

        sendRequest();
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b() {
            @Override
            public void a() {
                if (AppUtils.isNetworkAvailable(h())) {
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
                if (AppUtils.isNetworkAvailable(h())) {
                    dataLoaded = false;
                    AppUtils.setLoadingState(1, progressBar, hintsLayout);
                    reloadOrders();
                    startTimeout();

                } else {
                    AppUtils.showNoInternet(h(), ordersList, progressBar, hintsLayout, titleText);
                }
            }
        });

        setupRecyclerView();
    }

    private void showOrders(JSONArray data) {
        orders.addAll(Arrays.asList(gson.a(data.toString(), Order[].class)));

        if (orders.size() > 0) {
            adapter = new LaundryOrdersAdapter(h(), orders, this);
            ordersList.setAdapter(adapter);

        } else {
            ordersList.setAdapter(null);
            AppUtils.showErrorMessage(h(), ordersList, progressBar, hintsLayout, titleText,
                    i().getString(R.string.no_items));
        }
    }

    private void sendRequest() {
        request.a(new com.a.a.d(0, 1, 1.0f));
        request.a((Object) requestTag);
        requestQueue = j.a(h());
        requestQueue.a(request);
    }

    private void requestTypedOrders() {
        String url = null;

        if (nextPageUrl == null) {
            if (orderType.equals("pending"))
                url = ApiUrls.laundryHistoryUrl(String.valueOf(Laundry.laundry.id), "start_working");
            else
                url = ApiUrls.laundryHistoryUrl(String.valueOf(Laundry.laundry.id), "delivered");
        } else {
            url = nextPageUrl.replace("{id}", String.valueOf(Laundry.laundry.id));
        }

        request = new i(0, url, new com.a.a.m.b<String>() {
            @Override
            public void a(String response) {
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

                        if (refreshLayout.b()) {
                            refreshLayout.setRefreshing(false);
                            orders.clear();
                            showOrders(data);

                        } else if (orders.size() == 0) {
                            showOrders(data);

                        } else {
                            orders.addAll(Arrays.asList(gson.a(data.toString(), Order[].class)));
                            adapter.c();
                        }

                    } else {
                        AppUtils.showErrorMessage(h(), ordersList, progressBar, hintsLayout, titleText,
                                i().getString(R.string.no_items));

                        if (h() != null)
                            Toast.makeText(h(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                    showError(h().getResources().getString(R.string.error_occurred));
                }
            }
        }, new com.a.a.m.a() {
            @Override
            public void a(r error) {

                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                if (h() != null) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(h().getResources().getString(R.string.bad_internet_connection));
                        }
                    });
                }
            }
        });

        sendRequest();
    }

    // Cancels the pending request if no response has arrived when the timer ends
    private void createTimeoutTimer() {
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!dataLoaded) {
                    cancelRequest();
                    showError(h().getResources().getString(R.string.bad_internet_connection));
                }

                dataLoaded = false;
            }
        };
    }

    private void cancelRequest() {
        if (requestQueue != null) {
            refreshLayout.setRefreshing(false);
            requestQueue.a(requestTag);
            dataLoaded = false;
        }
    }

    private void startTimeout() {
        timeoutTimer.start();
    }

    private void bindViews(View v) {
        hintsLayout = (LinearLayout) v.findViewById(R.id.hintsLayout);
        titleText = (TextView) v.findViewById(R.id.t_1);
        subtitleText = (TextView) v.findViewById(R.id.t_2);
        layoutManager = new LinearLayoutManager(h());
        orders = new ArrayList<>();
        ordersList = (RecyclerView) v.findViewById(R.id.ordersList);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        progressBar = (ProgressBar) v.findViewById(R.id.p);

        g gsonBuilder = new g();
        gsonBuilder.a("M/d/yy hh:mm a");
        gson = gsonBuilder.a();

        createTimeoutTimer();
    }

    private void showError(String message) {
        refreshLayout.setRefreshing(false);
        AppUtils.setLoadingState(0, progressBar, hintsLayout);
        AppUtils.showErrorMessage(h(), ordersList, progressBar, hintsLayout, titleText,
                i().getString(R.string.no_items));

        if (h() != null)
            Toast.makeText(h(), message, Toast.LENGTH_SHORT).show();
    }

    private class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (dataLoaded && h() != null) {
                Order order = intent.getExtras().getParcelable("order");

                if (order != null) {
                    orders.add(0, order);

                    if (orders.size() == 1) {

                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        adapter = new LaundryOrdersAdapter(h(), orders, OrdersListFragment.this);
                        ordersList.setAdapter(adapter);

                    } else {
                        adapter.c();
                        ordersList.a(0);
                    }
                }
            }
        }
    }
}
