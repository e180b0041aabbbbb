/*
 * Keeps one process-wide link to the MX service. Binding goes through SymbolBrand.MXMS with a
 * ServiceConnection whose callbacks set a static availability flag. ProcessInput waits on that
 * flag before it submits an XML request, and it returns the raw reply. ErrorsInMXResponse parses
 * such a reply and gathers its characteristic-error and parm-error descriptions into the static
 * StagingMessage, which getErrorMessage returns. ProcessInput needs an earlier bind (BindOnStart);
 * without one it waits out its timeout and then starts a bind itself, and unBind releases the
 * binding and drops the cached instance.
 */
package com.symbol.tool.stagenow.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.tool.stagenow.common.branding.SymbolBrand;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MXMFCommunicator {

    /**
     * Cached instance. unBind clears it, so the next getMxComminicator call builds a new one.
     */
    private static MXMFCommunicator thisInstance = null;
    Context _context;
    /**
     * Static, so it outlives instance replacement. Only the connection callbacks set it, and
     * unBind and invalidateMxService clear it.
     */
    private static volatile boolean mIsMxServiceAvailable = false;
    private static boolean mIsStagingInProgress = false;
    /**
     * Shared error text. getMxComminicator and ErrorsInMXResponse reset it, and parsing a reply
     * appends to it.
     */
    public static String StagingMessage = "";
    private static final int TRY_LIMIT = 20;
    private String TAG = MXMFCommunicator.class.getSimpleName();
    private int mTryCount = 0;
    public static final String  MX_BINDING_TIME_OUT = "TIMEOUT";
    public static final String  MX_EXCEPTION = "MX_EXCEPTION";
    
    private MXMFCommunicator(Context _ctx){
        _context = _ctx;
    }
    
    /**
     * Clears StagingMessage on every call, even when the existing instance is returned. A new
     * instance holds the application context, not the context the caller passed in.
     */
    public static MXMFCommunicator getMxComminicator(Context _ctx){
        StagingMessage = "";
        if(thisInstance == null){
        	thisInstance = new MXMFCommunicator(_ctx.getApplicationContext());
        }
        return thisInstance;
    }     

    @Override
    protected void finalize() throws Throwable {
        if(thisInstance == this){
            thisInstance = null;
        }
    }
    
    //Bind to MX service
    public void BindOnStart() throws Exception{
    	if(bindAidlMxFrameworkService()== false){
    		throw new Exception("Could not bind to MX service.");
    	}
    }
        
    public boolean isMxServiceAvailable(){
    	return mIsMxServiceAvailable;
    }
        
    //  Binding with MX
    private boolean bindAidlMxFrameworkService() {
    	boolean bBind = false;
    	try {  
    		// A true result only means the bind request was accepted. Availability is known later,
    		// when onServiceConnected runs, which is why ProcessInput polls with
    		// waitForServiceToBeReady.
    		if(SymbolBrand.MXMS.init(_context, mMxFrameworkServiceConnection) != false){
    			bBind = true;    			
    		}
    		
    	}
    	catch (Exception ex) {  
    		ex.printStackTrace(); 
    	}
    	return bBind;
    }
    
    public void unBind(){
        // Unbinds only while marked available, but the flag and the cached instance are cleared
        // either way.
        if(mIsMxServiceAvailable){
            Log.d(TAG, "Unbind MXService");
            _context.unbindService(mMxFrameworkServiceConnection);
        }
        mIsMxServiceAvailable = false;
        thisInstance = null;
    }

    public String getOSxVersion(){
    	return SymbolBrand.MXMS.getOSxVersion(_context);
    }
    
    /**
     * Synchronized, so requests reach the service one at a time, and the staging flag is raised
     * for the call's duration. On timeout it drops the current binding, starts a new bind for
     * later calls and returns MX_BINDING_TIME_OUT. On an exception it returns the exception's
     * message, which can be null.
     */
    public synchronized String ProcessInput(String inputXML){
        String mxString = null;
        SetStagingStatus(true);
        try{
            if(waitForServiceToBeReady() == true){
                mxString = SymbolBrand.MXMS.submitXml(inputXML);
            }else{                   
                invalidateMxService();
                Log.d(TAG, "In ProcessInput, bind status: "+ bindAidlMxFrameworkService()); 
                // invalidateMxService may have dropped the cached instance; this one holds the new
                // binding, so it stays the one that unBind later releases.
                thisInstance = this;
                mTryCount = 0;
                Log.e(TAG, "Timeout occured while binding to MX Service, Please check if MX is started");
                mxString = MX_BINDING_TIME_OUT;
            }
        }catch(Exception e){
            mxString = e.getMessage();
            e.printStackTrace();
        }
        SetStagingStatus(false);
        return mxString;
    }
    
    public boolean waitForServiceToBeReady(){
        int nTimeout = 0;
        // Polls every 40 ms up to 100 times, so it waits at most about 4 seconds (100 × 40 ms). An
        // interrupt is swallowed and does not count toward the limit.
        while( (!mIsMxServiceAvailable) && (nTimeout < 100) ) {
            try {
                Thread.sleep(40);
                nTimeout++;
            } catch (InterruptedException e) {
            }
        }
        return mIsMxServiceAvailable;
    }
    
    private void invalidateMxService(){
        // Calls unBind only while the service reports a connection, and unBind also clears the
        // cached instance.
        if(SymbolBrand.MXMS.isServiceConnected()) { 
            unBind();
        }            
        mIsMxServiceAvailable = false;
    }
    // Connect the Service
    private ServiceConnection mMxFrameworkServiceConnection = new ServiceConnection() {  
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { 
        	// Availability follows what SymbolBrand.MXMS reports for this binder, not merely the
        	// fact that the callback ran.
        	mIsMxServiceAvailable = SymbolBrand.MXMS.onServiceConnected(className, service);
        }  
  
        @Override
        public void onServiceDisconnected(ComponentName className) { 
            // The flag is cleared only when SymbolBrand.MXMS accepts the disconnect.
            if(SymbolBrand.MXMS.onServiceDisconnected(className)){
                mIsMxServiceAvailable = false;
            }
        }          
    };
    
	//Analytics of the MX XML Response.
    
	public boolean ErrorsInMXResponse(String response){

		StagingMessage = "";
		boolean ErrorInWorkflow = false;

		// The response must be non-null. An empty string counts as an error and leaves
		// StagingMessage empty.
		if(response.isEmpty()){
			Log.e(TAG, "Empty response from MX..");
			ErrorInWorkflow = true;
		}
		else{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
				// Resolve external entities to nothing
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader("<?xml version=\"1.0\"?>" + response));

				try {
					Document doc = db.parse(is);
					// Only error elements inside wap-provisioningdoc elements count. A well-formed
					// reply without them returns false.
					NodeList nodes = doc.getElementsByTagName("wap-provisioningdoc");
					int e;
					for (int i = 0; i < nodes.getLength(); i++) {
						Element dsdelement = (Element) nodes.item(i);

						NodeList charErrors = dsdelement.getElementsByTagName("characteristic-error");

						for (e = 0; e < charErrors.getLength(); e++) {
							Element errorelement = (Element) charErrors.item(e);
							// Each characteristic-error appends "Error: " and its desc, with no
							// separator between entries. Its type attribute goes only into the log
							// tag.
							StagingMessage = StagingMessage + "Error: " + errorelement.getAttribute("desc");

							Log.e("Characteristic-Error, Failed to process DSD setting of type " + errorelement.getAttribute("type"), ".Error Message:" + errorelement.getAttribute("desc"));
							ErrorInWorkflow = true;
						}

						NodeList paramErrors = dsdelement.getElementsByTagName("parm-error");

						for (e = 0; e < paramErrors.getLength(); e++) {
							// ". Details: " is added once per wap-provisioningdoc, before its
							// first parm-error, and each desc is then followed by ". ". Example:
							// characteristic-error "A" with parm-errors "x" and "y" gives "Error:
							// A. Details: x. y. ".
							if (e == 0)
								StagingMessage = StagingMessage + ". Details: ";
							Element errorelement = (Element) paramErrors.item(e);
							StagingMessage = StagingMessage + errorelement.getAttribute("desc" ) + ". ";
							Log.e("Param-Error", errorelement.getAttribute("desc"));
							ErrorInWorkflow = true;
						}

					}
				} catch (SAXException e) {
					// Malformed XML counts as an error and its message is appended to
					// StagingMessage. A non-XML reply such as MX_BINDING_TIME_OUT ends up here
					// too.
					ErrorInWorkflow = true;
					Log.e("Error While processing MX response ", e.getMessage());
					StagingMessage = StagingMessage + "Error While processing MX response " + e.getMessage();
				} catch (IOException e) {
					ErrorInWorkflow = true;
					Log.e("Error While processing MX response ", e.getMessage());
					StagingMessage = StagingMessage + "Error While processing MX response " + e.getMessage();
				}
			} catch (ParserConfigurationException e1) {
				// A parser configuration failure is only logged and adds nothing to
				// StagingMessage.
				ErrorInWorkflow = true;
				Log.e("Error While processing MX response ", e1.getMessage());
			}
		}

		return ErrorInWorkflow;

	}

	public String getErrorMessage(){
		return StagingMessage;    	
	}

	public static boolean getStagingStatus(){
        return mIsStagingInProgress;
    }
    
    /**
     * Static, so it shows a ProcessInput call in progress on any instance.
     */
    public static void SetStagingStatus(boolean status){
        mIsStagingInProgress = status;      
    }

    public boolean GetIfMXInstalled()
    {
        try
        {
        	// Any exception from the check is reported as not installed.
        	return SymbolBrand.MXMS.checkIfMXInstalled(_context);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

}
