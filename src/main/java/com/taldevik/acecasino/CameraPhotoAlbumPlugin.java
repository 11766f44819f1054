/*
 * Gets a photo from the camera, the system photo picker, or a crop of an existing file, and writes
 * it as a JPEG to the path in the request's "saveAs" field. execute stores that path and the
 * callback in fields, then dispatches on the action name. Every later step reads those fields.
 * Camera and picker results arrive through launchers registered in the constructor, and crop
 * results arrive in onActivityResult. Camera access goes through a permission check that can
 * detour through a rationale dialog and onRequestPermissionsResult, which calls openCamera again
 * once access is granted.
 */
package com.taldevik.acecasino;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.taldevik.acecasino.imagecropper.ImageCropper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CameraPhotoAlbumPlugin extends NativePlugin {
    public static final String TAG = "CameraPhotoAlbum";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this
     * code.
     */
    private static final int PERMISSIONS = 0x9011;
    private static final int PHOTOLIBRARY = 0x9012;
    private static final int CAMERA = 0x9013;
    /**
     * Limit on the longer side, applied in saveImage; larger images are scaled down keeping their
     * aspect ratio.
     */
    private static final int MAX_PHOTO_DIM = 2048; //save a max of 2048px wide/high
    /**
     * The launchers are registered in the constructor because the activity result API requires
     * registration before the activity is started.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> mPickImageLauncher;
    private final ActivityResultLauncher<Uri> mCameraUriLauncher;
    /**
     * Overwritten by every execute call, so a newer request changes where a pending result is
     * written.
     */
    private String mSaveAsFileName = null;
    /**
     * Content URI of the temp file that the camera app writes into; the TakePicture callback reads
     * the image back from it.
     */
    private Uri mCameraPhotoUri;
    /**
     * Callback of the most recent execute call; every result path reports to it.
     */
    private CallbackContext mCallbackContext = null;

    public CameraPhotoAlbumPlugin(Main activity) {
        super(activity);

        mPickImageLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // A null URI means the user left the picker without choosing an image.
                    if (uri != null) {
                        try {
                            Bitmap image = createBitmapFromUri(activity, uri);
                            saveImage(image);
                            mCallbackContext.success();
                        } catch (IOException e) {
                            mCallbackContext.error("Save Error: IOException image picker");
                        }
                    } else {
                        mCallbackContext.error("User cancelled image picking, no image selected");
                    }
                }
        );

        mCameraUriLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.TakePicture(), isSuccessful -> {
                    // TakePicture returns only a success flag, so the image is read from
                    // mCameraPhotoUri, which openCamera set before launching.
                    if (isSuccessful) {
                        try {
                            Bitmap image = createBitmapFromUri(activity, mCameraPhotoUri);
                            // createBitmapFromUri returns null for a null URI; requireNonNull
                            // throws there instead of passing null to saveImage.
                            saveImage(Objects.requireNonNull(image));
                            mCallbackContext.success();
                        } catch (IOException e) {
                            mCallbackContext.error("Save Error: IOException camera Activity result");
                        }
                    } else {
                        mCallbackContext.error("ActivityResultContracts.TakePicture() failed");
                    }
                });
    }

    @Override
    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException {
        // Arguments arrive as an object whose string form is JSON; a missing "saveAs" yields an
        // empty string from optString.
        JSONObject obj = new JSONObject(args.toString());
        mSaveAsFileName = obj.optString("saveAs");   //the image name to be saved (including full path)
        mCallbackContext = callbackContext;

        switch (action) {
            case "openCameraPhotoPickerDialog":
                openCameraPhotoPickerDialog();
                break;
            case "openCamera":
                openCamera();
                break;
            case "openPhotoLibrary":
                launchVisualMediaPicker();
                break;
            case "crop":
                // For crop, "imageName" is the source file and "saveAs" is still the output path.
                String imagePath = obj.optString("imageName");
                cropImage(imagePath);
                break;
            default:
                mCallbackContext.error("Invalid Action");
        }
    }

    private void openCameraPhotoPickerDialog() {
        // Dialogs must be built and shown on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final String[] option = new String[]{"Camera", "Photo Library", "Cancel"};
                new AlertDialog.Builder(activity).setTitle("Choose Photo Source").setItems(option, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into option: 0 is the camera, 1 is the photo library,
                        // and 2 is cancel.
                        switch (which) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                launchVisualMediaPicker();
                                break;
                            case 2:
                                // Cancelling fires the OnCancelListener below and reports "Picker
                                // Cancelled", as does dismissing with back or an outside tap.
                                dialog.cancel();
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCallbackContext.error("Picker Cancelled");
                    }
                }).show();
            }
        });
    }

    private String getTempFilePath() {
        // Fixed name in the app's internal files directory, so each capture overwrites the
        // previous temp photo.
        return activity.getFilesDir() + "/sa-temp.jpg";
    }

    private void showPermissionRationale() {
        new AlertDialog.Builder(activity).setTitle("Enable Camera Permissions!")
                .setMessage("If you want to show us your beautiful face, we need to access the camera!\n\n" +
                        "Please tap OK to enable these permissions.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] perms = new String[]{Manifest.permission.CAMERA};
                        // The answer to this new request arrives in onRequestPermissionsResult
                        // under the PERMISSIONS code.
                        activity.requestPermissions(perms, PERMISSIONS);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallbackContext.error("Permissions Cancelled");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCallbackContext.error("Permissions Cancelled");
                    }
                })
                .show();
    }

    private void openCamera() {
        // There are three branches: with access granted the camera is launched; after an earlier
        // denial the rationale is shown; otherwise permission is requested directly.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            String authority = "com.telvator.jackpotcityslotsf2pgoogle.provider";
            // FileProvider throws IllegalArgumentException unless the file lies under a path
            // configured for this authority.
            mCameraPhotoUri = FileProvider.getUriForFile(activity, authority, new File(getTempFilePath()));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);

            // resolveActivity returns null when no app handles image capture.
            if (!activityIsAvailable(intent)) {
                Toast.makeText(activity, "A Camera app is not installed, or is disabled.", Toast.LENGTH_LONG).show();
                mCallbackContext.error("A Camera app is not installed, or is disabled.");
            } else {
                // Grants read/write on the URI to every app that can handle the intent, so
                // whichever camera app runs can write into the file.
                List<ResolveInfo> resInfoList = activity.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(
                            packageName,
                            mCameraPhotoUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                mCameraUriLauncher.launch(mCameraPhotoUri);
            }

        } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showPermissionRationale();
        } else {
            String[] perms = new String[]{Manifest.permission.CAMERA};
            activity.requestPermissions(perms, PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Other request codes fall through without reporting anything.
            case PERMISSIONS:
                // An interrupted request gives empty arrays and counts as cancelled.
                if (grantResults.length == 0) {
                    mCallbackContext.error("Permissions Cancelled");
                    break;
                }
                // Only the first entry is checked because openCamera requests only CAMERA.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    // A false result after a denial means the system will not show the request
                    // again, so the user is pointed to the app settings instead.
                    if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
                        showPermissionRationale();
                    } else {
                        new AlertDialog.Builder(activity).setTitle("Enable Camera Permissions!")
                                .setMessage("Oops! You haven’t given us permission to use your camera.\n\n" +
                                        "You can update your permissions in Settings > Permissions > Camera.")
                                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A "package:" URI opens this app's details page in system
                                        // settings.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", Cocos2dxHelper.getAppContext().getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("CANCEL", null)
                                .show();

                        // The error is reported at once, without waiting for the user's choice in
                        // the dialog.
                        mCallbackContext.error("Permissions Denied");
                    }
                }
                break;
        }
    }

    private void launchVisualMediaPicker() {
        // Opens the system picker limited to images; the choice arrives in the mPickImageLauncher
        // callback.
        mPickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build()
        );
    }

    /**
     * The cropper's result comes back in onActivityResult with ImageCropper.REQUEST_CODE. The file
     * must lie under a path the FileProvider exposes.
     */
    private void cropImage(String imageName) {
        String authority = "com.telvator.jackpotcityslotsf2pgoogle.provider";
        // The cropper reads this content URI, and onActivityResult writes the cropped result to
        // mSaveAsFileName.
        Uri photoUri = FileProvider.getUriForFile(activity, authority, new File(imageName));

        final ImageCropper imageCropper = new ImageCropper(photoUri, activity);
        imageCropper.startActivity();
    }

    /**
     * Callback which gets called from ImageCropper either when cropping has been cancelled or an image is cropped
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("camera cameraonActivityResult");
        // A non-OK result for either code reports an error; an OK result is processed only for the
        // crop request code.
        if (requestCode == CAMERA || requestCode == ImageCropper.REQUEST_CODE) {
            // Without a stored callback there is nothing to report the result to.
            if (mCallbackContext == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == ImageCropper.REQUEST_CODE) {
                    // Crop success image retrieving and saving:
                    try {
                        // The cropper returns the result location as a string, which is parsed
                        // into a URI.
                        Uri croppedImageUri = Uri.parse(ImageCropper.Companion.getCroppedResultImageUri(data));    // Get the path of the cropped image from ImageCropper

                        if (croppedImageUri != null) {
                            Bitmap croppedImageBitmap = createBitmapFromUri(activity, croppedImageUri);
                            saveImage(croppedImageBitmap);
                            mCallbackContext.success();
                        } else {
                            mCallbackContext.error("Cropped image save Error");
                        }
                    } catch (IOException e) {
                        Timber.e("onActivityResult()");
                        mCallbackContext.error("Save Error");
                    }
                }
            } else {
                mCallbackContext.error("onActivityResult Error");
            }
        }
    }

    private Bitmap createBitmapFromUri(Context context, Uri imageUri) throws IOException {
        if (imageUri == null) {
            CrashlyticsPlugin.log("createBitmapFromUri: imageUri is null");
            Toast.makeText(activity, "Error: unable to save photo", Toast.LENGTH_LONG).show();
            return null;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        // API levels below 28 (P) use the legacy MediaStore decoder; newer ones use ImageDecoder
        // on the same content resolver.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? MediaStore.Images.Media.getBitmap(contentResolver, imageUri) : ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, imageUri));
    }

    private void saveImage(Bitmap image) throws IOException {
        // Example: 4000x3000 gives scale 2048/4000 = 0.512, so the result is 2048x1536; a 1200x900
        // image is written unscaled.
        int width = image.getWidth();
        int height = image.getHeight();
        if (width > MAX_PHOTO_DIM || height > MAX_PHOTO_DIM) {
            // The float cast keeps the division fractional; integer division would give 0 for any
            // oversized image.
            float scale = MAX_PHOTO_DIM / (float) Math.max(width, height);
            image = Bitmap.createScaledBitmap(image, (int) (width * scale), (int) (height * scale), true);
        }
        // The file at mSaveAsFileName is created or overwritten and receives a JPEG at quality
        // 100.
        FileOutputStream fos = new FileOutputStream(new File(mSaveAsFileName));
        image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    private boolean activityIsAvailable(Intent intent) {
        android.content.ComponentName component = intent.resolveActivity(activity.getPackageManager());
        return component != null;
    }
}
