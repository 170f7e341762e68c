/*
 * Connects the game's native code to a game-center SDK for sign-in, payment and exit. It keeps the
 * activity and the session in static fields, so the static methods that native code calls can
 * reach them. Sign-in runs doSdkLogin, whose callback pulls out an access token. A worker thread
 * then fetches the user profile over HTTP, and onGotUserInfo passes the id, name and token to
 * native code. pay copies the order into static fields, builds a pay record only when both the
 * token and the profile exist, and opens the SDK's pay screen. Logout opens the SDK's quit screen
 * after a short delay, and its result may end the process; onCreate must run first, because every
 * static method uses mContext.
 */
package com.taldaza.digimon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taldaza.digimon.payment.QihooPayInfo;
import com.taldaza.digimon.qihoo.R;
import com.taldaza.digimon.utils.ProgressUtil;
import com.taldaza.digimon.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity{

	private static String LOG = "Digimon";						                                            // tag

	/**
	 * Set in onCreate and used as the context by every static method, so none of them may run
	 * before the activity is created.
	 */
	public static Cocos2dxActivity mContext;
	/**
	 * Filled by the login callback and null or empty until a login succeeds. A pay record is built
	 * only while both this and mQihooUserInfo are set.
	 */
	protected static String mAccessToken = null;
	/**
	 * Set only by onGotUserInfo, and only when the fetched profile is non-null and valid.
	 */
	protected static QihooUserInfo mQihooUserInfo;
	/**
	 * Reused across payments: setQihooPayInfo resets and refills it, or sets it to null when the
	 * session is incomplete.
	 */
	private static QihooPayInfo payInfo = null;
	/**
	 * These order fields are copied in by pay and read by setQihooPayInfo. They keep the last
	 * order until the next pay call overwrites them.
	 */
	private static int price;
	private static String orderId;
	private static String extInfo;
	private static String goodsId;
	private static String goodsName;
	// The sign-in service's user lookup. A run points it at a server on this machine.
	static String userInfoUrl = "https://openapi.360.cn/user/me.json";

	/**
	 * Only message 30001 does anything; it opens the quit screen through exitSDK.
	 */
	private static Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 30001:
					exitSDK();
					break;
				default:
					break;

			}
		}
	};


	private static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {

			// isCancelLogin stops here unless the result carries an errno other than -1. A result
			// that is not JSON passes through, then fails the token parse and gets the
			// access_token failed toast.
			if (isCancelLogin(data)) {
				return;
			}
			Log.d(LOG, "mLoginCallback");
			// Reads data.access_token; a missing level or bad JSON gives null.
			mAccessToken = parseAccessTokenFromLoginResult(data);

			if (!TextUtils.isEmpty(mAccessToken)) {
				// The profile is fetched on a worker thread, so this callback returns at once.
				getUserInfo();
			} else {
				Toast.makeText(mContext, "get access_token failed!", Toast.LENGTH_LONG).show();
			}

		}
	};

	protected static IDispatcherCallback mPayCallback =new IDispatcherCallback()
	{
		@Override
		public void onFinished(String data)
		{
			if ((data == null) || (TextUtils.isEmpty(data))) {
				return;
			}
			JSONObject jsonRes;
			boolean isCallbackParseOk = false;
			try {
				int errorCode;
				String errorMsg;

				jsonRes = new JSONObject(data);
				// optInt gives 0 when error_code is absent, so such a result falls into the 0
				// case. It then shows error_msg, which optString turns into an empty string if
				// that field is missing too.
				errorCode = jsonRes.optInt("error_code");
				// Set only after the JSON parses. A parse failure leaves it false and shows the
				// data-format error below.
				isCallbackParseOk = true;
				switch (errorCode) {
					case -2:
					case -1:
					case 0:
					case 1:
						errorMsg = jsonRes.optString("error_msg");
						Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
						break;
					// These two codes show their own resource message and return, skipping the
					// format check.
					case 4009911:

						Toast.makeText(mContext, R.string.qt_invalid,
								Toast.LENGTH_SHORT).show();
						return;
					case 4010201:

						Toast.makeText(mContext,R.string.access_token_invalid,Toast.LENGTH_SHORT).show();
						return;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!isCallbackParseOk) {
				Toast.makeText(mContext,mContext.getString(R.string.data_format_error), Toast.LENGTH_LONG).show();
			}
		}

	};

	private static IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			JSONObject quitResult;
			try {
				quitResult = new JSONObject(data);
				// which defaults to -1 when absent. Only 0 keeps the app running; every other
				// value finishes the activity and ends the process.
				int which = quitResult.optInt("which", -1);
				switch (which) {
					case 0:
						break;
					default:{
						mContext.finish();
						System.exit(0);
					}


				}
			} catch (Exception e) {
				// A null or non-JSON result lands here, and the app keeps running.
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);												// 父类的onCreate方法

		// Stored first so that the static methods, and the native calls that reach them, have a
		// context.
		mContext = this;
		// Native code picks the axis, and either choice still follows the sensor within it.
		if (nativeIsLandScape()) {														// 横竖屏

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// The dialog does not block, so Matrix.init below runs whether or not a network is found.
		// The settings button opens the system settings, and the other button ends the process.
		if (!isNetworkConnected())
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("网络未连接,请设置网络");
			ab.setPositiveButton("设置", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});

			ab.setNegativeButton("退出", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					System.exit(0);
				}
			});
			ab.show();
		}

		Log.d("Digital", "----------oncreate----------------------1");
		// Initializes the SDK before any login, pay or quit call uses Matrix.
		Matrix.init(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.w("-----------", "----------onStart------------");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.w("-----------", "----------onResume------------");

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.w("-----------", "----------onStop------------");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		Log.w("-----------", "----------onPause------------");
	}
	
	/** 是否联网 **/
	private boolean isNetworkConnected() 
	{
        boolean hasConnectedNetwork = false;
        // Only an active Wi-Fi or Ethernet network counts; mobile data or no active network
        // returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) 
        {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            ArrayList<Integer> networkTypes = new ArrayList<Integer>();
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            try 
            {
                // Ethernet's constant is read by reflection, so a platform without the field just
                // skips it. An access failure is rethrown unchecked.
                int TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
                networkTypes.add(TYPE_ETHERNET);
            } catch (NoSuchFieldException nsfe) {
            } catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }
            if (networkInfo != null && networkTypes.contains(networkInfo.getType())) 
            {
                hasConnectedNetwork = true;
            }
        }
        return hasConnectedNetwork;
    }
	
	//获取本机IP地址
	public static String getLocalIpAddress()
	{
		Log.w(LOG, "getLocalIpAddress");
		// Relies on mContext, set in onCreate; the same holds for the two lookups below.
		return APNUtil.getHostIpAddress(mContext);
	}
	
	//获取本机MAC地址
	public static String getMacAddress()
	{
		Log.w(LOG, "getMacAddress");
		return APNUtil.getMacAddress(mContext);
	}

	//获取本机机型
	public static String getTelModel()
	{
		Log.w(LOG, "getTelModel");
		return APNUtil.getTelModel(mContext);
	}

	//获取打包的渠道id
	public static int getPackageChannelID()
	{
		Log.w(LOG, "getPackageChannelID");
		// Returned unchanged when the package's meta-data lookup fails.
		int result = 8;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			int channelId = appInfo.metaData.getInt("CHANNEL_CODE");
			Log.w(LOG,  "CHANNEL_CODE:" + channelId);

			int childId;
			// For channel 11 the child id is the sum of the MainChannel and SubChannel values,
			// each parsed as an int. Any other channel reads CHANNEL_CODE_CHILD from meta-data.
			if (channelId == 11)
			{
				int GetChanneluserId = 0;
				int iMainChannel = 0;
				int iSubChannel = 0;
				iMainChannel = Integer.parseInt(SygUtilTools.getPackageId(mContext, "MainChannel"));
				iSubChannel = Integer.parseInt(SygUtilTools.getPackageId(mContext, "SubChannel"));
				GetChanneluserId = iMainChannel + iSubChannel;
				Log.w("dota-----" , "GetChanneluserId="+GetChanneluserId);
				childId = GetChanneluserId;

			} else {

				childId = appInfo.metaData.getInt("CHANNEL_CODE_CHILD");
			}
			// 子渠道号放在高16位
			channelId |= (childId & 0xffff) << 16;
			// Channel 5 with child 3 gives 3 << 16 | 5 = 196613. A child id above 65535 loses its
			// upper bits to the mask.
			result = channelId;

			Log.w(LOG, "CHANNEL_CODE1:" + channelId);
		}

		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	//联云登录
	public static void LianYunLogin()
	{
		// The SDK's result string reaches mLoginCallback.
		doSdkLogin();
	}

	//联云登出
	public static void LianYunLogout()
	{
		Log.w(LOG, "LianYunLogout");
		// The timer waits 100 ms and then posts 30001 to handler, so exitSDK runs on the handler's
		// thread, not the timer thread. The timer is then cancelled, which ends its thread.
		final Timer timer=new Timer();
		TimerTask task=new TimerTask()
		{
			@Override
			public void run() {
				Message msg=Message.obtain();
				msg.what=30001;
				handler.sendMessage(msg);
				timer.cancel();

			}
		};
		// This call returns at once, and the quit flow starts 100 ms later.
		timer.schedule(task, 100);
	}

	//充值
	public static void pay(String itemMoney,String roleLevel,String roleName,String roleID,String serverID,String serverName,String platformID,String tradeNo,String itemID,String itemDes,String extra)
	{
		Log.w(LOG, "itemMoney="+itemMoney);
		Log.w(LOG, "roleLevel="+roleLevel);
		Log.w(LOG, "roleName="+roleName);
		Log.w(LOG, "roleID="+roleID);
		Log.w(LOG, "serverID="+serverID);
		Log.w(LOG, "serverName="+serverName);
		Log.w(LOG, "platformID="+platformID);
		Log.w(LOG, "tradeNo="+tradeNo);
		Log.w(LOG, "itemID="+itemID);
		Log.w(LOG, "itemDes="+itemDes);
		Log.w(LOG, "extra="+extra);
		// itemMoney must be an integer string, because parseInt throws otherwise.
		price = Integer.parseInt(itemMoney);
		goodsName = itemDes;
		goodsId = itemID;
		orderId = tradeNo;
		// roleID r1, serverID s2, platformID p, itemID i, itemMoney 6 and tradeNo t give
		// r1,s2,p,i,6,t.
		extInfo = roleID +"," + serverID + "," + platformID + "," + itemID + "," + itemMoney + "," + tradeNo;
		// Must run before getPayIntent, which reads the payInfo it leaves behind.
		setQihooPayInfo();
		Intent intent = getPayIntent();
		// Before a full login there is no pay intent, and nothing is opened.
		if (intent == null) {
			return;
		}
		// The same function code that getPayIntent already put in the extras.
		intent.putExtra("function_code", 1025);
	    Matrix.invokeActivity(mContext, intent, mPayCallback);

	}

	//打印用户信息
	public static void statisticUserInfo(String roleLevel,String roleName,String roleID,String serverID,String serverName,String extra)
	{
		// Only logs; nothing is stored or sent.
		Log.w(LOG, "roleLevel="+roleLevel);
		Log.w(LOG, "roleName="+roleName);
		Log.w(LOG, "roleID="+roleID);
		Log.w(LOG, "serverID="+serverID);
		Log.w(LOG, "serverName="+serverName);
		Log.w(LOG, "extra="+extra);
	}


	//调用jni 界面
	private static native boolean nativeIsLandScape();
	//调用联云登录回调 c++
	public static native void notifyLianYunLoginInfo(String username,String nick,String sessionID);

	private static native boolean nativeIsDebug();

	private static void exitSDK() {
		// Always passes false for the screen_orientation extra.
		doSdkQuit(false);
	}

	/**
	 * Confirm finishes the activity and ends the process; cancel only closes the dialog.
	 */
	protected static void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mContext.finish();
						System.exit(0);
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public static void onGotUserInfo(QihooUserInfo userInfo){
		// Runs on the getUserInfo worker thread. A null or invalid profile leaves the previous
		// session as it was and tells native code nothing.
		ProgressUtil.dismiss(null);
		if (userInfo != null && userInfo.isValid()) {
			mQihooUserInfo = userInfo;
			openLogin();
		}
	}

	private static void openLogin(){
		notifyLianYunLoginInfo(mQihooUserInfo.getId(),mQihooUserInfo.getName(),mAccessToken);
	}

	// The user lookup's failure toast, posted from the lookup thread for a non-200 reply or an error.
	private static final Runnable showUserInfoFailed = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(mContext, "获取用户信息失败", Toast.LENGTH_LONG).show();
		}
	};

	private static QihooUserInfo getQihooUserInfo() {
		QihooUserInfo qihooUserInfo = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			String url = userInfoUrl + "?access_token="
					+ mAccessToken;
			Log.d(LOG, userInfoUrl);
			HttpGet getMethod = new HttpGet(url);
			HttpResponse response = httpClient.execute(getMethod);
			// Only a 200 response is parsed. A missing id, name or avatar makes getString throw.
			// The exception is caught, the failure is shown, and null is returned.
			if (response.getStatusLine().getStatusCode() == 200) {
				Log.d("LOG",mContext.getString(R.string.app_name)+"请求服务器端成功");
				// The body is read line by line with a newline appended to each, then parsed as
				// one JSON object. The reader is closed even if reading fails.
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				try {
					while ((line = in.readLine()) != null) {
						sb.append(line + "\n");
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(sb.toString());
				String id = json.getString("id");
				String name = json.getString("name");
				String avatar = json.getString("avatar");
				// The profile is built only after all three fields are read, so a partial reply
				// gives null.
				qihooUserInfo = new QihooUserInfo();
				qihooUserInfo.setId(id);
				qihooUserInfo.setName(name);
				qihooUserInfo.setAvatar(avatar);

			}else {
				// 在后台线程中调用，Toast需在UI线程显示
				mContext.runOnUiThread(showUserInfoFailed);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mContext.runOnUiThread(showUserInfoFailed);
		}
		// Null on any failure, which onGotUserInfo ignores.
		return qihooUserInfo;
	}


	private static void getUserInfo() {

		// The HTTP call has to stay off the main thread. Its result goes straight to onGotUserInfo
		// on this worker thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				QihooUserInfo user = getQihooUserInfo();
				onGotUserInfo(user);
			}

		}).start();
	}



	protected static void doSdkLogin() {
		Intent intent = getLoginIntent();
		Matrix.execute(mContext, intent, mLoginCallback);
	}

	private static Intent getLoginIntent() {
		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtra("screen_orientation", false);
		intent.putExtra("function_code", 257);
		intent.putExtra("show_autologin_switch", false);
		intent.putExtra("autologin_noui", false);
		intent.putExtra("show_dlg_on_failed_autologin", false);
		return intent;
	}

	private static void setQihooPayInfo(){

		// An old record is reset rather than replaced. It is dropped to null below when the
		// session is incomplete, so the next call creates a fresh one.
		if (payInfo != null) {
			payInfo.reset();

		} else {
			payInfo = new QihooPayInfo();
		}
		if (mAccessToken !=null && mQihooUserInfo !=null){
			payInfo.setAccessToken(mAccessToken);
			payInfo.setQihooUserId(mQihooUserInfo.getId());
			// The whole-number price is multiplied by 100 and sent as a string, so itemMoney 6
			// gives 600.
			payInfo.setMoneyAmount(price*100+"");
			payInfo.setAppName(mContext.getString(R.string.app_name));
			payInfo.setAppUserName(mQihooUserInfo.getName());
			payInfo.setAppUserId(mQihooUserInfo.getId());
			payInfo.setProductName(goodsName);
			payInfo.setProductId(goodsId);
			payInfo.setNotifyUri("http://203.0.113.14/DigimonSLG/Notify_qihoo");
			payInfo.setExchangeRate("10");
			payInfo.setAppExt1(extInfo);
			payInfo.setAppExt2("");
			payInfo.setAppOrderId(orderId);

		} else {
			// With no token or no profile there is no pay record, so getPayIntent returns null.
			payInfo = null;
		}
	}

	protected static Intent getPayIntent() {
		// Read once so that the null check and every getter use the same record.
		QihooPayInfo pay = payInfo;
		Intent intent = null;
		if (pay == null) {
			intent = null;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", false);
			bundle.putString("qihoo_user_id", pay.getQihooUserId());
			bundle.putString("amount", pay.getMoneyAmount());
			bundle.putString("product_name", pay.getProductName());
			bundle.putString("product_id", pay.getProductId());
			bundle.putString("notify_uri", pay.getNotifyUri());
			bundle.putString("app_name", pay.getAppName());
			bundle.putString("app_user_name", pay.getAppUserName());
			bundle.putString("app_user_id", pay.getAppUserId());
			bundle.putString("app_ext_1", pay.getAppExt1());
			bundle.putString("app_ext_2", pay.getAppExt2());
			bundle.putString("app_order_id", pay.getAppOrderId());
			bundle.putInt("function_code", 1025);
			intent = new Intent(mContext, ContainerActivity.class);
			intent.putExtras(bundle);
		}
		return intent;
	}

	protected static void doSdkQuit(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);
		// The user's choice arrives in mQuitCallback.
		Matrix.invokeActivity(mContext, intent, mQuitCallback);
	}

	private static boolean isCancelLogin(String data) {
		boolean result = false;
		try {
			// optInt returns -1 when errno is missing or not a number, so such results count as
			// cancelled and their raw text is shown. Non-JSON input throws, is swallowed, and
			// counts as not cancelled.
			int errno = new JSONObject(data).optInt("errno", -1);
			if (-1 == errno) {
				Toast.makeText(mContext, data, Toast.LENGTH_LONG).show();
				result = true;
			}
		} catch (Exception e) {

		}
		return result;
	}

	private static String parseAccessTokenFromLoginResult(String loginRes) {
		String result = null;
		try {
			// A missing data object or token, or non-JSON input, is caught, and null is returned.
			result = new JSONObject(loginRes).getJSONObject("data").getString(
					"access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
