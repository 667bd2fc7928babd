/*
 * Defines the broadcast actions, extra keys and message type codes that the push receiver and
 * service share, along with static helpers that start the push flow and manage the push ID.
 * startPushService sends a PREPARE broadcast tagged with the caller's package, and the receiver
 * turns it into a delayed START. initPushId either asks the server for an ID or reuses the one in
 * the shared push ID file. A fetched ID is written to that file, passed to the callback and
 * announced with a GET_PUSHID_SUCCESS broadcast. getPushId only reads that file back.
 */
package com.nornetia.gameplus.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.nornetia.gameplus.api.callback.GLPushIdUpdateCB;
import com.nornetia.mypush.api.impl.network.GLRequest;
import com.nornetia.mypush.api.impl.network.GLRequestExecutor;
import com.nornetia.mypush.config.Assembly;
import com.nornetia.mypush.config.Config;
import com.nornetia.mypush.log.LogDebugger;
import com.nornetia.mypush.network.RequestConstant;
import com.nornetia.mypush.util.BroadcastUtil;
import com.nornetia.mypush.util.EncoderUtil;
import com.nornetia.mypush.util.FileUtil;
import com.nornetia.mypush.util.IMEIUtil;
import com.nornetia.mypush.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MYGMPushConfig {

	//=================== log 的可见状态  ============================================
	

	/** 设置是否允许展示日志信息
	 * @param enabled*/
	public static void setLogEnabled(boolean enabled) {
		// The flag is static, so it changes logging for every later caller in the process.
		Assembly.showDebugLog = enabled;
	}

	/**
	 * The receiver handles this action by reading the int extra PUSH_EXTRA_NAME_ALARM_MSG and
	 * passing it to MYGMPushService.actionReceiverStart.
	 */
	static final String PUSH_ACTION_ALARM = "com.nornetia.mygm.intent.action.PUSH_ALARM";
	
	/** 清空推送消息的广播 的响应 */
	static final String PUSH_ACTION_CLEAR = "com.nornetia.mygm.intent.action.PUSH_CLEAR";
	
	/** 执行命令的广播的 响应 */
	static final String PUSH_ACTION_DO_COMMAND = "com.nornetia.mygm.intent.action.PUSH_DO_COMMAND";
	
	/** 推送Id获取成功的广播的 发送 
	 * 
	 * 根据其中的包名信息，区分是那个应用发的
	 * */
	public static final String PUSH_ACTION_GET_PUSHID_SUCCESS = "com.nornetia.mygm.intent.action.PUSH_GET_PUSHID_SUCCESS";
	
	/** MYGMPushService 启动前的准备 */
	public static final String PUSH_ACTION_PREPARE = "com.nornetia.mygm.intent.action.PUSH_PREPARE";
	
	/** 在 service 未启动时，快速拉起 service */
	public static final String PUSH_ACTION_QUICK_RESTART = "com.nornetia.mygm.intent.action.PUSH_QUICK_RESTART";
	
	/** 显示 推送的消息 */
	static final String PUSH_ACTION_SHOW_NOTIFICATION = "com.nornetia.mygm.intent.action.PUSH_SHOW_NOTIFICATION";
	
	
	/** MYGMPushService 启动 */
	static final String PUSH_ACTION_START = "com.nornetia.mygm.intent.action.PUSH_START";
	
	/** 开机自启动 的 action */
	static final String POWER_ON_ACTION = "android.intent.action.BOOT_COMPLETED";
	
	/** 消息中 的推送的 小段消息 */
	public static final String PUSH_EXTRA_MESSAGE = "PUSH_MESSAGE";

	/** 用于 intent 参数设置时的  key值 */
	public static final String PUSH_EXTRA_NAME_ID = "PUSH_ID";
	
	/** 用于广播中，是否是需要删除这个 clear 的标记 */
	public static final String PUSH_EXTRA_NEED_DELETE = "PUSH_NEED_DELETE";
	
	/**
	 * Int extra sent with the ALARM action; the receiver reads 0 when it is absent.
	 */
	static final String PUSH_EXTRA_NAME_ALARM_MSG = "PUSH_ALARM_MSG";

	/** 推送类型， 总默认*/
	public static final String PUSH_MSG_TYPE_DEFAULT = "0";

	/** 推送类型， 游戏  -- 意为打开APK包 */
	public static final String PUSH_MSG_TYPE_GAME = "2";
	
	/** 推送类型 ，PopWindow*/
	public static final String PUSH_MSG_TYPE_POPWINDOW = "3";

	/** 推送类型 ，内容展示页面 */
	public static final String PUSH_MSG_TYPE_RTF = "4";

	/** 推送类型， 网址 */
	public static final String PUSH_MSG_TYPE_URL = "1";

	/** 广播中携带， 指定包名， 各个应用不认领的情况下，不会做处理*/
	public static final String PUSH_TARGET_PACKAGE = "PUSH_TARGET_PACKAGE";
	
	/**
	 * Results of checkServiceState: STOP when no matching service runs or an argument is null,
	 * START when the class runs under another package, MINE when it runs under the given package.
	 */
	public static final int PUSH_SERVICE_STOP = 0;
	public static final int PUSH_SERVICE_START = 1;
	public static final int PUSH_SERVICE_MINE = 2;
	
	
	
	
	
	/**
	 * Asks for every running service (Integer.MAX_VALUE) and returns at the first entry whose
	 * class name matches, so only that entry's package is compared. Example: the class runs in
	 * com.a and packageName is com.b, which gives START.
	 */
	public static int checkServiceState(Context context,String serviceClass,String packageName) {
		if(context == null 
				|| serviceClass == null 
				|| packageName == null)
			return PUSH_SERVICE_STOP;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		LogDebugger.info("isServiceRunning", "services size " + services.size() + " " + MYGMPushService.class.getName());
		Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningServiceInfo runningServiceInfo = iterator.next();
			if (runningServiceInfo.service.getClassName().equals(serviceClass)) {
				if(runningServiceInfo.service.getPackageName().equals(packageName))
					return PUSH_SERVICE_MINE;
				return PUSH_SERVICE_START;
			}
		}
		return PUSH_SERVICE_STOP;
	}

	/**
	 * A null context or a null package gives false instead of throwing.
	 */
	public static boolean isSamePackageName(Context context, String packageName) {
		return context != null && packageName != null && packageName.equals(context.getPackageName());
	}

	
	/** 推送模块启动 
	 * @param ctx */
	public static void startPushService(Context ctx) {


		if (ctx != null) {
			Intent intent = new Intent(MYGMPushConfig.PUSH_ACTION_PREPARE);			
			// The receiver acts only on broadcasts whose PUSH_TARGET_PACKAGE equals its own
			// package, so this tag picks which app's receiver continues the start sequence.
			intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, ctx.getPackageName() + "");
		
			BroadcastUtil.sendBroadcast(ctx, intent);
		} else {
			LogDebugger.info("startPushService", "error ctx == null");
		}

	}
	
	/**
	 * 获取推送 的 ID，成功后写入推送 ID 文件
	 * @param context
	 * @param callBack
	 * @return 非强制时返回文件中已有的 ID，否则返回 ""
	 * */
	public static String initPushId(final Context context, boolean force, final GLPushIdUpdateCB callBack) {
		// id stays "" on the null-context path and the forced path, so those paths return "" and
		// the new ID reaches the caller only through the callback.
		String id = "";
		if (context == null) {
			if (callBack != null) {
				callBack.onError("Context == null");
			}
		} else if (force) {
			// A forced refresh always queries the server and ignores any ID already stored in the
			// file.
			String imei = IMEIUtil.getDeviceIdAndroidId(context);
			String path = RequestConstant.getPushIdUrl()+"?imei="+EncoderUtil.encode(imei);
			GLRequestExecutor.doAsync(new GLRequest(path){

				@Override
				protected void onSuccess(Map<?, ?> map) {
					// The server returns the ID under "data". When that value is null or empty,
					// the result is dropped and no callback method is called.
					String pushId = (String) map.get("data");
					if (!StringUtils.isNull(pushId)) {
						// The file is written before the callback and the broadcast, so code they
						// trigger that calls getPushId reads the new ID.
						FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), pushId);
						if (callBack != null) {
							callBack.onHasUpdate(pushId);
						}
						// The broadcast carries both the package and the ID, and the receiver
						// handles GET_PUSHID_SUCCESS the same way as QUICK_RESTART.
						Intent intent = new Intent(MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS);
						intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, context.getPackageName());
						intent.putExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ID, ""+pushId);
						BroadcastUtil.sendBroadcast(context, intent);
					}
				}

				@Override
				protected void onFailure(Map<?, ?> map) {
					if (callBack != null) {
						callBack.onError("onFailure");
					}
				}
				
			});
		} else {
			// Without force, a stored ID is reused and reported through onNoUpdate; the server is
			// contacted only when the file is empty.
			id = FileUtil.readFile(Config.FILE_PUSH_ID.getAbsolutePath());
			if (StringUtils.isNull(id)) {
				// The device key here joins getImei and getAndroidId, while the forced path uses
				// getDeviceIdAndroidId.
				String imei = IMEIUtil.getImei(context) + IMEIUtil.getAndroidId(context);
				String path = RequestConstant.getPushIdUrl()+"?imei="+EncoderUtil.encode(imei);
				GLRequestExecutor.doAsync(new GLRequest(path){
					@Override
					protected void onSuccess(
							Map<?, ?> map) {
						String pushId = (String) map.get("data");
						if (!StringUtils.isNull(pushId)) {
							FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), pushId);
							if (callBack != null) {
								callBack.onHasUpdate(pushId);
							}
							Intent intent = new Intent(MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS);
							intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, context.getPackageName());
							intent.putExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ID, ""+pushId);
							BroadcastUtil.sendBroadcast(context, intent);
						}
					}
					
					@Override
					protected void onFailure(Map<?, ?> map) {
						if (callBack != null) {
							callBack.onError("onFailure");
						}
					}
				});
			} else {
				// onNoUpdate receives the stored ID, and the method also returns that same value.
				if (callBack != null) {
					callBack.onNoUpdate(id);
				}
			}
		}
		return id;
	}

	/** 
	 * 获取推送 的 ID 
	 * 从推送 ID 文件中读取。
	 * @param context	
	 * 
	 * @return 	文件中保存的推送 ID
	 * */
	public static String getPushId(Context context) {
		LogDebugger.print("GamePlus.getPushId() ");
		if (context == null){
			// Unlike initPushId, a null context throws here instead of going to a callback, even
			// though the file path does not depend on the context.
			throw new IllegalArgumentException("Parameter is null.");
		}else{
			String ret = FileUtil.readFile(Config.FILE_PUSH_ID.getAbsolutePath());
			LogDebugger.println(ret);
			return ret;
		}
		
	}
	
}
