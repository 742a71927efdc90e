/*
 * Stand-in for the support library's ContextCompat under the package name the app uses,
 * which no registry serves. It hands on to the framework's own colour lookup.
 */
package android.supportz.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}
}
