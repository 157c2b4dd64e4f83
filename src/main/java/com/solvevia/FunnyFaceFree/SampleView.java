/*
 * Displays a bitmap centred horizontally at the top over a black background, with an optional hand
 * bitmap overlaid at a caller-set offset. Callers push state through the setters and onDraw reads
 * it; passing a null main bitmap makes the view show an out-of-memory notice instead.
 */
package com.solvevia.FunnyFaceFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SampleView extends ImageView {
    private Paint   mPaint;
    private Paint bluePaint,redPaint;
    private Bitmap hand;
    private int handOffsetX, handOffsetY;
    private int WW,HH;
    private Bitmap bm;
    private String status = "";

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTypeface(Typeface.SERIF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        //Paint for Blue
        bluePaint = new Paint();
        bluePaint.setColor(0xFF0000FF);
        bluePaint.setStyle(Paint.Style.STROKE);
        //Paint for Red
        redPaint = new Paint();
        redPaint.setColor(0xFFFF0000);
        redPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBM(Bitmap bmImg) {
    	bm = bmImg;
    	// The message set here is what onDraw paints; a non-null bitmap clears it.
    	if(bm == null) status = "OutOfMemory, Please Exit!";
    	else status = "";
    }

    public void setHand(Bitmap handImg) {
    	hand = handImg;
    }
    
    public void setHandOffset(int x, int y) {
		handOffsetX = x; handOffsetY = y;
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
    	canvas.drawColor(0xFF000000);
    	// Recycled bitmaps are skipped because drawing one throws.
    	if( bm != null && !bm.isRecycled() ){
	    	// For example, a 480-wide canvas and a 320-wide bitmap give posX 80.
	    	int posX = (canvas.getWidth() - bm.getWidth())/2;
	    	int posY = 0;
	        canvas.drawBitmap(bm, posX, posY, null);
    	}
    	if(hand!=null){
    		// Drawn 5 pixels left and 2 up from the stored offset.
    		canvas.drawBitmap(hand, handOffsetX-5, handOffsetY-2, null);
    	}
    	
		if (status != "") {
			canvas.drawText(status, 160, 240, mPaint);
		}
    }
}
