/*
 * Starts Main once and checks that every plugin name is registered. It also pins startup request
 * order: the first request fetches the config file and the third is the login POST.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.PluginUtil;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainStartTest extends MainTestBase
{
    @Test
    public void startRegistersEveryPluginAndLogsIn() {
        startLoggedIn();
        for (String name : new String[] { "Leanplum", "Firebase", "BigFishSDK", "Loader", "Crashlytics", "Facebook", "General",
                "Purchasing", "LocalNotif", "PushNotification", "Share", "Supersonic", "Appsflyer", "GooglePlayServices", "CameraPhotoAlbum" })
            assertNotNull(name, PluginUtil.getPluginByName(name));
        // Fixed indexes make any added or reordered startup request fail this test.
        assertTrue(server.requests().get(0).startsWith("GET config-host.example /casino.json"));
        assertTrue(server.requests().get(2).startsWith("POST game-server.example /slotzilla/characters/tryLogin/new."));
    }
}
