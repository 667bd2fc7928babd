/*
 * Obtains a push id, caches it in the file at Config.FILE_PUSH_ID, and announces the push service
 * through broadcasts. init first runs initPushId without forcing. That call reports a cached id
 * through onNoUpdate, or else starts an asynchronous request whose success writes the file, calls
 * onHasUpdate and broadcasts PUSH_ACTION_GET_PUSHID_SUCCESS. init then broadcasts
 * PUSH_ACTION_PREPARE. The APP_ID overload also rereads the cached file and, if it holds an id,
 * sends an asynchronous request relating the device, the app id and the push id.
 */
package com.belvatro.android.gt.sdk.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belvatro.android.gt.sdk.push.api.callback.GLPushIdUpdateCB;
import com.belvatro.android.gt.sdk.push.api.impl.network.GLRequest;
import com.belvatro.android.gt.sdk.push.api.impl.network.GLRequestExecutor;
import com.belvatro.android.gt.sdk.push.config.Assembly;
import com.belvatro.android.gt.sdk.push.config.Config;
import com.belvatro.android.gt.sdk.push.log.LogDebugger;
import com.belvatro.android.gt.sdk.push.network.RequestConstant;
import com.belvatro.android.gt.sdk.push.util.BroadcastUtil;
import com.belvatro.android.gt.sdk.push.util.EncoderUtil;
import com.belvatro.android.gt.sdk.push.util.FileUtil;
import com.belvatro.android.gt.sdk.push.util.IMEIUtil;
import com.belvatro.android.gt.sdk.push.util.StringUtils;

import java.util.List;
import java.util.Map;

public class GTPushConfig {

	/**
	 * Intent extra keys for the broadcasts sent below: PUSH_EXTRA_NAME_ID carries the push id and
	 * PUSH_TARGET_PACKAGE the sending app's package name.
	 */
	public final static String PUSH_EXTRA_NAME_ID = "PUSH_ID";
	public final static String PUSH_TARGET_PACKAGE = "PUSH_TARGET_PACKAGE";
	public final static String PUSH_EXTRA_NEED_DELETE = "PUSH_NEED_DELETE";
	public static final String PUSH_EXTRA_MESSAGE = "PUSH_MESSAGE";
	/**
	 * Message type codes are kept as the strings "0" to "5", not as ints.
	 */
	public static final String PUSH_MSG_TYPE_DEFAULT = "0";
	public static final String PUSH_MSG_TYPE_URL = "1";
	public static final String PUSH_MSG_TYPE_GAME = "2";
	public static final String PUSH_MSG_TYPE_POPWINDOW = "3";
	public static final String PUSH_MSG_TYPE_RTF = "4";
	public static final String PUSH_MSG_TYPE_APP = "5";
	static final String PUSH_EXTRA_NAME_ALARM_MSG = "PUSH_ALARM_MSG";

	/**
	 * Of these actions, only PUSH_ACTION_PREPARE and PUSH_ACTION_GET_PUSHID_SUCCESS are sent from
	 * this class.
	 */
	static final String PUSH_ACTION_SHOW_NOTIFICATION = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_SHOW_NOTIFICATION";
	static final String PUSH_ACTION_ALARM = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_ALARM";
	static final String PUSH_ACTION_START = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_START";
	public final static String PUSH_ACTION_PREPARE = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_PREPARE";
	static final String PUSH_ACTION_CLEAR = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_CLEAR";
	static final String PUSH_ACTION_DO_COMMAND = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_DO_COMMAND";
	public static final String PUSH_ACTION_QUICK_RESTART = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_QUICK_RESTART";
	public static final String PUSH_ACTION_GET_PUSHID_SUCCESS = "com.belvatro.android.gt.sdk.push.intent.action.PUSH_GET_PUSHID_SUCCESS";

	static final String POWER_ON_ACTION = "android.intent.action.BOOT_COMPLETED";

	/**
	 * Return values of checkServiceState.
	 */
	public static final int PUSH_SERVICE_STOP = 0;
	public final static int PUSH_SERVICE_START = 1;
	public final static int PUSH_SERVICE_MINE = 2;

	/**
	 * Same as the three-argument init with no callback, so nothing reports the result of the push
	 * id lookup.
	 */
	public static void init(Context context, String APP_ID) {
		init(context, APP_ID, null);
	}

	/**
	 * On a first launch the request started by init runs asynchronously, so the file is usually
	 * still empty when it is read here and no relation request is sent until a later init finds
	 * the cached id.
	 */
	public static void init(Context context, String APP_ID, final GLPushIdUpdateCB cb) {
		init(context, cb);
		if (!StringUtils.isNull(APP_ID)) {
			String pushid = "";
			// getPushId throws IllegalArgumentException for a null context; the empty catch
			// swallows that and any other exception, leaving pushid empty so no relation request
			// is made.
			try {
				pushid = getPushId(context);
			} catch (Exception e) {
			}
			if (!StringUtils.isNull(pushid)) {
				String deviceid = IMEIUtil.getDeviceIdAndroidId(context);
				GLRequestExecutor.doAsync(new GLRequest(
						RequestConstant.getPushRelationUrl(deviceid, APP_ID, pushid)));
			}
		}
	}

	public static void init(final Context context, final GLPushIdUpdateCB cb) {
		// Called before the PREPARE broadcast, but it may return before its network request
		// finishes, so the broadcast does not wait for a push id.
		initPushId(context, false, cb);
		startPushService(context);
	}

	/**
	 * Returns the cached id only when one is found without forcing; when a request is started it
	 * returns at once, and the new id reaches the caller only through cb.onHasUpdate and the
	 * success broadcast.
	 */
	public static String initPushId(final Context context, boolean isForce, final GLPushIdUpdateCB cb) {
		String pushId = "";
		// A null context ends here, with onError as the only signal besides the empty return
		// value.
		if (context == null) {
			if (cb != null) {
				cb.onError("Context == null");
			}
			return pushId;
		}

		// Forcing skips the cache and identifies the device with getDeviceIdAndroidId, whereas the
		// cached path below concatenates getImei and getAndroidId.
		if (isForce) {
			String imei = IMEIUtil.getDeviceIdAndroidId(context);
			String url = RequestConstant.getPushIdUrl() + "?imei="
					+ EncoderUtil.encode(imei);
			GLRequestExecutor.doAsync(new GLRequest(url) {
				@Override
				protected void onSuccess(Map<?, ?> map) {
					// If the "data" entry fails the isNull check, nothing is written and the
					// callback gets neither onHasUpdate nor onError.
					String pushid = (String) map.get("data");
					if (!StringUtils.isNull(pushid)) {
						FileUtil.writerFile(Config.FILE_PUSH_ID
								.getAbsolutePath(), pushid);
						if (cb != null) {
							cb.onHasUpdate(pushid);
						}
						// Tells other components the new id, tagged with this app's package so
						// receivers can tell which app it belongs to.
						Intent intent = new Intent(
								GTPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS);
						intent.putExtra(GTPushConfig.PUSH_TARGET_PACKAGE,
								context.getPackageName());
						intent.putExtra(GTPushConfig.PUSH_EXTRA_NAME_ID, ""
								+ pushid);
						BroadcastUtil.sendBroadcast(context, intent);
					}
				}

				@Override
				protected void onFailure(Map<?, ?> map) {
					if (cb != null) {
						cb.onError("onFailure");
					}
				}
			});
		} else {
			// A usable cached id wins over the network and is reported through onNoUpdate rather
			// than onHasUpdate.
			pushId = FileUtil.readFile(Config.FILE_PUSH_ID
					.getAbsolutePath());
			if (!StringUtils.isNull(pushId)) {
				if (cb != null) {
					cb.onNoUpdate(pushId);
				}
				return pushId;
			}

			String imei = IMEIUtil.getImei(context)
					+ IMEIUtil.getAndroidId(context);
			String url = RequestConstant.getPushIdUrl() + "?imei="
					+ EncoderUtil.encode(imei);
			GLRequestExecutor.doAsync(new GLRequest(url) {
				@Override
				protected void onSuccess(Map<?, ?> map) {
					String pushid = (String) map.get("data");
					if (!StringUtils.isNull(pushid)) {
						FileUtil.writerFile(Config.FILE_PUSH_ID
								.getAbsolutePath(), pushid);
						if (cb != null) {
							cb.onHasUpdate(pushid);
						}
						Intent intent = new Intent(
								GTPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS);
						intent.putExtra(GTPushConfig.PUSH_TARGET_PACKAGE,
								context.getPackageName());
						intent.putExtra(GTPushConfig.PUSH_EXTRA_NAME_ID, ""
								+ pushid);
						BroadcastUtil.sendBroadcast(context, intent);
					}
				}

				@Override
				protected void onFailure(Map<?, ?> map) {
					if (cb != null) {
						cb.onError("onFailure");
					}
				}
			});
		}

		// When forced this is ""; otherwise it is the file value that failed the isNull check, so
		// callers get no usable id from this path.
		return pushId;
	}

	/**
	 * Reads only the cached file and makes no request, so it returns no id until initPushId has
	 * succeeded at least once.
	 */
	public static String getPushId(Context context) {
		LogDebugger.print("GamePlus.getPushId() ");
		if (context == null) {
			throw new IllegalArgumentException("Parameter is null.");
		}

		String ret = FileUtil.readFile(Config.FILE_PUSH_ID.getAbsolutePath());

		LogDebugger.println(ret);
		return ret;
	}

	public static void startPushService(Context ctx) {
		if (ctx != null) {
			Intent intent = new Intent(GTPushConfig.PUSH_ACTION_PREPARE);
			intent.putExtra(GTPushConfig.PUSH_TARGET_PACKAGE,
					"" + ctx.getPackageName());
			BroadcastUtil.sendBroadcast(ctx, intent);
		} else {
			LogDebugger.info("startPushService", "error ctx == null");
		}

	}

	/**
	 * Only the first running service whose class name matches decides the result. A null argument
	 * returns PUSH_SERVICE_STOP.
	 */
	public static int checkServiceState(Context context,
			String serviceClassName, String packageName) {
		if (context == null || serviceClassName == null || packageName == null) {
			return GTPushConfig.PUSH_SERVICE_STOP;
		}
		// Integer.MAX_VALUE asks for every running service, so none is cut off by the result
		// limit.
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		// The log line always names GTPushService, whatever serviceClassName was passed.
		LogDebugger.info("isServiceRunning", "services size "
				+ serviceList.size() + " " + GTPushService.class.getName());
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			ComponentName serviceName = serviceInfo.service;
			// For example, the class running under this same package gives PUSH_SERVICE_MINE,
			// while the same class under another package gives PUSH_SERVICE_START.
			if (serviceName.getClassName().equals(serviceClassName)) {
				if (serviceName.getPackageName().equals(packageName)) {
					return GTPushConfig.PUSH_SERVICE_MINE;
				} else {
					return GTPushConfig.PUSH_SERVICE_START;
				}
			}
		}
		return GTPushConfig.PUSH_SERVICE_STOP;
	}

	public static boolean isSamePackageName(Context context,
			String packageName) {
		// Either argument being null gives false rather than an exception.
		if (context != null && packageName != null) {
			return packageName.equals(context.getPackageName());
		}
		return false;
	}

	public static void setLogEnabled(boolean enable) {
		// The flag is static, so the setting applies to every later log call in the process.
		Assembly.showDebugLog = enable;
	}

	public static String getAppPushActionName(Context context) {
		// The app's package name is appended, so a package "com.example.game" yields
		// "com.GTSdkPushAppAction.com.example.game"; a null context throws NullPointerException.
		return "com.GTSdkPushAppAction." + context.getPackageName();
	}
}
