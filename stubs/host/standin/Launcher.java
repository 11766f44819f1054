package standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldevik.acecasino.Main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the host's part and no more. Starts the stand-in server, launches Main
 * as Android would (-Ddata=<uri>, -Dextras=<json>), lets it log in, then plays the engine's script
 * side from the session file (-Dsession), printing every result and every call that the program
 * made to the engine and to the SDK stand-ins. Session lines:
 *   action <Plugin> <action> <json>      function <Plugin> <function> <json>
 *   stored get <key>                     stored set <key> <value>
 *   back                                 intent <extras json> [data uri]
 *   result <resultCode> [extras json]    open <activity class>
 *   wait <ms>                            # comment
 */
@RunWith(HostRunner.class)
public class Launcher
{
    private ActivityController<Main> controller;
    private int callbacks = 0;

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        try {
            Intent launch = intent(System.getProperty("extras", "{}"), System.getProperty("data", ""));
            launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the device has been up a while
            controller = Robolectric.buildActivity(Main.class, launch).setup();
            System.out.println("> launch Main" + (Main.isAdminBuild() ? " (admin build)" : ""));
            if (Main.isAdminBuild()) {
                Cocos2dxScripts.settle(200);
                Intent admin = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                Activity screen = Robolectric.buildActivity(Class.forName(admin.getComponent().getClassName()).asSubclass(Activity.class), admin).setup().get();
                System.out.println("> admin screen: Start");
                clickButton(screen, "Start");
                shadowOf(controller.get()).receiveResult(admin, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
            System.out.println(Cocos2dxScripts.until("runScript ", 60000) ? "  logged in" : "  no login within 60 s");
            print();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    run(line.split(" ", 4), line);
                } catch (RuntimeException e) {
                    System.out.println("  threw " + e + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
                }
                print();
            }
        } finally {
            server.stop();
        }
    }

    private void run(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "action":
                Cocos2dxScripts.action(words[1], words[2], words.length > 3 ? words[3] : "null", "cb" + ++callbacks);
                break;
            case "function":
                System.out.println("  = " + Cocos2dxScripts.function(words[1], words[2], words.length > 3 ? words[3] : "null"));
                break;
            case "stored":
                if (words[1].equals("get")) System.out.println("  = " + Cocos2dxScripts.storedGet(words[2]));
                else Cocos2dxScripts.storedSet(words[2], words.length > 3 ? words[3] : "");
                break;
            case "back":
                controller.get().onBackPressed();
                break;
            case "intent":
                String[] parts = line.substring("intent ".length()).trim().split(" (?=[^ ]*$)");
                boolean hasUri = parts.length > 1 && !parts[1].endsWith("}");
                controller.newIntent(intent(hasUri ? parts[0] : line.substring(7), hasUri ? parts[1] : ""));
                break;
            case "result":
                Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                String[] result = line.split(" ", 3);
                String extras = result.length > 2 ? result[2] : "{}";
                shadowOf(controller.get()).receiveResult(started, Integer.parseInt(words[1]), intent(extras, ""));
                break;
            case "open":
                Activity opened = Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class)).setup().get();
                System.out.println("  shown: " + opened.getClass().getName() + (opened.isFinishing() ? " (finished)" : ""));
                break;
            case "wait":
                Cocos2dxScripts.settle(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("  unknown session line");
        }
    }

    private static Intent intent(String extrasJson, String data) throws Exception {
        Intent intent = new Intent();
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        JSONObject extras = new JSONObject(extrasJson);
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, extras.get(key).toString());
        }
        return intent.putExtras(bundle);
    }

    private static void clickButton(Activity screen, String text) {
        android.view.View root = screen.getWindow().getDecorView();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Lets the program work for a moment, then prints what it sent to the engine and the SDKs. */
    private static void print() {
        Cocos2dxScripts.settle(300);
        for (String call : Cocos2dxEngine.take()) System.out.println("  engine: " + call);
        for (String call : Calls.take()) System.out.println("  sdk: " + call);
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toastsShown) System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        toastsShown = org.robolectric.shadows.ShadowToast.shownToastCount();
    }

    private static int toastsShown = 0;
}
