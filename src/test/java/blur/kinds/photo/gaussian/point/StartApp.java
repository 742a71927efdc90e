/*
 * Runs the real launch path in one test. AsyncTasks are made to run inline, and the launcher
 * activity is found through the package manager and built. Its select button is tapped and the
 * picture request answered, and the activity it starts next is built as the editor. screenshot
 * idles the main looper and draws the window's decor view into a bitmap before each PNG is
 * written.
 */
package blur.kinds.photo.gaussian.point;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a phone would, with Robolectric as the host: the manifest's launcher screen,
 * its button, the picture request answered with -Dphoto=FILE (or a picture made here), then the
 * editor with the picture loaded, on a 720 x 1280 screen. Each screen is written as a PNG under target/screens/.
 * Left out of the normal test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		String photo = System.getProperty("photo");
		// A missing or empty photo property falls back to the generated test picture. A given path
		// is made absolute so that the file URI does not depend on the working directory.
		Uri picture = (photo == null || photo.isEmpty()) ? EditorTestSupport.makePicture() : Uri.fromFile(new File(photo).getAbsoluteFile());
		// AsyncTasks then run on the calling thread, so the picture has finished loading before
		// the editor's screenshot.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		screenshot(top, "1-top.png");

		top.findViewById(R.id.btn_select_photo).performClick();
		Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
		// The pick request was also logged among plain started activities. Popping it here lets
		// the call below return the editor's intent.
		shadowOf(top).getNextStartedActivity();
		shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

		Intent next = shadowOf(top).getNextStartedActivity();
		Activity edit = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Runs work the editor posted while starting, such as showing the loaded picture.
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(edit, "2-edit.png");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// The decor view's size comes from the configured screen after layout. A size of 0 would
		// make createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the command must run from the project
		// folder for the PNGs to land under target/screens.
		File file = new File(System.getProperty("user.dir"), "target/screens/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
