/*
 * Loads a picture scaled to the screen and keeps an unchanged copy beside a mutable working
 * bitmap. It draws the working bitmap through a move/zoom/rotate matrix and an optional colour
 * filter. A touch either pans that matrix or paints a stroke; a stroke draws a whole-picture
 * effect bitmap through a shader onto the working bitmap, and a full effect replaces the working
 * bitmap's pixels in one go. Every finished step pushes a copy onto a history list, and undo or
 * redo copy a stored state back into the same bitmap. AEdit drives the view through setters and is
 * called back on load failure, at stroke start and at stroke end.
 */
package jp.co.pointblur.android.app.quick;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import blur.kinds.photo.gaussian.point.AEdit;

/**
 * 編集ビュー。写真を読み込んで表示し、指でなぞった部分に局所効果（ぼかし・モザイク）をかける。
 * 全体効果、色調補正、移動・拡大・回転、履歴（元に戻す・やり直し）、保存画像の作成も行う。
 */
public class GraffitiView extends View {
	//効果タイプ（AEditの番号。全体効果は+10）
	public static final int typeBlur = 32, typeMosaic = 33, typeMosaicTra = 34, typeMosaic2 = 36, typeHoneycomb = 37, typeEraser = 39;

	/**
	 * Owning activity, called back during loading and strokes; it is also the View's context.
	 */
	private final AEdit activity;
	private Bitmap original;	//読み込んだままの画像
	/**
	 * The only bitmap that is drawn, painted on and restored by undo; it stays the same object
	 * from load until release.
	 */
	private Bitmap picture;	//編集中の画像
	private Bitmap preview;	//全体効果のプレビュー
	private Bitmap strokeEffect;	//なぞっている間に塗る効果画像
	private Canvas strokeCanvas;
	/**
	 * The state on screen is history[size - backSize - 1], and index -1 means original.
	 */
	private final ArrayList<Bitmap> history = new ArrayList<Bitmap>();	//各ステップ後の画像
	private int backSize = 0;	//取り消し中のステップ数
	private int viewW, viewH;

	/**
	 * blurSize is the level passed to makeEffect: the default 3 gives a blur radius of 12 or a
	 * mosaic cell of 18 px.
	 */
	private int editType = typeBlur, blurSize = 3, offset = 0, offsetType = 0, saveType = 1;
	private float pathSize = 50;
	private boolean flagGuide = true, touchMove, adjustMenu, fullEdit, saveTime, straightLine, seeOriginal, offsetMenuTime, stroking;
	/**
	 * lastX/lastY are shared: in move mode they hold the last view position, while stroking the
	 * last picture position.
	 */
	private float downX, downY, lastX, lastY, guideX, guideY;

	//表示の枠（移動・拡大・回転）
	private final Matrix frame = new Matrix();
	/**
	 * Counts 90-degree turns modulo 4, so getSaveImg can rebuild the rotation without the pan and
	 * zoom.
	 */
	private int quarterTurns = 0;

	//色調補正
	private int bright = 0, contrast = 50, saturation = 50, warmth = 50, hue = 0;
	/**
	 * Null while every adjustment is at its neutral value, so drawing then applies no filter.
	 */
	private ColorMatrixColorFilter colorFilter;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint strokePaint = new Paint(0);	//アンチエイリアスなし（消しゴムで元に戻せるように）
	private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * 画像を読み込む。ワーカースレッドからも呼ばれるので、ビュー階層には触れない。
	 */
	public GraffitiView(AEdit activity, Uri uri) {
		super(activity);
		this.activity = activity;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeWidth(3);
		guidePaint.setColor(Color.WHITE);
		loadPicture(uri);
	}

	/**
	 * 画面に収まるように縮小して読み込む。読めない場合はAEditに通知し、何も表示しない（サイズ0）。
	 */
	private void loadPicture(Uri uri) {
		// Everything from a previous picture, including its history and the view frame, is dropped
		// first. A failed load therefore leaves size 0 and nothing drawn.
		release();
		frame.reset();
		quarterTurns = 0;
		viewW = 0;
		viewH = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first pass reads only the size; a stream that isn't an image leaves a
			// non-positive size and is refused below.
			decode(uri, options);
			int width = options.outWidth, height = options.outHeight;
			if (width <= 0 || height <= 0) {
				throw new IOException("not an image: " + uri);
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The fit scale may exceed 1. A 4000 x 3000 photo on a 1080 x 1920 screen gets
			// min(0.27, 0.64) = 0.27, so w = 1080 and h = 810.
			float fit = Math.min((float) dm.widthPixels / width, (float) dm.heightPixels / height);
			int w = Math.max(1, Math.round(width * fit)), h = Math.max(1, Math.round(height * fit));
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Picks the largest power-of-two sample size that still decodes at least w x h. In the
			// example, 2000 x 1500 passes and 1000 < 1080 stops, so 2 is used and 2000 x 1500 is
			// scaled to 1080 x 810.
			while (width / (options.inSampleSize * 2) >= w && height / (options.inSampleSize * 2) >= h) {
				options.inSampleSize *= 2;
			}
			Bitmap decoded = decode(uri, options);
			Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
			// The immutable copy is the eraser source and the bottom of undo; the mutable copy is
			// painted on.
			original = scaled.copy(Bitmap.Config.ARGB_8888, false);
			picture = scaled.copy(Bitmap.Config.ARGB_8888, true);
			decoded.recycle();
			scaled.recycle();
			viewW = w;
			viewH = h;
		} catch (Exception e) {
			e.printStackTrace();
			release();
			// Any failure ends here, with all bitmaps released before AEdit is told.
			activity.checkLoadFailed();
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		// A new stream is opened for each decode pass, since the bounds pass has already read the
		// first one.
		InputStream in = getContext().getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	public void changeImage(Uri uri) {
		loadPicture(uri);
		invalidate();
	}

	public int getViewW() {
		return viewW;
	}

	public int getViewH() {
		return viewH;
	}

	/**
	 * 保持している全ての画像を破棄する
	 */
	public void release() {
		// Recycled bitmaps can't be drawn again, so every field is nulled, and onDraw and
		// onTouchEvent stop when picture is null.
		for (Bitmap bitmap : new Bitmap[] { original, picture, preview, strokeEffect }) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		original = picture = preview = strokeEffect = null;
		clearHistory();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picture == null) {
			return;
		}
		// seeOriginal shows the edits without the colour adjustment; the frame still applies.
		bitmapPaint.setColorFilter(seeOriginal ? null : colorFilter);
		// In full-effect mode the preview, once made, stands in for the working bitmap.
		canvas.drawBitmap((fullEdit && preview != null) ? preview : picture, frame, bitmapPaint);
		if (!saveTime) {
			//ブラシのガイド、オフセット確認用の印
			if (stroking) {
				canvas.drawCircle(guideX, guideY, pathSize / 2, guidePaint);
			}
			if (offsetMenuTime) {
				// The offset mark shows where a touch at the view centre would paint.
				float[] point = offsetPoint(viewW / 2f, viewH / 2f);
				canvas.drawCircle(point[0], point[1], pathSize / 2, guidePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (picture == null) {
			// Returning false with no picture passes the touch on; returning true below keeps the
			// rest of the gesture coming here after ACTION_DOWN.
			return false;
		}
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			offsetMenuTime = false;
			if (touchMove) {
				lastX = x;
				lastY = y;
			} else if (flagGuide && !adjustMenu && !fullEdit) {
				activity.restoreEffectMenu();
				startStroke(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMove) {
				// Pans by the finger's movement since the last event, in view pixels.
				frame.postTranslate(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			} else if (stroking) {
				strokeTo(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL ends the stroke like a lift, so the step is still recorded.
			if (stroking) {
				strokeTo(x, y);
				endStroke();
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * ストローク開始。効果画像を作り、その画像をシェーダーにしてブラシの幅でなぞった部分に塗る。
	 */
	private void startStroke(float x, float y) {
		stroking = true;
		// The effect is made from the whole current working bitmap. The eraser uses original
		// instead, which puts the loaded pixels back.
		strokeEffect = (editType == typeEraser) ? null : makeEffect(picture, editType, blurSize);
		// Shader and canvas share the working bitmap's size and picture coordinates, so each
		// painted pixel takes the effect pixel at the same place.
		strokePaint.setShader(new BitmapShader((strokeEffect == null) ? original : strokeEffect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Keeps the brush pathSize wide on screen: at zoom 2, mapRadius gives 2 and a 50 px brush
		// becomes 25 picture pixels.
		strokePaint.setStrokeWidth(pathSize / frame.mapRadius(1f));
		strokeCanvas = new Canvas(picture);
		float[] point = toPicture(x, y);
		downX = lastX = point[0];
		downY = lastY = point[1];
		// Drawing a zero-length segment at once lets a tap paint a round dot.
		strokeTo(x, y);
	}

	private void strokeTo(float x, float y) {
		float[] point = toPicture(x, y);
		// In straight-line mode nothing is drawn while moving; only the end point is tracked for
		// endStroke.
		if (!straightLine) {
			strokeCanvas.drawLine(lastX, lastY, point[0], point[1], strokePaint);
		}
		lastX = point[0];
		lastY = point[1];
	}

	/**
	 * ストローク終了。直線の場合は押した点から離した点までを塗る。1ステップとして履歴に追加する。
	 */
	private void endStroke() {
		if (straightLine) {
			// Draws from the down point to the last point, ignoring the path in between.
			strokeCanvas.drawLine(downX, downY, lastX, lastY, strokePaint);
		}
		stroking = false;
		// The shader is dropped before strokeEffect is recycled, since the paint still refers to
		// it.
		strokePaint.setShader(null);
		if (strokeEffect != null) {
			strokeEffect.recycle();
			strokeEffect = null;
		}
		addHistory();
		activity.setUndoRedoVisible(false);
	}

	/**
	 * 指の位置からオフセット分ずらした点（ビュー座標）。0:上、1:左上、2:右上
	 */
	private float[] offsetPoint(float x, float y) {
		// Scaling by √0.5 on each axis keeps a diagonal shift as long as the straight one: offset
		// 40 moves 28.3 sideways and 28.3 up.
		float diagonal = offset * (float) Math.sqrt(0.5);
		switch (offsetType) {
		case 1:
			return new float[] { x - diagonal, y - diagonal };
		case 2:
			return new float[] { x + diagonal, y - diagonal };
		default:
			return new float[] { x, y - offset };
		}
	}

	/**
	 * タッチ位置を、オフセットと表示枠の逆変換を通して画像上の座標にする
	 */
	private float[] toPicture(float x, float y) {
		float[] point = offsetPoint(x, y);
		// The guide circle is drawn at this shifted point, in view coordinates.
		guideX = point[0];
		guideY = point[1];
		Matrix inverse = new Matrix();
		frame.invert(inverse);
		inverse.mapPoints(point);
		return point;
	}

	/**
	 * 効果をかけた新しい画像を返す。level 0は元のまま。
	 */
	public static Bitmap makeEffect(Bitmap src, int type, int level) {
		int w = src.getWidth(), h = src.getHeight();
		// Works on a packed ARGB int copy, so src itself is not changed.
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		if (level > 0) {
			switch (type) {
			// Level is multiplied into pixel sizes: level 3 means a blur radius of 12, a mosaic
			// cell of 18, or 36 for typeMosaic2.
			case typeBlur:
				pixels = blur(pixels, w, h, level * 4);
				break;
			case typeMosaic:
				mosaic(pixels, w, h, level * 6, false);
				break;
			case typeMosaicTra:
				int[] mosaic = pixels.clone();
				mosaic(mosaic, w, h, level * 6, false);
				for (int i = 0; i < pixels.length; i++) {
					// Averages each channel of the pixel and its mosaic without carries between
					// bytes: the halves of both, plus 1 when both low bits are set. Channels 3 and
					// 5 give 1 + 2 + 1 = 4.
					pixels[i] = (pixels[i] >>> 1 & 0x7f7f7f7f) + (mosaic[i] >>> 1 & 0x7f7f7f7f) + (pixels[i] & mosaic[i] & 0x01010101);
				}
				break;
			case typeMosaic2:
				mosaic(pixels, w, h, level * 12, false);
				break;
			case typeHoneycomb:
				mosaic(pixels, w, h, level * 6, true);
				break;
			default:
				break;
			}
		}
		// Level 0, the eraser and any type without a case return a plain copy.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * ガウスぼかし（横・縦の2回）。半径radius、σ=radius/2
	 */
	static int[] blur(int[] pixels, int w, int h, int radius) {
		// Builds 2·radius+1 Gaussian weights normalized to sum 1; radius 12 gives 25 weights with
		// σ = 6.
		float[] kernel = new float[radius * 2 + 1];
		float sigma = radius / 2f, sum = 0;
		for (int i = -radius; i <= radius; i++) {
			kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += kernel[i + radius];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		int[] across = new int[pixels.length], out = new int[pixels.length];
		// Separable blur: a horizontal pass into across, then a vertical pass into out.
		blurPass(pixels, across, w, h, kernel, 1, 0);
		blurPass(across, out, w, h, kernel, 0, 1);
		return out;
	}

	private static void blurPass(int[] in, int[] out, int w, int h, float[] kernel, int dx, int dy) {
		int radius = kernel.length / 2;
		float[] sum = new float[4];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				Arrays.fill(sum, 0);
				for (int i = -radius; i <= radius; i++) {
					// Samples beyond the edge are clamped to the nearest edge pixel, so borders
					// don't darken.
					int sx = Math.min(w - 1, Math.max(0, x + i * dx)), sy = Math.min(h - 1, Math.max(0, y + i * dy));
					int c = in[sy * w + sx];
					float k = kernel[i + radius];
					for (int ch = 0; ch < 4; ch++) {
						sum[ch] += (c >>> (ch * 8) & 0xff) * k;
					}
				}
				int c = 0;
				for (int ch = 0; ch < 4; ch++) {
					// Each byte, alpha included, is rounded and capped at 255; the weights are
					// positive, so no result is negative.
					c |= Math.min(255, Math.round(sum[ch])) << (ch * 8);
				}
				out[y * w + x] = c;
			}
		}
	}

	/**
	 * モザイク。セルの平均色で塗る。honeycombは1行おきに半セルずらす
	 */
	static void mosaic(int[] pixels, int w, int h, int cell, boolean honeycomb) {
		for (int top = 0, row = 0; top < h; top += cell, row++) {
			int bottom = Math.min(h, top + cell);
			// Honeycomb shifts odd rows half a cell left. With cell 18 such a row starts at x =
			// -9, so its first cell is only 9 px wide.
			int shift = (honeycomb && row % 2 == 1) ? cell / 2 : 0;
			for (int left = -shift; left < w; left += cell) {
				int l = Math.max(0, left), r = Math.min(w, left + cell);
				long[] sum = new long[4];
				for (int y = top; y < bottom; y++) {
					for (int x = l; x < r; x++) {
						for (int ch = 0; ch < 4; ch++) {
							sum[ch] += pixels[y * w + x] >>> (ch * 8) & 0xff;
						}
					}
				}
				// count is never zero, because each cell keeps at least one column and one row
				// inside the picture.
				int count = (r - l) * (bottom - top), average = 0;
				for (int ch = 0; ch < 4; ch++) {
					average |= (int) (sum[ch] / count) << (ch * 8);
				}
				for (int y = top; y < bottom; y++) {
					for (int x = l; x < r; x++) {
						pixels[y * w + x] = average;
					}
				}
			}
		}
	}

	//--- 履歴 ---

	private void addHistory() {
		//取り消したステップは捨てる
		while (backSize > 0) {
			// Undone steps are removed from the end of the list and recycled before the new step
			// is added.
			history.remove(history.size() - 1).recycle();
			backSize--;
		}
		// Stored as a copy, so later painting on picture leaves it unchanged.
		history.add(picture.copy(Bitmap.Config.ARGB_8888, false));
	}

	private void clearHistory() {
		for (Bitmap bitmap : history) {
			bitmap.recycle();
		}
		history.clear();
		backSize = 0;
	}

	private void showState(Bitmap state) {
		// Copies pixels into the existing working bitmap rather than swapping it, so the history
		// bitmap stays intact. The state must be viewW x viewH.
		int[] pixels = new int[viewW * viewH];
		state.getPixels(pixels, 0, viewW, 0, 0, viewW, viewH);
		picture.setPixels(pixels, 0, viewW, 0, 0, viewW, viewH);
	}

	public int getListSize() {
		return history.size();
	}

	public int getbackSize() {
		return backSize;
	}

	/**
	 * 元に戻す。まだ戻せる場合は10、これ以上戻せない場合は21
	 */
	public int undo() {
		// With two steps, the first undo shows history[0] and returns 10. The second reaches index
		// -1, shows original and returns 21, because backSize now equals the list size.
		backSize++;
		int index = history.size() - backSize - 1;
		showState((index >= 0) ? history.get(index) : original);
		return (backSize < history.size()) ? 10 : 21;
	}

	/**
	 * やり直し。まだやり直せる場合は30、これ以上やり直せない場合は40
	 */
	public int redo() {
		// Continuing the example from backSize 2, redo shows history[0] and returns 30, then
		// history[1] and returns 40.
		backSize--;
		showState(history.get(history.size() - backSize - 1));
		return (backSize > 0) ? 30 : 40;
	}

	public void clearAll() {
		// Puts the loaded picture back and empties history, leaving no step to undo or redo.
		showState(original);
		clearHistory();
		invalidate();
	}

	//--- 局所効果の設定 ---

	public void setPointEdtTypeNo(int type) {
		editType = type;
	}

	public void setEditMode(boolean blurSizeMode, int type) {
		editType = type;
	}

	public void setBlurSize(int level) {
		blurSize = level;
	}

	public void setPathSize(int size) {
		pathSize = size;
	}

	public void setFlagGuide(boolean flag) {
		flagGuide = flag;
		invalidate();
	}

	public void setFlagStraightLine(boolean flag) {
		straightLine = flag;
	}

	public void setOffset(int offset) {
		this.offset = offset;
		invalidate();
	}

	public void setOffsetType(int type) {
		offsetType = type;
		invalidate();
	}

	public void setOffsetMenuTime(boolean flag) {
		offsetMenuTime = flag;
		invalidate();
	}

	//--- 全体効果 ---

	public void startFullEdit() {
		fullEdit = true;
	}

	/**
	 * Level comes first here and second in applyFullEffect. The type carries the +10 of full
	 * effects, which is removed before makeEffect.
	 */
	public void previewFullEffect(int level, int type) {
		resetFullEffect();
		preview = makeEffect(picture, type - 10, level);
		invalidate();
	}

	public void resetFullEffect() {
		if (preview != null) {
			preview.recycle();
			preview = null;
		}
	}

	public void cancelFullEdit() {
		resetFullEffect();
		fullEdit = false;
		invalidate();
	}

	public void applyFullEffect(int type, int level) {
		resetFullEffect();
		// The effect is computed, copied into picture and recycled, then recorded as one history
		// step like a stroke.
		Bitmap effect = makeEffect(picture, type - 10, level);
		showState(effect);
		effect.recycle();
		addHistory();
		fullEdit = false;
		invalidate();
	}

	//--- 色調補正 ---

	public void setBrightPaint(int value) {
		bright = value;
		updateColorFilter();
	}

	public void setContrast(int value) {
		contrast = value;
		updateColorFilter();
	}

	public void setSaturation(int value) {
		saturation = value;
		updateColorFilter();
	}

	public void setWarmth(int value) {
		warmth = value;
		updateColorFilter();
	}

	public void setHue(int value) {
		hue = value;
		updateColorFilter();
	}

	private void updateColorFilter() {
		boolean unchanged = bright == 0 && contrast == 50 && saturation == 50 && warmth == 50 && hue == 0;
		colorFilter = unchanged ? null : new ColorMatrixColorFilter(colorMatrix(bright, contrast, saturation, warmth, hue));
		invalidate();
	}

	/**
	 * 色調補正の行列。明るさ(-50..50)は加算、コントラスト・彩度(0..100)は倍率、
	 * 暖かさ(1..100)は赤と青を逆向きにずらし、色相(-180..180)は灰色軸の周りに回す。各中央値で単位行列。
	 */
	public static ColorMatrix colorMatrix(int bright, int contrast, int saturation, int warmth, int hue) {
		// Contrast 50 gives scale 1. Contrast 100 gives 1.5 with shift -64, so grey 128 stays at
		// 1.5·128 - 64 = 128. Brightness 50 adds 127.5, and warmth 100 adds 50 to red and takes 50
		// from blue.
		float scale = (contrast + 50) / 100f, shift = 128 * (1 - scale) + bright * 2.55f, warm = (warmth - 50) * 1f;
		ColorMatrix matrix = new ColorMatrix(new float[] {
				scale, 0, 0, 0, shift + warm,
				0, scale, 0, 0, shift,
				0, 0, scale, 0, shift - warm,
				0, 0, 0, 1, 0 });
		ColorMatrix saturationMatrix = new ColorMatrix();
		// Saturation 0 gives grey, 50 keeps colour and 100 doubles it; postConcat applies this
		// after the first matrix.
		saturationMatrix.setSaturation(saturation / 50f);
		matrix.postConcat(saturationMatrix);
		float cos = (float) Math.cos(Math.toRadians(hue)), sin = (float) Math.sin(Math.toRadians(hue));
		// The hue rotation is applied last. At hue 0, cos 1 and sin 0 reduce it to the identity;
		// the first row becomes 1, 0, 0.
		matrix.postConcat(new ColorMatrix(new float[] {
				0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
				0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
				0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
				0, 0, 0, 1, 0 }));
		return matrix;
	}

	public void setFlag_seeOriginal(boolean flag) {
		seeOriginal = flag;
		invalidate();
	}

	public void setAdjustMenu(boolean open) {
		adjustMenu = open;
	}

	//--- 移動モード ---

	public void setTouchMove(boolean move) {
		touchMove = move;
	}

	public void setMoveZoom(float zoom) {
		// Zoom is relative and about the view centre, so two calls with 1.1 give 1.21.
		frame.postScale(zoom, zoom, viewW / 2f, viewH / 2f);
		invalidate();
	}

	public void rotate() {
		// Turns about the view centre; quarterTurns keeps the count for the upright save.
		frame.postRotate(90, viewW / 2f, viewH / 2f);
		quarterTurns = (quarterTurns + 1) % 4;
		invalidate();
	}

	/**
	 * 画像の中心をビューの中心に戻す（拡大・回転はそのまま）
	 */
	public void centerUp() {
		float[] center = { viewW / 2f, viewH / 2f };
		// Finds where the picture centre shows now, then shifts it back to the view centre.
		frame.mapPoints(center);
		frame.postTranslate(viewW / 2f - center[0], viewH / 2f - center[1]);
		invalidate();
	}

	//--- 保存 ---

	public void setSaveTime(boolean flag) {
		saveTime = flag;
		// Each save session starts at type 1; setSaveType2 changes only the current session.
		if (flag) {
			saveType = 1;
		}
		invalidate();
	}

	/**
	 * 表示枠が画像全体と一致しない（拡大・移動・回転している）場合、保存タイプを選べる
	 */
	public boolean hasSaveTypeChoice() {
		RectF shown = new RectF(0, 0, viewW, viewH);
		// Half a pixel of tolerance absorbs float error. A 320 x 240 picture turned once shows at
		// 40..280 by -40..280, so a choice is offered.
		frame.mapRect(shown);
		return Math.abs(shown.left) > 0.5f || Math.abs(shown.top) > 0.5f || Math.abs(shown.right - viewW) > 0.5f || Math.abs(shown.bottom - viewH) > 0.5f;
	}

	public void setSaveType2() {
		saveType = 2;
	}

	/**
	 * 保存画像。タイプ1は編集した画像全体（回転込み）、タイプ2は表示中の枠のままビューの大きさで。どちらも色調補正込み。
	 */
	public Bitmap getSaveImg() {
		Matrix matrix = new Matrix(frame);
		RectF size = new RectF(0, 0, viewW, viewH);
		// Type 1 drops pan and zoom and keeps only the quarter turns, then moves the rotated
		// bounds back to the origin. One turn of 320 x 240 maps to x -240..0, y 0..320, giving a
		// 240 x 320 image shifted right by 240.
		if (saveType != 2) {
			matrix.setRotate(90 * quarterTurns);
			matrix.mapRect(size);
			matrix.postTranslate(-size.left, -size.top);
		}
		// Type 2 keeps frame and the view-sized rect, so any area the picture doesn't cover stays
		// black.
		Bitmap out = Bitmap.createBitmap(Math.round(size.width()), Math.round(size.height()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.BLACK);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(picture, matrix, paint);
		return out;
	}
}
