/*
 * Warps the shared source pixel grid with a radial bulge and returns the result as a Bitmap. The
 * constructor sizes a destination grid and pixel buffer once. process fills the grid, sampling
 * BitmapRGB.sourceBitmapRGB with wrapped bilinear interpolation inside a circle and copying pixels
 * outside it. getDestBmp then packs the grid into a new Bitmap, so process must run first or the
 * result shows the constructor's all-255 fill.
 */
package com.solvevia.FunnyFaceFree;

import android.graphics.Bitmap;
import android.util.Log;

public class Bulge {
	
	private int WW;
	private int HH;
	private BitmapRGB[][] tBitmapRGB = null;
	private int[] out;
	
	Bulge(int w, int h) {
		WW = w;
		HH = h;
		tBitmapRGB = BitmapRGB.InitBitmapRGB(WW, HH, 255);		
		out = new int[WW*HH];	
	}
	
	/**
	 * bulge is a percentage: at the centre, distances are scaled by 1 - bulge/100, so 50 samples
	 * from half as far out and magnifies, while a negative value shrinks; at the circle's edge the
	 * scale reaches 1. The radius is half the smaller side and is taken before the offsets move
	 * the centre.
	 */
	public void process(int bulge, float offsetX, float offsetY) {		
		long start = System.currentTimeMillis();        
		float x, y, u, v, rscale;
		float xCenter 	= WW / 2.0f;
		float yCenter	= HH / 2.0f;
        float maxrad	= Math.min(xCenter, yCenter);
        float amt		= bulge/100.0f;        
		yCenter = yCenter+offsetY;
        xCenter = xCenter+offsetX;
        for (int j=0; j<HH; ++j){
            y = j-yCenter;
            for (int i=0; i<WW; ++i) {
                u = i - xCenter;                
                rscale = 1.0f - (float)Math.sqrt(u*u+y*y)/maxrad;
                if (rscale>0.0f) {
                    // inside the bulge radius: sample from the distorted position
                    rscale = 1.0f - amt*rscale*rscale;
                    x = u*rscale;
                    v = y*rscale;
                    tBitmapRGB[j][i] = GetBilinearSampleWrapped(x+xCenter,v+yCenter);
                } else {
                	// Stores the source object itself, not a copy.
                	tBitmapRGB[j][i] = BitmapRGB.sourceBitmapRGB[j][i];
                }
            }
        }
		
        long end = System.currentTimeMillis();                
        Log.e(BitmapRGB.TAG, "Bulge: "+(end-start)+" msec");
	}
	
	/**
	 * Splits each coordinate into an integer cell and an 8-bit fraction, e.g. u=10.25 gives iu 10,
	 * sxfrac 64 and sxfracinv 192; the four weight products always sum to 65536.
	 */
	public BitmapRGB GetBilinearSampleWrapped(float u, float v) {
		int sx, sy, sleft, stop, sright, sbottom;
        BitmapRGB cul, cur, cll, clr;
		
        int iu = (int)Math.floor(u);
        int sxfrac = (int)(256*(u-iu));
        int sxfracinv = 256-sxfrac;
        int iv = (int)Math.floor(v);
        int syfrac = (int)(256*(v-iv));
        int syfracinv = 256-syfrac;
        
        int wul = (sxfracinv*syfracinv);
        int wur = (sxfrac*syfracinv);
        int wll = (sxfracinv*syfrac);
        int wlr = (sxfrac*syfrac);        
        
        // Coordinates past either edge wrap around, e.g. with WW=100, iu=-1 gives 99 and iu=100
        // gives 0; the right and bottom neighbours also wrap at the last column or row.
        if (iu < 0) sx = WW-1+(iu+1)%WW;
        else if (iu > WW-1)  sx = iu%WW;
        else	sx = iu;
        if (iv < 0) sy = HH-1+(iv+1)%HH;
        else if (iv > HH-1) sy = iv%HH;
        else  sy = iv;
        
        sleft   = sx;
        sright  = (sleft==WW-1)?0:sleft+1;
        stop    = sy;
        sbottom = (stop==HH-1)?0:stop+1;
        
        cul = BitmapRGB.sourceBitmapRGB[stop][sleft];
        cur = BitmapRGB.sourceBitmapRGB[stop][sright];
        cll = BitmapRGB.sourceBitmapRGB[sbottom][sleft];
        clr = BitmapRGB.sourceBitmapRGB[sbottom][sright];
        
        return BlendColors4W16IP(cul, wul, cur, wur, cll, wll, clr, wlr);
	}
	
	/**
	 * Weights are expected to sum to 65536. Colours are averaged with each weight multiplied by
	 * that sample's alpha, so transparent samples add nothing; when the blended alpha is zero, all
	 * channels become zero.
	 */
	public static BitmapRGB BlendColors4W16IP(BitmapRGB c1, int w1, BitmapRGB c2, int w2, BitmapRGB c3, int w3, BitmapRGB c4, int w4) {
        long   a, r, g, b, af;
        byte a8, r8, g8, b8;
        final long ww = 32768;
        
        af = c1.A*w1 + c2.A*w2 + c3.A*w3 + c4.A*w4;
        // Shift binds looser than addition, so this is (32768 + af) >> 16, the weighted alpha
        // rounded to nearest.
        a = ww+af>>16;
            
        if (a == 0) {
            a =  b =  g =  r = 0;
        } else {
        
            b = ((long)c1.A * c1.B * w1 + (long)c2.A * c2.B * w2 + (long)c3.A * c3.B * w3 + (long)c4.A * c4.B * w4)/af;
            g = ((long)c1.A * c1.G * w1 + (long)c2.A * c2.G * w2 + (long)c3.A * c3.G * w3 + (long)c4.A * c4.G * w4)/af;
            r = ((long)c1.A * c1.R * w1 + (long)c2.A * c2.R * w2 + (long)c3.A * c3.R * w3 + (long)c4.A * c4.R * w4)/af;
        }
        a8 = (byte)a;
        b8 = (byte)b;
        g8 = (byte)g;
        r8 = (byte)r; 
        return new BitmapRGB(a8 & 0xff, r8 & 0xff, g8 & 0xff, b8 & 0xff);
    }
	
	public Bitmap getDestBmp() {
		for (int h=0; h<HH; h++) {
			for (int w=0; w<WW; w++) {
				int ii = WW*h+w;
		    	out[ii] = (tBitmapRGB[h][w].A<<24)+
		    			  (tBitmapRGB[h][w].R<<16)+
		    			  (tBitmapRGB[h][w].G<<8)+ 
		    			   tBitmapRGB[h][w].B;
			}
		}
    	// RGB_565 stores no alpha, so the packed A channel has no effect on the result.
    	return Bitmap.createBitmap(out, WW,HH, Bitmap.Config.RGB_565);
	}
}
