package com.symbol.tool.stagenow.main;

/** Told by MXInitialization whether MX is installed and when it is ready. */
public interface IMXReadyListener {
	void ISMXInstalled();

	void MXISReady();
}
