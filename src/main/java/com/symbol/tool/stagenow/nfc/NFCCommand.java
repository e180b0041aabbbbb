package com.symbol.tool.stagenow.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * ISO15693 read commands sent through NfcV. Each answer starts with the response flag (0 ok,
 * 1 error), followed by the data of the blocks read. A block address is two bytes, most
 * significant first; addresses past block 255 use the protocol extension flag.
 */
public class NFCCommand {
	private static final String TAG = NFCCommand.class.getSimpleName();
	private static final byte[] ERROR = { 1 };
	/** The most blocks one Read Multiple Blocks command asks for. */
	private static final int MAX_BLOCKS_PER_READ = 32;

	private static byte[] send(Tag tag, byte[] command) {
		NfcV nfcv = NfcV.get(tag);
		try {
			nfcv.connect();
			byte[] answer = nfcv.transceive(command);
			return (answer == null || answer.length == 0) ? ERROR : answer;
		} catch (Exception ex) {
			Log.e(TAG, "Tag command failed: " + ex.getMessage());
			return ERROR;
		} finally {
			try {
				nfcv.close();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	private static byte[] command(byte code, byte[] address, int extra) {
		boolean extended = address[0] != 0;
		byte[] cmd = new byte[(extended ? 4 : 3) + (extra >= 0 ? 1 : 0)];
		cmd[0] = (byte) (extended ? 0x0A : 0x02);
		cmd[1] = code;
		cmd[2] = address[1];
		if (extended) {
			cmd[3] = address[0];
		}
		if (extra >= 0) {
			cmd[cmd.length - 1] = (byte) extra;
		}
		return cmd;
	}

	public static byte[] SendReadSingleBlockCommand(Tag tag, byte[] address, DataDevice dataDevice) {
		return send(tag, command((byte) 0x20, address, -1));
	}

	/** Reads nbBlocks blocks (1 to 32) from the address with one Read Multiple Blocks command. */
	public static byte[] SendReadMultipleBlockCommandCustom(Tag tag, byte[] address, byte nbBlocks, DataDevice dataDevice) {
		return send(tag, command((byte) 0x23, address, (nbBlocks & 0xFF) - 1));
	}

	/** Reads any number of blocks with as many Read Multiple Blocks commands as it takes. */
	public static byte[] SendReadMultipleBlockCommandCustom2(Tag tag, byte[] address, byte[] nbBlocks, DataDevice dataDevice) {
		int first = Helper.Convert2bytesHexaFormatToInt(address);
		int remaining = Helper.Convert2bytesHexaFormatToInt(nbBlocks);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		while (remaining > 0) {
			int count = Math.min(remaining, MAX_BLOCKS_PER_READ);
			byte[] answer = SendReadMultipleBlockCommandCustom(tag, Helper.ConvertIntTo2bytesHexaFormat(first),
					(byte) count, dataDevice);
			if (answer[0] != 0) {
				return answer;
			}
			out.write(answer, 1, answer.length - 1);
			first += count;
			remaining -= count;
		}
		return out.toByteArray();
	}

	/** Reads the blocks one Read Single Block command at a time, for tags without multiple reads. */
	public static byte[] Send_several_ReadSingleBlockCommands_NbBlocks(Tag tag, byte[] address, byte[] nbBlocks, DataDevice dataDevice) {
		int first = Helper.Convert2bytesHexaFormatToInt(address);
		int count = Helper.Convert2bytesHexaFormatToInt(nbBlocks);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		for (int block = first; block < first + count; block++) {
			byte[] answer = SendReadSingleBlockCommand(tag, Helper.ConvertIntTo2bytesHexaFormat(block), dataDevice);
			if (answer[0] != 0) {
				return answer;
			}
			out.write(answer, 1, answer.length - 1);
		}
		return out.toByteArray();
	}
}
