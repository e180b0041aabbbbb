package com.symbol.tool.stagenow.common;

/** Where the staging log lives when config.xml names no logPath. */
public class LogLocation {
	private static LogLocation thisInstance = null;

	public static synchronized LogLocation getLogLocationInstance() {
		if (thisInstance == null) {
			thisInstance = new LogLocation();
		}
		return thisInstance;
	}

	public String getLogDirPath() {
		return Constants.STAGE_NOW_LOG_FILE_LOCATION;
	}

	public String getLogFileName() {
		return Constants.STAGE_NOW_LOG_FILE_NAME;
	}
}
