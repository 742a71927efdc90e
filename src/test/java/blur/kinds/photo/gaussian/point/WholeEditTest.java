/*
 * Exercises the editor through its buttons and touches, comparing pixels of the rendered editing
 * view against those taken right after the picture opened. Each test clicks through one set of
 * screens and checks which panels are visible, what the view shows and how many undo entries
 * exist. The back test walks through every nested state in order, closing the innermost one each
 * time.
 */
package blur.kinds.photo.gaussian.point;

import static blur.kinds.photo.gaussian.point.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Whole-picture effects, colour adjustment and move mode, through the editor's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class WholeEditTest {
	private AEdit activity;
	private GraffitiView view;
	/**
	 * The view's pixels as first opened, the reference for every comparison. The picture is 320 x
	 * 240, so a pixel's index is y * 320 + x.
	 */
	private int[] before;

	@Before
	public void open() throws Exception {
		activity = openEditor(makePicture());
		view = view(activity);
		before = pixels(render(view));
	}

	@Test
	public void eachWholeEffectPreviewsCancelsAndApplies() {
		Set<Integer> previews = new HashSet<Integer>();
		// The five whole-picture effect buttons, each run through preview, cancel, apply and undo.
		for (int id : new int[] { R.id.img_effect_f_mosa, R.id.img_effect_f_mosa_tra, R.id.img_effect_f_mosa2, R.id.img_effect_f_mosa_hon, R.id.img_effect_f_blur }) {
			click(activity, R.id.img_fulledit);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_top_full_edit).getVisibility());
			click(activity, id);
			int[] preview = pixels(render(view));
			// More than 30000 of the 76800 pixels must change.
			assertTrue(changed(before, preview, 0, 0, 320, 240) > 30000);
			// Hashes of the previews are collected; five distinct hashes at the end show that each
			// button gives a different result.
			previews.add(Arrays.hashCode(preview));
			// touches do not paint during a whole edit
			stroke(view, 40, 120, 280, 120);
			assertArrayEquals(preview, pixels(render(view)));
			click(activity, R.id.img_full_cancel);
			assertArrayEquals(before, pixels(render(view)));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_top_main_edit).getVisibility());
			// reopened, the same type applies as one undoable step
			click(activity, R.id.img_fulledit);
			click(activity, R.id.img_full_fix);
			assertArrayEquals(preview, pixels(render(view)));
			// Applying adds exactly one undo entry, which img_back then removes.
			assertEquals(1, view.getListSize());
			click(activity, R.id.img_back);
			assertArrayEquals(before, pixels(render(view)));
		}
		assertEquals(5, previews.size());

		// level 3 + 1 + 1 wraps to 0 on the third plus: unchanged
		click(activity, R.id.img_fulledit);
		click(activity, R.id.img_full_plus);
		click(activity, R.id.img_full_plus);
		click(activity, R.id.img_full_plus);
		assertArrayEquals(before, pixels(render(view)));
		// A minus after the wrap gives a level that changes the picture again.
		click(activity, R.id.img_full_minus);
		assertTrue(changed(before, pixels(render(view)), 0, 0, 320, 240) > 30000);
	}

	@Test
	public void adjustBarsFilterTheViewAndCompareShowsTheOriginal() {
		click(activity, R.id.img_adjust);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sub_menu_adjust).getVisibility());
		// touches do not paint while the adjust menu is open
		stroke(view, 40, 120, 280, 120);
		assertArrayEquals(before, pixels(render(view)));

		SeekBar bright = (SeekBar) activity.findViewById(R.id.seekbar_bright);
		bright.setProgress(80);
		int[] brighter = pixels(render(view));
		// Brightness 80 must move the mean pixel difference above 100.
		assertTrue(difference(before, brighter) / before.length > 100);
		View compare = activity.findViewById(R.id.adjust_comparison);
		// Holding the compare control shows the unadjusted picture, and releasing it brings the
		// adjusted one back.
		touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
		assertArrayEquals(before, pixels(render(view)));
		touch(compare, MotionEvent.ACTION_UP, 1, 1);
		assertArrayEquals(brighter, pixels(render(view)));

		click(activity, R.id.img_cancel_bright);
		// Reset returns the bar to 50, where the view matches the original.
		assertEquals(50, bright.getProgress());
		assertArrayEquals(before, pixels(render(view)));
		assertEquals(View.INVISIBLE, compare.getVisibility());
	}

	@Test
	public void moveZoomTurnChangeTheViewAndPaintingFollowsTheFinger() {
		click(activity, R.id.edit_move);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_bottom_move).getVisibility());
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 140, 130);
		touch(view, MotionEvent.ACTION_UP, 140, 130);
		int[] moved = pixels(render(view));
		// The drag moved the picture by (40, 30), so view pixel (150, 130) shows picture pixel
		// (110, 100).
		assertEquals(before[100 * 320 + 110], moved[130 * 320 + 150]);
		// Moving records nothing on the undo list.
		assertEquals(0, view.getListSize());

		// out of move mode a tap at (200, 150) paints the picture at (160, 120)
		click(activity, R.id.move_btn_close);
		tap(view, 200, 150);
		click(activity, R.id.edit_move);
		// After recentring, the paint lands around (160, 120): the area from (150, 110) to (170,
		// 130) changes, and nothing from (190, 140) onwards does.
		click(activity, R.id.move_btn_center_up);
		int[] centered = pixels(render(view));
		assertTrue(changed(before, centered, 150, 110, 170, 130) > 300);
		assertEquals(0, changed(before, centered, 190, 140, 320, 240));

		click(activity, R.id.move_btn_angle);
		int[] turned = pixels(render(view));
		for (int[] p : new int[][] { { 160, 120 }, { 100, 150 }, { 200, 60 } }) {
			// After the quarter turn, view pixel (x, y) moves to column 279 - y, row x - 40. For
			// example, (100, 150) goes to (129, 60).
			assertEquals(centered[p[1] * 320 + p[0]], turned[(p[0] - 40) * 320 + 279 - p[1]]);
		}
		click(activity, R.id.move_btn_zoom_in);
		assertTrue(changed(turned, pixels(render(view)), 0, 0, 320, 240) > 30000);
	}

	/**
	 * Sends only the key-down event, then runs posted work so that dialogs and visibility changes
	 * have settled before the next check.
	 */
	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void backClosesTheInnermostStateThenAsksToFinish() {
		click(activity, R.id.img_menu);
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_bottom_main_edit).getVisibility());
		click(activity, R.id.img_fulledit);
		back();
		assertArrayEquals(before, pixels(render(view)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_top_main_edit).getVisibility());
		click(activity, R.id.edit_move);
		// Back leaves move mode but keeps the shift, which later also makes the save chooser
		// appear.
		stroke(view, 100, 100, 140, 130);
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_bottom_main_edit).getVisibility());
		int[] moved = pixels(render(view));
		click(activity, R.id.img_offset);
		back();
		assertEquals(View.GONE, activity.findViewById(R.id.edit_top_offset).getVisibility());
		// Back from the offset panel leaves the framing as it was.
		assertArrayEquals(moved, pixels(render(view)));
		click(activity, R.id.img_adjust);
		back();
		assertEquals(View.GONE, activity.findViewById(R.id.sub_menu_adjust).getVisibility());
		// the drag in move mode gives the save-type chooser, whose back asks first
		click(activity, R.id.img_save);
		back();
		assertEquals(activity.getString(R.string.save_type_back_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, activity.findViewById(R.id.edit_select_save).getVisibility());
		back();
		assertEquals(activity.getString(R.string.really_tfinish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ATop.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
