/*
 * Holds the delegate on a screen asking for an update. The back key is ignored, and the only way
 * forward is the button, which opens the app's Google Play listing and finishes this screen when a
 * network is available.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.util.AppUtils;

public class UpdateActivity extends AppCompatActivity {

    private TextView messageView;
    private Button updateButton;

    /**
     * Swallowing back means the back key cannot dismiss this screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    private void findViews() {
        updateButton = (Button) findViewById(R.id.update);
        messageView = (TextView) findViewById(R.id.h);
    }

    private void setupUpdateClick() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the click does nothing and the screen stays open.
                if (AppUtils.isNetworkAvailable(UpdateActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zenvavo.ma8asel.laundrydelegate"));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void applyTypeface() {
        Typeface typeface = AppUtils.loadTypeface(this, 0);
        messageView.setTypeface(typeface);
        updateButton.setTypeface(typeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // The views must be found before the typeface and click listener are applied to them.
        findViews();
        applyTypeface();
        setupUpdateClick();
    }
}
