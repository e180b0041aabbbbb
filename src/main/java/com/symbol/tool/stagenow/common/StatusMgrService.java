package com.symbol.tool.stagenow.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dispatch target that the StatusMgr requests name: MX starts it with one intent per staging
 * status, and it hands each status to the registered observers (1000 barcode, 1001 NFC,
 * 1002 audio).
 */
public class StatusMgrService extends Service {
	private static final String TAG = StatusMgrService.class.getSimpleName();
	public static final String EXTRA_MESSAGE = "StatusMessage";
	public static final String EXTRA_TYPE = "StatusType";
	private static final Map<Integer, IStatusMgrObserver> mObservers = new LinkedHashMap<Integer, IStatusMgrObserver>();

	public static synchronized void registerObserver(int uniqueCode, IStatusMgrObserver observer) {
		mObservers.put(uniqueCode, observer);
	}

	public static synchronized void removeObserver(int uniqueCode) {
		mObservers.remove(uniqueCode);
	}

	private static synchronized IStatusMgrObserver[] observers() {
		return mObservers.values().toArray(new IStatusMgrObserver[0]);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			int type = intent.getIntExtra(EXTRA_TYPE, -1);
			Log.d(TAG, "Staging status " + type + ": " + message);
			for (IStatusMgrObserver observer : observers()) {
				observer.notifyStagingStatus(message, type);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
