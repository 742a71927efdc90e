/*
 * Shared helpers that write a known picture file and open AEdit on it with background loading run
 * inline. They also send touches to the view, render it to a bitmap and compare pixel arrays.
 * Several helpers depend on the 320 px picture width, and each click helper idles the main looper
 * so posted work finishes before the next check.
 */
package blur.kinds.photo.gaussian.point;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Helpers for the tests: a picture file, the editor opened on it, touches and pixels. */
public class EditorTestSupport {
	/** A 320 x 240 PNG with colour changing from pixel to pixel; it fits the 320 px wide screen unscaled. */
	public static Uri makePicture() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				// Colours change between neighbouring pixels, so a blur or mosaic changes almost
				// every pixel it covers.
				bitmap.setPixel(x, y, Color.rgb((x * 5 + y * 3) % 256, (x * y) % 256, ((x ^ y) * 2) % 256));
			}
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so decoded pixels match what was written.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Stores the URI as the top screen does and opens the editor, running its load task to the end. */
	public static AEdit openEditor(Uri uri) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("set_img_uri", uri.toString()).commit();
		// The load task then runs on the calling thread, and idle() below runs what it posts back
		// to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AEdit activity = Robolectric.buildActivity(AEdit.class, new Intent()).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static GraffitiView view(AEdit activity) {
		// Takes the GraffitiView as the first child of the edit area; this is null when none was
		// added.
		return (GraffitiView) ((RelativeLayout) activity.findViewById(R.id.layout_edit)).getChildAt(0);
	}

	public static void click(AEdit activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at one moment; GraffitiView reads only its action and position.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** A finger stroke from one point to another through eight moves. */
	public static void stroke(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 8; i++) {
			// From 40 to 280 the moves land every 30 px: 70, 100, and so on up to 280.
			touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		touch(view, MotionEvent.ACTION_UP, x2, y2);
	}

	/** What the view shows, drawn as the screen would draw it. */
	public static Bitmap render(GraffitiView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getViewW(), view.getViewH(), Bitmap.Config.ARGB_8888);
		// draw runs onDraw with the current frame and colour filter, so the result matches the
		// screen, guide marks included while they show.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Pixels of the area x1..x2, y1..y2 that differ between two renders. */
	public static int changed(int[] before, int[] after, int x1, int y1, int x2, int y2) {
		int count = 0;
		for (int y = y1; y < y2; y++) {
			for (int x = x1; x < x2; x++) {
				// The row stride is fixed at 320, so this fits only renders of the test picture.
				count += (before[y * 320 + x] != after[y * 320 + x]) ? 1 : 0;
			}
		}
		return count;
	}

	/** Sum of the colour differences, channel by channel. */
	public static long difference(int[] before, int[] after) {
		long sum = 0;
		for (int i = 0; i < before.length; i++) {
			// Shifts 0, 8 and 16 cover blue, green and red; alpha is left out.
			for (int shift = 0; shift < 24; shift += 8) {
				sum += Math.abs((before[i] >> shift & 0xff) - (after[i] >> shift & 0xff));
			}
		}
		return sum;
	}

	public static void answerLatestDialog(int button) {
		// Presses a button of the newest alert dialog and lets its effects run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}
}
