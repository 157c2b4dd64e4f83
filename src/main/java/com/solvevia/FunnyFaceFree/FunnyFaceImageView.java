/*
 * Shows a face photo scaled to the screen width and warps it with a Bulge centred on the point the
 * user taps, at a strength picked on a seek bar, then saves the warped result as a JPEG under
 * /sdcard/FunnyFace and registers it in the media store. The image, its pixel array and a
 * per-pixel table live in static BitmapRGB fields: Initialize fills the image, init fills the
 * table and releaseMemory clears them all. Initialize must run first because it sets mWidth and
 * mHeight, which init, Bulge and the touch mapping rely on. Each warp runs on a worker thread,
 * stores its result in bm and the view, and posts UPDATE_VIEW so the redraw happens on the UI
 * thread. Saving is only allowed once the ad manager reports valid registration data; otherwise
 * gotoBuy shows a buy-or-register dialog instead.
 */
package com.solvevia.FunnyFaceFree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public class FunnyFaceImageView extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Seek bar range is 0..400, and onProgressChanged centres it so the bulge strength spans
	 * -200..200.
	 */
	private static final int PROGRESS_MAX = 400;
	
	/**
	 * Message code the worker thread sends to myViewUpdateHandler so the view is invalidated on
	 * the UI thread.
	 */
	private static final int UPDATE_VIEW = 0x101;
	
	/**
	 * Media store collection where saved JPEGs are registered so other apps can list them.
	 */
	private static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
	private IAdManager adManager;
	private String userEmail = "";
	/**
	 * Screen size in pixels, read in onCreate; Initialize scales the photo to screenWW.
	 */
	private int screenWW;
	private int screenHH;
	
	private final String TAG = "FunnyFace";
	private boolean debug = false;
	/**
	 * Size of the scaled photo set by Initialize, used to size the pixel table and Bulge and to
	 * turn a tap into an offset from the image centre.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Latest warped bitmap; it stays null until the first warp, and the save button does nothing
	 * while it is null.
	 */
	private Bitmap bm = null;
	private SeekBar mSeekBar = null;

	public void showAlert(Context mContext,String title, int icon,String message, String buttonText, boolean shorts) {
		new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
	}
   
    

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(android.R.style.Theme_Light);
			
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int ori = display.getOrientation();
		screenWW = display.getWidth();
		screenHH = display.getHeight();
		if(debug)		
		Log.e(getString(R.string.app_name), ori+" screenWW="+display.getWidth()+" screenHH="+display.getHeight());
		setContentView(R.layout.main);
		
		// Initialize has to come before the worker and the Bulge because both read mWidth and
		// mHeight, which it sets.
		BitmapRGB.collectMemory("Before-Initialize");
		Initialize();
		BitmapRGB.collectMemory("After-Initialize");
		
		// Builds the per-pixel table on a worker thread while a progress dialog is shown
		Runnable Init = new Runnable() {
			public void run() {
				pd = ProgressDialog.show(FunnyFaceImageView.this,
						"\'Initializing...", "Please be patient!", true, false);
				new Thread(new Runnable() {
					public void run() {	
						// The worker has its own Looper while the progress dialog is dismissed from
						// it; quit() lets loop() return, so the thread ends.
						Looper.prepare();				
						init(mWidth, mHeight);
						pd.dismiss();

						Looper.myLooper().quit();
						Looper.loop();

					}
				}).start();

			}
		};
		// Called directly on the UI thread so the progress dialog is created here; only the table
		// building runs on the new thread.
		Init.run();
		
		myBulge = new Bulge(mWidth, mHeight);
		
		
		
		// gotoBuy later consults this manager's registration data to decide whether saving is
		// allowed.
		adManager = AdManagerFactory.createInstance(this.getApplication());
		
		adManager.setRegistrationRequired(false);
		adManager.setRegistrationMode(IAdManager.RegistrationMode.RegistrationAdHoc);
		
		AdView gAdView = (AdView)findViewById(R.id.ad);
	    AdRequest request = new AdRequest();
	    gAdView.loadAd(request);

	}
	
 
    /**
     * Recycles and nulls the static image, so the next Initialize takes the random-image branch;
     * it expects BitmapRGB.mImage to be non-null, as Initialize leaves it.
     */
    void releaseMemory()
    {
    	BitmapRGB.mImage.recycle();
    	BitmapRGB.mImage = null;
    	if(bm!=null)
    	{
    		bm.recycle();
    		bm = null;
    	}
    	
    	BitmapRGB.mPixels = null;
    	
    	BitmapRGB.sourceBitmapRGB = null;
    	
    	BitmapRGB.xPixels = null;
    	BitmapRGB.collectMemory("releaseMemory");
    }
    

	/**
	 * Created in a field initializer on the UI thread, so handleMessage runs there; a dismiss
	 * failure (for example a dialog already closed) is swallowed so the redraw still happens.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VIEW:
				sv.invalidate();
				try {
					pd.dismiss();
					
				} catch (Exception e) {
					
				}
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	private ProgressDialog pd;


	/**
	 * Warp strength passed to Bulge.process; the seek bar sets it to progress - 200, so progress
	 * 80 gives the starting value -120.
	 */
	private int bulge = -120;
	/**
	 * Offset of the last tap from the image centre, passed with bulge to Bulge.process.
	 */
	private float offsetX = 0;
	private float offsetY = 0;

	private Bulge myBulge = null;
	private Sketch mySketch = null;


	
	/**
	 * Relies on pd having been created in onCreate; it reuses a dialog that is still showing
	 * rather than opening a second one, and reads bulge, offsetX and offsetY at the moment the
	 * worker runs.
	 */
	private void processing() {
		
		if (!pd.isShowing()) {
			pd = ProgressDialog.show(this, null,
					"processing, please wait...");
		}
		new Thread(new Runnable() {
			public void run() {	
				Looper.prepare();
		
				if(myBulge != null)
				{
					myBulge.process(bulge, offsetX, offsetY);
					bm = myBulge.getDestBmp();
					sv.setBM(bm);
					
				}
						
				pd.dismiss();
				Message m = new Message();
				m.what = UPDATE_VIEW;
				// The view is redrawn through the handler because invalidate here would run on the
				// worker thread.
				myViewUpdateHandler.sendMessage(m);

				Looper.myLooper().quit();
				Looper.loop();

			}
		}).start();

	}

	
	/**
	 * Only stores the strength, for example progress 350 gives bulge 150; the warp waits for
	 * onStopTrackingTouch so it runs once per drag rather than on every step.
	 */
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
	
		bulge = progress - PROGRESS_MAX / 2;
	}

	public void onStartTrackingTouch(SeekBar seekbar) {

	}

	public void onStopTrackingTouch(SeekBar seekbar) {

		processing();
	}

	Bitmap mHand = null;
	private SampleView sv;
	/**
	 * Wires the buttons and seek bar, then scales the photo to the screen width. Errors are shown
	 * in an alert, and OutOfMemoryError is caught separately because it is not an Exception.
	 */
	void Initialize() {
		try {
			mBackButton = (Button) findViewById(R.id.back);
			mBackButton.setOnClickListener(mButtonListener);
			mHomeButton = (Button) findViewById(R.id.home);
			mHomeButton.setOnClickListener(mButtonListener);
			mSaveButton = (Button) findViewById(R.id.save);
			mSaveButton.setOnClickListener(SaveButtonListener);
			
			mSeekBar = (SeekBar) findViewById(R.id.SEEKBAR);
			mSeekBar.setOnSeekBarChangeListener(this);
			mSeekBar.setMax(PROGRESS_MAX);

			mHand = BitmapFactory
					.decodeResource(this.getResources(), R.drawable.hand);
			int[] id = { R.drawable.ff, R.drawable.mm,
					R.drawable.test1, R.drawable.test2, R.drawable.test3,
					R.drawable.test4, R.drawable.test5, R.drawable.test6,
					R.drawable.test7, R.drawable.test8, R.drawable.test9,
					R.drawable.test10, R.drawable.test11, R.drawable.test12,
					R.drawable.test13, R.drawable.test14 };
			
			// With no image from earlier, one of the 16 bundled drawables is picked at random;
			// otherwise the existing static image is rescaled.
			if (BitmapRGB.mImage == null) {
				Random random = new Random();
				int ii = random.nextInt(id.length);
				Bitmap temp = BitmapFactory.decodeResource(this.getResources(),
						id[ii]);
				int finalImgWidth = screenWW;
				// The height keeps the aspect ratio with integer division, for example a 600x800
				// drawable on a 480-wide screen gives 800*480/600 = 640.
				int finalImgHeight = temp.getHeight() * finalImgWidth
						/ (temp.getWidth());
				BitmapRGB.mImage = Bitmap.createScaledBitmap(temp, finalImgWidth, finalImgHeight, true);
			} else {
				int finalImgWidth = screenWW;
				int finalImgHeight = BitmapRGB.mImage.getHeight() * finalImgWidth / (BitmapRGB.mImage.getWidth());
				BitmapRGB.mImage = Bitmap.createScaledBitmap(BitmapRGB.mImage, finalImgWidth, finalImgHeight, true);
			}
		
			mWidth = BitmapRGB.mImage.getWidth();
			mHeight = BitmapRGB.mImage.getHeight();
			
			
			
			
			if(debug)
			Log.e(TAG, mWidth+"X"+mHeight+" "+mWidth*mHeight*3*4/1024/1024+"MB");
			
			sv = (SampleView) findViewById(R.id.sv);
			sv.setBM(BitmapRGB.mImage);
			sv.setHand(mHand);
			// The hand marker starts at the image centre, which matches zero offsets.
			sv.setHandOffset(mWidth / 2, mHeight / 2);
			sv.setOnTouchListener(mTouchListener);
			sv.invalidate();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			MyUtil.showAlert(this,"Initialize Fail:",0,e.toString(),"OK",false);
		}
		catch (OutOfMemoryError oe) {
			MyUtil.showAlert(this,"Error: ",0,oe.toString(),"OK",false);
		}
	}

	private Button mBackButton = null;
	private Button mHomeButton = null;
	private Button mSaveButton = null;
	private boolean isClick = false;

	/**
	 * Back frees the static bitmaps and closes the activity; Home shows the unwarped image again
	 * but keeps bm, so a save still writes the last warp.
	 */
	View.OnClickListener mButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == mBackButton) {
				releaseMemory();
				finish();
			} else if (v == mHomeButton) {
				sv.setBM(BitmapRGB.mImage);

				sv.invalidate();
				
			}
		}
	};

	/**
	 * Every event moves the hand marker; a DOWN followed by an UP runs one warp. For example, with
	 * a 480x640 image, releasing at (300,200) gives offsets (60,-120). It returns true so the view
	 * keeps receiving the events that follow a DOWN.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (v == sv) {
				sv.setHandOffset((int) event.getX(), (int) event.getY());

				sv.invalidate();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isClick = true;

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isClick) {
						offsetX = event.getX() - mWidth / 2;
						offsetY = event.getY() - mHeight / 2;
						processing();
						isClick = false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				}
			}

			return true;
		}

	};

	/**
	 * The hardware back key is consumed and does nothing, so the activity is left through the
	 * on-screen Back button, which releases memory first.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		boolean handled = false;
		switch (keycode) {

		case KeyEvent.KEYCODE_BACK:
			handled = true;
			break;
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	/**
	 * Creates /sdcard/FunnyFace if needed and opens a new file in it; on any failure it shows an
	 * alert and returns null, and the caller must close a returned stream.
	 */
	private OutputStream getNewPhotoOutputStream(String file_name) {
		OutputStream file_out_stream = null;

		File sdcard = new File("/sdcard");
		if (sdcard.exists()) {
			File ff = new File(sdcard, "FunnyFace");
			if(debug)
			Log.e(TAG, ff.exists()+" "+ff.isDirectory()+" "+ ff.canWrite());
			if (ff.exists()) {
				if (!ff.isDirectory()) {
					if(debug)
					Log.e(TAG, "/sdcard/FunnyFace exists but is not a directory");
					MyUtil.showAlert(this,"Save Failure:",0,"/sdcard/FunnyFace exists but is not a directory","OK",false);
					return null;
				}
			} else {
				if (!ff.mkdir()) {
					MyUtil.showAlert(this,"Save Failure:",0,"Could not create /sdcard/FunnyFace directory","OK",false);
					if(debug)
					Log.e(TAG, "Could not create /sdcard/FunnyFace directory");
					return null;
				}
			}
			try {
				file_out_stream = new FileOutputStream(new File(ff, file_name));
			} catch (FileNotFoundException ex) {
				MyUtil.showAlert(this,"Save Failure:",0,"Could not create FileOutputStream","OK",false);
				Log.e(TAG, "Could not create FileOutputStream " + ex.toString());
			} catch (Exception ie)
			{
				MyUtil.showAlert(this,"Save Failure:",0,"Could not create new file!","OK",false);
				Log.e(TAG, ie.toString());
			}
		} else
		{
			MyUtil.showAlert(this,"Save Failure:",0,"/sdcard does not exist","OK",false);
			if(debug)
			Log.e(TAG, "/sdcard does not exist");
		}

		return file_out_stream;
	}


	/**
	 * Saving is skipped when gotoBuy shows its dialog. Otherwise the file is named after the
	 * current time in milliseconds, for example 1234567890.jpg, written at JPEG quality 100, and,
	 * once the stream closes, registered with title "FF" plus that name.
	 */
	View.OnClickListener SaveButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			try
			{

			if(!gotoBuy())
			{

			Date now = new Date();
			long dateTaken = now.getTime();
			String fileName = dateTaken+".jpg";

			OutputStream out_stream = bm == null ? null : getNewPhotoOutputStream(fileName);
			// A null stream means there is no result yet or the failure alert was already shown.
			if (bm != null && out_stream != null) {
				bm.compress(Bitmap.CompressFormat.JPEG,100,out_stream);
				try {
					out_stream.close();
					
					MyUtil.showAlert(FunnyFaceImageView.this,"Save Success:",0,"/sdcard/FunnyFace/\n"+fileName+"!","OK",false);
					
					String filePath = "/sdcard/FunnyFace/"+fileName;
					// The file size is read back from disk after the close so the media store
					// entry matches the written bytes.
					long size = new File(filePath).length();
					updateStorage("FF"+fileName, fileName, dateTaken, filePath,
							size);
				} catch (IOException ie) {
					Log.e(TAG, "Closing Stream Exception: " + ie.toString());
				}
			}
			}
			
			}
			catch(Exception e)
			{
				Log.e(TAG,e.toString());
				MyUtil.showAlert(FunnyFaceImageView.this,"Save Failure:",0,e.toString(),"OK",false);
			}
		}
	};


	
	/**
	 * Opens the ad manager's registration screen from the notice dialog.
	 */
	DialogInterface.OnClickListener registerListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
	
				adManager.startRegistrationActivity();
				
		}
	};
	
	/**
	 * Opens a store search and finishes this activity, so the static image is not released here.
	 */
	DialogInterface.OnClickListener buyListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
	    Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");

	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    startActivity(intent);
	    finish();
		}
	};
	
	
	// Returns true when the purchase/registration dialog was shown instead of allowing the save
	private boolean gotoBuy() {
		
		boolean isPop = false;
		
		// A registered user's email is kept and the offer screen is started, but isPop stays
		// false, so the save continues.
		if(adManager.hasValidRegistrationData())
		{
			userEmail = adManager.getRegistrationData("email");
			adManager.startMultiOfferActivity();
		}
		else
		{
			isPop = true;
			new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Notice:")
            .setMessage("This feature is for paid version. Please consider to purchase it! Or register to have a free try?")
            .setPositiveButton("Buy",buyListener)
            .setNegativeButton("Register", registerListener)
            .setCancelable(false)
            .show();
		}
		
		return isPop;
	}
	
	/**
	 * The ContentValues capacity of 9 is only an initial size; six columns are filled.
	 */
	private void updateStorage(String title, String filename, long dateTaken,
			String filePath, long size) {

		ContentValues values = new ContentValues(9);

		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, filePath);
		values.put(MediaStore.Images.ImageColumns.SIZE, size);

		getContentResolver().insert(STORAGE_URI, values);

	}

	/**
	 * Runs on the worker thread. WW and HH must match BitmapRGB.mImage's size, or getPixels
	 * throws. Pixels are read row by row, so (h=2, w=5) in a 480-wide image sits at index 2*480+5
	 * = 965.
	 */
	private void init(int WW, int HH) {
		long start = System.currentTimeMillis();
		BitmapRGB.mPixels = new int[WW * HH];
		BitmapRGB.mImage.getPixels(BitmapRGB.mPixels, 0, WW, 0, 0, WW, HH);		
		
		BitmapRGB.sourceBitmapRGB = new BitmapRGB[HH][WW];
		
		for(int h = 0;h<HH;h++)
		{
			for(int w = 0;w<WW;w++)
			{
				int ii = h*WW+w;
				int pixel = BitmapRGB.mPixels[ii];
				// Splits the packed ARGB int, for example 0xFF336699 gives alpha 255, red 51,
				// green 102 and blue 153.
				int alpha = (pixel >> 24) & 0xff;
				int red = (pixel >> 16) & 0xff;
				int green = (pixel >> 8) & 0xff;
				int blue = pixel & 0xff;
				if(alpha != 255)
				{
					if(debug)
					Log.e(TAG,h+" "+w+" alpha="+alpha);
				}
				BitmapRGB.sourceBitmapRGB[h][w] = new BitmapRGB(alpha,red,green,blue);				
			}
		}
		BitmapRGB.collectMemory("init");
			
		long end = System.currentTimeMillis();
		if(debug)
		Log.e(TAG,"init: "+(end - start)+" msec");

	}


}
