package com.symbol.tool.stagenow.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * UploadManager for non-rebranded devices: the analytics record goes to the device's B2M agent as
 * a broadcast, the way DAEUploader hands it to the data analytics service.
 */
public class B2M implements UploadManager {
	private static final String TAG = B2M.class.getSimpleName();
	public static final String B2M_ACTION = "com.symbol.b2m.intent.action.UPLOAD";
	public static final String B2M_SOURCE = "b2m.intent.extra.SOURCE";
	public static final String B2M_DATA = "b2m.intent.extra.DATA";

	@Override
	public void uploadData(Context cn, StringBuilder metricdata) {
		Intent intent = new Intent(B2M_ACTION);
		intent.putExtra(B2M_SOURCE, "StageNow_Client");
		intent.putExtra(B2M_DATA, metricdata.toString());
		Log.d(TAG, "Sending analytics record to B2M");
		cn.sendBroadcast(intent);
	}
}
