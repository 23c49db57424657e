/*
 * Provides one shared holder for the application context and the telephony service, filled by init
 * and then read by getters for the phone number, device ID, installed package path and version
 * name. Each getter falls back to an empty string when the platform gives null or the lookup
 * fails, so init must run before the getters return anything useful.
 */
package com.obvodex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class ConfigHelper {
	
	/**
	 * Created eagerly when the class loads; getInstance returns this same object on every call.
	 */
	private static ConfigHelper _helper = new ConfigHelper ();
	
	private TelephonyManager 	_phoneManager = null;
	private Context 			_context = null;
	
	public static ConfigHelper getInstance() {
		return _helper;
	}
	
	public void init( Context context ) {
		_context = context;
		_phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	//-----------------------------------------------------------------------
	
	public String getMobileNumber() {
	
		String mobileNumber = ( _phoneManager != null ) ? _phoneManager.getLine1Number() : null;
		if ( mobileNumber == null )
			mobileNumber = "";
		
		return mobileNumber;
	}
	
	public String getDeviceId() {

		String deviceId = ( _phoneManager != null ) ? _phoneManager.getDeviceId() : null;
		if ( deviceId == null ) 
			deviceId = "";
		return deviceId;
	}
	
	public String getRunningPackagePath(){
		try{
			String pkgName = _context.getPackageName();
			PackageManager pm = _context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
			return info.publicSourceDir;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	public String getVersionName() 
	{
	    String versionName = "";
	    try {
	        PackageInfo info =
	                _context.getPackageManager().getPackageInfo(
	                		_context.getPackageName(), 0);
	        versionName = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Only the not-found case is caught here; calling this before init throws a
	        // NullPointerException instead of returning an empty string.
	        e.printStackTrace();
	    }
	    
	    return versionName;
	}
}
