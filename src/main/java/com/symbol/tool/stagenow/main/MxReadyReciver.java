package com.symbol.tool.stagenow.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives MX's ready broadcast. MX sends it sticky, so the state lasts until the device
 * restarts; getMXServiceStatus reads it back and the registered observers are told when it comes.
 */
public class MxReadyReciver extends BroadcastReceiver {
	private static final String TAG = MxReadyReciver.class.getSimpleName();
	public static final String ACTION_MX_READY = "com.symbol.mxmf.intent.action.MX_READY";
	private static final Map<Integer, IMxReadyObserver> mObservers = new LinkedHashMap<Integer, IMxReadyObserver>();

	public static boolean getMXServiceStatus(Context context) {
		return context.getApplicationContext().registerReceiver(null,
				new IntentFilter(ACTION_MX_READY), Context.RECEIVER_EXPORTED) != null;
	}

	public static synchronized void registerObserver(int uniqueCode, IMxReadyObserver observer) {
		mObservers.put(uniqueCode, observer);
	}

	public static synchronized void removeObserver(int uniqueCode) {
		mObservers.remove(uniqueCode);
	}

	private static synchronized IMxReadyObserver[] observers() {
		return mObservers.values().toArray(new IMxReadyObserver[0]);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "MX is ready");
		for (IMxReadyObserver observer : observers()) {
			observer.notifyMxReady();
		}
	}
}
