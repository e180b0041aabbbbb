/*
 * Stages a device from a tapped ISO15693 tag in two asynchronous steps. onCreate binds MX if
 * needed and starts ProcessNfcRead on the tag. That task's callback, onTaskCompleted, then hands
 * the document left in ProcessNfcRead.ASC_XML to NFCMxComm. sendDataToAnalytics reports the public
 * timing and status fields as one pipe-separated record.
 */
package com.symbol.tool.stagenow.nfc;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import com.symbol.tool.stagenow.common.AnalyticsUploader;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StagingLogger;
import com.symbol.tool.stagenow.common.UploadManager;
import com.symbol.tool.stagenow.main.HomeScreen;
import com.symbol.tool.stagenow.main.SettingPreferences;

/**
 * Opened by an NFC tap on an ISO15693 tag: ProcessNfcRead reads the staging file from the tag,
 * NFCMxComm submits it to MX and sets result 3.
 */
public class ReadTagActivity extends Activity implements OnTaskCompleted {
	private static final String TAG = ReadTagActivity.class.getSimpleName();
	/**
	 * Public so other code can fill them; this class sets only mStageStartTime, and the analytics
	 * record reports the others as they stand, zero or empty if unset.
	 */
	public long mMXStartTime, mStageStartTime, mMXDuration, mStageDuration;
	public String mStageStatus = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before super.onCreate, so the stage duration counts the activity's own setup.
		mStageStartTime = SystemClock.elapsedRealtime();
		super.onCreate(savedInstanceState);
		setTitle(Html.fromHtml("<b>StageNow</b> > NFC"));
		// The shared static logger is created when null so the info call below has one.
		if (HomeScreen.mLog == null) {
			HomeScreen.mLog = StagingLogger.getIntstance(this);
		}
		HomeScreen.mLog.info("Start of NFC Staging");
		// A failed bind is only logged; the tag read goes ahead.
		try {
			MXMFCommunicator communicator = MXMFCommunicator.getMxComminicator(this);
			if (!communicator.isMxServiceAvailable()) {
				communicator.BindOnStart();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot bind MX: " + ex.getMessage());
		}
		Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// With no tag extra, the activity closes without starting a read.
		if (tag == null) {
			finish();
			return;
		}
		new ProcessNfcRead(this, new DataDevice(tag)).execute(tag);
	}

	@Override
	public void onTaskCompleted() {
		// Runs only after the read, since ASC_XML holds the document ProcessNfcRead produced.
		new NFCMxComm(this, false, Constants.STAGING_INPROGRESS_NFC).execute(ProcessNfcRead.ASC_XML);
	}

	public void sendDataToAnalytics() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder sb = new StringBuilder();
		SettingPreferences appSharedPref = new SettingPreferences(this);
		sb.append("TimeZone=" + Constants.getTimeZone() + "|");
		sb.append("RDToSNMigration=" + appSharedPref.getRDMigrationFlag() + "|");
		sb.append("StageNow_Version=" + Constants.getStageNowClientVersion(this) + "|");
		sb.append("STAGE_MODALITY=NFC_STAGE|");
		sb.append("STAGE_STATUS=" + mStageStatus + "|");
		sb.append("MXDuration=" + mMXDuration + "|");
		sb.append("STAGE_DURATION=" + mStageDuration + "|");
		sb.append("DEVICE_MODEL=" + Build.MODEL + "|");
		sb.append("DEVICE_IMEI=" + telephonyManager.getDeviceId());
		Log.d("SNAnalytics", sb.toString());
		UploadManager analyticsUploader = AnalyticsUploader.getUploaderInstance();
		analyticsUploader.uploadData(this, sb);
	}
}
