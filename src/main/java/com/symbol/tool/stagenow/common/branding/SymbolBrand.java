package com.symbol.tool.stagenow.common.branding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * The device services of this brand. MXMS is the MX management service: the app binds it,
 * submits wap-provisioningdoc XML over its binder and reads back its reply.
 */
public enum SymbolBrand {
	MXMS("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService", "com.symbol.mxmf.IMxFrameworkService");

	/** Transaction code of submitXml(String): the XML goes in, the reply XML comes back. */
	public static final int TRANSACTION_SUBMIT_XML = IBinder.FIRST_CALL_TRANSACTION;
	/** System property that holds the device's OSX version. */
	public static final String OSX_VERSION_PROPERTY = "ro.symbol.osx.version";

	private final String mPackage;
	private final String mClass;
	private final String mDescriptor;
	private volatile IBinder mBinder = null;

	SymbolBrand(String packageName, String className, String descriptor) {
		mPackage = packageName;
		mClass = className;
		mDescriptor = descriptor;
	}

	public boolean init(Context context, ServiceConnection connection) {
		Intent intent = new Intent(mDescriptor);
		intent.setComponent(new ComponentName(mPackage, mClass));
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public boolean onServiceConnected(ComponentName name, IBinder service) {
		if (!mPackage.equals(name.getPackageName()) || service == null) {
			return false;
		}
		mBinder = service;
		return true;
	}

	public boolean onServiceDisconnected(ComponentName name) {
		if (!mPackage.equals(name.getPackageName())) {
			return false;
		}
		mBinder = null;
		return true;
	}

	public boolean isServiceConnected() {
		IBinder binder = mBinder;
		return binder != null && binder.isBinderAlive();
	}

	public String submitXml(String xml) throws RemoteException {
		IBinder binder = mBinder;
		if (binder == null) {
			throw new RemoteException("MX service is not connected");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(mDescriptor);
			data.writeString(xml);
			binder.transact(TRANSACTION_SUBMIT_XML, data, reply, 0);
			reply.readException();
			return reply.readString();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public String getOSxVersion(Context context) {
		String version = "";
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			version = (String) get.invoke(null, OSX_VERSION_PROPERTY);
		} catch (Exception ex) {
			version = "";
		}
		return (version == null || version.isEmpty()) ? "NA" : version;
	}

	public boolean checkIfMXInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(mPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
