/*
 * Decides where the app goes at launch by asking the server's boot endpoint for the delegate
 * version and the token state. When a network is available, each start restores the stored login
 * into Laundry.laundry or User.user by the stored role, sends one GET with the stored bearer
 * token, and starts a 10-second timer. The response listener and the timer share the
 * responseReceived flag, so only one of them acts. A server version above 43 opens UpdateActivity.
 * A reply without error saves the version and opens ContainerActivity or MainActivity, and an
 * error reply or unreadable JSON goes through showMessage to AppUtils.logout.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.fragments.NavDrawerFragment;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    private StringRequest versionRequest;
    /**
     * Tag put on the boot request so cancelRequest can drop it with cancelAll.
     */
    public final String requestTag = "requestTag";
    private RequestQueue requestQueue;
    private Handler handler;
    private Runnable finishRunnable;
    private CountDownTimer timeoutTimer;
    /**
     * Set by the response listener and read by the timer's onFinish. It is cleared on each start,
     * on cancel and after the timer fires, so a value left from an earlier start never hides a
     * later timeout.
     */
    private boolean responseReceived = false;
    private Gson gson;


    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The timer is built once here and onStart only restarts it, so this must run before any
        // start.
        createTimeout();
        //runnable that closes the splash screen
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        // Shared by the no-network path and closeWithMessage to post finishRunnable; onStop
        // removes it so a stopped screen is not finished later.
        handler = new Handler();

        GsonBuilder builder = new GsonBuilder();
        // Date fields in the stored user JSON are read with this pattern when onStart restores the
        // login.
        builder.setDateFormat("M/d/yy hh:mm a");
        gson = builder.create();
        // Writes true under the "set" boolean preference on every create.
        AppUtils.putBooleanPrefs(SplashScreenActivity.this, new String[]{"set"}, new boolean[]{true});
        NavDrawerFragment.selectedItem = 1;
    }


    @Override
    protected void onStart() {
        // Only with a network is the login restored and the boot request sent; otherwise the
        // screen closes after 3000 ms with no request.
        if (AppUtils.isNetworkAvailableWithToast(SplashScreenActivity.this, getResources().getString(R.string.no_internet_for_continue))) {
            if (AppUtils.getPrefString(SplashScreenActivity.this, "user") != null) {
                // Role "laundry" restores into Laundry.laundry and any other role into User.user,
                // both from the same "user" JSON string.
                if (AppUtils.getPrefString(SplashScreenActivity.this, "role").equals("laundry")) {
                    Laundry.laundry = gson.fromJson(AppUtils.getPrefString(SplashScreenActivity.this, "user"), Laundry.class);
                } else
                    User.user = gson.fromJson(AppUtils.getPrefString(SplashScreenActivity.this, "user"), User.class);
            }
            // Reset before the new request so the timer started next waits on this request's
            // answer only.
            responseReceived = false;
            requestVersion();
            startTimeout();
        } else {
            //finish activity after 3 seconds
            handler.postDelayed(finishRunnable, 3000);
        }

        super.onStart();
    }

    private void requestVersion() {
        versionRequest = new StringRequest(StringRequest.Method.GET, ApiUrls.bootUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Marking the reply and cancelling the timer first keep the timer from closing
                    // the screen while this reply is handled.
                    responseReceived = true;
                    if (timeoutTimer != null) timeoutTimer.cancel();
                    JSONObject object = new JSONObject(response);

                    //check is apk update needed
                    if (object.getJSONObject("version").getInt("android_delegate_version") > 43) {

                        AppUtils.putIntPrefs(SplashScreenActivity.this, new String[]{"android_delegate_version"}, new int[]{object.getJSONObject("version").getInt("android_delegate_version")});

                        startActivity(new Intent(SplashScreenActivity.this, UpdateActivity.class));
                        finish();
                    } else {
                        // check if there is errors like expired token
                        if (!object.getBoolean("error")) {
                            AppUtils.putIntPrefs(SplashScreenActivity.this, new String[]{"android_delegate_version"}, new int[]{object.getJSONObject("version").getInt("android_delegate_version")});
                            //check if user is logged in
                            if (AppUtils.getPrefString(SplashScreenActivity.this, "user") != null) {
                                //update the token then finish
                                AppUtils.putStringPrefs(SplashScreenActivity.this, new String[]{"token"}, new String[]{object.getString("token")});
                                startActivity(new Intent(SplashScreenActivity.this, ContainerActivity.class));
                                finish();
                            } else {
                                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                                finish();
                            }
                        } else {
                            //there is errors
                            if (object.has("token_expired")) {
                                boolean tokenExpired = object.getBoolean("token_expired");
                                boolean tokenInvalid = object.getBoolean("token_invalid");

                                //clear all data since token is not valid
                                if (tokenExpired || tokenInvalid) {
                                    showMessage(getResources().getString(R.string.please_login_again));
                                }
                            } else
                                showMessage(getResources().getString(R.string.please_login_again));
                        }
                    }
                } catch (Exception e) {
                    //show error message to login again
                    showMessage(getResources().getString(R.string.please_login_again));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopping the timer keeps its onFinish from posting a second close and toast
                // after this one.
                if (timeoutTimer != null) timeoutTimer.cancel();
                closeWithMessage(getResources().getString(R.string.bad_internet_connection));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + AppUtils.getPrefString(SplashScreenActivity.this, "token"));
                return params;
            }
        };
        // Initial timeout 0 ms, one retry and backoff multiplier 1. The 10-second CountDownTimer
        // is what bounds the wait on this screen.
        versionRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
        versionRequest.setTag(requestTag);
        // The queue is created once and reused when onStart runs again.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(versionRequest);
    }

    @Override
    public void onStop() {
        super.onStop();
        // All three pending actions are cancelled, so a screen in the background does not navigate
        // or finish on its own; the next onStart sends a fresh request.
        if (timeoutTimer != null) timeoutTimer.cancel();
        cancelRequest();
        handler.removeCallbacks(finishRunnable);
    }

    /**
     * Logs out first, so the stored login is cleared and the login screen opens.
     */
    private void showMessage(String message) {
        AppUtils.logout(this);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A failed or timed-out boot request keeps the stored login: the toast shows and the screen
     * closes after 3000 ms, as it does with no network.
     */
    private void closeWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        handler.postDelayed(finishRunnable, 3000);
    }

    private void createTimeout() {
        // Runs 10,000 ms with 1,000 ms ticks; the ticks do nothing and only onFinish acts.
        timeoutTimer = new CountDownTimer(10 * 1000, 1 * 1000) {
            @Override
            public void onFinish() {
                // Acts only when no reply arrived within 10 s. The request is cancelled so a late
                // reply cannot navigate after the toast.
                if (!responseReceived) {
                    cancelRequest();
                    closeWithMessage(getResources().getString(R.string.bad_internet_connection));
                }
                responseReceived = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        };
    }

    /**
     * Cancels by requestTag; the flag is cleared only when a queue exists.
     */
    private void cancelRequest() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            responseReceived = false;
        }
    }

    /**
     * CountDownTimer.start begins a fresh 10-second count on each call; timeoutTimer must already
     * exist from createTimeout.
     */
    private void startTimeout() {
        timeoutTimer.start();
    }
}
