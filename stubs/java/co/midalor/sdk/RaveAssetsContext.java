package co.midalor.sdk;

import android.content.Context;

/**
 * Stand-in for the co.midalor SDK's RaveAssetsContext (the SDK is not in this build): a text by
 * key is the app's string resource of that name, or the key itself when there is none.
 */
public final class RaveAssetsContext
{
    private static final RaveAssetsContext instance = new RaveAssetsContext();

    private RaveAssetsContext() {}

    public static RaveAssetsContext getInstance() {
        return instance;
    }

    public CharSequence getString(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getText(id) : key;
    }
}
