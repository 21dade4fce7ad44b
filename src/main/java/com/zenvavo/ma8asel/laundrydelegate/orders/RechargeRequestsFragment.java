/*
 * Builds a two-page screen of recharge requests. The page for new requests and the page for
 * accepted ones are each a RequestListFragment, told its list through a "type" argument.
 * onCreateView binds the views, creates the pager adapter and attaches the tab listener. It then
 * calls setupTabs, which fills the adapter, links the tabs to the pager and styles the tab titles.
 * Reselecting a tab that is already selected scrolls that page's list back to the top.
 */
package com.zenvavo.ma8asel.laundrydelegate.orders;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.adapters.FragmentsPagerAdapter;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class RechargeRequestsFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentsPagerAdapter pagerAdapter;
    private Typeface typeface;

    /**
     * Both pages are kept so the reselect listener can reach their lists directly.
     */
    private RequestListFragment newRequestsFragment, acceptedRequestsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recharge_request, container, false);

        bindViews(v);

        // The pages are nested fragments, so they belong to this fragment's child manager rather
        // than the activity's.
        pagerAdapter = new FragmentsPagerAdapter(getChildFragmentManager(), 2);
        // With two pages, a limit of 2 keeps both alive offscreen, so neither list is rebuilt when
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        setupTabListener();
        loadTypeface();
        // Must run after pagerAdapter exists and after the typeface is loaded, because it fills
        // that adapter and applies that typeface.
        setupTabs();

        return v;
    }

    private void bindViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout);
        typeface = AppUtils.loadTypeface(getActivity(), 0);
    }

    private void loadTypeface() {
        typeface = AppUtils.loadTypeface(getActivity(), 0);
    }

    private void setupTabs() {

        // Each page gets its own Bundle, so the second "type" value cannot overwrite the first
        // page's arguments.
        Bundle args = new Bundle();
        newRequestsFragment = new RequestListFragment();

        args.putString("type", "new");
        newRequestsFragment.setArguments(args);
        pagerAdapter.addFragment(newRequestsFragment, getActivity().getResources().getString(R.string.new_requests));

        args = new Bundle();
        acceptedRequestsFragment = new RequestListFragment();

        args.putString("type", "accepted");
        acceptedRequestsFragment.setArguments(args);
        pagerAdapter.addFragment(acceptedRequestsFragment, getActivity().getResources().getString(R.string.accepted));

        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per page, titled from the adapter, so the typeface can only be applied
        // after this call.
        tabLayout.setupWithViewPager(viewPager);

        AppUtils.applyTabTypeface(tabLayout, typeface);
    }

    // Reselecting a tab scrolls its list back to the top.
    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Positions follow the addFragment order: 0 is the new-requests page and 1 is the
                // accepted page. requestsList is null until that page's view has been created.
                switch (tab.getPosition()) {
                    case 0:
                        if(newRequestsFragment.requestsList != null)
                            newRequestsFragment.requestsList.smoothScrollToPosition(0);
                        break;
                    case 1:
                        if(acceptedRequestsFragment.requestsList != null)
                            acceptedRequestsFragment.requestsList.smoothScrollToPosition(0);
                        break;
                }
            }
        });
    }
}
