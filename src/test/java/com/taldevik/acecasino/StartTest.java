/*
 * Starts Main against the test game server and checks what happens next: the bundle is unpacked
 * and main.js runs, or the Lost Connection dialog appears when the server, the login or the bundle
 * fails. Retry must clean up the scripts before restarting Cocos and logging in again. Back must
 * be pressed twice within a time window to exit.
 */
package com.taldevik.acecasino;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's start: the bundle, the login, the Lost Connection dialog and Back. */
public class StartTest extends MainTestBase
{
    /**
     * Shown for a missing server and for a refused bundle alike.
     */
    private static final String NO_INTERNET = "Please check your internet connection and then tap 'Retry'!";

    @Test
    public void startUnpacksTheBundleAndRunsMainJs() {
        startLoggedIn();
        File files = main.getFilesDir();
        // main.js runs from SAResources inside the app's files folder, where the bundle was
        // unpacked.
        assertTrue(engineCalls().contains("runScript " + files.getPath() + "/SAResources/main.js"));
        for (String path : new String[] { "SAKitCore.manifest", "SAResources/main.js", "SAResources/Art/LoadingScreens/loadingbg-slots.jpg" })
            assertTrue(path, new File(files, path).isFile());
        ProgressBar bar = find(main.getWindow().getDecorView(), ProgressBar.class);
        assertNotNull("progress bar shown", bar);
        // The progress bar must have advanced past zero.
        assertTrue("progress " + bar.getProgress(), bar.getProgress() > 0);
    }

    @Test
    public void serverDownShowsLostConnectionAndRetryLogsIn() throws Exception {
        server.stop();
        start(null);
        AlertDialog dialog = lostConnection();
        assertEquals(NO_INTERNET, message(dialog));
        // With no server, no script is run at all.
        assertFalse(engineCalls().toString(), engineCalls().stream().anyMatch(c -> c.startsWith("runScript ")));

        server = new GameServer();
        // The neutral button is Retry, and it runs against a freshly started server.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue("main.js run", engineGot("runScript "));
        List<String> calls = engineCalls();
        int cleanup = calls.indexOf("performAction cleanupToHide null"), restart = calls.indexOf("restartCocos");
        // cleanupToHide must reach the scripts before restartCocos.
        assertTrue(calls.toString(), cleanup >= 0 && cleanup < restart);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST game-server.example /slotzilla/characters/tryLogin/new.")));
    }

    @Test
    public void loginAnswerThatIsNotJsonBecomesTheMessage() {
        // A login reply that is not JSON is shown verbatim as the dialog message.
        server.setLoginReply("Down for maintenance");
        start(null);
        assertEquals("Down for maintenance", message(lostConnection()));
    }

    @Test
    public void zipEntryOutsideTheFilesFolderIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The ".." makes this entry resolve outside the files folder.
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("evil".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        server.setBundleZip(bytes.toByteArray());
        start(null);
        assertEquals(NO_INTERNET, message(lostConnection()));
        // Nothing is written to the parent folder, and no login is tried after the refused bundle.
        assertFalse(new File(main.getFilesDir().getParentFile(), "evil.txt").exists());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("/tryLogin/")));
    }

    @Test
    public void secondBackWithinWindowExits() {
        startLoggedIn();
        // Back is ignored once the state is saved, until the activity resumes.
        controller.pause().saveInstanceState(new Bundle());
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(0, ShadowToast.shownToastCount());
        controller.resume();

        // The first Back only shows the exit toast.
        main.onBackPressed();
        assertEquals("Press 'Back' again to exit...", ShadowToast.getTextOfLatestToast());
        // 3600 ms after the previous press is outside the window, so Back shows the toast again
        // instead of exiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3600));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // 3400 ms after the second press is inside the window, so the window is measured from the
        // latest press and lies between 3400 and 3600 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3400));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static AlertDialog lostConnection() {
        // Waits up to 500 rounds of settle(20) for a dialog, then insists its title is Lost
        // Connection.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) Cocos2dxScripts.settle(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("Lost Connection shown", dialog);
        assertEquals("Lost Connection", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // Reads the message from the dialog's R.id.message view.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

}
