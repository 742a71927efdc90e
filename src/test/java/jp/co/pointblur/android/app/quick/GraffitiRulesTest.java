/*
 * Checks the editing view's static routines and its framing state directly. makeEffect is run on a
 * noise bitmap and on a flat colour, and colorMatrix results are applied by hand to sample
 * colours. Undo and redo codes and hasSaveTypeChoice are read from a view opened in the editor.
 * Effect types 32, 33, 34, 36 and 37 and their levels are used as the view defines them.
 */
package jp.co.pointblur.android.app.quick;

import static blur.kinds.photo.gaussian.point.EditorTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the editing view: effect routines, colour matrix, undo codes, framing. */
@RunWith(RobolectricTestRunner.class)
public class GraffitiRulesTest {
	/**
	 * A 60 x 36 bitmap whose channels step by 37, 91 and 13 modulo 256, so neighbouring 6-pixel
	 * cells have different averages.
	 */
	private static Bitmap noise() {
		Bitmap bitmap = Bitmap.createBitmap(60, 36, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60 * 36; i++) {
			bitmap.setPixel(i % 60, i / 60, Color.rgb((i * 37) % 256, (i * 91) % 256, (i * 13) % 256));
		}
		return bitmap;
	}

	@Test
	public void mosaicsFillCellsWithTheirAverage() {
		Bitmap source = noise();
		// level 1: cells of 6, mosaic2 cells of 12, honeycomb rows shifted by half a cell
		Bitmap mosaic = GraffitiView.makeEffect(source, 33, 1), mosaic2 = GraffitiView.makeEffect(source, 36, 1), honeycomb = GraffitiView.makeEffect(source, 37, 1);
		long red = 0;
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 6; x++) {
				red += Color.red(source.getPixel(x, y));
				assertEquals(mosaic.getPixel(0, 0), mosaic.getPixel(x, y));
				assertEquals(mosaic2.getPixel(0, 0), mosaic2.getPixel(x + 6, y + 6));
				// A honeycomb cell in row 6 spans x from 3 to 8: it is shifted by 3.
				assertEquals(honeycomb.getPixel(3, 6), honeycomb.getPixel(x + 3, y + 6));
			}
		}
		// Integer division of the 36 red values gives the cell's red exactly.
		assertEquals(red / 36, Color.red(mosaic.getPixel(0, 0)));
		assertNotEquals(mosaic.getPixel(0, 0), mosaic.getPixel(6, 0));
		assertNotEquals(honeycomb.getPixel(2, 6), honeycomb.getPixel(3, 6));
		// The first honeycomb row is not shifted, so its cell matches the plain mosaic.
		assertEquals(mosaic.getPixel(0, 0), honeycomb.getPixel(0, 0));

		Bitmap translucent = GraffitiView.makeEffect(source, 34, 1);
		for (int[] p : new int[][] { { 0, 0 }, { 17, 9 }, { 59, 35 } }) {
			// The translucent mosaic is the integer mean of source and mosaic; for example, greens
			// of 100 and 51 give 75.
			assertEquals((Color.green(source.getPixel(p[0], p[1])) + Color.green(mosaic.getPixel(p[0], p[1]))) / 2, Color.green(translucent.getPixel(p[0], p[1])));
		}
	}

	@Test
	public void blurSmoothsMoreAtHigherLevelsAndLevelZeroChangesNothing() {
		Bitmap source = noise();
		int[] original = pixels(source);
		long level1 = difference(original, pixels(GraffitiView.makeEffect(source, 32, 1)));
		long level5 = difference(original, pixels(GraffitiView.makeEffect(source, 32, 5)));
		assertTrue(level1 > 0 && level5 > level1);
		// Level 0 leaves every effect type unchanged.
		for (int type : new int[] { 32, 33, 34, 36, 37 }) {
			assertArrayEquals(original, pixels(GraffitiView.makeEffect(source, type, 0)));
		}
		Bitmap flat = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		flat.eraseColor(Color.rgb(200, 40, 90));
		// Blurring a flat colour must leave every pixel unchanged, edges included.
		assertArrayEquals(pixels(flat), pixels(GraffitiView.makeEffect(flat, 32, 5)));
	}

	/**
	 * ColorMatrix is 4 x 5 and row-major: indices 0-4 give red, 5-9 green and 10-14 blue. The
	 * alpha terms m[3], m[8] and m[13] are left out, which is exact only when they are zero.
	 */
	private static float[] apply(ColorMatrix matrix, float r, float g, float b) {
		float[] m = matrix.getArray();
		return new float[] { m[0] * r + m[1] * g + m[2] * b + m[4], m[5] * r + m[6] * g + m[7] * b + m[9], m[10] * r + m[11] * g + m[12] * b + m[14] };
	}

	@Test
	public void colourMatrixFollowsEachBar() {
		// These arguments give the identity matrix.
		assertArrayEquals(new ColorMatrix().getArray(), GraffitiView.colorMatrix(0, 50, 50, 50, 0).getArray(), 1e-5f);
		// A first argument of 50 adds an offset of 127.5, so black becomes middle grey.
		assertArrayEquals(new float[] { 127.5f, 127.5f, 127.5f }, apply(GraffitiView.colorMatrix(50, 50, 50, 50, 0), 0, 0, 0), 1e-3f);
		// contrast scales around the middle grey
		assertArrayEquals(new float[] { 128, 158, 98 }, apply(GraffitiView.colorMatrix(0, 100, 50, 50, 0), 128, 148, 108), 1e-3f);
		// A third argument of 0 gives equal channels, a grey.
		float[] grey = apply(GraffitiView.colorMatrix(0, 50, 0, 50, 0), 200, 40, 90);
		assertEquals(grey[0], grey[1], 1e-3f);
		assertEquals(grey[1], grey[2], 1e-3f);
		// A fourth argument of 100 adds 50 to red and takes 50 from blue.
		assertArrayEquals(new float[] { 150, 100, 50 }, apply(GraffitiView.colorMatrix(0, 50, 50, 100, 0), 100, 100, 100), 1e-3f);
		// A fifth argument of 120 turns pure red into a colour led by green.
		float[] turned = apply(GraffitiView.colorMatrix(0, 50, 50, 50, 120), 255, 0, 0);
		assertTrue(turned[1] > turned[0] && turned[1] > turned[2]);
	}

	@Test
	public void undoAndRedoReturnTheArrowCodes() throws Exception {
		GraffitiView view = view(openEditor(makePicture()));
		for (int i = 0; i < 3; i++) {
			stroke(view, 40, 40 + i * 60, 280, 40 + i * 60);
		}
		// Three strokes give three entries. The undo that empties the list returns 21, and the
		// redo that restores the last entry returns 40.
		assertArrayEquals(new int[] { 10, 10, 21 }, new int[] { view.undo(), view.undo(), view.undo() });
		assertArrayEquals(new int[] { 30, 30, 40 }, new int[] { view.redo(), view.redo(), view.redo() });
	}

	@Test
	public void framingDecidesTheSaveTypeChoice() throws Exception {
		GraffitiView view = view(openEditor(makePicture()));
		assertFalse(view.hasSaveTypeChoice());
		view.setMoveZoom(1.2f);
		// Zoom 1.2 with recentring makes the view differ from the whole picture.
		view.centerUp();
		assertTrue(view.hasSaveTypeChoice());
		view.setMoveZoom(1 / 1.2f);
		assertFalse(view.hasSaveTypeChoice());
		// One quarter turn needs the chooser, and a second turn removes the need.
		view.rotate();
		assertTrue(view.hasSaveTypeChoice());
		view.rotate();
		assertFalse(view.hasSaveTypeChoice());
		view.setTouchMove(true);
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_MOVE, 30, 10);
		// A 20-pixel drag in move mode is enough to need the chooser; centerUp clears it.
		assertTrue(view.hasSaveTypeChoice());
		view.centerUp();
		assertFalse(view.hasSaveTypeChoice());
	}
}
