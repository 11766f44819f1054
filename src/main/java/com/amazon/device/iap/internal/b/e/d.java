/*
 * Handles a version 1.0 get_userId result, which needs only userId. When util d.a rejects the id
 * it stores a FAILED response and returns false; otherwise it stores the id and a SUCCESSFUL
 * response and returns true.
 */
package com.amazon.device.iap.internal.b.e;

import android.os.RemoteException;

import com.amazon.android.framework.exception.KiwiException;
import com.amazon.device.iap.internal.b.e;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.venezia.command.SuccessResult;

import java.util.Map;

public final class d extends b {

    private static final String b = "d";

    public d(final e parent) {
        super(parent, "1.0");
    }

    @Override
    protected boolean a(final SuccessResult result) throws RemoteException, KiwiException {
        com.amazon.device.iap.internal.util.e.a(b, "onSuccessInternal: result = " + result);

        final Map<String, Object> data = result.getData();
        com.amazon.device.iap.internal.util.e.a(b, "data: " + data);

        // No marketplace is read here; a non-String userId value throws ClassCastException.
        final String userId = (String) data.get("userId");
        final e parent = b();

        if (com.amazon.device.iap.internal.util.d.a(userId)) {
            parent.d().a(
                new UserDataResponseBuilder().setRequestId(parent.c()).setRequestStatus(UserDataResponse.RequestStatus.FAILED)
                    .build());
            return false;
        }

        // Marketplace comes from the inherited constant a, which is null, so successful version
        // 1.0 responses carry a null marketplace.
        final UserData userData = new UserDataBuilder().setUserId(userId).setMarketplace(a).build();
        final UserDataResponse userDataResponse =
            new UserDataResponseBuilder().setRequestId(parent.c()).setRequestStatus(
                UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();

        // Same order as the 2.0 command: the userId entry first, then the response.
        parent.d().a("userId", userData.getUserId());
        parent.d().a(userDataResponse);
        return true;
    }
}
