/*
 * Example host screen: onCreate starts the SDK under the channel "demo" and records whether the
 * device was reported supported, and play fills a LaunchInfo for one app and hands it to the SDK's
 * launch. The listener passed with it only prints each callback with a "[host] " prefix and keeps
 * no state.
 */
package cn.selvilix.streaming.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.selvilix.streaming.DianyunSdk;
import cn.selvilix.streaming.data.LaunchInfo;
import cn.selvilix.streaming.listener.DYSdkListener;

/**
 * The example host app's screen: it starts the SDK and opens a play of one app, printing each
 * SDK callback.
 */
public class HostActivity extends Activity {
    public static final String CHANNEL = "demo";

    /**
     * The result of initSdk, public so a caller can check whether the device was reported
     * supported before calling play.
     */
    public boolean supported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supported = DianyunSdk.initSdk(this, CHANNEL);
        print("initSdk: supported=" + supported + " version=" + DianyunSdk.getVersion());
    }

    public void play(int appId, String appName, String downloadUrl) {
        LaunchInfo info = new LaunchInfo();
        info.appId = appId;
        info.appName = appName;
        // This is the same channel string that initSdk received in onCreate.
        info.channel = CHANNEL;
        info.logo = "http://img.cloudplay.example/logo.png";
        info.shortIntro = "云端试玩，无需下载";
        info.rating = "8.6";
        info.downloadUrl = downloadUrl;
        DianyunSdk.getInstance().launch(this, mListener, info);
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    /**
     * This is a field initializer, so the listener exists from construction on, before onCreate
     * runs and before play hands it to launch.
     */
    private final DYSdkListener mListener = new DYSdkListener() {
        @Override
        public void onStart() {
            print("onStart");
        }

        @Override
        public void onStop() {
            print("onStop: played " + DianyunSdk.getInstance().getPlayDuration() + " ms");
        }

        @Override
        public void onShare(Activity activity, int index) {
            print("onShare " + index);
        }

        @Override
        public void onShareComplete(int index, int requestCode, Intent intent) {
            print("onShareComplete " + index + " request " + requestCode);
        }

        @Override
        public void onDownloadClick(String url, String packageName, int index) {
            print("onDownloadClick " + url + " " + packageName + " from " + index);
        }

        @Override
        public void onVipExpired(Activity activity) {
            print("onVipExpired");
        }
    };
}
