package com.zenvavo.ma8asel.laundrydelegate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvavo.ma8asel.laundrydelegate.activities.ContainerActivity;

/**
 * The home screen (ContainerActivity) opened after a stored login, with its drawer rows at hand;
 * shared by HomeTest, RechargeTest and InfoFragmentsTest.
 */
public abstract class DrawerHostTest extends AppTest {

    protected ContainerActivity home;
    protected String token;

    /* Logs in and opens the home screen as the splash leaves it */
    protected void openHome(String mobile) throws Exception {
        token = login(mobile, "pass1234");
        home = showHome();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_home);
    }

    protected RecyclerView drawerList() {
        return (RecyclerView) home.findViewById(R.id.navItems);
    }

    /* A drawer row (0 is the header), laid out tall enough for all rows */
    protected View row(int position) {
        RecyclerView list = drawerList();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /* Taps a drawer item and lets the fragment it opens start */
    protected Fragment open(int position) {
        row(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return content();
    }
}
