/*
 * Shows one order, passed as the Parcelable extra "order", to a delegate whose stored role decides
 * what can be done with it. The map shows a fixed marker at the customer's position, and the item
 * list is fetched again on every resume. The single action button is labelled, hidden and wired
 * from the role and the order state. A click either POSTs the order id (accept or finish for
 * "processing"/"finished", delivery for "to_home") or, for "to_laundry", opens
 * ChooseLaundryFromMapActivity for a result. Every request goes through the shared orderRequest
 * field and sendRequest's tagged queue.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities.delegate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.zenvavo.ma8asel.laundrydelegate.activities.delegate.receiver.ChooseLaundryFromMapActivity;
import com.zenvavo.ma8asel.laundrydelegate.adapters.OrderDetailsAdapter;
import com.zenvavo.ma8asel.laundrydelegate.models.Item;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.models.Pivot;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailsForDelegateActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Holds whichever request was built last. submitOrderAction and loadOrderItems assign it and
     * then call sendRequest, which sends this field.
     */
    private StringRequest orderRequest;
    private RequestQueue requestQueue;
    /**
     * One tag marks every request here, so onStop cancels them all with one call.
     */
    public final String requestTag = "requestTag";
    private Button actionButton;
    private Toolbar toolbar;
    /**
     * Read from the intent in onCreate. loadOrderItems fills its items, and it is passed on to
     * ChooseLaundryFromMapActivity.
     */
    private Order order;
    private Gson gson;
    private RecyclerView itemsList;
    private Typeface typeface;
    private TextView headerText, subHeaderText;
    private GoogleMap googleMap;
    /**
     * A non-cancelable dialog shown while an action POST runs. Responses, network errors and
     * onStop dismiss it.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private LinearLayout hintsLayout;


    /**
     * Request code 0 is the "to_laundry" hand-off. When the laundry screen returns RESULT_OK, this
     * screen passes RESULT_OK up and closes too; any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * RESULT_OK is set before finish so the screen that opened this one receives it, along with
     * the server's message as a toast.
     */
    private void finishWithMessage(String message) {
        setResult(RESULT_OK);
        if (Locale.getDefault().getLanguage().equals("ar"))
            Toast.makeText(OrderDetailsForDelegateActivity.this, message, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(OrderDetailsForDelegateActivity.this, message, Toast.LENGTH_SHORT).show();
        finish();
    }


    private void submitOrderAction(boolean isFinished) {
        progressDialog.show();
        String url;
        // URL choice, for example: isFinished true gives deliveryUpdateUrl. False gives
        // orderAcceptUrl for role "d_receiver" and finishedOrdersUrl for every other role.
        if (isFinished)
            url = ApiUrls.deliveryUpdateUrl;
        else
            url = AppUtils.getPrefString(this, "role").equals("d_receiver") ? ApiUrls.orderAcceptUrl : ApiUrls.finishedOrdersUrl;
        orderRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("r", response);
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // Only the presence of "token_expired" marks an error. Any other reply shows
                    // its "ar_msg" or "en_msg" text and ends the screen.
                    boolean error = object.has("token_expired");
                    if (!error) {
                        // The message key follows the device language: "ar" reads "ar_msg",
                        // anything else reads "en_msg".
                        if (Locale.getDefault().getLanguage().equals("ar"))
                            finishWithMessage(object.getString("ar_msg"));
                        else
                            finishWithMessage(object.getString("en_msg"));
                    } else {
                        //there is errors
                        boolean tokenExpired = object.getBoolean("token_expired");
                        //clear all data since token is not valid
                        if (tokenExpired || object.getBoolean("token_invalid")) {
                            // Reached when either flag is true. If "token_expired" is true,
                            // "token_invalid" is not read because of the short-circuit. If it is
                            // false, a missing "token_invalid" throws into the catch.
                            AppUtils.logout(OrderDetailsForDelegateActivity.this);
                            Toast.makeText(OrderDetailsForDelegateActivity.this, getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                        } else if (Locale.getDefault().getLanguage().equals("ar")) {
                            finishWithMessage(object.getString("ar_msg"));
                        } else
                            finishWithMessage(object.getString("en_msg"));
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or lacks the message key calls
                    // AppUtils.showErrorMessage with the no-details text and shows an error toast;
                    // the dialog was already dismissed above.
                    AppUtils.showErrorMessage(OrderDetailsForDelegateActivity.this, itemsList, progressBar, hintsLayout, headerText, getResources().getString(R.string.no_details_found));
                    Toast.makeText(OrderDetailsForDelegateActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The screen stays open after a failed POST, so the button can be pressed again.
                showNetworkError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The server gets the order only through this form field.
                params.put("order_id", String.valueOf(order.id));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                // The same bearer token that the launch screen stores under "token" in
                // preferences.
                params.put("Authorization", "Bearer " + AppUtils.getPrefString(OrderDetailsForDelegateActivity.this, "token"));
                return params;
            }
        };

        sendRequest();
    }

    /**
     * Besides looking up views, this builds the typeface, the progress dialog and the Gson
     * instance, so it must run before applyFonts and before any request.
     */
    private void findViews() {

        hintsLayout = (LinearLayout) findViewById(R.id.hintsLayout);
        headerText = (TextView) findViewById(R.id.t_1);
        subHeaderText = (TextView) findViewById(R.id.t_2);


        typeface = AppUtils.loadTypeface(this, 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        actionButton = (Button) findViewById(R.id.sharedButton);
        itemsList = (RecyclerView) findViewById(R.id.orderDetails);

        progressBar = (ProgressBar) findViewById(R.id.p);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        GsonBuilder builder = new GsonBuilder();
        // The same date pattern as the launch screen, used here for the item and pivot JSON.
        builder.setDateFormat("M/d/yy hh:mm a");
        gson = builder.create();
    }

    /**
     * Label rules apply in order: "processing" and "finished" get the accept label, then the role
     * may override. So "d_receiver" with "to_laundry" shows send-to-laundry, and "d_sender" with
     * "to_home" shows deliver; any other pair keeps the layout's text.
     */
    private void updateButtonState() {
        actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.green_bg_btn));

        if (order.state.equals("processing") || order.state.equals("finished"))
            actionButton.setText(getResources().getString(R.string.accept));

        switch (AppUtils.getPrefString(this, "role")) {
            case "d_receiver":
                if (order.state.equals("to_laundry")) {
                    actionButton.setText(getResources().getString(R.string.send_to_laundry));
                }
                break;
            case "d_sender":
                if (order.state.equals("to_home")) {
                    actionButton.setText(getResources().getString(R.string.deliver));
                }
                break;
        }
    }

    /**
     * Only the toolbar, the action button and the two header texts get the typeface, which
     * findViews must load first.
     */
    private void applyFonts() {
        AppUtils.applyToolbarTypeface(toolbar, this, typeface);
        AppUtils.applyButtonsTypeface(new Button[]{actionButton}, typeface);

        AppUtils.applyTextViewsTypeface(new TextView[]{headerText, subHeaderText}, typeface);
    }

    private void setClickListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click follows the order state, not the label. "processing"/"finished" sends
                // an accept or finish POST, "to_home" sends a delivery POST, and "to_laundry"
                // opens the laundry map; other states do nothing.
                if (order.state.equals("processing") || order.state.equals("finished")) {
                    submitOrderAction(false);
                } else if (order.state.equals("to_home")) {
                    submitOrderAction(true);
                } else if (order.state.equals("to_laundry")) {
                    // Request code 0 is what onActivityResult checks, and the order goes along as
                    // an extra.
                    startActivityForResult(new Intent(OrderDetailsForDelegateActivity.this, ChooseLaundryFromMapActivity.class).putExtra("order", order), 0);
                }

            }
        });

        // The hints area also serves as a retry: with a network it reloads the items, otherwise it
        // shows the no-internet state again.
        hintsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(OrderDetailsForDelegateActivity.this)) {
                    AppUtils.setLoadingState(1, progressBar, hintsLayout);
                    loadOrderItems();
                } else
                    AppUtils.showNoInternet(OrderDetailsForDelegateActivity.this, itemsList, progressBar, hintsLayout, headerText);
            }
        });
    }

    /**
     * Any tap on the map or its marker opens UserLocationActivity with order.orderUser. This must
     * be called after googleMap is set.
     */
    private void setMapListeners() {
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                startActivity(new Intent(OrderDetailsForDelegateActivity.this, UserLocationActivity.class).putExtra("user", order.orderUser));
            }
        });

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                startActivity(new Intent(OrderDetailsForDelegateActivity.this, UserLocationActivity.class).putExtra("user", order.orderUser));
                // Returning true consumes the marker click, so the map skips its default marker
                // handling, such as centring or an info window.
                return true;
            }
        });
    }

    /**
     * Fetches the order's items by id. On success it stores them in order.items and shows them
     * through OrderDetailsAdapter.
     */
    private void loadOrderItems() {
        AppUtils.setLoadingState(1, progressBar, hintsLayout);
        orderRequest = new StringRequest(StringRequest.Method.GET, ApiUrls.orderDetailsUrl(String.valueOf(order.id)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is cleared before parsing, so the catch only has to show the error
                // state.
                AppUtils.setLoadingState(0, progressBar, hintsLayout);
                try {

                    JSONObject object = new JSONObject(response);
                    // The array is sized to the server's item count; an empty "items" array gives
                    // an empty list, not an error.
                    Item[] sentItems = new Item[object.getJSONArray("items").length()];
                    for (int i = 0; i < object.getJSONArray("items").length(); i++) {
                        JSONObject item = object.getJSONArray("items").getJSONObject(i);
                        Item laundryItem = gson.fromJson(item.toString(), Item.class);
                        sentItems[i] = laundryItem;
                        // The item's "pivot" object is parsed on its own into Pivot and replaces
                        // whatever Gson set. A missing "pivot" throws, and the catch shows the
                        // error state.
                        laundryItem.pivot = gson.fromJson(item.getJSONObject("pivot").toString(), Pivot.class);
                    }
                    // The parsed items are kept on the order object, which the adapter also
                    // receives.
                    order.items = sentItems;
                    itemsList.setAdapter(new OrderDetailsAdapter(OrderDetailsForDelegateActivity.this, order, sentItems));
                } catch (Exception e) {
                    AppUtils.showErrorMessage(OrderDetailsForDelegateActivity.this, itemsList, progressBar, hintsLayout, headerText, getResources().getString(R.string.no_details_found));
                    Toast.makeText(OrderDetailsForDelegateActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load clears the spinner, shows the no-details message and shows
                        // a bad-connection toast.
                        AppUtils.setLoadingState(0, progressBar, hintsLayout);
                        AppUtils.showErrorMessage(OrderDetailsForDelegateActivity.this, itemsList, progressBar, hintsLayout, headerText, getResources().getString(R.string.no_details_found));
                        Toast.makeText(OrderDetailsForDelegateActivity.this, getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("area_id", User.user.area_id.replace("[", "").replace("]", ""));
                return params;
            }
        };
        sendRequest();
    }

    /**
     * Initial timeout 0, one retry and backoff 1. The queue is made once and reused by every
     * request on this screen.
     */
    private void sendRequest() {
        orderRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        orderRequest.setTag(requestTag);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(orderRequest);
    }

    /**
     * Only the dialog and a toast are handled, so the screen stays and the action can be retried.
     */
    private void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(OrderDetailsForDelegateActivity.this, getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // With gestures and the map toolbar off, the map acts as a fixed preview; only taps act,
        // through setMapListeners.
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);

        // The marker sits at the customer's lat/lng, and the camera jumps there at zoom level 15
        // without animation.
        LatLng location = new LatLng(order.orderUser.lat, order.orderUser.lng);
        MarkerOptions marker = new MarkerOptions();
        marker.position(location);
        marker.icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.map_marker_1)));
        this.googleMap.addMarker(marker);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));

        setMapListeners();

    }

    //draws the drawable resource into a bitmap, used for the map marker icon
    public Bitmap getBitmapFromDrawable(int resId) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(this, resId);
        // Below API 21 the drawable is wrapped and mutated, so drawing it does not change state
        // shared with other users of the same resource.
        if (Build.VERSION.SDK_INT < 21) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        // The bitmap takes the drawable's intrinsic size, and setBounds fills the whole canvas, so
        // the icon is drawn at that size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details_for_delegate);
        findViews();
        setSupportActionBar(toolbar);
        applyFonts();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The order must be read before updateButtonState, getMapAsync (onMapReady reads
        // order.orderUser) and setClickListeners.
        order = getIntent().getExtras().getParcelable("order");

        updateButtonState();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        itemsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Visibility rules: "d_receiver" keeps the button only for "processing" or "to_laundry",
        // and every other role keeps it only for "finished" or "to_home". For example, a
        // "d_sender" on a "processing" order sees no button.
        if (AppUtils.getPrefString(this, "role").equals("d_receiver")) {
            if (!order.state.equals("processing") && !order.state.equals("to_laundry"))
                actionButton.setVisibility(View.GONE);
        } else if (!order.state.equals("finished") && !order.state.equals("to_home"))
            actionButton.setVisibility(View.GONE);

        setClickListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes without setting a result, so the caller gets no RESULT_OK.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Items are reloaded on every resume, including a return from another screen; clearing the
     * adapter first hides the old list while the new one loads.
     */
    @Override
    protected void onResume() {
        if (AppUtils.isNetworkAvailable(this)) {
            itemsList.setAdapter(null);
            loadOrderItems();
        } else
            AppUtils.showNoInternet(OrderDetailsForDelegateActivity.this, itemsList, progressBar, hintsLayout, headerText);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling by tag keeps responses from being delivered after the screen has stopped, so
        // the dialog of a cancelled action is dismissed here.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
        progressDialog.dismiss();
    }
}
