// Stand-in for the measurement service held by the analytics wrapper
// com.google.firebase.analytics.FirebaseAnalytics; it does nothing.
package com.google.android.gms.c;

public class da {

    public da() {
    }
}
