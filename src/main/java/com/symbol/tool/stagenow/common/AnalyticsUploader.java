/*
 * Chooses the analytics UploadManager by platform level: B2M below API 19; on API 19 or later,
 * DAEUploader when Constants.isDeviceRebranded is true and B2M otherwise. The API level is read
 * once at class load, and every call creates a new uploader.
 */
package com.symbol.tool.stagenow.common;

import android.os.Build;
import android.util.Log;

public class AnalyticsUploader {
	private static final String TAG = AnalyticsUploader.class.getSimpleName();
	private static int mDeviceAPIVersion = Build.VERSION.SDK_INT;
	
	public static UploadManager getUploaderInstance() {
		UploadManager uploadMgrInstance;
		
		if(mDeviceAPIVersion < 19){// JB Devices.
			uploadMgrInstance = new B2M();
			Log.d(TAG, "Device API Version - " + mDeviceAPIVersion + " JB Devices - Non-rebranded");
		}else { // KK Devices.
			if(Constants.isDeviceRebranded()) {
				uploadMgrInstance = new DAEUploader();
				Log.d(TAG, "Device API Version - " + mDeviceAPIVersion + " KK Devices - Rebranded");
			}else {
				uploadMgrInstance = new B2M();
				Log.d(TAG, "Device API Version - " + mDeviceAPIVersion + " KK Devices - Non-rebranded");
			}
		}
		
		return uploadMgrInstance;
	}
}
