package com.symbol.tool.stagenow.audio;

/** The audio staging screen, as DataObserver tells it what the decoder heard. */
public interface IAudioDataListner {
	/** Another hail came: the last transmission was not received, a new attempt starts. */
	void onNewMessage();

	void onFailedData(byte[] data);

	void onGetData(byte[] data);

	/** A hail that is not a staging transmission came: listen anew. */
	void restartAudioService();
}
