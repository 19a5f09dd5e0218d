/*
 * Keeps one instance between init and fini, and that instance registers a receiver for
 * connectivity broadcasts on the given context. Each broadcast looks up the active network, keeps
 * it only when it is connected, and passes it or null to every registered listener. The query
 * methods look up the connected network again on each call. getInstance returns null before init
 * and after fini.
 */
package cn.selvilix.streaming.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity changes between init and fini and tells the registered listeners.
 */
public class NetworkHelper {

	public interface NetworkChangeListener {
		/**
		 * @param networkInfo the connected network, null when there is none
		 */
		void onNetworkChange(NetworkInfo networkInfo);
	}

	private static NetworkHelper sInstance;

	private Context mContext;
	private List<NetworkChangeListener> mListeners = new ArrayList<NetworkChangeListener>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = getConnectedNetwork();
			// Loops over a copy, so a listener may register or unregister during its callback
			// without breaking the loop.
			for (NetworkChangeListener listener : new ArrayList<NetworkChangeListener>(mListeners)) {
				listener.onNetworkChange(info);
			}
		}
	};

	public static void init(Context context) {
		sInstance = new NetworkHelper(context);
		// The receiver is registered on the context given here, and fini unregisters it from the
		// same stored context.
		context.registerReceiver(sInstance.mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void fini() {
		if (sInstance != null) {
			sInstance.mContext.unregisterReceiver(sInstance.mReceiver);
			// The listeners are dropped along with the instance, so after a new init they must
			// register again.
			sInstance.mListeners.clear();
			sInstance = null;
		}
	}

	public static NetworkHelper getInstance() {
		return sInstance;
	}

	private NetworkHelper(Context context) {
		mContext = context;
	}

	private NetworkInfo getConnectedNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is active but not connected counts as none.
		return info != null && info.isConnected() ? info : null;
	}

	/**
	 * The network's name for statistics: wifi, mobile, none, or the lower-case type name of any
	 * other network.
	 */
	public String getNetwork() {
		NetworkInfo info = getConnectedNetwork();
		if (info == null) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		// Example: a connected network whose type name is "ETHERNET" is reported as "ethernet".
		return info.getTypeName().toLowerCase();
	}

	public boolean isMobileNetwork() {
		NetworkInfo info = getConnectedNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public boolean isWifiNetwork() {
		NetworkInfo info = getConnectedNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Asks before playing on mobile data; runnable runs only on the user's yes.
	 */
	public void show3GNetworkDialog(Activity activity, final Runnable runnable) {
		new AlertDialog.Builder(activity)
				.setMessage("当前为移动网络，试玩将消耗流量，是否继续？")
				.setPositiveButton("继续试玩", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runnable.run();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	public void registerNetworkListener(NetworkChangeListener listener) {
		// A listener that is already present is not added a second time, so it is called once for
		// each change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterNetworkListener(NetworkChangeListener listener) {
		mListeners.remove(listener);
	}
}
