package com.telvator.cocos.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.taldevik.acecasino.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image named in the intent, lets the user rotate and crop it, writes the result as JPEG
 * to the FILE_NAME path, and returns RESULT_OK, or RESULT_CANCELED when the image can't be read
 * or written.
 */
public class ImageCropActivity extends Activity {
	
	private String mFileName;
	private static final int ROTATE_NINETY_DEGREES = 90;
	public static final String FILE_NAME = "___SA_FILE_NAME___";
	public static final String IMAGE_CROP_URI = "___SA_IMAGE_CROP_URI___";
	public static final String AVATAR = "___SA_AVATAR___";
	public static final int CROP_IMAGE = 5420;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView(R.layout.cropper_scroll_view);
		
		mFileName = getIntent().getStringExtra(FILE_NAME);
		final CropImageView cropImageView = findViewById(R.id.CropImageView);	
		Bitmap bitmapFromPath = null;
		ExifInterface exif = null;
		// If either step throws, whatever was loaded first is kept and the rest stays null.
		try {
			final String imageUri = getIntent().getStringExtra(IMAGE_CROP_URI);
			bitmapFromPath = getBitmapFromFilePath(imageUri);			
			exif = new ExifInterface(imageUri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An image that can't be read or decoded leaves nothing to crop.
		if (bitmapFromPath == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Downscale images larger than the GPU's maximum texture size
		int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        // With no GL context current on the UI thread the query leaves 0; 2048 is then taken, a
        // size that every device's GPU supports. For example, with a limit of 4096, an 8000x6000
        // image uses ratio 0.512 and becomes 4096x3072, keeping its aspect ratio.
        if (maxTextureSize[0] <= 0) {
        	maxTextureSize[0] = 2048;
        }
        int width = bitmapFromPath.getWidth();
        int height = bitmapFromPath.getHeight();
        if (width > maxTextureSize[0] || height > maxTextureSize[0]) {
        	float ratio = (float) maxTextureSize[0] / Math.max(width, height);
        	bitmapFromPath = Bitmap.createScaledBitmap(bitmapFromPath, (int) (width*ratio), (int) (height*ratio), true);
        }
		
		cropImageView.setImageBitmap( bitmapFromPath, exif );
				
		Button rotateButton = findViewById(R.id.Button_rotate);
		rotateButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
			}
		});
		
		Button cropButton = findViewById(R.id.Button_crop);
		cropButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {				
				Bitmap croppedImage = cropImageView.getCroppedImage();
				// The result intent carries no data. The caller reads the image from the path it
				// passed in FILE_NAME.
				boolean saved = ImageCropActivity.saveImage( croppedImage, mFileName );
				Intent returnIntent = new Intent();
				setResult(saved ? RESULT_OK : RESULT_CANCELED, returnIntent);				
				finish();
			}
		});
	}
	
	/**
	 * decodeFile returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getImageFromDisk( String filepath ) 
	{
		File imageFile = new File( filepath );
		return BitmapFactory.decodeFile( imageFile.toString() );
	}
	
	/**
	 * Writes at JPEG quality 100 and tells whether it did. Failures are printed, and the stream is
	 * closed in every case.
	 */
	public static boolean saveImage( Bitmap imageBitmap, String filepath )
	{
		FileOutputStream out = null;

		try 
		{
			File newFile = new File( filepath );
			out = new FileOutputStream( newFile );
			return imageBitmap.compress( Bitmap.CompressFormat.JPEG, 100, out );	
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try 
			{
				if (out != null) 
				{
					out.close();
				}
			} 
			catch ( IOException ioTrace ) 
			{
				ioTrace.printStackTrace();
			}
		}
	}
	
	private Bitmap getBitmapFromFilePath(String filepath) {
		Bitmap myBitmap = null;
		try {
			Uri fileUri = Uri.parse( !filepath.contains( "file://" ) && !filepath.contains( "content://" ) ? "file://" + filepath : filepath );
			ContentResolver cr = getContentResolver();			
			InputStream in = cr.openInputStream(fileUri);
			myBitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return myBitmap;
	}

}
