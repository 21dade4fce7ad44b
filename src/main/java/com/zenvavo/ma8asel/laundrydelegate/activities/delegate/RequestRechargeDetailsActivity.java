/*
 * Shows one recharge request passed in the launching Intent and runs the delegate's actions on it
 * against the server through Volley. onCreate fills the text fields and a non-interactive map
 * preview from the RequestRecharge. The single action button then either accepts the request, when
 * no delegate is set, or opens a dialog for a balance amount. That dialog path runs in order:
 * validateInputs, a GET lookup of the user by phone, a confirm dialog showing the returned name,
 * then a POST of the amount. Every request goes through enqueueRequest with a shared tag, and a
 * 10-second CountDownTimer cancels the tagged requests and shows a connection error unless a
 * response listener has set responseReceived first.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities.delegate;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.models.RequestRecharge;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the map back to
 * onMapReady.
 */
public class RequestRechargeDetailsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * enqueueRequest puts this tag on every request, so cancelRequests can drop all pending ones
     * with a single call.
     */
    public final String requestTag = "requestTag";
    /**
     * A success listener sets this to true before it cancels the timer. The timer's onFinish reads
     * it to decide whether the request timed out, and each action resets it to false before
     * sending.
     */
    private boolean responseReceived = false;
    private Toolbar toolbar;
    private TextView orderIdText, orderDateText, pickupTimeLabel,
            heading1, heading2, heading3, heading4, heading5,
            timeText, addressText, phoneText, costText;
    /**
     * Read from the Intent under the key "request". Its user is dereferenced without a null check,
     * so it must carry a user.
     */
    private RequestRecharge request;
    private LinearLayout costLayout;
    private Typeface typeface;
    private LinearLayout laundryLayout;
    private LinearLayout contentLayout;
    private LinearLayout timeLayout;
    private Button actionButton;
    /**
     * validateInputs fills this and the next two fields from the dialog. phoneNumber then goes
     * into the lookup URL, the confirm dialog and the POST body, and balanceAmount into the
     * confirm text and the POST body.
     */
    private String phoneNumber;
    private String confirmPhoneNumber;
    private String balanceAmount;
    /**
     * Holds whichever dialog is open. The recharge dialog and then the confirm dialog are stored
     * here in turn, so each button dismisses the dialog it belongs to.
     */
    private AlertDialog dialog;
    /**
     * Set from the user lookup response and shown in the confirm dialog.
     */
    private String userName;
    private ProgressDialog progressDialog;
    private Gson gson;
    private GoogleMap map;
    private TextView laundryNameHeader;
    private TextView laundryNameText;
    private TextView addressDetailsText;
    /**
     * The most recently built request. Each builder assigns it just before enqueueRequest reads
     * it.
     */
    private StringRequest stringRequest;
    /**
     * Stays null until enqueueRequest first creates it, which is why cancelRequests checks for
     * null.
     */
    private RequestQueue requestQueue;
    /**
     * A single timer built in initViews and started again by startTimeout for each request.
     */
    private CountDownTimer timeoutTimer;

    /**
     * Pairs each field with the icon at the same index, so icons must be at least as long as
     * feilds. The 50 by 50 pixel bounds are needed because setCompoundDrawables draws with the
     * drawable's own bounds rather than its intrinsic size.
     */
    private void applyIcons(EditText feilds[], int icons[]) {
        Drawable left;
        for (int i = 0; i < feilds.length; i++) {
            left = AppCompatDrawableManager.get().getDrawable
                    (this, icons[i]);
            left.setBounds(0, 0, 50, 50);
            feilds[i].setCompoundDrawables(left, null, null,
                    null);
        }
    }

    /**
     * Checks the first phone, then the second, then that the two match, stopping at the first
     * failure so only one phone error shows. The amount is checked regardless, so a single call
     * can flag both a phone and the amount. It also stores the three texts in fields that the
     * lookup and submit steps read.
     */
    private boolean validateInputs(EditText phone, EditText confPhone, EditText amount) {
        boolean valid = true;
        phoneNumber = phone.getText().toString();
        confirmPhoneNumber = confPhone.getText().toString();
        balanceAmount = amount.getText().toString();
        //Validate phone number
        if (!validatePhone(phone, phoneNumber)) {
            valid = false;
        } else if (!validatePhone(confPhone,
                confirmPhoneNumber)) {
            valid = false;
        } else if (!phoneNumber.equals(confirmPhoneNumber)) {
            phone.setError(getResources().getString
                    (R.string.not_match));
            confPhone.setError(getResources().getString
                    (R.string.not_match));
            valid = false;
        }
        //Validate amount
        if (balanceAmount.isEmpty() || balanceAmount.equals("0")) {
            amount.setError(getResources().getString
                    (R.string.invalid_feild));
            valid = false;
        } else
            amount.setError(null);
        return valid;
    }

    /**
     * Returns true only for text of at least 12 characters that starts with 966. For example, a
     * 10-digit entry fails the length test and gets the phone error, while a 12-character entry
     * starting with 966 passes and clears any error.
     */
    private boolean validatePhone(EditText phone, String
            editTextPhone) {
        boolean valid = false;
        if (editTextPhone.isEmpty() || editTextPhone.length() <
                12) {
            phone.setError(getResources().getString
                    (R.string.invalid_phone_feild));
        } else {
            // Clears the length error before the prefix test, which may set a different one.
            phone.setError(null);
            if (!editTextPhone.startsWith("966"))
                phone.setError(getResources().getString
                        (R.string.invalid_feild));
            else {
                phone.setError(null);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Must run before anything that uses typeface, progressDialog or timeoutTimer, since all three
     * are created here.
     */
    private void initViews() {
        typeface = AppUtils.loadTypeface(this, 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        actionButton = (Button) findViewById(R.id.sharedButton);
        contentLayout = (LinearLayout) findViewById(R.id.c);
        orderIdText = (TextView) findViewById(R.id.orderId);
        orderDateText = (TextView) findViewById(R.id.orderDate);
        heading1 = (TextView) findViewById(R.id.h1);
        heading2 = (TextView) findViewById(R.id.h2);
        heading3 = (TextView) findViewById(R.id.h3);
        heading4 = (TextView) findViewById(R.id.h4);
        heading5 = (TextView) findViewById(R.id.h5);
        pickupTimeLabel = (TextView) findViewById(R.id.h);
        costText = (TextView) findViewById(R.id.cost);
        timeText = (TextView) findViewById(R.id.time);
        addressText = (TextView) findViewById(R.id.address);
        phoneText = (TextView) findViewById(R.id.phone);
        laundryLayout = (LinearLayout) findViewById(R.id.laundryLayout);
        laundryNameHeader = (TextView) findViewById(R.id.laundryNameHeader);
        laundryNameText = (TextView) findViewById(R.id.laundryName);
        costLayout = (LinearLayout) findViewById(R.id.costLayout);
        addressDetailsText = (TextView) findViewById(R.id.addressDetails);
        // The cost row starts hidden, and no code in this class makes it visible.
        costLayout.setVisibility(View.GONE);
        timeLayout = (LinearLayout) findViewById(R.id.mTime);
        AppUtils.applyTextViewsTypeface(new TextView[]{orderIdText, orderDateText,
                        costText, pickupTimeLabel, heading1, heading2,
                        heading5, heading3, heading4, timeText,
                        addressText, phoneText, addressDetailsText, laundryNameHeader,
                        laundryNameText}
                , typeface);
        // Neither back nor an outside tap closes it. It is closed by the response listeners,
        // showConnectionError or onStop.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        gson = builder.create();
        // Built once here, so startTimeout only starts this existing timer.
        createTimeoutTimer();
    }

    /**
     * Each field shows the request value when it is present and non-empty, and otherwise a
     * placeholder string; null and empty are treated alike.
     */
    private void bindRequestData() {
        //User's mobile number
        if (request.user.mobile != null) {
            if (!request.user.mobile.isEmpty()) {
                // Underlines the number to mark it as tappable.
                SpannableString phoneNumber = new SpannableString(request.user.mobile);
                phoneNumber.setSpan(new UnderlineSpan(), 0, phoneNumber.length(), 0);
                phoneText.setText(phoneNumber);
                phoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials directly and needs CALL_PHONE. Without that permission
                        // the tap only asks for it and no call starts, so the user must tap again
                        // once it is granted.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse
                                ("tel:" + request
                                        .user.mobile));
                        if (AppUtils.lacksPermissions
                                (RequestRechargeDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}))
                            AppUtils.requestPermissions
                                    (RequestRechargeDetailsActivity.this, new String[]{Manifest.permission
                                            .CALL_PHONE});
                        else
                            startActivity(intent);
                    }
                });
            } else
                phoneText.setText(getResources().getString
                        (R.string.no_date_found));
        } else
            phoneText.setText(getResources().getString
                    (R.string.no_date_found));

        //Request ID
        if (request.id != -1)
            orderIdText.setText("#" + request.id);
        else
            orderIdText.setText(getResources().getString
                    (R.string.no_id_found));
        //Request date
        if (request.created_at != null) {
            // The created_at text is shown as received; no date parsing happens here.
            if (!request.created_at.isEmpty())
                orderDateText.setText(request.created_at);
            else
                orderDateText.setText(getResources().getString
                        (R.string.no_date_found));
        } else
            orderDateText.setText(getResources().getString
                    (R.string.no_date_found));
        //User's address
        if (request.user.address != null) {
            if (!request.user.address.isEmpty()) {
                addressText.setText(request
                        .user.address);
            } else
                addressText.setText(getResources().getString
                        (R.string.no_address_found));
        } else
            addressText.setText(getResources().getString
                    (R.string.no_address_found));
        //Address details
        if (request.user.detailed_address != null) {
            if (!request.user.detailed_address.isEmpty())
                addressDetailsText.setText(request.user.detailed_address);
            else
                addressDetailsText.setText(getResources().getString(R.string.no_address_detaoled_found));
        } else
            addressDetailsText.setText(getResources().getString(R.string.no_address_detaoled_found));
        //Pickup period
        pickupTimeLabel.setText(getResources().getString
                (R.string.pickup_time));
        // The label text is fixed; only the value next to it depends on period.
        if (request.period != null) {
            if (!request.period.isEmpty())
                timeText.setText(request.period);
            else
                timeText.setText(getResources().getString
                        (R.string.no_pickup_time_found));
        } else
            timeText.setText(getResources().getString
                    (R.string.no_pickup_time_found));
    }

    /**
     * String.valueOf renders a null object reference as the text "null", so the button reads
     * accept when no delegate_id is set and recharge otherwise. setupClickListeners repeats the
     * same test to pick the action.
     */
    private void updateActionButton() {
        if (String.valueOf(request.delegate_id).equals("null"))
            actionButton.setText(getResources().getString(R.string.accept));
        else
            actionButton.setText(getResources().getString(R.string.recharge));
    }

    private void setupToolbar() {
        AppUtils.applyToolbarTypeface(toolbar, this, typeface);
        AppUtils.applyButtonsTypeface(new Button[]{actionButton}, typeface);
    }

    /**
     * Accepting sends at once after a network check, while recharging first collects input through
     * showRechargeDialog. When no network is available, nothing is sent and no message is shown
     * here.
     */
    private void setupClickListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (String.valueOf(request.delegate_id).equals
                        ("null")) {
                    if (AppUtils.isNetworkAvailable
                            (RequestRechargeDetailsActivity.this)) {
                        // The flag is reset before sending so that the timer started next judges
                        // only this request's response.
                        responseReceived = false;
                        acceptRequest();
                        startTimeout();
                    }
                } else
                    showRechargeDialog();
            }
        });
    }

    /**
     * Fills both phone fields from the request's user and disables them, so only the amount is
     * typed. The fields still pass through validateInputs, which rejects a stored number shorter
     * than 12 characters or one not starting with 966.
     */
    private void showRechargeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder
                (this);
        View dialogContent = View.inflate(this, R.layout.dialog_recharge_balance, null);
        dialogBuilder.setView(dialogContent);
        final EditText phone = (EditText) dialogContent.findViewById(R.id.phone);
        final EditText confPhone = (EditText) dialogContent.findViewById(R.id.confPhone);
        final EditText amount = (EditText) dialogContent.findViewById(R.id.newBalance);
        Button charge = (Button) dialogContent.findViewById(R.id.charge);
        AppUtils.applyEditTextsTypeface(new EditText[]{phone, confPhone, amount},
                typeface);
        charge.setTypeface(typeface);
        applyIcons(new EditText[]{phone, confPhone, amount}, new int[]
                {R.drawable.phone_black, R.drawable.phone_black, R
                        .drawable.ic_money_black});
        phone.setText(request.user.mobile);
        phone.setEnabled(false);
        confPhone.setText(request.user.mobile);
        confPhone.setEnabled(false);
        charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs(phone, confPhone, amount)) {
                    if (AppUtils.isNetworkAvailable
                            (RequestRechargeDetailsActivity.this)) {
                        // The dialog field still points at this recharge dialog here;
                        // showConfirmDialog replaces the reference later.
                        dialog.dismiss();
                        responseReceived = false;
                        lookupUser();
                        startTimeout();
                    }
                }
            }
        });
        confPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone.setError(null);
                confPhone.setError(null);
            }
        });
        // Assigned after the listeners are set but before any of them can run, so the charge
        // button dismisses this dialog.
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Looks up the account by appending phoneNumber to chargeUrl as a path segment. A response
     * with error false supplies username and opens the confirm dialog, and error true shows a
     * not-found toast. A body that isn't JSON, or that lacks error or username, falls into the
     * catch and shows the generic error.
     */
    private void lookupUser() {
        progressDialog.show();
        stringRequest = new StringRequest(StringRequest.Method.GET, ApiUrls.chargeUrl + "/" + phoneNumber,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so the spinner closes even when the body fails
                        // to parse.
                        progressDialog.dismiss();
                        try {
                            responseReceived = true;
                            // Every success listener cancels the timer here, so its onFinish never
                            // reports a timeout for an answered request.
                            if (timeoutTimer != null)
                                timeoutTimer.cancel();
                            JSONObject jsonResponse = new JSONObject(response);
                            if (!jsonResponse.getBoolean("error")) {
                                userName = jsonResponse.getString("username");
                                showConfirmDialog();
                            } else
                                Toast.makeText(RequestRechargeDetailsActivity.this,
                                        getResources().getString
                                                (R.string.no_user_found), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText
                                    (RequestRechargeDetailsActivity.this,
                                            getResources().getString
                                                    (R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error listener does not set responseReceived, but cancelling the
                        // timer already keeps onFinish from running.
                        if (timeoutTimer != null)
                            timeoutTimer.cancel();
                        showConnectionError();
                    }
                }
        );
        enqueueRequest();
    }

    /**
     * Shows the looked-up name, the phone and the amount with the currency string for a last
     * check. Its confirm button is the only path to submitRecharge.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogContent = View.inflate(this, R.layout.dialog_recharge_balance_confirm, null);
        builder.setView(dialogContent);
        TextView h1 = (TextView) dialogContent.findViewById(R.id.h1);
        TextView h2 = (TextView) dialogContent.findViewById(R.id.h2);
        TextView h3 = (TextView) dialogContent.findViewById(R.id.h3);
        TextView name = (TextView) dialogContent.findViewById(R.id.userName);
        TextView phone = (TextView) dialogContent.findViewById(R.id.phone);
        TextView newBalance = (TextView) dialogContent.findViewById(R.id.newBalanceValue);
        Button confirm = (Button) dialogContent.findViewById(R.id.confirm);
        name.setText(userName);
        phone.setText(phoneNumber);
        newBalance.setText(balanceAmount + " " + getResources().getString(R.string.sr));
        confirm.setTypeface(typeface);
        AppUtils.applyTextViewsTypeface(new TextView[]{h1, h2, h3, name, phone, newBalance}, typeface);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By now the dialog field holds this confirm dialog, so the dismiss below closes
                // it.
                if (AppUtils.isNetworkAvailable(RequestRechargeDetailsActivity.this)) {
                    dialog.dismiss();
                    responseReceived = false;
                    submitRecharge();
                    startTimeout();
                }
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Posts the amount and phone as form parameters, with the stored token as a bearer header. A
     * body holding token_expired logs the user out when token_expired or token_invalid is true.
     * Any other body shows ar_msg or en_msg by device language and closes the screen, whatever the
     * message says.
     */
    private void submitRecharge() {
        progressDialog.show();
        stringRequest = new StringRequest(StringRequest.Method.POST, ApiUrls.chargeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            responseReceived = true;
                            if (timeoutTimer != null)
                                timeoutTimer.cancel();
                            JSONObject jsonResponse = new JSONObject(response);
                            // When token_expired exists but both flags are false, nothing is shown
                            // and the screen stays open.
                            if (jsonResponse.has("token_expired")) {
                                // token_invalid is read only when token_expired is false. If it is
                                // missing at that point, getBoolean throws and the catch shows the
                                // generic error.
                                if (jsonResponse.getBoolean("token_expired")
                                        || jsonResponse.getBoolean("token_invalid")) {
                                    AppUtils.logout
                                            (RequestRechargeDetailsActivity.this);
                                    Toast.makeText
                                            (RequestRechargeDetailsActivity.this,
                                                    getResources().getString(R.string.please_login_again),
                                                    Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Compares only the language code, so any Arabic locale, whatever
                                // its region, gets ar_msg.
                                if (Locale.getDefault().getLanguage().equals("ar"))
                                    Toast.makeText(RequestRechargeDetailsActivity.this, jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(RequestRechargeDetailsActivity.this, jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                                // Reached only after the toast text was read, so a missing message
                                // key throws first and the screen stays open.
                                finish();
                            }
                        } catch (Exception e) {
                            Toast.makeText
                                    (RequestRechargeDetailsActivity.this,
                                            getResources().getString
                                                    (R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (timeoutTimer != null)
                            timeoutTimer.cancel();
                        showConnectionError();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("amount", balanceAmount);
                params.put("mobile", phoneNumber);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // The token is read from preferences each time the headers are built.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " +
                        AppUtils.getPrefString(RequestRechargeDetailsActivity
                                .this, "token"));
                return headers;
            }
        };
        enqueueRequest();
    }

    /**
     * A tap on the map and a tap on the marker both open UserLocationActivity with the request's
     * user.
     */
    private void setupMapListeners() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                startActivity(new Intent
                        (RequestRechargeDetailsActivity.this,
                                UserLocationActivity.class).putExtra("user", request.user));
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                startActivity(new Intent
                        (RequestRechargeDetailsActivity.this,
                                UserLocationActivity.class).putExtra("user", request.user));
                // Returning true consumes the marker tap, so the map's default marker behaviour
                // does not run alongside the new screen.
                return true;
            }
        });
    }

    /**
     * Claims the request by posting its id. The response handling matches submitRecharge: token
     * errors log the user out, and any other body shows the localized message and closes the
     * screen.
     */
    private void acceptRequest() {
        progressDialog.show();
        stringRequest = new StringRequest(StringRequest.Method.POST,
                ApiUrls.rechargesUrl("", false),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            responseReceived = true;
                            if (timeoutTimer != null)
                                timeoutTimer.cancel();
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("token_expired")) {
                                if (jsonResponse.getBoolean("token_expired")
                                        || jsonResponse.getBoolean("token_invalid")) {
                                    AppUtils.logout
                                            (RequestRechargeDetailsActivity.this);
                                    Toast.makeText
                                            (RequestRechargeDetailsActivity.this,
                                                    getResources().getString(R.string.please_login_again),
                                                    Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (Locale.getDefault().getLanguage().equals("ar"))
                                    Toast.makeText(RequestRechargeDetailsActivity.this, jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(RequestRechargeDetailsActivity.this, jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            Toast.makeText
                                    (RequestRechargeDetailsActivity.this,
                                            getResources().getString
                                                    (R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (timeoutTimer != null)
                            timeoutTimer.cancel();
                        showConnectionError();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The numeric id is sent as text, and -1 is sent as is.
                params.put("id", String.valueOf(request.id));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " +
                        AppUtils.getPrefString(RequestRechargeDetailsActivity
                                .this, "token"));
                return headers;
            }
        };
        enqueueRequest();
    }

    /**
     * The first request builds the RequestQueue and later ones reuse it, so cancelRequests
     * reaches every tagged request. The policy passes an initial
     * timeout of 0 ms, one retry and a backoff multiplier of 1.0, and the 10-second timer below
     * supplies the deadline the user sees.
     */
    private void enqueueRequest() {
        stringRequest.setRetryPolicy(new DefaultRetryPolicy
                (0, 1, 1.0f));
        stringRequest.setTag(requestTag);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Volley listeners and this activity's CountDownTimer both deliver on the UI thread, where
     * runOnUiThread runs the body at once. The body also closes the progress dialog that a success
     * listener would otherwise have closed.
     */
    private void showConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText
                        (RequestRechargeDetailsActivity.this,
                                getResources().getString
                                        (R.string.bad_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts 10 seconds with 1-second ticks that do nothing; only onFinish matters. If no response
     * has arrived by then, it cancels every tagged request, shows the connection error and resets
     * the flag for the next request.
     */
    private void createTimeoutTimer() {
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!responseReceived) {
                    cancelRequests();
                    showConnectionError();
                }
                responseReceived = false;
            }
        };
    }

    /**
     * Volley delivers no response or error to the listeners of a cancelled request, so a cancelled
     * request shows neither. When no request was ever sent, the queue is null and nothing happens.
     */
    private void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            responseReceived = false;
        }
    }

    /**
     * Called right after each request is sent. A success or error listener must cancel the timer,
     * or onFinish reports a timeout.
     */
    private void startTimeout() {
        timeoutTimer.start();
    }

    /**
     * Runs once the fragment's map is ready, which is after onCreate has read request. All
     * gestures and the map toolbar are off, so the map is a fixed preview at zoom 15 centred on
     * the user's lat and lng. Taps go to the listeners from setupMapListeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(false);
        LatLng userLatLng = new LatLng(request.user.lat, request.user.lng);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(userLatLng);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(R.drawable.map_marker_1)));
        map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 15));
        setupMapListeners();
    }

    /**
     * Renders the drawable into an ARGB_8888 bitmap of its intrinsic size, so the drawable must
     * report a positive width and height or createBitmap throws. Below API 21 the drawable is
     * wrapped and mutated first, so drawing it does not change the shared drawable state.
     */
    public Bitmap getBitmapFromDrawable(int drawableID) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(this, drawableID);
        if (Build.VERSION.SDK_INT < 21)
            drawable = DrawableCompat.wrap(drawable).mutate();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The order matters: initViews creates the views, typeface and timer that the later steps use,
     * and request must be read before bindRequestData, updateActionButton and the map callback
     * dereference it. getExtras is used without a check, so the launching Intent must carry a
     * request extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_recharge_details);
        initViews();
        setSupportActionBar(toolbar);
        setupToolbar();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        request = getIntent().getExtras().getParcelable("request");
        bindRequestData();
        updateActionButton();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync
                (this);
        setupClickListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    /**
     * Stops the timer and pending requests when the screen leaves view, so no toast or dialog
     * appears afterwards, and dismisses the dialog that their listeners would have dismissed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        cancelRequests();
        progressDialog.dismiss();
    }
}
