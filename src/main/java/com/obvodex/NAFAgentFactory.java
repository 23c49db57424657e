/*
 * Picks an agent from the tag ID's length and leading bytes, and falls back to the shared
 * NullAgent.
 */
package com.obvodex;

import android.nfc.Tag;

//=========================================================================
//
// NAF Agent Factory class
//
//=========================================================================
public class NAFAgentFactory {
	
	public static NAFAgent createAgent( Tag tag ) {
		
		byte[] id = tag.getId();
		
		// NTAG213 / EM4423
		if ( id.length == 7 ) {
			
			// 0x04
	        if ( id[0] == 0x04 ) {
	        	return new NTAG213Agent( tag );
	        }
	        // 0x16
	        else if ( id[0] == 0x16 && (id[1]>>2) == 0x0F ) {
	        	return new EM4423Agent( tag );
	        }
		}
		// SLIX2
		else if ( id.length == 8 ) {
			
			// Bits 3 and 4 of byte 4 must read 01: 0x08 and 0x0C pass, while 0x18 fails.
			if ( id[5] == 0x01 && id[6] == 0x04 && (id[4] & 0x18) == 0x08 ) {
				return new SLIXAgent( tag );
			}
		}
		
		return NullAgent.getInstance();
	}
}
