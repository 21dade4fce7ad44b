// Stand-in for the measurement service held by the analytics wrapper com.google.firebase.a.a;
// it does nothing.
package com.google.android.gms.c;

public class da {

    public da() {
    }
}
