/*
 * Stand-in for the device's audio decoder service (com.symbol.libaudioservice), which listens to
 * the microphone and decodes staging sounds; neither can be had here. Instead of sound it reads
 * transmissions, already decoded, from the text file named by the Java system property
 * "stagenow.audio.input", one transmission per line, and plays one per second of the main
 * looper's clock:
 *   first character  the transmission's first byte ('A' or 'B' for a staging profile)
 *   the rest         its data (for staging, the Base64 text of the staging file)
 *   a leading '!'    marks the line as damaged: its data fails its check.
 * Starting to record tells the observer onNewMessage("Decode: Start"). A second later the first
 * transmission begins, and each lasts TRANSMISSION_MS, the next beginning as one ends. As it
 * begins the observer hears onNewMessage("Decode: Start"), onHail() and onFirstByte; as it ends,
 * onGotData or, for a damaged line, onNewMessage("Decode: BAD CRC") and onFailedData, then
 * onComplete. The end reaches only an observer that is still recording. Stopping ends the
 * stream with onNewMessage("endOfStream"). The place in the file is
 * shared by every decoder, as the sound in the room is; lines already played are not repeated.
 */
package com.symbol.libaudioservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.external.digitalVoices.StreamDecoder;

public class audiodecoder {
	public static final String INPUT_PROPERTY = "stagenow.audio.input";
	public static final long TRANSMISSION_MS = 1000;
	private static String sInputPath = null;
	private static List<String> sLines = null;
	private static int sNextLine = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private StreamDecoder.streamObserver mObserver = null;

	public boolean bindService(Context context, Runnable onReady) {
		mHandler.post(onReady);
		return true;
	}

	public void unbind(Context context) {
	}

	public boolean isListening() {
		return mObserver != null;
	}

	public void startRecording(final StreamDecoder.streamObserver observer) {
		mObserver = observer;
		observer.onNewMessage("Decode: Start");
		mHandler.postDelayed(new Runnable() {
			private String mPlaying = null;

			@Override
			public void run() {
				if (mObserver != observer) {
					return;
				}
				if (mPlaying != null) {
					end(observer, mPlaying);
				}
				mPlaying = mObserver == observer ? begin(observer, nextLine()) : null;
				if (mObserver == observer) {
					mHandler.postDelayed(this, TRANSMISSION_MS);
				}
			}
		}, TRANSMISSION_MS);
	}

	public void stopRecording() {
		StreamDecoder.streamObserver observer = mObserver;
		mObserver = null;
		if (observer != null) {
			observer.onNewMessage("endOfStream");
		}
	}

	/** Begins the line's transmission and returns it, or null when there is none. */
	private static String begin(StreamDecoder.streamObserver observer, String line) {
		String transmission = line == null ? "" : line.startsWith("!") ? line.substring(1) : line;
		if (transmission.isEmpty()) {
			return null;
		}
		observer.onNewMessage("Decode: Start");
		observer.onHail();
		observer.onFirstByte((byte) transmission.charAt(0));
		return line;
	}

	private static void end(StreamDecoder.streamObserver observer, String line) {
		boolean damaged = line.startsWith("!");
		byte[] data = line.substring(damaged ? 2 : 1).getBytes(StandardCharsets.US_ASCII);
		if (damaged) {
			observer.onNewMessage("Decode: BAD CRC");
			observer.onFailedData(data);
		} else {
			observer.onGotData(data);
		}
		observer.onComplete();
	}

	private static synchronized String nextLine() {
		String path = System.getProperty(INPUT_PROPERTY);
		if (path == null) {
			return null;
		}
		if (!path.equals(sInputPath)) {
			try {
				sLines = Files.readAllLines(Paths.get(path), StandardCharsets.US_ASCII);
			} catch (IOException e) {
				return null;
			}
			sInputPath = path;
			sNextLine = 0;
		}
		return sNextLine < sLines.size() ? sLines.get(sNextLine++) : null;
	}
}
