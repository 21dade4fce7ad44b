package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertThrows;

import com.google.android.gms.c.da;
import com.google.firebase.a.a;

import org.junit.Test;

/* com.google.firebase.a.a: the analytics wrapper over the measurement service */
public class AnalyticsWrapperTest {

    @Test
    public void refusesNullDelegate() {
        assertThrows(NullPointerException.class, () -> new a(null));
        new a(new da());
    }
}
