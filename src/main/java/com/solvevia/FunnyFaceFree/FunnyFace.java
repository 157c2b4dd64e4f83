/*
 * Runs the start screen. It swaps between two background images every three seconds and turns
 * touches on three buttons into a camera capture, a gallery pick or a direct switch to
 * FunnyFaceImageView, passing the chosen picture through the static BitmapRGB.mImage. At start a
 * background thread fetches a promoted package from a server; if the package's id differs from the
 * stored one and it is not this app, a notification is posted after a long delay and the id is
 * then stored. The BACK key ends the whole process.
 */
package com.solvevia.FunnyFaceFree;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airpush.android.Airpush;
import com.gt.slinglabs.SlingLabs;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class FunnyFace extends Activity {
	
    /**
     * Each run swaps the background and schedules a fresh instance on timerAD after SPLASHTIME, so
     * once started it repeats until onDestroy cancels the timer.
     */
    private class CountDownAD extends TimerTask {
        
        public void run() {
        	if (!drawBG2) {
        		base.setBackgroundResource(R.drawable.wel_bg2);
        		drawBG2 = true;
        	} else {
        		base.setBackgroundResource(R.drawable.wel_bg1);        		
        		drawBG2 = false;
        	}
        	timerAD.schedule(new CountDownAD(), SPLASHTIME);
        }
    }
	
	/**
	 * Filled from the server reply or from fixed fallback values, which use id 0.
	 */
	class RemoteData
	{
		public int id;
		public String pkgName;
		public String pkgDesc;
	}
	
	private final String TAG = "FunnyFace";
	private NotificationManager m_NotificationManager;
	private PendingIntent m_PendingIntent;
	private Intent m_Intent;
	private Notification m_Notification;
	/**
	 * Written on the fetch thread and later read by the delayed runnable on the main thread.
	 */
	private static RemoteData rData;
	private int screenWW, screenHH;
	/**
	 * Touch area shared by all three buttons; a move outside it cancels the pending click.
	 */
	private Polygon myPolygon = null;
	
	private RelativeLayout base = null;
	
	private RelativeLayout cmd_snap = null;
	private RelativeLayout cmd_pick = null;
	private RelativeLayout cmd_demo = null;
	
	private TextView snap = null;
	private TextView pick = null;
	private TextView demo = null;
	
	/**
	 * Each flag is set on press, cleared when a move leaves myPolygon, and checked on release, so
	 * a button only acts when the finger is lifted without having left the area.
	 */
	private boolean isClickSnap = false;
	private boolean isClickPick = false;
	private boolean isClickDemo = false;	
		
    private final static int NO_ANIMATION   = 0;
    private final static int INCLUDE_IMAGES = 1;      
      
    private static final int SNAP_CODE = 1335;
    /**
     * The camera writes its picture here, and the SNAP_CODE result decodes it from the same path.
     */
    private static final String TMPFILE_PATH = Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera/snap_temp.png";
    
    private static final int PICK_CODE = 1336;
    public static final String CAMERA_IMAGE_BUCKET_NAME =
    	Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";    
    private static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
    
    /**
     * SPLASHTIME is the background swap period in milliseconds; NOTIFYTIME delays the notification
     * by 355 seconds, just under six minutes.
     */
    private final static long SPLASHTIME = 3000;
    private final static long NOTIFYTIME = 355000;
          
	private boolean debug = false;
    private Timer timerAD = new Timer();
    private Handler swapHandler = new Handler();
    /**
     * True while wel_bg2 is shown; both update and CountDownAD flip it.
     */
    private boolean drawBG2 = false;
    
	/**
	 * Blocks on the network, so it runs off the main thread. The whole body is read byte by byte,
	 * each byte appended as one char, then split on '#'. Exactly three parts give id, package and
	 * description; any other count gives one fixed fallback, and any exception, including a
	 * non-numeric id, gives another.
	 */
	RemoteData getRemoteServerData() {
		RemoteData temp = new RemoteData();    
		try {
			String httpURL = "http://updates.example/newPkg.php";
			URL url = new URL(httpURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			DataInputStream dis = new DataInputStream(con.getInputStream());
			StringBuffer buffer = new StringBuffer();
			while (true) {
			    int read = dis.read();
			    if (read < 0) {
			    	
			      // expected response: id#packageName#description
			      String[] pkgInfo = buffer.toString().split("#");
			      if (pkgInfo.length == 3) {
			    	  temp.id = Integer.parseInt(pkgInfo[0]);
			    	  temp.pkgName = pkgInfo[1];
			    	  temp.pkgDesc = pkgInfo[2];
			    	  break;
			      } else {
			    	  temp.id = 0;
			    	  temp.pkgName = "com.example.PhoneSketch";
			    	  temp.pkgDesc = "Try our latest app Phone Sketch!";			    	  
			    	  break;
			      }
			      
			    } else {
			      buffer.append((char) read);
			    }
			}	
			dis.close();
			con.disconnect();
			
		} catch (Exception e) {
			temp.id = 0;
			temp.pkgName = "com.example.wallpaper.fireworks";
			temp.pkgDesc = "Try our latest live wallpaper Fireworks!";
		}
		
		return temp;
    }
	
	/**
	 * Does nothing when either string is empty. The notification's tap opens a view intent for a
	 * link carrying the URL-encoded package name; posting with id 0 makes a newer notification
	 * replace an earlier one.
	 */
	void doNotify(String pkgName, String pkgDesc) {		
				
		if ((!"".equals(pkgName)) && (!"".equals(pkgDesc))) {
			m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			Uri mUri = Uri.parse("http://action.sponsormob.com/?e=2&p=YOUR_PUBLISHER_ID&c="+Uri.encode(pkgName));
	        m_Intent = new Intent(Intent.ACTION_VIEW, mUri);
	        m_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        m_PendingIntent = PendingIntent.getActivity(this, 0, m_Intent, 0);
	        
	        m_Notification = new Notification();
	        m_Notification.icon = R.drawable.notify_icon;
	        m_Notification.ledARGB=0xFFFF00FF;
	        //use ledARGB to set led color
	        m_Notification.ledOnMS=300;
	        //number of milliseconds to turn light on
	        m_Notification.ledOffMS=1000;
	        //number of milliseconds to turn light off
	        m_Notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        m_Notification.tickerText = pkgDesc;
	        // Resetting defaults to 0 first means only sound is added, so the custom LED colour
	        // and timing set above stay in force.
	        m_Notification.defaults = 0;
	        m_Notification.defaults |= Notification.DEFAULT_SOUND;
	        m_Notification.setLatestEventInfo(this, "New App!", pkgDesc, m_PendingIntent);
	        m_NotificationManager.notify(0, m_Notification);
		}
	}
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();    
        screenWW  = display.getWidth();
        screenHH = display.getHeight();
        
		setContentView(R.layout.init);                
		
        // Corners of a 142 by 80 rectangle measured from the touched view's top-left, the
        // coordinate space MotionEvent.getX and getY report in.
        Point[] p = {new Point(0, 0),
        			 new Point(142, 0),
        		     new Point(142, 80),
        		     new Point(0,80)
        				};
        				
        myPolygon = new Polygon(p);
		
		base = (RelativeLayout) findViewById(R.id.base);
		
		cmd_snap = (RelativeLayout) findViewById(R.id.cmd_snap);
		cmd_pick = (RelativeLayout) findViewById(R.id.cmd_pick);
		cmd_demo = (RelativeLayout) findViewById(R.id.cmd_demo);
		
		snap = (TextView) findViewById(R.id.txt_snap);
		snap.setOnTouchListener(mTouchListener);
		pick = (TextView) findViewById(R.id.txt_pick);
		pick.setOnTouchListener(mTouchListener);
		demo = (TextView) findViewById(R.id.txt_demo);
		demo.setOnTouchListener(mTouchListener);	
		        
        // Starts the background swap loop; the first swap happens SPLASHTIME after creation.
        update();	    	
        
        /*
         * New package notification: ask the server for its current package and
         * notify once per remote id, unless it is this app itself.
         */
		SharedPreferences notifySettings = getPreferences(MODE_PRIVATE);
		if (notifySettings != null) {
			final int sID = notifySettings.getInt("RemotePkgID", -1); // -1 => id not stored yet
			
			final String pkgName = FunnyFace.this.getPackageName();
			// The Handler posts to the main looper because onCreate runs on the main thread. The
			// fetch blocks, so it runs on a thread of its own.
			final Handler handler = new Handler();
			new Thread(new Runnable() {
				public void run() {
					rData = getRemoteServerData();
					// The stored id is compared with the new one, so each promoted id is announced
					// only once. Because the id is saved only when the delayed runnable runs, an
					// id whose delay never completes is announced again on a later launch.
					if ((rData.id != sID) && (!rData.pkgName.equals(pkgName))) {
						// Posted through the main-thread handler, so both the notification and the
						// preference write run on the main thread.
						handler.postDelayed(new Runnable() {
							public void run() {	
								doNotify(rData.pkgName, rData.pkgDesc);
								
								SharedPreferences settings = getPreferences(MODE_PRIVATE);
							    SharedPreferences.Editor editor = settings.edit();
							    editor.putInt("RemotePkgID", rData.id);
							    editor.commit();
							}}, NOTIFYTIME);
					}
				}
			}).start();
		}	                
		
		// Builds the Airpush and SlingLabs objects with the application context and keeps neither.
		new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY");
		
		new SlingLabs(getApplicationContext(), 77, 32);
    }
    
    /**
     * Each run posts the next one, so the swap keeps going until onDestroy removes it.
     */
    void update() {
    	// Posted to a Handler created on the main thread, so base can be changed directly here.
    	swapHandler.postDelayed(new Runnable() {
			public void run() {	
				if (!drawBG2) {
	        		base.setBackgroundResource(R.drawable.wel_bg2);
	        		drawBG2 = true;
	        	} else {
	        		base.setBackgroundResource(R.drawable.wel_bg1);        		
	        		drawBG2 = false;
	        	}
							
				update();
			}}, SPLASHTIME);
    }
    
    @Override
    protected void onDestroy() {
    	// Cancelling timerAD stops any CountDownAD chain, and clearing all of swapHandler's
    	// pending runnables ends the update loop, so neither touches base after destruction.
    	timerAD.cancel();
    	swapHandler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
    /**
     * The id is the hashCode of the lower-cased path, written as a decimal string.
     */
    private static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }
    
    /**
     * EXTRA_OUTPUT asks the camera app to write the full picture to TMPFILE_PATH; the result comes
     * back to onActivityResult under SNAP_CODE.
     */
    private void startCameraActivity(Activity activity, String action) {
            Intent intent = new Intent(action);
            intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( TMPFILE_PATH ) ) );
            activity.startActivityForResult(intent, SNAP_CODE);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (debug) Log.e(TAG, "" + requestCode + " : " + resultCode + " " + RESULT_OK);
            
            if (requestCode == SNAP_CODE && resultCode == RESULT_OK) {        
            		// A sample size of 4 divides each side by four, e.g. 2048x1536 decodes to
            		// 512x384, which the 90 degree rotation below turns into 384x512.
            		BitmapFactory.Options options = new BitmapFactory.Options();
        			options.inSampleSize = 4; // 1/4 Original Size
        			Bitmap bm = BitmapFactory.decodeFile(TMPFILE_PATH, options);
        			// A missing or undecodable picture leaves the user on this screen.
        			if (bm == null) return;
                                          

                    if (debug) Log.e(TAG, ""+bm.getWidth()+" X "+bm.getHeight());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // A 90 degree rotation yields a new bitmap, so the decoded one can be recycled
                    // straight after.
                    Bitmap rbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);                    
                    // FunnyFaceImageView is started right after this, and the picture is handed to
                    // it through this static field.
                    BitmapRGB.mImage = rbm;
                    bm.recycle();
                    bm = null;
                    
                    if (debug) Log.e(TAG, ""+rbm.getWidth()+" X "+rbm.getHeight());                    
                    
                    Intent aIntent = new Intent(this, FunnyFaceImageView.class);
            		startActivity(aIntent);	
            } else if ((requestCode == PICK_CODE) && (resultCode == RESULT_OK) && (data != null)) {

            	Uri uri = data.getData();
            	String mimeType = data.getType();
            	if (debug) Log.e(TAG, "type = "+mimeType);
            	            	
            	if (uri != null) {
            	       //user has picked an image            		
            		String uriStr = uri.toString();
            		if (debug) Log.e(TAG, "path = "+uriStr);
            		// For file URIs the absolute path is only worked out for the debug log;
            		// loading always goes through the content resolver.
            		if (uriStr.toLowerCase().startsWith("file://")) {
            			File fullFile = new File(URI.create(uriStr));
            			String fileName = fullFile.getAbsolutePath();
            			if (debug) Log.e(TAG, "path = " + fileName);
            		}
            		try {
            			// Loads at full size, unlike the camera path. An exception or
            			// OutOfMemoryError is only logged, and the user stays on this screen.
            			Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);            			                    			
            			if (debug) Log.e(TAG, "" + bm.getWidth() + " X " + bm.getHeight());
            			BitmapRGB.mImage = bm;
            			
            			Intent aIntent = new Intent(this, FunnyFaceImageView.class);
                		startActivity(aIntent);
                		
            		} catch (Exception | OutOfMemoryError e) {
            			Log.e(TAG, "Exception: "+e.toString());
            		}
            	}
            	
            } else {
                    super.onActivityResult( requestCode, resultCode, data );
            }

    }
    
    /**
     * Any image type can be chosen; the reply reaches onActivityResult under PICK_CODE.
     */
    private void startGalleryActivity(Activity activity, String windowTitle, int mediaTypes) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        activity.startActivityForResult(pickIntent, PICK_CODE);
    }  
    
	 /**
	  * Returning true consumes every event, including ACTION_DOWN, so the move and up events of
	  * the same gesture keep coming to this listener.
	  */
	 View.OnTouchListener mTouchListener = new View.OnTouchListener()
	 { 
		    public boolean onTouch(View v, MotionEvent e)
		    {				       
		        if (v == snap) {
		        	if(e.getAction() == MotionEvent.ACTION_DOWN){
		        		isClickSnap = true;
		        		cmd_snap.setBackgroundResource(R.drawable.wel_button_pressed); 
		        	} else if (e.getAction() == MotionEvent.ACTION_UP) {		        		
		        		cmd_snap.setBackgroundResource(R.drawable.wel_button);
		        		if (isClickSnap) {
		        			startCameraActivity(FunnyFace.this, MediaStore.ACTION_IMAGE_CAPTURE);		        			
		        		}
		        	}else if(e.getAction() == MotionEvent.ACTION_MOVE){
		        		Point p = new Point((int)e.getX(), (int)e.getY());
		        		if (!myPolygon.contains(p)) {
		        			isClickSnap = false;
		        		}		        		
		        	}		        	
		        } else if (v == pick) {
		        	if(e.getAction() == MotionEvent.ACTION_DOWN){
		        		isClickPick = true;
		        		cmd_pick.setBackgroundResource(R.drawable.wel_button_pressed); 		        		
		        	} else if (e.getAction() == MotionEvent.ACTION_UP) {		        		
		        		cmd_pick.setBackgroundResource(R.drawable.wel_button);
		        		if (isClickPick) {
		        			startGalleryActivity(FunnyFace.this, "Pick Picture", INCLUDE_IMAGES);		        			
		        		}
		        	}else if(e.getAction() == MotionEvent.ACTION_MOVE){
		        		Point p = new Point((int)e.getX(), (int)e.getY());
		        		if (!myPolygon.contains(p)) {
		        			isClickPick = false;
		        		}		        		
		        	}
		        } else if (v == demo) {
		        	if(e.getAction() == MotionEvent.ACTION_DOWN){
		        		isClickDemo = true;
		        		cmd_demo.setBackgroundResource(R.drawable.wel_button_pressed3); 		        		
		        	} else if (e.getAction() == MotionEvent.ACTION_UP) {		        		
		        		cmd_demo.setBackgroundResource(R.drawable.wel_button3);
		        		if (isClickDemo) {
		        			// mImage is not set here, so the view gets whatever picture that field
		        			// already holds.
		        			Intent aIntent = new Intent(FunnyFace.this, FunnyFaceImageView.class);
		        			startActivity(aIntent);
		        		}
		        	}else if(e.getAction() == MotionEvent.ACTION_MOVE){
		        		Point p = new Point((int)e.getX(), (int)e.getY());
		        		if (!myPolygon.contains(p)) {
		        			isClickDemo = false;
		        		}		        		
		        	}
		        }
		        
		        return true;
		    }    
	 };
	 
	 
	 /**
	 * for catching the BACK key event
	 * @param event KeyEvent object, holds event information
	 * @return Returns whether the event is handled completely or not
	 */    
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean ret;    
    final int keycode = event.getKeyCode();
    switch(keycode) {
      case KeyEvent.KEYCODE_BACK:
        // user pressed BACK key, close the activity and exit
        finish();
        // The action is not checked, so the first BACK event, the key press, already ends the
        // process.
        System.exit(0);
        ret = true;
        break;
      default:
        // pass to the super class to process
        ret = super.dispatchKeyEvent(event);
    }
    return ret;
  }	    

}
