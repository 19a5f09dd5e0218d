/*
 * Shows toasts and reads screen metrics: the width in pixels and a dip-to-pixel conversion.
 */
package cn.selvilix.streaming.util;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 7 dip at density 1.5 is 10.5,
		// which gives 11.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
