/*
 * Sets up foreground dispatch so that NFC tag intents go to the given activity while it is in
 * front. init stores the activity, checks for the NFC hardware feature and builds the pending
 * intent, intent filters and technology lists once. enableForegroundDispatch and
 * disableForegroundDispatch then reuse those objects. init must succeed before either of them is
 * called, since both use the stored activity and adapter.
 */
package com.obvodex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.util.Log;

/**
 * Routes NFC tag intents to one activity through foreground dispatch.
 *
 */
public class NAFNfc 
{
    private Activity 			_context = null;
    private NfcAdapter 			_adapter = null;
    private PendingIntent 		_pendingIntent = null;
    private IntentFilter[] 		_filters = null;
    private String[][] 			_techLists = null;
    
    /** 
     * Init Method
     * 
     * @param context
     * @return true if NFC is available and setup succeeded
     */
    public boolean init( Activity context ) {
    	
    	try {
    		
	    	// Stored first because isNFCAvailable reads it.
	    	_context = context;
	    	if ( !isNFCAvailable() )
	    		return false;
	    	
	    	_adapter = NfcAdapter.getDefaultAdapter( _context );
	    	
	    	// Reopens the same activity class with SINGLE_TOP, so a running instance receives the
	    	// tag intent instead of a new instance being stacked.
	    	_pendingIntent = PendingIntent.getActivity ( 
	    			_context, 0, 
	    			new Intent( _context, _context.getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ), 
	    			0 
	    	);
	        
	        IntentFilter ndef = new IntentFilter( NfcAdapter.ACTION_NDEF_DISCOVERED );
	        IntentFilter tech = new IntentFilter( NfcAdapter.ACTION_TECH_DISCOVERED );
	        IntentFilter tag = new IntentFilter( NfcAdapter.ACTION_TAG_DISCOVERED );
	        
	        ndef.addDataType("*/*");    
	        ndef.addDataScheme("d156000189");
	        
	        _filters = new IntentFilter[] { ndef, tech, tag };
	        
	        // One inner array for each technology, so a tag that supports any one of them matches.
	        _techLists = new String[][] 
                   { 
                	 { NfcA.class.getName() }, { NfcV.class.getName() }, 
                	 { MifareClassic.class.getName() }, { MifareUltralight.class.getName() }, { NdefFormatable.class.getName() } 
                    };
	        
	        return true;
    	}
    	catch ( Exception err ) {
    		
			// Any setup failure is logged and reported as false, which can leave the later fields
			// only partly set.
			Log.e( "NAFNfc", String.format("Init NAFNfc failed! %s", err.getMessage() ) );
			
    		return false;
    	}
    }
    
    //---------------------------------------------------------------------------
    
    public void disableForegroundDispatch() {
    	
    	if ( isNFCAvailable() ) {
    		_adapter.disableForegroundDispatch( _context );
    	}
    }
    
    public void enableForegroundDispatch() {
    	
    	if ( isNFCAvailable() ) {
    		// The platform requires this call while the activity is resumed, paired with the
    		// disable call when the activity pauses.
    		_adapter.enableForegroundDispatch( _context, _pendingIntent, _filters, _techLists );
    	}
    }
    
    private boolean isNFCAvailable() {
    	
        // Checks only that the device declares the NFC feature, not that NFC is switched on.
        return _context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_NFC );
    }
}
