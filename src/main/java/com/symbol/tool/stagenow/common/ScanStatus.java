package com.symbol.tool.stagenow.common;

/** One barcode of a staging series, by its part number. */
public class ScanStatus {
	public int mScanId;

	public ScanStatus() {
	}

	public ScanStatus(int scanId) {
		mScanId = scanId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScanStatus && ((ScanStatus) o).mScanId == mScanId;
	}

	@Override
	public int hashCode() {
		return mScanId;
	}
}
