package com.symbol.tool.stagenow.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

/**
 * What ProcessNfcRead needs to know of the tapped ISO15693 tag: the tag itself, its number of
 * blocks (as a hex string, from the tag's Get System Info answer) and whether it answers Read
 * Multiple Blocks.
 */
public class DataDevice {
	private static final String TAG = DataDevice.class.getSimpleName();
	private final Tag mCurrentTag;
	private String mMemorySize = "0";
	private boolean mMultipleReadSupported = false;

	public DataDevice(Tag tag) {
		mCurrentTag = tag;
		NfcV nfcv = NfcV.get(tag);
		try {
			nfcv.connect();
			// Get System Info: flags, info flags, UID (8), then DSFID, AFI and memory size as the
			// info flags say; the memory size byte holds the number of blocks less one.
			byte[] info = nfcv.transceive(new byte[] { 0x02, 0x2B });
			if (info.length > 10 && info[0] == 0 && (info[1] & 0x04) != 0) {
				int index = 10 + ((info[1] & 0x01) != 0 ? 1 : 0) + ((info[1] & 0x02) != 0 ? 1 : 0);
				mMemorySize = Integer.toHexString((info[index] & 0xFF) + 1).toUpperCase();
			}
			byte[] answer = nfcv.transceive(new byte[] { 0x02, 0x23, 0x00, 0x01 });
			mMultipleReadSupported = answer.length > 0 && answer[0] == 0;
		} catch (Exception ex) {
			Log.e(TAG, "Cannot read the tag's system info: " + ex.getMessage());
		} finally {
			try {
				nfcv.close();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	public Tag getCurrentTag() {
		return mCurrentTag;
	}

	public String getMemorySize() {
		return mMemorySize;
	}

	public boolean isMultipleReadSupported() {
		return mMultipleReadSupported;
	}
}
