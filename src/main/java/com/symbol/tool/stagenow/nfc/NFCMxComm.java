/*
 * Sends one provisioning XML to MX on a background thread, behind a progress dialog, and reports
 * whether it applied. onPreExecute registers the task as the StatusMgr observer under
 * Constants.NFC and shows the dialog, and notifyStagingStatus updates the dialog's text.
 * doInBackground submits the XML and, when MX answers the StatusMgr version query, sends a
 * StatusMgr removal request; onPostExecute dismisses the dialog, reports the outcome and
 * unregisters the observer. The Boolean result is inverted: false means success and true means
 * failure. With isNFCXML set the outcome appears as a toast; otherwise it goes back through
 * ReadTagActivity, along with timings for analytics.
 */
package com.symbol.tool.stagenow.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.IStatusMgrObserver;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StatusMgrService;
import com.symbol.tool.stagenow.main.HomeScreen;

public class NFCMxComm extends AsyncTask<String, String, Boolean> implements IStatusMgrObserver {
	protected static final String TAG = NFCMxComm.class.getSimpleName();
	private Activity context = null;
	private ReadTagActivity mtagActivity = null;
	public ProgressDialog dialog = null;
	/**
	 * False selects the ReadTagActivity path, which uses mtagActivity; only the ReadTagActivity
	 * constructor sets mtagActivity, so the plain Activity constructor needs isnfcEnable true.
	 */
	private boolean isNFCXML = false;
	private String message = null;

	MXMFCommunicator commObj = null;

	public NFCMxComm(Activity context,boolean isnfcEnable, String message)
	{            
		this.context = context;
		this.isNFCXML = isnfcEnable;
		this.message = message;
	}

	public NFCMxComm(ReadTagActivity context,boolean isnfcEnable, String message)
	{            
		this.context = context;
		this.mtagActivity = context;
		this.isNFCXML = isnfcEnable;
		this.message = message;
	}


	@Override
	protected void onPreExecute()
	{   
		Log.i(TAG, "NFCMxComm is called");
		StatusMgrService.registerObserver(Constants.NFC, this);
		dialog = new ProgressDialog(this.context);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminateDrawable(context.getResources().getDrawable(
				R.drawable.animation));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		if(!isNFCXML){
			// Start of the MX timing that onPostExecute turns into mMXDuration.
			mtagActivity.mMXStartTime = SystemClock.elapsedRealtime();
		}
		commObj = MXMFCommunicator.getMxComminicator(context);

	}

	@Override
	protected Boolean doInBackground(String... params) {

		// Starts true, so a null reply or an exception reports failure.
		boolean result = true;
		try {

			// the provisioning XML may carry credentials, so only its length is logged
			Log.i(TAG, "Input xml send to MX, length " + (params[0] != null ? params[0].length() : 0));
			// ProcessInput returns MX's reply directly, which is why the call sits in
			// doInBackground rather than on the UI thread.
			String xmlResponse = commObj.ProcessInput(params[0]);
			Log.i(TAG, "Ouput xml from MX, length " + (xmlResponse != null ? xmlResponse.length() : 0));
			if (xmlResponse != null){

				// result becomes false, meaning success, only when MX replied and the reply holds
				// no errors.
				if (!commObj.ErrorsInMXResponse(xmlResponse)) {
					HomeScreen.mLog.info("NFC Staging Successful.");
					result = false;
				}else {
					HomeScreen.mLog.error("NFC Staging Failed. " + commObj.getErrorMessage());
					result= true;
				}
			}else {
				Log.e(TAG, "Response from Mx is null");
			}
			// checkForStatusMgrisRegistered returns false when MX answered the StatusMgr version
			// query; in that case the StatusMgr dispatch registration for this app is removed once
			// staging is over.
			if(!checkForStatusMgrisRegistered()){
				String remove_Request =

						"<wap-provisioningdoc><characteristic type=\"StatusMgr\" version=\"4.4\" >"+
								"<parm name=\"RequestAction\" value=\"2\"/>"+
								"<characteristic type=\"dispatch-details\">"+
								"<parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/>"+
								"<parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/>"+
								"</characteristic></characteristic></wap-provisioningdoc>";
				commObj.ProcessInput(remove_Request);
			}

		}


		catch (Exception ex) {
			// Exceptions are only logged, and result keeps its value; an exception thrown after a
			// clean reply therefore still reports success.
			Log.e(TAG, Log.getStackTraceString(ex));

		}
		return result;
	}


	@Override
	protected void onPostExecute(Boolean result)    {
		try{
			super.onPostExecute(result);
			HomeScreen.mLog.info("End of NFC Staging");
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (isNFCXML) {
				publishResult(result);

			} else {
				Log.i(TAG, "ASC_XML result " + result);
				Intent stageResult = new Intent();
				stageResult.putExtra("Result", result);
				// Result code 3, with extra Result set to true on failure, goes to whoever started
				// this activity, which is then finished.
				context.setResult(3, stageResult);
				context.finish();
			}

			if (!isNFCXML) {
				// Analytics record Failed for true and Success for false. They also get the MX
				// time since onPreExecute and the whole stage time since mStageStartTime.
				mtagActivity.mStageStatus = result == true ? "Failed"
						: "Success";
				mtagActivity.mMXDuration = SystemClock.elapsedRealtime()
						- mtagActivity.mMXStartTime;
				mtagActivity.mStageDuration = SystemClock.elapsedRealtime()
						- mtagActivity.mStageStartTime;
				mtagActivity.sendDataToAnalytics();
			}

			// The observer is removed last, so status updates keep reaching the dialog until the
			// outcome has been reported.
			StatusMgrService.removeObserver(Constants.NFC);
		}
		catch(Exception ex){

			HomeScreen.mLog.error(TAG + ", Exception context may not be available, ex=" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{

		super.finalize();
	}

	@Override
	public void notifyStagingStatus(final String message,
			final int typeOfStatus) {
		// The dialog is updated on the UI thread, and the isShowing checks make updates after
		// dismissal do nothing.
		context.runOnUiThread(new Runnable() {
			public void run() {
				switch (typeOfStatus) {

				case 0:
					if (dialog != null && dialog.isShowing()) {
						dialog.setMessage(message);
					}
					break;
				case 1:
					if (dialog != null && dialog.isShowing()) {
						dialog.setMessage(message);
					}
					break;
				case 2:
					if (dialog != null && dialog.isShowing()) {
						dialog.setMessage(message);
						// The second setMessage replaces the passed text at once, so for type 2
						// the dialog shows the fixed progress text.
						dialog.setMessage("Staging in progress...");
					}
					break;
				default:
					break;

				}
			}
		});

	}
	private boolean checkForStatusMgrisRegistered() {
		boolean isnotRegistered =true;
		MXMFCommunicator commObj = MXMFCommunicator
				.getMxComminicator(context);
		String requestxml =

				"<wap-provisioningdoc><characteristic-query type=\"MX\" />"
						+ "<characteristic type=\"StatusMgr\">"
						+ "<parm-query name=\"Version\"/>"
						+ "</characteristic>" + "</wap-provisioningdoc>";

		String queryResponse = commObj.ProcessInput(requestxml);


		if (queryResponse != null) {
			// true when the reply is null or carries errors; false means MX answered the StatusMgr
			// version query.
			isnotRegistered =commObj.ErrorsInMXResponse(queryResponse);

		}
		return isnotRegistered;

	}

	public void publishResult(Boolean result) {
		Log.i(TAG, "The result is " + result);
		// false is the success value here, matching doInBackground.
		if(!result){
			Toast.makeText(context, "NFC is Enabled",
					Toast.LENGTH_LONG).show();

		}else{
			Toast.makeText(context, "NFC is not Enabled please try again",
					Toast.LENGTH_LONG).show();
		}

	}

}
