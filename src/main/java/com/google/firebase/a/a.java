package com.google.firebase.a;

import com.google.android.gms.c.da;

public final class a {
    public static class c {
    }

    public static class b {
    }

    public static class a_2 {
    }

    /**
     * Set once in the constructor; never reassigned afterwards.
     */
    private final da a;

    public a(da delegate) {
        com.google.android.gms.common.internal.c.a(delegate);
        this.a = delegate;
    }
}
