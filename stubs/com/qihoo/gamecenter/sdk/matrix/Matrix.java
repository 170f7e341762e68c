// Stand-in for the game-center SDK (sign-in and billing). It keeps the last screen asked for and its
// callback, so that a run answers as the person at that screen would. Billing always answers unpaid.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	public static Intent lastIntent;
	public static IDispatcherCallback lastCallback;

	public static void init(Activity activity) {
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		lastIntent = intent;
		lastCallback = callback;
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		execute(context, intent, callback);
		if (intent.getIntExtra("function_code", 0) == 1025) {
			callback.onFinished("{\"error_code\":-1,\"error_msg\":\"未支付：计费服务为替身，不收款\"}");
		}
	}
}
