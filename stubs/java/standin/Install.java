package standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Supplier;

/**
 * What the SDK stand-ins keep per install: an id (user, token, device id) made on first use and
 * kept in the app's preferences from then on.
 */
public final class Install
{
    private Install() {}

    public static synchronized String id(Context context, String file, String key, Supplier<String> make) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = make.get();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
