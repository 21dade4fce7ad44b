/*
 * Lets the user type a suggestion and POST it as the "content" field to ApiUrls.suggestionUrl
 * under a Bearer token. onCreateView wires the views, fonts and send-button listener only when an
 * activity is attached. A click that passes the network check and a minimum length of 4 characters
 * calls sendSuggestion and then starts a 10-second CountDownTimer. Whichever comes first wins: the
 * success listener, the error listener or the timer's onFinish. They coordinate through the shared
 * responseReceived flag and cancel by requestTag. onDestroyView stops both the timer and any
 * pending request.
 */
package com.zenvavo.ma8asel.laundrydelegate.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SuggestionFragment extends Fragment
{
    private TextView headerText;
    private EditText suggestionInput;
    private Button sendButton;

    private ProgressDialog progressDialog;

    /**
     * Tag attached to each suggestion request, so cancelRequest can remove it from the queue by
     * tag.
     */
    public final String requestTag = "requestTag";
    private StringRequest suggestionRequest;
    private RequestQueue requestQueue;

    /**
     * True once a response has arrived. The timer checks it before reporting a timeout.
     */
    private boolean responseReceived = false;
    private CountDownTimer timeoutTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_suggestion, container, false);

        // Without getActivity(), the views are never found and the send button never gets a listener.
        if(getActivity() != null)
        {
            initViews(rootView);

            // Both calls use the fields set in initViews, so they must come after it.
            applyTypeface();
            setupListeners();
        }

        return rootView;
    }

    private void initViews(View view)
    {
        // Only these three views get the custom typeface in applyTypeface.
        headerText = (TextView) view.findViewById(R.id.h);
        suggestionInput = (EditText) view.findViewById(R.id.suggestionTxt);
        sendButton = (Button) view.findViewById(R.id.send);

        // Themed with progressDialogTheme, and, like the menu's dialog, it can't be dismissed by
        // the user.
        progressDialog = new ProgressDialog(getActivity(), R.style.progressDialogTheme);
        progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // startTimer relies on this, so a click can only work after initViews has run.
        createTimeoutTimer();
    }

    private void applyTypeface()
    {
        // Loads one typeface and applies it to the header, the button and the input.
        Typeface typeface = AppUtils.loadTypeface(getActivity(), 0);

        AppUtils.applyTextViewsTypeface(new TextView[]{headerText}, typeface);
        AppUtils.applyButtonsTypeface(new Button[]{sendButton}, typeface);
        AppUtils.applyEditTextsTypeface(new EditText[]{suggestionInput}, typeface);
    }

    private void setupListeners()
    {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With no network the click does nothing and shows no message.
                if(AppUtils.isNetworkAvailable(getActivity()))
                {
                    // Counts raw characters, spaces included. "abc" (3) gets the hint toast, while
                    // "abcd" or "   a" (4) is sent.
                    if(suggestionInput.getText().toString().length() >= 4)
                    {
                        // The flag is cleared, the request is queued, and then the 10-second timer
                        // starts, in that order.
                        responseReceived = false;

                        sendSuggestion();

                        startTimer();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.suggestion_ins_2),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void createTimeoutTimer()
    {
        // One-shot 10000 ms timeout. The per-second ticks are unused.
        timeoutTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                // No response arrived in time: cancel the request and show an error.
                if(!responseReceived)
                {
                    cancelRequest();
                    // The dialog is dismissed here because neither listener will run once the
                    // request is cancelled.
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bad_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }

                // Resets the flag for the next send.
                responseReceived = false;
            }
        };
    }

    /**
     * Only acts after the first send has created the queue. It drops every request carrying
     * requestTag.
     */
    private void cancelRequest()
    {
        if(requestQueue != null)
        {
            requestQueue.cancelAll(requestTag);

            responseReceived = false;
        }
    }

    private void startTimer()
    {
        timeoutTimer.start();
    }

    /**
     * Shows the dialog and queues a form POST whose body comes from getParams and whose auth
     * header comes from getHeaders.
     */
    private void sendSuggestion()
    {
        progressDialog.show();

        suggestionRequest = new StringRequest(Request.Method.POST, ApiUrls.suggestionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();

                try
                {
                    // Marked answered first, so an expiring timer won't also report a timeout.
                    responseReceived = true;

                    if(timeoutTimer != null)
                        timeoutTimer.cancel();

                    JSONObject jsonResponse = new JSONObject(response);

                    // On success the server's localized message is shown ("ar_msg" for Arabic,
                    // otherwise "en_msg") and the input is emptied for the next suggestion.
                    if(!jsonResponse.getBoolean("error"))
                    {
                        if(Locale.getDefault().getLanguage().equals("ar"))
                        {
                            Toast.makeText(getActivity(), jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                        }

                        // clear the fields
                        suggestionInput.setText("");
                    }
                    else
                    {
                        // Same token handling as the drawer's logout: when "token_expired" is
                        // present and either flag is true, the user is logged out and asked to
                        // sign in again.
                        if(jsonResponse.has("token_expired"))
                        {
                            if(jsonResponse.getBoolean("token_expired") ||
                                    jsonResponse.getBoolean("token_invalid"))
                            {
                                AppUtils.logout(getActivity());

                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.please_login_again), Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // A non-token error shows the server's message in the device language.
                            if(Locale.getDefault().getLanguage().equals("ar"))
                            {
                                Toast.makeText(getActivity(), jsonResponse.getString("ar_msg"), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), jsonResponse.getString("en_msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // malformed responses are ignored
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Stops the timer so only this path reports the failure.
                if(timeoutTimer != null)
                    timeoutTimer.cancel();

                // Skipped when getActivity() is null. The dialog is then left open.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bad_internet_connection),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The whole input text is sent as the single form field "content".
                params.put("content", suggestionInput.getText().toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read from preferences each time the headers are built.
                headers.put("Authorization", "Bearer " + AppUtils.getPrefString(SuggestionFragment.this.getActivity(), "token"));

                return headers;
            }
        };

        // Volley timeout of 0 ms with one retry. The CountDownTimer enforces the 10-second limit.
        suggestionRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        suggestionRequest.setTag(requestTag);

        // The queue is created lazily on the first send and reused for later ones.
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(suggestionRequest);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cancelling both keeps onFinish and the response listeners from using the dialog or input
        // after the view is destroyed.
        if(timeoutTimer != null)
            timeoutTimer.cancel();

        cancelRequest();
    }
}
