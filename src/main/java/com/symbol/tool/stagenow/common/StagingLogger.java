/*
 * Wraps a log4j Logger that a LogConfigurator points at a size-limited log file. configure reads
 * its settings from a preferences file at construction: logPath (defaulting to LogLocation's
 * directory), logLevel as a number that getLogLevel(int) maps to a Level, and logSize in
 * kilobytes. The set methods change one setting on the live configurator, reapply it and return
 * "Success" or "Error", without writing anything back to the preferences. The logger field is
 * static, so every instance logs through the one created last.
 */
package com.symbol.tool.stagenow.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.symbol.tool.stagenow.main.StagingSharedPreferences;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StagingLogger{

	private static final String TAG = StagingLogger.class.getSimpleName();

    //Variables
	private static StagingLogger thisInstance;
	/**
	 * Static and replaced by each constructor call, so all instances share the most recently
	 * created logger.
	 */
	public static Logger mLogger=null ;
	SharedPreferences sharedPref = null;
	SharedPreferences.Editor edit = null;
	LogConfigurator mLogConfigurator = null; 
	
	
	//Private constructor
    private StagingLogger(Class _class) {		
		
    	// A failure in getLogger or configure only reaches logcat. mLogConfigurator can then stay
    	// null, and the set methods return "Error".
    	try{
			mLogger = Logger.getLogger(_class);
			configure();
      
		}catch (Exception ex) {
		    Log.d(TAG,Log.getStackTraceString(ex));
		}
    }
    //Creates a new logger instance for the given context
    public static StagingLogger getIntstance(Context ctx){
        // Builds a new logger named after the context's class on every call and reruns configure;
        // no earlier instance is reused.
        thisInstance = new StagingLogger(ctx.getClass());
        return thisInstance;
    }
    //Setting Log Level
    public String setLogLevel(int loglevel){
        String status="";
        // Values of 5 or more are rejected with "Error". A negative value passes this check and
        // maps to INFO through the default case.
        if(mLogConfigurator != null && loglevel < 5 ){
            mLogger.debug(TAG +", Set loglevel = "+getLogLevel(loglevel).toString());
            // Both the root and the org.apache loggers get the new level, and configure() then
            // applies it.
            mLogConfigurator.setRootLevel(getLogLevel(loglevel));
            mLogConfigurator.setLevel("org.apache", getLogLevel(loglevel)); 
            mLogConfigurator.configure();   
            status = "Success";
        }   
        else{ 
            mLogger.error("Configurator is null, not able to set LogLevel");
            status = "Error";            
        }
        return status;        
    }
    
    //Setting Log Path
    public String setLogPath(String logpath){
        String status="";
        if(mLogConfigurator != null ){
            mLogger.debug(TAG +", Set log Path = "+logpath+"StageNowClient.log");
            // logpath is joined to the file name directly, so it needs a trailing separator; for
            // example "/sdcard/" gives "/sdcard/StageNowClient.log".
            mLogConfigurator.setFileName(logpath+"StageNowClient.log");
            mLogConfigurator.configure();
            status = "Success";
        }else{
            mLogger.error("Configurator is null, not able to set Logpath");
            status = "Error";
        }        
        return status;        
    }
    
    //Setting Log File size. Note: Input is in Kb.
    public String setLogFileSize(int size){
        String status = "";
        // Converts kilobytes to bytes, so 10 gives 10240. Inputs above 2097151 overflow int.
        int logSize = size * 1024;
        if (mLogConfigurator != null) {
            mLogger.debug(TAG + ", Set log size = " + logSize);
            mLogConfigurator.setMaxFileSize(logSize);
            mLogConfigurator.configure();
            status = "Success";
        } else {
                mLogger.error("Configurator is null, not able to set Logsize");
                status = "Error";
            }
        return status;
    }

    //Staging Log Configuration
    public void configure(){
         // Reads settings from a fixed config file through StagingSharedPreferences and runs chmod
         // 644 on it (owner read-write, everyone else read-only). The exec result is not awaited.
         sharedPref = new StagingSharedPreferences("/enterprise/usr/stagenow/config.xml");
         String command = "chmod 644 /enterprise/usr/stagenow/config.xml";
         try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
         edit = sharedPref.edit();

         String logPath = sharedPref.getString("logPath", LogLocation.getLogLocationInstance().getLogDirPath())+LogLocation
                 .getLogLocationInstance().getLogFileName();
         Log.d(TAG, "Log path = "+logPath);
         mLogConfigurator  = new LogConfigurator();
        
         // The path is the stored logPath, or LogLocation's directory when none is stored,
         // followed by LogLocation's file name; the identical value computed above goes only to
         // logcat.
         mLogConfigurator.setFileName(sharedPref.getString("logPath", LogLocation.getLogLocationInstance().getLogDirPath())+LogLocation.getLogLocationInstance().getLogFileName());
         mLogConfigurator.setRootLevel(getLogLevel());
         mLogConfigurator.setLevel("org.apache", Level.ERROR); 
         mLogConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss} %m%n");
         // Keeps one backup file and a maximum size of logSize kilobytes (default 10, which is
         // 10240 bytes). org.apache loggers stay at ERROR until setLogLevel changes them.
         mLogConfigurator.setMaxBackupSize(1);
         mLogConfigurator.setMaxFileSize((sharedPref.getInt("logSize", Constants.DEFAULT_LOG_SIZE) * 1024));
         mLogConfigurator.setImmediateFlush(true);         
         mLogConfigurator.configure();         
    }
    
    //logger function.
	public void fatal(Object message){
		mLogger.fatal(message);
	}
	public void fatal(Object message, Throwable t){
		mLogger.fatal(message,t);
	}	
	public void error(Object message){
	    mLogger.error(message);
	}
	public void error(Object message, Throwable t){
	    mLogger.error(message, t);
	}
	public void warn(Object message){
		mLogger.warn(message);
	}
	public void warn(Object message, Throwable t){
		mLogger.warn(message, t);
	}
	public void info(Object message){		
		mLogger.info(message);		
	}	
	public void info(Object message, Throwable t){
		mLogger.info(message, t);
	}
	public void debug(Object message){
		mLogger.debug(message);
	}
	public void debug(Object message, Throwable t){
		mLogger.debug(message, t);
	}
	public void trace(Object message, Throwable t){
		mLogger.trace(message, t);
	}	
	public void trace(Object message){
		mLogger.trace(message);
	}	
	public boolean isDebugEnabled(){
	    return mLogger.isDebugEnabled();
	}

	//return log level
	 public Level getLogLevel(){
	        // The stored logLevel defaults to 2, which maps to INFO.
	        int levl = sharedPref.getInt("logLevel", 2);
	        return getLogLevel(levl);
    }
	 private Level getLogLevel(int levl){
	        Level _levelOption = Level.INFO;
	        // 0 gives ALL, 1 DEBUG, 2 INFO, 3 WARN and 4 ERROR; any other value falls back to
	        // INFO.
	        switch (levl) {
	        case 0:
	            _levelOption = Level.ALL;
	            break;
	        case 1:
	            _levelOption = Level.DEBUG;
	            break;
	        case 2:
	            _levelOption = Level.INFO;
	            break;
	        case 3:
	            _levelOption = Level.WARN;
	            break;
	        case 4:
	            _levelOption = Level.ERROR;
	            break;
	        default:
	            _levelOption = Level.INFO;
	            break;
	        }
	        return _levelOption;
	 }
}
