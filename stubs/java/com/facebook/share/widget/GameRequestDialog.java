package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's GameRequestDialog (the vendor SDK can't be had here): showing a
 * request sends it at once to the recipients the content names, with a new request id; the outcome
 * comes back as an activity result that the activity routes through its CallbackManager.
 */
public class GameRequestDialog
{
    private static final String EXTRA_REQUEST_ID = "standin.facebook.requestId";
    private static final String EXTRA_RECIPIENTS = "standin.facebook.recipients";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.register(CallbackManager.GAME_REQUEST_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data.getStringExtra(CallbackManager.EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(CallbackManager.EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST_ID),
                            data.getStringArrayListExtra(EXTRA_RECIPIENTS)));
                }
            }
        });
    }

    public boolean canShow(GameRequestContent content) {
        return content != null;
    }

    /**
     * Shows no dialog. It records the call and at once posts a RESULT_OK activity result with a
     * random non-negative request id and a copy of the recipients, or an empty list when there are
     * none. The SDK shows the request dialog and reports what the user did.
     */
    public void show(GameRequestContent content) {
        standin.Calls.record("GameRequestDialog.show title=" + content.getTitle() + " message=" + content.getMessage()
                + " recipients=" + content.getRecipients() + " suggestions=" + content.getSuggestions());
        Intent data = new Intent();
        data.putExtra(EXTRA_REQUEST_ID, Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE));
        data.putStringArrayListExtra(EXTRA_RECIPIENTS, content.getRecipients() == null
                ? new ArrayList<String>() : new ArrayList<>(content.getRecipients()));
        CallbackManager.postActivityResult(activity, CallbackManager.GAME_REQUEST_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    public static final class Result
    {
        private final String requestId;
        private final List<String> requestRecipients;

        private Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
