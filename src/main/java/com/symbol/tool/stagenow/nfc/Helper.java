package com.symbol.tool.stagenow.nfc;

/** Conversions between the hex strings, block counts and two-byte addresses of the NFC reads. */
public class Helper {

	/** "0002" gives {0x00, 0x02}: each pair of hex digits is one byte. */
	public static byte[] ConvertStringToHexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** Pads the string with leading zeros to the given number of digits. */
	public static String StringForceDigit(String value, int digits) {
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < digits) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * The number of blocks to read from the hex start block up to the decimal end block, kept
	 * within the tag's memory, as a decimal string.
	 */
	public static String FormatStringNbBlockInteger(String endBlock, String startBlock, DataDevice dataDevice) {
		int start = Integer.parseInt(startBlock, 16);
		int count = Integer.parseInt(endBlock) - start;
		int available = Integer.parseInt(dataDevice.getMemorySize(), 16) - start;
		return String.valueOf(Math.max(Math.min(count, available), 1));
	}

	public static byte[] ConvertIntTo2bytesHexaFormat(int value) {
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) };
	}

	public static int Convert2bytesHexaFormatToInt(byte[] value) {
		return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
	}
}
