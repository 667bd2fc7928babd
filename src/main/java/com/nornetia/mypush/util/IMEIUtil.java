/*
 * Builds the device key sent when asking for a push ID from the IMEI and the ANDROID_ID, each
 * turned into "" when absent.
 */
package com.nornetia.mypush.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class IMEIUtil {

	/** 设备的 IMEI，没有或无权读取时返回 "" */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure here, such as a missing phone permission, is caught and yields "".
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		return imei == null ? "" : imei;
	}

	/** 设备的 ANDROID_ID，没有时返回 "" */
	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** 推送服务器认的设备标识：IMEI + ANDROID_ID */
	public static String getDeviceIdAndroidId(Context context) {
		// Plain concatenation: IMEI "imei1" and ANDROID_ID "android1" give "imei1android1", and
		// with neither the key is "".
		return getImei(context) + getAndroidId(context);
	}

}
