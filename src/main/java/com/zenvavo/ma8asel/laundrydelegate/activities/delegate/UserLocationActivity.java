/*
 * Shows one user's position on a map as a titled marker, with the camera centered on it. onCreate
 * reads the User from the launching Intent and then asks the map fragment for its map. The map
 * arrives later through onMapReady, which reads the user field that onCreate set, so that field
 * has to be filled before getMapAsync is called.
 */
package com.zenvavo.ma8asel.laundrydelegate.activities.delegate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.models.User;

/**
 * Shows a customer's position on a map. Requires a "user" Parcelable in the launching Intent.
 */
public class UserLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar has just installed the toolbar, but the null check still guards the
        // up-arrow setup.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If the Intent has no extras, getExtras() returns null and this line throws. If the
        // "user" key is missing, user stays null and onMapReady fails when it reads lat.
        user = getIntent().getExtras().getParcelable("user");
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs after onCreate because the map fragment calls back only once its map is ready.
        LatLng location = new LatLng(user.lat, user.lng);
        googleMap.addMarker(new MarkerOptions().position(location).title(user.name));
        // The camera jumps straight to the marker at zoom 15, with no animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any item other than home goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
