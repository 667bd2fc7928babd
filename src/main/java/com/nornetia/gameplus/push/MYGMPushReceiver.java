/*
 * Receives push broadcasts and drives both the service start sequence and message actions.
 * BOOT_COMPLETED schedules a PREPARE broadcast 3 to 23 s later, and PREPARE schedules START 1 to 3
 * s later. START, QUICK_RESTART and GET_PUSHID_SUCCESS check the push service state and start it
 * when needed. Every action except boot is ignored unless its PUSH_TARGET_PACKAGE names this app.
 * Clear, show and command broadcasts carry a MessageModel: they reset counts, show a notification,
 * or open a URL, an app or a content page.
 */
package com.nornetia.gameplus.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nornetia.gameplus.model.MessageModel;
import com.nornetia.mypush.log.LogDebugger;
import com.nornetia.mypush.util.BroadcastUtil;
import com.nornetia.mypush.util.StringUtils;

import java.util.Random;

public class MYGMPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MYGMPushConfig.POWER_ON_ACTION.equals(intent.getAction())) {
			Random ran = new Random(System.currentTimeMillis());

			// nextInt(20000) gives 0 to 19999, so the delay is 3000 to 22999 ms.
			long delayMillis = ran.nextInt(20000) + 3000;// 毫秒
			
			Intent i = new Intent(MYGMPushConfig.PUSH_ACTION_PREPARE);
			i.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
			BroadcastUtil.sendBroadcastDelayed(context, i, delayMillis);
		} else {
			String target_package = intent.getStringExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE);
			LogDebugger.println("PushReceiver " + intent.getAction() + " target_package " + target_package);
			// Broadcasts tagged for another package, or with no tag, are only logged.
			if (MYGMPushConfig.isSamePackageName(context, target_package)) {
				if (MYGMPushConfig.PUSH_ACTION_PREPARE.equals(intent.getAction())) {
					Random ran = new Random(System.currentTimeMillis());
					// nextInt(2000) gives 0 to 1999, so the delay is 1000 to 2999 ms.
					long delayMillis = ran.nextInt(2000) + 1000;// 毫秒
					
					Intent i = new Intent(MYGMPushConfig.PUSH_ACTION_START);
					i.putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, context.getPackageName() + "");
					BroadcastUtil.sendBroadcastDelayed(context, i, delayMillis);
					LogDebugger.println("PushReceiver  delayMillis " + delayMillis);
				} else if (MYGMPushConfig.PUSH_ACTION_START.equals(intent.getAction())) {
					
					int serviceState = MYGMPushConfig.checkServiceState(context, MYGMPushService.class.getName(), context.getPackageName());
					// Both MINE (already running in this package) and STOP call actionStart. Only
					// START, meaning the class runs under another package, is left alone.
					if(serviceState == MYGMPushConfig.PUSH_SERVICE_MINE || serviceState == MYGMPushConfig.PUSH_SERVICE_STOP){
						MYGMPushService.actionStart(context);
						LogDebugger.println("PushReceiver  serviceState " + serviceState);
					}else if(serviceState == MYGMPushConfig.PUSH_SERVICE_START ){
						LogDebugger.println("PushReceiver push service is started!  serviceState " + serviceState);
						// push service is started
					}

					
				} else if (MYGMPushConfig.PUSH_ACTION_QUICK_RESTART.equals(intent.getAction()) 
						|| MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS.equals(intent.getAction())   ) {
					int serviceState = MYGMPushConfig.checkServiceState(context, MYGMPushService.class.getName(), context.getPackageName());
					if(serviceState == MYGMPushConfig.PUSH_SERVICE_MINE || serviceState == MYGMPushConfig.PUSH_SERVICE_STOP){
						MYGMPushService.actionQuickReStart(context);
						LogDebugger.println("PushReceiver  serviceState " + serviceState);
					}else if(serviceState == MYGMPushConfig.PUSH_SERVICE_START ){
						LogDebugger.println("PushReceiver push service is started!  serviceState " + serviceState);
						// push service is started
					}
					
				} else if (MYGMPushConfig.PUSH_ACTION_ALARM.equals(intent.getAction())) {
					// A missing extra is read as 0.
					int msg = intent.getIntExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ALARM_MSG, 0);
					MYGMPushService.actionReceiverStart(context, msg);
				} else if (MYGMPushConfig.PUSH_ACTION_CLEAR.equals(intent.getAction())) {
					
					MessageModel model = (MessageModel) intent.getSerializableExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE);

					if (model != null) {
						String key = model.getSaveKey();
						// Clearing an RTF message also empties the stored content page for
						// target_package; the message count is then reset for every type.
						if(MYGMPushConfig.PUSH_MSG_TYPE_RTF.equals(model.get_tp())){
							MYGMPushFileUtil.saveRtfFile(target_package, "");
						}
						
						 MYGMPushFileUtil.resetMsgCount(context, key);
					}
					
				}else if (MYGMPushConfig.PUSH_ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
					
					MessageModel model = (MessageModel) intent.getSerializableExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE);
					
					
					if (model != null) {
						MYGMPushService.showPushMessage(context, model);
					}
					
				} else if (MYGMPushConfig.PUSH_ACTION_DO_COMMAND.equals(intent.getAction())) {
					
					if (context == null) {
						System.out.println("START_GAME_ACTION _ctx == null");
					} else {
						
						MessageModel model = (MessageModel) intent.getSerializableExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE);
						if (model != null) {
							
								String key = model.getSaveKey();
								String atype = model.get_tp();
								String action = model.getExt();
								
								// The count of an RTF message is not reset here; for that type
								// only the clear action resets it.
								if(!MYGMPushConfig.PUSH_MSG_TYPE_RTF.equals(atype))
									MYGMPushFileUtil.resetMsgCount(context, key);
								
								Intent i = null;
								// Type 1 opens getExt as a URL, type 2 launches getExt as a
								// package name, and type 4 opens MYGMPushActivity with the model.
								// Any other type, or an empty ext, leaves i null, so nothing
								// starts.
								if (MYGMPushConfig.PUSH_MSG_TYPE_URL.equals(atype)) {
									if (!StringUtils.isNull(action)) {
										i = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
									}
								} else if (MYGMPushConfig.PUSH_MSG_TYPE_GAME.equals(atype)) {
									if (!StringUtils.isNull(action)) {
										try {
											// getLaunchIntentForPackage returns null when the
											// package has no launch activity, and that case falls
											// into the i == null branch.
											i = context.getPackageManager().getLaunchIntentForPackage(action);
										} catch (Exception e) {
										}
									}

								}else if(MYGMPushConfig.PUSH_MSG_TYPE_RTF.equals(atype)){
									i = new Intent(context, MYGMPushActivity.class);
									i.putExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE, model);
								}

								if (i == null) {
									System.out.println("PUSH_ACTION_DO_COMMAND i == null ");
								} else {
									try {
										// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
										// context is not an Activity.
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(i);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							
						}
					}

				}
			} else {
				LogDebugger.println("PushReceiver do nothing  _ctx " + context.getPackageName() + " target_package " + target_package);
			}
		}
	}




}
