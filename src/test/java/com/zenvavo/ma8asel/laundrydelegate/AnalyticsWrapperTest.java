/*
 * Checks that FirebaseAnalytics rejects a null delegate with NullPointerException and accepts a
 * non-null one.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertThrows;

import com.google.android.gms.c.da;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

/* FirebaseAnalytics: the analytics wrapper over the measurement service */
public class AnalyticsWrapperTest {

    @Test
    public void refusesNullDelegate() {
        assertThrows(NullPointerException.class, () -> new FirebaseAnalytics(null));
        // Succeeds only if a non-null delegate does not throw.
        new FirebaseAnalytics(new da());
    }
}
