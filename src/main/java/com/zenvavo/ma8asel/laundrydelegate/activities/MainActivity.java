/*
 * Login screen: it checks the phone and password locally, then posts them with the Firebase
 * messaging token to the login URL. On success it stores the user, role and token in preferences,
 * fills the static Laundry or User model, opens ContainerActivity and finishes itself. As in the
 * signed-in screen, one CountDownTimer plus the responded flag bounds the wait to 10 seconds, and
 * the single Volley queue under requestTag lets onStop and the timer cancel the request.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText phoneField, passwordField;
    private Button signInButton;
    /**
     * Filled by validateInputs and read by getParams when the request body is built, so validation
     * must run before sending.
     */
    private String phone, password;
    private ProgressDialog progressDialog;
    private Gson gson;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Kept so that touching the password field can dismiss the indefinite weak-password snackbar.
     */
    private Snackbar snackbar;
    private Typeface typeface;
    private StringRequest loginRequest;
    private RequestQueue requestQueue;
    public final String requestTag = "requestTag";
    /**
     * Set true only by the success listener; the timer cancels the request and shows the
     * no-connection message only while it is false.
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
     * At least 8 characters with at least one letter and one digit. E.g. "abc12345" passes;
     * "abcdefgh" and "abc123" fail. hasLetter and hasDigit become true once a letter or a digit is
     * seen.
     */
    private boolean isStrongPassword(String password) {
        boolean hasLetter = false, hasDigit = false;
        if (password.length() < 8)
            return false;
        // The loop stops as soon as both a letter and a digit are found; symbols and other
        // characters are skipped without effect.
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            if (Character.isLetter(ch))
                hasLetter = true;
            else if (Character.isDigit(ch))
                hasDigit = true;
            if (hasLetter && hasDigit)
                break;
        }
        return hasLetter && hasDigit;
    }

    private void initViews() {
        typeface = AppUtils.loadTypeface(this, 0);
        phoneField = (EditText) findViewById(R.id.phone);
        passwordField = (EditText) findViewById(R.id.pass);
        signInButton = (Button) findViewById(R.id.signIn);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        progressDialog = new ProgressDialog(this, R.style.progressDialogTheme);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        // The timer is created before setupListeners attaches the click handler that starts it.
        gson = gsonBuilder.create();

        createTimeoutTimer();
    }

    private void setupListeners() {
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the handler shows no_internet and sends nothing; otherwise
                // validateInputs must pass before responded is cleared, the request sent and the
                // timer started.
                if (!AppUtils.isNetworkAvailable(MainActivity.this))
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                else {
                    if (validateInputs()) {
                        responded = false;
                        sendLoginRequest();
                        startTimeout();
                    }
                }
            }
        });

        // Returns false so the field still handles the touch for focus and cursor; the only added
        // effect is dismissing the snackbar.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (snackbar != null)
                    snackbar.dismiss();
                return false;
            }
        });
    }

    /**
     * A reply containing user accepts only roles other than "user" and "admin"; those two show
     * invalid_data and store nothing. Accepted replies save the user JSON, role and token that
     * ContainerActivity reads back, then finish this screen so it leaves the back stack. Replies
     * without user show ar_msg when the device language is Arabic, otherwise en_msg.
     */
    private void sendLoginRequest() {
        progressDialog.show();
        loginRequest = new StringRequest(Request.Method.POST, ApiUrls.androidLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // The flag is set and the timer cancelled before parsing, so a malformed body
                    // shows error_occurred rather than a later timeout message.
                    responded = true;
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("user")) {
                        if (jsonObject.getJSONObject("user").getString("role").equals("user") ||
                                jsonObject.getJSONObject("user").getString("role").equals("admin")) {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONObject userJSONObject = jsonObject.getJSONObject("user");
                        AppUtils.putStringPrefs(MainActivity.this, new String[]{"user", "role", "token"},
                                new String[]{userJSONObject.toString(), userJSONObject.getString("role"),
                                        jsonObject.getString("token")});

                        if (jsonObject.getJSONObject("user").getString("role").equals("laundry"))
                            Laundry.laundry = gson.fromJson(userJSONObject.toString(), Laundry.class);
                        else
                            User.user = gson.fromJson(userJSONObject.toString(), User.class);

                        startActivity(new Intent(MainActivity.this, ContainerActivity.class));
                        finish();
                    } else {
                        if (Locale.getDefault().getLanguage().equals("ar"))
                            Toast.makeText(MainActivity.this, jsonObject.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(MainActivity.this, jsonObject.getString("en_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a Volley error the timer is cancelled and responded stays false;
                        // showNoInternetMessage hides the progress dialog.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        showNoInternetMessage();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The phone here has had its whitespace removed by validateInputs, and fcm_token
                // is read from FirebaseInstanceId at the moment the body is built.
                HashMap<String, String> params = new HashMap<>();
                params.put("mobile", phone);
                params.put("password", password);
                params.put("fcm_token", FirebaseInstanceId.getInstance().getToken());
                return params;
            }
        };
        // The initial timeout of 0 is passed to Volley; the 10-second limit comes from
        // timeoutTimer, started just after this call.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        loginRequest.setTag(requestTag);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(loginRequest);
    }

    private void showNoInternetMessage() {
        // Runs through runOnUiThread, which executes at once when already on the UI thread, and
        // hides the progress dialog left showing by the error and timeout paths.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.bad_internet_connection), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void applyTypeface() {
        AppUtils.applyButtonsTypeface(new Button[]{signInButton}, typeface);
        AppUtils.applyEditTextsTypeface(new EditText[]{phoneField, passwordField}, typeface);
    }

    // Cancels the login request if no response arrives within 10 seconds.
    private void createTimeoutTimer() {
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Reaching here with responded false means no success reply came in time, so the
                // request is cancelled and the no-connection message shown; the flag is then reset
                // for the next attempt.
                if (!responded) {
                    cancelLoginRequest();
                    showNoInternetMessage();
                }
                responded = false;
            }
        };
    }

    private void cancelLoginRequest() {
        // Does nothing before the first login attempt has created the queue.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            responded = false;
        }
    }

    private void startTimeout() {
        timeoutTimer.start();
    }

    public boolean validateInputs() {
        boolean valid = true;
        phone = phoneField.getText().toString();
        password = passwordField.getText().toString();

        // Whitespace is removed before checking, so "966 50 123 4567" becomes "966501234567" (12
        // characters) and passes. Fewer than 12 characters gets invalid_phone_feild, and text not
        // starting with "966" gets invalid_feild. The password is always checked too, so errors on
        // both fields can show at once.
        phone = phone.replaceAll("\\s+", "");

        if (phone.isEmpty() || phone.length() < 12) {
            phoneField.setError(getResources().getString(R.string.invalid_phone_feild));
            valid = false;
        } else {
            phoneField.setError(null);
            if (!phone.startsWith("966")) {
                phoneField.setError(getResources().getString(R.string.invalid_feild));
                valid = false;
            } else
                phoneField.setError(null);
        }

        if (password.isEmpty()) {
            passwordField.setError(getResources().getString(R.string.invalid_feild));
            valid = false;
        } else if (!isStrongPassword(password)) {
            passwordField.setError(getResources().getString(R.string.too_weak));
            snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.pass_ins), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.show();
            valid = false;
        } else {
            passwordField.setError(null);
        }

        return valid;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the login screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run first, because the icons, typeface and listeners all use the views it
        // finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        setDrawableIcons(new EditText[]{phoneField, passwordField}, new int[]{R.drawable.phone,
                R.drawable.lock_outline});
        applyTypeface();
        setupListeners();
    }

    @Override
    public void onStop() {
        // Stops the timer and cancels the queued login when the screen is hidden, so neither a
        // timeout message nor a Volley reply reaches the user afterwards.
        super.onStop();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        cancelLoginRequest();
    }
}
