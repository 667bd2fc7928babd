package com.nornetia.gameplus.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornetia.gameplus.api.callback.GLPushIdUpdateCB;
import com.nornetia.mypush.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's "Start": the SDK in its host (Robolectric) as a device and the game run it, against the push server
 * that -Dmypush.server names. Not part of the plain test run; start it with -Dtest=PushExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	private Application app;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the device: its ANDROID_ID, its storage, and one other app with a launcher activity
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		Config.FILE_PUSH_ID.getParentFile().mkdirs();
		ComponentName otherApp = new ComponentName("com.example.othergame", "com.example.othergame.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(otherApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(otherApp, launcher);

		// the game
		MYGMPushConfig.setLogEnabled(true);
		final String[] answer = new String[1];
		MYGMPushConfig.initPushId(app, false, new GLPushIdUpdateCB() {
			public void onHasUpdate(String pushId) {
				answer[0] = "push id (new): " + pushId;
			}

			public void onNoUpdate(String pushId) {
				answer[0] = "push id (stored): " + pushId;
			}

			public void onError(String msg) {
				answer[0] = "push id error: " + msg;
			}
		});
		for (int i = 0; i < 1000 && answer[0] == null; i++) {
			letTimePass();
		}
		say(answer[0]);
		MYGMPushConfig.startPushService(app);

		// time passes; the device starts what was asked for, then the service's alarm goes off
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		startServices();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		if (alarm != null) {
			alarm.operation.send();
			ShadowLooper.idleMainLooper();
			startServices();
			for (int i = 0; i < 100; i++) {
				letTimePass();
			}
		}

		// a person taps each notification shown
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = nm.getActiveNotifications();
		say(shown.length + " notification(s)");
		for (StatusBarNotification sbn : shown) {
			Notification n = sbn.getNotification();
			say("notification " + sbn.getId() + ": \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" \""
					+ n.extras.getString(Notification.EXTRA_TEXT) + "\" number " + n.number);
			n.contentIntent.send();
			ShadowLooper.idleMainLooper();
			say("  tap: " + opened(shadowOf(app).getNextStartedActivity()));
		}
	}

	private String opened(Intent i) {
		if (i == null)
			return "nothing opened";
		if (Intent.ACTION_VIEW.equals(i.getAction()))
			return "opened the address " + i.getDataString();
		if (MYGMPushActivity.class.getName().equals(i.getComponent().getClassName())) {
			MYGMPushActivity page = Robolectric.buildActivity(MYGMPushActivity.class, i).setup().get();
			ScrollView scroll = (ScrollView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			return "opened the page \"" + page.getTitle() + "\": " + ((TextView) scroll.getChildAt(0)).getText();
		}
		return "launched the app " + i.getComponent().getPackageName();
	}

	private void startServices() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(MYGMPushService.class, started).create().startCommand(0, 1);
		}
	}

	private static void letTimePass() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		Thread.sleep(20);
	}

	private static void say(String line) {
		System.out.println("==> " + line);
	}
}
