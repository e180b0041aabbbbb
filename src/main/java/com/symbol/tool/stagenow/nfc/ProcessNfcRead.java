/*
 * Reads a StageNow payload from an NFC-V tag on a background thread and turns it into an MX batch
 * request. doInBackground checks a four-byte marker in block 1 and takes the payload's end address
 * from block 0. It then reads from address 0002 up to that end, retrying each read, closes the
 * tag, and wraps the Base64-encoded bytes in a Batch provisioning document. The document is stored
 * in the static ASC_XML rather than returned; onPostExecute dismisses the progress dialog and
 * calls the listener only when ASC_XML is set. Failures reach the user as toasts posted through
 * mHandler, and a lost tag also sends the user back to HomeScreen.
 */
package com.symbol.tool.stagenow.nfc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.main.HomeScreen;

import java.io.IOException;

public class ProcessNfcRead extends AsyncTask<Tag, String, String> {
    /**
     * Message codes for mHandler: the background thread never shows a toast itself but posts one
     * of these codes.
     */
    private static final int TAG_LOST = 0;
    private static final int INVALID_TAG = 1;
    private static final int READ_FAILED = 2;
    private static final int INVALID_DATA = 3;
    static final String TAG = "RFIDReader";
    private long mStageDuration;
    private long mStageStartTime;
    private CharSequence INVALID_MSG = "Invalid Tag";
    private CharSequence TAG_LOST_MSG = "Tag was lost, retry";
    private CharSequence INVALID_DATA_MSG = "Invalid Data";
    private CharSequence FAIL_READ = "Failed to read, retry";
    private DataDevice tagConfigInfo;

    private OnTaskCompleted listener;

    private Context context;
    ProgressDialog progress;

    public static StringBuffer strin = null;
    public static String ASC_XML = null; // Holds the StageNow FinalXML string
    public static int endofFile = 1;


    /**
     * Reached only through the public constructor, which casts the listener to Context; a listener
     * that is not also a Context makes that cast throw ClassCastException.
     */
    private ProcessNfcRead(Context context){
        progress = new ProgressDialog(context);
        progress.setCanceledOnTouchOutside(false);
        this.context = context;
    }

    public ProcessNfcRead(OnTaskCompleted listener,DataDevice tagConfigInfo){
        this((Context)listener);
        this.listener = listener;
        this.tagConfigInfo = tagConfigInfo;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the task. Messages
     * posted from doInBackground therefore show their toasts and start activities on that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_LOST:
                    Toast.makeText(context, TAG_LOST_MSG, Toast.LENGTH_SHORT).show();
                    // A lost tag restarts HomeScreen with FLAG_ACTIVITY_CLEAR_TOP, which clears
                    // the screens above it when it is already in the stack.
                    Intent intent = new Intent(context, HomeScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    break;
                case INVALID_TAG:
                    Toast.makeText(context, INVALID_MSG, Toast.LENGTH_SHORT).show();
                    break;
                case READ_FAILED:
                    Toast.makeText(context, FAIL_READ, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case INVALID_DATA:
                    Toast.makeText(context, INVALID_DATA_MSG, Toast.LENGTH_SHORT)
                            .show();
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * Called before doInBackground() is started.
     */
    @Override
    protected void onPreExecute() {
        progress
                .setMessage("Reading Tag "
                        + ", Please hold");
        progress.setIndeterminateDrawable(context.getResources()
                .getDrawable(R.drawable.animation));
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
    }

    // The AsyncTask
    @Override
    protected String doInBackground(Tag... info) {
        try {

            // methods to read out an NFC TAG

            ASC_XML = null;

            String NbBlock_attached = "";

            // StageNow portion.
            // first read the block 1 to check if the tag contains an
            // StageNow XML file
            String startAddressString = "0002";
            // Payload reads start at address 0002; the two metadata blocks, 0 and 1, are read
            // separately below.
            byte address[] = Helper.ConvertStringToHexBytes(startAddressString);
            byte Metadata_UID_address[] = new byte[2];
            Metadata_UID_address[0] = 0 & 0xFF;// MSB
            Metadata_UID_address[1] = 01 & 0xFF;// LSB

            // Byte 0 of each reply serves as a status byte: the retry loops treat 1 as an error
            // and copy data from index 1. For the same reason, the marker check looks at indexes 1
            // to 4.
            byte[] Metadata_UID = NFCCommand.SendReadSingleBlockCommand(tagConfigInfo.getCurrentTag(),
                    Metadata_UID_address,tagConfigInfo);

            // check if the first block holds the StageNow marker
            if (Metadata_UID[1] == 0x0b && Metadata_UID[2] == 0x0c
                    && Metadata_UID[3] == 0x0d && Metadata_UID[4] == 0x0e) {

				/*
                 * read block 0 - it holds the end address of the content.
				 */
                byte Length_StageNow_address[] = new byte[2];

                Length_StageNow_address[0] = 0 & 0xFF;// MSB
                Length_StageNow_address[1] = 00 & 0xFF;// LSB

                byte[] Metadata_addresses = NFCCommand.SendReadSingleBlockCommand(tagConfigInfo.getCurrentTag(),
                        Length_StageNow_address,tagConfigInfo);

                // The end address is built from reply bytes 3 and 4 as hundreds and units; bytes
                // 12 and 34 give 1234.
                int endAddress = Metadata_addresses[3] * 100
                        + Metadata_addresses[4];
                int endBlock = 0;
                // Rounded up to whole 4-byte blocks: 1234 / 4 is 308 remainder 2, so endBlock is
                // 309, while 1232 gives exactly 308.
                if (endAddress % 4 == 0) {
                    endBlock = endAddress / 4;
                } else {
                    endBlock = (endAddress / 4) + 1;
                }
                String sMemorySize = tagConfigInfo.getMemorySize();
                // The tag's memory size is padded to four digits and parsed as hex, and a payload
                // ending past it is rejected as invalid data.
                sMemorySize = Helper.StringForceDigit(sMemorySize, 4);
                if (endBlock > Integer.parseInt(sMemorySize,16)) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    mHandler.sendEmptyMessage(INVALID_DATA);
                } else {
                    // define the size of the byte array that will contains the
                    // xml file.
                    int sizeOfAscBinFileContents = endAddress - 8;
                    // The payload length is the end address minus the 8 bytes of blocks 0 and 1,
                    // which come before the read start; 1234 gives 1226 bytes.
                    byte AscBinFileContents[] = new byte[sizeOfAscBinFileContents];

                    byte[] ReadMultipleBlockAnswer = null;

                    // ***Read the whole xml file
                    long cpt = 0;

                    // for the number of block to read, we need to find the
                    // 3 digit (X). if we have
                    // XX (000)
                    String sNbOfBlock = String.valueOf(100000 + endBlock);
                    // Adding 100000 keeps the leading zeros, and dropping the first two characters
                    // leaves four digits: 309 becomes "100309" and then "0309".
                    sNbOfBlock = sNbOfBlock.substring(2, sNbOfBlock
                            .length());

                    // convert the 3 digit into integer format and the
                    // convert to 2bytes hexa format
                    NbBlock_attached = Helper.FormatStringNbBlockInteger(
                            sNbOfBlock, startAddressString,tagConfigInfo);

                    // Helper.FormatStringNbBlockInteger turns the digit string into the block
                    // count, which is then packed into two bytes for the read commands.
                    byte[] numberOfBlockToRead = Helper
                            .ConvertIntTo2bytesHexaFormat(Integer
                                    .parseInt(NbBlock_attached));

                    // There are three read strategies. A multi-block command with a one-byte count
                    // handles fewer than 32 blocks, and a second command taking both count bytes
                    // handles 32 or more. Repeated single-block reads are used when the tag lacks
                    // multi-block support or only one block is needed.
                    if (tagConfigInfo.isMultipleReadSupported()
                            && Helper
                            .Convert2bytesHexaFormatToInt(numberOfBlockToRead) > 1) {
                        // need to read more than 1 block

                        if (Helper
                                .Convert2bytesHexaFormatToInt(numberOfBlockToRead) < 32) {
                            // Each loop retries while there is no reply or byte 0 flags an error,
                            // for at most 11 attempts, since cpt runs from 0 to 10 inclusive.
                            while ((ReadMultipleBlockAnswer == null || ReadMultipleBlockAnswer[0] == 1)
                                    && (cpt <= 10)) {
                                ReadMultipleBlockAnswer = NFCCommand
                                        .SendReadMultipleBlockCommandCustom(tagConfigInfo.getCurrentTag(),
                                                address,
                                                numberOfBlockToRead[1],tagConfigInfo);
                                cpt++;
                            }
                        } else {
                            // 32 blocks or more: use the other type of command
                            while ((ReadMultipleBlockAnswer == null || ReadMultipleBlockAnswer[0] == 1)
                                    && (cpt <= 10)) {
                                ReadMultipleBlockAnswer = NFCCommand
                                        .SendReadMultipleBlockCommandCustom2(tagConfigInfo.getCurrentTag(),
                                                address, numberOfBlockToRead,tagConfigInfo);
                                cpt++;
                            }
                        }
                    } else {
                        // the tag doesn't support reading several blocks at
                        // the same time (in 1 time), so we cannot send the
                        // command Read Multiple block
                        // Need to send several command "read Single block
                        // command"

                        while ((ReadMultipleBlockAnswer == null || ReadMultipleBlockAnswer[0] == 1)
                                && (cpt <= 10)) {
                            ReadMultipleBlockAnswer = NFCCommand
                                    .Send_several_ReadSingleBlockCommands_NbBlocks(tagConfigInfo.getCurrentTag(),
                                            address, numberOfBlockToRead,tagConfigInfo);
                            cpt++;
                        }
                    }

                    // The tag is closed before the reply is checked, so both the failure return
                    // and the success path below leave it closed.
                    NfcV nfcvTag = NfcV.get(tagConfigInfo.getCurrentTag());
                    nfcvTag
                            .close();
                    // If every attempt returned null, indexing the reply throws here, and the
                    // generic catch reports TAG_LOST.
                    if (ReadMultipleBlockAnswer[0] == 1) {
                        // every try failed: the answer holds the tag's error, not the file
                        mHandler.sendEmptyMessage(READ_FAILED);
                        return null;
                    }
                    // Skips the status byte and copies exactly the payload length; a reply shorter
                    // than that throws, which also ends as TAG_LOST.
                    System.arraycopy(ReadMultipleBlockAnswer, 1,
                            AscBinFileContents, 0,
                            sizeOfAscBinFileContents);

                    // Setting ASC_XML is the only success signal: onPostExecute checks it, not the
                    // return value, which is null on every path.
                    ASC_XML = ProcessBatch(AscBinFileContents);

                }

            } else {
                // could not read the first block
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                mHandler.sendEmptyMessage(INVALID_TAG);
            }
        } catch (IOException e) {
            // An IOException from tag I/O is treated as the tag having left the field.
            mHandler.sendEmptyMessage(TAG_LOST);
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace().toString());
            mHandler.sendEmptyMessage(TAG_LOST);
        }

        return null;
    }

    public String ProcessBatch(byte[] encodedData) {
        String batch_xml ;

        // When MX answers the StatusMgr version query, StatusMgr dispatch registration for this
        // app goes in the same document, ahead of the batch, so staging status reaches
        // StatusMgrService. NFCMxComm sends the matching removal afterwards.
        if (!checkForStatusMgrisRegistered()) {
            // register the status manager together with the batch request
            batch_xml =
                    "<wap-provisioningdoc><characteristic type=\"StatusMgr\" version=\"4.4\" >"
                            + "<parm name=\"RequestAction\" value=\"1\"/>"
                            + "<characteristic type=\"request-details\">"
                            + "<parm name=\"RequestFilter\" value=\"0\"/>"
                            + "</characteristic>"
                            + "<characteristic type=\"dispatch-details\">"
                            + "<parm name=\"ActionName\" value=\"action\"/>"
                            + "<parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/>"
                            + "<parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/>"
                            +
                            "</characteristic></characteristic><characteristic version=\"0.5\" type=\"Batch\">"
                            + "<parm name=\"BatchFileType\" value=\"2\" />"
                            + "<parm name=\"BatchFileAccessMethod\" value=\"%%Bintype%%\" />"
                            + "<characteristic type=\"file-details\">"
                            + "<parm name=\"BinFileRequireEncodings\" value=\"0\" />"
                            + "%%encodeinfo%%"
                            + "<parm name=\"%%BinFileDetails%%\" value=\"%%BinFileContents%%\" />"
                            + "</characteristic>" + "</characteristic>" +
                            "</wap-provisioningdoc>";
        } else {

            batch_xml =

                    "<wap-provisioningdoc><characteristic version=\"0.5\" type=\"Batch\">"
                            + "<parm name=\"BatchFileType\" value=\"2\" />"
                            + "<parm name=\"BatchFileAccessMethod\" value=\"%%Bintype%%\" />"
                            + "<characteristic type=\"file-details\">"
                            + "<parm name=\"BinFileRequireEncodings\" value=\"0\" />"
                            + "%%encodeinfo%%"
                            + "<parm name=\"%%BinFileDetails%%\" value=\"%%BinFileContents%%\" />"
                            + "</characteristic>" + "</characteristic>"
                            + "</wap-provisioningdoc>";

        }

        // Base64.DEFAULT breaks the encoded text into lines, and that text is placed into the XML
        // attribute as is.
        String stringToStore = new String(Base64.encode(encodedData,
                Base64.DEFAULT));

        // Placeholders get fixed values: access method 3, parameter name BinFileData and no
        // encoding info. The payload is substituted last, so the earlier replacements never run
        // over its text.
        batch_xml = batch_xml.replace("%%Bintype%%", "3")
                .replace("%%BinFileDetails%%", "BinFileData")
                .replace("%%encodeinfo%%", "")
                .replace("%%BinFileContents%%", stringToStore);
        return batch_xml;

    }
    /**
     * Sends a StatusMgr Version query to MX and waits for the reply; it returns true when the
     * reply is null or reports errors, so false means StatusMgr answered. Here it runs on the
     * background thread, through ProcessBatch.
     */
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
            isnotRegistered =commObj.ErrorsInMXResponse(queryResponse);

        }
        return isnotRegistered;

    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // The invalid-data and invalid-tag paths in doInBackground may already have dismissed the
        // dialog.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        // Only a payload that was fully read and wrapped triggers onTaskCompleted. Every failure
        // path leaves ASC_XML null and relies on the toast posted through mHandler.
        if (ASC_XML != null) {
            listener.onTaskCompleted();
        }
    }

}
