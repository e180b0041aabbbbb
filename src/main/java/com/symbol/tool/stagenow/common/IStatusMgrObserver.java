package com.symbol.tool.stagenow.common;

/** Told of each staging status that MX's StatusMgr dispatches to StatusMgrService. */
public interface IStatusMgrObserver {
	void notifyStagingStatus(String message, int typeOfStatus);
}
