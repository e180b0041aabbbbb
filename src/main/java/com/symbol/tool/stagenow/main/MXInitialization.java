/*
 * Brings up the MX service before the host screen continues, then tells the registered
 * IMXReadyListener when it may go on. mxReady registers this object with MxReadyReciver and binds
 * the communicator. It then does one of three things: reports that MX is missing, reports ready at
 * once, or waits behind an uncancellable progress dialog. Readiness reaches the listener by one of
 * three routes: the immediate status check, notifyMxReady on the observer path, or a one-shot
 * timer that fires five minutes after boot. Every field is static, so all instances share the last
 * activity passed to a constructor and the last registered listener. registerForMXReadyListener
 * must run before mxReady, because the not-installed path calls the listener without a null check.
 */
package com.symbol.tool.stagenow.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.audio.AudioStagingActivity;
import com.symbol.tool.stagenow.common.MXMFCommunicator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MXInitialization implements IMxReadyObserver {

	/**
	 * Replaced by each constructor call, so every dialog, result and callback below uses whichever
	 * activity was set last.
	 */
	private static Activity activity = null;
	private static MXMFCommunicator mMxCommunicator;
	private static ProgressDialog mMxStatus = null;
	/**
	 * Cleared by the Cancel button and by removelistener; the delayed and immediate ready paths
	 * check it for null, so clearing it also keeps a pending timer from reporting ready.
	 */
	private static IMXReadyListener mIMXReadyListener = null;

	public MXInitialization(Activity context) {

		activity = context;
	}

	public boolean checkForIFMXInstalled(MXMFCommunicator mMxCommunicator) {

		return mMxCommunicator.GetIfMXInstalled();
	}

	public void mxReady(final int uniqueCode) {

		// Registering before binding lets a ready notification that arrives during the bind still
		// reach notifyMxReady.
		registerForMxReady(uniqueCode);
		mMxCommunicator = MXMFCommunicator.getMxComminicator(activity);
		bindMXonStart();
		// checking MX availability
		if (!checkForIFMXInstalled(mMxCommunicator)) {
			// The listener callback and the popup both touch the UI, so they are posted to the
			// main thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mIMXReadyListener.ISMXInstalled();
					mxNotInstalledPopup();
				}
			});

		} else {

			ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			long timeRemaining = SystemClock.elapsedRealtime();
			Log.d("time since boot:"+timeRemaining,"wait for mx time"+300000L);

			// Posted to the UI thread ahead of every dismiss runnable below, so the main thread
			// shows the dialog before any of them can dismiss it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
						mMxStatus = new ProgressDialog(activity);
						mMxStatus.setMessage("Initializing");
						mMxStatus.setCancelable(false);
						mMxStatus.setIndeterminateDrawable(activity
								.getResources().getDrawable(
										R.drawable.animation));
						mMxStatus.setIndeterminate(true);
						mMxStatus.setButton(DialogInterface.BUTTON_NEGATIVE,
								"Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removing the observer and clearing the listener keep
										// both a late ready notification and the pending timer
										// from calling MXISReady; the host screen then gets a
										// cancel result in its own form.
										mMxStatus.dismiss();
										MxReadyReciver
												.removeObserver(uniqueCode);
										mIMXReadyListener = null;
										if (activity instanceof HomeScreen) {
											Intent intent = new Intent();
											((HomeScreen) activity)
													.onActivityResult(0, 6,
															intent);
										} else if (activity instanceof AudioStagingActivity) {
											Intent stageResult = new Intent();
											stageResult.putExtra(
													"Result", false);
											activity.setResult(
													4, stageResult);
											activity.finish();
										}else {
											activity.finish();
										}
									}
								});
						// The dialog is not shown while the activity is finishing, nor for
						// ClientInfoActivity, which waits without a visible dialog.
						if((!activity.isFinishing())  && (!(activity instanceof ClientInfoActivity))){
							mMxStatus.show();
						}
				}
			});

			// MX already reports ready, so the dialog is dismissed and the listener is told at
			// once on the calling thread.
			if (MxReadyReciver.getMXServiceStatus(activity)) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMxStatus != null && mMxStatus.isShowing()) {
							mMxStatus.dismiss();
						}
					}
				});
				if (mIMXReadyListener != null)
					mIMXReadyListener.MXISReady();
			}
			// creating timer to wait for MX, only while it is not ready yet
			else if(timeRemaining < 300000L){
				// Within the first five minutes after boot, the ready callback waits until
				// elapsedRealtime reaches 300000 ms, re-read here. For example, at 120000 ms since
				// boot the delay is 300000 − 120000 = 180000 ms.
				scheduler.schedule(new Runnable() {
					public void run() {
						if (mIMXReadyListener != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (mMxStatus != null && mMxStatus.isShowing()) {
										mMxStatus.dismiss();
									}
								}
							});
							mIMXReadyListener.MXISReady();
						}
					}
				},300000L - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS); // wait for MX
			}else{
				// Past the five-minute mark MX is treated as ready, and the listener is told
				// immediately.
				if (mIMXReadyListener != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (mMxStatus != null && mMxStatus.isShowing()) {
								mMxStatus.dismiss();
							}
						}
					});
					mIMXReadyListener.MXISReady();
				}

			}
			// shutdown refuses new tasks, but by default the executor still runs an already
			// scheduled delayed task, so the timer above still fires and the thread ends
			// afterwards.
			scheduler.shutdown();


		}


	}
	//Bind to MX 	 
	private void bindMXonStart() {
		try{
			// Binding is attempted only when the service is not yet available. Any exception is
			// printed and ignored, and mxReady goes on to its installed check.
			if (!mMxCommunicator.isMxServiceAvailable()) {
				mMxCommunicator.BindOnStart();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	public void registerForMXReadyListener(IMXReadyListener mRdylistner) {

		mIMXReadyListener = mRdylistner;
	}

	public void registerForMxReady(int uniqueCode) {

		// Registered only while MX is not ready; otherwise mxReady's own status check handles
		// readiness.
		if (!MxReadyReciver.getMXServiceStatus(activity)) {
			MxReadyReciver.registerObserver(uniqueCode, this);
		}
	}

	@Override
	public void notifyMxReady() {

		if (mMxStatus != null && mMxStatus.isShowing()) {
			mMxStatus.dismiss();
		}
		if (mIMXReadyListener != null)
			mIMXReadyListener.MXISReady();
	}

	public void mxNotInstalledPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("MX is not available to service the request.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						// Only a screen that is not its task's root is finished; a root screen
						// stays open after the popup closes.
						if (!activity.isTaskRoot()) {
							activity.finish();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void removelistener(int uniqueCode) {

		MxReadyReciver.removeObserver(uniqueCode);
		mIMXReadyListener = null;

	}

}
