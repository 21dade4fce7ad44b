// Stand-in for the null check used by the analytics wrapper com.google.firebase.a.a.
package com.google.android.gms.common.internal;

public final class c {

    private c() {
    }

    /** Returns the reference, or throws NullPointerException if it is null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
