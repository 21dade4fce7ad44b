/*
 * Hosts the signed-in screens: it restores the stored user from preferences, builds the toolbar,
 * navigation drawer and home order list chosen by role, and offers a balance recharge from the
 * options menu to roles other than laundry. The recharge runs in two steps: an input dialog, a GET
 * lookup of the phone, a confirmation dialog, then a POST of amount and mobile. Each request is
 * bounded by one shared 10-second CountDownTimer together with the responded flag. The phone,
 * amount and username fields carry state from step to step, and every request goes through one
 * Volley queue under requestTag so that onStop and the timer can cancel them together.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.zenvavo.ma8asel.laundrydelegate.fragments.NavDrawerFragment;
import com.zenvavo.ma8asel.laundrydelegate.orders.RechargeRequestsFragment;
import com.zenvavo.ma8asel.laundrydelegate.orders2.OrdersListFragment;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private NavDrawerFragment navDrawerFragment;
    private DrawerLayout drawerLayout;
    /**
     * Read in onResume: when it is true and the "set" preference is false, the content area shows
     * RechargeRequestsFragment instead of the home list.
     */
    public static boolean pendingRecharge = false;
    private ProgressDialog progressDialog;
    private Typeface typeface;
    /**
     * Recharge state passed between steps: validateRechargeInputs fills phone, confPhone and
     * amount, the lookup response fills username, and showConfirmDialog and sendRechargeConfirm
     * read them back.
     */
    private String phone, confPhone, username, amount;
    /**
     * Holds whichever dialog is showing, first the input dialog and then the confirmation dialog,
     * so each button handler dismisses the right one.
     */
    private AlertDialog dialog;
    /**
     * The most recently built request; enqueueRequest adds this field to the queue, so it must be
     * assigned before that call.
     */
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Put on every request so that cancelAll in cancelPendingRequest removes all outstanding ones
     * at once.
     */
    public final String requestTag = "requestTag";
    /**
     * Set true only by a success listener; the timer's onFinish cancels the request only while it
     * is still false. It is cleared before each send and again after each timer finish.
     */
    private boolean responded = false;
    private CountDownTimer timeoutTimer;

    @SuppressWarnings("deprecation")
    private void setDrawableIcons(EditText[] editTexts, int[] drawables) {
        for (int i = 0; i < editTexts.length; i++) {
            Drawable drawable = AppCompatDrawableManager.get().getDrawable(this, drawables[i]);
            drawable.setBounds(0, 0, 50, 50);
            editTexts[i].setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Accepts text of at least 12 characters that starts with "966". For example, "966501234567"
     * (12 characters) passes and clears the error, "96650123456" (11) gets invalid_phone_feild,
     * and "050123456789" gets invalid_feild.
     */
    private boolean validatePhone(EditText phoneField, String phone) {
        boolean valid = false;
        if (phone.isEmpty() || phone.length() < 12) {
            phoneField.setError(getResources().getString(R.string.invalid_phone_feild));
        } else {
            phoneField.setError(null);
            if (!phone.startsWith("966")) {
                phoneField.setError(getResources().getString(R.string.invalid_feild));
            } else {
                phoneField.setError(null);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * The phone checks stop at the first failure: phone, then confirmation, then equality. The
     * amount check always runs, so its error can show alongside a phone error. Empty and "0"
     * amounts are rejected, and any other non-empty text passes here. The fields phone, confPhone
     * and amount are overwritten even when validation fails.
     */
    private boolean validateRechargeInputs(EditText phoneField, EditText confPhoneField, EditText amountField) {
        boolean valid = true;
        phone = phoneField.getText().toString();
        confPhone = confPhoneField.getText().toString();
        amount = amountField.getText().toString();

        if (!validatePhone(phoneField, phone))
            valid = false;
        else if (!validatePhone(confPhoneField, confPhone))
            valid = false;
        else if (!phone.equals(confPhone)) {
            phoneField.setError(getResources().getString(R.string.not_match));
            confPhoneField.setError(getResources().getString(R.string.not_match));
            valid = false;
        }

        if (amount.isEmpty() || amount.equals("0")) {
            amountField.setError(getResources().getString(R.string.invalid_feild));
            valid = false;
        } else
            amountField.setError(null);

        return valid;
    }

    private void showRechargeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.dialog_recharge_balance, null);
        builder.setView(view);

        final EditText phoneField = (EditText) view.findViewById(R.id.phone);
        final EditText confPhoneField = (EditText) view.findViewById(R.id.confPhone);
        final EditText amountField = (EditText) view.findViewById(R.id.newBalance);

        Button chargeBtn = (Button) view.findViewById(R.id.charge);

        AppUtils.applyEditTextsTypeface(new EditText[]{phoneField, confPhoneField, amountField}, typeface);
        chargeBtn.setTypeface(typeface);
        setDrawableIcons(new EditText[]{phoneField, confPhoneField, amountField}, new int[]{R.drawable.phone_black,
                R.drawable.phone_black, R.drawable.ic_money_black});

        chargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes before the network check, and the dialog is dismissed only
                // after both pass, so a failure leaves the dialog open with its field errors.
                if (!validateRechargeInputs(phoneField, confPhoneField, amountField))
                    return;
                if (!AppUtils.isNetworkAvailable(ContainerActivity.this))
                    return;
                dialog.dismiss();
                // responded is cleared before sending and the timer starts right after, so a reply
                // within 10 seconds sets the flag and cancels the timer.
                responded = false;
                sendRechargeRequest();
                startTimeout();
            }
        });

        // Tapping the confirmation field clears the mismatch errors that validateRechargeInputs
        // puts on both phone fields.
        confPhoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneField.setError(null);
                confPhoneField.setError(null);
            }
        });

        dialog = builder.create();
        // Touches outside do not cancel the dialog, and the window resizes for the soft keyboard
        // so the fields and button stay reachable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Looks the phone up with a GET to chargeUrl followed by "/" and the URI-encoded phone. A
     * reply with error false supplies username and opens the confirmation dialog, and error true
     * shows no_user_found. A body that cannot be parsed, or lacks a key, ends in the catch and
     * shows error_occurred.
     */
    private void sendRechargeRequest() {
        progressDialog.show();
        request = new StringRequest(Request.Method.GET, ApiUrls.chargeUrl + "/" + Uri.encode(phone),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // The flag is set and the timer cancelled before parsing, so even a
                            // malformed body keeps the timeout from later showing the
                            // no-connection message.
                            responded = true;
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                            }

                            JSONObject jsonObject = new JSONObject(response);
                            if (!jsonObject.getBoolean("error")) {
                                username = jsonObject.getString("username");
                                showConfirmDialog();
                            } else
                                Toast.makeText(ContainerActivity.this,
                                        getResources().getString(R.string.no_user_found), Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Toast.makeText(ContainerActivity.this,
                                    getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a Volley error the timer is cancelled but responded stays false;
                        // showNoInternetMessage also hides the progress dialog that the send
                        // showed.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        showNoInternetMessage();
                    }
                });

        enqueueRequest();
    }

    private void enqueueRequest() {
        // The initial timeout of 0 is handed to Volley for the request; the 10-second limit the
        // user sees comes from timeoutTimer, started by the caller.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(requestTag);
        // One queue serves every request of this screen, so cancellation reaches them all.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(request);
    }

    /**
     * Shows the looked-up username, the phone and the amount followed by the sr string; for
     * example, amount "50" displays as "50 " plus that string.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.dialog_recharge_balance_confirm, null);
        builder.setView(view);

        TextView h1Tv = (TextView) view.findViewById(R.id.h1);
        TextView h2Tv = (TextView) view.findViewById(R.id.h2);
        TextView h3Tv = (TextView) view.findViewById(R.id.h3);
        TextView userNameTv = (TextView) view.findViewById(R.id.userName);
        TextView phoneTv = (TextView) view.findViewById(R.id.phone);
        TextView balanceTv = (TextView) view.findViewById(R.id.newBalanceValue);

        Button confirmBtn = (Button) view.findViewById(R.id.confirm);

        userNameTv.setText(username);
        phoneTv.setText(phone);
        balanceTv.setText(amount + " " + getResources().getString(R.string.sr));

        confirmBtn.setTypeface(typeface);

        AppUtils.applyTextViewsTypeface(new TextView[]{h1Tv, h2Tv, h3Tv, userNameTv, phoneTv, balanceTv}, typeface);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No validation runs here; the phone and amount checked in the first dialog are
                // sent as stored in the fields.
                if (!AppUtils.isNetworkAvailable(ContainerActivity.this))
                    return;
                dialog.dismiss();
                responded = false;
                sendRechargeConfirm();
                startTimeout();
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * POSTs amount and mobile as form parameters with the stored token as a Bearer Authorization
     * header. If the reply has token_expired, the user is logged out only when token_expired or
     * token_invalid is true, and nothing is shown when both are false. If token_expired is false
     * and token_invalid is absent, getBoolean throws and the catch shows error_occurred. Other
     * replies show ar_msg when the device language is Arabic, otherwise en_msg.
     */
    private void sendRechargeConfirm() {
        progressDialog.show();
        request = new StringRequest(Request.Method.POST, ApiUrls.chargeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    responded = true;
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("token_expired")) {
                        if (jsonObject.getBoolean("token_expired") || jsonObject.getBoolean("token_invalid")) {
                            AppUtils.logout(ContainerActivity.this);
                            Toast.makeText(ContainerActivity.this,
                                    getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                        }
                    } else if (Locale.getDefault().getLanguage().equals("ar"))
                        Toast.makeText(ContainerActivity.this, jsonObject.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ContainerActivity.this, jsonObject.getString("en_msg"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(ContainerActivity.this,
                            getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        showNoInternetMessage();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("amount", amount);
                params.put("mobile", phone);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + AppUtils.getPrefString(ContainerActivity.this, "token"));
                return params;
            }
        };

        enqueueRequest();
    }

    private void showNoInternetMessage() {
        // Runs through runOnUiThread, which executes at once when already on the UI thread; it
        // hides the progress dialog, which the error and timeout paths otherwise leave showing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(ContainerActivity.this, getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        progressDialog = new ProgressDialog(this, R.style.progressDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);

        // When a stored "user" JSON exists, its role picks the model: "laundry" fills the static
        // Laundry.laundry and any other role fills User.user. Both are parsed by Gson with the
        // pattern M/d/yy hh:mm a. Unreadable JSON or a missing role key makes getString throw,
        // which forces a logout.
        if (AppUtils.getPrefString(this, "user") != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("M/d/yy hh:mm a");
            Gson gson = gsonBuilder.create();

            try {
                JSONObject userJSONObject = new JSONObject(AppUtils.getPrefString(this, "user"));
                if (userJSONObject.getString("role").equals("laundry"))
                    Laundry.laundry = gson.fromJson(userJSONObject.toString(), Laundry.class);
                else
                    User.user = gson.fromJson(userJSONObject.toString(), User.class);

            } catch (JSONException e) {
                forceLogout();
            }
        }

        // The timer is created here, before any dialog can call startTimeout on it.
        createTimeoutTimer();
    }

    private void forceLogout() {
        AppUtils.logout(this);
        Toast.makeText(this, getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
    }

    // Cancels the pending request if no response arrives within 10 seconds.
    private void createTimeoutTimer() {
        // Runs 10000 ms with 1000 ms ticks that do nothing; only onFinish acts. The same timer
        // instance guards both the lookup and the confirm request.
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // A reply in time sets responded, and an error cancels the timer, so reaching here
                // with the flag false means neither listener has run; the request is cancelled and
                // the no-connection message shown.
                if (!responded) {
                    cancelPendingRequest();
                    showNoInternetMessage();
                }
                responded = false;
            }
        };
    }

    private void cancelPendingRequest() {
        // Does nothing until the first request has created the queue.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            responded = false;
        }
    }

    private void startTimeout() {
        timeoutTimer.start();
    }

    private void showHomeFragment() {
        // Picks the orders list by stored role: "laundry" gets the orders2 list, while "d_sender"
        // and "d_receiver" share the orders list. Either one gets type "home" in its arguments and
        // replaces content_home. Any other role leaves the content area unchanged.
        Bundle bundle = new Bundle();
        bundle.putString("type", "home");
        switch (AppUtils.getPrefString(this, "role")) {
            case "laundry":
                OrdersListFragment laundryOrdersFragment = new OrdersListFragment();
                laundryOrdersFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_home, laundryOrdersFragment).commit();
                break;
            case "d_sender":
            case "d_receiver":
                com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment orderFragment = new com.zenvavo.ma8asel.laundrydelegate.orders.OrdersListFragment();
                orderFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_home, orderFragment).commit();
                break;
        }
    }

    private void setupNavDrawer() {
        // The fragment receives the drawer layout and action bar before it is attached, so this
        // must run after initViews and setSupportActionBar.
        navDrawerFragment = new NavDrawerFragment();
        navDrawerFragment.setDrawerLayout(drawerLayout);
        navDrawerFragment.setActionBar(getSupportActionBar());
        getSupportFragmentManager().beginTransaction().replace(R.id.navDrawer, navDrawerFragment).commit();
    }

    private void setupToolbarFont() {
        typeface = AppUtils.loadTypeface(this, 0);
        AppUtils.applyToolbarTypeface(toolbar, this, typeface);
    }

    private void setupDrawerToggle() {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state; onCreate calls this only when the layout has a drawer.
        drawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open start-side drawer; in every other case the press is consumed
        // and the activity stays.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews finds the toolbar and drawer that the later steps use, and
        // setupToolbarFont loads the typeface that the recharge dialogs apply later. Both
        // notification counters are reset to 0 each time the activity is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initViews();
        setupToolbarFont();
        AppUtils.putIntPrefs(this, new String[]{"notificationsNum"}, new int[]{0});
        AppUtils.putIntPrefs(this, new String[]{"requestNotificationsNum"}, new int[]{0});
        setupNavDrawer();
        if (drawerLayout != null)
            setupDrawerToggle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only non-laundry roles get menu_main, whose recharge item onOptionsItemSelected turns
        // into the recharge dialog.
        if (!AppUtils.getPrefString(this, "role").equals("laundry")) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Sets the "set" preference so that the next onResume loads the home fragment, and resets
        // the drawer's selectedItem to 1.
        AppUtils.putBooleanPrefs(this, new String[]{"set"}, new boolean[]{true});
        NavDrawerFragment.selectedItem = 1;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!AppUtils.getPrefString(this, "role").equals("laundry")) {
            switch (item.getItemId()) {
                case R.id.recharge:
                    showRechargeDialog();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // When "set" is true, the home list loads and the flag is cleared, so later resumes keep
        // the current fragment unless pendingRecharge switches to the recharge requests screen.
        if (AppUtils.getPrefBoolean(this, "set")) {
            showHomeFragment();
            AppUtils.putBooleanPrefs(this, new String[]{"set"}, new boolean[]{false});
        } else if (pendingRecharge) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_home, new RechargeRequestsFragment()).commit();
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getResources().getString(R.string.request_recharge));
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the timer and drops queued requests when the screen is hidden, so no timeout
        // message fires later and Volley does not deliver cancelled requests to their listeners.
        super.onStop();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        cancelPendingRequest();
    }
}
