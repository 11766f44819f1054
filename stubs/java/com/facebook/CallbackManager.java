package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager (the vendor SDK can't be had here): login and
 * game-request outcomes come back as activity results, which the activity hands to
 * onActivityResult here; each is answered to the callback registered for its request code.
 */
public final class CallbackManager
{
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xface + 1;
    /** Present in a result's data when the flow ended in an error; holds the error's message. */
    public static final String EXTRA_ERROR = "standin.facebook.error";

    private static boolean cancelNext;
    private static String failNext;

    /** Answers the result of one request code. */
    public interface ResultHandler
    {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory
    {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    private CallbackManager() {}

    /** A later handler for the same code replaces the earlier one; null removes it. */
    public void register(int requestCode, ResultHandler handler) {
        if (handler == null) {
            handlers.remove(requestCode);
        } else {
            handlers.put(requestCode, handler);
        }
    }

    /** False when nothing is registered for the request code (the result is not Facebook's). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    /** Test hook (no main code calls it): the next login or game request ends cancelled. */
    public static synchronized void cancelNextResultForTest() {
        cancelNext = true;
    }

    /** Test hook (no main code calls it): the next login or game request ends with this error. */
    public static synchronized void failNextResultForTest(String message) {
        failNext = message;
    }

    /**
     * There is no Facebook screen here, so the outcome goes straight to the activity's own
     * onActivityResult on the main thread, as it would when that screen finishes.
     */
    public static void postActivityResult(final Activity activity, final int requestCode, int resultCode,
                                          final Intent data) {
        synchronized (CallbackManager.class) {
            if (cancelNext) {
                resultCode = Activity.RESULT_CANCELED;
            } else if (failNext != null) {
                data.putExtra(EXTRA_ERROR, failNext);
            }
            cancelNext = false;
            failNext = null;
        }
        final int code = resultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, code, data);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
