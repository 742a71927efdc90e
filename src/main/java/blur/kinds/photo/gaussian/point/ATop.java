/*
 * Stores the screen width in preferences on start and opens the system picker for any image type.
 * On a successful pick it saves the chosen URI in preferences, then opens AEdit and closes itself.
 * A cancelled or empty pick stores nothing and leaves the screen open.
 */
package blur.kinds.photo.gaussian.point;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class ATop extends Activity implements View.OnClickListener{
	/**
	 * Request code matched in onActivityResult to tell this pick apart from any other result.
	 */
	private final int requestGetContent = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atop);
		//画面幅を保存（AEditのボタンサイズ計算に使う）
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(getString(R.string.set_disp_width), getResources().getDisplayMetrics().widthPixels).apply();
		findViewById(R.id.btn_select_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		//画像選択
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestGetContent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick stays on this screen.
		if (requestCode == requestGetContent && resultCode == RESULT_OK && data != null && data.getData() != null) {
			//選択した画像のURIを保存して編集画面へ
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(getString(R.string.set_img_uri), data.getData().toString()).apply();
			// The URI is saved before AEdit starts. finish then removes this screen, so going back
			// does not return to it.
			startActivity(new Intent(this, AEdit.class));
			overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
			finish();
		}
	}
}
