/*
 * Sends broadcasts from a context, either at once or after a delay on the main thread.
 */
package com.nornetia.mypush.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BroadcastUtil {

	public static void sendBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	/** 在主线程上延时 delayMillis 毫秒后发送广播 */
	public static void sendBroadcastDelayed(final Context context, final Intent intent, long delayMillis) {
		// The Handler is not kept, so a delayed broadcast cannot be cancelled, and the context and
		// intent stay referenced until it fires.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(context, intent);
			}
		}, delayMillis);
	}

}
