/*
 * Robolectric checks of the screen flow on a 320 px wide screen. The top screen stores the width,
 * launches the picker and, after a pick, stores the URI and opens the editor; a cancelled pick
 * changes nothing. An unreadable stored URI makes the editor toast and reopen the picker, while an
 * unreadable freshly picked one sends it to the top screen.
 */
package blur.kinds.photo.gaussian.point;

import static blur.kinds.photo.gaussian.point.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
	@Test
	public void launcherPicksPictureAndEditorLoadsIt() throws Exception {
		ATop top = Robolectric.buildActivity(ATop.class).setup().get();
		// The width written by ATop.onCreate under its preference key.
		assertEquals(320, PreferenceManager.getDefaultSharedPreferences(top).getInt("set_disp_width", 0));
		top.findViewById(R.id.btn_select_photo).performClick();
		Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri picture = makePicture();
		// Drops the picker intent, which is also recorded as a plain start, so the next read
		// returns what the result caused.
		shadowOf(top).getNextStartedActivity();
		shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Intent edit = shadowOf(top).getNextStartedActivity();
		assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(picture.toString(), PreferenceManager.getDefaultSharedPreferences(top).getString("set_img_uri", null));

		// The 320 x 240 picture fits unscaled, so the edit area takes its height of 240.
		AEdit activity = openEditor(picture);
		assertEquals(320, view(activity).getViewW());
		assertEquals(240, activity.findViewById(R.id.layout_edit).getLayoutParams().height);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_top_main_edit).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edit_top_full_edit).getVisibility());
	}

	@Test
	public void cancelledPickStaysOnTop() {
		ATop top = Robolectric.buildActivity(ATop.class).setup().get();
		top.findViewById(R.id.btn_select_photo).performClick();
		Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
		shadowOf(top).getNextStartedActivity();
		shadowOf(top).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(top).getNextStartedActivity());
		assertFalse(top.isFinishing());
	}

	@Test
	public void unreadableStoredPictureReopensPicker() {
		// A file that doesn't exist makes GraffitiView's load fail.
		AEdit activity = openEditor(Uri.parse("file:///nowhere/missing.png"));
		assertEquals(activity.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// No view was added to the edit area.
		assertNull(view(activity));
	}

	@Test
	public void unreadablePickedPictureGoesToTop() {
		// With no stored URI the editor starts the picker straight away, as the next line reads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		AEdit activity = Robolectric.buildActivity(AEdit.class).setup().get();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nowhere/missing.png")));
		assertEquals(activity.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ATop.class.getName(), next.getComponent().getClassName());
		// The top screen is opened with the CALL_TOP extra set while the editor finishes.
		assertTrue(next.getBooleanExtra("CALL_TOP", false));
		assertTrue(activity.isFinishing());
	}
}
