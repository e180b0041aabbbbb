/*
 * Sends analytics metrics to the data-analytics service as an explicit Intent. uploadData splits
 * the metric text into key/value strings, packs them into a Bundle and starts DataReceiverService
 * in com.symbol.dataanalytics with fixed sender, source, path and type extras. It implements
 * UploadManager, so AnalyticsUploader can return it in place of B2M.
 */
package com.symbol.tool.stagenow.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.StringTokenizer;

public class DAEUploader implements UploadManager {

	private static final String TAG = DAEUploader.class.getSimpleName();
	
	private static final String STAGE_NOW = "StageNow";
	private static final String SENDER = "StageNow_Client";
	private static final String SOURCE = "StageNow_Client";
	private static final String PATH = "StageNow_Client";
	/**
	 * Build.SERIAL is read once at class load and sent as the scheme ID of every upload.
	 */
	private static final String SCHEME_ID = Build.SERIAL;
	
	private static final String DA_PKG_NAME = "com.symbol.dataanalytics";
    private static final String DA_CLS_NAME = "com.symbol.dataanalytics.intentreceiver.DataReceiverService";
    private static final String DA_SENDER = "dataanalytics.intent.extra.SENDER";
    private static final String DA_SOURCE = "dataanalytics.intent.extra.SOURCE";
    private static final String DA_PATH = "dataanalytics.intent.extra.PATH";
    private static final String DA_SCHEME_ID = "dataanalytics.intent.extra.SCHEMEID";
    private static final String DA_TYPE = "dataanalytics.intent.extra.TYPE";
    private static final String DA_TIMESTAMP = "dataanalytics.intent.extra.TIMESTAMP";
    private static final String DA_DATA = "dataanalytics.intent.extra.DATA";
    private static final String DA_URI = "dataanalytics.intent.extra.URI";
    private static final String DA_IS_CONTAINS_FILE = "dataanalytics.intent.extra.CONTAINSFILE";
    private static final String NOTIFICATION = "com.mycustom.response.INTENT";
    private static final String DA_NOTIFICATION = "DA_NOTIFICATION";
    
	@Override
	public void uploadData(Context cn, StringBuilder metricdata) {

		Bundle valuePairBundle = new Bundle();
		try {
			// Both '=' and '|' act as delimiters, so tokens alternate key, value: "a=1|b=2" gives
			// a→1 and b→2. Empty tokens are skipped, so an empty value shifts every later pair. An
			// odd token count makes nextToken throw; the exception is caught and the call ends
			// without sending anything.
			StringTokenizer st = new StringTokenizer(metricdata.toString(), "=|");
			while (st.hasMoreTokens()) {
				String key = st.nextToken();
				String value = st.nextToken();

				valuePairBundle.putString(key, value);
				Log.d(TAG,"Key " + key + " -- Value " + value);
			}
		} catch (Exception e) {
			Log.e(TAG,"Error in creating the bundle to upload to DAE");
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(DA_PATH, PATH);
		intent.putExtra(DA_SENDER, SENDER);
		intent.putExtra(DA_SOURCE, SOURCE);
		intent.putExtra(DA_SCHEME_ID, SCHEME_ID);
		intent.putExtra(DA_TYPE, STAGE_NOW);
		// The timestamp is taken at send time, not when the metrics were gathered.
		intent.putExtra(DA_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(DA_DATA, valuePairBundle);
		intent.putExtra(DA_URI, "");
		intent.putExtra(DA_IS_CONTAINS_FILE, false);
		intent.setComponent(new ComponentName(DA_PKG_NAME, DA_CLS_NAME));
		// The ComponentName returned by startService is ignored, so a missing analytics package is
		// not reported here.
		cn.startService(intent);
	}
}
