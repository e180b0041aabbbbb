/*
 * Runs a screen that waits for staging data sent as audio, shows progress across up to five
 * listening attempts, and applies the received payload once the MX service is ready. A
 * DataObserver passed in the launching intent makes the callbacks: onNewMessage moves the attempt
 * display forward, onFailedData opens a retry dialog once the count reaches six, and onGetData
 * Base64-decodes the payload and passes it to ProcessAudioData. If MX is not ready, the payload
 * waits in mStageData until MXISReady calls HandleAudioBin. AsyncMxComm then runs
 * BatchCreation.ProcessBatch off the UI thread, sends analytics and finishes with result code 2.
 * Cancel finishes with code 4 and learn-more with code 5, both with a false "Result" extra.
 */
package com.symbol.tool.stagenow.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symbol.libaudioservice.audiodecoder;
import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.AnalyticsUploader;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.IStatusMgrObserver;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StagingLogger;
import com.symbol.tool.stagenow.common.StatusMgrService;
import com.symbol.tool.stagenow.common.UploadManager;
import com.symbol.tool.stagenow.main.HomeScreen;
import com.symbol.tool.stagenow.main.IMXReadyListener;
import com.symbol.tool.stagenow.main.MXInitialization;
import com.symbol.tool.stagenow.main.MxReadyReciver;
import com.symbol.tool.stagenow.main.SettingPreferences;

public class AudioStagingActivity extends Activity implements
        IMXReadyListener, IAudioDataListner {

    /**
     * One row per listening attempt plus a trailing subtext row; onNewMessage reveals and restyles
     * them in order as attempts fail.
     */
    TextView attempt1, attempt2, attempt3, attempt4, attempt5, subtext;
    /**
     * Divider views; each onNewMessage case makes one visible and hides the one before it, so only
     * one divider shows at a time.
     */
    View view_attempt1, view_attempt2, view_attempt3, view_attempt4,
            view_attempt5, view_subtext;
    protected static final String TAG = AudioStagingActivity.class.getSimpleName();
    public static Context activity = null;
    private Context context;
    /**
     * Static, so code outside the activity can read it; it is true from onResume until onDestroy.
     */
    public static boolean isAlive = false;
    /**
     * The decoded payload is kept here so HandleAudioBin can still reach it when MX becomes ready
     * after the data arrived.
     */
    byte[] mStageData = null;
    ProgressDialog mMxStatus = null;
    public ProgressDialog dialog = null;
    private BatchCreation batchCreation = null;
    private Button button = null;
    private TextView textView = null;
    /**
     * Starts at 1 to match the "Attempt #1/5" text set in onCreate; onNewMessage increments it
     * before choosing what to display.
     */
    int attemptCount = 1;
    private Dialog failureDecodeDialog = null;
    DataObserver mDataObserver = null;
    /**
     * One decoder instance is shared by every observer that startAudioService creates, so the
     * recording toggle in onReady always checks the same listening state.
     */
    private audiodecoder decoder = new audiodecoder();
    /**
     * Acquired in onStart and released in onStop, keeping the screen fully on while the device
     * listens.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Stage time runs from onCreate to task completion; MX time runs from onPreExecute to
     * completion. Both are in milliseconds of elapsedRealtime.
     */
    private long mStageDuration, mStageStartTime;
    private long mMXDuration, mMXStartTime;
    private String mStageStatus = "";
    /**
     * Every MX ready and status registration in this class uses the id 1002, and teardown removes
     * that same id.
     */
    public MXInitialization mMXInitialization = null;

    /**
     * Static and copied from HomeScreen.mLog in Init, so it must be assigned before any logging in
     * onCreate.
     */
    public static StagingLogger mLog;
    MXMFCommunicator mMxCommunicator;

    @Override
    protected void onStart() {
        super.onStart();
        // A new lock is created on every onStart; onStop releases it only if held, so each start
        // and stop pair stays balanced.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "DoNotDimScreen");
        wakeLock.acquire();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the staging screen is not closed
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again each time the screen comes to the foreground, in addition to the
        // registration in onCreate.
        mMXInitialization.registerForMxReady(Constants.AUDIO_STAGING);
        isAlive = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so STAGE_DURATION covers the whole time the screen is alive.
        mStageStartTime = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);

        String string = "<b>StageNow</b>" + " > " + "Audio";
        setTitle(android.text.Html.fromHtml(string));
        setContentView(R.layout.audio_staging_activity);
        mMXInitialization = new MXInitialization(this);
        mMXInitialization.registerForMXReadyListener(this);
        mMXInitialization.registerForMxReady(Constants.AUDIO_STAGING);

        // Must run before the mLog.info calls below, because Init is what assigns mLog.
        Init();

        mLog.info("Start of Audio Staging");
        mLog.info("Listening Attempt #1");
        // The observer arrives as a serialized extra under "audio_data"; if the extra is missing,
        // getSerializableExtra returns null and the next line throws.
        mDataObserver = (DataObserver) getIntent().getSerializableExtra(
                "audio_data");
        mDataObserver.registerDataListner(this);
        context = this;
        attempt1 = (TextView) findViewById(R.id.audio_attempt1);
        attempt1.setVisibility(View.VISIBLE);
        attempt1.setText("Attempt #1/5");
        attempt2 = (TextView) findViewById(R.id.audio_attempt2);
        attempt2.setVisibility(View.VISIBLE);
        attempt2.setTypeface(null, Typeface.ITALIC);
        attempt2.setText(R.string.subtext);

        attempt3 = (TextView) findViewById(R.id.audio_attempt3);
        attempt4 = (TextView) findViewById(R.id.audio_attempt4);
        attempt5 = (TextView) findViewById(R.id.audio_attempt5);
        subtext = (TextView) findViewById(R.id.audio_subtext);

        view_attempt1 = findViewById(R.id.view_attempt1);
        view_attempt2 = findViewById(R.id.view_attempt2);
        view_attempt3 = findViewById(R.id.view_attempt3);
        view_attempt4 = findViewById(R.id.view_attempt4);
        view_attempt5 = findViewById(R.id.view_attempt5);
        view_subtext = findViewById(R.id.view_subtext);
        button = (Button) findViewById(R.id.cancel_audio);
        // Cancel closes the observer connection first so no further audio callbacks arrive, then
        // returns code 4 with Result=false.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDataObserver.closeConnection();

                Intent intent2 = new Intent();
                intent2.putExtra("Result", false);
                setResult(4, intent2);
                finish();
            }

        });

    }

    /**
     * Gets the communicator on first use and binds when the service is not yet available.
     * bindMXonStart checks availability again, so calling it twice causes no second bind.
     */
    private void Init() {
        mLog = HomeScreen.mLog;
        if (mMxCommunicator == null) {
            mMxCommunicator = MXMFCommunicator
                    .getMxComminicator(AudioStagingActivity.this);
            bindMXonStart();
        } else if (!mMxCommunicator.isMxServiceAvailable()) {
            bindMXonStart();
        }
    }

    /**
     * Any binding exception is printed and swallowed, so the screen keeps listening even when MX
     * cannot bind.
     */
    private void bindMXonStart() {
        try {
            Log.d(TAG, "-----bindMXonStart");
            if (!mMxCommunicator.isMxServiceAvailable()) {
                mMxCommunicator.BindOnStart();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "-----bindMXonStart end");
    }

    /**
     * Builds and shows a simple alert titled MIC Status whose only button dismisses it.
     */
    private void displayMicStatus(String message) {
        AlertDialog.Builder devAlert = new AlertDialog.Builder(this)
				.setTitle("MIC Status");
        devAlert.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        devAlert.create();
        devAlert.show();
    }

    protected void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

    }

    @Override
    protected void onDestroy() {
        // Teardown removes the 1002 listener, unbinds MX, dismisses any open dialog so no window
        // outlives the activity, and closes the audio connection.
        super.onDestroy();
        isAlive = false;
        mMXInitialization.removelistener(Constants.AUDIO_STAGING);
        try {
            mMxCommunicator.unBind();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closeDialog();
        mDataObserver.closeConnection();
    }

    /**
     * Checks each dialog for null and for isShowing, so it can run before either dialog was ever
     * created.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (failureDecodeDialog != null && failureDecodeDialog.isShowing()) {
            failureDecodeDialog.dismiss();
        }
    }

    @Override
    public void onGetData(byte[] data) {
        // The connection is closed before decoding, so no further attempt or failure callbacks
        // follow a successful read.
        Log.i(TAG, "onGotData Audio" + data);
        mDataObserver.closeConnection();
        // The incoming bytes are Base64 text, and the decoded binary is what gets staged.
        ProcessAudioData(Base64.decode(data, Base64.DEFAULT));
    }

    @Override
    public void onFailedData(byte[] data) {

        Log.i(TAG, "onFailedData Audio" + data);
        // Acts only after five onNewMessage increments. Trace: the count starts at 1, four
        // messages show attempts #2 to #5, and a fifth message makes it 6, which matches no
        // display case, so a failure reported after that opens this dialog.
        if (attemptCount >= 6) {
            runOnUiThread(new Runnable() {

                @SuppressWarnings("deprecation")
                @Override
                public void run() {

                    // Dismisses any earlier failure dialog so repeated failures never stack two
                    // dialogs.
                    if (failureDecodeDialog != null) {
                        failureDecodeDialog.dismiss();
                    }

                    if (attemptCount >= 6) {
                        mDataObserver.closeConnection();
                    }
                    // The framework title and divider views are found by resource name through
                    // getIdentifier so they can be recolored in the failure colors.
                    failureDecodeDialog = new Dialog(context);
                    int titleId = failureDecodeDialog
                            .getContext()
                            .getResources()
                            .getIdentifier("android:id/title", null,
                                    null);
                    TextView titleName = (TextView) failureDecodeDialog
                            .findViewById(titleId);
                    titleName.setTextColor(getResources().getColor(R.color.white));
                    titleName.setBackgroundColor(getResources().getColor(
                            R.color.red_failure));
                    int dividerId = failureDecodeDialog.getContext()
                            .getResources()
                            .getIdentifier("android:id/titleDivider", null, null);
                    View divider = failureDecodeDialog
                            .findViewById(dividerId);
                    divider.setBackgroundColor(getResources().getColor(
                            R.color.red_failure));

                    failureDecodeDialog.setContentView(R.layout.audio_failure_dialog);
                    failureDecodeDialog.setTitle(R.string.audio_staging_failure_dialog_header);
                    // Not cancelable, so the user has to pick one of the three buttons below.
                    failureDecodeDialog.setCancelable(false);
                    TextView text = (TextView) failureDecodeDialog
                            .findViewById(R.id.txt);
                    text.setText(R.string.audio_staging_failure_msg);

                    // The dialog is shown only while the activity is not finishing, because a
                    // window cannot be shown for an activity that is going away.
                    if (!((Activity) context).isFinishing()) {
                        failureDecodeDialog.show();
                    }

                    Button cancelButton = (Button) failureDecodeDialog
                            .findViewById(R.id.cancel_button);
                    // Cancel gives up on audio staging and returns code 4 with Result=false.
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            failureDecodeDialog.dismiss();
                            Intent intent2 = new Intent();
                            intent2.putExtra("Result", false);
                            setResult(4, intent2);
                            finish();
                        }

                    });

                    Button learnMoreButton = (Button) failureDecodeDialog
                            .findViewById(R.id.learnmore_button);
                    // Learn-more also returns Result=false, but with code 5 so the caller can tell
                    // it apart from cancel.
                    learnMoreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            failureDecodeDialog.dismiss();
                            Intent intent2 = new Intent();
                            intent2.putExtra("Result", false);
                            setResult(5, intent2);
                            finish();

                        }

                    });

                    Button tryAgain = (Button) failureDecodeDialog
                            .findViewById(R.id.tryagain_button);
                    // Try-again starts a fresh audio service connection and resets the rows to the
                    // first-attempt layout.
                    tryAgain.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            mLog.info("ReAttempting...");
                            if (attemptCount >= 6) {
                                startAudioService();
                            }
                            failureDecodeDialog.dismiss();

                            Log.i(TAG, "I am in 1");
                            attempt3.setVisibility(View.INVISIBLE);
                            attempt4.setVisibility(View.INVISIBLE);
                            attempt5.setVisibility(View.INVISIBLE);
                            subtext.setVisibility(View.INVISIBLE);

                            view_attempt4.setVisibility(View.INVISIBLE);
                            attempt1.setText("Attempt #1/5");
                            attempt2.setText(R.string.subtext);

                            // Set to 0, not 1. The next onNewMessage raises it to 1, which hits
                            // case 1 and logs "Listening Attempt #1", so the cycle starts over.
                            attemptCount = 0;

                        }

                    });

                }
            });

        }

        Log.i(TAG, "onFailedData");
    }

    @Override
    public void onNewMessage() {
        // Callbacks may come from a non-UI thread, so the increment and all view changes run on
        // the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                attemptCount = attemptCount + 1;
                // Case n marks row n-1 as failed, using the attempt string resource formatted with
                // the red color, moves the divider, bolds row n as "Attempt #n/5" and places the
                // italic subtext under it. Counts above 5 match no case and leave the display
                // unchanged.
                switch (attemptCount) {
                    case 1:
                        mLog.info("Listening Attempt #1");
                        break;

                    case 2:
                        mLog.info("Listening Attempt #2");
                        int color2 = context.getResources().getColor(
                                android.R.color.holo_red_dark);
                        String details2 = context.getString(
                                R.string.attempt1, color2);
                        attempt1.setText(Html.fromHtml(details2));

                        view_attempt1.setVisibility(View.VISIBLE);
                        attempt2.setVisibility(View.VISIBLE);
                        attempt2.setText("Attempt #2/5");
                        attempt2.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Bold makes the current attempt stand out from the italic subtext under it.
                        attempt2.setTypeface(null, Typeface.BOLD);
                        attempt3.setVisibility(View.VISIBLE);
                        attempt3.setText(R.string.subtext);
                        attempt3.setTypeface(null, Typeface.ITALIC);
                        break;

                    case 3:
                        mLog.info("Listening Attempt #3");
                        int color = context.getResources().getColor(
                                android.R.color.holo_red_dark);
                        String details = context.getString(R.string.attempt2,
                                color);
                        attempt2.setText(Html.fromHtml(details));
                        view_attempt1.setVisibility(View.INVISIBLE);
                        view_attempt2.setVisibility(View.VISIBLE);
                        attempt3.setText("Attempt #3/5");
                        attempt3.setTypeface(null, Typeface.BOLD);
                        attempt3.setGravity(Gravity.CENTER_VERTICAL);
                        attempt4.setVisibility(View.VISIBLE);
                        attempt4.setText(R.string.subtext);
                        attempt4.setTypeface(null, Typeface.ITALIC);
                        break;
                    case 4:
                        mLog.info("Listening Attempt #4");
                        int color3 = context.getResources().getColor(
                                android.R.color.holo_red_dark);
                        String details3 = context.getString(R.string.attempt3,
                                color3);
                        attempt3.setText(Html.fromHtml(details3));
                        view_attempt2.setVisibility(View.INVISIBLE);
                        view_attempt3.setVisibility(View.VISIBLE);
                        attempt4.setText("Attempt #4/5");
                        attempt4.setGravity(Gravity.CENTER);
                        attempt4.setTypeface(null, Typeface.BOLD);
                        attempt5.setVisibility(View.VISIBLE);
                        attempt5.setText(R.string.subtext);
                        attempt5.setTypeface(null, Typeface.ITALIC);
                        break;

                    case 5:
                        mLog.info("Listening Attempt #5");
                        int color4 = context.getResources().getColor(
                                android.R.color.holo_red_dark);
                        String details4 = context.getString(R.string.attempt4,
                                color4);
                        attempt4.setText(Html.fromHtml(details4));
                        view_attempt3.setVisibility(View.INVISIBLE);
                        view_attempt4.setVisibility(View.VISIBLE);
                        attempt5.setTypeface(null, Typeface.BOLD);
                        attempt5.setText("Attempt #5/5");
                        // On the fifth attempt the subtext moves to its own row, because no sixth
                        // attempt row exists.
                        subtext.setVisibility(View.VISIBLE);
                        subtext.setText(R.string.subtext);
                        subtext.setTypeface(null, Typeface.ITALIC);
                        break;

                }
            }
        });
    }

    @Override
    public void restartAudioService() {
        Log.i(TAG,
                "Restarting the audio service after received the wrong hail message");
        runOnUiThread(new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // The Handler is created inside the UI-thread runnable, so the delayed restart
                // also runs on the UI thread, one second after the bad message.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startAudioService();

                    }
                }, 1000);
            }
        });
    }

    private void ProcessAudioData(byte[] data) {

        mStageData = data;
        // If MX is not ready, it is asked to signal readiness for 1002, and staging continues
        // later through MXISReady and HandleAudioBin using mStageData.
        if (MxReadyReciver.getMXServiceStatus(context) == false) {
            mMXInitialization.mxReady(Constants.AUDIO_STAGING);
        } else {
            // Null or empty data starts nothing, so no staging dialog appears for an empty decode.
            if (mStageData != null && mStageData.length > 0) {
                AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
                asyncProcess.execute("");
            }
        }
    }

    private void startAudioService() {
        // Replaces the observer from the intent with a new one tied to the shared decoder, so
        // later closeConnection calls act on this new connection.
        mDataObserver = new DataObserver(this, decoder);
        // Attach observer
        mDataObserver.registerDataListner(this);

        // This runnable will be executed when the connection is established to the audio service
        Runnable onReady = new Runnable() {
            @Override
            public void run() {
                // Runs once the service connects. It starts recording into the observer when idle
                // and stops it if already listening, so a second call while listening stops
                // recording instead of starting it twice.
                if (!decoder.isListening()) {
                    decoder.startRecording(mDataObserver);
                } else {
                    decoder.stopRecording();
                }
            }
        };

        // A bind failure is only logged, and the screen stays on its current attempt with no
        // retry.
        if (!decoder.bindService(context, onReady)) {
            Log.e(TAG, "Failed to connect to service");
        }
    }

    /**
     * Runs the batch off the UI thread. It also acts as the status observer for id 1002 while it
     * runs, so MX progress messages update its progress dialog.
     */
    public class AsyncMxComm extends AsyncTask<String, String, Boolean> implements IStatusMgrObserver {

        /**
         * This buffer is always replaced by the constructor argument.
         */
        byte[] bArray = new byte[5000];

        public AsyncMxComm(byte[] byteArray) {
            bArray = byteArray;
            // Assigns the outer batchCreation field, which doInBackground then uses to process
            // bArray.
            batchCreation = new BatchCreation(context);
        }

        @Override
        protected void onPreExecute() {
            // Registered before the work starts so no status message is missed; onPostExecute
            // removes it.
            StatusMgrService.registerObserver(Constants.AUDIO_STAGING, this);
            mMXStartTime = SystemClock.elapsedRealtime();

            // onPreExecute runs on whatever thread called execute, and ProcessAudioData may be
            // called from an audio callback thread, so dialog creation is moved to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    dialog = new ProgressDialog(context);
                    dialog.setMessage("Audio Profile Complete.\nStaging in progress...");
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.setIndeterminateDrawable(context.getResources().getDrawable(
                            R.drawable.animation));
                    dialog.setIndeterminate(true);

                    if (!((Activity) context).isFinishing()) {
                        dialog.show();
                    }
                    dialog.setCancelable(false);
                }
            });
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            // Starts as true, so an exception from ProcessBatch still returns true to
            // onPostExecute.
            boolean result = true;
            try {
                result = batchCreation.ProcessBatch(bArray);

            } catch (Exception ex) {
                Log.e(TAG, ex.getStackTrace().toString());
                mLog.error(ex.getStackTrace());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                super.onPostExecute(result);

                mLog.info("End of Audio Staging");

                //Mode of Staging : Success or Failed
                mStageStatus = result == true ? "Failed" :  "Success";
                // Both durations are measured here, at completion, before analytics reads them.
                mStageDuration =  SystemClock.elapsedRealtime() - mStageStartTime;
                mMXDuration = SystemClock.elapsedRealtime() - mMXStartTime;

                sendDataToAnalytics();

                if (dialog != null && dialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }

                // Removing the observer stops status messages reaching a dialog that is being
                // dismissed.
                StatusMgrService.removeObserver(Constants.AUDIO_STAGING);

                Intent intent1 = new Intent();
                intent1.putExtra("Result", result);
                // Code 2 tells the caller that staging ran; the boolean Result carries
                // ProcessBatch's return value.
                setResult(2, intent1);
                finish();
            } catch (Exception ex) {
                mLog.error(TAG + ", Exception is expected when application is not active, ex="
                        + ex.getMessage());
                ex.printStackTrace();
            }
        }

        @Override
        public void notifyStagingStatus(final String sMsg, final int typeOfStatus) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Types 0 and 1 show the message as given. For type 2 the message is set and
                    // at once replaced by "Staging in progress...", so that text is what stays.
                    // Any other type is ignored.
                    switch (typeOfStatus) {
                        case 0:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.setMessage(sMsg);
                            }
                            break;
                        case 1:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.setMessage(sMsg);
                            }
                            break;
                        case 2:
                            if (dialog != null && dialog.isShowing()) {
                                dialog.setMessage(sMsg);
                                dialog.setMessage("Staging in progress...");
                            }
                            break;
                    }

                }

            });
        }
    }

    /**
     * Called when MX reports ready. If no payload has arrived yet, it does nothing and staging
     * waits for onGetData and ProcessAudioData.
     */
    public void HandleAudioBin() {
        Log.d(TAG, "-----HandleAudioBin start");
        if (mStageData != null && mStageData.length > 0) {
            Log.d(TAG, "Audio data Staging begin...");
            try {
                // The task is created and executed on the UI thread, so its onPreExecute and
                // onPostExecute run there too.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AsyncMxComm asyncProcess = new AsyncMxComm(mStageData);
                        // No arguments are passed; doInBackground ignores its args and uses the
                        // bytes given to the constructor.
                        asyncProcess.execute();
                    }
                });
            } catch (Exception ex) {
                Log.d(TAG, "excepion");
            }
        }
    }

    @Override
    public void MXISReady() {
        HandleAudioBin();
    }

    @Override
    public void ISMXInstalled() {
    }

    /**
     * Builds a single record of key=value pairs separated by "|", with no separator after the last
     * pair, for example
     * "STAGE_MODALITY=AUDIO_STAGE|STAGE_STATUS=...|MXDuration=1500|STAGE_DURATION=42000|...". It
     * then passes the record to the shared uploader instance.
     */
    private void sendDataToAnalytics() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        StringBuilder sb = new StringBuilder();
        SettingPreferences appSharedPref = new SettingPreferences(context);
        sb.append("TimeZone=" + Constants.getTimeZone() + "|");
        sb.append("RDToSNMigration=" + appSharedPref.getRDMigrationFlag() + "|");
        sb.append("StageNow_Version=" + Constants.getStageNowClientVersion(context) + "|");
        sb.append("STAGE_MODALITY=AUDIO_STAGE|");
        sb.append("STAGE_STATUS=" + mStageStatus + "|");
        sb.append("MXDuration=" + mMXDuration + "|");
        sb.append("STAGE_DURATION=" + mStageDuration + "|");
        sb.append("DEVICE_MODEL=" + Build.MODEL + "|");
        // The device id from TelephonyManager is the final field of the record.
        sb.append("DEVICE_IMEI=" + tManager.getDeviceId());

        Log.d("SNAnalytics", sb.toString());

        UploadManager analyticsUploader = AnalyticsUploader.getUploaderInstance();
        analyticsUploader.uploadData(this, sb);
    }
}
