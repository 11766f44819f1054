package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's AppLinkData (the vendor SDK can't be had here): there is no
 * install referral here, so a fetch answers null unless a test has set a deferred link.
 */
public class AppLinkData
{
    private static volatile Uri deferredLink;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler
    {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** Answers on the main thread: the link set by setDeferredAppLinkForTest, else null. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        standin.Calls.record("AppLinkData.fetchDeferredAppLinkData");
        final Uri link = deferredLink;
        // Answered on the main thread here, while the Facebook SDK calls the handler from its
        // background executor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link));
            }
        });
    }

    /** Test hook (no main code calls it): the deferred link later fetches answer; null for none. */
    public static void setDeferredAppLinkForTest(Uri link) {
        deferredLink = link;
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
