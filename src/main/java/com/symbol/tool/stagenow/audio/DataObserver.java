/*
 * Receives decoder callbacks from StreamDecoder and turns them into UI actions. A first byte of
 * 'A' or 'B' opens AudioStagingActivity, passing this observer in the intent as a Serializable, or
 * forwards the hail to the registered IAudioDataListner. Any other first byte closes the audio
 * connection and restarts listening, and decoded data is handed to the listener. Context,
 * listener, decoder and logger are static, so every instance shares them and the latest
 * constructor or registerDataListner call wins. Two per-instance flags, set once data arrives,
 * suppress later error logging, hails and failed-data forwarding.
 */
package com.symbol.tool.stagenow.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.symbol.libaudioservice.audiodecoder;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.StagingLogger;
import com.symbol.tool.stagenow.main.HomeScreen;

import java.io.Serializable;

import org.external.digitalVoices.StreamDecoder;

public class DataObserver implements StreamDecoder.streamObserver, Serializable{
	
	protected static final String TAG = DataObserver.class.getSimpleName();
	
	/**
	 * Java serialization does not write static fields, so an observer restored from the Bundle
	 * sees whatever values these hold at that moment, not saved ones.
	 */
	private static Context mContext = null;
	private static IAudioDataListner mIAudioDataListner = null;
    public static audiodecoder audiodecoder = null;
    private static StagingLogger mLog;
    /**
     * Set by onGotData. Once true, hails no longer open or notify the staging screen, and failed
     * data is no longer forwarded.
     */
    private boolean isAlreadyunbind = false;
    /**
     * Also set by onGotData. While true, bad-CRC messages are not logged and a non-hail first byte
     * does not close or restart the connection.
     */
    private boolean isAlreadydecoded = false;
	
	/**
     * Constructor
     *
     */     
	public DataObserver(Context ctx,audiodecoder audiodecoder) {
		mContext = ctx;
		DataObserver.audiodecoder = audiodecoder;
		mLog = HomeScreen.mLog;
	}
	
	public void registerDataListner(IAudioDataListner iAudioDataListner){
		mIAudioDataListner = iAudioDataListner;
	}
	
    /**
     * Unlike closeConnection, this lets exceptions from the decoder reach the caller.
     */
    public void unbind() {
        
        audiodecoder.unbind(mContext);
        audiodecoder.stopRecording();

    }
    
    public void closeConnection(){
    	Log.i(TAG,"Closing the Audio connection");
        try{
            audiodecoder.unbind(mContext);
            audiodecoder.stopRecording();
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    @Override
    public void onNewMessage(String msg) {
        
        Log.i(TAG,"onNewMessage "+ msg);
        if (msg.equals("Decode: BAD CRC") && !isAlreadydecoded){
            mLog.error("Error in Receiving Data (Bad CRC)");
        }
        if (msg.equals("endOfStream")){
            if(mContext instanceof HomeScreen){
                ((HomeScreen)mContext).dismissDisabledialog();
            }
        }
		if(msg.equals("Decode: Start"))
		{
			if(mContext instanceof HomeScreen)
			{
				((HomeScreen)mContext).dismissEnabledialog();
			}
		}
    }

    @Override
    public void onFirstByte(byte firstByte) {
        
        char letter = (char) firstByte;
        Log.i(TAG,"onFirstByte , The first byte is " + letter);
        
        // When the hail is received, the audio staging screen is opened unless it is already showing.
        if(letter == 'A' || letter == 'B'){
            // isAlive is set before the activity starts, so a second hail arriving in the meantime
            // takes the listener branch instead of launching another screen.
            if(!AudioStagingActivity.isAlive && !isAlreadyunbind){
            	AudioStagingActivity.isAlive = true;
                Intent intent = new Intent(mContext, AudioStagingActivity.class);
                Bundle mBundle = new Bundle();
                // The observer travels under Constants.DATA_OBSERVER_OBJ. mContext must be an
                // Activity here, or the cast below throws ClassCastException.
                mBundle.putSerializable(Constants.DATA_OBSERVER_OBJ, this);
                intent.putExtras(mBundle);
                ((Activity)mContext).startActivityForResult(intent, 2);
            }
            else{
                if(mIAudioDataListner != null && !isAlreadyunbind){
                    mIAudioDataListner.onNewMessage();
                }
            }
            return;
        }else if(!isAlreadydecoded){
        	// if the first byte is none of the above conditions, then close the connection
            closeConnection();
            // With no staging screen open, HomeScreen rebinds the service after 1000 ms. The
            // Handler is created inside runOnUiThread because a Handler built without arguments
            // needs the current thread's Looper, which the decoder callback thread may lack.
            if(!AudioStagingActivity.isAlive){
            	((Activity)mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    	Handler handler = new Handler();
                    	handler.postDelayed(new Runnable() {
                            public void run() {
                            	if(mContext instanceof HomeScreen){
                            		((HomeScreen)mContext).bindService();
                            		isAlreadydecoded = false;
                            	}
                                Log.i(TAG, "Restarting the audio service after wrong hail message from home screen");
                            }
                        }, 1000);
                    }
                });
            }
            else{
                // With the staging screen open, the listener restarts the audio service; if no
                // listener is registered, nothing is restarted.
                if(mIAudioDataListner != null){
                	mIAudioDataListner.restartAudioService();
                	isAlreadydecoded = false;
                } 
            }
        }
    }

    @Override
    public void onHail() {
        Log.i(TAG,"onHail");
    }

    @Override
    public void onFailedData(byte[] data) {
        Log.i(TAG,"onFailedData");
        if(mIAudioDataListner != null && !isAlreadyunbind)
        	mIAudioDataListner.onFailedData(data);
    }

    @Override
    public void onGotData(byte[] data) {
        Log.i(TAG,"onGotData");
        mLog.info("Received data successfully , Beginning to stage");
        // Both flags are set before forwarding, so callbacks that arrive while the listener stages
        // the data are ignored, as the field comments describe.
        isAlreadydecoded = true;
        isAlreadyunbind = true;
        if(mIAudioDataListner != null)
        	mIAudioDataListner.onGetData(data);        
    }

    @Override
    public void onComplete() {
        Log.i(TAG,"onComplete");
    }
}
