/*
 * Runs the photo editing screen. It loads a picked or stored image into a GraffitiView placed
 * inside editLayout, ties every menu button, seek bar and dialog to that view, and saves by
 * writing a JPEG file, passing it to the media scanner and opening the ASave result screen. Most
 * control passes through onClick, which first checks mode and effectMenuOpen and only then
 * dispatches on the button id; onKeyDown closes open menus in a fixed priority before asking
 * whether to leave. Shared flags such as moveMode, blurSizeMode, adjustMenuOpen, fullEditOpen,
 * effectMenuOpen and offsetMenuOpen, together with topMenuId and bottomMenuId, record which panels
 * are showing, and the helpers keep them in step with the views. bindClickListeners sets
 * editLayout and mainSeekBar, which the loading and menu code use, so onCreate runs it before any
 * image is loaded.
 */
package blur.kinds.photo.gaussian.point;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blurphoto.AdUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.pointblur.android.app.quick.GraffitiView;

public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener{
	private AdView adView;
	private InterstitialAd interstitialAd;

	/**
	 * topMenuId and bottomMenuId hold the id of the panel now shown at the top and bottom, so
	 * switchTopMenu and switchBottomMenu know which one to hide. effectType is the point-effect
	 * type used for drawing, and fullEffectType is the whole-image type chosen in full edit.
	 */
	private int topMenuId, bottomMenuId, effectType, fullEffectType;
	/**
	 * Screen width read from preferences in applyButtonSizes (default 200) and split among the
	 * menu buttons.
	 */
	private float dispWidth;
	private GraffitiView graffitiView;
	private RelativeLayout editLayout;

	/**
	 * Replaced on every save; the previous bitmap is recycled first in prepareSaveImage, and the
	 * last one is recycled in onDestroy.
	 */
	private Bitmap saveBitmap;	//保存する画像
	/**
	 * imageUri is set to the path of the most recently written file. prefImageUri is the stored
	 * URI read in onCreate, and it is loaded unless it equals the no-uri marker string.
	 */
	private Uri imageUri, prefImageUri;
	private String saveUriString;
	/**
	 * pathSize comes from mainSeekBar: progress 0 gives 1, any other progress gives progress*2 (25
	 * gives 50). savedCount is read from preferences and controls the rating prompt in
	 * saveBitmapToFile.
	 */
	private int pathSize, savedCount;
	private SeekBar mainSeekBar;

	/**
	 * onClick and onKeyDown branch on mode. modeSelectSave is set while the save-type panel is
	 * showing, and modeAfterSave is set once the save has begun.
	 */
	private final int modeEdit = 12, modeAfterSave = 13, modeSelectSave = 14;
	private int mode = modeEdit;

	/**
	 * Ids that showConfirmDialog switches on; the request codes below are matched in
	 * onActivityResult.
	 */
	private final int dlgReallyFinish = 22, dlgClearAll = 23, dlgSaveBack = 24;
	private final int requestPick = 111;
	private final int requestGetContent = 112;

	/**
	 * Read from the launching intent in onCreate and cleared again whenever pickImage opens the
	 * picker.
	 */
	public boolean fromCrop;

	/**
	 * When blurSizeMode is true, GraffitiView is told to draw with typeEraser instead of
	 * effectType, and the size icon shows level 0. When moveMode is true, touches go to moving the
	 * image and the bottom menu shows the move controls.
	 */
	private boolean blurSizeMode = false, moveMode = false;
	/**
	 * Full-edit strength. adjustFullLevel cycles it through 0..5 with wrap-around.
	 */
	private int fullLevel = 3;
	private final boolean useDefaultSetting = true;
	private final boolean useAltSetting = false;
	private boolean interstitialEnabled = true;
	/**
	 * False between onPause and onResume. A save that finishes while this is false opens no result
	 * screen and goes straight back to editing.
	 */
	private boolean resumed = true;
	/**
	 * Forced to false and written back to preferences in onCreate when the locale is not Japan, so
	 * the rating branch in saveBitmapToFile is never taken there.
	 */
	private boolean askRatings = true;
	private boolean straightLineChoice = false; // false:freehand, true:straight
	/**
	 * Copied from straightLineChoice when the dialog opens and copied back only on OK, so Cancel
	 * or dismissing the dialog leaves the saved choice unchanged.
	 */
	boolean straightLinePending = false; // temporary value while dialog open

	/**
	 * Point brush level, cycled through 1..maxBlurLevel by the size button. It is restored from
	 * preferences in onCreate (default 3) and stored again in onDestroy.
	 */
	private int blurLevel = 3;
	/**
	 * Public flags that record which overlay menus are open; onKeyDown checks them to decide what
	 * the back key closes.
	 */
	public  boolean adjustMenuOpen = false, effectMenuOpen = false, fullEditOpen = false;
	private final int maxBlurLevel = 5;
	/**
	 * Starts as offset_img_00 in bindClickListeners. It must always be a real view id, because
	 * selectOffsetImage tints this view white before moving the highlight.
	 */
	private int offsetViewId = 0;	//選択中のオフセット画像
	private boolean offsetMenuOpen = false;

	private final int requestSaveResult = 222;

	/**
	 * Loaded from preferences; chooses whether the size button steps the level down (5,4,...,1,5)
	 * or up (1,2,...,5,1).
	 */
	private boolean blurDecOrder=false;
	/**
	 * checkLoadFailed clears loadOk. loadingImage is true while LoadImageTask runs, so a failure
	 * reported during construction is handled in its onPostExecute instead of leaving the screen
	 * at once.
	 */
	boolean loadOk = true, loadingImage = false;

	/**
	 * ボタン有効・無効状態のアイコン設定
	 * @param id
	 * @param enableOrNot
	 */
	private void setIconEnabled(int id,boolean enableOrNot){
		// A disabled icon is tinted with black77 and an enabled one has its filter cleared; only
		// the appearance changes, not clickability.
		if(enableOrNot){
			((ImageView) findViewById(id)).clearColorFilter();
		}else{
			((ImageView) findViewById(id)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.black77));
		}
	}

	/**
	 * 指定したビットマップを破棄する
	 */
	private void recycleBitmap(Bitmap originalBitmap){
		// Accepts null or an already recycled bitmap without error, then asks for a garbage
		// collection either way.
		if(originalBitmap!=null){
			if(!originalBitmap.isRecycled()){
				originalBitmap.recycle();
			}
		}
		System.gc();
	}

	/**
	 * 選択中（保存先）のImageUriを更新
	 */
	private void setImageUri(Uri newUri){
		imageUri = newUri;
	}

	/**
	 * 指定IDのViewの横幅を設定する
	 *
	 */
	private void setViewsWidth(ArrayList<Integer> viewIdList, int setSize){
		View view;
		// Only the width in each view's layout params is replaced; the height stays as the layout
		// set it.
		for (Integer viewId : viewIdList) {
			view = findViewById(viewId);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = setSize;
			view.setLayoutParams(params);
		}
	}

	/**
	 * 全体効果の遷移
	 *
	 * @param newType
	 */
	private void setFullEffectType(int newType) {
		// Selecting the current type does nothing. Otherwise highlightEffectTab runs before
		// fullEffectType is overwritten, because it needs the old value to un-highlight the old
		// tab. The preview is then rebuilt with the current fullLevel.
		if (fullEffectType != newType) {
			highlightEffectTab(fullEffectType, newType);
			fullEffectType = newType;
			graffitiView.resetFullEffect();
			graffitiView.previewFullEffect(fullLevel, fullEffectType);
		}
	}

	/**
	 * 指定したタイプが所属するタイプ選択ボタンを選択色（ピンク）に、タイプ変更前のボタンを通常色に設定する
	 *
	 * @param oldType タイプ変更前
	 * @param newType タイプ変更後
	 */
	private void highlightEffectTab(int oldType, int newType) {
		// Both the text and the icon of the new tab turn pink and the old ones go back to normal.
		// The new colors are applied second, so if both types map to the same views they end up
		// highlighted.
		int oldTxtViewId, newTxtViewId, oldImgViewId, newImgViewId;
		oldTxtViewId = getEffectViewId(oldType, 1);
		newTxtViewId = getEffectViewId(newType, 1);
		((TextView) findViewById(oldTxtViewId)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.txtcolor));
		((TextView) findViewById(newTxtViewId)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));

		oldImgViewId = getEffectViewId(oldType, 2);
		newImgViewId = getEffectViewId(newType, 2);
		((ImageView) findViewById(oldImgViewId)).clearColorFilter();
		((ImageView) findViewById(newImgViewId)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
	}

	/**
	 * 画像をImageViewに読み込み、GraffitiViewを生成・追加する。
	 * エラーが発生した場合はエラートーストを表示した上で、画像選択メニューを開き直す。
	 * @param newUri 画像のUri
	 */
	private void loadImage(Uri newUri) {
		// A null URI is ignored. With an existing view the image is swapped in place, the edit
		// area is resized, edit state is reset and undo/redo are greyed because history restarts.
		// Otherwise a new view is built synchronously and added to editLayout.
		if(newUri!=null){
			try {
				if (graffitiView != null) {
					graffitiView.changeImage(newUri);
					setEditSize(graffitiView.getViewW(),graffitiView.getViewH());
					resetEditState();
					setIconEnabled(R.id.img_back,false);
					setIconEnabled(R.id.img_forward,false);
				} else {
					graffitiView = new GraffitiView(this, newUri);
					graffitiView.setBlurSize(blurLevel);
					editLayout.addView(graffitiView);
					setEditSize(graffitiView.getViewW(),graffitiView.getViewH());
					graffitiView.invalidate();
				}
			} catch (Exception e) {
				// Any failure in either branch shows the load error toast and reopens the image
				// picker so the user can choose again.
				e.printStackTrace();
				MessageToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
				pickImage();
			}
		}
	}

	/**
	 * 指定したエフェクトタイプに対応するViewIdを返す
	 * @param effectType エフェクトのタイプ値
	 * @param resourceId 1...TextViewId,2...ImageViewId
	 * @return ViewId
	 */
	private int getEffectViewId(int effectType, int resourceId) {
		// Unlisted types, including GraffitiView.typeMosaic, fall back to the point mosaic views.
		int viewId = (resourceId == 1) ? R.id.txt_effect_p_mosa : R.id.img_effect_p_mosa;
		switch (effectType) {
		case GraffitiView.typeBlur:
			viewId = (resourceId == 1) ? R.id.txt_effect_p_blur : R.id.img_effect_p_blur;
			break;
		// For typeMosaic only the image id needs assigning; the text id is already the fallback
		// set above.
		case GraffitiView.typeMosaic:
			if (resourceId != 1)
				viewId = R.id.img_effect_p_mosa;
			break;
		case GraffitiView.typeMosaicTra:
			viewId = (resourceId == 1) ? R.id.txt_effect_p_mosa_tra : R.id.img_effect_p_mosa_tra;
			break;
		case GraffitiView.typeMosaic2:
			viewId = (resourceId == 1) ? R.id.txt_effect_p_mosa2 : R.id.img_effect_p_mosa2;
			break;
		case GraffitiView.typeHoneycomb:
			viewId = (resourceId == 1) ? R.id.txt_effect_p_mosa_hon : R.id.img_effect_p_mosa_hon;
			break;
		// These numeric types are the values onClick passes to setFullEffectType, so each
		// full-effect button highlights its own text and icon.
		case 42:
			viewId = (resourceId == 1) ? R.id.txt_effect_f_blur : R.id.img_effect_f_blur;
			break;
		case 43:
			viewId = (resourceId == 1) ? R.id.txt_effect_f_mosa : R.id.img_effect_f_mosa;
			break;
		case 44:
			viewId = (resourceId == 1) ? R.id.txt_effect_f_mosa_tra : R.id.img_effect_f_mosa_tra;
			break;
		case 46:
			viewId = (resourceId == 1) ? R.id.txt_effect_f_mosa2 : R.id.img_effect_f_mosa2;
			break;
		case 47:
			viewId = (resourceId == 1) ? R.id.txt_effect_f_mosa_hon : R.id.img_effect_f_mosa_hon;
			break;
		default:
			break;
		}
		return viewId;
	}

	/**
	 * 局所効果のタイプ変更
	 * @param newType
	 */
	private void setPointEffectType(int newType){
		// Closes the effect menu, passes a changed type to the view and highlights it, returns the
		// bottom menu to main edit, and updates the label. Unknown types keep the blur-size label.
		effectMenuOpen = false;

		if(effectType != newType){
			//効果タイプ変更
			graffitiView.setPointEdtTypeNo(newType);
			highlightEffectTab(effectType,newType);
			effectType = newType;
		}

		//ボトムメニューを編集の表示にする
		switchBottomMenu(R.id.edit_bottom_main_edit);
		//表示中の効果種類テキストを更新
		String effectName = getString(R.string.e_blursize);
		switch (newType) {
		case GraffitiView.typeBlur:
			effectName = getString(R.string.e_blursize);
			break;
		case GraffitiView.typeMosaic:
			effectName = getString(R.string.e_mosaic);
			break;
		case GraffitiView.typeMosaicTra:
			effectName = getString(R.string.e_mosaic_tra);
			break;
		case GraffitiView.typeMosaic2:
			effectName = getString(R.string.e_mosaic2);
			break;
		case GraffitiView.typeHoneycomb:
			effectName = getString(R.string.e_mosaic_hone);
			break;
			default:break;
		}
		((TextView)findViewById(R.id.e_txt_blursize)).setText(effectName);

		// Picking an effect also leaves move mode or eraser mode. Because blurSizeMode is already
		// false when setEditMode runs, the view receives effectType and the next stroke draws with
		// the new effect.
		if (moveMode) {
			moveMode = !moveMode;
			graffitiView.setTouchMove(moveMode);
			setMoveModeUi(moveMode);
		}else if (blurSizeMode) {
			blurSizeMode = !blurSizeMode;
			graffitiView.setEditMode(blurSizeMode,(blurSizeMode)?GraffitiView.typeEraser:effectType);
			setEditTypeIcon(blurSizeMode);
			setLevelImage(R.id.img_blursize, blurLevel);
		}
	}

	/**
	 * Stores the line type picked in the dialog until OK is pressed
	 */
	private void setStraightLine(boolean value) {
		straightLinePending = value; // value is temporary until user picks OK from dialog
	}

	/**
	 * バックグラウンドで画像を読み込む。読み込みが完了すると、読み込んだ画像をImageViewに設定する。
	 * エラーが発生した場合はエラートーストを表示した上で、画像選択メニューを開き直す。
	 * @param newUri 画像のUri
	 */
	private void loadImageAsync(Uri newUri){
		// The try only covers starting the task. Failures during construction are reported later
		// through loadOk and handled in LoadImageTask.onPostExecute.
		if(newUri!=null){
			try {
				new LoadImageTask(AEdit.this).execute(newUri);
			} catch (Exception e) {
				MessageToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
				pickImage();
			}
		}
	}

	/**
	 * View以下の配下ViewをNullクリアする。
	 */
	public static final void cleanupView(View view) {
		// Walks the tree depth-first, dropping image drawables, backgrounds and click, long-click
		// and key listeners on every view; onDestroy calls it on the root layout.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup viewgroup = (ViewGroup) view;
			int nrOfChildren = viewgroup.getChildCount();

			for (int i=0; i<nrOfChildren; i++) {
				cleanupView(viewgroup.getChildAt(i));
			}
		}
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnKeyListener(null);
	}

	/**
	 * 指定したオフセット画像をオフセット適用画像にセットし、オフセット画像の選択表示を更新する
	 *
	 * @param offsetType
	 */
	private void selectOffsetImage(int offsetType){
		// Hands offsetType to the view, moves the seek bar from 0 to half its max so the offset
		// has a visible effect, then moves the pink highlight to the matching thumbnail.
		if(graffitiView!=null){
			//オフセット適用画像のセット
			graffitiView.setOffsetType(offsetType);
		}
		//オフセットメニューのシークバーが0ならアクティブ状態にする
		SeekBar valSeek = (SeekBar)findViewById(R.id.offset_seekbar);
		if(valSeek.getProgress()==0){
			valSeek.setProgress(valSeek.getMax()/2);
		}

		//オフセット画像のアイコン表示選択
		String imageId="offset_img_";
		// The id name is zero-padded to two digits: offsetType 2 gives "offset_img_02" and 12
		// gives "offset_img_12".
		imageId=(offsetType<10)?imageId+"0"+offsetType:imageId+offsetType;
		int id = getResources().getIdentifier(imageId, "id", getPackageName());
		if(offsetViewId != id){
			((ImageView)findViewById(offsetViewId)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
			((ImageView)findViewById(id)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
			offsetViewId = id;
		}
	}

	/**
	 * 指定したImageViewIdの画像をブラーサイズに合わせた画像に設定する
	 *
	 * @param imageViewId
	 * @param blurSize
	 */
	private void setLevelImage(int imageViewId, int blurSize){
		//レベルに合わせたアイコン設定
		String imageId="btn_level"+blurSize;
		// Builds a drawable name such as btn_level3 for size 3, or btn_level0 for the eraser
		// state. getIdentifier returns 0 when no drawable has that name, so every level passed in
		// needs a matching btn_level drawable.
		int id = getResources().getIdentifier(imageId, "drawable", getPackageName());
		((ImageView)findViewById(imageViewId)).setImageDrawable(getResources().getDrawable(id));
	}

	/**
	 * Set text for edit button label
	 *
	 * @param linetype
	 *            : true = straight, false = freehand
	 */
	private void setEditTypeText(boolean linetype) {
		if (linetype) {
			((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_straight));
		} else {
			((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_freehand));
		}
	}

	/**
	 * Registers this activity as the click listener for every menu control. It also sets
	 * editLayout and mainSeekBar, selects the first offset thumbnail, and sets the initial
	 * highlight on the point and full effect tabs.
	 */
	private void bindClickListeners() {
		//編集画面関連
		editLayout=(RelativeLayout)findViewById(R.id.layout_edit);
		findViewById(R.id.img_fulledit).setOnClickListener(this);
		findViewById(R.id.img_save).setOnClickListener(this);
		findViewById(R.id.img_clear).setOnClickListener(this);
		findViewById(R.id.img_adjust).setOnClickListener(this);
		findViewById(R.id.img_offset).setOnClickListener(this);
		findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
		findViewById(R.id.e_txt_save).setOnClickListener(this);
		findViewById(R.id.e_txt_clear).setOnClickListener(this);
		findViewById(R.id.e_txt_adjust).setOnClickListener(this);
		findViewById(R.id.e_txt_offset).setOnClickListener(this);

		findViewById(R.id.save_type01).setOnClickListener(this);
		findViewById(R.id.save_type02).setOnClickListener(this);
		findViewById(R.id.save_type_back).setOnClickListener(this);
		findViewById(R.id.t_save_type01).setOnClickListener(this);
		findViewById(R.id.t_save_type02).setOnClickListener(this);
		findViewById(R.id.t_save_type01_d).setOnClickListener(this);
		findViewById(R.id.t_save_type02_d).setOnClickListener(this);
		findViewById(R.id.t_save_type_back).setOnClickListener(this);

		findViewById(R.id.img_blursize).setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);
		((ImageView)findViewById(R.id.img_back)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.black77));
		findViewById(R.id.img_forward).setOnClickListener(this);
		((ImageView)findViewById(R.id.img_forward)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.black77));
		findViewById(R.id.img_menu).setOnClickListener(this);

		setLevelImage(R.id.img_blursize,blurLevel);

		findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
		findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);

		findViewById(R.id.img_effect_f_blur).setOnClickListener(this);
		findViewById(R.id.img_effect_f_mosa).setOnClickListener(this);
		findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
		findViewById(R.id.img_effect_f_mosa_tra).setOnClickListener(this);
		findViewById(R.id.img_effect_f_mosa_hon).setOnClickListener(this);

		findViewById(R.id.img_full_fix).setOnClickListener(this);
		findViewById(R.id.img_full_plus).setOnClickListener(this);
		findViewById(R.id.img_full_cancel).setOnClickListener(this);
		findViewById(R.id.img_full_minus).setOnClickListener(this);

		findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
		findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);

		findViewById(R.id.edit_full_level).setOnClickListener(this);

		findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
		findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
		findViewById(R.id.move_btn_center_up).setOnClickListener(this);
		findViewById(R.id.move_btn_angle).setOnClickListener(this);
		findViewById(R.id.move_btn_close).setOnClickListener(this);

		offsetViewId = R.id.offset_img_00;//先頭から選択状態

		findViewById(R.id.offset_img_00).setOnClickListener(this);
		findViewById(R.id.offset_img_01).setOnClickListener(this);
		findViewById(R.id.offset_img_02).setOnClickListener(this);

		((ImageView) findViewById(offsetViewId)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));

		//現在のエフェクトタイプの選択表示、ブラーで初期化
		effectType=GraffitiView.typeBlur;
		fullEffectType=42;
		highlightEffectTab(GraffitiView.typeMosaic, effectType);
		highlightEffectTab(43, fullEffectType);

		// edit_type takes both kinds of click: a tap toggles eraser or leaves move mode in
		// onClick, and a long press opens the line-type dialog in onLongClick.
		findViewById(R.id.edit_type).setOnLongClickListener(this);
		findViewById(R.id.edit_type).setOnClickListener(this);

		findViewById(R.id.edit_move).setOnClickListener(this);

		// 編集範囲サイズ変更
		mainSeekBar = (SeekBar) findViewById(R.id.amain_seekbar);
		mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 maps to 1 so the path width never reaches zero; above that the width
				// doubles the progress, so 25 (the reset value) gives 50.
				if (progress == 0) {
					pathSize = 1;
				} else {
					pathSize = progress * 2;
				}
				if (graffitiView != null)
					graffitiView.setPathSize(pathSize);
			}
		});

		//ブラーのオフセットシークバー処理
		((SeekBar) findViewById(R.id.offset_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Keeps the last doubled value, for example progress 10 gives 20, so
			// onStopTrackingTouch can send the final offset once more after dragging ends.
			int lastOffset=0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (graffitiView != null)
					graffitiView.setOffset(lastOffset);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lastOffset=progress*2;
				if (graffitiView != null)
					graffitiView.setOffset(lastOffset);
			}
		});

		// 色調補正関連
		findViewById(R.id.img_cancel_bright).setOnClickListener(this);
		findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
		findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
		findViewById(R.id.img_cancel_hue).setOnClickListener(this);
		findViewById(R.id.img_cancel_warmth).setOnClickListener(this);

		findViewById(R.id.adjust_gone).setOnClickListener(this);

		// Shows the unadjusted image while the button is pressed. Returning true consumes
		// ACTION_DOWN, which is what lets the matching ACTION_UP arrive here.
		findViewById(R.id.adjust_comparison).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (graffitiView != null)
						graffitiView.setFlag_seeOriginal(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP && graffitiView != null) {
					graffitiView.setFlag_seeOriginal(false);
				}
				return true;
			}
		});

		((SeekBar) findViewById(R.id.seekbar_bright)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// All five adjustment bars behave the same way: starting a drag hides the other bars
			// and clears this bar's background, and ending it restores them and re-checks whether
			// the comparison button should show.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				checkSeekChanged();
				highlightSeekLayout(false, R.id.layout_seek_bright);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekLayout(true, R.id.layout_seek_bright);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Centres brightness on zero: progress 50 sends 0, and progress 30 sends -20.
					graffitiView.setBrightPaint(progress - 50);
				}
			}
		});

		((SeekBar) findViewById(R.id.seekbar_contrast)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				checkSeekChanged();
				highlightSeekLayout(false, R.id.layout_seek_contrast);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekLayout(true, R.id.layout_seek_contrast);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					graffitiView.setContrast(progress);
				}
			}
		});

		((SeekBar) findViewById(R.id.seekbar_saturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				checkSeekChanged();
				highlightSeekLayout(false, R.id.layout_seek_saturation);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekLayout(true, R.id.layout_seek_saturation);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					graffitiView.setSaturation(progress);
				}
			}
		});

		((SeekBar) findViewById(R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				checkSeekChanged();
				highlightSeekLayout(false, R.id.layout_seek_warmth);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekLayout(true, R.id.layout_seek_warmth);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Progress 0 is sent as 1, so the view never receives a warmth of 0.
					if (progress == 0)
						progress = 1;
					graffitiView.setWarmth(progress);
				}
			}
		});

		((SeekBar) findViewById(R.id.seekbar_hue)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				checkSeekChanged();
				highlightSeekLayout(false, R.id.layout_seek_hue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				highlightSeekLayout(true, R.id.layout_seek_hue);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (graffitiView != null) {
					// Centres hue on zero: progress 180 sends 0, and progress 0 sends -180.
					graffitiView.setHue(progress - 180);
				}
			}
		});
	}

	/**
	 * 全体加工レベルの増減
	 * @param offset +1、-1
	 */
	private void adjustFullLevel(int offset){
		// Wraps in both directions: 5 plus one gives 0, and 0 minus one gives 5. An offset of 0
		// leaves the level unchanged and only refreshes the preview. graffitiView is dereferenced,
		// so callers check it for null first.
		if(offset>0){
			if(fullLevel==5){
				fullLevel=0;
			}else{
				fullLevel++;
			}
		}else if(offset<0){
			if(fullLevel==0){
				fullLevel=5;
			}else{
				fullLevel--;
			}
		}

		graffitiView.previewFullEffect(fullLevel, fullEffectType);
		setLevelImage(R.id.edit_full_level, fullLevel);
	}

	/**
	 * 指定したViewにアニメーションを設定し、表示・非表示を切り替える。
	 * 指定したVisibilityと現在のVisibilityが同じ場合、処理は行わない。
	 *
	 * @param newVisibility View.VISIBLE または View.GONE
	 */
	private void animateViewVisibility(int viewId,int newVisibility){
		// Only changes between GONE and VISIBLE are animated. An INVISIBLE view and any other
		// requested value are left untouched.
		View thisView = findViewById(viewId);
		//表示
		if(newVisibility==View.VISIBLE){
			if(thisView.getVisibility()==View.GONE){
				//表示するViewにアニメーションを設定
				thisView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
				thisView.setVisibility(View.VISIBLE);
			}
		//非表示
		}else if(newVisibility==View.GONE){
			if(thisView.getVisibility()==View.VISIBLE){
				thisView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
				thisView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 指定したUIモードでEditTypeのアイコンを更新する。
	 */
	private void setEditTypeIcon(boolean isMoveMode){
		// Callers pass blurSizeMode here: true shows btn_type_off and false shows btn_type_on.
		if(isMoveMode){
			((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_off));
		}else{
			((ImageView)findViewById(R.id.edit_type)).setImageDrawable(getResources().getDrawable(R.drawable.btn_type_on));
		}
	}

	/**
	 * 各モードのトップメニューを更新する。
	 * 指定したIdのViewが既に選択状態である場合、処理は行わない。
	 *
	 * @param newMenuId トップメニューView.Visibility=Visibleの選択ID
	 */
	private void switchTopMenu(int newMenuId){
		// The current panel is hidden before the new one is shown, and the id is recorded only
		// after both, so topMenuId always names the visible panel.
		if(topMenuId!=newMenuId){
			animateViewVisibility(topMenuId, View.GONE);
			animateViewVisibility(newMenuId, View.VISIBLE);
			topMenuId=newMenuId;
		}
	}

	/**
	 * 指定したモードによって、#moveModeにある移動モードのUI更新を行う。
	 * @param enable true = アクティブ, false = 非アクティブ
	 */
	private void setMoveModeUi(boolean enable){
		// Entering move mode tints the move control pink, shows the move panel and turns the
		// view's guide flag off. Leaving restores the edit-type icon, the main edit panel and the
		// guide flag.
		if(enable){
			//アイコン・キャプションを加工中として表示
			((ImageView)findViewById(R.id.edit_move)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
			((TextView)findViewById(R.id.e_txt_move)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
			//ボトムメニューを移動モードに切り替え
			switchBottomMenu(R.id.edit_bottom_move);

			if (graffitiView != null)
				graffitiView.setFlagGuide(false);

		}else{
			//アイコン・キャプションを表示
			((ImageView)findViewById(R.id.edit_move)).clearColorFilter();
			((TextView)findViewById(R.id.e_txt_move)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));

			setEditTypeIcon(blurSizeMode);

			//ボトムメニューを編集モードに切り替え
			switchBottomMenu(R.id.edit_bottom_main_edit);

			if (graffitiView != null)
				graffitiView.setFlagGuide(true);

		}
	}

	/**
	 * 色調補正メニューが開いていれば、閉じる
	 * @return true...メニューを閉じた, false...閉じなかった
	 */
	private boolean closeAdjustMenu(){
		// Returns true only when the menu was open. It then re-enables the adjust icon, hides the
		// panel through setAdjustMenu, and leaves the menu closed.
		boolean closedAdjustMenu=false;
		if (adjustMenuOpen == true) {
			adjustMenuOpen = !adjustMenuOpen;
			closedAdjustMenu=(adjustMenuOpen)?false:true;
			setIconEnabled(R.id.img_adjust,closedAdjustMenu);
			setAdjustMenu(adjustMenuOpen);
			closedAdjustMenu=true;
		}

		return closedAdjustMenu;
	}

	/**
	 * 各モードのボトムメニューを更新する。
	 * 指定したIdのViewが既に選択状態である場合、処理は行わない。
	 *
	 * @param newMenuId ボトムメニューView.Visibility=Visibleの選択ID
	 */
	private void switchBottomMenu(int newMenuId){
		if(bottomMenuId!=newMenuId){
			animateViewVisibility(bottomMenuId, View.GONE);
			animateViewVisibility(newMenuId, View.VISIBLE);
			bottomMenuId=newMenuId;
		}
	}

	/**
	 * アドジャストメニューを表す画面の表示・非表示を設定する。
	 * メイン編集シークバーの有効・無効、グラフィックビューの制御、呼び出し元Viewのアイコン表示の設定を行う。
	 *
	 * @param isActive true=表示, false=非表示
	 */
	private void setAdjustMenu(boolean isActive) {
		// The brush-size seek bar is disabled while the adjust panel is open. graffitiView is
		// dereferenced without a check, so this runs only once an image view exists.
		if (isActive == true) {
			animateViewVisibility(R.id.sub_menu_adjust,View.VISIBLE);
			((ImageView)findViewById(R.id.img_adjust)).setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
			((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.pink));
		} else {
			animateViewVisibility(R.id.sub_menu_adjust,View.GONE);
			((ImageView)findViewById(R.id.img_adjust)).clearColorFilter();
			((TextView)findViewById(R.id.e_txt_adjust)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
		}
		mainSeekBar.setEnabled(!isActive);
		graffitiView.setAdjustMenu(isActive);
	}

	/**
	 * 画像補正メニュー内の全てのシークバー値を照会し、補正された画像が表示されているかチェックする。
	 * @return true...補正されている, false...補正されていない
	 */
	private boolean checkSeekChanged(){
		// A bar counts as changed when its progress differs from getMax()/2 using integer
		// division; with a max of 100, only progress 50 counts as neutral. If any bar is changed,
		// the comparison button becomes visible.
		int[] seekIdList = {
				R.id.seekbar_bright,
				R.id.seekbar_contrast,
				R.id.seekbar_saturation,
				R.id.seekbar_warmth,
				R.id.seekbar_hue
				};
		boolean seekChanged=false;
		for (int viewId : seekIdList) {
			seekChanged = (((SeekBar) findViewById(viewId)).getProgress() != (((SeekBar) findViewById(viewId)).getMax() / 2)) ? true : seekChanged;
		}

		setComparisonVisible(seekChanged);
		return seekChanged;
	}
	/**
	 * 編集画面のクリアボタンを押した際にクリア問い合わせのダイアログを表示する。
	 * 既にグラフィックが無い場合は、何も行わない。
	 */
	private void confirmClear() {
		if (graffitiView != null) {
			showConfirmDialog(dlgClearAll);
		}
	}

	/**
	 * 確認ダイアログを表示します
	 *
	 * @param id 作成するダイアログのID
	 */
	private void showConfirmDialog(int id) {
		// On Ice Cream Sandwich and later the builder is wrapped in the device default dialog
		// theme. Each Yes action runs its step: clear all and centre the adjust bars, leave for
		// the top screen, or leave the save panel.
		AlertDialog.Builder dlg;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dlg = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}
		else{
			dlg = new AlertDialog.Builder(this);
		}
		switch (id) {
		case dlgClearAll:
			dlg.setMessage(getString(R.string.really_clearall));
			dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Undo and redo are greyed because clearAll leaves no history to step through;
					// each resetSeekBar also sends the neutral value to the view.
					setIconEnabled(R.id.img_back,false);
					setIconEnabled(R.id.img_forward,false);
					graffitiView.clearAll();
					resetSeekBar(R.id.seekbar_bright);
					resetSeekBar(R.id.seekbar_contrast);
					resetSeekBar(R.id.seekbar_saturation);
					resetSeekBar(R.id.seekbar_warmth);
					resetSeekBar(R.id.seekbar_hue);
				}
			});
			dlg.setNegativeButton(getString(R.string.no), null);
			break;
		case dlgReallyFinish:
			dlg.setMessage(getString(R.string.really_tfinish));
			dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goToTop();
				}
			});
			dlg.setNegativeButton(getString(R.string.no), null);
			break;
		case dlgSaveBack:
			dlg.setMessage(getString(R.string.save_type_back_message));
			dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetAfterSave();
				}
			});
			dlg.setNegativeButton(getString(R.string.no), null);
			break;
		}

		dlg.create();
		dlg.show();
	}

	/**
	 * INVISIBLE is used instead of GONE, so the button keeps its space in the layout.
	 */
	private void setComparisonVisible(boolean visible){
		if (visible) {
			findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adjust_comparison).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Despite its name, this method goes ahead with the save. It hides the save-type panel,
	 * re-enables the seek bar, sets modeAfterSave and calls prepareSaveImage.
	 */
	private void cancelSaveSelect(){
		findViewById(R.id.edit_select_save).setVisibility(View.GONE);
		mainSeekBar.setEnabled(true);
		if (graffitiView != null)
			graffitiView.setFlagGuide(false);
		mode = modeAfterSave;
		prepareSaveImage();
	}

	/**
	 * Banner ads follow the same consent rule as loadInterstitialAd; when the state is -10 the
	 * view is looked up but no request is made.
	 */
	private void loadBannerAd(int id){
		// -10:広告なし、10:通常の広告、それ以外:非パーソナライズ広告
		adView= (AdView) findViewById(id);
		int adState = AdConfig.getConsentState(getApplicationContext());
		if(adState != -10){

			AdRequest adRequest;
			if(adState == 10){
				adRequest = new AdRequest.Builder().build();
			}else{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
			adView.loadAd(adRequest);
		}
	}

	/**
	 * ASave reports back under requestSaveResult. asRating is passed as SEND_AKE_RATING, and the
	 * transition uses the in and out animations.
	 */
	private void startSaveActivity(boolean asRating){
		Intent intent = new Intent(this, ASave.class);
		intent.putExtra("SEND_IMAGE_URI", saveUriString);
		intent.putExtra("SEND_AKE_RATING", asRating);
		startActivityForResult(intent, requestSaveResult);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}

	/**
	 * Returns to drawing by leaving save time and turning the guide back on, with a null check on
	 * the view. It does not hide the save-type panel.
	 */
	private void returnToEdit(){
		mode = modeEdit;
		if (graffitiView != null) {
			graffitiView.setSaveTime(false);
			graffitiView.setFlagGuide(true);
		}
	}

	/**
	 * Runs when the user confirms going back from the save-type panel. It hides the panel,
	 * re-enables the seek bar and leaves save time; graffitiView is assumed to exist.
	 */
	private void resetAfterSave(){
		mode = modeEdit;
		findViewById(R.id.edit_select_save).setVisibility(View.GONE);
		mainSeekBar.setEnabled(true);
		graffitiView.setSaveTime(false);
	}

	/**
	 * Discards the full-effect preview in the view and then restores the menus that full edit
	 * replaced.
	 */
	private void cancelFullEdit(){
		fullEditOpen=false;
		graffitiView.cancelFullEdit();
		restoreFullMenus();
	}

	private void restoreFullMenus(){
		//トップメニューを編集モードに切り替え
		switchTopMenu(R.id.edit_top_main_edit);
		//ボトムメニューを編集モードに切り替え
		if(moveMode){
			switchBottomMenu(R.id.edit_bottom_move);
		}else{
			switchBottomMenu(R.id.edit_bottom_main_edit);
		}
		graffitiView.setFlagGuide(true);
	}

	/**
	 * The old saveBitmap is recycled before the view renders a new one, so only one save bitmap is
	 * held at a time. Any exception shows the save error toast and returns to editing.
	 */
	private void prepareSaveImage(){
		try{
			if(saveBitmap!=null){
				if(!saveBitmap.isRecycled()){
					saveBitmap.recycle();
				}
				saveBitmap = null;
			}

			saveBitmap=graffitiView.getSaveImg();
			PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.get_img_uri), "save").equals("pointblur");

			saveBitmapToFile();
		}catch(Exception e){
			e.getMessage();
			MessageToast.show(getApplicationContext(), getString(R.string.save_error));
			returnToEdit();
		}
	}

	/**
	 * Compresses saveBitmap to JPEG at quality 100 in memory, writes it to a new timestamped path
	 * and passes the file to the media scanner. A FileNotFoundException gets its own error
	 * message; any other failure gets the general one.
	 */
	private void saveBitmapToFile(){
		// Ostreamに画像データを保持するオブジェクト作成
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// bitmapをOstreamにセット
		// 注意：Bitmapのアルファ情報は維持されない
		saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

		boolean issucess = false, notfoundfile = false;
		String fnames = createSaveFilePath();

		setImageUri(Uri.parse(fnames));
		try {
			FileOutputStream fOut = new FileOutputStream(fnames, true); // true追記
			try {
				fOut.write(outputStream.toByteArray());
			} finally {
				fOut.close();
			}

			scanMediaFile(fnames);
			issucess = true;
		} catch (FileNotFoundException e) {
			notfoundfile = true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			Uri fullUri = android.support.v4.content.FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", new File(fnames));
			saveUriString = fullUri.toString();
		}
		else{
			saveUriString = "file://" + Uri.parse(fnames);
		}
		if (issucess){
			//正常に保存できた場合、保存画面を表示する
			if (resumed) {
				// The rating screen takes priority. When savedCount is 3, 7, 11 and so on, ASave
				// opens with the rating flag set. Next a loaded interstitial is shown, and its
				// onAdClosed opens ASave later. Otherwise ASave opens directly.
				if(askRatings && savedCount!=0 && (savedCount % 4==3)){	//３，７，１１...
					//評価画面を表示する
					startSaveActivity(true);
					MessageToast.show(getApplicationContext(), getString(R.string.saved));
				}else if(interstitialEnabled && interstitialAd!=null && interstitialAd.isLoaded()){
					//インタースティシャル広告を表示する
					interstitialAd.show();
				}else{
					//評価なしで保存画面を表示する
					startSaveActivity(false);
					MessageToast.show(getApplicationContext(), getString(R.string.saved));
				}
			} else
				returnToEdit();
		}else{
			if(notfoundfile){
				//ファイル保存エラー
				MessageToast.show(getApplicationContext(), getString(R.string.save_error_file));
			}else{
				//その他の保存エラー
				MessageToast.show(getApplicationContext(), getString(R.string.save_error));
			}
			returnToEdit();
		}
	}

	/**
	 * Below KitKat the gallery is opened with ACTION_PICK, otherwise with ACTION_GET_CONTENT.
	 * onActivityResult handles both request codes the same way.
	 */
	private void pickImage() {
		fromCrop = false;
		System.gc();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent gotoGallery = new Intent(Intent.ACTION_PICK);
			gotoGallery.setType("image/*");
			startActivityForResult(gotoGallery, requestPick);
		}else{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, requestGetContent);
		}
	}

	/**
	 * 画像選択後の編集状態をリセットする。
	 */
	private void resetEditState() {
		// Setting progress to 25 goes through the seek bar listener, so pathSize becomes 50 and is
		// passed to the view. The adjust flag and icon are reset, and move mode is left.
		if (mainSeekBar != null)
			mainSeekBar.setProgress(25);
		if (adjustMenuOpen == true) {
			adjustMenuOpen = false;
			setIconEnabled(R.id.img_adjust,(adjustMenuOpen)?false:true);
		}
		if (moveMode == true) {
			moveMode = false;
			setMoveModeUi(moveMode);
		}
	}

	/**
	 * Releases any view built before the failure and clears the field, so the next load builds a
	 * new view instead of reusing a broken one.
	 */
	private void onImageLoadFailed() {
		if (graffitiView != null) {
			graffitiView.release();
		}
		graffitiView = null;
		// error
		MessageToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
		pickImage();
	}

	/**
	 * Yes, or dismissing with back, reopens the picker; Cancel leaves for the top screen.
	 */
	private void showLoadErrorDialog() {
		AlertDialog.Builder dlg;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			dlg = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		}
		else{
			dlg = new AlertDialog.Builder(this);
		}

		dlg.setMessage(getString(R.string.error_load_img_for_select));
		dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickImage();
			}
		});
		dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToTop();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}
		});
		dlg.create();
		dlg.show();
	}

	/**
	 * Opens ATop with CALL_TOP set and finishes this activity, so the editor is not left on the
	 * back stack.
	 */
	private void goToTop(){
		Intent intent = new Intent(this,ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		this.finish();
	}

	/**
	 * インタースティシャル広告の初期化
	 */
	private void initInterstitialAd(){
		// When an interstitial is closed, the next one starts loading and the save result screen
		// opens without a rating prompt. This is the delayed ASave launch from the interstitial
		// branch of saveBitmapToFile.
		interstitialAd=new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				//インタースティシャル広告を読み込む
				loadInterstitialAd();
				//インタースティシャル広告を閉じた後に、結果を表示する
				startSaveActivity(false);
			}
		});
		//インタースティシャル広告を読み込む
		loadInterstitialAd();
	}

	/**
	 * インタースティシャル広告の読み込み
	 */
	private void loadInterstitialAd(){
		// -10:広告なし、10:通常の広告、それ以外:非パーソナライズ広告
		int adState = AdConfig.getConsentState(getApplicationContext());
		if(adState != -10){
			AdRequest adRequest;
			if(adState == 10){
				adRequest = new AdRequest.Builder().build();
			}else{
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
			interstitialAd.loadAd(adRequest);
		}
	}


	/**
	 * Splits dispWidth evenly across each menu row. With dispWidth 1080, the five-button rows get
	 * 216 each and the six-button rows get 180 each. Only widths change, so this must run after
	 * setContentView.
	 */
	public void applyButtonSizes() {
		float divideRatio = 0F, buttonWidth = 0F;
		Resources res = getResources();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dispWidth = preferences.getInt(getResources().getString(R.string.set_disp_width), 200);

		ArrayList<Integer> viewIdList = new ArrayList<Integer>();

		// 移動メニュー
		// ボタンを5個均等
		divideRatio = 5F;
		buttonWidth = dispWidth / divideRatio;
		viewIdList.clear();
		viewIdList.add(R.id.move_btn_zoom_in);
		viewIdList.add(R.id.move_btn_zoom_out);
		viewIdList.add(R.id.move_btn_angle);
		viewIdList.add(R.id.move_btn_center_up);
		viewIdList.add(R.id.move_btn_close);
		viewIdList.add(R.id.move_txt_zoom_in);
		viewIdList.add(R.id.move_txt_zoom_out);
		viewIdList.add(R.id.move_txt_angle);
		viewIdList.add(R.id.move_txt_center_up);
		viewIdList.add(R.id.move_txt_close);
		int setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);
		// 部分効果のアイコンとテキスト
		// ボタンを5個均等
		divideRatio = 5F;
		buttonWidth = dispWidth / divideRatio;
		viewIdList.clear();
		viewIdList.add(R.id.img_effect_p_blur);
		viewIdList.add(R.id.img_effect_p_mosa);
		viewIdList.add(R.id.img_effect_p_mosa2);
		viewIdList.add(R.id.img_effect_p_mosa_tra);
		viewIdList.add(R.id.img_effect_p_mosa_hon);
		viewIdList.add(R.id.txt_effect_p_blur);
		viewIdList.add(R.id.txt_effect_p_mosa);
		viewIdList.add(R.id.txt_effect_p_mosa2);
		viewIdList.add(R.id.txt_effect_p_mosa_tra);
		viewIdList.add(R.id.txt_effect_p_mosa_hon);
		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);

		// 全体加工メニューのアイコンとテキスト
		// ボタンを5個均等
		divideRatio = 5F;
		buttonWidth = dispWidth / divideRatio;
		viewIdList.clear();
		viewIdList.add(R.id.img_full_cancel);
		viewIdList.add(R.id.img_full_plus);
		viewIdList.add(R.id.edit_full_level);
		viewIdList.add(R.id.img_full_minus);
		viewIdList.add(R.id.img_full_fix);
		viewIdList.add(R.id.e_txt_full_cancel);
		viewIdList.add(R.id.e_txt_full_plus);
		viewIdList.add(R.id.e_txt_full_fix);
		viewIdList.add(R.id.e_txt_full_minus);
		viewIdList.add(R.id.e_txt_full_fix);
		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);

		// 全体効果アイコンとテキスト
		// ボタンを5個均等
		divideRatio = 5F;
		buttonWidth = dispWidth / divideRatio;
		viewIdList.clear();
		viewIdList.add(R.id.img_effect_f_blur);
		viewIdList.add(R.id.img_effect_f_mosa);
		viewIdList.add(R.id.img_effect_f_mosa2);
		viewIdList.add(R.id.img_effect_f_mosa_tra);
		viewIdList.add(R.id.img_effect_f_mosa_hon);
		viewIdList.add(R.id.txt_effect_f_blur);
		viewIdList.add(R.id.txt_effect_f_mosa);
		viewIdList.add(R.id.txt_effect_f_mosa2);
		viewIdList.add(R.id.txt_effect_f_mosa_tra);
		viewIdList.add(R.id.txt_effect_f_mosa_hon);
		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);

		// 編集メニューのアイコンとテキスト
		// ボタンを6個均等
		divideRatio = 6F;
		buttonWidth = dispWidth / divideRatio;
		viewIdList.clear();
		viewIdList.add(R.id.img_fulledit);
		viewIdList.add(R.id.img_offset);
		viewIdList.add(R.id.img_clear);
		viewIdList.add(R.id.img_adjust);
		viewIdList.add(R.id.edit_move);
		viewIdList.add(R.id.img_save);
		viewIdList.add(R.id.e_txt_fulledit);
		viewIdList.add(R.id.e_txt_offset);
		viewIdList.add(R.id.e_txt_clear);
		viewIdList.add(R.id.e_txt_adjust);
		viewIdList.add(R.id.e_txt_move);
		viewIdList.add(R.id.e_txt_save);
		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);

		// ブラーオフセットメニュー
		viewIdList.clear();
		viewIdList.add(R.id.offset_img_00);
		viewIdList.add(R.id.offset_img_01);
		viewIdList.add(R.id.offset_img_02);
		//オフセットシークバーのテキスト
		viewIdList.add(R.id.e_txt_blursize);
		viewIdList.add(R.id.e_txt_blursize);
		viewIdList.add(R.id.e_txt_blursize);


		divideRatio = 6F;
		buttonWidth = dispWidth / divideRatio;

		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);

		//ブラーのオフセットシークバーには、ボタン3個分を除いた残りの横幅を割り当てる。
		View valSeek = findViewById(R.id.offset_seekbar);
		ViewGroup.LayoutParams params = valSeek.getLayoutParams();
		// The offset seek bar takes what is left after three buttons; with 1080 and 180-wide
		// buttons that is 1080 - 540 = 540.
		params.width = (int) (dispWidth-(buttonWidth*3F));
		valSeek.setLayoutParams(params);

		// エフェクトサイズ変更メニュー
		viewIdList.clear();
		viewIdList.add(R.id.img_blursize);
		viewIdList.add(R.id.img_back);
		viewIdList.add(R.id.img_forward);
		viewIdList.add(R.id.img_menu);
		viewIdList.add(R.id.e_txt_blursize);
		viewIdList.add(R.id.e_txt_back);
		viewIdList.add(R.id.e_txt_forward);
		viewIdList.add(R.id.e_txt_menu);

		float dimenSize_blurbtn_size = res.getDimension(R.dimen.blurbtn_size);
		float dimenSize_seek_width = res.getDimension(R.dimen.seek_width);
		float dimenSize_standard = res.getDimension(R.dimen.standard);

		// The fixed size icon, the seek bar and ten standard margins are taken off first, and the
		// rest is split among the four buttons in this row, each paired with its caption.
		buttonWidth = dispWidth	- (dimenSize_blurbtn_size	//サイズ変更アイコン
								+ dimenSize_seek_width		//シークバー
								+ (dimenSize_standard * 10F));

		divideRatio = 4;
		buttonWidth = buttonWidth / divideRatio;
		setSize = (int) buttonWidth;
		setViewsWidth(viewIdList, setSize);
	}

	/**
	 * Setting progress to half the max fires onProgressChanged, which sends the neutral value to
	 * the view, and then the comparison button is re-evaluated.
	 */
	public void resetSeekBar(int seekBarID) {
		((SeekBar) findViewById(seekBarID)).setProgress(((SeekBar) findViewById(seekBarID)).getMax() / 2);
		checkSeekChanged();
	}

	/**
	 * Resizes the container to the pixel size GraffitiView reports, so the edit area fits the
	 * loaded image.
	 */
	public void setEditSize(int width, int height){
		ViewGroup.LayoutParams params = editLayout.getLayoutParams();
		params.width = width;
		params.height = height;
		editLayout.setLayoutParams(params);
	}

	/**
	 * Passes the path with the image/jpeg type and no completion callback, so the scan finishes
	 * asynchronously.
	 */
	public void scanMediaFile(String fileUri){
		MediaScannerConnection.scanFile(this, new String[] { fileUri }, new String[] { "image/jpeg" }, null);
	}

	/**
	 * true greys only undo. false enables undo and greys redo.
	 */
	public void setUndoRedoVisible(boolean disableUndo){
		if(disableUndo){
			//戻るボタンを灰色にする
			setIconEnabled(R.id.img_back, false);
		}else{
			setIconEnabled(R.id.img_back, true);
			setIconEnabled(R.id.img_forward, false);
		}
	}

	/**
	 * 色調補正のシークバーの表示を切り替える。
	 * isDisplay=trueに指定した際には、対象のシークバーのレイアウトを背景透過にし、他のシークバーを非表示にする。
	 * falseに指定した場合、対象のシークバーのレイアウトに背景色を設定し、再度シークバーを表示する。
	 * @param isDisplay true..一時非表示, false..表示
	 * @param targetSeekId 対象のシークバー
	 */
	public void highlightSeekLayout(boolean isDisplay,int targetSeekId){
		// Every bar except the target is hidden or shown again. The target's background becomes
		// transparent while dragging and returns to adjust_bg afterwards.
		int[] seekIdList = {
				R.id.layout_seek_bright,
				R.id.layout_seek_contrast,
				R.id.layout_seek_saturation,
				R.id.layout_seek_warmth,
				R.id.layout_seek_hue
				};
		for (int viewId : seekIdList) {
			if (viewId != targetSeekId) {
				if(isDisplay){
					findViewById(viewId).setVisibility(View.INVISIBLE);
				}else{
					findViewById(viewId).setVisibility(View.VISIBLE);
				}
			}
		}

		if(isDisplay){
			findViewById(targetSeekId).setBackgroundColor(Color.TRANSPARENT);
		}else{
			findViewById(targetSeekId).setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.adjust_bg));
		}
	}

	/**
	 * エフェクト種類選択中の場合その選択を解除し、元のメニューに戻す。
	 * 元メニューに戻した後、編集領域のタッチ処理が行える。
	 */
	public void restoreEffectMenu(){
		// Only acts when the effect menu is open; in that case it returns the bottom panel to main
		// edit and clears the flag.
		if(effectMenuOpen){
			switchBottomMenu(R.id.edit_bottom_main_edit);
			effectMenuOpen = false;
		}
	}

	/**
	 * オフセットメニューの open・close処理を行う。
	 * 内部変数 #offsetMenuOpen 、描画処理の更新、各モードのメニューの更新(アニメーション付き)を行う。
	 * @param menuOpen true = open, false = close
	 */
	public void setOffsetMenu(boolean menuOpen){
		// The current top panel is hidden or shown without changing topMenuId, so closing the
		// offset menu brings back whichever top panel was active.
		offsetMenuOpen = menuOpen;
		if (menuOpen) {
			//オフセットメニュー表示中であることを描画側に通知する
			if( graffitiView!=null){
				graffitiView.setOffsetMenuTime(true);
			}
			//オフセットメニューを表示する
			animateViewVisibility(R.id.edit_top_offset,View.VISIBLE);
			//ブラーメニューを非表示にする
			animateViewVisibility(topMenuId,View.GONE);
		}else{
			if( graffitiView!=null){
				graffitiView.setOffsetMenuTime(false);
			}
			//オフセットメニューを非表示にする
			animateViewVisibility(R.id.edit_top_offset,View.GONE);
			//ブラーメニューを表示する
			animateViewVisibility(topMenuId,View.VISIBLE);
		}
	}
	/**
	 * 保存画像のファイル名・フォルダを作成します。
	 * 返り値はストレージディレクトリ+ファイル名の文字列で、保存ディレクトリをこちらで作成します。
	 * @return 保存先のファイルパス
	 */
	public String createSaveFilePath(){
		// The file goes into a folder named after the app under external storage and is named app
		// name, underscore, time stamp and .jpg. The time stamp uses yyyyMMdd_HHmmss in the Japan
		// locale and MMMddyyyy_HHmmss in US English elsewhere. mkdir creates only the last folder
		// level.
		long startTime=System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		SimpleDateFormat dateFormat;
		if(Locale.getDefault().equals(Locale.JAPAN)){
			dateFormat=new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.JAPAN);
		}else{
			dateFormat=new SimpleDateFormat("MMMddyyyy_HHmmss",Locale.US);
		}
		String directory = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
		String fnames = directory +"/"+ getString(R.string.app_name) + "_" + dateFormat.format(cal.getTime()) + ".jpg";
		File file = new File(directory);
		if (!file.exists()) {
			// フォルダがなければ作成
			file.mkdir();
		}
		return fnames;
	}

	/**
	 * 新しい画像の読み込みに失敗した際の処理を実行する。
	 * 読み込み中の場合、処理は直接画像読み込み処理(LoadImageTask)にゆだねられる。
	 */
	public void checkLoadFailed(){
		// Always clears loadOk. If LoadImageTask is still running, its onPostExecute sees the flag
		// and reopens the picker; otherwise a toast is shown and the app returns to the top
		// screen.
		loadOk = false;
		if (!loadingImage) {
			MessageToast.show(getApplicationContext(), getString(R.string.error_load_img_for_top));
			goToTop();
		}
	}

	/**
	 * Picker results load the returned URI, or fall back to the "pictureUri" string in this
	 * activity's private preferences when the intent has no data. Cancelling with no image loaded
	 * leaves for the top screen, while cancelling with an image keeps editing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestPick:
		case requestGetContent:
			if (resultCode == RESULT_OK && data != null) {
				Uri newUri;
				if (data.getData() != null) {
					newUri = data.getData();
				} else {
					newUri = Uri.parse(getPreferences(Context.MODE_PRIVATE).getString("pictureUri", ""));
				}
				if (newUri != null) {
					loadImage(newUri);
				} else {
					showLoadErrorDialog();
				}
			} else if (resultCode == RESULT_CANCELED && graffitiView == null) {
				goToTop();
			}
			break;

		case requestSaveResult:
			// RESULT_OK from ASave ends editing. Any other result re-reads savedCount and
			// askRatings from preferences before drawing resumes.
			if(resultCode == RESULT_OK){
				goToTop();
			}else{
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
				try{
					savedCount = sp.getInt(getString(R.string.set_saved_count), 0);
					askRatings = sp.getBoolean(getString(R.string.set_ask_ratings), true);
				}catch (Exception e) {}
				returnToEdit();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// While the save panel is shown or a save is under way, only the save-type buttons respond
		// and every other tap is ignored. Both the second type and the back button call
		// setSaveType2 before saving.
		if(mode == modeSelectSave || mode==modeAfterSave){
			switch (id) {
			case R.id.save_type01:
			case R.id.t_save_type01:
			case R.id.t_save_type01_d:
				cancelSaveSelect();
				break;
			case R.id.save_type02:
			case R.id.t_save_type02:
			case R.id.t_save_type02_d:
				graffitiView.setSaveType2();
				cancelSaveSelect();
				break;
			case R.id.save_type_back:
			case R.id.t_save_type_back:
				graffitiView.setSaveType2();
				cancelSaveSelect();
				break;
			default:
				break;
			}
		}else if (id != R.id.img_effect_p_blur
				&& id != R.id.img_effect_p_mosa
				&& id != R.id.img_effect_p_mosa2
				&& id != R.id.img_effect_p_mosa_tra
				&& id != R.id.img_effect_p_mosa_hon && effectMenuOpen) {
			//エフェクトメニュー表示中に局所効果以外をタッチした場合はメニューを閉じる
			//トップメニューを編集の表示にする
			switchTopMenu(R.id.edit_top_main_edit);
			//ボトムメニューを元に戻す
			switchBottomMenu(R.id.edit_bottom_main_edit);
			//編集領域のタッチ処理を再開する
			if(graffitiView!=null){
				graffitiView.setFlagGuide(true);
			}
			effectMenuOpen=false;
		}else{
			switch (id) {
			case R.id.img_offset:
			case R.id.e_txt_offset:
				// Opening the offset menu first leaves move mode and the adjust menu, so the
				// panels do not overlap.
				if(moveMode==true){
					moveMode=((moveMode)?false:true);
					graffitiView.setTouchMove(moveMode);
					setMoveModeUi(moveMode);
				}
				closeAdjustMenu();
				setOffsetMenu(true);
				break;

			//保存
			case R.id.img_save:
			case R.id.e_txt_save:
				AdUtils.loadFBInterstitialAd2(this, "YOUR_FB_PLACEMENT_ID");

				// setSaveTime(true) is called before asking about save types. If the view offers a
				// choice, the save panel opens in modeSelectSave; otherwise the save starts
				// straight away through cancelSaveSelect.
				if (graffitiView != null) {
					graffitiView.setSaveTime(true);
					closeAdjustMenu();
					if(graffitiView.hasSaveTypeChoice() == true){
						//保存メニューを表示
						mode = modeSelectSave;
						findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
						mainSeekBar.setEnabled(false);
					}else{
						cancelSaveSelect();
					}
				}
				break;

			//クリア
			case R.id.img_clear:
			case R.id.e_txt_clear:
				if (graffitiView != null) {
					closeAdjustMenu();
					confirmClear();
				}
				break;
			//移動
			case R.id.edit_move:
			case R.id.e_txt_move:
				if (graffitiView != null) {
					closeAdjustMenu();
					moveMode = (moveMode) ? false : true;
					graffitiView.setTouchMove(moveMode);
					setMoveModeUi(moveMode);
				}
				break;
			//色調補正
			case R.id.img_adjust:
			case R.id.e_txt_adjust:
				if (graffitiView != null) {
					if (moveMode == true) {
						moveMode = false;
						graffitiView.setTouchMove(moveMode);
						setMoveModeUi(moveMode);
					}
					// Toggles the adjust panel after leaving move mode; the icon looks disabled
					// while the panel is open.
					adjustMenuOpen = !adjustMenuOpen;
					setIconEnabled(R.id.img_adjust, (adjustMenuOpen)?false:true);
					setAdjustMenu(adjustMenuOpen);
				}
				break;

				//色調補正終了ボタン
			case R.id.adjust_gone:
				closeAdjustMenu();
				break;

				//全体編集
			case R.id.img_fulledit:
			case R.id.e_txt_fulledit:
				if (graffitiView != null) {
					//移動中の場合は移動キャンセル
					if (moveMode == true) {
						moveMode = false;
						graffitiView.setTouchMove(moveMode);
						setMoveModeUi(moveMode);
					}
					//色調補正メニューが開いていれば閉じる
					closeAdjustMenu();

					// Full edit replaces both menus, turns off the guide, and starts a preview
					// with the last chosen type and level.
					fullEditOpen = true;

					//トップメニューを全体編集の表示にする
					switchTopMenu(R.id.edit_top_full_edit);
					//ボトムメニューを全体編集の表示にする
					switchBottomMenu(R.id.edit_bottom_full_edit);

					graffitiView.setFlagGuide(false);
					graffitiView.startFullEdit();
					graffitiView.previewFullEffect(fullLevel, fullEffectType);
				}
				break;
			//全体加工のキャンセル
			case R.id.img_full_cancel:
				if (graffitiView != null) {
					cancelFullEdit();
				}
				break;
			//全体加工の確定処理
			case R.id.img_full_fix:
				// Applying the effect creates a history step, so undo is enabled and redo is
				// greyed.
				if (graffitiView != null) {
					fullEditOpen=false;
					//メニューを編集モードに切り替え
					restoreFullMenus();

					graffitiView.applyFullEffect(fullEffectType, fullLevel);
					//戻るボタンを有効にし、進むボタンを灰色にする
					setIconEnabled(R.id.img_back, true);
					setIconEnabled(R.id.img_forward, false);
				}
				break;
				//全体加工タイプの変更
			case R.id.img_effect_f_mosa:
			case R.id.txt_effect_f_mosa:
				if (graffitiView != null){
					setFullEffectType(43);
				}
				break;
			case R.id.img_effect_f_mosa2:
			case R.id.txt_effect_f_mosa2:
				if (graffitiView != null){
					setFullEffectType(46);
				}
				break;
			case R.id.img_effect_f_blur:
			case R.id.txt_effect_f_blur:
				if (graffitiView != null){
					setFullEffectType(42);
				}
				break;
			case R.id.img_effect_f_mosa_tra:
			case R.id.txt_effect_f_mosa_tra:
				if (graffitiView != null){
					setFullEffectType(44);
				}
				break;
			case R.id.img_effect_f_mosa_hon:
			case R.id.txt_effect_f_mosa_hon:
				if (graffitiView != null){
					setFullEffectType(47);
				}
				break;
				//全体加工レベルの変更
			case R.id.img_full_plus:
				if(graffitiView!=null){
					adjustFullLevel(+1);
				}
				break;
			// Tapping the level display steps the level up, the same as the plus button.
			case R.id.edit_full_level:
				if(graffitiView!=null){
					adjustFullLevel(+1);
				}
				break;
			case R.id.img_full_minus:
				if(graffitiView!=null){
					adjustFullLevel(-1);
				}
				break;

				//移動
			case R.id.move_btn_close:
				if (graffitiView != null) {
					moveMode = false;
					graffitiView.setTouchMove(moveMode);
					setMoveModeUi(moveMode);
				}
				break;
			case R.id.move_btn_angle:
				if (graffitiView != null)
					graffitiView.rotate();
				break;
			case R.id.move_btn_zoom_in:
				// Each tap passes a fixed factor to the view: 1.2 to zoom in and 0.8 to zoom out.
				if (graffitiView != null)
					graffitiView.setMoveZoom(1.2f);
				break;

			case R.id.move_btn_zoom_out:
				if (graffitiView != null)
					graffitiView.setMoveZoom(0.8f);
				break;

			case R.id.move_btn_center_up:
				if (graffitiView != null)
					graffitiView.centerUp();
				break;

				//タイプ変更
			case R.id.edit_type:
				// Ignored while the adjust panel is open. In move mode the tap only leaves move
				// mode; otherwise it toggles eraser mode and shows level 0 or the current
				// blurLevel on the size icon.
				if (graffitiView != null && !adjustMenuOpen) {
					if (moveMode) {
						moveMode = !moveMode;
						graffitiView.setTouchMove(moveMode);
						setMoveModeUi(moveMode);
					} else {
						blurSizeMode = !blurSizeMode;
						graffitiView.setEditMode(blurSizeMode,(blurSizeMode)?GraffitiView.typeEraser:effectType);
						setEditTypeIcon(blurSizeMode);
						if(blurSizeMode){
							setLevelImage(R.id.img_blursize,0);
						}else{
							setLevelImage(R.id.img_blursize,blurLevel);
						}
					}
				}
				break;

			//戻る
			case R.id.img_back:
				// Undo runs only while getbackSize is below getListSize, and redo only while
				// getbackSize is above 0. HistoryTask receives 0 for undo and 1 for redo.
				if ((graffitiView != null) && !adjustMenuOpen && graffitiView.getbackSize() < graffitiView.getListSize()) {
					new HistoryTask(this).execute(0);
				}
				break;
			//進む
			case R.id.img_forward:
				if ((graffitiView != null) && !adjustMenuOpen && graffitiView.getbackSize() > 0) {
					new HistoryTask(this).execute(1);
				}
				break;
				//効果メニューの表示
			case R.id.img_menu:
				if(graffitiView!=null && !adjustMenuOpen){
					effectMenuOpen=true;
					switchBottomMenu(R.id.edit_bottom_menu_pointeffect_type);
				}
				break;
				//サイズ選択
			case R.id.img_blursize:
				if (graffitiView != null && !adjustMenuOpen) {
					getPackageName().substring(6, 15).equals("pointblur");
					//サイズ変更
					if (!blurSizeMode && !moveMode) {
						// Level cycling with maxBlurLevel 5: going down, 1 becomes 5; going up, 5
						// becomes 1.
						if(blurDecOrder){
							//大きい→小さい順
							blurLevel-=1;
							if(blurLevel<1){
								blurLevel=maxBlurLevel;
							}
						}else{
							//小さい→大きい順
							blurLevel+=1;
							if(blurLevel>maxBlurLevel){
								blurLevel=1;
							}

						}
						graffitiView.setBlurSize(blurLevel);
						setLevelImage(R.id.img_blursize, blurLevel);
					} else {
						//エフェクト変更
						if(moveMode){
							moveMode=false;
							graffitiView.setTouchMove(moveMode);
							setMoveModeUi(moveMode);
						}
						blurSizeMode=false;
						graffitiView.setEditMode(blurSizeMode,(blurSizeMode)?GraffitiView.typeEraser:effectType);
						setEditTypeIcon(blurSizeMode);
						if(blurSizeMode){
							setLevelImage(R.id.img_blursize,0);
						}else{
							setLevelImage(R.id.img_blursize,blurLevel);
						}
					}
				}
				break;
				//局所加工タイプ選択（menuボタン横）
			case R.id.img_effect_p_mosa:
			case R.id.img_effect_p_mosa2:
			case R.id.img_effect_p_mosa_tra:
			case R.id.img_effect_p_mosa_hon:
			case R.id.img_effect_p_blur:
				if(graffitiView!=null){
					// Maps the tapped point-effect icon to its GraffitiView type; typeMosaic is
					// the default.
					int selected=GraffitiView.typeMosaic;
					switch (id) {
					case R.id.img_effect_p_mosa:
						selected=GraffitiView.typeMosaic;
						break;
					case R.id.img_effect_p_mosa2:
						selected=GraffitiView.typeMosaic2;
						break;
					case R.id.img_effect_p_mosa_tra:
						selected=GraffitiView.typeMosaicTra;
						break;
					case R.id.img_effect_p_mosa_hon:
						selected=GraffitiView.typeHoneycomb;
						break;
					case R.id.img_effect_p_blur:
						selected=GraffitiView.typeBlur;
						break;
					default:break;
					}
					setPointEffectType(selected);
				}
				break;

				//サムネイルオフセットのアイコン変更（表示フラグを変更）
			case R.id.offset_img_00:
				// Each thumbnail's index matches the two-digit suffix of its view id, which
				// selectOffsetImage rebuilds.
				selectOffsetImage(0);
				break;

			case R.id.offset_img_01:
				selectOffsetImage(1);
				break;

			case R.id.offset_img_02:
				selectOffsetImage(2);
				break;

			//色調補正
			case R.id.img_cancel_bright:
				resetSeekBar(R.id.seekbar_bright);
				break;

			case R.id.img_cancel_saturation:
				resetSeekBar(R.id.seekbar_saturation);
				break;

			case R.id.img_cancel_contrast:
				resetSeekBar(R.id.seekbar_contrast);
				break;

			case R.id.img_cancel_hue:
				resetSeekBar(R.id.seekbar_hue);
				break;

			case R.id.img_cancel_warmth:
				resetSeekBar(R.id.seekbar_warmth);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The full-screen flag is added before setContentView. The ads are set up, then the crop
		// flag, stored image URI and saved settings are read, each in its own try so that one
		// failed read does not stop the others.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	//ステータスバー非表示
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);
		prefImageUri = null;

		//バナー広告の初期化
		loadBannerAd(R.id.edit_adView_banner);
		//インタースティシャル広告の初期化
		initInterstitialAd();


		try{
			fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
		}catch(Exception e){}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//保存画像URIを読み込み
		try{
			prefImageUri = Uri.parse(prefs.getString(getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
		}
		catch(Exception e){}
		//各種設定値をロード
		try{
			blurLevel = prefs.getInt(getString(R.string.set_blur_level), 3);
			savedCount = prefs.getInt(getString(R.string.set_saved_count), 0);
			askRatings = prefs.getBoolean(getString(R.string.set_ask_ratings), true);
			blurDecOrder = prefs.getBoolean(getString(R.string.set_blur_dec_order), false);
		}catch(Exception e){}
		//Not JAPANの場合は評価させない
		if(askRatings && !Locale.getDefault().equals(Locale.JAPAN)){
			askRatings=false;
			try{
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean(getString(R.string.set_ask_ratings),askRatings);
				ed.apply();
			}catch(Exception e){}
		}


		// Listeners and views must be bound before the menu ids are set and before any image is
		// loaded, because loading adds the view to editLayout.
		bindClickListeners();

		//トップメニュー・ボトムメニューは先頭を画面表示させる
		topMenuId=R.id.edit_top_main_edit;
		bottomMenuId=R.id.edit_bottom_main_edit;

		applyButtonSizes();

		// With no stored URI the picker opens at once; otherwise the stored image loads in the
		// background.
		if(prefImageUri==null || prefImageUri.toString().equals( getString(R.string.setvalue_no_uri))){
			if(graffitiView==null){
				System.gc();
				MessageToast.show(getApplicationContext(), getString(R.string.error_load_img_for_select));
				pickImage();
			}
		}else{
			loadImageAsync(prefImageUri);
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles the save bitmap, releases the edit view, destroys the banner, strips the view
		// tree and finally stores blurLevel so the next launch starts with the same brush level.
		recycleBitmap(saveBitmap);
		saveBitmap=null;

		if (graffitiView != null) {
			graffitiView.release();
		}

		// adMobを破棄
		if (adView != null) {
			adView.destroy();
		}

		System.gc();

		try {
			cleanupView(findViewById(R.id.activity_aedit));
		} catch (Exception e) {
		}

		System.gc();

		try{
			Resources res=getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(res.getString(R.string.set_blur_level), blurLevel);
			ed.apply();
		}catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Only the back key is consumed. Open menus close in priority order, and only when none is
	 * open does mode decide whether to confirm leaving, return to editing or confirm leaving the
	 * save panel.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//エフェクトメニューが開いていれば閉じるだけ
		//全体編集中は、キャンセルに該当する処理を行う。
		//移動中は、モードを解除のみ
		//オフセットメニューが開いていれば、メニューを閉じる
		//色調補正メニューが開いていれば閉じるだけ
		//編集画面はダイアログを表示
		//保存後・選択中の場合は、選択画面に戻るのみ

		boolean dispatched = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if(effectMenuOpen){
				restoreEffectMenu();
			}else if(fullEditOpen){
				cancelFullEdit();
			}else if(moveMode){
				// moveMode is true in this branch, so the expression sets it to false and move
				// mode ends.
				moveMode=!moveMode?true:false;
				graffitiView.setTouchMove(moveMode);
				setMoveModeUi(moveMode);
			}else if(offsetMenuOpen){
				setOffsetMenu(false);
			}else if(adjustMenuOpen){
				closeAdjustMenu();
			}else{
				switch (mode) {

				case modeEdit:
					//graffitiViewがnull 　→ トップ画面へ戻る
					if (graffitiView == null) {
						goToTop();
					}else{
						//ユーザーに確認メッセージを出す
						showConfirmDialog(dlgReallyFinish);
					}
					break;
				// After a save has started, back just resumes editing.
				case modeAfterSave:
					mode = modeEdit;
					returnToEdit();
					break;

				case modeSelectSave:
					showConfirmDialog(dlgSaveBack);
					break;
				}
			}
			break;

		default:
			dispatched =false;
		}
		return dispatched;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only edit_type handles a long press. It opens a single-choice dialog with the saved line
		// type preselected, with index 0 for freehand and 1 for straight.
		int id = v.getId();

		boolean consume=false;
		switch(id){
		case R.id.edit_type:

			final String[] edittypeitems = { getString(R.string.line_freehand),	getString(R.string.line_straight) };
			AlertDialog.Builder dlg;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
			}
			else{
				dlg = new AlertDialog.Builder(this);
			}

			// ダイアログの標題設定はsetTitle
			dlg.setTitle(getString(R.string.line_select_title));
			int selected = straightLineChoice ? 1 : 0;
			straightLinePending = straightLineChoice;

			dlg.setSingleChoiceItems(edittypeitems, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						setStraightLine(false);
					} else {
						setStraightLine(true);
					}
				}
			});

			dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only OK commits the pending choice to straightLineChoice, to the view and to
					// the edit-type label.
					straightLineChoice = straightLinePending;

					if (graffitiView != null)
						graffitiView.setFlagStraightLine(straightLineChoice);
					setEditTypeText(straightLineChoice);
				}
			});

			dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dlg.show();
			consume=true;
			break;

		default:
			consume=false;
			break;
		}
		return consume;
	}

	@Override
	protected void onPause() {
		if(adView!=null){
			adView.pause();
		}
		resumed=false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();
		}
		resumed = true;
	}



	/**
	 * Runs undo or redo with a non-cancelable spinner. It reads graffitiView and updates the undo
	 * and redo icons of the enclosing activity, and when the history list is empty it does
	 * nothing.
	 */
	public class HistoryTask extends AsyncTask<Integer, Integer, Long> {
		ProgressDialog progressDialog;
		Context context;
		int historyResult=0;

		public HistoryTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			//progressbar
			if(graffitiView.getListSize()!=0){
				progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(AEdit.this.getString(R.string.wait));

				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				progressDialog.show();
			}
		}

		/**
		 * historyResult keeps the code returned by undo or redo, so onPostExecute can decide which
		 * icons to change; an exception leaves it at 0, which changes no icon.
		 */
		@Override
		protected Long doInBackground(Integer... params) {
			// 0:元に戻す, 1:やり直し
			if(graffitiView.getListSize()!=0){
				try{
					switch (params[0]) {
					case 0:
						historyResult=graffitiView.undo();
						break;
					case 1:
						historyResult=graffitiView.redo();
					default:
						break;
					}
				}catch(Exception e){}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		@Override
		protected void onPostExecute(Long result) {
			if(graffitiView.getListSize()!=0){
				// Code 10 enables redo, 20 greys undo, 21 enables redo and greys undo, 30 enables
				// undo, and 40 greys redo and enables undo. Other codes only close the spinner and
				// redraw.
				switch (historyResult) {
				case 10:
					setIconEnabled(R.id.img_forward, true);
					break;
				case 20:
					setIconEnabled(R.id.img_back, false);
					break;
				case 21:
					setIconEnabled(R.id.img_forward, true);
					setIconEnabled(R.id.img_back, false);
					break;
				case 30:
					setIconEnabled(R.id.img_back, true);
					break;
				case 40:
					setIconEnabled(R.id.img_forward, false);
					setIconEnabled(R.id.img_back, true);
					break;
				default:break;
				}
				progressDialog.dismiss();
				graffitiView.invalidate();
			}
		}
	}

	/**
	 * 編集中の画像の読み込みを行う、非同期タスクを表す。
	 * Activityを参照保持するため、Activityが破棄されていない状態でのみ処理を行う。
	 */
	public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
		/**
		 * The task is static and holds the activity only through a WeakReference, and every phase
		 * checks that the activity still exists and is not finishing before touching it.
		 */
		private WeakReference<AEdit> activity;
		ProgressDialog progressDialog;

		/**
		 * 画像の読み込みタスクを生成する。Activityは弱参照で保持される。
		 * @param contextReference
		 */
		LoadImageTask(AEdit contextReference) {
			activity = new WeakReference<AEdit>(contextReference);
		}

		@Override
		@SuppressLint("InlinedApi")
		protected void onPreExecute() {
			AEdit activity = this.activity.get();
			if (activity != null && !activity.isFinishing()) {
				try{
					//progressbar
					progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(activity.getString(R.string.loading));

					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

					if(!progressDialog.isShowing()){
						progressDialog.show();
					}
				}
				catch(Exception e){
					e.getMessage();
				}
				// Set before loading starts so that checkLoadFailed, if called during
				// construction, leaves the handling to onPostExecute.
				activity.loadingImage = true;
			}
		}

		@Override
		protected Long doInBackground(Uri... params) {
			AEdit activity = this.activity.get();
			if (activity != null && !activity.isFinishing()) {
				// The view is built in doInBackground and stored directly in the activity's field.
				// It is added to editLayout only later, in onPostExecute.
				activity.graffitiView = new GraffitiView(activity, params[0]);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
		}

		// プログレスバー完了後の処理
		@Override
		protected void onPostExecute(Long result) {
			AEdit activity = this.activity.get();
			if (activity != null && !activity.isFinishing()) {
				// A failure flagged through loadOk releases the half-built view and reopens the
				// picker. On success the view gets the brush level, is added to the layout and the
				// edit area takes its size.
				if(!activity.loadOk){
					activity.onImageLoadFailed();
				}else{
					if(activity.graffitiView!=null){
						activity.graffitiView.setBlurSize(activity.blurLevel);
						activity.editLayout.addView(activity.graffitiView);
						activity.setEditSize(activity.graffitiView.getViewW(), activity.graffitiView.getViewH());
						activity.graffitiView.invalidate();
					}
				}
				// The dialog is closed only if it is still showing, and loadingImage is reset so
				// that later failures are handled directly by checkLoadFailed.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				activity.loadingImage = false;
			}
		}

	}

}
