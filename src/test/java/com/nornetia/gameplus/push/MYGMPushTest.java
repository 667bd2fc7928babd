/*
 * Robolectric tests that drive the push SDK through its broadcasts, service and files against a
 * stub HTTP server started once for the class. The server's address goes into the mypush.server
 * property, so every URL RequestConstant builds reaches the stub. Each test starts with an empty
 * SDK folder and no clientid. Requests run on their own threads, so waitFor keeps idling the main
 * looper until the posted results arrive. Started services are only recorded, so runStartedService
 * builds and runs each one, and recorded broadcasts show what was sent to which package.
 */
package com.nornetia.gameplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.FileObserver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornetia.gameplus.api.callback.GLPushIdUpdateCB;
import com.nornetia.gameplus.model.MessageModel;
import com.nornetia.mypush.config.Assembly;
import com.nornetia.mypush.config.Config;
import com.nornetia.mypush.network.RequestConstant;
import com.nornetia.mypush.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MYGMPushTest {

	/**
	 * Shared by all tests; it is started before the first test and stopped after the last.
	 */
	private static HttpServer server;
	private static String base;

	private Application app;
	private String pkg;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and the real port is read back from the bound
		// address.
		server = PushServer.start(0);
		base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty(RequestConstant.SERVER_PROPERTY, base);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		// Clearing the property sends later code back to the localhost default.
		System.clearProperty(RequestConstant.SERVER_PROPERTY);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		// no id for a listener left by an earlier test to write back when the folder goes
		MYGMPushService.clientid = null;
		// the SDK's folder on external storage, empty (Robolectric's FileObserver needs the folder)
		File dir = Config.FILE_PUSH_ID.getParentFile();
		// Removing the whole folder clears the push ID, the per-message counts and the saved page
		// left by an earlier test.
		delete(dir);
		dir.mkdirs();
		// The log test turns logging on, and every other test expects it off.
		Assembly.showDebugLog = false;
	}

	// ---------------------------------------------------------------- helpers

	private static void delete(File f) {
		// listFiles returns null for a plain file, which ends the recursion; children go first
		// because a folder must be empty before it can be deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static String http(String method, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		// Any status other than 200 fails the test here rather than later.
		int code = conn.getResponseCode();
		assertEquals(200, code);
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** The id the stub hands out for a device key. */
	private static String serverId(String key) throws Exception {
		// The tests rely on the stub returning the same id for the same key, so this matches the
		// id the SDK fetched for that device.
		return new org.json.JSONObject(http("GET", "/pushid?imei=" + key)).getString("data");
	}

	private static void queue(String id, String title, String content, String target, String type, String ext) throws Exception {
		// Values are not URL-encoded, so they must already be plain query text; _tid is always 7.
		http("POST", "/message?pushid=" + id + "&_t=" + title + "&_c=" + content + "&_p=" + target + "&_tp=" + type + "&ext=" + ext + "&_tid=7");
	}

	/** Lets the main looper run until the condition holds (work done on a request thread). */
	private interface Condition {
		boolean holds();
	}

	private static void waitFor(Condition c) throws Exception {
		// Gives up after 500 rounds of 10 ms, about five seconds.
		for (int i = 0; i < 500 && !c.holds(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// A last idle runs anything posted after the final check, and the assert then reports a
		// timeout.
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", c.holds());
	}

	private static class RecordingCB implements GLPushIdUpdateCB {
		/**
		 * Each field stays null until its callback fires, and answered holds once any one is set.
		 */
		String hasUpdate, noUpdate, error;

		public void onHasUpdate(String pushId) {
			hasUpdate = pushId;
		}

		public void onNoUpdate(String pushId) {
			noUpdate = pushId;
		}

		public void onError(String msg) {
			error = msg;
		}

		Condition answered() {
			return new Condition() {
				public boolean holds() {
					return hasUpdate != null || noUpdate != null || error != null;
				}
			};
		}
	}

	private void setDevice(String imei, String androidId) {
		// The shadow device ID and the ANDROID_ID setting supply the two parts of the server key.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	private void broadcast(String action, String target) {
		app.sendBroadcast(new Intent(action).putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, target));
		// Idling the main looper delivers the broadcast to the registered receivers.
		ShadowLooper.idleMainLooper();
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// The recorded list holds every broadcast the app has sent since the test began, in order.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction()))
				found.add(i);
		}
		return found;
	}

	/** Does the host's part of a startService: runs the service with that intent. */
	private MYGMPushService runStartedService() {
		// Consumes the recorded start, so successive calls handle successive starts.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service was started", started);
		assertEquals(MYGMPushService.class.getName(), started.getComponent().getClassName());
		// create runs onCreate, which starts the file listener, and startCommand then runs
		// onStartCommand with the recorded intent.
		return Robolectric.buildService(MYGMPushService.class, started).create().startCommand(0, 1).get();
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification showMessage(MessageModel m) {
		// Goes through the same broadcast a fetched message takes, aimed at this package.
		app.sendBroadcast(new Intent(MYGMPushConfig.PUSH_ACTION_SHOW_NOTIFICATION)
				.putExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE, m).putExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE, pkg));
		ShadowLooper.idleMainLooper();
		// Finds the notification by the ID stored for the message's save key.
		return shadowOf(nm()).getNotification(MYGMPushFileUtil.getPushMsgNId(app, m.getSaveKey()));
	}

	private static void send(android.app.PendingIntent pi) throws Exception {
		pi.send();
		// The broadcast behind the PendingIntent is handled only once the looper idles.
		ShadowLooper.idleMainLooper();
	}

	private void setRunningPushService(String packageName) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(packageName, MYGMPushService.class.getName());
		// Replaces the list of running services with this one entry.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	// ---------------------------------------------------------------- tests

	@Test
	public void getPushIdAsksServerWithDeviceKeyStoresAndBroadcasts() throws Exception {
		setDevice("imei1", "android1");
		RecordingCB cb = new RecordingCB();
		// No ID is stored yet, so the call returns "" and the answer arrives later from the
		// server.
		assertEquals("", MYGMPushConfig.initPushId(app, false, cb));
		waitFor(cb.answered());

		// The key is the IMEI followed by the ANDROID_ID.
		String id = serverId("imei1android1");
		assertEquals(id, cb.hasUpdate);
		assertEquals(id, FileUtil.readFile(Config.FILE_PUSH_ID.getAbsolutePath()));
		// The success broadcast names this package and carries the new ID.
		Intent success = broadcasts(MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS).get(0);
		assertEquals(pkg, success.getStringExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE));
		assertEquals(id, success.getStringExtra(MYGMPushConfig.PUSH_EXTRA_NAME_ID));

		RecordingCB again = new RecordingCB();
		// With the file present, the stored ID is returned directly and onNoUpdate has already
		// fired when the call returns.
		assertEquals(id, MYGMPushConfig.initPushId(app, false, again));
		assertEquals(id, again.noUpdate);
		assertNull(again.hasUpdate);
	}

	@Test
	public void forcedPushIdReplacesTheStoredOne() throws Exception {
		setDevice("imei2", "android2");
		FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), "old");
		RecordingCB cb = new RecordingCB();
		// Passing true asks the server even though "old" is stored, and the answer replaces it.
		MYGMPushConfig.initPushId(app, true, cb);
		waitFor(cb.answered());

		assertEquals(serverId("imei2android2"), cb.hasUpdate);
		assertEquals(cb.hasUpdate, MYGMPushConfig.getPushId(app));
	}

	@Test
	public void getPushIdReadsTheStoredId() {
		FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), "stored");
		assertEquals("stored", MYGMPushConfig.getPushId(app));
	}

	@Test
	public void pushIdErrors_refusalAndNullContextGoToOnError() throws Exception {
		setDevice(null, null); // no key: the server refuses
		RecordingCB cb = new RecordingCB();
		MYGMPushConfig.initPushId(app, false, cb);
		waitFor(cb.answered());
		// The failure reaches onError as the text "onFailure"; nothing is stored and no success
		// broadcast goes out.
		assertEquals("onFailure", cb.error);
		assertEquals("", MYGMPushConfig.getPushId(app));
		assertTrue(broadcasts(MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS).isEmpty());

		RecordingCB nullCtx = new RecordingCB();
		MYGMPushConfig.initPushId(null, true, nullCtx);
		// A null context is reported before the call returns, with no request made.
		assertEquals("Context == null", nullCtx.error);
	}

	@Test
	public void startPushServiceStartsTheServiceOneToThreeSecondsLater() {
		MYGMPushConfig.startPushService(app);
		// The PREPARE broadcast goes out at once, but the service start waits: nothing has started
		// by 999 ms, and START has gone out by 3000 ms in all.
		ShadowLooper.idleMainLooper();
		assertEquals(1, broadcasts(MYGMPushConfig.PUSH_ACTION_PREPARE).size());
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedService());

		ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
		assertEquals(1, broadcasts(MYGMPushConfig.PUSH_ACTION_START).size());
		// The recorded START must have led to a start of MYGMPushService.
		runStartedService();
	}

	@Test
	public void anotherAppsRunningPushServiceMeansNoStart() {
		// START is ignored while another package's push service runs; with this package's own
		// service running, it still starts the service.
		setRunningPushService("com.other.game");
		broadcast(MYGMPushConfig.PUSH_ACTION_START, pkg);
		assertNull(shadowOf(app).getNextStartedService());

		setRunningPushService(pkg);
		broadcast(MYGMPushConfig.PUSH_ACTION_START, pkg);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootPreparesThreeToTwentyThreeSecondsLater() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Nothing is prepared 2999 ms after boot, but by 23000 ms in all PREPARE has gone out for
		// this package.
		ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
		assertTrue(broadcasts(MYGMPushConfig.PUSH_ACTION_PREPARE).isEmpty());
		ShadowLooper.idleMainLooper(20001, TimeUnit.MILLISECONDS);
		assertEquals(pkg, broadcasts(MYGMPushConfig.PUSH_ACTION_PREPARE).get(0).getStringExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE));
		// Three more seconds let the delayed service start through.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		runStartedService();
	}

	@Test
	public void quickRestartTakesUpTheNewIdAtOnce() {
		FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), "newId");
		// The new-ID broadcast is expected to quick-restart the service, which then rereads the
		// file.
		broadcast(MYGMPushConfig.PUSH_ACTION_GET_PUSHID_SUCCESS, pkg);
		long now = System.currentTimeMillis();
		runStartedService();

		assertEquals("newId", MYGMPushService.clientid);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm is due within a second of now rather than ten minutes later, matching the zero
		// first delay of a quick restart.
		assertTrue(shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() <= now + 1000);
	}

	@Test
	public void alarmFetchesMessagesAndSendsEachToItsApp() throws Exception {
		String id = serverId("alarm");
		FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), id);
		MYGMPushService.actionStart(app);
		// A plain start reads the ID and sets the repeating alarm whose PendingIntent is fired
		// below.
		runStartedService();
		assertEquals(id, MYGMPushService.clientid);

		queue(id, "Mine", "forUs", pkg, "1", "http://example.com");
		// One message is for this app and one for another package.
		queue(id, "Theirs", "forOther", "com.other.game", "1", "x");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm broadcast starts the service with the alarm message, and the fetch then
		// runs on a request thread.
		send(shadowOf(am).getNextScheduledAlarm().operation);
		runStartedService();
		waitFor(new Condition() {
			public boolean holds() {
				return broadcasts(MYGMPushConfig.PUSH_ACTION_SHOW_NOTIFICATION).size() == 2;
			}
		});

		List<Intent> shown = broadcasts(MYGMPushConfig.PUSH_ACTION_SHOW_NOTIFICATION);
		MessageModel mine = (MessageModel) shown.get(0).getSerializableExtra(MYGMPushConfig.PUSH_EXTRA_MESSAGE);
		assertEquals("Mine", mine.get_t());
		assertEquals(pkg, shown.get(0).getStringExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE));
		// Both messages are broadcast, each naming its own target package.
		assertEquals("com.other.game", shown.get(1).getStringExtra(MYGMPushConfig.PUSH_TARGET_PACKAGE));
		// only the message for this package became a notification
		List<Notification> notes = shadowOf(nm()).getAllNotifications();
		assertEquals(1, notes.size());
		assertEquals("Mine", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void showMessageCountsRepeatsUnderOneNotification() {
		MessageModel m = new MessageModel("1", "Title", "Text", pkg, "1", "http://example.com", "7");
		Notification first = showMessage(m);
		assertEquals("Title", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", first.extras.getString(Notification.EXTRA_TEXT));
		// The first arrival is numbered 1; the same message again is numbered 2 and still takes up
		// one notification.
		assertEquals(1, first.number);

		Notification second = showMessage(m);
		assertEquals(2, second.number);
		assertEquals(1, shadowOf(nm()).size());

		// A different message has its own save key, so it gets a second notification, and its ext
		// is saved as this package's page.
		MessageModel rtf = new MessageModel("2", "Page", "Read", pkg, "4", "<b>page</b>", "7");
		showMessage(rtf);
		assertEquals(2, shadowOf(nm()).size());
		assertEquals("<b>page</b>", MYGMPushFileUtil.readRtfFile(pkg));
	}

	@Test
	public void tapOpensWhatTheTypeSays() throws Exception {
		// only this app (and the system's boot broadcast) reaches the receiver, not another app's do-command
		assertFalse(app.getPackageManager().getReceiverInfo(new ComponentName(app, MYGMPushReceiver.class), 0).exported);
		// A tap on this message is expected to open its ext URL and reset its count to 0.
		MessageModel url = new MessageModel("1", "Url", "c", pkg, "1", "http://example.com/a", "7");
		send(showMessage(url).contentIntent);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
		assertEquals(0, MYGMPushFileUtil.getPushMsgCount(app, url.getSaveKey()));

		ComponentName launcher = new ComponentName("com.other.game", "com.other.game.Main");
		// The other game needs a launcher activity before a tap can start it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// This message names com.other.game in ext, and a tap starts that game's launcher.
		send(showMessage(new MessageModel("2", "Game", "c", pkg, "2", "com.other.game", "7")).contentIntent);
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

		MessageModel rtf = new MessageModel("3", "Page", "c", pkg, "4", "page", "7");
		// A tap on the rich-text message opens MYGMPushActivity and, unlike the URL message,
		// leaves its count at 1.
		send(showMessage(rtf).contentIntent);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(MYGMPushActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(1, MYGMPushFileUtil.getPushMsgCount(app, rtf.getSaveKey()));
	}

	@Test
	public void richTextScreenShowsTitleAndStoredPage() throws Exception {
		send(showMessage(new MessageModel("3", "Page title", "c", pkg, "4", "Hello <b>page</b>", "7")).contentIntent);
		MYGMPushActivity activity = Robolectric.buildActivity(MYGMPushActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Page title", activity.getTitle().toString());
		// The scroll view is the only child of the content frame, and its TextView shows the page
		// with the tags removed.
		ScrollView scroll = (ScrollView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Hello page", ((TextView) scroll.getChildAt(0)).getText().toString());
	}

	@Test
	public void dismissResetsCountAndEmptiesTheRtfPage() throws Exception {
		MessageModel url = new MessageModel("1", "Url", "c", pkg, "1", "http://example.com", "7");
		// Dismissing after two arrivals resets the count to 0; for the rich-text message it also
		// empties the saved page.
		showMessage(url);
		send(showMessage(url).deleteIntent);
		assertEquals(0, MYGMPushFileUtil.getPushMsgCount(app, url.getSaveKey()));

		MessageModel rtf = new MessageModel("2", "Page", "c", pkg, "4", "page", "7");
		send(showMessage(rtf).deleteIntent);
		assertEquals(0, MYGMPushFileUtil.getPushMsgCount(app, rtf.getSaveKey()));
		assertEquals("", MYGMPushFileUtil.readRtfFile(pkg));
	}

	@Test
	public void deletedPushIdFileIsWrittenAgain() {
		FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), "keep");
		MYGMPushService.actionStart(app);
		MYGMPushService service = runStartedService();
		Config.FILE_PUSH_ID.delete();
		// The delete event is delivered by calling onEvent directly, and the listener then writes
		// back the ID the service had read.
		service.mIdFileListener.onEvent(FileObserver.DELETE_SELF, Config.FILE_PUSH_ID.getAbsolutePath());
		assertEquals("keep", MYGMPushConfig.getPushId(app));
	}

	@Test
	public void logSwitchPackageCheckAndServiceState() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped so the printed log can be counted, and the finally block restores
		// it even if a call throws.
		System.setOut(new PrintStream(captured));
		try {
			MYGMPushConfig.getPushId(app);
			MYGMPushConfig.setLogEnabled(true);
			MYGMPushConfig.getPushId(app);
		} finally {
			System.setOut(out);
		}
		// only the call after the switch prints (a watcher thread of an earlier test may print too)
		assertEquals(1, captured.toString().split("GamePlus.getPushId\\(\\)", -1).length - 1);

		// isSamePackageName is true only for this app's package, and false for null.
		assertTrue(MYGMPushConfig.isSamePackageName(app, pkg));
		assertFalse(MYGMPushConfig.isSamePackageName(app, "com.other.game"));
		assertFalse(MYGMPushConfig.isSamePackageName(app, null));

		String cls = MYGMPushService.class.getName();
		// No running service gives STOP, this package's own gives MINE, and another package's
		// gives START; the check also logs under the isServiceRunning tag.
		assertEquals(MYGMPushConfig.PUSH_SERVICE_STOP, MYGMPushConfig.checkServiceState(app, cls, pkg));
		setRunningPushService(pkg);
		assertEquals(MYGMPushConfig.PUSH_SERVICE_MINE, MYGMPushConfig.checkServiceState(app, cls, pkg));
		setRunningPushService("com.other.game");
		assertEquals(MYGMPushConfig.PUSH_SERVICE_START, MYGMPushConfig.checkServiceState(app, cls, pkg));
		assertFalse(ShadowLog.getLogsForTag("isServiceRunning").isEmpty());
	}
}
