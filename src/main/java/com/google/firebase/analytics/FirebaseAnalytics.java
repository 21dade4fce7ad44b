/*
 * Holds a single delegate object, which must not be null. The constructor rejects null through
 * Preconditions.checkNotNull and then keeps the delegate in a final field.
 */
package com.google.firebase.analytics;

import com.google.android.gms.c.da;
import com.google.android.gms.common.internal.Preconditions;

public final class FirebaseAnalytics {
    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }

    /**
     * Set once in the constructor; never reassigned afterwards.
     */
    private final da delegate;

    public FirebaseAnalytics(da delegate) {
        // A null argument throws NullPointerException here, so no instance can exist without a
        // delegate.
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }
}
