package com.zenvavo.ma8asel.laundrydelegate.orders;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.b.m;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.FragmentsPagerAdapter;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class RechargeRequestsFragment extends m {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentsPagerAdapter pagerAdapter;
    private Typeface typeface;

    private RequestListFragment newRequestsFragment, acceptedRequestsFragment;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recharge_request, container, false);

        bindViews(v);

        pagerAdapter = new FragmentsPagerAdapter(h().e(), 2);
        viewPager.setOffscreenPageLimit(2);

        setupTabListener();
        loadTypeface();
        setupTabs();

        return v;
    }

    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        typeface = AppUtils.loadTypeface(h(), 0);
    }

    private void loadTypeface() {
        typeface = AppUtils.loadTypeface(h(), 0);
    }

    private void setupTabs() {

        Bundle args = new Bundle();
        newRequestsFragment = new RequestListFragment();

        args.putString("type", "new");
        newRequestsFragment.g(args);
        pagerAdapter.a(newRequestsFragment, h().getResources().getString(R.string.new_requests));

        args = new Bundle();
        acceptedRequestsFragment = new RequestListFragment();

        args.putString("type", "accepted");
        acceptedRequestsFragment.g(args);
        pagerAdapter.a(acceptedRequestsFragment, h().getResources().getString(R.string.accepted));

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        AppUtils.applyTabTypeface(tabLayout, typeface);
    }

    // Reselecting a tab scrolls its list back to the top.
    private void setupTabListener() {
        tabLayout.a(new TabLayout.b() {
            @Override
            public void a(TabLayout.e tab) {

            }

            @Override
            public void b(TabLayout.e tab) {

            }

            @Override
            public void c(TabLayout.e tab) {
                switch (tab.c()) {
                    case 0:
                        if(newRequestsFragment.requestsList != null)
                            newRequestsFragment.requestsList.c(0);
                        break;
                    case 1:
                        if(acceptedRequestsFragment.requestsList != null)
                            acceptedRequestsFragment.requestsList.c(0);
                        break;
                }
            }
        });
    }
}
