/*
 * Checks that the update button starts nothing and leaves UpdateActivity open while the shadowed
 * ConnectivityManager has no active network, and that once the network is back it launches an
 * ACTION_VIEW of the app's own Play Store listing and finishes.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zenvavo.ma8asel.laundrydelegate.activities.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateActivityTest extends AppTest {

    @Test
    public void buttonOpensStoreListingAndCloses() {
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before it is cleared, so the second click runs with the original network restored.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // offline the button does nothing
        shadowOf(connectivity).setActiveNetworkInfo(null);
        update.findViewById(R.id.update).performClick();
        // getNextStartedActivity removes what it returns, so null proves the offline click started
        // nothing and the intent read later comes from the second click.
        assertNull(TestSupport.nextStarted());
        assertFalse(update.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        update.findViewById(R.id.update).performClick();
        Intent store = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri listing = store.getData();
        assertEquals("play.google.com", listing.getHost());
        assertEquals("/store/apps/details", listing.getPath());
        assertEquals(app().getPackageName(), listing.getQueryParameter("id"));
        assertTrue(update.isFinishing());
    }
}
