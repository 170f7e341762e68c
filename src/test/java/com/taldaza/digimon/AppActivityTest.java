/*
 * Robolectric tests that drive AppActivity through its static methods and fields. The Matrix stub
 * records the last SDK intent and callback, and a test plays the person at that screen by calling
 * Matrix.lastCallback.onFinished with a JSON answer. A local UserLookupServer stands in for the
 * user lookup, and setUp points AppActivity.userInfoUrl at it. Because the lookup after sign-in
 * runs on its own thread, answerLogin waits for new threads and then idles the main looper before
 * the assertions read toasts or static state.
 */
package com.taldaza.digimon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.taldaza.digimon.qihoo.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import userlookup.UserLookupServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private UserLookupServer users;
	/**
	 * Set by the default uncaught-exception handler in answerLogin; JUnit creates a fresh test
	 * instance for each test, so it starts null in each one.
	 */
	private Throwable uncaught;

	@Before
	public void setUp() throws Exception {
		// These static fields outlive a single test in the same JVM, so clearing them keeps an
		// earlier test's sign-in or SDK intent from leaking into the next one.
		AppActivity.mAccessToken = null;
		AppActivity.mQihooUserInfo = null;
		Matrix.lastIntent = null;
		users = new UserLookupServer();
		// Each test gets its own server on a free port, so the lookup URL is set again for every
		// test.
		AppActivity.userInfoUrl = users.url();
	}

	@After
	public void tearDown() {
		users.stop();
	}

	// The README's start command: AppActivity launched from the manifest's launcher intent, as a device does.
	@Test
	public void starts() {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent is resolved from the manifest's launcher entry, so the assertion
		// checks that the manifest names AppActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertSame(activity, AppActivity.mContext);
	}

	@Test
	public void networkDialogShowsUnlessWifiIsConnected() {
		// A connected mobile network still counts as no network here; only a Wi-Fi connection
		// skips the dialog.
		launch(ConnectivityManager.TYPE_MOBILE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
		assertEquals("设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// The reset clears the dialog from the first launch, so the assertNull below sees only
		// what the Wi-Fi launch shows.
		ShadowAlertDialog.reset();
		assertFalse(launch(ConnectivityManager.TYPE_WIFI).isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deviceFacts() throws Exception {
		AppActivity activity = launch(ConnectivityManager.TYPE_WIFI);
		String ip = AppActivity.getLocalIpAddress();
		assertNotNull(ip);
		InetAddress address = InetAddress.getByName(ip);
		assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
		// The address must belong to a real interface of the machine running the test, not only
		// parse as a non-loopback IPv4 address.
		assertNotNull(NetworkInterface.getByInetAddress(address));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		// The MAC is read from the WifiManager's connection info, so the test installs connection
		// info with a known MAC through the shadow.
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("02:11:22:33:44:55", AppActivity.getMacAddress());

		ShadowBuild.setModel("DG-1");
		assertEquals("DG-1", AppActivity.getTelModel());
	}

	@Test
	public void channelIdPacksTheChildIntoTheHigh16Bits() {
		AppActivity activity = launch(ConnectivityManager.TYPE_WIFI);
		// The manifest gives CHANNEL_CODE 11, so the child is MainChannel 2 + SubChannel 5.
		assertEquals(11 | (7 << 16), AppActivity.getPackageChannelID());

		// The meta-data is edited in place without relaunching, and the next call is expected to
		// read the new value: 9 | (3 << 16) = 196617, where the first assertion expected 11 | (7
		// << 16) = 458763.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putInt("CHANNEL_CODE", 9);
		assertEquals(9 | (3 << 16), AppActivity.getPackageChannelID());
	}

	@Test
	public void loginLooksUpTheUserAndNotifiesTheGame() throws Exception {
		launch(ConnectivityManager.TYPE_WIFI);
		signIn();
		// These values come from the lookup server's answer for token T1, which signIn registered.
		assertEquals("1001", AppActivity.mQihooUserInfo.getId());
		assertEquals("勇者", AppActivity.mQihooUserInfo.getName());
		assertEquals("T1", AppActivity.mAccessToken);
	}

	@Test
	public void loginErrorsKeepNoUser() throws Exception {
		launch(ConnectivityManager.TYPE_WIFI);
		users.register("T1", "1001", "勇者", "http://127.0.0.1/a.png");
		// LianYunLogin is called only once; each answerLogin below reuses the same login callback,
		// since nothing else calls Matrix in between.
		AppActivity.LianYunLogin();
		String noErrno = "{\"data\":{\"access_token\":\"T1\"}}";
		answerLogin(noErrno);
		assertEquals(noErrno, ShadowToast.getTextOfLatestToast());
		assertNull(AppActivity.mAccessToken);

		// errno 0 with no access_token in the data gives a fixed failure toast instead of the raw
		// answer.
		answerLogin("{\"errno\":0,\"data\":{}}");
		assertEquals("get access_token failed!", ShadowToast.getTextOfLatestToast());

		// The server answers 404 for a token that was never registered, so no user is stored.
		answerLogin("{\"errno\":0,\"data\":{\"access_token\":\"unknown\"}}");
		assertEquals("获取用户信息失败", ShadowToast.getTextOfLatestToast());
		assertNull(AppActivity.mQihooUserInfo);
	}

	@Test
	public void payOpensThePayScreenAndShowsTheUnpaidAnswer() throws Exception {
		launch(ConnectivityManager.TYPE_WIFI);
		// Before a sign-in there is no one to charge: pay opens nothing and does not crash.
		AppActivity.pay("6", "30", "勇者", "r1", "s1", "一区", "p1", "trade0", "item1", "宝石", "");
		// setUp cleared lastIntent, so null here means that pay never reached Matrix.
		assertNull(Matrix.lastIntent);
		signIn();
		AppActivity.pay("6", "30", "勇者", "r1", "s1", "一区", "p1", "trade1", "item1", "宝石", "");
		Bundle extras = Matrix.lastIntent.getExtras();
		// 1025 is the pay screen's function code; the Matrix stub answers it at once with
		// error_code -1 and the message asserted at the end.
		assertEquals(1025, extras.getInt("function_code"));
		// The first argument, 6, is sent as the amount 600, which is 6 × 100.
		assertEquals("600", extras.getString("amount"));
		assertEquals("item1", extras.getString("product_id"));
		assertEquals("宝石", extras.getString("product_name"));
		assertEquals("trade1", extras.getString("app_order_id"));
		// Joins the 4th, 5th, 7th, 9th, 1st and 8th pay arguments with commas, in that order; here
		// the amount stays 6, unscaled.
		assertEquals("r1,s1,p1,item1,6,trade1", extras.getString("app_ext_1"));
		// The notify URI is not taken from any pay argument.
		assertEquals("http://203.0.113.14/DigimonSLG/Notify_qihoo", extras.getString("notify_uri"));
		assertEquals("1001", extras.getString("qihoo_user_id"));
		assertEquals("勇者", extras.getString("app_user_name"));
		assertEquals("未支付：计费服务为替身，不收款", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payCallbackShowsItsErrors() {
		AppActivity activity = launch(ConnectivityManager.TYPE_WIFI);
		// The callback is called directly, without a pay screen; each known error_code maps to its
		// own string resource, and text that is not JSON maps to data_format_error.
		AppActivity.mPayCallback.onFinished("{\"error_code\":4009911}");
		assertEquals(activity.getString(R.string.qt_invalid), ShadowToast.getTextOfLatestToast());
		AppActivity.mPayCallback.onFinished("{\"error_code\":4010201}");
		assertEquals(activity.getString(R.string.access_token_invalid), ShadowToast.getTextOfLatestToast());
		AppActivity.mPayCallback.onFinished("not json");
		assertEquals(activity.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutOpensTheQuitScreenAndWhichZeroKeepsRunning() throws Exception {
		AppActivity activity = launch(ConnectivityManager.TYPE_WIFI);
		AppActivity.LianYunLogout();
		// The logout intent does not reach Matrix at once, so this polls for at most 250 × 20 ms =
		// 5 s, idling the main looper on each pass.
		for (int i = 0; i < 250 && Matrix.lastIntent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2050, Matrix.lastIntent.getIntExtra("function_code", 0));
		assertFalse(Matrix.lastIntent.getBooleanExtra("screen_orientation", true));
		// An answer with which 0 is expected to leave the game running, so the activity must not
		// be finishing.
		Matrix.lastCallback.onFinished("{\"which\":0}");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitDialogCancelDismisses() {
		launch(ConnectivityManager.TYPE_WIFI);
		AppActivity.dialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage());
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal queued by the click run before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void roleReportLogsEachField() {
		// Called without launching an activity, so the role report needs no AppActivity instance.
		AppActivity.statisticUserInfo("30", "勇者", "r1", "s1", "一区", "x");
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Digimon")) {
			logged.add(item.msg);
		}
		// One log entry per field under the tag Digimon, in argument order, each formatted as
		// name=value.
		assertEquals(List.of("roleLevel=30", "roleName=勇者", "roleID=r1", "serverID=s1", "serverName=一区", "extra=x"), logged);
	}

	// Launches AppActivity with the given network type active.
	private AppActivity launch(int networkType) {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		// controller.get() returns the activity before onCreate runs, so the active network can be
		// set before setup runs the lifecycle and the network check reads it.
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		return controller.setup().get();
	}

	private void signIn() throws Exception {
		users.register("T1", "1001", "勇者", "http://127.0.0.1/a.png");
		AppActivity.LianYunLogin();
		// 257 is the login screen's function code.
		assertEquals(257, Matrix.lastIntent.getIntExtra("function_code", 0));
		answerLogin("{\"errno\":0,\"data\":{\"access_token\":\"T1\"}}");
	}

	// Answers the SDK's login screen, then waits for the user lookup thread that the answer may start;
	// an error there, such as a native call that does not link, fails the test.
	private void answerLogin(String data) throws InterruptedException {
		// This snapshot lets the loop below join only the threads that the callback starts.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// An exception on a background thread would not fail the test by itself, so it is captured
		// here and rethrown after the threads end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
		Matrix.lastCallback.onFinished(data);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// Waits at most 5 s for each new thread; a thread still running after that does
				// not fail the test here.
				thread.join(5000);
			}
		}
		// Runs work posted to the main thread, such as toasts, so the caller's assertions can see
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		if (uncaught != null) {
			throw new AssertionError(uncaught);
		}
	}
}
