/*
 * Sends a binary batch file to the MX service inside a Batch provisioning document. The
 * constructor queries MX for StatusMgr. When that query reports no errors, it picks a template
 * that also names StatusMgrService as a StatusMgr dispatch target; otherwise it picks a Batch-only
 * template. ProcessBatch Base64-encodes the bytes, fills the template placeholders and hands the
 * document to SendtoMX. SendtoMX submits it through MXMFCommunicator, logs success or the
 * collected error text, and sends a StatusMgr request with RequestAction 2 when a fresh query
 * again reports no errors. Logging uses the logger held by DecodeBarcode, read once at
 * construction.
 */
package com.symbol.tool.stagenow.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.symbol.tool.stagenow.main.DecodeBarcode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ManageBatch {
    private static final String TAG = ManageBatch.class.getSimpleName();
    
    /**
     * Template with %%...%% placeholders. ProcessBatch overwrites this field with the filled copy,
     * so a later call on the same object finds no placeholders and resubmits the same document.
     */
    String batch_xml = "";
    
    Context _ctx;
    
    // set the logger
    private StagingLogger mLog;
    
    public ManageBatch(Context ctx){

        _ctx = ctx;
        // checkForStatusMgrisRegistered returns true when the query reply has errors, so the
        // StatusMgr template is used only for an error-free reply. A null reply, a timeout or
        // reported errors all select the Batch-only template.
        if(!checkForStatusMgrisRegistered()){
            batch_xml = batchCSPStringwithStatusMgrReg();
        }
        else {
            batch_xml = batchCSPString();
        }

        System.out.println("The batch_xml is "+batch_xml);
        
        // logger shared from DecodeBarcode
        mLog = DecodeBarcode.mLog;
    }

    private String batchCSPStringwithStatusMgrReg(){
        
        // A StatusMgr characteristic with RequestAction 1 and dispatch details naming
        // StatusMgrService, followed by the same Batch characteristic that batchCSPString builds.
        return "<wap-provisioningdoc><characteristic type=\"StatusMgr\" version=\"4.4\" ><parm name=\"RequestAction\" value=\"1\"/><characteristic type=\"request-details\"><parm name=\"RequestFilter\" value=\"0\"/></characteristic><characteristic type=\"dispatch-details\"><parm name=\"ActionName\" value=\"action\"/><parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/><parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/></characteristic></characteristic><characteristic version=\"0.5\" type=\"Batch\"><parm name=\"BatchFileType\" value=\"2\" /><parm name=\"BatchFileAccessMethod\" value=\"%%Bintype%%\" /><characteristic type=\"file-details\"><parm name=\"BinFileRequireEncodings\" value=\"0\" />%%encodeinfo%%<parm name=\"%%BinFileDetails%%\" value=\"%%BinFileContents%%\" /></characteristic></characteristic></wap-provisioningdoc>";
    }
    
    private String batchCSPString(){
        return  "<wap-provisioningdoc><characteristic version=\"0.5\" type=\"Batch\">" +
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
    
    private boolean checkForStatusMgrisRegistered(){
        // Starts true, so a null reply gives true. Otherwise the result is whether
        // ErrorsInMXResponse found errors, which includes a timeout reply because that string is
        // not XML.
        boolean isnotRegistered = true;      
        MXMFCommunicator commObj = MXMFCommunicator.getMxComminicator(_ctx);
        // Queries the MX characteristic and the StatusMgr Version parm. Only whether the reply
        // holds error elements is used, never the version value.
        String requestxml = "<wap-provisioningdoc><characteristic-query type=\"MX\" /><characteristic type=\"StatusMgr\"><parm-query name=\"Version\"/></characteristic></wap-provisioningdoc>";
        String queryResponse = commObj.ProcessInput(requestxml);           
        if(queryResponse != null){
            isnotRegistered = commObj.ErrorsInMXResponse(queryResponse);
        }
        return isnotRegistered;        
    }    
   
    public boolean ProcessBatch(byte[] encodedData){
        Log.i(TAG,"The encodedData length is "+encodedData.length) ;
        // Base64.DEFAULT inserts line breaks, and they end up inside the attribute value.
        String stringToStore =  new String(Base64.encode(encodedData, Base64.DEFAULT)) ;

        // The access method becomes 3, the parm is named BinFileData and the encoding placeholder
        // is removed, so no BinFilePassword parm is sent.
        batch_xml = batch_xml.replace("%%Bintype%%","3") ;
        batch_xml = batch_xml.replace("%%BinFileDetails%%","BinFileData") ;
        batch_xml = batch_xml.replace("%%encodeinfo%%","" ) ;
        batch_xml = batch_xml.replace("%%BinFileContents%%",stringToStore) ;
                
        return SendtoMX();
    }
    
    public boolean ProcessBatch(byte[] encodedData, String password){
        // A failure while filling the template is logged, and the document is still sent even if
        // some placeholders were never replaced.
        try{
        Log.i(TAG,"The encodedData length is "+encodedData.length) ;
        String stringToStore =  new String(Base64.encode(encodedData, Base64.DEFAULT)) ;
 
        batch_xml = batch_xml.replace("%%Bintype%%","3") ;
        batch_xml = batch_xml.replace("%%BinFileDetails%%","BinFileData") ;
        // The password is escaped so quotes or angle brackets cannot end the attribute early. A
        // null password makes escapeXmlAttribute return null, and concatenation then inserts the
        // text "null".
        batch_xml = batch_xml.replace("%%encodeinfo%%","<parm name=\"BinFilePassword\" value=\""+escapeXmlAttribute(password)+"\" />" ) ;
        batch_xml = batch_xml.replace("%%BinFileContents%%",stringToStore) ;
        Log.d(TAG , ": In Process Batch, with Password");
        }
        catch(Exception e){
            e.printStackTrace();
            mLog.error(TAG +": Exception while in ProcessBatch with password, ex= "+ Log.getStackTraceString(e));
        }
        return SendtoMX();
    }

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeXmlAttribute(String value){
        if(value == null){
            return null;
        }
        // The ampersand must be replaced first; otherwise the & of each entity added later would
        // itself become &amp;. Example: a"b&c becomes a&quot;b&amp;c.
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
    
    private boolean SendtoMX(){
        
        // Starts true, so a null reply reports failure. It becomes false only when the reply
        // parses with no error elements, so the result is true on failure.
        boolean errorsInMxResponse = true;
        MXMFCommunicator commObj = MXMFCommunicator.getMxComminicator(_ctx);
        String xmlResponse = commObj.ProcessInput(batch_xml);           
        if(xmlResponse != null){
        	if(!commObj.ErrorsInMXResponse(xmlResponse)){
        		errorsInMxResponse = false;
        		mLog.info("Barcode Staging Successful.");
        	}
        	else {
        		mLog.error("Barcode Staging Failed. " + commObj.getErrorMessage());
        	} 
        }
        else{
            Log.e(TAG,"In SendtoMX, Response from MX is null");
        }
        // A fresh StatusMgr query runs after every submission. When it reports no errors, a
        // RequestAction 2 request naming StatusMgrService is sent and its reply is ignored.
        if (!checkForStatusMgrisRegistered()) {
            String remove_Request="<wap-provisioningdoc>" +
                    "<characteristic type=\"StatusMgr\" version=\"4.4\" >" +
                    "<parm name=\"RequestAction\" value=\"2\"/>" +
                    "<characteristic type=\"dispatch-details\">" +
                    "<parm name=\"PackageName\" value=\"com.symbol.tool.stagenow\"/>" +
                    "<parm name=\"ClassName\" value=\"com.symbol.tool.stagenow.common.StatusMgrService\"/>" +
                    "</characteristic></characteristic>" +
                    "</wap-provisioningdoc>";
            commObj.ProcessInput(remove_Request);
        }
        return errorsInMxResponse;   
    }
    
    
    @SuppressWarnings("unused")
    private void writeMxResponse(final String xmlResponse){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedWriter outputRequest = null;
                BufferedWriter outputReponse = null;
                try{
                    final File file = new File("/data/tmp/stage");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    if (file.isDirectory()){
                        File resFile = new File("/data/tmp/stage/MXRequest.xml");       
                        outputRequest = new BufferedWriter(new FileWriter(resFile));
                        outputRequest.write(batch_xml);
                    }
                    if (file.isDirectory()){
                        File resFile = new File("/data/tmp/stage/MXResponse.xml");       
                        outputReponse = new BufferedWriter(new FileWriter(resFile));
                        outputReponse.write(xmlResponse);
                    }
                }
                catch(Exception e){
                    mLog.error(TAG +": Exception while writting MXRequest,MXResponse , this may not be a problem for batch process, ex= "+ e.getStackTrace());
                    e.printStackTrace();
                }
                finally{
                    if(null!=outputRequest){
                        try {
                            outputRequest.close();
                        } catch (IOException e) { 
                            e.printStackTrace();
                        }
                    }
                    if(null!=outputReponse){
                        try {
                            outputReponse.close();
                        } catch (IOException e) { 
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        
    }
}
