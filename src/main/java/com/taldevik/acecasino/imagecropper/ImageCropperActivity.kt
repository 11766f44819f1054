/*
 * Reads crop options and a source URI string from the starting intent, shows the decoded image in
 * a CropImageView and puts a Crop button beneath it. Crop writes the result as a JPEG in the cache
 * directory and returns its file URI, or RESULT_CANCELED when there is nothing to crop.
 */
package com.taldevik.acecasino.imagecropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView

import java.io.File
import java.io.FileOutputStream

/**
 * The crop screen that ImageCropper starts: shows the source image with the given crop options
 * and, on "Crop", writes the cropped picture to a file and answers its URI.
 */
class ImageCropperActivity : AppCompatActivity() {

    lateinit var cropImageView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cropImageView = CropImageView(this)
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<CropImageOptions>(ImageCropper.EXTRA_KEY_CROP_OPTIONS)?.let { cropImageView.setImageCropOptions(it) }
        val source = Uri.parse(intent.getStringExtra(ImageCropper.EXTRA_KEY_SOURCE_URI))
        // openInputStream may return null, and then no bitmap is set; use closes the stream after
        // decoding.
        contentResolver.openInputStream(source)?.use { cropImageView.setImageBitmap(BitmapFactory.decodeStream(it)) }

        val crop = Button(this).apply { text = "Crop"; setOnClickListener { crop() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the crop view all the height left after the
            // button.
            addView(cropImageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(crop)
        })
    }

    private fun crop() {
        val cropped = cropImageView.getCroppedImage()
        if (cropped == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            // The same file name is used on every crop, so each crop overwrites the previous
            // result.
            val file = File(cacheDir, "cropped.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra(ImageCropper.EXTRA_KEY_CROP_RESULT_URI, Uri.fromFile(file).toString()))
        }
        finish()
    }
}
