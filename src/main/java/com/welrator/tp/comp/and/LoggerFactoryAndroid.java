/*
 * Supplies loggers that write to the Android log. getLogger trims a name into a tag and returns
 * one shared wrapper per tag from a static map, so repeated calls with the same tag get the same
 * object. Each wrapper forwards its level methods to android.util.Log under that tag, and
 * initialize checks that the Log class can be loaded.
 */
package com.welrator.tp.comp.and;

import android.util.Log;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.LoggerFactory;

import java.net.UnknownHostException;
import java.util.HashMap;

public class LoggerFactoryAndroid implements LoggerFactory {
	
	public static boolean showUnknownHostException = false;
	
	/**
	 * Static cache keyed by the trimmed tag, shared by all factory instances and guarded by
	 * synchronizing on the map itself.
	 */
	private static final HashMap<String, Logger> wrappers = new HashMap<String, Logger>();

    private static class LoggerAndroid extends Logger {
        private String TAG;
        
        private LoggerAndroid(String TAG) {
            this.TAG = TAG;
        }
        

		public boolean isDebugEnabled() {
			return Log.isLoggable(TAG, Log.DEBUG);
		}
		/*
		 * @see com.welrator.tp.comp.Logger#debug(java.lang.Object) 
		 */
		public void debug(Object message) {
			// Concatenating with an empty string turns a null message into the text null instead
			// of passing null to Log.
			Log.d(TAG, ""+message);
		}
		/* 
		 * @see com.welrator.tp.comp.Logger#debug(java.lang.String, java.lang.Throwable) 
		 */
		public void debug(String message,Throwable th) {
			Log.d(TAG, ""+message,th);
		}

		public boolean isInfoEnabled() {
			return Log.isLoggable(TAG, Log.INFO);
		}
		/*
		 * @see com.welrator.tp.comp.Logger#info(java.lang.Object)
		 */
		public void info(Object message) {
			Log.i(TAG, ""+message);
		}
		
		/* 
		 * @see com.welrator.tp.comp.Logger#info(java.lang.String, java.lang.Throwable)
		 */
		public void info(String message, Throwable th) {
			Log.i(TAG, "" + message, th);
		}

		/**
		 * @see com.welrator.tp.comp.Logger#warn(java.lang.Object)
		 */
		public void warn(Object message) {
			Log.w(TAG, ""+message);
		}
		
		/* 
		 * @see com.welrator.tp.comp.Logger#warn(java.lang.String, java.lang.Throwable)
		 */
		public void warn(String message, Throwable th) {
			Log.w(TAG, ""+message, th);
		}		

		/**
		 * @see com.welrator.tp.comp.Logger#error(java.lang.Object)
		 */
		public void error(Object message) {
			Log.e(TAG, ""+message);
		}
		
		/* 
		 * @see com.welrator.tp.comp.Logger#error(java.lang.String, java.lang.Throwable)
		 */
		public void error(String message, Throwable th) {
			Log.e(TAG, ""+message, th);
			// Besides the Log call, an UnknownHostException is printed to standard error, but only
			// when the static flag is set.
			if (showUnknownHostException && th instanceof UnknownHostException)
				th.printStackTrace(System.err);
		}		

		public void fatal(Object message) {
			// Fatal maps to Log.wtf, Android's level for conditions that should never happen.
			Log.wtf(TAG, ""+message);
		}
		
		public void fatal(String message, Throwable th) {
			Log.wtf(TAG, ""+message, th);
		}
    }

    /**
     * @see com.welrator.tp.comp.LoggerFactory#initialize()
     */
    public boolean initialize() {
    	boolean result = false;
    	
    	try {
	        Class<?> cls = Class.forName("android.util.Log");
	        if (cls != null) {
	        	Log.d("INIT", "Initialize Logger Service");
	            result = true;
	        }
    	} catch (Throwable th) {
    		// On failure the reason goes to standard output and false is returned.
    		System.out.println("Android Logger Factory FAILED: " + th.getMessage());
    	}
    	
    	return result;
    }

    private static final int MAX_TAG_LENGTH = 22;
    
    /**
     * @see com.welrator.tp.comp.LoggerFactory#getLogger(java.lang.String)
     */
    public Logger getLogger(String s) {
        // Names of 22 characters or more keep their first 22, so a 30-character name loses its
        // last 8 and two names with the same 22-character prefix share one logger.
        if (s.length() >= MAX_TAG_LENGTH) {
            s = s.substring(0, MAX_TAG_LENGTH);
        }
    	
        synchronized (wrappers) {
            Logger l = wrappers.get(s);
            if (l == null) {
                l = new LoggerAndroid(s);
                wrappers.put(s, l);
            }
            return l;
        }
    }

	/* 
	 * @see com.welrator.tp.comp.LoggerFactory#getLogger(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	public Logger getLogger(Class c) {
		// Only the simple name is used, so same-named classes in different packages share a
		// logger.
		return getLogger(c.getSimpleName());
	}
}
