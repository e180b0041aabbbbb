/*
 * Collects a series of scanned barcodes delivered by intents, shows in a grid which parts of the
 * series have arrived, and hands the assembled bytes to a background task that runs the batch once
 * the series is complete. A bin file at a fixed device path, if present when the screen is
 * created, is read and staged the same way. Both sources need the MX service to be ready. If it is
 * not, the bytes wait in mStageData, mIsAutoBinData records where they came from, and the
 * MXISReady callback later starts the task through HandleBarcodeOrBin. When the task ends it sends
 * analytics and finishes the activity, and onDestroy then reports the result.
 */
package com.symbol.tool.stagenow.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.AnalyticsUploader;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.IStatusMgrObserver;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.ManageBatch;
import com.symbol.tool.stagenow.common.ScanStatus;
import com.symbol.tool.stagenow.common.ScanStatusBinder;
import com.symbol.tool.stagenow.common.SendStagingResult;
import com.symbol.tool.stagenow.common.StagingLogger;
import com.symbol.tool.stagenow.common.StatusMgrService;
import com.symbol.tool.stagenow.common.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DecodeBarcode extends Activity implements IMXReadyListener {
	protected final static String TAG  = DecodeBarcode.class.getSimpleName();

	

	/**
	 * Static logger assigned in Init and used from background threads too, so it stays null if
	 * Init never ran.
	 */
	public static StagingLogger mLog = null;
	/**
	 * Accumulates the current barcode series; refreshViews replaces it after each staging run and
	 * onDestroy clears it.
	 */
	private  BarcodeData _barcode = null;
	private TextView mTextView = null;
	/**
	 * One entry per barcode in the series, with ids starting at 1; mScannedList holds the grid
	 * positions already scanned, and both are shared with the ScanStatusBinder adapter.
	 */
	List<ScanStatus> mScanStatusList = null;
        List mScannedList = null;
	SharedPreferences.Editor edit = null;
	SharedPreferences sharedPref = null;
	Intent initialIntent = null;
	// Bar code List view
	private GridView mBarcodeView;

	// Bar code scanner binder
	ScanStatusBinder mScanStausBinder = null;

	private Context barcodeContext = null;

	Toast toast_stagingInProgress = null;

	MXMFCommunicator mMxCommunicator;

	/**
	 * True while mStageData holds bin-file bytes waiting for the MX service; it selects the branch
	 * in HandleBarcodeOrBin that also deletes the bin file.
	 */
	boolean mIsAutoBinData = false;
	ProgressDialog mMxStatus = null;
	/**
	 * Bytes to stage, from either the barcode series or the bin file, read again by
	 * HandleBarcodeOrBin when MX becomes ready.
	 */
	byte[] mStageData = null;
	//Staging Analytics
	private long mMXStartTime, mMXDuration, mStageStartTime, mStageDuration;
	private String mStageStatus = "";
	
	
	public ProgressDialog dialog = null;
	public Dialog invalidBarcodeDialog = null;
	boolean isInForeground = true;
	public MXInitialization mMXInitialization = null;
	private boolean barcodeResult = false;
	/**
	 * Set only when the staging task has finished; onDestroy sends a result only in that case.
	 */
	private boolean stagingcompleted = false;
	
	boolean isViewInit = false;
	Button mClearBarcodeButton;
	
	private ManageBatch mManageBatch = null;
	
	/**
	 * Guards against starting staging twice for one series; it is cleared when the first barcode
	 * builds the views and set again when staging starts or the views are reset.
	 */
	private boolean isReadFinalBarCode = true;
	
	private EditText mPasswordInput = null;
	
	private PowerManager.WakeLock wakeLock;
	
	
	
	/**
	 * As task root the screen only opens HomeScreen and finishes, skipping Init, so the rest of
	 * this method runs only when another activity launched it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    try
	    {
		    // Staging start time
			mStageStartTime = SystemClock.elapsedRealtime();
		    
	    	String title = "<b>StageNow</b> > Barcodes";
			super.onCreate(savedInstanceState);
			setTitle(Html.fromHtml(title));
			barcodeContext = this;
			setContentView(R.layout.decode_barcode);
			Log.d(TAG, "-----onCreate() called");
	    	if(this.isTaskRoot())
			{
				stagingcompleted = false;
				Intent intent = new Intent(this, HomeScreen.class);
				startActivity(intent);
				this.finish();
			}
			else
			{
				// Must exist before Init, whose last step registers through it.
				mMXInitialization = new MXInitialization(this);
				Init();
				mLog.info("Start of Barcode Staging");
	
				MXMFCommunicator.SetStagingStatus(false);
				initialIntent = getIntent();
				// The launching intent is processed off the UI thread, which is why handleBarcode
				// posts every view change through runOnUiThread; the bin-file check below runs at
				// the same time on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						 processIntent(initialIntent);	 
					}}).start();
	
				/* Handle auto.rd staging here */
				File file = new File("/enterprise/airbeam/install/SN_config.bin");
				if(file.exists()){
					Log.i(TAG, "File is exists");
					processAutoBinFile(file.toString());
					
				}
			}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Creates the communicator and a fresh BarcodeData only on the first call; later calls just
	 * rebind when the service is unavailable.
	 */
	private void Init()
	 {
		  Log.d(TAG, "-----Init");
		  
		// Initialize the logger
			mLog = StagingLogger.getIntstance(this);

		  sharedPref = new StagingSharedPreferences("/enterprise/usr/stagenow/config.xml");
		  edit = sharedPref.edit();		
		  if (mMxCommunicator == null)
		  {
			  mMxCommunicator = MXMFCommunicator.getMxComminicator(this);
			  _barcode = new BarcodeData();
			  bindMXonStart();
		  }
		  else
		  {
			if(!(mMxCommunicator.isMxServiceAvailable()))
			{
				bindMXonStart();
			}
		  }
          mMXInitialization.registerForMxReady(Constants.DECODE_BARCODE);
	 }
	 /**
	  * Binds only when the service is not available; exceptions are logged and swallowed, so a
	  * failed bind shows up only as MX never becoming ready.
	  */
	 private void bindMXonStart()
	 {
		try {
			Log.d(TAG, "-----bindMXonStart");
			if(!(mMxCommunicator.isMxServiceAvailable()))
			{
				mMxCommunicator.BindOnStart();	
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "-----bindMXonStart end");
	 }
	 
	 /**
	  * Recreates the communicator if it was cleared, then applies the same conditional bind.
	  */
	 private void HandleMXCommunication()
	 {
		  Log.d(TAG, "-----HandleMXCommunication");
		 if(mMxCommunicator == null)
		 {
			mMxCommunicator = MXMFCommunicator.getMxComminicator(this);
		 }
		 bindMXonStart();
		  Log.d(TAG, "-----HandleMXCommunication complete");
	 }

	/**
	 * onConfigurationChanged Event Override
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only the DECODE action is handled; a null intent, a null action or any other action does
	 * nothing here. Called from a worker thread in onCreate and from the UI thread in onNewIntent.
	 */
	private void processIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().contentEquals("com.symbol.tool.stagenow.DECODE")) {
            	ProcessScannerData(intent);
            } else if (intent.getIntExtra("mode", -1) != -1) {
            }
        }
    }
	
	//To process bar codes from the intent
	 public void ProcessScannerData(Intent ScannerServiceIntent) {
			Log.d(TAG, "-----ProcessScannerData");
			// The extra is expected to be a list of byte arrays, one per decoded barcode; when it
			// is absent nothing is processed.
			ArrayList<byte[]> ScanDataList = (ArrayList<byte[]>) ScannerServiceIntent
			.getSerializableExtra("com.motorolasolutions.emdk.datawedge.decode_data");
			
			if (ScanDataList != null) {
			for (int index = 0; index < ScanDataList.size(); index++) {
				byte[] data = ScanDataList.get(index);
				// A barcode is accepted only while no staging runs and the staging progress dialog
				// is not showing; otherwise it is dropped and a toast is shown.
				if(!MXMFCommunicator.getStagingStatus() && (dialog == null || !dialog.isShowing()))
				{
					handleBarcode(data);
				}
				else
				{
					DecodeBarcode.this.runOnUiThread(new Runnable(){
						public void run()
						{
		                    toast_stagingInProgress = Toast.makeText(barcodeContext,"Staging is in progress, not allowed to scan", Toast.LENGTH_SHORT);
		                    toast_stagingInProgress.show();
						}
					});
					mLog.warn("Staging is in progress, not allowed to scan");
				}
				}
			}
			Log.d(TAG, "-----ProcessScannerData end");
	}
	


	/**
	 * Adds one barcode to the series. A rejected barcode opens the invalid-barcode dialog but the
	 * rest of the method still runs. The first barcode builds the grid; later ones update it; once
	 * the series reports done, staging starts through HandleEncryption.
	 */
	public void handleBarcode(final byte[] scanData) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (toast_stagingInProgress != null
						&& toast_stagingInProgress.getView()
								.getWindowVisibility() == View.VISIBLE){
					toast_stagingInProgress.cancel();
				}
			}
		});

		// Any visible in-progress toast is cancelled first so it does not linger over the new
		// scan.
		if(!_barcode.addBarcode(scanData)){					
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showInvalidBarcodeDialog();					
				}
			});
			
		}
		
		if(!isViewInit){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initBarcodeViews();
				}
			});
			// These flags change at once on the calling thread while initBarcodeViews is only
			// queued, so the next barcode takes the update branch.
			isViewInit = true;
			isReadFinalBarCode = false;
		}
		else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateScanCount();
				}
			});
		}
		
		// Checking isReadFinalBarCode keeps a barcode that arrives after completion from starting
		// a second staging run.
		if(_barcode.isDone() && !isReadFinalBarCode){
			Log.d(TAG, "All bar codes are read, procceding to stage");
			isReadFinalBarCode = true;
			HandleEncryption();
		} else if (mPasswordInput != null){
			mPasswordInput.setText("");
		}
		
	}
	
	/**
	 * Delegates to showStageDialog, whose OK button closes this screen.
	 */
	private void showInvalidBarcodeDialog() {
		showStageDialog();
	}

	/**
	 * Builds one ScanStatus per barcode in the series; for a total of 3 the ids are 1, 2, 3 at
	 * grid positions 0, 1, 2. The adapter is created once and afterwards only notified;
	 * refreshViews replaces the list between series.
	 */
	private void initBarcodeViews(){
		int totalBarcodes = _barcode.getTotalBarcodeCount();

		mClearBarcodeButton = (Button) findViewById(R.id.clear);
		mClearBarcodeButton.setVisibility(1);
		mClearBarcodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clearing the series ends the screen rather than resetting the grid.
				shutDownActivity();
			}
		});
		
	

        if (mScanStatusList == null){
        	mScanStatusList = new ArrayList<ScanStatus>();
            mScannedList = new ArrayList();
        }
        
        
        for (int i = 1; i <= totalBarcodes; i++) {
        	ScanStatus s = new ScanStatus();
			  s.mScanId = i;
			  mScanStatusList.add(s);
		  }
        
        if (mScanStausBinder == null) {
            mScanStausBinder = new ScanStatusBinder(this, mScanStatusList, mScannedList);

            mBarcodeView = (GridView)findViewById(R.id.barcodeList);
            mBarcodeView.setAdapter(mScanStausBinder);
        } else {
            // Notify BaseAdapter
            mScanStausBinder.notifyDataSetChanged();
        }
          
		
		// Skips updating views once the activity is finishing.
		if (!((Activity)barcodeContext).isFinishing()){
			updateScanCount();
		}

	}

	
	/**
	 * Maps the current barcode number to its grid position and records it as scanned; for example
	 * number 2 in ids 1, 2, 3 gives position 1. A number of 0 or less marks nothing, and the title
	 * always shows the series total.
	 */
	private void updateScanCount() {
		int curr = _barcode.getCurrentBarcodeNum();
		if (curr > 0) {
			int removePos = getBarcodePosition(curr);
			
	        // Add position to scanned list
	        if (removePos != -1) {
	            mScannedList.add(Integer.valueOf(removePos));
	            mScanStausBinder.notifyDataSetChanged();
	        } else {
	        	Log.e(TAG, "Bar code position may be -1 or higher than the barcode list, removePos = "+removePos);
	        }
		}

		mTextView = (TextView) findViewById(R.id.barcode_title_1);
		int totalbarcode = _barcode.getTotalBarcodeCount();
		int i = totalbarcode - getTotalScanned();
		mTextView.setText("Number of Barcodes in the series : " + totalbarcode);
		
		// Focus is requested through the UI queue because this method is also reached from
		// initBarcodeViews.
		runOnUiThread(new Runnable(){
			public void run(){
				findViewById(R.id.barcodeGrid).requestFocus();
			}
		});
	}


	
	/**
	 * Stages with an empty password, which doInBackground treats as no passphrase.
	 */
	public void HandleEncryption()
	{
		ProcessScannedData("");
	}
	
	/**
	 * Reads the whole file into mStageData. It returns false when the file is missing or empty and
	 * true otherwise, including when reading threw. If MX is ready the task starts and the file is
	 * deleted at once; otherwise deletion waits for HandleBarcodeOrBin.
	 */
	public boolean processAutoBinFile(String binFilePath) {

		File binFileObj = new File(binFilePath);
		if(binFileObj.exists()) {	
				Log.i(TAG,"The length of the bin file is "+binFileObj.length()+"and the file name is "+binFilePath);
				FileInputStream reader = null;
				try {
					reader = new FileInputStream(binFilePath);
					int tmpFileSize = (int)binFileObj.length();
					mStageData = new byte[tmpFileSize];
					
					reader.read(mStageData);
					if(mStageData.length > 0){
						Log.d(TAG, "-----processAutoBinFile, MxReadyReceiver status"  +MxReadyReciver.getMXServiceStatus(this) );
						if (MxReadyReciver.getMXServiceStatus(this) == false) {
							Log.i(TAG, "Mx is not ready");
							mIsAutoBinData = true;
							mMXInitialization.registerForMXReadyListener(this);
							mMXInitialization.mxReady(Constants.DECODE_BARCODE);
						} else {
							Log.i(TAG, "Mx is ready");
							AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
							asyncProcess.execute();
							deleteConfigFile(binFilePath);
						}
					}else {	
						return false;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (reader != null){
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
		
		}
		else
		{
			return false;
		}
		
		
		
		return true;
	}
	/**
	 * Posted from doInBackground's finally block so the grid is reset on the UI thread after every
	 * run, whether it succeeded or threw.
	 */
	class RefressBarcodeUI implements Runnable{
		@Override
		public void run() {
			refreshViews();
		}
		
	};
	
	/**
	 * Runs one batch. While running it is registered as the status observer, so progress messages
	 * reach its dialog, and onPostExecute removes it. Its constructor replaces the shared
	 * mManageBatch.
	 */
	public class AsyncMxComm extends AsyncTask<String, String, Boolean>  implements IStatusMgrObserver{
		/**
		 * This initial buffer is always replaced by the constructor argument.
		 */
		byte[] data = new byte[5000];

		public AsyncMxComm(byte[] byteArray) {
			this.data = byteArray;
			mManageBatch = new ManageBatch(barcodeContext);
		}
		
		/**
		 * A non-cancelable dialog covers the screen, and its showing state also makes
		 * ProcessScannerData reject new scans during the run.
		 */
		protected void onPreExecute(){			
			StatusMgrService.registerObserver(Constants.DECODE_BARCODE, this);
			DecodeBarcode.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new ProgressDialog(barcodeContext);
					dialog.setIndeterminateDrawable(barcodeContext
							.getResources().getDrawable(
									R.drawable.animation));
					dialog.setIndeterminate(true);
					dialog.setMessage("Scanning Complete.\nStaging in progress...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					if (!((Activity) barcodeContext).isFinishing())
						dialog.show();

				}
			});
			//Staging start time for Analytics
			mMXStartTime = SystemClock.elapsedRealtime();

		}
		
		/**
		 * The first parameter, if any, is the passphrase; null or empty uses the overload without
		 * one. If ProcessBatch throws, b keeps the true assigned before the call.
		 */
		protected Boolean doInBackground(String... params) {
			Boolean b = null;
			try{
				b = true;
				String password = "";
				if(params.length > 0){
					password = params[0];
				}
				if (password != null && !password.isEmpty() ){
					Log.d(TAG, "Passphrase supplied");
					b = mManageBatch.ProcessBatch(data, password);
				}else{										
					b = mManageBatch.ProcessBatch(data);
				}
			}catch(Exception ex){
				Log.e(TAG, Log.getStackTraceString(ex));
				mLog.error("doInBackground: "+Log.getStackTraceString(ex));
			} finally{
				runOnUiThread(new RefressBarcodeUI());
			}
			return b;
		}
		
		
		
		/**
		 * Records completion, sends analytics, dismisses the dialog, removes the observer and
		 * finishes the screen. An exception here, including a null result being unboxed, is logged
		 * instead of propagating.
		 */
		protected void onPostExecute(Boolean result) {
			try
			{
			super.onPostExecute(result);	
			
			mLog.info("End of Barcode Staging");

			stagingcompleted = true;
			barcodeResult = result;
            
			// Staging analytics
            mStageDuration = SystemClock.elapsedRealtime() - mStageStartTime;
            mMXDuration = SystemClock.elapsedRealtime() - mMXStartTime;
            mStageStatus = (result.booleanValue() == false)?"Success":"Failed";
            sendDataToAnalytics();
	
			if(dialog != null && dialog.isShowing()){
				Log.d(TAG, "-----dismiss on postexcecute");
			   dialog.dismiss();
			}
			StatusMgrService.removeObserver(Constants.DECODE_BARCODE);
			publishResult(result);
			}
			catch(Exception ex)
			{
            	mLog.error(TAG +", Exception is expected when application is not active, ex="+ex.getMessage());
				ex.printStackTrace();
			}
	
		}
		


		@Override
		public void notifyStagingStatus(final String message, int typeOfStatus) {

			final int status = typeOfStatus;
			DecodeBarcode.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch(status){
					case 0 : 
						if(dialog != null && dialog.isShowing())
							dialog.setMessage(message);
						break;
					case 1 : 
						if(dialog != null && dialog.isShowing())
							dialog.setMessage(message);
						break;
					case 2 : 
						if(dialog != null && dialog.isShowing()){
							dialog.setMessage(message);
							dialog.setMessage("Staging in progress...");
						}
						break;
					}
				}
			});


		}		
	}

	
	/**
	 * Replaces any showing dialog with a new non-cancelable one. The platform title view is looked
	 * up by identifier only to recolor it.
	 */
	private void showStageDialog() {
		if (invalidBarcodeDialog != null && invalidBarcodeDialog.isShowing())
			invalidBarcodeDialog.dismiss();
		
		invalidBarcodeDialog = new Dialog(barcodeContext);
		int textViewId = invalidBarcodeDialog.getContext().getResources().getIdentifier("android:id/title", null, null);
		TextView tv = (TextView) invalidBarcodeDialog.findViewById(textViewId);
		tv.setTextColor(getResources().getColor(R.color.cyan));

		invalidBarcodeDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		invalidBarcodeDialog.setContentView(R.layout.mic_unavailable);
		invalidBarcodeDialog.setTitle(R.string.invalid_barcode_title);
		invalidBarcodeDialog.setCancelable(false);
		
		
		((TextView)invalidBarcodeDialog.findViewById(R.id.txt)).setText(R.string.invalid_barcode_message);
		
		invalidBarcodeDialog.show();

		Button ok_button = (Button) invalidBarcodeDialog
				.findViewById(R.id.dismiss_button);
		
		ok_button.setText("OK");
		ok_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invalidBarcodeDialog.dismiss();
				// Confirming the invalid-barcode dialog ends the screen, so the series is
				// abandoned.
				shutDownActivity();
				return;
				
				
			}

		});


	}
	
	protected void shutDownActivity() {
		finish();
		
	}
	
	private void exitStageNowApp() {
		
		mLog.info("Exit StageNow Client app");
		if(!isReadFinalBarCode){
		}
		showStageDialog();
	}
	
	/**
	 * A full wake lock keeps the screen on while visible; a new lock is created on every start and
	 * released in onStop only if still held.
	 */
	@Override
	protected void onStart(){
		
		super.onStart();
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		wakeLock.acquire();
		
		
	}
	
	@Override
    protected void onStop() {
		if(toast_stagingInProgress != null && toast_stagingInProgress.getView().getWindowVisibility() == View.VISIBLE){
			toast_stagingInProgress.cancel();
		}
				
		if (wakeLock.isHeld()) 
			wakeLock.release();
		
		super.onStop();
	}

	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
	
	@Override
	public void onBackPressed(){
		// Back key is ignored on this screen
		return;
	}
	// Removes the stageNow config file at the given path
	public boolean deleteConfigFile(String configFilePath) throws Exception{
		Log.i(TAG,"Removing stageNow config file from the autoRD path");
		File configFileObj = new File(configFilePath);
		return configFileObj.delete();
		
	}
	
	/**
	 * Runs on the UI thread, unlike the worker thread used for the launch intent in onCreate.
	 */
	@Override
	public void onNewIntent(Intent intent){
		Log.v("RDDecode:OnNewIntent", "Intent received");
		super.onNewIntent(intent);
		processIntent(intent);
	}

	/**
	 * The result is sent with code 1 and a Result extra only after a staging task completed;
	 * leaving earlier sends nothing. Unbind errors are logged and ignored.
	 */
	@Override
	public void onDestroy(){
		if(stagingcompleted){			
			Intent stageResult = new Intent();
			stageResult.putExtra("Result", barcodeResult);
			new SendStagingResult().sendResult(1, stageResult);
		}
		closeDialog();
		if(toast_stagingInProgress != null && toast_stagingInProgress.getView().getWindowVisibility() == View.VISIBLE){
			toast_stagingInProgress.cancel();
		}
		Log.d(TAG, "In onDestroy");
        if (mMXInitialization != null)
                mMXInitialization.removelistener(Constants.DECODE_BARCODE);
		try {
			mMxCommunicator.unBind();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_barcode = null;
		super.onDestroy();
	}
	
	
	private void closeDialog() {
		if(dialog != null && dialog.isShowing()){
			Log.d(TAG, "-----dismiss in closeDialog()");
			dialog.dismiss();
	}
	}
	@Override
	protected void onResume() {
		super.onResume();
        // Registers again each time the screen returns to the foreground.
        mMXInitialization.registerForMxReady(Constants.DECODE_BARCODE);
		isInForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(toast_stagingInProgress != null && toast_stagingInProgress.getView().getWindowVisibility() == View.VISIBLE){
			toast_stagingInProgress.cancel();
		}
		isInForeground = false;
	}
	
	/**
	 * Takes the assembled series, ensures the bind, and clears mIsAutoBinData so a later MXISReady
	 * takes the barcode branch. When MX is not ready the password is not kept; HandleBarcodeOrBin
	 * later executes with no parameters.
	 */
	private void ProcessScannedData(String password){
		Log.d(TAG, "-----ProcessScannerData(String password) start");
		mStageData = _barcode.getBarcodeData();
		HandleMXCommunication();
		mIsAutoBinData = false;
		Log.d(TAG, "-----ProcessScannerData(String password), MxReadyReceiver status"  +MxReadyReciver.getMXServiceStatus(this) );
		if (MxReadyReciver.getMXServiceStatus(this) == false) {
			mMXInitialization.registerForMXReadyListener(this);
	        mMXInitialization.mxReady(Constants.DECODE_BARCODE);
		} else {
			if(mStageData != null && mStageData.length > 0)
			{
				AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
				asyncProcess.execute(password);
			}
		}
	}

	@Override
	public void MXISReady() {
		Log.i(TAG, "MXISReady() is invoked");
		HandleBarcodeOrBin();
	}

	@Override
	public void ISMXInstalled() {

	}	
	
	/**
	 * Linear search relying on ScanStatus equality with a new ScanStatus(curr); returns the index
	 * of the first match, for example 2 for id 3 in ids 1, 2, 3, or -1 when none matches.
	 */
	private int getBarcodePosition(int curr){
	    // Current iterator position.
	    int barcodePos = -1;
	    for(ScanStatus st: mScanStatusList){
		     barcodePos++;
		     
		
		    if(st.equals(new ScanStatus(curr))){
		        //barcode is found
		        return barcodePos;
		    }
	    }
	    //barcode is not found.

	    Log.d(TAG, "Remove Barcode positoned at "+barcodePos);
	    return -1;
	}
	
	private int getTotalScanned(){
		return mScanStatusList.size();
	}
	/**
	 * The result argument is not used here; it is reported later from onDestroy.
	 */
	public void publishResult(Boolean result){
		finish();
	}
	
	/**
	 * Builds a pipe-separated key=value string in which only the last field has no trailing pipe,
	 * then passes it to the shared uploader.
	 */
	private void sendDataToAnalytics(){
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        
        StringBuilder sb = new StringBuilder();
        SettingPreferences appSharedPref = new SettingPreferences(barcodeContext);
		sb.append("TimeZone=" + Constants.getTimeZone() + "|");
		sb.append("RDToSNMigration=" + appSharedPref.getRDMigrationFlag() + "|");
		sb.append("StageNow_Version=" + Constants.getStageNowClientVersion(barcodeContext)+"|");
		sb.append("STAGE_MODALITY=BAR_CODE_STAGE|");
		sb.append("STAGE_STATUS=" + mStageStatus + "|");
		sb.append("MXDuration=" + mMXDuration + "|");
		sb.append("STAGE_DURATION=" + mStageDuration+"|");
		sb.append("DEVICE_MODEL=" + Build.MODEL + "|");
		sb.append("DEVICE_IMEI=" + telephonyManager.getDeviceId());
		Log.d("SNAnalytics", sb.toString());
		UploadManager analyticsUploader = AnalyticsUploader.getUploaderInstance();
		analyticsUploader.uploadData(this,sb);
	}

	/**
	 * Resets for a new series with a fresh BarcodeData, scan list and adapter, and hides the clear
	 * button; mScannedList is passed on as it is.
	 */
	private void refreshViews(){	
		_barcode = new BarcodeData();
		isViewInit = false;
		isReadFinalBarCode = true;
		
		mScanStatusList = new ArrayList<ScanStatus>();
        mScanStausBinder = new ScanStatusBinder(this, mScanStatusList, mScannedList);

        mBarcodeView = (GridView)findViewById(R.id.barcodeList);
        mBarcodeView.setAdapter(mScanStausBinder);
        mClearBarcodeButton = (Button) findViewById(R.id.clear);
        mClearBarcodeButton.setVisibility(Button.INVISIBLE);
	}
	
	
	/**
	 * AsyncTask is started from the UI thread through runOnUiThread because this is reached from
	 * the MX-ready callback. Nothing happens when mStageData is null. The bin branch deletes the
	 * file at the fixed bin path after queuing the task.
	 */
	public void HandleBarcodeOrBin(){
		Log.d(TAG, "-----HandleBarcode start");
		if(mStageData != null){
			if (mIsAutoBinData == true) {
				Log.d(TAG, "notifyMxReady, true case");
				runOnUiThread(new Runnable() {
					public void run() {
						AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
						asyncProcess.execute();
					}
				});
				mIsAutoBinData = false;
				try{
				deleteConfigFile("/enterprise/airbeam/install/SN_config.bin");
				} catch (Exception e) {
				e.printStackTrace();
				}
			} else {
				if(mStageData != null && mStageData.length > 0){
					Log.d(TAG, "Barcode data Staging begin..." );
					try
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
								asyncProcess.execute();
							}
						});
					}
					catch(Exception e)
					{
						Log.d(TAG, "excepion");
					}
				}
			}
		}
		Log.d(TAG, "-----HandleBarcode end");
	}
	
}
