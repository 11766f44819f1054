/*
 * Static helper that checks and requests runtime permissions. When permissionHandler is set, every
 * check and request is passed to it. Otherwise checks use ActivityCompat and ContextCompat, and a
 * request can first show a rationale dialog before it launches RaveUniversalActivity as a proxy,
 * carrying the permission and a request code. The callback waits in a static map under that code
 * until onRequestPermissionsResult is called with the same code, which removes it and calls it.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveUniversalActivity;

import java.util.HashMap;

public class RavePermissionManager {
    
    public interface PermissionRequestCallback {
        public void onRequestCompleted(String[] permissions, int[] grantResults);
    }
    
    public interface PermissionHandler {
        public boolean shouldShowRequestPermissionRationale(Activity activity, String permission);
        public boolean checkPermission(Context context, String permission);
        public void requestPermission(Activity activity, String permission, PermissionRequestCallback callback);
        public void requestPermission(Activity activity, String permission, String rationale, PermissionRequestCallback callback);
    }
    
    /**
     * The next request code to hand out; requestPermission keeps the codes it uses between 0 and
     * MAX_REQ_CODE.
     */
    private static int reqCode;
    private static final int MAX_REQ_CODE = 255;
    
    /**
     * Setting this sends all later calls to the handler instead of the built-in flow; callbacks
     * already waiting in callbackMap stay there.
     */
    public static PermissionHandler permissionHandler;

    /**
     * An entry is removed only when a result arrives with its code.
     */
    private static HashMap<Integer, PermissionRequestCallback> callbackMap = new HashMap<>();

    // Checks if a require permission was denied for the first time
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (permissionHandler != null) {
            return permissionHandler.shouldShowRequestPermissionRationale(activity, permission);
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    
    // Check if a permission was granted
    public static boolean checkPermission(Context context, String permission) {
        if (permissionHandler != null) {
            return permissionHandler.checkPermission(context, permission);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    // Request a permission, first showing the rationale dialog if one is given and needed
    public static void requestPermission(final Activity activity, final String permission, String rationale, final PermissionRequestCallback callback) {
        if (permissionHandler != null) {
            permissionHandler.requestPermission(activity, permission, rationale, callback);
            return;
        }
        // The dialog appears only when rationale text is given and the system reports that a
        // rationale should be shown; the rationale and the "Ok" and "Cancel" labels are looked up
        // as keys through RaveAssetsContext.
        if (rationale != null && shouldShowRequestPermissionRationale(activity, permission)) {
            CharSequence message = RaveAssetsContext.getInstance().getString(activity, rationale);
            CharSequence ok = RaveAssetsContext.getInstance().getString(activity, "Ok");
            CharSequence cancel = RaveAssetsContext.getInstance().getString(activity, "Cancel");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK goes on to the plain request and does not check the rationale
                            // again.
                            requestPermission(activity, permission, callback);
                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                // Cancel reports a denial for the one permission without asking
                                // the system.
                                callback.onRequestCompleted(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            requestPermission(activity, permission, callback);
        }
    }
    
    public static void requestPermission(Activity activity, String permission, PermissionRequestCallback callback) {
        if (permissionHandler != null) {
            permissionHandler.requestPermission(activity, permission, callback);
            return;
        }
        // Example: with reqCode at 255, code 255 is used and reqCode becomes 256; on the next call
        // 256 is above the limit, so code 0 is used and reqCode is set to 1.
        int requestCode = reqCode++;
        if (requestCode > MAX_REQ_CODE) {
            requestCode = 0;
            reqCode = 1;
        }
        // A null callback is stored too, so the matching result is just dropped.
        callbackMap.put(requestCode, callback);

        Intent intent = new Intent(activity, RaveUniversalActivity.class);
        // The extras carry the proxy flag, the permission and the code; that same code must later
        // reach onRequestPermissionsResult for the callback to run.
        intent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        intent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest", permission);
        intent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode );
        activity.startActivity(intent);

    }
    
    public static void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Removing before calling means each callback runs at most once, and an unknown code does
        // nothing.
        PermissionRequestCallback callback = callbackMap.remove(code);
        if (callback != null) {
            callback.onRequestCompleted(permissions, grantResults);
        }
    }
}
