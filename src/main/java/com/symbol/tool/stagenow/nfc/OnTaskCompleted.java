package com.symbol.tool.stagenow.nfc;

/** Told by ProcessNfcRead when the tag has been read into a staging document. */
public interface OnTaskCompleted {
	void onTaskCompleted();
}
