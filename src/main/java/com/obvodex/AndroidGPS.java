/*
 * Keeps the latest GPS fix in two static fields. init seeds them from the last known location,
 * then asks for updates at most every 1000 ms with no minimum distance, delivered on the main
 * looper; any failure is only logged.
 */
package com.obvodex;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Process-wide GPS position; both values stay 0 until the GPS provider has reported a location.
 */
public class AndroidGPS {
	
	public static double latitude = 0;
	public static double longitude = 0;
	
	public static void init( Context context ) {
		
		try {
			
			LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			update( manager.getLastKnownLocation( LocationManager.GPS_PROVIDER ) );
			manager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, AndroidGPS::update, Looper.getMainLooper() );
		}
		catch ( Exception err ) {
			
			Log.e( "AndroidGPS", String.format( "Init AndroidGPS failed! %s", err.getMessage() ) );
		}
	}
	
	private static void update( Location location ) {
		
		// No fix yet, so the previous values stay (0 at start).
		if ( location == null )
			return;
		
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}
}
