package com.symbol.tool.stagenow.common;

import android.content.Context;

/** Hands a staging analytics record ("key=value|key=value...") to the device's analytics agent. */
public interface UploadManager {
	void uploadData(Context cn, StringBuilder metricdata);
}
