/*
 * Lets tests run the engine without a screen. Each lockCanvas returns a new Canvas over one
 * ARGB_8888 bitmap, so what the engine draws stays in bitmap for the test to read.
 * unlockCanvasAndPost only counts posts, and the other SurfaceHolder methods do nothing.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The surface a host without a screen hands the engine: its canvas draws on a Bitmap. */
class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap bitmap;
    /**
     * Frames posted so far; a test compares it before and after hiding the wallpaper to show that
     * no frame followed.
     */
    int posted;

    BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Every lock wraps the same bitmap, so a frame paints over the last one.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Surface getSurface() { return null; }

    /** Pixels of exactly this opaque colour. */
    int count(int rgb) {
        // Whole ARGB values are compared with the alpha forced to FF, so a pixel blended through
        // fog or glass no longer counts: count(0x4A90D9) matches only 0xFF4A90D9.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) if (p == (0xFF000000 | rgb)) n++;
        return n;
    }
}
