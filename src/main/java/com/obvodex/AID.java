package com.obvodex;

//=========================================================================
//
// Parse AID Util functions
//
//=========================================================================
class AID {
	
	/**
	 * Builds a fixed 16-byte AID from the handle, reading from offset 13; unused trailing bytes
	 * stay zero, and a handle of 13 bytes or fewer yields only the five-byte prefix.
	 */
	public static byte[] parse( byte[] handle ) {
		
		byte[] aid = new byte[ 16 ];
		int index = 0;
		
		// format 0
		aid[index++] = (byte)0xd1;
		aid[index++] = 0x56;
		aid[index++] = 0;
		aid[index++] = 0x01;
		aid[index++] = '9';
		
		// Pairs of hex characters collapse into one byte, while any other byte is copied through
		// unchanged, so one output byte may consume one or two input bytes.
		int pos = 13;
		// parse
		while ( index < 16 && pos < handle.length ) {
			
			// A lone hex character at the very end of the handle is copied through.
			if ( isHexDigit( handle[pos] ) && pos + 1 < handle.length && isHexDigit( handle[pos+1] ) ){
				
				// Example: characters '4' and 'a' give (4 << 4) | 10 = 0x4a.
				aid[index++] = (byte) ( hexValue(handle[pos] ) << 4 | hexValue( handle[pos+1]) & 0x0f );
				pos += 2;
			}
			else 
				aid[index++] = handle[pos++];
		}
		
		return aid;
	}
	
	private static boolean isHexDigit( byte b ) {
		return ( b >= '0' && b <= '9' ) || ( b >= 'a' && b <= 'f' ) || ( b >= 'A' && b <= 'F' );
	}
	
	/**
	 * Returns 0 for anything that is not a hex character; callers only pass bytes that
	 * isHexDigit accepted.
	 */
	private static byte hexValue( byte b ) {
		
		if ( b >= '0' && b <= '9' )
			return (byte) ( b - '0' );
		else if ( b >= 'a' && b <= 'f' )
			return (byte) ( b - 'a' + 10 );
		else if ( b >= 'A' && b <= 'F' )
			return (byte) ( b - 'A' + 10 );
		else
			return 0;
	}
}
