/*
 * Drives saving end to end under Robolectric. open stores the saved count and ad consent in the
 * default preferences and opens the editor on a generated picture. save taps the save button and
 * takes the intent the editor started for the save screen. savedPicture decodes the JPEG behind
 * that intent's URI, deletes it and hands back RESULT_CANCELED, so the same editor can save again.
 * The activity field carries the editor between these helpers within one test, and the static
 * FileProvider cache and default locale are reset around each test.
 */
package blur.kinds.photo.gaussian.point;

import static blur.kinds.photo.gaussian.point.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saving: the JPEG, its colours and framing, the save screen, ratings and ads. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	private final Locale locale = Locale.getDefault();
	private AEdit activity;

	/** FileProvider keeps its roots in a static map, and each test has its own external storage. */
	@Before
	public void forgetProviderRoots() throws Exception {
		// The name sCache must match the support library's private field, or getDeclaredField
		// throws NoSuchFieldException and every test fails in setup.
		Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** The file behind a saved picture's URI, whose root "external" is the external storage. */
	private static File savedFile(Uri uri) {
		// "/external".length() is 9, so a URI path such as "/external/dir/a.jpg" becomes
		// "/dir/a.jpg", resolved under the external storage directory.
		return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external".length()));
	}

	@After
	public void restoreLocale() {
		// thirdSaveInJapanAsksForRatingOnce sets Locale.JAPAN, and the default locale is JVM-wide,
		// so without this it would leak into later tests.
		Locale.setDefault(locale);
	}

	/**
	 * The preferences are committed synchronously before the editor is built, so the editor sees
	 * them when it starts. Tests pass -10 for the path with the "saved" toast and 0 for the
	 * interstitial path.
	 */
	private AEdit open(int savedCount, int adConsent) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("set_saved_count", savedCount).putInt("set_ad_consent", adConsent).commit();
		activity = openEditor(makePicture());
		return activity;
	}

	/** Taps save (and the save type, when the chooser shows) and returns the save screen's intent. */
	private Intent save(int typeButton) {
		click(activity, R.id.img_save);
		// The chooser appears only when the framing differs from the whole picture. Callers pass 0
		// when they expect no chooser, and 0 is then never clicked.
		if (activity.findViewById(R.id.edit_select_save).getVisibility() == View.VISIBLE) {
			click(activity, typeButton);
		}
		// If the tap started nothing, this call has nothing to return and the test fails here with
		// a NullPointerException.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The saved JPEG, read through the URI handed to the save screen; editing resumes after it. */
	private Bitmap savedPicture(int typeButton) throws Exception {
		Intent intent = save(typeButton);
		Uri uri = Uri.parse(intent.getStringExtra("SEND_IMAGE_URI"));
		InputStream in = activity.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		// Asserting true also proves that the URI maps to a real file under external storage.
		assertTrue(savedFile(uri).delete());
		// RESULT_CANCELED is what the save screen's back-to-edit button gives, so the editor stays
		// open, whereas RESULT_OK would finish it.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		return bitmap;
	}

	@Test
	public void saveWritesJpegAndSaveScreenShowsItThenEndsEditing() throws Exception {
		open(0, -10);
		Intent intent = save(0);
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertEquals(ASave.class.getName(), intent.getComponent().getClassName());
		// With a saved count of 0 the rating is not asked, so the extra is false even though the
		// default passed here is true.
		assertFalse(intent.getBooleanExtra("SEND_AKE_RATING", true));
		Uri uri = Uri.parse(intent.getStringExtra("SEND_IMAGE_URI"));
		assertEquals("blur.kinds.photo.gaussian.point.provider", uri.getAuthority());
		File file = savedFile(uri);
		assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)), file.getParentFile());
		assertTrue(file.getName().endsWith(".jpg"));

		ASave saveScreen = Robolectric.buildActivity(ASave.class, intent).setup().get();
		ImageView shown = (ImageView) saveScreen.findViewById(R.id.img_saved);
		// 320 is the generated picture's width, so the save screen shows the JPEG at full size.
		assertEquals(320, shown.getDrawable().getIntrinsicWidth());
		// The save screen raises the stored count from 0 to 1 as it starts.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(saveScreen).getInt("set_saved_count", 0));
		saveScreen.findViewById(R.id.btn_finish_edit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(saveScreen).getResultCode());
		assertTrue(saveScreen.isFinishing());

		// The save screen finished with RESULT_OK, so the editor opens the top screen and finishes
		// itself.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(ATop.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withAdsTheInterstitialClosesIntoTheSaveScreen() throws Exception {
		// Consent 0 takes the interstitial path. The stub interstitial calls onAdClosed inside
		// show(), so the save screen's intent is already queued when save() reads it.
		open(0, 0);
		Intent intent = save(0);
		assertEquals(ASave.class.getName(), intent.getComponent().getClassName());
		// the interstitial path opens the save screen from onAdClosed, without the "saved" toast
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thirdSaveInJapanAsksForRatingOnce() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		// A stored count of 3 with the Japanese locale is a case in which the save screen is told
		// to ask for a rating.
		open(3, -10);
		Intent intent = save(0);
		assertTrue(intent.getBooleanExtra("SEND_AKE_RATING", false));
		ASave saveScreen = Robolectric.buildActivity(ASave.class, intent).setup().get();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(saveScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=blur.kinds.photo.gaussian.point", store.getDataString());
		// Answering yes opens the store page and stores false under set_ask_ratings.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(saveScreen).getBoolean("set_ask_ratings", true));
		saveScreen.findViewById(R.id.btn_back_to_edit).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(saveScreen).getResultCode());

		// back in the editor the count (now 4) and the answer are reread: no more asking
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		savedFile(Uri.parse(intent.getStringExtra("SEND_IMAGE_URI"))).delete();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("set_saved_count", 7).commit();
		assertFalse(save(0).getBooleanExtra("SEND_AKE_RATING", true));
	}

	@Test
	public void unwritableFileShowsSaveError() throws Exception {
		open(0, -10);
		// A plain file takes the name the app's folder needs, so the folder cannot be made and the
		// save fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).createNewFile());
		click(activity, R.id.img_save);
		assertEquals(activity.getString(R.string.save_error_file), ShadowToast.getTextOfLatestToast());
		// A failed save starts no save screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void saveTypesGiveTheWholePictureOrTheFramedView() throws Exception {
		open(0, -10);
		// Before any framing change, save needs no chooser.
		assertEquals(View.GONE, activity.findViewById(R.id.edit_select_save).getVisibility());
		// Move mode turns the drag below into a shift of the picture by (40, 30) instead of
		// painting.
		click(activity, R.id.edit_move);
		touch(view(activity), MotionEvent.ACTION_DOWN, 100, 100);
		touch(view(activity), MotionEvent.ACTION_MOVE, 140, 130);
		touch(view(activity), MotionEvent.ACTION_UP, 140, 130);

		click(activity, R.id.img_save);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_select_save).getVisibility());
		// The main seek bar is disabled while the chooser is showing.
		assertFalse(((SeekBar) activity.findViewById(R.id.amain_seekbar)).isEnabled());
		click(activity, R.id.save_type02);
		// This first save only checks the chooser; its file is deleted and the result is cancelled
		// before the real comparisons.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		savedFile(Uri.parse(intent.getStringExtra("SEND_IMAGE_URI"))).delete();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

		Bitmap framed = savedPicture(R.id.save_type02);
		assertEquals(320, framed.getWidth());
		// After the shift, the framed view's top-left corner lies outside the picture, so that
		// pixel is nearly black in red and green.
		assertTrue(Color.red(framed.getPixel(10, 10)) < 20 && Color.green(framed.getPixel(10, 10)) < 20);
		Bitmap whole = savedPicture(R.id.save_type01);
		assertEquals(320, whole.getWidth());
		assertEquals(240, whole.getHeight());
		assertTrue(Color.green(whole.getPixel(300, 200)) > 100);

		click(activity, R.id.move_btn_angle);
		// A quarter turn swaps the whole picture's sides, 320 x 240 becoming 240 x 320.
		Bitmap turned = savedPicture(R.id.save_type01);
		assertEquals(240, turned.getWidth());
		assertEquals(320, turned.getHeight());
	}

	@Test
	public void eachAdjustBarChangesSavedColoursAndItsResetPutsThemBack() throws Exception {
		open(0, -10);
		int[] unadjusted = pixels(savedPicture(0));
		click(activity, R.id.img_adjust);
		// Each row gives a seek bar, its reset button and the progress set on it. The bright bar's
		// neutral point is 50 (see WholeEditTest).
		int[][] bars = { { R.id.seekbar_bright, R.id.img_cancel_bright, 80 }, { R.id.seekbar_contrast, R.id.img_cancel_contrast, 100 },
				{ R.id.seekbar_saturation, R.id.img_cancel_saturation, 0 }, { R.id.seekbar_warmth, R.id.img_cancel_warmth, 100 },
				{ R.id.seekbar_hue, R.id.img_cancel_hue, 300 } };
		for (int[] bar : bars) {
			((SeekBar) activity.findViewById(bar[0])).setProgress(bar[2]);
			// The summed difference divided by the pixel count gives the mean change per pixel,
			// which must exceed 30.
			assertTrue(difference(unadjusted, pixels(savedPicture(0))) / unadjusted.length > 30);
			click(activity, bar[1]);
			// After reset, the decoded JPEG must match the unadjusted one pixel for pixel, so
			// saving the same picture must give the same pixels each time.
			assertArrayEquals(unadjusted, pixels(savedPicture(0)));
		}
	}
}
