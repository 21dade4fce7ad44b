/*
 * Shows a static about-the-app text screen. onCreateView inflates the layout, binds six text views
 * and sets on all of them the typeface that AppUtils.loadTypeface returns for index 0.
 */
package com.zenvavo.ma8asel.laundrydelegate.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class AboutAppFragment extends Fragment {
    private TextView textOne, textTwo, textThree, textFour, textFive, textSix;

    /**
     * Needs the host activity to load the typeface and the fields from bindViews. Both calls apply
     * the same typeface, split into odd- and even-numbered views.
     */
    private void applyTypeface() {
        Typeface typeface = AppUtils.loadTypeface(getActivity(), 0);

        AppUtils.applyTextViewsTypeface(new TextView[]{textOne, textThree, textFive}, typeface);
        AppUtils.applyTextViewsTypeface(new TextView[]{textTwo, textFour, textSix}, typeface);
    }

    /**
     * Each id h1 to h6 maps in order to textOne through textSix.
     */
    private void bindViews(View view) {
        textOne = (TextView) view.findViewById(R.id.h1);
        textTwo = (TextView) view.findViewById(R.id.h2);
        textThree = (TextView) view.findViewById(R.id.h3);
        textFour = (TextView) view.findViewById(R.id.h4);
        textFive = (TextView) view.findViewById(R.id.h5);
        textSix = (TextView) view.findViewById(R.id.h6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutApp = inflater.inflate(R.layout.fragment_about_app, container, false);

        // Views are bound and styled only when getActivity() is non-null. Otherwise the layout is returned
        // unstyled and the fields stay null.
        if (getActivity() != null) {
            bindViews(aboutApp);
            applyTypeface();
        }

        return aboutApp;
    }
}
