/*
 * Shows the page at ApiUrls.aboutUrl in a WebView with JavaScript on, or a no-internet hint when
 * offline. onCreateView binds the views and then either loads the page or hides the WebView and
 * shows the hint. Tapping the hint loads the page once a connection is available. The typeface is
 * applied only to the hint's two titles on the offline path.
 */
package com.zenvavo.ma8asel.laundrydelegate.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class AboutCompanyFragment extends Fragment {
    LinearLayout hintsLayout;
    TextView titleOne, titleTwo;

    WebView webView;
    private ProgressBar progressBar;

    Typeface typeface;

    private void setupListeners() {
        // A tap while still offline does nothing and leaves the hint in place. Once online, the
        // hint is swapped for the WebView before the load starts.
        hintsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    hintsLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(ApiUrls.aboutUrl);
                }
            }
        });
    }

    private void bindViews(View aboutCompany) {
        webView = (WebView) aboutCompany.findViewById(R.id.aboutCompany);
        // JavaScript is enabled before any loadUrl, so the loaded page's scripts run from the
        // first load.
        webView.getSettings().setJavaScriptEnabled(true);

        titleOne = (TextView) aboutCompany.findViewById(R.id.t_1);
        titleTwo = (TextView) aboutCompany.findViewById(R.id.t_2);
        hintsLayout = (LinearLayout) aboutCompany.findViewById(R.id.hintsLayout);
        progressBar = (ProgressBar) aboutCompany.findViewById(R.id.p);

        typeface = AppUtils.loadTypeface(getActivity(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutCompany = inflater.inflate(R.layout.fragment_about_company, container, false);

        bindViews(aboutCompany);

        if (AppUtils.isNetworkAvailable(getActivity())) {
            webView.loadUrl(ApiUrls.aboutUrl);
        } else {
            // The titles are styled only here because they appear only in the offline hint.
            AppUtils.applyTextViewsTypeface(new TextView[]{titleOne, titleTwo}, typeface);

            webView.setVisibility(View.GONE);
            // null is passed for the list argument because this screen has no list view.
            AppUtils.showNoInternet(getActivity(), null, progressBar, hintsLayout, titleOne);
        }

        setupListeners();

        return aboutCompany;
    }
}
