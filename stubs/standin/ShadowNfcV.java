/*
 * Stand-in for an ISO15693 (NfcV) tag held to the device, which can't be had here: a Robolectric
 * shadow of android.nfc.tech.NfcV that answers the tag commands from a memory image, the file
 * named by the Java system property "stagenow.nfc.image" (its bytes are the tag's memory, four
 * bytes a block, at most 256 blocks). It answers Get System Info (0x2B), Read Single Block (0x20)
 * and, unless "stagenow.nfc.multiread" is "false", Read Multiple Blocks (0x23), with the ISO15693
 * response flag first (0 ok, 1 error followed by an error code).
 */
package standin;

import android.nfc.tech.NfcV;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
	public static final String IMAGE_PROPERTY = "stagenow.nfc.image";
	public static final String MULTIREAD_PROPERTY = "stagenow.nfc.multiread";
	private static final int BLOCK_SIZE = 4;

	@Override
	@Implementation
	protected void connect() throws IOException {
		memory();
		super.connect();
	}

	@Implementation
	protected byte[] transceive(byte[] command) throws IOException {
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		byte[] memory = memory();
		int blocks = memory.length / BLOCK_SIZE;
		boolean extended = (command[0] & 0x08) != 0;
		switch (command[1]) {
		case 0x2B: {
			byte[] answer = new byte[15];
			answer[1] = 0x0F; // DSFID, AFI, memory size and IC reference follow the UID
			answer[12] = (byte) (blocks - 1);
			answer[13] = BLOCK_SIZE - 1;
			return answer;
		}
		case 0x20:
			return read(memory, address(command, extended), 1);
		case 0x23:
			if ("false".equals(System.getProperty(MULTIREAD_PROPERTY))) {
				return new byte[] { 1, 0x01 }; // command not supported
			}
			return read(memory, address(command, extended), (command[extended ? 4 : 3] & 0xFF) + 1);
		default:
			return new byte[] { 1, 0x01 };
		}
	}

	private static int address(byte[] command, boolean extended) {
		return (command[2] & 0xFF) | (extended ? (command[3] & 0xFF) << 8 : 0);
	}

	private static byte[] read(byte[] memory, int first, int count) {
		if (first + count > memory.length / BLOCK_SIZE) {
			return new byte[] { 1, 0x10 }; // block not available
		}
		byte[] answer = new byte[1 + count * BLOCK_SIZE];
		System.arraycopy(memory, first * BLOCK_SIZE, answer, 1, count * BLOCK_SIZE);
		return answer;
	}

	private static byte[] memory() throws IOException {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (path == null) {
			throw new IOException("Tag was lost");
		}
		byte[] image = Files.readAllBytes(Paths.get(path));
		int blocks = Math.min((image.length + BLOCK_SIZE - 1) / BLOCK_SIZE, 256);
		return Arrays.copyOf(image, blocks * BLOCK_SIZE);
	}
}
