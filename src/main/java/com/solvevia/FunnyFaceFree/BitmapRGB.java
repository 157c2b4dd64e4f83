/*
 * Holds one pixel as four separate ints for alpha, red, green and blue, with static helpers that
 * build, deep-copy and pack grids of such pixels into a Bitmap. The static fields are shared
 * across classes: FunnyFace stores the chosen picture in mImage, and Bulge reads its input pixels
 * from sourceBitmapRGB.
 */
package com.solvevia.FunnyFaceFree;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Random;

public class BitmapRGB {
	
	BitmapRGB(int a, int r, int g, int b) {
		this.A = a;
		this.R = r;
		this.G = g;
		this.B = b;
	}
		
	public int A;//8
	public int R;//8
	public int G;//8
	public int B;//8
	public int color;
	public static final String TAG = "FunnyFace";
	
	public static Bitmap mImage = null;
	public static int[] mPixels = null;
	public static BitmapRGB[][] sourceBitmapRGB = null;
	
	public static int loadedTextureID = -1;
    public static int[] xPixels = null;
    
    public static Random aRandom = new Random();

    /**
     * Returns a value from 0 to count-1; count must be positive, because Random.nextInt throws
     * otherwise.
     */
    public static int random(int count) {
        return aRandom.nextInt(count);
    }
    
    public static void collectMemory(String info) {
        System.gc();
        Runtime rt = Runtime.getRuntime();
        Log.e(TAG, info+": "+(rt.totalMemory()-rt.freeMemory())/1024+" KB in use");
    }
	
	public static int textureWW;
	public static int textureHH;
	
	public static BitmapRGB[][] InitBitmapRGB(int WW, int HH, int aColor) {
		// The rows come first, so every grid here is indexed [h][w].
		BitmapRGB[][] temp = new BitmapRGB[HH][WW];
		for (int h=0; h<HH; h++) {
			for (int w=0; w<WW; w++) {
				temp[h][w] = new BitmapRGB(aColor, aColor, aColor, aColor);
			}
		}
		return temp;
	}
	
	public static BitmapRGB[][] CopyRGBTriple(BitmapRGB[][] source, int WW, int HH) {
		BitmapRGB[][] temp = new BitmapRGB[HH][WW];
		for (int h=0; h<HH; h++) {
			for (int w=0; w<WW; w++) {
				// Each cell gets a new object built from the four channels, so later edits to the
				// copy leave the source untouched; the color field is not carried over.
				temp[h][w] = new BitmapRGB(source[h][w].A, source[h][w].R, source[h][w].G, source[h][w].B);				
			}
		}
		return temp;
	}

	public static Bitmap BitmapRGB2Bitmap(BitmapRGB[][] source, int WW, int HH) {
		int ii;
        int[] out = new int[WW*HH];
        
		for (int h=0; h<HH; h++) {
			for (int w=0; w<WW; w++) {
				ii = h*WW+w;
		    	// Adding the shifted channels works like OR only while each channel stays within
		    	// 0..255, e.g. A=255, R=16, G=32, B=48 packs to 0xFF102030.
		    	out[ii] = (source[h][w].A<<24)+(source[h][w].R<<16)+(source[h][w].G<<8)+ source[h][w].B;
			}
		}
		return Bitmap.createBitmap(out, WW,HH, Bitmap.Config.RGB_565);
	}
	
}
