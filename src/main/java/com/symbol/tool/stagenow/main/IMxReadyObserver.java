package com.symbol.tool.stagenow.main;

/** Told by MxReadyReciver when MX reports that it is ready. */
public interface IMxReadyObserver {
	void notifyMxReady();
}
