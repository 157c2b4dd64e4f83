/*
 * Drives the FunnyFaceImageView editor through Robolectric. open puts a picture into the static
 * BitmapRGB.mImage, builds the activity, then idles the main looper until the init dialog is gone
 * and no editor worker thread is left. tap sends a touch to the SampleView and waits for the
 * editor's private bm to become a new bitmap; private fields are read by reflection. The save
 * tests register through the ad manager, install a media provider and create the /sdcard/FunnyFace
 * folder. Because the image data is static and files stay on disk, reset clears both after every
 * test.
 */
package com.solvevia.FunnyFaceFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.StandInAdManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FunnyFaceImageViewTest {
	/**
	 * Save writes under this folder; the tests create it themselves and flag what they made, so
	 * reset removes only that.
	 */
	private static final File SDCARD = new File("/sdcard");
	private static final File FOLDER = new File(SDCARD, "FunnyFace");
	private boolean madeSdcard;
	private boolean madeFolder;
	/**
	 * The JPEG a save test found through the media insert, deleted in reset.
	 */
	private File saved;

	@After
	public void reset() {
		// The editor's image, pixel array and source grid are static, so each is nulled to keep
		// tests apart.
		BitmapRGB.mImage = null;
		BitmapRGB.mPixels = null;
		BitmapRGB.sourceBitmapRGB = null;
		// Order matters: a directory only deletes when empty, so the saved file goes before FOLDER
		// and FOLDER before SDCARD.
		if (saved != null) saved.delete();
		if (madeFolder) FOLDER.delete();
		if (madeSdcard) SDCARD.delete();
	}

	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on owner's exact class, not inherited
			// ones; a missing name fails the test as an AssertionError.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until done holds, as the app's workers post to it. */
	static void await(BooleanSupplier done) {
		// 2000 rounds of idle plus a 10 ms sleep give a worker roughly 20 seconds before the test
		// fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idling, so results that a worker posted to the main thread are applied
			// before the condition is read.
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("a worker did not finish");
	}

	/** True while a thread runs one of owner's own runnables, such as the editor's init or processing worker. */
	static boolean workerAlive(Class<?> owner) {
		// Inner and anonymous classes of owner are named owner's name plus $, so a frame from one
		// on any thread's stack counts as a live worker.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(owner.getName() + "$")) return true;
		return false;
	}

	/** A 160x120 picture whose red follows x and green follows y. */
	private static Bitmap gradient() {
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				picture.setPixel(x, y, 0xFF000040 | (x << 16) | (2 * y << 8));
		return picture;
	}

	private static FunnyFaceImageView open(Bitmap picture) {
		// The editor takes its picture from this static; null makes it open its demo face, as the
		// demo test shows.
		BitmapRGB.mImage = picture;
		FunnyFaceImageView editor = Robolectric.buildActivity(FunnyFaceImageView.class).setup().get();
		// The dialog is captured before waiting so the wait can watch it close.
		ProgressDialog initializing = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Both conditions are checked, so the method does not return while the init thread is
		// still running after the dialog closes.
		await(() -> !initializing.isShowing() && !workerAlive(FunnyFaceImageView.class));
		return editor;
	}

	private static boolean logged(String step) {
		// Matches editor log lines that begin with the step name followed by a colon and a space.
		return ShadowLog.getLogsForTag(BitmapRGB.TAG).stream().anyMatch(log -> log.msg.startsWith(step + ": "));
	}

	private static Bitmap tap(FunnyFaceImageView editor, int x, int y) {
		// The current result is kept so the wait can tell when processing has swapped in a new
		// bitmap.
		Bitmap before = (Bitmap) field(editor, "bm");
		View sv = editor.findViewById(R.id.sv);
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Waits until bm is a different object and the processing worker has exited.
		await(() -> field(editor, "bm") != before && !workerAlive(FunnyFaceImageView.class));
		return (Bitmap) field(editor, "bm");
	}

	@Test
	public void demoOpensAFaceAtScreenWidthWithTheHandAtItsCentre() {
		FunnyFaceImageView editor = open(null);
		ProgressDialog initializing = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(initializing).getTitle().toString().contains("Initializing..."));
		int width = editor.getWindowManager().getDefaultDisplay().getWidth();
		// The demo image is sized to the display width.
		assertEquals(width, BitmapRGB.mImage.getWidth());
		int height = BitmapRGB.mImage.getHeight();
		BitmapRGB last = BitmapRGB.sourceBitmapRGB[height - 1][width - 1];
		// The source grid holds the same ARGB as the image, checked at the last pixel by repacking
		// its four channels.
		assertEquals(BitmapRGB.mImage.getPixel(width - 1, height - 1), last.A << 24 | last.R << 16 | last.G << 8 | last.B);
		SampleView sv = editor.findViewById(R.id.sv);
		assertSame(BitmapRGB.mImage, field(sv, "bm"));
		// The hand starts at the centre of the image.
		assertEquals(width / 2, field(sv, "handOffsetX"));
		assertEquals(height / 2, field(sv, "handOffsetY"));
		assertTrue(logged("Before-Initialize") && logged("After-Initialize") && logged("init"));
	}

	@Test
	public void tapBulgesAroundThePointAndLeavesTheRestAlone() {
		FunnyFaceImageView editor = open(gradient());
		Bitmap source = BitmapRGB.mImage;
		// The 160x120 picture becomes 320x240: like the demo, it is scaled to the display width
		// and the height keeps the aspect ratio.
		assertEquals(320, source.getWidth());
		assertEquals(240, source.getHeight());
		Bitmap result = tap(editor, 280, 200);
		assertEquals("processing, please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		SampleView sv = editor.findViewById(R.id.sv);
		assertSame(result, field(sv, "bm"));
		assertEquals(280, field(sv, "handOffsetX"));
		// With delta 1, red at (310,200), 30 pixels right of the tap, must change by more than 1,
		// so the bulge reaches that far.
		assertNotEquals(source.getPixel(310, 200) >> 16 & 0xff, result.getPixel(310, 200) >> 16 & 0xff, 1);
		// The tap point itself keeps its pixel; hex strings make a failure readable.
		assertEquals(Integer.toHexString(source.getPixel(280, 200)), Integer.toHexString(result.getPixel(280, 200)));
		// Pixels far from the tap, such as the corners here, stay unchanged.
		assertEquals(source.getPixel(10, 10), result.getPixel(10, 10));
		assertEquals(source.getPixel(0, 239), result.getPixel(0, 239));
	}

	@Test
	public void releasingTheStrengthThumbProcessesAgainWithProgressLess200() {
		FunnyFaceImageView editor = open(gradient());
		Bitmap pinch = tap(editor, 160, 120);
		SeekBar seek = editor.findViewById(R.id.SEEKBAR);
		// Progress 320 less 200 gives the 120 passed to process below, as the test name says.
		seek.setProgress(320);
		// setProgress does not report a release, so the listener's stop call is made by hand to
		// trigger processing.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		await(() -> field(editor, "bm") != pinch);
		Bitmap bulge = (Bitmap) field(editor, "bm");
		// Built from the static source grid the editor filled, this is the expected slider result.
		Bulge expected = new Bulge(320, 240);
		expected.process(120, 0, 0);
		Bitmap wanted = expected.getDestBmp();
		// Only every seventh column of row 120 is compared, to keep the loop short.
		for (int x = 0; x < 320; x += 7)
			assertEquals(wanted.getPixel(x, 120), bulge.getPixel(x, 120));
		// The slider result differs from the tap result, which shows that releasing the slider
		// processed the image again.
		assertNotEquals(pinch.getPixel(190, 120), bulge.getPixel(190, 120));
	}

	@Test
	public void homeShowsTheOriginalAgain() {
		FunnyFaceImageView editor = open(gradient());
		tap(editor, 160, 120);
		editor.findViewById(R.id.home).performClick();
		// Home puts the untouched source image back into the view.
		assertSame(BitmapRGB.mImage, field(editor.findViewById(R.id.sv), "bm"));
	}

	@Test
	public void backButtonReleasesAndLeavesButTheBackKeyDoesNothing() {
		FunnyFaceImageView editor = open(gradient());
		// The key event is consumed (true), yet the activity keeps running.
		assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.back).performClick();
		assertTrue(editor.isFinishing());
		// Leaving through the back button frees all three pieces of static image data.
		assertNull(BitmapRGB.mImage);
		assertNull(BitmapRGB.mPixels);
		assertNull(BitmapRGB.sourceBitmapRGB);
		assertTrue(logged("releaseMemory"));
	}

	private static AlertDialog pressSave(FunnyFaceImageView editor) {
		editor.findViewById(R.id.save).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void saveAsksUnregisteredUsersToBuyOrRegister() {
		FunnyFaceImageView editor = open(gradient());
		// The listing is taken before saving, with -1 standing for a missing folder, to prove that
		// declining the notice wrote nothing.
		String[] before = FOLDER.list();
		AlertDialog notice = pressSave(editor);
		assertEquals("Notice:", shadowOf(notice).getTitle().toString());
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		// No one was registered, so the notice is what blocked the save.
		assertFalse(AdManagerFactory.createInstance(editor.getApplication()).hasValidRegistrationData());
		assertEquals(before == null ? -1 : before.length, FOLDER.list() == null ? -1 : FOLDER.list().length);
		// The positive button opens the market search and closes the editor.
		pressSave(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pub:SamplePublisher", shadowOf(editor).getNextStartedActivity().getDataString());
		assertTrue(editor.isFinishing());
	}

	/** The device's media store as an app of this target SDK has it: it takes the file's path. */
	public static class LegacyMediaStore extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private FunnyFaceImageView registeredEditor() {
		((StandInAdManager) AdManagerFactory.createInstance(RuntimeEnvironment.getApplication())).register("email", "user@example.com");
		// Installed under the media store authority, so the editor's insert reaches this provider.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		// mkdir is true only if it made the folder, so reset deletes /sdcard only in that case.
		madeSdcard = SDCARD.mkdir();
		// If the folder is absent now, whatever creates it later is removed in reset.
		madeFolder = !FOLDER.exists();
		return open(gradient());
	}

	@Test
	public void saveWritesTheResultForRegisteredUsers() throws Exception {
		FunnyFaceImageView editor = registeredEditor();
		tap(editor, 160, 120);
		// Taken before saving, because the file name is a millisecond time that must be no earlier
		// than this.
		long start = System.currentTimeMillis();
		assertEquals("Save Success:", shadowOf(pressSave(editor)).getTitle().toString());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(editor.getContentResolver()).getInsertStatements();
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		// The saved path comes from the DATA column of the last insert the resolver recorded.
		saved = new File(values.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(FOLDER, saved.getParentFile());
		assertTrue(Long.parseLong(saved.getName().replace(".jpg", "")) >= start);
		assertEquals(saved.length(), (long) values.getAsLong(MediaStore.Images.ImageColumns.SIZE));
		try (FileInputStream in = new FileInputStream(saved)) {
			// A JPEG file starts with the bytes FF D8.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
	}

	@Test
	public void saveFailsWhenFunnyFaceIsAFile() throws Exception {
		FunnyFaceImageView editor = registeredEditor();
		// A plain file named FunnyFace takes the folder's place, so saving cannot write into it.
		assertTrue(FOLDER.createNewFile());
		tap(editor, 160, 120);
		assertEquals("Save Failure:", shadowOf(pressSave(editor)).getTitle().toString());
	}

	@Test
	public void sampleViewDrawsItsImageAndHandOrTheOutOfMemoryText() {
		// With no attributes and no activity, the view is drawn straight onto a canvas.
		SampleView sv = new SampleView(RuntimeEnvironment.getApplication(), null);
		sv.setBM(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
		sv.setHand(Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888));
		sv.setHandOffset(30, 40);
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		sv.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The canvas description lists drawn bitmaps by size, so both the 50x20 image and the 7x9
		// hand were drawn.
		assertTrue(drawn, drawn.contains("50 x 20") && drawn.contains("7 x 9"));
		// No text is drawn while an image is set.
		assertEquals(0, shadowOf(canvas).getTextHistoryCount());
		sv.setBM(null);
		sv.draw(canvas);
		// With no image, the view draws only the out-of-memory message.
		assertEquals("OutOfMemory, Please Exit!", shadowOf(canvas).getDrawnTextEvent(0).text);
	}
}
