/*
 * Applies a native bulge effect to the pixels held in BitmapRGB.mPixels and wraps the returned
 * array as an RGB_565 bitmap of the stored size.
 */
package com.solvevia.FunnyFaceFree;

import android.graphics.Bitmap;

public class Sketch {
    
    static {
        System.loadLibrary("sketch-jni");
    }

    public native int[] getBulge(int[] fpix,int WW, int HH, int cx, int cy, int radius);

    private int WW, HH;

    Sketch(int w, int h) {
    	WW = w; HH = h;
    }

    public Bitmap getDestBmp(int cx, int cy,int radius) {
    	Bitmap dstBM = null;
    	try{
    		dstBM = Bitmap.createBitmap(getBulge(BitmapRGB.mPixels, WW, HH, cx, cy,radius), WW, HH, Bitmap.Config.RGB_565);
    	}catch(java.lang.OutOfMemoryError e){}
    	return dstBM;
    }

}
