package com.taldaza.digimon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SygUtilTools {

	// The application meta-data value of the given name, as text.
	public static String getPackageId(Context context, String name) throws PackageManager.NameNotFoundException {
		ApplicationInfo appInfo = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		return String.valueOf(appInfo.metaData.get(name));
	}
}
