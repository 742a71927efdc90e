/*
 * Shows a message as a short toast; a stateless one-line helper.
 */
package blur.kinds.photo.gaussian.point;

import android.content.Context;
import android.widget.Toast;

public class MessageToast {
	/**
	 * メッセージを短いトーストで表示する
	 */
	public static void show(Context context, String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
