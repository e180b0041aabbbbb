/*
 * Shows client and device details: the app version, Android release, model and serial are set
 * straight away, while the MX version, OSX version and a derived functionality level are fetched
 * on background threads once the MX service is ready. Each value comes from an IVersion whose
 * getVersion runs inside a VersionAsync task and whose updateText then runs on the UI thread. The
 * MX and OSX results are stored in mFunctionlityStatus. The functionality task polls that map
 * until both keys exist, then compares the two normalised version strings. onStart either fetches
 * at once or waits for an MX ready callback that triggers the fetch.
 */
package com.symbol.tool.stagenow.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.Constants;
import com.symbol.tool.stagenow.common.MXMFCommunicator;
import com.symbol.tool.stagenow.common.StagingLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * class to view client info
 */
public class ClientInfoActivity extends Activity implements IMxReadyObserver, IMXReadyListener
{
	
	protected final static String TAG = "ClientInfoActivity";
	/**
	 * Two-phase contract: getVersion may block and runs off the UI thread, and updateText receives
	 * its result on the UI thread.
	 */
	interface IVersion 
	{
		public String  getVersion();
		public void updateText(String ver);
	}
	
	
	/**
	 * Any exception from the communicator yields "NA", which still counts as a recorded value for
	 * the functionality wait.
	 */
	class OSxVersion implements IVersion
	{	
		@Override
		public String getVersion() 
		{
			String  osxVer = null;
			try
			{
				osxVer = mMxCommunicator.getOSxVersion();
			}
			catch (Exception ex) 
			{	
				logger.error("Exception while getting OSX Version, ex = "+ex.getStackTrace());
				ex.printStackTrace();
				osxVer = "NA";
			}
			return osxVer;
		}
		
		@Override
		public void updateText(String osxVer) 
		{
			mClientTextView = (TextView) findViewById(R.id.txt_osx);
			mClientTextView.setText(": " +osxVer);
			mFunctionlityStatus.put("OSX_KEY",osxVer);
		}
	}
	
	class MxVesrion implements IVersion
	{
		
		@Override
		public String getVersion() 
		{
			String mxVersion = "NA";
			try
			{
				// Sends the MX characteristic query and parses the reply XML from a string.
				String result = mMxCommunicator.ProcessInput(VERSION_XML);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc =  builder.parse(new InputSource(new StringReader(result)));
				Element root = doc.getDocumentElement();
				Node firstChild = root.getFirstChild();
				// Each element child of the root gives the "value" attribute of its own first
				// child, so a later element overwrites an earlier one; any failure, including a
				// missing child or attribute, leaves "NA".
				for (; firstChild != null; firstChild = firstChild.getNextSibling()) 
				{
					if (firstChild.getNodeType() == Node.ELEMENT_NODE) 
					{
						mxVersion = firstChild.getFirstChild().getAttributes().getNamedItem("value").getNodeValue();
					}
				}
			}
			catch (ParserConfigurationException e) 
			{
				logger.error("Not able to retrive Mx Version., ex= "+e.getMessage());
				e.printStackTrace();
			} 
			catch (SAXException e)
			{
				logger.error("Not able to retrive Mx Version., ex= "+e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				logger.error("Not able to retrive Mx Version., ex= "+e.getMessage());
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				logger.error("Not able to retrive Mx Version., ex= "+e.getMessage());
				e.printStackTrace();
			}
			
			
			return mxVersion;
		}
		
		@Override
		public void updateText(String mxVer) 
		{
			mClientTextView = (TextView) findViewById(R.id.txt_mx_version);
			mClientTextView.setText(": NA");
			mClientTextView.setText(": " +mxVer);
			// Together with OSX_KEY this brings the map to two entries, which ends
			// waitForMxOxVersions.
			mFunctionlityStatus.put("MX_KEY",mxVer);
		}
		
	}
	
	/**
	 * Derived from the other two values, so it must wait for them; the result is "None" on timeout
	 * or on any exception.
	 */
	class Functionality implements IVersion
	{

		@Override
		public String getVersion() 
		{
			String  functionalityString = "None";
			try
			{
				if(waitForMxOxVersions())
				{
					functionalityString = getFuctionalityString();
				}
			}
			catch (Exception ex) 
			{	
				logger.error("Exception while getting funcionality, ex = "+ex.getStackTrace());
				ex.printStackTrace();
				functionalityString = "None";
			}
			
			return functionalityString;
		}

		@Override
		public void updateText(String osxVer) 
		{
			mClientTextView = (TextView) findViewById(R.id.txt_functionality);
			mClientTextView.setText(": " +osxVer);
		}
		
	}
	
	MXMFCommunicator mMxCommunicator;
	TextView mClientTextView;
	StagingLogger logger;
	/**
	 * Query document passed to ProcessInput to request the MX version.
	 */
	final String VERSION_XML = "<wap-provisioningdoc> <characteristic-query type=\"MX\"/> </wap-provisioningdoc>";
	private PowerManager.WakeLock wakeLock;
	/**
	 * Holds only MX_KEY and OSX_KEY; updateText writes it on the UI thread and waitForMxOxVersions
	 * reads it on a background thread.
	 */
	private Map<String,String> mFunctionlityStatus = null;
	private MXInitialization mMXInitialization = null;

	
	@Override
	protected void onStart() 
	{
		// Without MX installed, the versions are fetched at once. If the service is not yet ready,
		// observer 1002 is registered and mxReady is requested, and the fetch waits for a
		// callback. Otherwise it is fetched at once.
		MXMFCommunicator	mMxCommunicator = MXMFCommunicator.getMxComminicator(this);
		if (!mMxCommunicator.GetIfMXInstalled())
		{
			getVersionFromDevice();
		}
		else
		{
			
			if(!MxReadyReciver.getMXServiceStatus(this))
			{
				MxReadyReciver.registerObserver(Constants.CLIENT_INFO, this);
				mMXInitialization.mxReady(Constants.CLIENT_INFO);
				
			}
			else
			{
				getVersionFromDevice();
			}	
		}
		// To prevent device going to screen dim
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired on every start and released in onStop if held, keeping the screen at full
		// brightness while the activity is visible.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		wakeLock.acquire();             
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
		// Registers the observer again when the service is still not ready, so a ready
		// notification arrives after the user returns.
		registerForMxReady();
		super.onResume();
	}
	
	private void registerForMxReady() 
	{
		if(!MxReadyReciver.getMXServiceStatus(this))
		{
			MxReadyReciver.registerObserver(Constants.CLIENT_INFO, this);
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Drops the listener registered in onCreate.
		mMXInitialization.removelistener(Constants.CLIENT_INFO);
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	    if(wakeLock.isHeld())
	    {
	    	wakeLock.release();
	    } 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must exist before any version task reaches updateText.
		mFunctionlityStatus = Collections.synchronizedMap(new HashMap<String, String>());
		setContentView(R.layout.activity_clientinfo);
		
		logger = StagingLogger.getIntstance(this);
		
		// onStart calls mxReady on this object, so it must be created here first; Init then
		// obtains and binds the communicator.
		mMXInitialization = new MXInitialization(this);
		mMXInitialization.registerForMXReadyListener(this);
		Init();
		
		// Placeholders stay until the matching background task calls updateText.
		mClientTextView = (TextView) findViewById(R.id.txt_osx);
		mClientTextView.setText("Initializing");
		mClientTextView = (TextView) findViewById(R.id.txt_functionality);
		mClientTextView.setText("Initializing");
		mClientTextView = (TextView) findViewById(R.id.txt_mx_version);
		mClientTextView.setText("Initializing");
		mClientTextView = (TextView) findViewById(R.id.txt_version);
		try
		{
			PackageManager pm =  getPackageManager();
			// A lookup failure shows "NA" instead of the version name.
			PackageInfo verInfo = pm.getPackageInfo(getPackageName(), 0);
			mClientTextView.setText(": "+verInfo.versionName);
		}
		catch (Exception ex) 
		{
			logger.error("Not able to retrive Version info., ex= "+ex.getMessage());
			ex.printStackTrace();
			mClientTextView.setText(": NA");
		}
		mClientTextView = (TextView) findViewById(R.id.txt_devicecodename);
		try
		{
			mClientTextView.setText(": "+android.os.Build.VERSION.RELEASE);
		}
		catch (Exception ex) 
		{
			logger.error("Not able to retrive Android Version, ex= "+ex.getMessage());
			ex.printStackTrace();
			mClientTextView.setText(": NA");
		}

		mClientTextView = (TextView) findViewById(R.id.txt_deviceName);
		try
		{
			mClientTextView.setText(": "+android.os.Build.MODEL);
		}
		catch (Exception ex) 
		{
			logger.error("Not able to retrive Device name, ex= "+ex.getMessage());
			ex.printStackTrace();
			mClientTextView.setText(": NA");
		}
		
		mClientTextView = (TextView) findViewById(R.id.txt_serial);
		try
		{
			mClientTextView.setText(": "+android.os.Build.SERIAL);
		}
		catch (Exception ex) 
		{
			logger.error("Not able to retrive SERIAL NO., ex= "+ex.getMessage());
			ex.printStackTrace();
			mClientTextView.setText(": NA");
		}
		
		
	}
	
	private void Init() 
	{
		// On the first call, the communicator is obtained and bound. On later calls, it is bound
		// only when the service is unavailable.
		if (mMxCommunicator == null) 
		{
			mMxCommunicator = MXMFCommunicator.getMxComminicator(this);
			bindMXonStart();
		}
		else
		{
			if(!mMxCommunicator.isMxServiceAvailable())
			{
				bindMXonStart();
			}
		}
	}
	
	private void bindMXonStart() 
	{
		try 
		{	
			Log.d(TAG, "-----bindMXonStart" );
			// Exceptions are swallowed, so activity creation continues even if binding fails.
			if(!mMxCommunicator.isMxServiceAvailable())
			{
				mMxCommunicator.BindOnStart();
		
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		Log.d(TAG, "-----bindMXonStart end" );
	}
	
	private void getVersionFromDevice() 
	{
		// Each value uses its own task because an AsyncTask instance can be executed only once.
		VersionAsync vesionAsync = new VersionAsync();
		vesionAsync.execute(new MxVesrion());
		
		vesionAsync = new VersionAsync();
		vesionAsync.execute(new OSxVersion());
		
		vesionAsync = new VersionAsync();
		vesionAsync.execute(new Functionality());
	}
	
	class VersionAsync extends AsyncTask<IVersion, String ,String>
	{
		IVersion mVersion =  null;
		
		@Override
		protected void onPreExecute() 
		{	
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(IVersion... params) 
		{	
			// Kept so that onPostExecute, on the UI thread, knows which value to update.
			mVersion = params[0];
			return mVersion.getVersion();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				super.onPostExecute(result);
				// Failures here are logged and ignored; for example, views may no longer be
				// available.
				mVersion.updateText(result);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Activity context may not be available, exception while getting the version, ex="+ex.getMessage());
				logger.error("Exception while getting the version, ex = "+ex.getMessage());
				ex.printStackTrace();
			}
			
		}
	}
	

	@Override
	public void ISMXInstalled() {
		// dont need this callback
	}

	@Override
	public void MXISReady() 
	{	
		// Triggers the same three fetches as the ready-observer path.
		getVersionFromDevice();
	}
	
	public String getFuctionalityString() 
	{
		String funStr = "None";
		// Computes only when at least one version is known. A missing key makes get return null,
		// and the resulting NullPointerException reaches Functionality.getVersion, which reports
		// "None".
		if (!mFunctionlityStatus.get("MX_KEY").equals("NA")|| !mFunctionlityStatus.get("OSX_KEY").equals("NA")) 
		{
			funStr = getFuctionalityString(mFunctionlityStatus.get("MX_KEY"), mFunctionlityStatus.get("OSX_KEY"));
		
		}
		Log.d(TAG, "In FunStrig Str = " + funStr);
		return funStr;
	}
	
	private  String getFuctionalityString(String mxVersion, String osxVersion) 
	{
		
		String funString = "None";
		try
		{
			String processedMxVersion  = normalisedVersion(mxVersion);
			String processedOSxVersion = normalisedVersion(osxVersion);
			
			// For example, MX "5.0" becomes "5 0" after trim and OSX "4.5" becomes "4 5", and this
			// pair is treated as full.
			if((processedMxVersion.trim().equalsIgnoreCase("5 0")) && (processedOSxVersion.trim().equalsIgnoreCase("4 5")))
			{
				funString = "Full";
			}
			else 
			{
				// Padded strings compare character by character. For example, MX " 4 4" against
				// OSX " 4 5" gives a value of 0 or less, meaning full, while " 6 0" against " 4 5"
				// is positive, meaning partial. A normalisation failure such as "NA" is caught
				// below and leaves "None".
				int  result = processedMxVersion.compareTo(processedOSxVersion) ;
				if (result <=0 )
				{
					funString = "Full";
				}
				else if (result > 0)
				{
					funString = "Partial";
				}
				else 
				{
					funString = "None";
				}
			}
		}
		catch (Exception ex) 
		{
			logger.error("Error while getting functionality, ex = "+ex.getMessage());
			ex.printStackTrace();
		}
		Log.d(TAG, "In FunStrig Str = " + funString + ",Mx ver = " + mxVersion + ", Osx version = " + osxVersion);
		return funString;
	}
	
	public static String normalisedVersion(String version) 
	{
		// Keeps the first two components, so "5.0.1" gives " 5 0". Input that pads to fewer than
		// four characters, such as "5" or "NA", throws StringIndexOutOfBoundsException.
		String str = normalisedVersion(version, ".", 2).substring(0,4);
		Log.d(TAG,"Versioned value "+str);
		return str;
	}
	
	public static String normalisedVersion(String version, String sep,int maxWidth) 
	{
	    // Pattern.LITERAL makes "." match only a dot. "%2s" right-justifies each part with spaces,
	    // and longer parts are kept whole, so "10.1" becomes "10 1".
	    String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
	    StringBuilder sb = new StringBuilder();
	    for (String s : split) 
	    {
	        sb.append(String.format("%" + maxWidth + 's', s));
	    }
	    return sb.toString();
	}
	
	/**
	 * wait for  max 6 sec to get the MX and OSX versions
	 * @return
	 */
	public boolean waitForMxOxVersions()
	{
		boolean isSuccess  = false;
		int nTimeout = 0;
		int TIME_OUT = 150;// 150*40 = 6 sec 
		// Polls every 40 ms up to 150 times, about 6 seconds; more than one entry means both
		// versions arrived. An interrupted sleep does not advance the counter.
		while((mFunctionlityStatus.size() <= 1) && ( nTimeout < TIME_OUT))
		{
			// wait for 6 sec to get the versions 
			try {
				Thread.sleep(40);
				nTimeout++;
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		if(mFunctionlityStatus.size() > 1)
		{
			isSuccess = true;
		}
		else
		{
			Log.d(TAG,"Waited enoght, we couldn't fine Mx or osx version");
		}
		
		return isSuccess;
	}
	
	/**
	 * Mx Ready callback
	 */
	@Override
	public void notifyMxReady() 
	{
		// The observer is removed before fetching, so each registration triggers one fetch.
		MxReadyReciver.removeObserver(Constants.CLIENT_INFO);
		getVersionFromDevice();
	}
}
