/*
 * Callbacks an embedding app implements to hear of start and stop, share requests and their
 * results, download clicks and VIP expiry.
 */
package cn.selvilix.streaming.listener;

import android.app.Activity;
import android.content.Intent;

public interface DYSdkListener {

    void onStart();

    void onStop();

    void onShare(Activity activity, int index);

    void onShareComplete(int index, int requestCode, Intent intent);

    void onDownloadClick(String url, String packageName, int index);

    void onVipExpired(Activity activity);
}
