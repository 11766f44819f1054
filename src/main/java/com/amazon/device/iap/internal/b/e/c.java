/*
 * Handles a version 2.0 get_userId result. It reads userId and marketplace from the result data
 * and stores either a FAILED or a SUCCESSFUL UserDataResponse through the parent's d().a(...). Its
 * boolean return reports which of the two it stored.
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

public final class c extends b {

    private static final String b = "c";

    public c(final e parent) {
        super(parent, "2.0");
    }

    @Override
    protected boolean a(final SuccessResult result) throws RemoteException,
                                                           KiwiException {
        com.amazon.device.iap.internal.util.e.a(b, "onResult: result = " + result);
        final Map<String, Object> data = result.getData();
        com.amazon.device.iap.internal.util.e.a(b, "data: " + data);
        // Both casts throw ClassCastException if the data holds a non-String under these keys;
        // absent keys give null.
        final String userId = (String) data.get("userId");
        final String marketplace = (String) data.get("marketplace");
        final e parent = b();

        // If util d.a is true for either value, a FAILED response is stored under the parent's
        // request id and false is returned, so no partial UserData is built.
        if (com.amazon.device.iap.internal.util.d.a(userId) || com.amazon.device.iap.internal.util.d.a(marketplace)) {
            parent.d().a(
                new UserDataResponseBuilder().setRequestId(parent.c()).setRequestStatus(UserDataResponse.RequestStatus.FAILED)
                    .build());
            return false;
        }

        final UserData userData = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
        final UserDataResponse userDataResponse =
            new UserDataResponseBuilder().setRequestId(parent.c()).setRequestStatus(
                UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(userData).build();
        // The user id is stored under the key userId before the response itself is handed to the
        // same object.
        parent.d().a("userId", userData.getUserId());
        parent.d().a(userDataResponse);
        return true;
    }
}
