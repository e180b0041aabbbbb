package com.symbol.tool.stagenow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StatusMgrService;
import com.symbol.tool.stagenow.common.branding.SymbolBrand;
import com.symbol.tool.stagenow.audio.AudioStagingActivity;
import com.symbol.tool.stagenow.audio.DataObserver;
import com.symbol.tool.stagenow.main.HomeScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.MxService;

/**
 * The host's part, shared by the start and the tests: the device with the MX stand-in installed,
 * bound and ready, NFC hardware, the OSX version, and the running of the main looper, of
 * background work and of the services and results that Android would deliver.
 */
public final class Device {
	public final Application app;
	public final MxService mx;

	public Device() throws Exception {
		resetStatic(MXMFCommunicator.class, "thisInstance", null);
		resetStatic(MXMFCommunicator.class, "mIsMxServiceAvailable", false);
		resetStatic(MXMFCommunicator.class, "mIsStagingInProgress", false);
		AudioStagingActivity.isAlive = false;
		resetStatic(DataObserver.class, "mIAudioDataListner", null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
		PackageInfo mxPackage = new PackageInfo();
		mxPackage.packageName = "com.symbol.mxmf";
		mxPackage.applicationInfo = new ApplicationInfo();
		mxPackage.applicationInfo.packageName = mxPackage.packageName;
		shadowOf(app.getPackageManager()).installPackage(mxPackage);
		mx = Robolectric.setupService(MxService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"), mx.onBind(null));
		ShadowSystemProperties.override(SymbolBrand.OSX_VERSION_PROPERTY, "4.5");
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper, StatusMgr deliveries and background work until done() holds. */
	public boolean runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			deliverStatus();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Lets the given time pass on the main looper's clock. */
	public void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		deliverStatus();
	}

	/** Starts the services that MX started, as Android would: here the StatusMgr dispatch target. */
	public void deliverStatus() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (StatusMgrService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(StatusMgrService.class, intent).create().startCommand(0, 1).destroy();
			}
		}
	}

	public ActivityController<HomeScreen> startHome() throws InterruptedException {
		ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
		runUntil(() -> MXMFCommunicator.getMxComminicator(app).isMxServiceAvailable());
		return home;
	}

	/** Starts the activity that the given one started for a result, as Android would. */
	public <T extends Activity> ActivityController<T> startForResult(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
			return null;
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, started.intent);
		shadowOf(controller.get()).setIsTaskRoot(false);
		return controller.setup();
	}

	/** Opens a screen from HomeScreen's options menu, as the user would. */
	public <T extends Activity> T openFromMenu(HomeScreen home, int item, Class<T> type) {
		shadowOf(home).clickMenuItem(item);
		Intent started = shadowOf(home).getNextStartedActivity();
		if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Once the activity finishes, destroys it and hands its result to the one that started it. */
	public boolean returnResult(ActivityController<? extends Activity> controller, Activity to, int requestCode)
			throws InterruptedException {
		Activity activity = controller.get();
		if (!runUntil(activity::isFinishing)) {
			return false;
		}
		ShadowActivity shadow = shadowOf(activity);
		controller.pause().stop().destroy();
		shadowOf(to).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		return true;
	}

	/** An ISO15693 tag whose answers come from the memory image that stagenow.nfc.image names. */
	public static Tag nfcTag() {
		Bundle extras = new Bundle();
		extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
		extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
		return Tag.createMockTag(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new int[] { TagTechnology.NFC_V },
				new Bundle[] { extras }, 0);
	}

	/** A tag memory image holding the staging file: end address, marker, then the file. */
	public static byte[] tagImage(byte[] staging) {
		int end = 8 + staging.length;
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		image.write(new byte[] { 0, 0, (byte) (end / 100), (byte) (end % 100), 0x0b, 0x0c, 0x0d, 0x0e }, 0, 8);
		image.write(staging, 0, staging.length);
		return image.toByteArray();
	}

	/** Writes config.xml where the app reads its log settings: logPath, logLevel, logSize. */
	public static void config(String logPath, int logLevel, int logSize) throws IOException {
		File config = new File(Constants.CONFIG_FILE_FULL_PATH);
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), bytes("<map><string name=\"logPath\">" + logPath + "</string>"
				+ "<int name=\"logLevel\" value=\"" + logLevel + "\" /><int name=\"logSize\" value=\"" + logSize
				+ "\" /></map>"));
	}

	public static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
