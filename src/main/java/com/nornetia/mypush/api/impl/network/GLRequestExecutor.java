/*
 * Runs a GLRequest as an HTTP GET on a new thread and reports back on the main thread. A 200
 * response whose body is a JSON object calls onSuccess with that object's top-level members; any
 * other status, or any exception, calls onFailure.
 */
package com.nornetia.mypush.api.impl.network;

import android.os.Handler;
import android.os.Looper;

import com.nornetia.mypush.log.LogDebugger;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class GLRequestExecutor {

	private static final int TIMEOUT = 15000;

	/** 在后台线程执行请求，结果回到主线程 */
	public static void doAsync(final GLRequest request) {
		// Bound to the main looper, so callbacks run there whichever thread called doAsync.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, Object> map = new HashMap<String, Object>();
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(request.mUrl).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					// A non-200 response skips parsing and leaves ok false, so onFailure receives
					// an empty map.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// The \A delimiter makes next() return the whole body; an empty body or a
						// body that is not a JSON object throws and ends in the catch.
						JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
						Iterator<String> keys = json.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							// Values keep their org.json types, so a member such as data may be a
							// JSONArray or a JSONObject.
							map.put(key, json.get(key));
						}
						ok = true;
					}
					conn.disconnect();
				} catch (Exception e) {
					LogDebugger.info("GLRequestExecutor", request.mUrl + " " + e);
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							request.onSuccess(map);
						} else {
							request.onFailure(map);
						}
					}
				});
			}
		}).start();
	}

}
