/*
 * Runs the background push cycle. Every start rereads the push ID file into the static clientid. A
 * plain or quick start then sets a repeating wake-up alarm, ten minutes away or due at once, while
 * a start carrying the alarm message fetches pending messages from the server. Each fetched
 * message is broadcast with the package it names. showPushMessage, called with a received message,
 * posts or replaces its notification and keeps per-message notification IDs and counts through
 * MYGMPushFileUtil.
 */
package com.nornetia.gameplus.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nornetia.gameplus.model.MessageModel;
import com.nornetia.mypush.api.impl.network.GLRequest;
import com.nornetia.mypush.api.impl.network.GLRequestExecutor;
import com.nornetia.mypush.config.Config;
import com.nornetia.mypush.log.LogDebugger;
import com.nornetia.mypush.network.RequestConstant;
import com.nornetia.mypush.util.BroadcastUtil;
import com.nornetia.mypush.util.FileUtil;
import com.nornetia.mypush.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class MYGMPushService extends Service {

	private static final String ACTION_START = "com.nornetia.gameplus.push.MYGMPushService.START";
	private static final String ACTION_QUICK_RESTART = "com.nornetia.gameplus.push.MYGMPushService.QUICK_RESTART";
	private static final String ACTION_RECEIVER_START = "com.nornetia.gameplus.push.MYGMPushService.RECEIVER_START";

	/** 闹钟广播中的消息：向服务器取推送消息 */
	static final int ALARM_MSG_GET_MESSAGE = 1;

	/** 取消息的间隔 */
	static final long ALARM_INTERVAL = 10 * 60 * 1000;

	/** 当前使用的推送 ID */
	public static String clientid;

	/**
	 * Watches the push ID file; it is started in onCreate and stopped in onDestroy, so it lives
	 * exactly as long as the service.
	 */
	MYGMPushIdFileListener mIdFileListener;

	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, MYGMPushService.class).setAction(ACTION_START));
	}

	/** 立即读取新的推送 ID 并马上取一次消息 */
	public static void actionQuickReStart(Context ctx) {
		ctx.startService(new Intent(ctx, MYGMPushService.class).setAction(ACTION_QUICK_RESTART));
	}

	public static void actionReceiverStart(Context ctx, int msg) {
		Intent intent = new Intent(ctx, MYGMPushService.class).setAction(ACTION_RECEIVER_START);
		intent.putExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ALARM_MSG, msg);
		ctx.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mIdFileListener = new MYGMPushIdFileListener();
		mIdFileListener.startWatching();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a sticky service with a null intent, and that case is treated as a
		// plain start, so the getIntExtra call below never sees null.
		String action = intent == null ? ACTION_START : intent.getAction();
		LogDebugger.println("MYGMPushService " + action);
		// Reread on every start, so an ID written by another app or by a new fetch takes effect at
		// the next start; a missing file gives "", which getMessage treats as no ID.
		clientid = FileUtil.readFile(Config.FILE_PUSH_ID.getAbsolutePath());
		if (ACTION_RECEIVER_START.equals(action)) {
			// Any other alarm message, including the default 0, does nothing, and no alarm is set
			// on this path, so the repeating one stays in place.
			if (intent.getIntExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ALARM_MSG, 0) == ALARM_MSG_GET_MESSAGE) {
				getMessage();
			}
		} else {
			// A quick restart makes the first fetch due at once; a plain start waits a full
			// interval of 600000 ms.
			setAlarm(ACTION_QUICK_RESTART.equals(action) ? 0 : ALARM_INTERVAL);
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is where
		// the null intent above comes from.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mIdFileListener.stopWatching();
		super.onDestroy();
	}

	private void setAlarm(long firstDelay) {
		Intent intent = new Intent(MYGMPushConfig.PUSH_ACTION_ALARM);
		intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, getPackageName());
		intent.putExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ALARM_MSG, ALARM_MSG_GET_MESSAGE);
		// Request code 0 and the same action make every call produce an equal PendingIntent, so
		// setRepeating replaces the earlier alarm instead of adding a second one;
		// FLAG_UPDATE_CURRENT refreshes the extras.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; the first trigger is now plus firstDelay, then every
		// ALARM_INTERVAL after that.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstDelay, ALARM_INTERVAL, pi);
	}

	/** 取 clientid 的推送消息，每条发给消息所属的应用去显示 */
	private void getMessage() {
		// Without an ID there is nothing to ask for; the next alarm tries again.
		if (StringUtils.isNull(clientid))
			return;
		// Only onSuccess is overridden, so a failed request is dropped until the next alarm; the
		// callback runs on the main thread.
		GLRequestExecutor.doAsync(new GLRequest(RequestConstant.getMessageUrl(clientid)) {
			@Override
			protected void onSuccess(Map<?, ?> map) {
				Object data = map.get("data");
				// A response whose data member is not an array is ignored.
				if (!(data instanceof JSONArray))
					return;
				JSONArray messages = (JSONArray) data;
				for (int i = 0; i < messages.length(); i++) {
					JSONObject m = messages.optJSONObject(i);
					MessageModel model = new MessageModel(m.optString("messageid"), m.optString("_t"), m.optString("_c"),
							m.optString("_p"), m.optString("_tp"), m.optString("ext"), m.optString("_tid"));
					Intent intent = new Intent(MYGMPushConfig.PUSH_ACTION_SHOW_NOTIFICATION);
					intent.putExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE, model);
					// The target is the package named in the message rather than this one, so
					// receivers can tell which app the message is for.
					intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, model.get_p());
					BroadcastUtil.sendBroadcast(MYGMPushService.this, intent);
				}
			}
		});
	}

	/** 显示一条推送消息。同一条消息再次到来时替换原通知，通知上的数字为到来的次数 */
	public static void showPushMessage(Context ctx, MessageModel model) {
		// Messages with equal save keys share one notification ID and one count, so a repeat
		// replaces the earlier notification.
		String key = model.getSaveKey();
		int nid = MYGMPushFileUtil.getPushMsgNId(ctx, key);
		// Storing the ID back keeps it fixed for this key on later calls.
		MYGMPushFileUtil.setPushMsgNId(ctx, key, nid);
		// Example: the first arrival reads 0 and stores 1, the second stores 2, and that count
		// becomes the notification number.
		int count = MYGMPushFileUtil.getPushMsgCount(ctx, key) + 1;
		MYGMPushFileUtil.setPushMsgCount(ctx, key, count);
		if (MYGMPushConfig.PUSH_MSG_TYPE_RTF.equals(model.get_tp())) {
			// The page is saved under this package only, so a newer rich-text message overwrites
			// the page of an older one.
			MYGMPushFileUtil.saveRtfFile(ctx.getPackageName(), model.getExt());
		}

		// Auto cancel removes the notification on tap; a tap sends the do-command broadcast and a
		// dismissal sends the clear broadcast, both carrying the message.
		Notification notification = new Notification.Builder(ctx)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(model.get_t())
				.setContentText(model.get_c())
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(messageIntent(ctx, MYGMPushConfig.PUSH_ACTION_DO_COMMAND, nid, model))
				.setDeleteIntent(messageIntent(ctx, MYGMPushConfig.PUSH_ACTION_CLEAR, nid, model))
				.build();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing nid makes the system replace any notification already shown under that ID.
		nm.notify(nid, notification);
	}

	private static PendingIntent messageIntent(Context ctx, String action, int nid, MessageModel model) {
		Intent intent = new Intent(action);
		intent.putExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE, model);
		// The target here is this app's package, the app that posted the notification.
		intent.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, ctx.getPackageName());
		// Using nid as the request code keeps the PendingIntents of different messages apart; the
		// two of one message still differ by action, and FLAG_UPDATE_CURRENT refreshes the carried
		// model on a repeat.
		return PendingIntent.getBroadcast(ctx, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
