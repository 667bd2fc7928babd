/*
 * Builds push server URLs. The base is read from the mypush.server system property on every call,
 * so changing the property redirects later requests.
 */
package com.nornetia.mypush.network;

import com.nornetia.mypush.util.EncoderUtil;

public class RequestConstant {

	/** 推送服务器地址的系统属性，未设置时为本机 */
	public static final String SERVER_PROPERTY = "mypush.server";

	private static String getServer() {
		return System.getProperty(SERVER_PROPERTY, "http://localhost:8080");
	}

	public static String getPushIdUrl() {
		return getServer() + "/pushid";
	}

	/** 取推送 ID 对应的待收消息 */
	public static String getMessageUrl(String pushId) {
		// The ID is URL-encoded, so "a b" becomes "a+b".
		return getServer() + "/message?pushid=" + EncoderUtil.encode(pushId);
	}

}
