/*
 * Collects shared keys, user-facing messages, file paths and mode codes, plus three static
 * helpers. The helpers read this package's version name, detect the device brand through the
 * hidden SystemProperties class and return the default time zone ID. The first two catch their own
 * exceptions and fall back to a fixed result instead of throwing.
 */
package com.symbol.tool.stagenow.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

public class Constants {
	////////Modes////////
	public static final int DECODE_BARCODE = 1000;
	public static final int NFC = 1001;
	/**
	 * AUDIO_STAGING has the same value, 1002, as CLIENT_INFO below, so a mode and that result code
	 * cannot be told apart by value alone.
	 */
	public static final int AUDIO_STAGING = 1002;
	public static final String EXTRA_MODE = "mode";
	public static final String AUDIO_STAGE = "AUDIO_STAGE";
	public static final String BARCODE_ACTION = "com.symbol.tool.stagenow.DecodeBarcode";
	public static final String DECODE_DATA_TAG = "com.motorolasolutions.emdk.datawedge.decode_data";
	///////RESULT CODE////////
	public static final int CLIENT_INFO = 1002;
	
	// Key to store first time launch info to open help screens.
	public static final String FIRST_TIME_LAUNCH = "BARCODE_PROFILE_ADDED";
	/**
	 * Same string as FIRST_TIME_LAUNCH, so both names read and write one stored entry.
	 */
	public static final String BARCODE_PROFILE_ADDED = "BARCODE_PROFILE_ADDED";
	
	public static final String INTENT_FROM_DATA_WEDGE = "com.symbol.tool.stagenow.DECODE";

	// Action String for showing the barcode raw data
	public static final String BAR_CODE_STAGE = "BAR_CODE_STAGE";
	
	public static final int WAIT_TIME_MX_MIN = 5;
	
	// Staging Modality (Barcode/NFC/Audio)
	public static final String STAGE_MODALITY = "STAGE_MODALITY";
	public static final int SETTING_ID = 1;

	public static final String NFC_STAGE = "NFC_STAGE";
	public static final String LastStageMsg = "Last successful staging";
	public static final String NFC_REGISTERED = "NFC Registered";

	public static final String MX_KEY = "MX_KEY";
	public static final String OSX_KEY = "OSX_KEY";

	public static final String MX_DURATION = "MXDuration";
	public static final String NFC_MODE = "NFC_MODE";

	public static final String NFC_DISABLE = "NFC Staging is currently disabled";
	public static final String NFC_ENABLE = "Waiting for NFC Tap";
	public static final String NFC_FAILURE = "NFC is not enabled";

	public static final String MX_SERVICE_NOT_READY = "MX service is not ready yet, please try again.";
	public static final String MX_SERVICE_NOT_INSTALLED = "MX is not available to service the request.";
	public static final String MX_SERVICE_STATUS = "MX Service Status";
	public static final String TIME_ZONE = "TimeZone";

	public static final String SN_VERSION = "StageNow_Version";

	public static final String YES_BUTTON_LABLE = "Yes";
	public static final String NO_BUTTON_LABLE = "No";
	public static final String OK_BUTTON_LABLE = "OK";
	public static final String CANCEL_BUTTON_LABLE = "Cancel";
	public static final String CHECK_LOGS = "Check Logs";

	public static final String WANT_TO_EXIT = "Sure you want to exit?";

	public static final String INITIALISING = "Initializing";
	public static final String NFC_ENABLING = "Enabling NFC";
	public static final String TURN_ON_NFC = "Enabling NFC...";
	public static final String NFC_ON = "NFC is enabled";
	public static final String STAGE_SUCCESS = "Staging Successful";
	public static final String STAGE_FAILED = "Staging Failed";

	public static final String PROCEED_TO_EXIT = "Scanned barcode data will be lost, do you want to exit ?";
	public static final String INVALID_BC_DATA = "Bad scanner data.  Please try again...";
	public static final String DISABLING_AUDIO = "Disabling Audio Staging";

	public static final String ENTER_PASSWORD_LABLE = "Enter Password";
	public static final String PASSWORD_LABLE = "Password";
	public static final String NO_PASSWORD = "";
	
	public static final String STAGING_INPROGRESS_NFC = "NFC Registered\nStaging in progress...";
	public static final String STAGING_INPROGRESS_BARCODE = "Scanning Complete.\nStaging in progress...";
	public static final String STAGING_INPROGRESS_AUDIO = "Audio Profile Complete.\nStaging in progress...";
	public static final String STAGING_INPROGRESS = "Staging in progress...";

	public static final String ENABLING_AUDIO = "Enabling Audio Staging";

	public static final String STAGE_NOW_PREF = "stageNow";
	public static final String PLEASE_WAIT = ": Please Wait...";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String STAGE_DURATION = "STAGE_DURATION";
	public static final String STAGING_MODE = "STAGING_MODE";
	public static final String DEVICE_MODEL = "DEVICE_MODEL";
	public static final String DEVICE_IMEI = "DEVICE_IMEI";
	public static final String RD_MIGRATION = "RDToSNMigration";
	public static final String STAGE_STATUS = "STAGE_STATUS";
	public static final String STAGE_STATUS_LABLE = "Staging Status";
	public static final String STAGING_NOT_COMPLETED = "StageNow";

	public static final String CONFIG_FILE_FULL_PATH = "/enterprise/usr/stagenow/config.xml";
	public static final String BIN_FILE_PATH = "/enterprise/airbeam/install/SN_config.bin";
	public static final int AUDIO_HELP_SCREENS_NO = 3;
	public static final String FUN_NONE = "None";
	public static final String DFAULT_LOG_LEVEL = "2";
	public static final int DEFAULT_LOG_SIZE = 10;

	/*
	 * CHMOD codes line give the change permission to logs Read,Write,execute
	 * permission to groups and to others specified the permission using octal
	 * mode style
	 */
	public static final String CHMOD_777 = "chmod 777 ";
	/**
	 * Both chmod prefixes end in a space, so a path can be appended directly to form the command.
	 */
	public static final String CHMOD_775 = "chmod 775 ";

	public static final String STAGE_NOW_LOG_FILE_LOCATION = "/enterprise/usr/stagenow/logs/";
	
	public static final String TEST_PATH = "/storage/sdcard1/stagenow/logs/";
	public static final String STAGE_NOW_LOG_FILE_NAME = "StageNowClient.log";
	/**
	 * Bundle key under which DataObserver puts itself when it launches AudioStagingActivity.
	 */
	public static final String DATA_OBSERVER_OBJ = "audio_data";

	public static final String DATA_WEDGE_PROFILE_FILE_PATH = "enterprise/device/settings/datawedge/autoimport/";

	/**
	 * Looks up this package's own PackageInfo with flags 0. Any exception leaves the result as
	 * "unknown", while a package with no declared versionName yields null.
	 */
	public static String getStageNowClientVersion(Context context) {
		String version = "unknown";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception ex) {
			Log.e("ClientVersionError", "Error in fetching client version");
		}
		
		return version;
	}
	
	public static boolean isDeviceRebranded() {
		boolean isRebranded = false;
		
		try {
			// SystemProperties is not part of the public SDK, so its static get(String) is reached
			// by reflection; for a static method, invoke ignores the receiver it is given.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String deviceBrandName = (String) get.invoke(c, "ro.sys.brand");
			Log.d("DeviceBrandName", "Name --" + deviceBrandName);
			// Only a brand equal to "symbol" in any letter case counts. Any other value, or any
			// reflection failure caught below, leaves the result false.
			if(deviceBrandName != null && deviceBrandName.equalsIgnoreCase("symbol")){
				isRebranded = true;
			}
			
		}catch(Exception ex) {
			Log.e("DeviceRebrandedError", "Error in retrieving the brand name");
		}
		
		return isRebranded;
	}
	
	public static String getTimeZone() {
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		 
		Log.d("TimeZoneInfo","Default Display Name : " + tz.getDisplayName() + ", Display Name Short : " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezone id :: " +tz.getID());
		
		// Calendar.getInstance uses the default zone, so this returns that zone's ID, such as
		// "Europe/Berlin"; the display names are only logged.
		return tz.getID();
	}
}
