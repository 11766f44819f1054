/*
 * Version 1.0 command that adds the given requestId to its command data.
 */
package com.amazon.device.iap.internal.b.f;

import com.amazon.device.iap.internal.b.e;

public final class b extends a {

    public b(final e parent, final String requestId) {
        super(parent, "1.0");
        getCommandData().put("requestId", requestId);
    }

}
