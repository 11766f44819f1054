package co.midalor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.midalor.sdk.internal.RavePermissionManager;

/**
 * Stand-in for the co.midalor SDK's RaveUniversalActivity (the SDK is not in this build): as the
 * proxy RavePermissionManager starts, it asks the system for the permission named in its intent
 * and hands the answer back to RavePermissionManager under the intent's request code.
 */
public class RaveUniversalActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", false)) {
            finish();
            return;
        }
        String permission = intent.getStringExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest");
        int requestCode = intent.getIntExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", 0);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RavePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
