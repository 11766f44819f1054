/*
 * Version 2.0 command that sends receiptDelivered and, just before delegating to a_(), adds
 * notifyListenerSucceeded from the parent's stored notifyListenerResult.
 */
package com.amazon.device.iap.internal.b.f;

import com.amazon.device.iap.internal.b.e;

public final class c extends a {

    public c(final e parent, final boolean receiptDelivered) {
        super(parent, "2.0");
        a("receiptDelivered", Boolean.valueOf(receiptDelivered));
    }

    @Override
    public void a_() {
        final Object notifyListenerResult = b().d().a("notifyListenerResult");

        // Only Boolean.TRUE counts; null or any other value records false.
        if (notifyListenerResult != null && Boolean.TRUE.equals(notifyListenerResult)) {
            a("notifyListenerSucceeded", Boolean.valueOf(true));
        } else {
            a("notifyListenerSucceeded", Boolean.valueOf(false));
        }

        super.a_();
    }
}
