/*
 * Stand-in for the device's sound decoder library (org.external.digitalVoices), which can't be
 * had here. Only the observer interface that the app implements is given; the decoding itself is
 * done by the audiodecoder stand-in, which reads already-decoded transmissions from a file.
 */
package org.external.digitalVoices;

public class StreamDecoder {

	/** Told what the decoder hears, in this order per transmission. */
	public interface streamObserver {
		void onNewMessage(String msg);

		void onHail();

		void onFirstByte(byte firstByte);

		void onFailedData(byte[] data);

		void onGotData(byte[] data);

		void onComplete();
	}
}
