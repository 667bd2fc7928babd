/*
 * Debug logging behind the static Assembly.showDebugLog switch, which is checked on every call, so
 * turning it on or off takes effect at once; info goes to Log.i, the other two to System.out.
 */
package com.nornetia.mypush.log;

import android.util.Log;

import com.nornetia.mypush.config.Assembly;

/** 只在 Assembly.showDebugLog 为 true 时输出 */
public class LogDebugger {

	public static void print(String msg) {
		if (Assembly.showDebugLog)
			System.out.print(msg);
	}

	public static void println(String msg) {
		if (Assembly.showDebugLog)
			System.out.println(msg);
	}

	public static void info(String tag, String msg) {
		if (Assembly.showDebugLog)
			Log.i(tag, msg);
	}

}
