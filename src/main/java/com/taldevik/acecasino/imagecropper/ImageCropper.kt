/*
 * Launches ImageCropperActivity for one image: the source URI and a fixed set of crop options
 * travel as intent extras, and the activity is started for a result under REQUEST_CODE. The
 * cropped image comes back through getCroppedResultImageUri, which reads the result URI string
 * from the returned intent under EXTRA_KEY_CROP_RESULT_URI.
 */
package com.taldevik.acecasino.imagecropper

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity

import com.canhub.cropper.CropImageOptions

class ImageCropper(val imageUri: Uri, val activity: AppCompatActivity) {

    companion object {
        // region CONSTANTS
        const val REQUEST_CODE = 256
        const val EXTRA_KEY_CROP_OPTIONS = "EXTRA_KEY_CROP_OPTIONS"
        const val EXTRA_KEY_SOURCE_URI = "EXTRA_KEY_SOURCE_URI"
        const val EXTRA_KEY_CROP_RESULT_URI = "EXTRA_KEY_CROP_RESULT_URI"
        const val CROP_RESULT_ERROR = -1
        private const val ALLOW_IMAGE_FLIPPING = true
        private const val ALLOW_IMAGE_ROTATION = true
        private const val SET_FIX_ASPECT_RATIO = true
        private const val DEFAULT_INITIAL_ROTATION = -1
        private const val DEFAULT_ASPECT_RATIO_X = 1
        private const val DEFAULT_ASPECT_RATIO_Y = 1
        // endregion

        fun getCroppedResultImageUri(intent: Intent): String? {
            // Returns null when the intent carries no string under this key.
            return intent.getStringExtra(EXTRA_KEY_CROP_RESULT_URI)
        }
    }

    fun startActivity() {
        val intent = Intent(activity, ImageCropperActivity::class.java).apply {
            // The URI is stored in its string form, not as a Uri object, so the receiving side
            // reads it with a string getter.
            putExtra(EXTRA_KEY_SOURCE_URI, imageUri.toString())

            val cropRect = Rect(100,300,500,1200)

            // With fixAspectRatio on and both ratio parts set to 1, the crop window stays square,
            // and it starts at the fixed rectangle above whatever the image size.
            putExtra(
                EXTRA_KEY_CROP_OPTIONS, CropImageOptions(
                    initialRotation = DEFAULT_INITIAL_ROTATION,
                    fixAspectRatio = SET_FIX_ASPECT_RATIO,
                    allowRotation = ALLOW_IMAGE_ROTATION,
                    allowFlipping = ALLOW_IMAGE_FLIPPING,
                    aspectRatioX = DEFAULT_ASPECT_RATIO_X,
                    aspectRatioY = DEFAULT_ASPECT_RATIO_Y,
                    initialCropWindowRectangle = cropRect
                ) as Parcelable
            )
        }
        // The calling activity gets the outcome in onActivityResult with request code 256.
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
