package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.taldevik.acecasino.nativelib.NativeBitmap;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native bitmap store: the frames of each handle are kept as copies,
 * side by side in one strip.
 */
@Implements(NativeBitmap.class)
public class ShadowNativeBitmap
{
    private static final Map<Integer, Bitmap[]> sFrames = new HashMap<>();
    private static int sNextHandle = 1;

    @Implementation
    protected int initBitmap(int numFrames) {
        synchronized (sFrames) {
            sFrames.put(sNextHandle, new Bitmap[numFrames]);
            return sNextHandle++;
        }
    }

    @Implementation
    protected void releaseBitmap(int handle) {
        synchronized (sFrames) { sFrames.remove(handle); }
    }

    @Implementation
    protected void storeBitmapFrame(int handle, Bitmap bmp, int part) {
        synchronized (sFrames) { sFrames.get(handle)[part] = bmp.copy(Bitmap.Config.ARGB_8888, false); }
    }

    @Implementation
    protected void getBitmapFrame(int handle, Bitmap bmp, int part) {
        Bitmap frame;
        synchronized (sFrames) { frame = sFrames.get(handle)[part]; }
        if (frame != null) copy(frame, 0, 0, bmp);
    }

    @Implementation
    protected void getBitmap(int handle, Bitmap bmp) {
        getBitmapRect(handle, bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
    }

    @Implementation
    protected void getBitmapRect(int handle, Bitmap bmp, Rect src) {
        Bitmap[] frames;
        synchronized (sFrames) { frames = sFrames.get(handle); }
        int left = 0;
        for (Bitmap frame : frames) {
            if (frame == null) continue;
            copy(frame, src.left - left, src.top, bmp);
            left += frame.getWidth();
        }
    }

    /** Copies the frame's pixels into bmp, the frame's origin at (x, y) of bmp's source rect. */
    private static void copy(Bitmap frame, int x, int y, Bitmap bmp) {
        for (int row = 0; row < bmp.getHeight(); row++)
            for (int col = 0; col < bmp.getWidth(); col++) {
                int fx = col + x, fy = row + y;
                if (fx >= 0 && fy >= 0 && fx < frame.getWidth() && fy < frame.getHeight())
                    bmp.setPixel(col, row, frame.getPixel(fx, fy));
            }
    }
}
