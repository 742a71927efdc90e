/*
 * Shows the image whose content URI arrives in the SEND_IMAGE_URI extra, adds one to the
 * saved-count preference and, when the SEND_AKE_RATING extra is true, asks for a store rating.
 * Either answer turns the asking preference off. Both buttons close the screen with a result for
 * the caller: OK for finishing, CANCELED for going back to editing.
 */
package blur.kinds.photo.gaussian.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class ASave extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asave);
		findViewById(R.id.btn_finish_edit).setOnClickListener(this);
		findViewById(R.id.btn_back_to_edit).setOnClickListener(this);

		//保存した画像を表示
		try {
			// Any failure here, such as a missing extra or an unreadable URI, is only logged. The
			// screen still opens without the picture, and the count below is still raised.
			InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI")));
			((ImageView) findViewById(R.id.img_saved)).setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//保存回数を加算
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read, add one, write: with nothing stored the default 0 makes the first save store 1.
		prefs.edit().putInt(getString(R.string.set_saved_count), prefs.getInt(getString(R.string.set_saved_count), 0) + 1).apply();

		if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
			showRatingDialog();
		}
	}

	/**
	 * 評価の問い合わせダイアログ。どちらの答えでも以後は問い合わせない。
	 */
	private void showRatingDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		dlg.setMessage(getString(R.string.ask_rating));
		dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared before the store opens, so the question is not asked again
				// after this answer.
				stopAskingRatings();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
		});
		dlg.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopAskingRatings();
			}
		});
		dlg.show();
	}

	private void stopAskingRatings() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.set_ask_ratings), false).apply();
	}

	@Override
	public void onClick(View v) {
		// 編集終了はRESULT_OK（AEditはトップ画面へ）、編集に戻る場合はRESULT_CANCELED
		setResult((v.getId() == R.id.btn_finish_edit) ? RESULT_OK : RESULT_CANCELED);
		finish();
		// Called right after finish so the closing uses these animations instead of the default
		// ones.
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}
}
