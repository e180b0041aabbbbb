/*
 * Builds an XML provisioning document that carries a Base64 copy of a staged binary, submits it
 * through MXMFCommunicator and reports the outcome to the audio staging log. The constructor
 * queries StatusMgr once and picks one of two templates, both holding %%name%% placeholders.
 * ProcessBatch fills those placeholders and calls SendtoMX, which sends the document, logs success
 * or failure and may then send a second request with RequestAction 2 for the same dispatch target.
 * The template lives in batch_xml, which ProcessBatch overwrites, so each instance serves one
 * batch.
 */
package com.symbol.tool.stagenow.audio;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StagingLogger;

public class BatchCreation
{
    
    private static final String TAG = BatchCreation.class.getSimpleName();
    /**
     * Holds the chosen template until ProcessBatch replaces its placeholders in place; after that
     * it holds the finished document.
     */
    String batch_xml = "";
    Context _ctx;
    private StagingLogger mLog;
    
    /**
     * Constructor 
     * 
     **/      
    public BatchCreation(Context ctx){
        // _ctx must be set before the query below, because checkForStatusMgrisRegistered passes it
        // to MXMFCommunicator.
        _ctx = ctx;
        // The query returns false only when MX answered and ErrorsInMXResponse found no errors. In
        // that case the template that also carries a StatusMgr request (RequestAction 1) with
        // dispatch details is used; otherwise the plain Batch template is used.
        if(!checkForStatusMgrisRegistered())
            batch_xml = batchCSPStringwithStatusMgrReg(); 
        else
            batch_xml = batchCSPString();
        
        System.out.println("The batch_xml is " + batch_xml);
        
        // Copied from the activity's static logger. SendtoMX writes through it, so that logger
        // must already be set when ProcessBatch runs.
        mLog = AudioStagingActivity.mLog;
    }
    
    /**
     * Interface to get the CSPString
     * 
     **/        
    private String batchCSPStringwithStatusMgrReg(){
        // Same Batch part as batchCSPString, preceded by a StatusMgr characteristic that names
        // this package's StatusMgrService as the dispatch target.
        return "<wap-provisioningdoc><characteristic type=\"StatusMgr\" version=\"4.4\" >"+
                "<parm name=\"RequestAction\" value=\"1\"/>"+
                "<characteristic type=\"request-details\"><parm name=\"RequestFilter\" value=\"0\"/>" +
                "</characteristic><characteristic type=\"dispatch-details\"><parm name=\"ActionName\" value=\"action\"/>"+
                "<parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/><parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/>"+
                "</characteristic></characteristic><characteristic version=\"0.5\" type=\"Batch\">" +
                        "<parm name=\"BatchFileType\" value=\"2\" />" +
                        "<parm name=\"BatchFileAccessMethod\" value=\"%%Bintype%%\" />" +
                        "<characteristic type=\"file-details\">" +
                            "<parm name=\"BinFileRequireEncodings\" value=\"0\" />" +
                            "%%encodeinfo%%" +
                            "<parm name=\"%%BinFileDetails%%\" value=\"%%BinFileContents%%\" />" +
                        "</characteristic>" +
                    "</characteristic>" +
                "</wap-provisioningdoc>";
    }
    
    private String batchCSPString() {
        return "<wap-provisioningdoc><characteristic version=\"0.5\" type=\"Batch\">" +
                    "<parm name=\"BatchFileType\" value=\"2\" />" +
                    "<parm name=\"BatchFileAccessMethod\" value=\"%%Bintype%%\" />" +
                        "<characteristic type=\"file-details\">" +
                            "<parm name=\"BinFileRequireEncodings\" value=\"0\" />" +
                            "%%encodeinfo%%" +
                            "<parm name=\"%%BinFileDetails%%\" value=\"%%BinFileContents%%\" />" +
                        "</characteristic>" +
                "</characteristic></wap-provisioningdoc>";
    }
    
    /**
     * Interface to check if the Status Manager is Already registered
     * 
     **/    
    private boolean checkForStatusMgrisRegistered() {
        
        // Starts true, so a null query response is treated the same as a response with errors.
        boolean isnotRegistered = true;
        MXMFCommunicator commObj = MXMFCommunicator.getMxComminicator(_ctx);
            
        String requestxml = "<wap-provisioningdoc><characteristic-query type=\"MX\" />"+
                "<characteristic type=\"StatusMgr\"><parm-query name=\"Version\"/></characteristic>"+
                "</wap-provisioningdoc>";
        
        String queryResponse = commObj.ProcessInput(requestxml);
        if(queryResponse != null){
            isnotRegistered = commObj.ErrorsInMXResponse(queryResponse);
        }
        return isnotRegistered;
    }
    
    /**
     * Interface to process the CSP batch file
     * 
     * @return true if staging failed
     **/      
    public boolean ProcessBatch(byte[] encodedData){
        
        Log.i(TAG,"The encodedData length is " + encodedData.length);

        // Base64.DEFAULT output includes line breaks; the whole encoded string becomes the value
        // attribute of the BinFileData parm.
        String StringToStore = new String(Base64.encode(encodedData,Base64.DEFAULT));

        // String.replace returns a new string, so each result is assigned back to batch_xml. Once
        // replaced, the placeholders are gone, so a second ProcessBatch call on the same instance
        // resends the first payload.
        batch_xml = batch_xml.replace("%%Bintype%%","3");

        // Set the string file Content
        batch_xml = batch_xml.replace("%%BinFileDetails%%","BinFileData");
        // The %%encodeinfo%% slot receives no extra parm, leaving only BinFileRequireEncodings
        // from the template.
        batch_xml = batch_xml.replace("%%encodeinfo%%","");
        batch_xml = batch_xml.replace("%%BinFileContents%%",StringToStore);
        return SendtoMX();        
    }
    
    /**
     * Interface to Send Data to the MX through csp string
     * 
     **/     
    private boolean SendtoMX() {
        
        // Defaults to true, so a null response from MX is returned to the caller as a failure.
        boolean errorsInMxResponse = true;
        MXMFCommunicator commObj = MXMFCommunicator.getMxComminicator(_ctx);
        
        String xmlResponse = commObj.ProcessInput(batch_xml);
        if (xmlResponse != null) {
            if(!commObj.ErrorsInMXResponse(xmlResponse)){
                mLog.info("Audio Staging Successful.");   
                errorsInMxResponse = false;
            }else{
                mLog.error("Audio Staging Failed. " +commObj.getErrorMessage());
            }
        }else{
            Log.e(TAG,"In SendtoMX, Response from MX is null");
        }

        // Runs the same StatusMgr query again after the batch. When it reports no errors, a
        // RequestAction 2 request for the same package and class is sent, and its response is
        // ignored.
        if(!checkForStatusMgrisRegistered()){
            String remove_Request = "<wap-provisioningdoc><characteristic type=\"StatusMgr\" version=\"4.4\" >"+
                    "<parm name=\"RequestAction\" value=\"2\"/>"+
                    "<characteristic type=\"dispatch-details\">"+
                    "<parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/>"+
                    "<parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/>"+
                    "</characteristic></characteristic></wap-provisioningdoc>";
            commObj.ProcessInput(remove_Request);
        }
        
        return errorsInMxResponse;
    }
}
