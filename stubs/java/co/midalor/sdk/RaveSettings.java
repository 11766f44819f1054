package co.midalor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the co.midalor SDK's RaveSettings (the SDK is not in this build): the SDK's
 * settings by key. Nothing configures them here, so each reads its default: Facebook read
 * permissions "public_profile", no Facebook application id and no scene server host.
 */
public final class RaveSettings
{
    private static final Map<String, String> settings = new HashMap<>();

    private RaveSettings() {}

    public static final class General
    {
        public static final String SceneServerHost = "RaveSettings.General.SceneServerHost";
    }

    public static final class Facebook
    {
        public static final String ApplicationId = "RaveSettings.Facebook.ApplicationId";
        public static final String ReadPermissions = "RaveSettings.Facebook.ReadPermissions";
    }

    static {
        settings.put(Facebook.ReadPermissions, "public_profile");
    }

    /** null when the setting has no value. */
    public static String get(String key) {
        return settings.get(key);
    }
}
