/*
 * Runs a user-data request: the constructor builds command c (version 2.0) and passes a command d
 * (version 1.0) to its b method. Both callbacks then hand d().a(), cast to UserDataResponse, to
 * a(...).
 */
package com.amazon.device.iap.internal.b.e;

import com.amazon.device.iap.internal.b.e;
import com.amazon.device.iap.internal.b.i;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

public final class a extends e {

    public a(final RequestId requestId) {
        super(requestId);

        final i getUserIdV2Command = new c(this);
        getUserIdV2Command.b(new d(this));
        a(getUserIdV2Command);
    }

    @Override
    public void a() {
        a((UserDataResponse)d().a());
    }

    @Override
    public void b() {
        UserDataResponse userDataResponse = (UserDataResponse)d().a();
        // A null value is replaced by a FAILED response tagged with c(), so b() never passes null
        // on.
        if (userDataResponse == null) {
            userDataResponse =
                (new UserDataResponseBuilder()).setRequestId(c()).setRequestStatus(UserDataResponse.RequestStatus.FAILED).build();
        }
        a(userDataResponse);
    }
}
