/*
 * Reads the stored ad consent value from the default preferences, giving 0, the non-personalized
 * case, when none was saved.
 */
package blur.kinds.photo.gaussian.point;

import android.content.Context;
import android.preference.PreferenceManager;

public class AdConfig {
	/**
	 * 広告の同意状態を返す。
	 * -10:広告なし、10:通常の広告、それ以外:非パーソナライズ広告（未保存の場合も非パーソナライズ）
	 */
	public static int getConsentState(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.set_ad_consent), 0);
	}
}
