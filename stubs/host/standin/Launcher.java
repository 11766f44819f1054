package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taldevik.acecasino.Main;

import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays the host's part and the device's, no more. Starts the stand-in server,
 * launches Main as Android would (-Ddata=<uri>, -Dextras=<json>; the device's ANDROID_ID is
 * -DandroidId=<16 hex digits> or a new one each run), lets it log in, then plays the engine's script
 * side from the session file (-Dsession), printing every result and every call that the program
 * made to the engine, the SDK stand-ins and the server, and the dialogs, toasts and notifications
 * shown. After each line the device runs the services the program started, shows the app's screen
 * that Main started for a result and hands its result back when it finishes. Session lines
 * ($FILES stands for the app's files directory):
 *   action <Plugin> <action> <json>      function <Plugin> <function> <json>
 *   stored get <key>                     stored set <key> <value>
 *   back                                 intent <extras json> [data uri]
 *   result <resultCode> [extras json]    open <activity class>
 *   tap <text>                           server down|up|reply [text]
 *   permission grant|deny                picture <image file>
 *   push <data json>                     notification
 *   trim <level>                         wait <ms>
 *   # comment
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    private Application app;
    private ActivityController<Main> controller;
    private GameServer server;
    private int callbacks = 0, requestsShown = 0, toastsShown = 0;
    private Activity screen; // the app's screen that Main started for a result, while it shows
    private Intent screenRequest;
    private Dialog dialogShown;
    private Notification posted;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new GameServer();
        try {
            String androidId = System.getProperty("androidId", String.format("%016x", new SecureRandom().nextLong()));
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            ResolveInfo camera = new ResolveInfo(); // the device's camera app
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            Intent launch = intent(System.getProperty("extras"), System.getProperty("data", ""));
            launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the device has been up a while
            controller = Robolectric.buildActivity(Main.class, launch).setup();
            System.out.println("> launch Main" + (Main.isAdminBuild() ? " (admin build)" : "") + ", ANDROID_ID " + androidId);
            if (Main.isAdminBuild()) {
                Cocos2dxScripts.settle(200);
                device();
                System.out.println("> admin screen: Start");
                tap("Start");
                device();
            }
            System.out.println(Cocos2dxScripts.until("runScript ", 60000) ? "  logged in" : "  no login within 60 s");
            print();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                line = line.replace("$FILES", app.getFilesDir().getPath());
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
                controller.newIntent(intent(hasUri ? parts[0] : line.substring("intent ".length()), hasUri ? parts[1] : ""));
                break;
            case "result":
                Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                String[] result = line.split(" ", 3);
                shadowOf(controller.get()).receiveResult(started, Integer.parseInt(words[1]), intent(result.length > 2 ? result[2] : null, ""));
                break;
            case "open":
                Activity opened = Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class)).setup().get();
                System.out.println("  shown: " + opened.getClass().getName() + (opened.isFinishing() ? " (finished)" : ""));
                break;
            case "tap":
                tap(line.substring("tap ".length()));
                break;
            case "server":
                if (words[1].equals("down")) server.stop();
                else if (words[1].equals("up")) { server = new GameServer(); requestsShown = 0; }
                else server.setLoginReply(words.length > 2 ? line.substring("server reply ".length()) : null);
                break;
            case "permission":
                // The permission screen answers as Android's does, to Main.onRequestPermissionsResult.
                Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                boolean grant = words[1].equals("grant");
                if (grant) shadowOf(app).grantPermissions(names);
                int[] answers = new int[names.length];
                Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
                break;
            case "picture":
                // The camera app writes the picture where it is asked to; the photo picker answers its Uri.
                Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
                File picture = new File(line.substring("picture ".length())).getAbsoluteFile();
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) try (OutputStream out = app.getContentResolver().openOutputStream(output)) { Files.copy(picture.toPath(), out); }
                shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(picture)));
                break;
            case "push":
                app.startService(intent(line.substring("push ".length()), "").setAction("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()));
                break;
            case "notification":
                controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
                break;
            case "trim":
                app.onTrimMemory(Integer.parseInt(words[1]));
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
        if (extrasJson == null) return intent;
        JSONObject extras = new JSONObject(extrasJson);
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, extras.get(key).toString());
        }
        return intent.putExtras(bundle);
    }

    /** Taps the first view showing text in the top window: the dialog, else the app's screen, else Main. */
    private void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : (screen != null ? screen : controller.get()).getWindow()).getDecorView();
        if (!tap(window, text)) System.out.println("  nothing shows " + text);
    }

    private static boolean tap(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) { list.performItemClick(null, i, list.getItemIdAtPosition(i)); return true; }
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) { view.performClick(); return true; }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * The device's part after a line: runs the services the program started, shows the app's screen
     * that Main started for a result, and hands the result of a finished one back to Main.
     */
    private boolean device() throws Exception {
        boolean acted = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; acted = true) {
            ResolveInfo info = app.getPackageManager().resolveService(started, 0);
            if (info == null) { System.out.println("  no service for " + started); continue; }
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), started).create().startCommand(0, 1);
            for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Cocos2dxScripts.settle(20);
            if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
        }
        ShadowActivity main = shadowOf(controller.get());
        ShadowActivity.IntentForResult next = main.peekNextStartedActivityForResult();
        if (screen == null && next != null && next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
            screenRequest = main.getNextStartedActivityForResult().intent;
            screen = Robolectric.buildActivity(Class.forName(screenRequest.getComponent().getClassName()).asSubclass(Activity.class), screenRequest).setup().get();
            System.out.println("  shown: " + screen.getClass().getName());
            acted = true;
        }
        if (screen != null && screen.isFinishing()) {
            System.out.println("  closed: " + screen.getClass().getName() + ", result " + shadowOf(screen).getResultCode());
            main.receiveResult(screenRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            screen = null;
            acted = true;
        }
        return acted;
    }

    /** Lets the program and the device work for a moment, then prints what the program did. */
    private void print() throws Exception {
        Cocos2dxScripts.settle(300);
        if (device()) Cocos2dxScripts.settle(300);
        for (String call : Cocos2dxEngine.take()) System.out.println("  engine: " + call);
        for (String call : Calls.take()) System.out.println("  sdk: " + call);
        List<String> requests = server.requests();
        for (; requestsShown < requests.size(); requestsShown++) System.out.println("  server: " + URLDecoder.decode(requests.get(requestsShown), StandardCharsets.UTF_8));
        if (ShadowToast.shownToastCount() > toastsShown) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) System.out.println("  dialog: " + shadowOf(dialogShown = dialog).getTitle());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        Notification latest = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        if (latest != null && latest != posted) System.out.println("  notification: " + latest.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + latest.extras.getCharSequence(Notification.EXTRA_TEXT));
        posted = latest;
    }
}
