/*
 * Paints on the test picture through AEdit's buttons and compares each render with the untouched
 * render taken before the test. The checks cover five cases: each point effect changes only the
 * band under a stroke and gives a distinct result; a higher level changes more; the eraser
 * restores exact pixels; straight-line and offset modes paint where expected; undo and redo walk
 * the steps and update the arrows.
 */
package blur.kinds.photo.gaussian.point;

import static blur.kinds.photo.gaussian.point.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.pointblur.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Painting point effects with the finger, through the editor's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {
	private AEdit activity;
	private GraffitiView view;
	private int[] before;

	@Before
	public void open() throws Exception {
		activity = openEditor(makePicture());
		view = view(activity);
		before = pixels(render(view));
	}

	private void clearAll() {
		// Clear asks for confirmation; the positive answer resets to the loaded picture.
		click(activity, R.id.img_clear);
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void eachPointEffectPaintsOnlyUnderTheStrokeAndEachDiffers() {
		Set<Integer> results = new HashSet<Integer>();
		for (int id : new int[] { R.id.img_effect_p_blur, R.id.img_effect_p_mosa, R.id.img_effect_p_mosa_tra, R.id.img_effect_p_mosa2, R.id.img_effect_p_mosa_hon }) {
			click(activity, R.id.img_menu);
			click(activity, id);
			stroke(view, 40, 120, 280, 120);
			int[] after = pixels(render(view));
			// The 20 px band across the stroke holds 240 × 20 = 4800 pixels, and more than 4000
			// must change.
			assertTrue(changed(before, after, 40, 110, 280, 130) > 4000);
			// Nothing may change more than 30 px above or below the stroke line at y = 120.
			assertEquals(0, changed(before, after, 0, 0, 320, 90));
			assertEquals(0, changed(before, after, 0, 150, 320, 240));
			// Hashes of whole renders tell the effects apart; five distinct hashes means five
			// different results.
			results.add(Arrays.hashCode(after));
			clearAll();
			assertArrayEquals(before, pixels(render(view)));
		}
		assertEquals(5, results.size());
	}

	@Test
	public void largerLevelChangesMore() {
		click(activity, R.id.img_menu);
		click(activity, R.id.img_effect_p_mosa);
		long[] differences = new long[2];
		for (int i = 0; i < 2; i++) {
			// level 3 -> 1 on the first pass, 1 -> 5 on the second
			for (int c = 0; c < ((i == 0) ? 3 : 4); c++) {
				click(activity, R.id.img_blursize);
			}
			stroke(view, 40, 120, 280, 120);
			differences[i] = difference(before, pixels(render(view)));
			clearAll();
		}
		// Level 5 must change at least 1.5 times as much as level 1.
		assertTrue(differences[1] > differences[0] * 3 / 2);
	}

	@Test
	public void eraserPutsBackTheOriginal() {
		stroke(view, 40, 120, 280, 120);
		assertNotEquals(0, changed(before, pixels(render(view)), 0, 0, 320, 240));
		click(activity, R.id.edit_type);
		stroke(view, 40, 120, 280, 120);
		// The eraser paints from the original with anti-aliasing off, so the stroke's pixels come
		// back exactly.
		assertArrayEquals(before, pixels(render(view)));
	}

	@Test
	public void straightLinePaintsOnlyFromDownToUp() {
		activity.findViewById(R.id.edit_type).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1 of the line-type list is the straight line, as the label check below confirms.
		dialog.getListView().performItemClick(null, 1, 1);
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.line_straight), ((TextView) activity.findViewById(R.id.e_txt_edittype)).getText());

		// Down at (40, 200), a move up to (160, 60) and up at (280, 200): only the line along y =
		// 200 may be painted.
		touch(view, MotionEvent.ACTION_DOWN, 40, 200);
		touch(view, MotionEvent.ACTION_MOVE, 160, 60);
		touch(view, MotionEvent.ACTION_UP, 280, 200);
		int[] after = pixels(render(view));
		assertEquals(0, changed(before, after, 0, 0, 320, 170));
		// The middle of that line, which the freehand path through (160, 60) would not cross, must
		// be painted.
		assertTrue(changed(before, after, 150, 190, 170, 210) > 300);
	}

	@Test
	public void offsetMovesThePaintedSpot() {
		click(activity, R.id.img_offset);
		click(activity, R.id.offset_img_00);
		tap(view, 160, 200);
		int[] after = pixels(render(view));
		// With the straight-up offset, a tap at (160, 200) paints around (160, 150) and nothing
		// below y 180.
		assertTrue(changed(before, after, 150, 140, 170, 160) > 300);
		assertEquals(0, changed(before, after, 0, 180, 320, 240));

		click(activity, R.id.offset_img_02);
		int[] beforeRight = after;
		tap(view, 160, 200);
		after = pixels(render(view));
		// The upper-right offset moves each axis by √0.5 of the straight shift. The spot lands
		// near (195, 165), and the left half stays untouched.
		assertTrue(changed(beforeRight, after, 185, 155, 205, 175) > 300);
		assertEquals(0, changed(beforeRight, after, 0, 0, 160, 240));
	}

	@Test
	public void undoAndRedoGiveBackEachStepAndSetTheArrows() {
		ImageView back = (ImageView) activity.findViewById(R.id.img_back), forward = (ImageView) activity.findViewById(R.id.img_forward);
		stroke(view, 40, 60, 280, 60);
		int[] first = pixels(render(view));
		stroke(view, 40, 180, 280, 180);
		int[] second = pixels(render(view));
		// A colour filter on an arrow marks it as unavailable here: with two steps and none
		// undone, back is available and forward is not.
		assertNull(back.getColorFilter());
		assertNotNull(forward.getColorFilter());

		click(activity, R.id.img_back);
		assertArrayEquals(first, pixels(render(view)));
		assertNull(forward.getColorFilter());
		assertNull(back.getColorFilter());
		click(activity, R.id.img_back);
		assertArrayEquals(before, pixels(render(view)));
		assertNotNull(back.getColorFilter());
		click(activity, R.id.img_forward);
		assertArrayEquals(first, pixels(render(view)));
		assertNull(back.getColorFilter());
		assertNull(forward.getColorFilter());
		click(activity, R.id.img_forward);
		assertArrayEquals(second, pixels(render(view)));
		assertNotNull(forward.getColorFilter());

		// a new stroke after an undo drops the undone step
		click(activity, R.id.img_back);
		stroke(view, 40, 120, 280, 120);
		// The history holds the first stroke and the new one: the undone step is gone and backSize
		// is 0.
		assertEquals(2, view.getListSize());
		assertEquals(0, view.getbackSize());
	}
}
