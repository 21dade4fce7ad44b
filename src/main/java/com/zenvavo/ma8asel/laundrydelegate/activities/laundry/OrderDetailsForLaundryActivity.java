/*
 * Shows the line items of one laundry order and lets the laundry move that order to its next
 * state. onCreate reads the order from the intent and sets the action button's label and color
 * from its state. onResume then runs a GET for the order's items, which Gson parses into Item
 * objects, each with its Pivot, before they go to an OrderAdapter. The button sends a POST with
 * the next state and a bearer token, and on success sets RESULT_OK and closes the screen. Both
 * requests share the request field and one tag, go through addToQueue, and are cancelled in
 * onStop.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities.laundry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.OrderAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.Item;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.models.Pivot;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailsForLaundryActivity extends AppCompatActivity {
    /**
     * Read from the "order" extra in onCreate. Its id goes into both requests and its state picks
     * the button and the next state sent. fetchItems replaces its items array.
     */
    private Order order;

    /**
     * Every request gets this tag in addToQueue, so a single cancelAll in onStop drops any request
     * still pending.
     */
    public final String requestTag = "requestTag";
    /**
     * Holds only the most recently built request. addToQueue reads this field, so each caller must
     * assign it first.
     */
    private StringRequest request;
    private RequestQueue requestQueue;
    private Gson gson;
    /**
     * Shown only while a state update is in flight. It cannot be cancelled by back or an outside
     * touch, so the user waits for the result.
     */
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    private LinearLayout hintsLayout;
    private RecyclerView orderDetailsList;
    private Button sharedButton;
    private ProgressBar progressBar;
    private TextView titleOne, titleTwo;

    private Typeface typeface;

    /**
     * Must run after setContentView and before applyTypeface and setListeners, which use the
     * fields it fills.
     */
    private void bindViews() {
        hintsLayout = (LinearLayout) findViewById(R.id.hintsLayout);
        titleOne = (TextView) findViewById(R.id.t_1);
        titleTwo = (TextView) findViewById(R.id.t_2);

        typeface = AppUtils.loadTypeface(this, 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        orderDetailsList = (RecyclerView) findViewById(R.id.orderDetails);
        sharedButton = (Button) findViewById(R.id.sharedButton);
        progressBar = (ProgressBar) findViewById(R.id.p);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields that Gson meets in Item or Pivot JSON are read with this pattern, e.g.
        // "3/7/21 02:30 PM".
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Runs on every onResume, so the list reloads whenever the screen comes back. The old adapter
     * is cleared first so stale rows are not shown while loading. When offline, only the
     * no-internet hint is shown and no request is sent.
     */
    private void refreshData() {
        if (AppUtils.isNetworkAvailable(this)) {
            orderDetailsList.setAdapter(null);

            // setLoadingState gets 1 before a fetch starts and 0 once a response or an error comes
            // back.
            AppUtils.setLoadingState(1, progressBar, hintsLayout);

            fetchItems();
        } else {
            AppUtils.showNoInternet(this, orderDetailsList, progressBar, hintsLayout, titleOne);
        }
    }

    private void applyTypeface() {
        AppUtils.applyToolbarTypeface(toolbar, this, typeface);
        AppUtils.applyTextViewsTypeface(new TextView[]{titleOne, titleTwo}, typeface);
        AppUtils.applyButtonsTypeface(new Button[]{sharedButton}, typeface);
    }

    private void setListeners() {
        sharedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while offline does nothing and shows no message.
                if (AppUtils.isNetworkAvailable(OrderDetailsForLaundryActivity.this))
                    updateOrderState();
            }
        });

        // Tapping the hint retries the fetch and shows the action button again for the two states
        // that have a next step.
        hintsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(OrderDetailsForLaundryActivity.this)) {
                    if (order.state.equals("at_laundry") || order.state.equals("start_working"))
                        sharedButton.setVisibility(View.VISIBLE);
                    AppUtils.setLoadingState(1, progressBar, hintsLayout);
                    fetchItems();
                } else {
                    AppUtils.showNoInternet(
                            OrderDetailsForLaundryActivity.this,
                            orderDetailsList,
                            progressBar,
                            hintsLayout,
                            titleOne
                    );
                }
            }
        });
    }

    // Moves the order to its next state: at_laundry -> start_working -> finished
    private void updateOrderState() {
        // The success listener, showMessage or onStop dismisses this dialog.
        progressDialog.show();

        request = new StringRequest(
                StringRequest.Method.POST,
                ApiUrls.laundryStateUpdatedUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try {
                            JSONObject object = new JSONObject(response);

                            // The response is a JSON object with a boolean "error". Server
                            // messages come in two keys, and "ar_msg" is chosen only when the
                            // device language is Arabic.
                            if (!object.getBoolean("error")) {
                                // setResult is called before finish so the result reaches the
                                // launching activity.
                                setResult(Activity.RESULT_OK);
                                finish();

                                if (Locale.getDefault().getLanguage().equals("ar"))
                                    Toast.makeText(OrderDetailsForLaundryActivity.this, object.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(OrderDetailsForLaundryActivity.this, object.getString("en_msg"), Toast.LENGTH_SHORT).show();

                            } else {
                                // A token problem is marked by a "token_expired" key. If that key
                                // is present and either flag is true, the user is logged out. If
                                // both flags are false, nothing is shown.
                                if (object.has("token_expired")) {
                                    if (object.getBoolean("token_expired") || object.getBoolean("token_invalid")) {
                                        AppUtils.logout(OrderDetailsForLaundryActivity.this);
                                        Toast.makeText(OrderDetailsForLaundryActivity.this, getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    if (Locale.getDefault().getLanguage().equals("ar"))
                                        Toast.makeText(OrderDetailsForLaundryActivity.this, object.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(OrderDetailsForLaundryActivity.this, object.getString("en_msg"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a body that is not JSON or a missing key,
                            // ends here, and showMessage also dismisses the dialog.
                            showMessage(getResources().getString(R.string.error_occurred));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called when the request fails or times out after the retry set in addToQueue. A
                // connection message is shown and the dialog is dismissed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getResources().getString(R.string.bad_internet_connection));
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();

                map.put("order_id", String.valueOf(order.id));

                // Next state: at_laundry sends start_working and start_working sends finished. Any
                // other state sends only order_id, but the button is visible only for these two
                // states.
                if (order.state.equals("at_laundry"))
                    map.put("state", "start_working");
                else if (order.state.equals("start_working"))
                    map.put("state", "finished");

                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<>();

                // The token is read from the preference key "token". A rejected token comes back
                // in the token_expired branch above.
                map.put("Authorization", "Bearer " + AppUtils.getPrefString(OrderDetailsForLaundryActivity.this, "token"));

                return map;
            }
        };

        addToQueue();
    }

    private void showMessage(String message) {
        progressDialog.dismiss();
        Toast.makeText(OrderDetailsForLaundryActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The response must hold an "items" array, and each element must contain a "pivot" object.
     * Anything else falls into the catch and shows the error state.
     */
    private void fetchItems() {
        request = new StringRequest(
                StringRequest.Method.GET,
                ApiUrls.orderDetailsUrl(String.valueOf(order.id)),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.setLoadingState(0, progressBar, hintsLayout);

                        try {
                            JSONObject orderDetailsObject = new JSONObject(response);
                            // The array is sized to the JSON items count, e.g. 3 items give length
                            // 3. An empty array gives an order with no items.
                            Item items[] = new Item[orderDetailsObject.getJSONArray("items").length()];

                            for (int i = 0; i < orderDetailsObject.getJSONArray("items").length(); i++) {
                                JSONObject item = orderDetailsObject.getJSONArray("items").getJSONObject(i);
                                items[i] = gson.fromJson(item.toString(), Item.class);

                                // Each item's nested "pivot" object is parsed on its own and
                                // stored on the item. A missing pivot throws and leads to
                                // showError.
                                items[i].pivot = gson.fromJson(item.getJSONObject("pivot").toString(), Pivot.class);
                            }

                            // The parsed items are stored on the order because the adapter is
                            // built from the order.
                            order.items = items;
                            orderDetailsList.setAdapter(new OrderAdapter(OrderDetailsForLaundryActivity.this, order));
                        } catch (Exception e) {
                            showError(getResources().getString(R.string.error_occurred));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(getResources().getString(R.string.bad_internet_connection));
                    }
                });
            }
        });

        addToQueue();
    }

    /**
     * Clears the loading state, shows the no-details hint (tapping it retries the fetch through
     * the hintsLayout listener) and adds a toast with the cause.
     */
    private void showError(String message) {
        AppUtils.setLoadingState(0, progressBar, hintsLayout);
        AppUtils.showErrorMessage(
                this, orderDetailsList,
                progressBar, hintsLayout, titleOne,
                getResources().getString(R.string.no_details_found)
        );

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void addToQueue() {
        // The arguments are an initial timeout of 0 ms, at most 1 retry and a backoff multiplier
        // of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        request.setTag(requestTag);

        // The first call builds the queue and later calls reuse it, so onStop cancels every
        // tagged request.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_for_laundry);

        // The intent extras must contain "order". Without them this line throws before anything is
        // shown.
        order = getIntent().getExtras().getParcelable("order");

        bindViews();

        applyTypeface();

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        orderDetailsList.setLayoutManager(new LinearLayoutManager(this));

        // at_laundry gives a green Start button and start_working gives a blue Finish button. Any
        // other state hides the button, so no update can be sent.
        if (order.state.equals("at_laundry") || order.state.equals("start_working")) {
            if (order.state.equals("at_laundry")) {
                sharedButton.setText(getResources().getString(R.string.start));
                sharedButton.setBackgroundColor(ContextCompat.getColor(OrderDetailsForLaundryActivity.this, R.color.green_bg_btn));
            } else if (order.state.equals("start_working")) {
                sharedButton.setText(getResources().getString(R.string.finish));
                sharedButton.setBackgroundColor(ContextCompat.getColor(OrderDetailsForLaundryActivity.this, R.color.blue_bg_btn));
            }
        } else {
            sharedButton.setVisibility(View.GONE);
        }

        // Listeners go on last because they attach to views bound above and read the order.
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The toolbar's up arrow, enabled above, closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        refreshData();

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps callbacks from updating views or finishing after the screen is no
        // longer visible. No listener will dismiss the dialog of a cancelled update, so it goes
        // here.
        super.onStop();

        // requestQueue is still null when no request has been made yet.
        if (requestQueue != null)
            requestQueue.cancelAll(requestTag);
        progressDialog.dismiss();
    }
}
