/*
 * Lazily created single instance that sends messages to Android Log with a prefix, at error level
 * when a throwable is given and otherwise at info.
 */
package com.galtavio.utils;

import android.util.Log;

public class LogUtil {
	
	private static LogUtil logUtil;
	public static LogUtil getInstance(){
		if(logUtil==null){
			logUtil=new LogUtil();
		}
		return logUtil;
	}
	
	
	private String flag="---";
	private boolean islog=true;
	
	
	public void log(String TAG,String msg,Throwable exception){
		if(islog){
			if (exception!=null) {
				Log.e(TAG, flag+msg , exception);
			}else {
				Log.i(TAG, flag+msg);
			}
		}
	}
	
}
