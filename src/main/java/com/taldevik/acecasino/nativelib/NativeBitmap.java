/*
 * Keeps pixel data in native code as a strip of equally wide frames side by side, and hands it out
 * as ARGB_8888 Bitmaps, either one frame or any rectangle. The first setBitmapFrame creates the
 * native storage, so the getters, which assert a valid handle, only work after a frame is stored.
 * Returned bitmaps are cached through weak references: a copy is reused while some caller still
 * holds it and rebuilt from native memory once it is collected. Call release before the object is
 * finalized.
 */
package com.taldevik.acecasino.nativelib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import junit.framework.Assert;

public class NativeBitmap {

    /**
     * Native handle. Zero means no native storage exists, which is the test isValid uses.
     */
    private int mHandle = 0;
    /**
     * Weak cache of frames, keyed by frame index.
     */
    private SparseArray<WeakReference<Bitmap>> mBitmapRefs = null;
    private int mNumFrames = 0;
    private int mHeight = 0;
    private int mWidth = 0;

    /**
     * Weak cache of rectangles, created on first use. Rect compares by its four edges, so equal
     * rectangles share one entry.
     */
    private HashMap<Rect, WeakReference<Bitmap>> mBitmapRectRefs = null;

    public NativeBitmap(int width, int height, int numFrames) {
        mWidth = width;
        mHeight = height;
        mNumFrames = numFrames;
        mBitmapRefs = new SparseArray<WeakReference<Bitmap>>();
    }

    private native int initBitmap(int numFrames);

    private native void releaseBitmap(int handle);

    private native void getBitmap(int handle, Bitmap bmp);

    private native void getBitmapFrame(int handle, Bitmap bmp, int part);

    private native void getBitmapRect(int handle, Bitmap bmp, Rect src);

    private native void storeBitmapFrame(int handle, Bitmap bmp, int part);

    public Bitmap getBitmapRect(Rect srcRect) {
        Assert.assertTrue(isValid());
        if (mBitmapRectRefs == null) {
            mBitmapRectRefs = new HashMap<Rect, WeakReference<Bitmap>>();
        }
        Bitmap bmp = null;
        // Check if there is an instance of this bitmap which has not been
        // garbage collected yet.
        WeakReference<Bitmap> ref = mBitmapRectRefs.get(srcRect);
        if (ref != null) {
            bmp = ref.get();
        }
        // A valid reference was not found, so fetch the bitmap.
        if (bmp == null) {
            bmp = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
            getBitmapRect(mHandle, bmp, srcRect);
            mBitmapRectRefs.put(srcRect, new WeakReference<Bitmap>(bmp));
        }
        return bmp;
    }

    public Bitmap getBitmapFrame(int frame) {
        Assert.assertTrue(isValid());
        Assert.assertTrue(frame < mNumFrames);
        Bitmap bmp = null;
        // Check if there is an instance of this bitmap frame which has not been
        // garbage collected yet.
        if (mBitmapRefs.get(frame) != null) {
            bmp = mBitmapRefs.get(frame).get();
        }
        // A valid reference was not found, so fetch the bitmap.
        if (bmp == null) {
            // Each frame is mWidth / mNumFrames pixels wide, using integer division. For example,
            // a strip 400 wide with 3 frames gives frames 133 wide.
            bmp = Bitmap.createBitmap(mWidth / mNumFrames, mHeight, Bitmap.Config.ARGB_8888);
            getBitmapFrame(mHandle, bmp, frame);
            mBitmapRefs.put(frame, new WeakReference<Bitmap>(bmp));
        }
        return bmp;
    }

    public void setBitmapFrame(int frame, Bitmap bmp) {
        Assert.assertTrue(frame < mNumFrames);
        Assert.assertTrue(bmp.getConfig() == Bitmap.Config.ARGB_8888);
        if (!isValid()) {
            // The first stored frame allocates native storage for every frame.
            mHandle = initBitmap(mNumFrames);
        }
        storeBitmapFrame(mHandle, bmp, frame);
        // The cached copies hold the old pixels, so they are fetched again.
        mBitmapRefs.remove(frame);
        // Any cached rectangle may overlap the changed frame, so all rectangles are dropped.
        if (mBitmapRectRefs != null) {
            mBitmapRectRefs.clear();
        }
        // The bitmap passed in is recycled once its pixels are stored, so the caller must not use
        // it afterwards.
        bmp.recycle();
    }

    public void release() {
        if (mBitmapRectRefs != null) {
            mBitmapRectRefs.clear();
        }
        mBitmapRefs.clear();
        releaseBitmap(mHandle);
        // Zeroing the handle makes isValid false, which the assertion in finalize checks.
        mHandle = 0;
    }

    public boolean isValid() {
        return mHandle != 0;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // junit's Assert throws AssertionFailedError if the handle is still set, meaning release
        // was never called.
        Assert.assertFalse(isValid());
        super.finalize();
    }
}
