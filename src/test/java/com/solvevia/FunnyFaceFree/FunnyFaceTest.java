/*
 * Drives the FunnyFace start screen through Robolectric: its three buttons with press feedback,
 * the alternating background, and the camera and gallery results that fill BitmapRGB.mImage and
 * open the editor. Every launch also fetches an update answer, which a loopback HTTP server
 * supplies through the JVM proxy properties; the answer decides a delayed notification and the id
 * kept in the activity's preferences. Tests set answer and held before launching, then idle the
 * main looper for the notice delay. The boot receiver's manifest entry is checked last.
 */
package com.solvevia.FunnyFaceFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
public class FunnyFaceTest {
	private HttpServer updates;
	private String answer = "";
	/**
	 * A latch at 0 lets replies go out at once; a test swaps in a held latch to see whether the
	 * launch waits for the reply.
	 */
	private CountDownLatch held = new CountDownLatch(0);
	/**
	 * Set on the server thread and read on the test thread, hence volatile.
	 */
	private volatile boolean answered;

	/** Every test points the app's update fetch at this loopback server through the proxy. */
	@Before
	public void startUpdateServer() throws Exception {
		// Port 0 picks a free port, and the server listens on loopback only.
		updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One handler for every path, so whatever URL the app requests, it gets answer.
		updates.createContext("/", exchange -> {
			try {
				// If the latch is still held after 5 seconds, the handler sends its reply anyway.
				held.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = answer.getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// Set only after the body has been written and the exchange closed.
			answered = true;
		});
		updates.start();
		// These JVM-wide settings are never cleared; each test's @Before points them at its own
		// new port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(updates.getAddress().getPort()));
	}

	@After
	public void stopUpdateServer() {
		// Stops without any grace delay.
		updates.stop(0);
		BitmapRGB.mImage = null;
		// The camera temp file goes first, then its folder, which only deletes when empty.
		new File(FunnyFace.CAMERA_IMAGE_BUCKET_NAME, "snap_temp.png").delete();
		new File(FunnyFace.CAMERA_IMAGE_BUCKET_NAME).delete();
	}

	/** Waits while a thread runs one of the start screen's own runnables, such as its update fetch. */
	private static void awaitFetch() {
		FunnyFaceImageViewTest.await(() -> !FunnyFaceImageViewTest.workerAlive(FunnyFace.class));
	}

	private static FunnyFace launch() {
		FunnyFace activity = Robolectric.buildActivity(FunnyFace.class).setup().get();
		// Waiting for the fetch thread keeps its reply from spilling into the test's later steps.
		awaitFetch();
		return activity;
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int background(Activity activity, int id) {
		// Gives the drawable resource that the view's background was created from.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid-colour PNG is enough for the app to decode.
		bitmap.eraseColor(0xFF3366CC);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void launchShowsTheButtonsAndSwapsTheBackground() {
		FunnyFace activity = launch();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("Camera", ((TextView) activity.findViewById(R.id.txt_snap)).getText().toString());
		assertEquals("Gallery", ((TextView) activity.findViewById(R.id.txt_pick)).getText().toString());
		assertEquals("Demo", ((TextView) activity.findViewById(R.id.txt_demo)).getText().toString());
		assertEquals(R.drawable.wel_bg1, background(activity, R.id.base));
		// After each 3 seconds of idle the background swaps, so the two images alternate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.wel_bg2, background(activity, R.id.base));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(R.drawable.wel_bg1, background(activity, R.id.base));
	}

	@Test
	public void eachButtonShowsItsPressAndActs() {
		FunnyFace activity = launch();
		// Each row holds the text view touched, the view whose background shows the press, and the
		// pressed and released drawables; the demo button has its own pair.
		int[][] buttons = {
				{R.id.txt_snap, R.id.cmd_snap, R.drawable.wel_button_pressed, R.drawable.wel_button},
				{R.id.txt_pick, R.id.cmd_pick, R.drawable.wel_button_pressed, R.drawable.wel_button},
				{R.id.txt_demo, R.id.cmd_demo, R.drawable.wel_button_pressed3, R.drawable.wel_button3}};
		Intent[] started = new Intent[3];
		for (int i = 0; i < 3; i++) {
			View text = activity.findViewById(buttons[i][0]);
			touch(text, MotionEvent.ACTION_DOWN, 10, 10);
			assertEquals(buttons[i][2], background(activity, buttons[i][1]));
			touch(text, MotionEvent.ACTION_UP, 10, 10);
			assertEquals(buttons[i][3], background(activity, buttons[i][1]));
			started[i] = shadowOf(activity).getNextStartedActivity();
		}
		// The camera is told to write snap_temp.png, the gallery asks for any image, and the demo
		// opens the editor directly.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started[0].getAction());
		assertTrue(((Uri) started[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith("/DCIM/Camera/snap_temp.png"));
		assertEquals(Intent.ACTION_GET_CONTENT, started[1].getAction());
		assertEquals("image/*", started[1].getType());
		assertEquals(FunnyFaceImageView.class.getName(), started[2].getComponent().getClassName());
	}

	@Test
	public void aMoveOutsideTheButtonCancelsThePress() {
		FunnyFace activity = launch();
		View demo = activity.findViewById(R.id.txt_demo);
		touch(demo, MotionEvent.ACTION_DOWN, 10, 10);
		// The move ends outside the button, so the press is dropped and the up starts nothing.
		touch(demo, MotionEvent.ACTION_MOVE, 142, 40);
		touch(demo, MotionEvent.ACTION_UP, 142, 40);
		assertEquals(R.drawable.wel_button3, background(activity, R.id.cmd_demo));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraPictureOpensTheEditorAtAQuarterTurned() throws Exception {
		FunnyFace activity = launch();
		touch(activity.findViewById(R.id.txt_snap), MotionEvent.ACTION_DOWN, 10, 10);
		touch(activity.findViewById(R.id.txt_snap), MotionEvent.ACTION_UP, 10, 10);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		// Writes an 80x40 picture at the path the camera was told to use.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 80, 40);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// 80x40 comes back as 10x20: turned a quarter, so width and height swap (40x80), then
		// scaled down by 4.
		assertEquals(10, BitmapRGB.mImage.getWidth());
		assertEquals(20, BitmapRGB.mImage.getHeight());
		assertEquals(FunnyFaceImageView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Robolectric fakes the gallery's getBitmap; this runs the framework's own, which reads the Uri. */
	@Implements(MediaStore.Images.Media.class)
	public static class ReadingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
			// @Direct runs the framework's body instead of this shadow, so the call does not
			// recurse.
			return reflector(MediaReflector.class).getBitmap(resolver, uri);
		}
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}

	@Test
	@Config(shadows = ReadingMedia.class)
	public void galleryPictureOpensTheEditorAndAnUnreadableOneStays() throws Exception {
		FunnyFace activity = launch();
		touch(activity.findViewById(R.id.txt_pick), MotionEvent.ACTION_DOWN, 10, 10);
		touch(activity.findViewById(R.id.txt_pick), MotionEvent.ACTION_UP, 10, 10);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// A Uri to a file that does not exist leaves no image and opens no editor.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "none.png"))));
		assertNull(BitmapRGB.mImage);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A 60x30 gallery picture arrives neither turned nor scaled, unlike the camera path.
		File file = picture(new File(dir, "pick.png"), 60, 30);
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(60, BitmapRGB.mImage.getWidth());
		assertEquals(30, BitmapRGB.mImage.getHeight());
		assertEquals(FunnyFaceImageView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static int storedId(FunnyFace activity) {
		// -1 means no notice id has been stored yet.
		return activity.getPreferences(Context.MODE_PRIVATE).getInt("RemotePkgID", -1);
	}

	@Test
	public void newAppNoticeShowsOncePerIdWithoutHoldingTheLaunch() {
		// The answer takes the form id#package#text.
		answer = "7#com.other.app#Hello";
		// The server holds its reply until countDown, so answered still being false after setup
		// proves that the launch did not wait for the fetch.
		held = new CountDownLatch(1);
		FunnyFace activity = Robolectric.buildActivity(FunnyFace.class).setup().get();
		assertFalse("the launch waited for the update server", answered);
		held.countDown();
		awaitFetch();
		// The notice is delayed: none has appeared after 354 seconds, and one appears by 355.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(354));
		assertEquals(0, notifications().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("Hello", n.tickerText.toString());
		assertEquals("New App!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notice opens a web page for the package named in the answer.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("http://action.sponsormob.com/?e=2&p=YOUR_PUBLISHER_ID&c=com.other.app", open.getData().toString());
		assertEquals(7, storedId(activity));

		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The second launch gets the same id 7, which is already stored, so no notice shows even
		// after 400 seconds.
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		assertEquals(0, notifications().size());
	}

	@Test
	public void noticeSkipsThisAppAndFallsBackOnBadAnswers() {
		// An answer naming this app's own package gives no notice.
		answer = "9#com.solvevia.FunnyFaceFree#Us";
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		assertEquals(0, notifications().size());

		// An answer that does not parse falls back to a built-in message and stores id 0.
		answer = "garbage";
		FunnyFace activity = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		assertEquals("Try our latest app Phone Sketch!", notifications().getAllNotifications().get(0).tickerText.toString());
		assertEquals(0, storedId(activity));

		// Clearing the stored id lets the next fallback notice show.
		activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
		// A non-numeric id also falls back, to a different built-in message than the unparsable
		// answer got.
		answer = "x#com.other.app#Hi";
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
		assertEquals("Try our latest live wallpaper Fireworks!", notifications().getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void bootReceiverIsRegisteredForBootCompleted() {
		Context app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// BootReceiver is the first receiver the manifest gives for boot-completed.
		assertEquals(BootReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(boot));
	}
}
