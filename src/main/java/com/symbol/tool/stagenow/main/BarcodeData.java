package com.symbol.tool.stagenow.main;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Gathers the barcodes of one staging series. Each barcode starts with the ASCII header
 * "series:part/total:" (for example "A7:2/3:") followed by its part of the staging data. Parts may
 * come in any order; a barcode without the header, from another series, with another total, out of
 * range or already scanned is refused.
 */
public class BarcodeData {
	private String mSeries = null;
	private int mTotal = 0;
	private int mCurrent = 0;
	private byte[][] mParts = null;
	private int mReceived = 0;

	public boolean addBarcode(byte[] barcode) {
		mCurrent = 0;
		if (barcode == null) {
			return false;
		}
		String text = new String(barcode, StandardCharsets.ISO_8859_1);
		int seriesEnd = text.indexOf(':');
		int slash = text.indexOf('/', seriesEnd + 1);
		int headerEnd = text.indexOf(':', seriesEnd + 1);
		if (seriesEnd < 1 || slash < 0 || headerEnd < slash) {
			return false;
		}
		int part;
		int total;
		try {
			part = Integer.parseInt(text.substring(seriesEnd + 1, slash));
			total = Integer.parseInt(text.substring(slash + 1, headerEnd));
		} catch (NumberFormatException e) {
			return false;
		}
		String series = text.substring(0, seriesEnd);
		if (total < 1 || part < 1 || part > total) {
			return false;
		}
		if (mParts == null) {
			mSeries = series;
			mTotal = total;
			mParts = new byte[total][];
		} else if (!mSeries.equals(series) || mTotal != total || mParts[part - 1] != null) {
			return false;
		}
		byte[] data = new byte[barcode.length - headerEnd - 1];
		System.arraycopy(barcode, headerEnd + 1, data, 0, data.length);
		mParts[part - 1] = data;
		mReceived++;
		mCurrent = part;
		return true;
	}

	public boolean isDone() {
		return mParts != null && mReceived == mTotal;
	}

	public int getTotalBarcodeCount() {
		return mTotal;
	}

	/** The part number of the barcode just accepted, 0 when the last one was refused. */
	public int getCurrentBarcodeNum() {
		return mCurrent;
	}

	/** The staging data of the whole series in part order, null until every part is in. */
	public byte[] getBarcodeData() {
		if (!isDone()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : mParts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
