/*
 * Static helpers that look up the com.tencent.mm package, drop taps that come too soon after the
 * last accepted one, check for a connected network and hex-encode an MD5 digest.
 */
package cn.dalrabex.h5.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonTool {

	/** 两次点击的最短间隔（毫秒） **/
	private static final long CLICK_INTERVAL = 1000;

	private static long lastClickTime = 0;

	/** 微信是否已安装 **/
	public static boolean isWxAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 是否为重复点击 **/
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		// lastClickTime moves only on an accepted tap: after one at 5000 ms, a tap at 5900 is
		// rejected (900 < 1000) and leaves it at 5000, so a tap at 6100 is accepted.
		if (now - lastClickTime < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/** 网络是否可用 **/
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** MD5（32位小写） **/
	public static String calcMD5(byte[] data) throws NoSuchAlgorithmException {
		StringBuilder builder = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// Masking with 0xff keeps negative bytes from sign-extending, so each byte gives two
			// hex digits and the 16-byte digest gives 32 characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
