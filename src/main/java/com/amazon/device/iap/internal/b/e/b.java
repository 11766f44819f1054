/*
 * Base of the get_userId commands; each subclass supplies its version string and shares the null
 * constant a.
 */
package com.amazon.device.iap.internal.b.e;

import com.amazon.device.iap.internal.b.e;
import com.amazon.device.iap.internal.b.i;

abstract class b extends i {

    protected static final String a = null;

    public b(final e parent,
             final String version) {
        super(parent, "get_userId", version);
    }
}
