/*
 * Displays the staging log file in a scrolling text view and lets the user empty it from the
 * options menu. onCreate runs Init before displayLogs, because the log path is read from the
 * preferences that Init creates. displayLogs also sets _logFile, which the clear action later
 * truncates. A full wake lock is held between onStart and onStop.
 */
package com.symbol.tool.stagenow.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symbol.tool.stagenow.R;
import com.symbol.tool.stagenow.common.LogLocation;
import com.symbol.tool.stagenow.common.StagingLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * class to show logs
 */
public class LoggerMain extends Activity {
	
	private final static String TAG = LoggerMain.class.getSimpleName();
	
	SharedPreferences.Editor edit = null;
    SharedPreferences sharedPref = null; 
	File _logFile = null;
	TextView tv = null;
	StagingLogger logger;
	private PowerManager.WakeLock wakeLock;
	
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
		setContentView(R.layout.logger);
		Init();
		displayLogs();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// To prevent device going to screen dim
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired on each start and released in onStop only if still held.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		wakeLock.acquire();
	}

	private void Init() 
	{
		logger = StagingLogger.getIntstance(this);
		// The preferences object is built over this config path; displayLogs reads "logPath" from
		// it.
		sharedPref = new StagingSharedPreferences("/enterprise/usr/stagenow/config.xml");
		edit = sharedPref.edit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.clearlog, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		switch (id) 
		{
		case R.id.clearlog:
			/** user has clicked clear log, just reset it*/
			try 
			{
				// Opening a PrintWriter on the file truncates it to zero length. The view is
				// cleared only if that succeeds.
				PrintWriter writer = new PrintWriter(_logFile);
				writer.print("");
				writer.close();
				tv.setText("");
			}
			catch (Exception ex) 
			{
				Log.e(TAG, Log.getStackTraceString(ex));
			}
			return true;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	private void displayLogs() 
	{

		// The directory comes from "logPath", or from the LogLocation default if that key is
		// absent, and the file name is appended directly to it.
		_logFile = new File(sharedPref.getString("logPath", LogLocation.getLogLocationInstance().getLogDirPath()) + LogLocation.getLogLocationInstance().getLogFileName());
		FileReader fr = null;
		BufferedReader br = null;
		StringBuilder text = new StringBuilder();
		try 
		{
			fr = new FileReader(_logFile);
			br = new BufferedReader(fr);
			String line;
			// A newline is re-added to each line, since readLine strips it. If reading fails, the
			// text read so far is still shown, or nothing at all.
			while ((line = br.readLine()) != null) 
			{
				text.append(line);
				text.append('\n');
			}
			br.close();
		}
		catch (IOException ex) 
		{
			Log.e(TAG, "IO Exception while getting the logs , ex message = " + ex.getStackTrace());
		} 
		catch (Exception ex) 
		{
			Log.e(TAG, "Generic Exception while getting the logs , ex message = " + ex.getStackTrace());
		} 
		finally 
		{
			if (fr != null) 
			{
				try 
				{
					fr.close();
				} 
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			if (br != null) 
			{
				try 
				{
					br.close();
				}
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		tv = (TextView) findViewById(R.id.txtLogger);
		tv.setText(text);
		final ScrollView scrollView = ((ScrollView) findViewById(R.id.scrollview));
		// Posted so that scrolling runs after the new text has been laid out, leaving the newest
		// entries in view.
		scrollView.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
