/*
 * Shows the laundries in the current user's area as markers on a Google map, and lets the user
 * send the order from the starting intent to one of them. onCreate builds the views and a single
 * timeout timer, then asks for the map. Once the map is ready, onMapReady installs the marker
 * click handler and, if a network is available, fetches the laundry list. Tapping a marker opens a
 * dialog whose send button posts the laundry and order ids. A successful reply ends the screen
 * with RESULT_OK. Both requests share one request field, queue, tag, progress dialog,
 * responseReceived flag and 10-second timer.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities.delegate.receiver;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.Order;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseLaundryFromMapActivity  extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady, so the fetch and the marker listener, which both use it, can only
     * run after the map is ready.
     */
    private GoogleMap map;
    /**
     * Every request is enqueued with this tag, so a single cancelAll in cancelRequest drops
     * whichever request is pending.
     */
    public final String requestTag = "requestTag";
    /**
     * Reset to false just before each request starts and set true when a response arrives; the
     * timer's onFinish reads it to tell whether the request went unanswered.
     */
    private boolean responseReceived = false;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private StringRequest request;
    private RequestQueue requestQueue;
    private Gson gson;
    private ArrayList<Laundry> laundries;
    /**
     * Lets the click handler turn a tapped marker back into its Laundry; filled while the fetch
     * response is handled.
     */
    private HashMap<Marker, Laundry> markerLaundryMap;
    /**
     * This field, nameTextView and sendButton are reassigned on every marker tap and so always
     * point at the most recently opened dialog.
     */
    private TextView detailTextView;

    private TextView nameTextView;
    private Button sendButton;
    private Typeface typeface;
    /**
     * The most recent marker dialog; a successful send dismisses it before the activity finishes.
     */
    private AlertDialog dialog;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // turn off a default map setting
        map.getUiSettings().setMapToolbarEnabled(false);
        setupMarkerClickListener();
        // With no network, nothing is fetched and no timer is started, so the map stays empty and
        // no message is shown.
        if (AppUtils.isNetworkAvailable(this)) {
            responseReceived = false;
            fetchLaundries();
            startTimer();
        }
    }

    private void sendOrder(final String laundryId) {
        progressDialog.show();
        request = new StringRequest(Request.Method.POST, ApiUrls.orderPlaceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // Called before parsing, so the timer stops even when the body is not valid
                    // JSON; that case falls to the generic error toast.
                    onResponseReceived();
                    JSONObject jsonObject = new JSONObject(response);
                    // get json response message
                    if (Locale.getDefault().getLanguage().equals("ar"))
                        Toast.makeText(ChooseLaundryFromMapActivity.this, jsonObject.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ChooseLaundryFromMapActivity.this, jsonObject.getString("en_msg"), Toast.LENGTH_SHORT).show();
                    // Only "error" false closes the screen; when it is true the dialog stays open,
                    // so the user can retry or pick another laundry.
                    if (!jsonObject.getBoolean("error")) {
                        // dismiss dialog
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (Exception e) {
                    Toast.makeText(ChooseLaundryFromMapActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cancelling the timer here keeps onFinish from showing a second connection toast
                // for the same failure.
                if (timeoutTimer != null) timeoutTimer.cancel();
                showConnectionError();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the POST form body; order.id comes from the intent extra read in
                // onCreate.
                HashMap<String, String> params = new HashMap<>();
                params.put("laundry_id", laundryId);
                params.put("order_id", String.valueOf(order.id));
                return params;
            }
        };

        enqueueRequest();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Used when Gson turns the laundries JSON into Laundry objects.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();
        markerLaundryMap = new HashMap<>();
        // load font-family
        typeface = AppUtils.loadTypeface(this, 0);
        // Created once; startTimer restarts this same instance for each request.
        createTimeoutTimer();
    }

    private void onResponseReceived() {
        // Setting the flag and cancelling the timer both keep onFinish from reporting a timeout
        // for a request that was answered.
        responseReceived = true;
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    private CountDownTimer timeoutTimer;

    private void createTimeoutTimer() {
        // Runs for 10000 ms in all; the 1000 ms ticks are ignored, so only onFinish matters.
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Ten seconds without a response cancels every tagged request and shows the
                // connection error; the flag is then reset so the next run starts out unanswered.
                if (!responseReceived) {
                    cancelRequest();
                    showConnectionError();
                }
                responseReceived = false;
            }
        };
    }

    /**
     * Read from the "order" extra in onCreate; sendOrder sends only its id.
     */
    private Order order;

    private void enqueueRequest() {
        // A zero timeout leaves cutting off slow calls to the 10-second timeout timer rather than
        // to Volley. The first call builds the queue and later calls reuse it, so cancelRequest
        // reaches every request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        request.setTag(requestTag);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    private void cancelRequest() {
        if (requestQueue != null) {
            // Cancelling by tag means the listeners of a dropped request do not run.
            requestQueue.cancelAll(requestTag);
            responseReceived = false;
        }
    }

    private void showConnectionError() {
        // The UI work is posted to the main thread, since this is called both from the timer and
        // from the Volley error listeners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(ChooseLaundryFromMapActivity.this, getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchLaundries() {
        progressDialog.show();
        // Each fetch starts with a fresh list, so laundries holds only the latest response.
        laundries = new ArrayList<>();
        // The brackets are stripped from the area id before building the URL: "[3]" becomes "3",
        // and "[3,5]" becomes "3,5".
        request = new StringRequest(Request.Method.GET, ApiUrls.laundryListUrl(User.user.area_id.replace("[", "").replace("]","")), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            onResponseReceived();
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray laundriesJsonArray = jsonObject.getJSONArray("laundries");
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            // An empty array skips the bounds step, because
                            // LatLngBounds.Builder.build throws when no point has been included.
                            if (laundriesJsonArray.length() > 0) {
                                laundries.addAll(Arrays.asList(gson.fromJson(laundriesJsonArray.toString(), Laundry[].class)));
                                for (Laundry laundry : laundries) {
                                    LatLng latLng = new LatLng(laundry.lat, laundry.lng);
                                    // Creating an instance of MarkerOptions
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    // Setting position for the MarkerOptions
                                    markerOptions.position(latLng).title(laundry.title);
                                    // A new marker bitmap is drawn for each laundry from the same
                                    // drawable resource.
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapFromResource(R.drawable.map_marker_2)));
                                    // Adding marker on the Google Map
                                    Marker marker = map.addMarker(markerOptions);
                                    markerLaundryMap.put(marker, laundry);
                                    // Every marker position widens the bounds, so the camera
                                    // update that follows frames all the laundries.
                                    builder.include(marker.getPosition());
                                }

                                LatLngBounds bounds = builder.build();
                                int width = getResources().getDisplayMetrics().widthPixels;
                                int height = getResources().getDisplayMetrics().heightPixels;
                                // With a 1920-pixel-high screen the padding is 288 pixels on each
                                // edge; the bounds are fitted to the full screen size rather than
                                // the map view's size.
                                int padding = (int) (height * 0.15); // offset from edges of the map 15% of screen
                                // Updating the camera position to include all markers
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                                map.moveCamera(cu);
                            } else {
                                Toast.makeText(ChooseLaundryFromMapActivity.this, getResources().getString(R.string.no_laundries_found), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A missing "laundries" key or bad JSON lands here; any markers added
                            // before the failure stay on the map.
                            Toast.makeText(ChooseLaundryFromMapActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (timeoutTimer != null) timeoutTimer.cancel();
                        showConnectionError();
                    }
                }
        );
        enqueueRequest();
    }

    private void setupMarkerClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers are only added in fetchLaundries, which puts each one in the map, so a
                // tapped marker has its laundry here.
                final Laundry laundry = markerLaundryMap.get(marker);
                AlertDialog.Builder builder = new AlertDialog.Builder(ChooseLaundryFromMapActivity.this);
                View view = View.inflate(ChooseLaundryFromMapActivity.this, R.layout.dialog_send_order_to_laundry, null);
                builder.setView(view);
                // The views are looked up in the layout just inflated, not in the activity's own
                // layout.
                detailTextView = (TextView) view.findViewById(R.id.h);
                nameTextView = (TextView) view.findViewById(R.id.name);
                sendButton = (Button) view.findViewById(R.id.send);
                AppUtils.applyButtonsTypeface(new Button[]{sendButton}, typeface);
                // A laundry with a null title shows the no_name_found string instead.
                if (laundry.title != null) {
                    nameTextView.setText(laundry.title);
                } else {
                    nameTextView.setText(getResources().getString(R.string.no_name_found));
                }

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before sending and the timer is started after the
                        // request is queued, the same order onMapReady uses for the fetch.
                        responseReceived = false;
                        sendOrder(String.valueOf(laundry.id));
                        startTimer();
                    }
                });

                applyFonts();
                dialog = builder.create();
                dialog.show();
                // Returning true consumes the tap, so the map does not also show its own info
                // window or move the camera.
                return true;
            }
        });
    }

    /**
     * Depends on the view fields the click handler has just set, so it must run after they are
     * looked up.
     */
    private void applyFonts() {
        AppUtils.applyTextViewsTypeface(new TextView[]{detailTextView}, typeface);
        AppUtils.applyTextViewsTypeface(new TextView[]{nameTextView}, typeface);
        AppUtils.applyButtonsTypeface(new Button[]{sendButton}, typeface);
    }

    private void startTimer() {
        timeoutTimer.start();
    }

    /**
     * Turns a drawable resource into a bitmap at its intrinsic size, because marker icons here are
     * built with BitmapDescriptorFactory.fromBitmap.
     */
    public Bitmap bitmapFromResource(int imageResource) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(this, imageResource);
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the drawable is wrapped and mutated, so changes to it do not touch the
            // state shared with other users of the resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds equal to the whole canvas make the drawable fill the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller no order was sent; the Up button below does the same.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_laundry);
        initViews();
        // Adding Toolbar to the activity
        setSupportActionBar(toolbar);
        AppUtils.applyToolbarTypeface(toolbar, this, typeface);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, once the map is loaded.
        fragment.getMapAsync(ChooseLaundryFromMapActivity.this);
        // The starting intent must carry extras holding an "order" parcelable; with no extras,
        // getExtras returns null and this line throws.
        order = getIntent().getExtras().getParcelable("order");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Matches onBackPressed, so both ways of leaving without sending report
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping both the timer and the request keeps them from showing toasts after the screen
        // is left; the dialog that their listeners would have dismissed goes too.
        if (timeoutTimer != null) timeoutTimer.cancel();
        cancelRequest();
        // Dismissing the progress dialog here keeps it from staying on screen when the screen is
        // left while a request is pending.
        progressDialog.dismiss();
    }
}
