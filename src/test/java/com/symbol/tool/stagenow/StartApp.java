package com.symbol.tool.stagenow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symbol.libaudioservice.audiodecoder;
import com.symbol.tool.stagenow.audio.AudioStagingActivity;
import com.symbol.tool.stagenow.common.B2M;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.LogLocation;
import com.symbol.tool.stagenow.main.ClientInfoActivity;
import com.symbol.tool.stagenow.main.DecodeBarcode;
import com.symbol.tool.stagenow.main.DecodeBarcodeTest;
import com.symbol.tool.stagenow.main.HomeScreen;
import com.symbol.tool.stagenow.main.LoggerMain;
import com.symbol.tool.stagenow.main.StagingSharedPreferences;
import com.symbol.tool.stagenow.nfc.ReadTagActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowNfcV;

/**
 * The start: Android loads the app, and Robolectric is its host here. With -Dstart.input=FOLDER
 * it starts HomeScreen on a device where the stand-ins of stubs/ are reachable, hands the app the
 * folder's input as the device would, and prints what the screens show, what the app submitted
 * to MX and MX's reply, and the staging log. Without start.input it does nothing. In FOLDER:
 *   config.xml    copied to /enterprise/usr/stagenow/config.xml before the start;
 *   *.barcode     each file's bytes are one scan, sent in name order as DataWedge decode intents;
 *   SN_config.bin placed where DecodeBarcode looks for it, then a DataWedge intent opens it;
 *   *.img         an NFC tag's memory image, tapped on HomeScreen;
 *   *.audio       the sound the decoder hears (see stubs/com/symbol/libaudioservice);
 *   info, logs    open the client-info or log screen from HomeScreen's menu;
 *   clear         beside logs, clicks the log screen's Clear;
 *   nfcoff        starts the device with NFC off, so HomeScreen asks MX to turn it on.
 * Each screen print ends with the dialog showing and the toast shown since the last print, and
 * the run ends with each analytics record that the app handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private Device device;
	private HomeScreen home;
	private static int toastsShown = 0;

	@Test
	public void start() throws Exception {
		String input = System.getProperty("start.input");
		if (input == null || input.isEmpty()) {
			return;
		}
		File[] files = new File(input).listFiles();
		Arrays.sort(files);
		device = new Device();
		File config = new File(Constants.CONFIG_FILE_FULL_PATH);
		config.delete();
		ArrayList<File> barcodes = new ArrayList<File>();
		File bin = null;
		for (File file : files) {
			String name = file.getName();
			if (name.equals("config.xml")) {
				config.getParentFile().mkdirs();
				Files.copy(file.toPath(), config.toPath());
			} else if (name.endsWith(".barcode")) {
				barcodes.add(file);
			} else if (name.equals("SN_config.bin")) {
				bin = file;
			} else if (name.endsWith(".img")) {
				System.setProperty(ShadowNfcV.IMAGE_PROPERTY, file.getPath());
			} else if (name.endsWith(".audio")) {
				System.setProperty(audiodecoder.INPUT_PROPERTY, file.getPath());
			}
		}
		File log = new File(new StagingSharedPreferences(Constants.CONFIG_FILE_FULL_PATH).getString("logPath",
				LogLocation.getLogLocationInstance().getLogDirPath()) + Constants.STAGE_NOW_LOG_FILE_NAME);
		long logStart = log.length();

		boolean nfcOff = new File(input, "nfcoff").exists();
		if (nfcOff) {
			shadowOf(NfcAdapter.getDefaultAdapter(device.app)).setEnabled(false);
		}
		ActivityController<HomeScreen> controller = device.startHome();
		home = controller.get();
		if (nfcOff) {
			device.runUntil(() -> ShadowToast.shownToastCount() > toastsShown);
		}
		show("HomeScreen", home);
		if (!barcodes.isEmpty()) {
			scan(barcodes);
		}
		if (bin != null) {
			File placed = new File(Constants.BIN_FILE_PATH);
			placed.getParentFile().mkdirs();
			Files.copy(bin.toPath(), placed.toPath(), StandardCopyOption.REPLACE_EXISTING);
			finish(DecodeBarcodeTest.open(device, new Intent("com.symbol.tool.stagenow.DECODE")));
			System.out.println("SN_config.bin left in place: " + placed.exists());
		}
		if (System.getProperty(ShadowNfcV.IMAGE_PROPERTY) != null) {
			controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
					Device.nfcTag()));
			ActivityController<ReadTagActivity> read = device.startForResult(home, ReadTagActivity.class);
			device.runUntil(() -> read.get().isFinishing() || ShadowToast.shownToastCount() > toastsShown);
			show("ReadTagActivity", read.get());
			if (read.get().isFinishing()) {
				device.returnResult(read, home, 3);
			}
		}
		if (System.getProperty(audiodecoder.INPUT_PROPERTY) != null) {
			listen();
		}
		if (new File(input, "info").exists()) {
			ClientInfoActivity info = device.openFromMenu(home, Constants.CLIENT_INFO, ClientInfoActivity.class);
			TextView functionality = info.findViewById(R.id.txt_functionality);
			device.runUntil(() -> !functionality.getText().toString().equals("Initializing"));
			show("ClientInfoActivity", info);
		}
		if (new File(input, "logs").exists()) {
			LoggerMain logs = device.openFromMenu(home, Constants.SETTING_ID, LoggerMain.class);
			show("LoggerMain", logs);
			System.out.println("== log file " + log + ": " + log.length() + " bytes");
			if (new File(input, "clear").exists()) {
				shadowOf(logs).clickMenuItem(R.id.clearlog);
				logStart = 0;
				show("LoggerMain after Clear", logs);
				System.out.println("== log file " + log + ": " + log.length() + " bytes");
			}
		}

		for (String[] exchange : device.mx.exchanges) {
			System.out.println("== app to MX:\n" + exchange[0] + "\n== MX to app:\n" + exchange[1]);
		}
		show("HomeScreen", home);
		for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
			if (B2M.B2M_ACTION.equals(sent.getAction())) {
				System.out.println("== analytics record handed on:\n  " + sent.getStringExtra(B2M.B2M_DATA));
			}
		}
		System.out.println("== staging log " + log + ":");
		if (log.exists()) {
			RandomAccessFile from = new RandomAccessFile(log, "r");
			byte[] added = new byte[(int) Math.max(0, from.length() - logStart)];
			from.seek(from.length() - added.length);
			from.readFully(added);
			from.close();
			System.out.println(new String(added, StandardCharsets.UTF_8));
		}
		System.clearProperty(ShadowNfcV.IMAGE_PROPERTY);
		System.clearProperty(audiodecoder.INPUT_PROPERTY);
		config.delete();
	}

	/** Sends each barcode as DataWedge does: the first one opens DecodeBarcode, the rest reach it as new intents. */
	private void scan(ArrayList<File> barcodes) throws Exception {
		ActivityController<DecodeBarcode> decode = null;
		for (File file : barcodes) {
			ArrayList<byte[]> data = new ArrayList<byte[]>();
			data.add(Files.readAllBytes(file.toPath()));
			Intent intent = new Intent("com.symbol.tool.stagenow.DECODE")
					.putExtra("com.motorolasolutions.emdk.datawedge.decode_data", data);
			System.out.println("== scanned " + file.getName());
			if (decode == null) {
				decode = DecodeBarcodeTest.open(device, intent);
			} else {
				decode.newIntent(intent);
				device.runUntil(() -> ShadowDialog.getLatestDialog() != null);
			}
			show("DecodeBarcode", decode.get());
		}
		finish(decode);
	}

	private void finish(ActivityController<DecodeBarcode> decode) throws Exception {
		if (device.runUntil(decode.get()::isFinishing)) {
			decode.pause().stop().destroy();
		}
	}

	/**
	 * Lets the room's sound play, each transmission lasting a second, on HomeScreen until the
	 * staging screen opens or the sound is played out (a wrong hail costs a second more, as
	 * HomeScreen listens again), then until staging by sound ends or fails.
	 */
	private void listen() throws Exception {
		int lines = Files.readAllLines(Paths.get(System.getProperty(audiodecoder.INPUT_PROPERTY))).size();
		ActivityController<AudioStagingActivity> audio = null;
		for (int i = 0; i <= 2 * lines && audio == null; i++) {
			device.advance(audiodecoder.TRANSMISSION_MS);
			audio = device.startForResult(home, AudioStagingActivity.class);
		}
		if (audio == null) {
			System.out.println("== no staging sound heard");
			return;
		}
		for (int i = 0; i < 12 && !audio.get().isFinishing(); i++) {
			device.advance(audiodecoder.TRANSMISSION_MS);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tryagain_button) != null) {
				show("AudioStagingActivity", audio.get());
				return;
			}
		}
		show("AudioStagingActivity", audio.get());
		device.returnResult(audio, home, 2);
	}

	/** Prints the text of the screen's views, of the latest dialog if it shows and of a new toast. */
	private static void show(String name, Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== screen " + name + ":");
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("== toast:\n  " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
