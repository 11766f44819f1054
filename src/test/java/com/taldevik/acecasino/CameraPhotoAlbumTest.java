/*
 * Exercises the CameraPhotoAlbum plugin from the engine side, and the two crop screens directly.
 * Each request goes out through Cocos2dxScripts.action with a fresh callback id. The test then
 * answers any dialog, permission request or started activity through Robolectric shadows, and
 * finds the engine's pluginResult line for that id. Pictures are written as red JPEGs into the
 * files dir, and results are checked by decoding only the saved file's bounds.
 */
package com.taldevik.acecasino;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.taldevik.acecasino.imagecropper.ImageCropperActivity;
import com.telvator.cocos.lib.ImageCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Decoding the pictures needs Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPhotoAlbumTest extends MainTestBase
{
    /**
     * Static so callback ids keep counting across tests; result() matches on the id, so a repeated
     * id could pick up an older request's answer.
     */
    private static int ids = 0;
    /**
     * The id of the most recent send; an answer must be read before the next send replaces it.
     */
    private String id;

    /** A new process: FileProvider keeps its roots (the files dir of a test that has ended) in a static cache. */
    @Before public void freshProcess() throws Exception {
        // The private static field is reached by reflection; clearing its map makes FileProvider
        // build its roots again from the current test's context.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Sends an action as the engine does, without waiting for its answer. */
    private void send(String action, String options) {
        // Pre-increment gives camera1 for the first request of the run.
        id = "camera" + ++ids;
        Cocos2dxScripts.action("CameraPhotoAlbum", action, options, id);
        // Settles the engine so the plugin's dialog, permission request or started activity exists
        // by the time the test looks for it.
        Cocos2dxScripts.settle(100);
    }

    private String result() {
        // Engine answers are logged as "pluginResult id status data"; the first one for this id is
        // returned without its prefix, for example 1 "Ok".
        String prefix = "pluginResult " + id + " ";
        assertTrue("answered", engineGot(prefix));
        for (String call : engineCalls()) if (call.startsWith(prefix)) return call.substring(prefix.length());
        return null;
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Solid red only so the JPEG has content; the tests compare sizes, not colours.
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private File picture(int width, int height) throws Exception {
        // Always the same file name, so each call overwrites the previous picture.
        File file = new File(main.getFilesDir(), "picture.jpg");
        // JPEG at quality 90, closed by try-with-resources before the plugin reads it.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return file;
    }

    private File saved() {
        return new File(main.getFilesDir(), "saved.jpg");
    }

    private String saveAs() {
        // The old copy is deleted first, so assertSaved cannot pass on a file left by an earlier
        // request.
        saved().delete();
        // The options JSON is built by concatenation, so the path must hold no quote or backslash.
        return "{\"saveAs\":\"" + saved().getPath() + "\"}";
    }

    private void assertSaved(int width, int height) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved().getPath(), size);
        // Comparing a single "WxH" string puts both numbers in the failure message.
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
    }

    private static void click(Activity screen, String text) {
        labelled(screen, text).performClick();
        Cocos2dxScripts.settle(50);
    }

    @Test
    public void pickerDialogCancelsOrOpensThePhotoLibraryWhichSavesThePictureScaledDown() throws Exception {
        startLoggedIn();
        send("openCameraPhotoPickerDialog", saveAs());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Photo Library", dialog.getListView().getAdapter().getItem(1));
        // The third item, after Camera and Photo Library, cancels and answers status 2.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("2 \"Picker Cancelled\"", result());

        send("openCameraPhotoPickerDialog", saveAs());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // A 3000x2000 pick is scaled to fit 2048 on its longer side, keeping the aspect ratio:
        // 2000 * 2048 / 3000 = 1365.33, which truncates to 1365.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(3000, 2000))));
        assertEquals("1 \"Ok\"", result());
        assertSaved(2048, 1365);

        // openPhotoLibrary shows no dialog and starts the picker at once.
        send("openPhotoLibrary", saveAs());
        picker = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick with no data intent answers status 2 with its own message.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("2 \"User cancelled image picking, no image selected\"", result());
    }

    @Test
    public void openCameraAsksForThePermissionThenSavesThePhoto() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE; without one the plugin reports that no
        // camera app is installed, as the denied-permission test's last case shows.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        startLoggedIn();
        send("openCamera", saveAs());
        // The camera permission is requested before any capture activity is started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no permission dialog, so the grant is recorded in the shadow and the
        // result callback is called by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture writes to a FileProvider content URI naming a fixed temporary file under the
        // files root.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.telvator.jackpotcityslotsf2pgoogle.provider/files/sa-temp.jpg", output.toString());
        // Writing through the content resolver plays the camera app's part; the plugin then reads
        // this 40x30 JPEG back.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) { bitmap(40, 30).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("1 \"Ok\"", result());
        // A photo this small is saved unscaled at 40x30.
        assertSaved(40, 30);

        // Permission is already granted, so this openCamera goes straight to the capture activity.
        send("openCamera", saveAs());
        capture = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers with the TakePicture contract's failure message.
        assertEquals("2 \"ActivityResultContracts.TakePicture() failed\"", result());
    }

    @Test
    public void deniedCameraPermissionPointsToSettingsAndACancelledRationaleAnswersAnError() {
        startLoggedIn();
        send("openCamera", saveAs());
        // Denial answers status 2 at once, and it also leaves a dialog whose positive button leads
        // to the app settings.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("2 \"Permissions Denied\"", result());
        // The positive button opens the app-details settings screen for this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cocos2dxScripts.settle(50);
        Intent settings = shadowOf(main).getNextStartedActivity();
        // The permission request itself may be recorded as a started activity, so it is skipped
        // when it comes first.
        if (settings.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // With a rationale due, a rationale dialog appears first, and its negative button answers
        // Permissions Cancelled.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        send("openCamera", saveAs());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Cocos2dxScripts.settle(50);
        assertEquals("2 \"Permissions Cancelled\"", result());

        // An interrupted request answers with empty arrays.
        send("openCamera", saveAs());
        // Empty arrays give the same answer as the rationale's cancel, not the denial message.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("2 \"Permissions Cancelled\"", result());

        // Granted, but no camera app on the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This test registers no activity for ACTION_IMAGE_CAPTURE, so nothing can take the
        // picture.
        send("openCamera", saveAs());
        assertEquals("2 \"A Camera app is not installed, or is disabled.\"", result());
    }

    @Test
    public void cropOpensTheCropScreenWhoseSquareIsSaved() throws Exception {
        startLoggedIn();
        // imageName is the source picture and saveAs the output path, both put into the JSON
        // unescaped.
        String options = "{\"imageName\":\"" + picture(60, 40).getPath() + "\",\"saveAs\":\"" + saved().getPath() + "\"}";
        send("crop", options);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // crop starts ImageCropperActivity for a result.
        assertEquals(ImageCropperActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is built from the very intent the plugin sent, and its result is then
        // handed back to main by hand.
        Activity screen = Robolectric.buildActivity(ImageCropperActivity.class, crop.intent).setup().get();
        click(screen, "Crop");
        shadowOf(main).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("1 \"Ok\"", result());
        // A 60x40 picture crops to a 40x40 square, the side of its shorter edge.
        assertSaved(40, 40);

        send("crop", options);
        crop = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // A cancelled crop answers with the generic onActivityResult error.
        assertEquals("2 \"onActivityResult Error\"", result());
    }

    @Test
    public void imageCropScreenRotatesAndCropsToItsFile() throws Exception {
        startLoggedIn();
        // ImageCropActivity is opened directly, with the source path and the output file name as
        // extras.
        Intent intent = new Intent(main, ImageCropActivity.class)
                .putExtra(ImageCropActivity.IMAGE_CROP_URI, picture(60, 40).getPath())
                .putExtra(ImageCropActivity.FILE_NAME, saved().getPath());
        Activity screen = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        // Rotate turns the 60x40 landscape picture before Crop, so the saved crop must be taller
        // than it is wide.
        click(screen, "Rotate");
        click(screen, "Crop");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved().getPath(), size);
        assertTrue(size.outWidth + "x" + size.outHeight, size.outHeight > size.outWidth); // rotated to portrait

        // A picture larger than a GPU texture is cropped from a scaled-down copy.
        intent.putExtra(ImageCropActivity.IMAGE_CROP_URI, picture(3000, 2000).getPath());
        // The same intent is reused with only the source extra replaced, so the output file is
        // overwritten.
        screen = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        click(screen, "Crop");
        BitmapFactory.decodeFile(saved().getPath(), size);
        // 2048 is the largest side allowed; the 3000x2000 source must come out no larger on either
        // side.
        assertTrue(size.outWidth + "x" + size.outHeight, Math.max(size.outWidth, size.outHeight) <= 2048);

        // A missing picture closes the screen with no result.
        intent.putExtra(ImageCropActivity.IMAGE_CROP_URI, new File(main.getFilesDir(), "missing.jpg").getPath());
        screen = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        // The screen finishes during setup with RESULT_CANCELED, so the caller gets no file.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
