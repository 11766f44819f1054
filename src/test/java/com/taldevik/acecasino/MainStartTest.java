package com.taldevik.acecasino;

import com.telvator.cobra.PluginUtil;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest
{
    @Test
    public void startLogsInAndRunsMainJs() throws Exception {
        GameServer server = new GameServer();
        try {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            assertTrue(Cocos2dxScripts.until("runScript ", 30000));
            System.out.println(Cocos2dxEngine.calls());
            System.out.println(server.requests());
            System.out.println(standin.Calls.all());
        } finally {
            server.stop();
        }
    }
}
