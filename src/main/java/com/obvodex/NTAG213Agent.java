/*
 * Reads and writes a tag through the MifareUltralight technology, which returns four pages (16
 * bytes) per read and writes one 4-byte page at a time. The constructor accepts only the two
 * Ultralight types, connects and builds an 8-byte ID; any failure leaves the adapter null and
 * isValid false. Each fixed area is read in one call, NDEF is read in 16-byte steps until its
 * stated length is covered, and the AID is held only in memory.
 */
package com.obvodex;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

//=========================================================================
//
// NTAG Agent 
//
//=========================================================================
public class NTAG213Agent implements NAFAgent {
	
	private static int NDEF_PAGE_OFFSET = 4;
	private static int AID_PAGE_OFFSET 	= 0x0c;
	private static int EPC_PAGE_OFFSET 	= 0x10;
	private static int CA_PAGE_OFFSET 	= 0x14;
	private static int FLAG_PAGE_OFFSET = 0x18;
	private static int MB_PAGE_OFFSET	= 0x24;
	
	//==========================================
	
	private byte[] 				_id;
	private MifareUltralight 	_adapter = null;
	private String 				_name;
	private String 				_version;
	
	private int 		_totalMemory;
	private int 		_freeMemory;
	private byte[]		_aid;
	
	//-----------------------------------------------------------------------------
	
	public NTAG213Agent( Tag tag ) {
		
		_adapter = MifareUltralight.get( tag );
		
		if ( _adapter == null )
			return;
		
		int type = _adapter.getType();
		// The platform reports an NTAG213 as plain Ultralight; any other type is not supported.
		if ( type != MifareUltralight.TYPE_ULTRALIGHT && type != MifareUltralight.TYPE_ULTRALIGHT_C ) {
			_adapter = null;
			return;
		}

		try {
			
			_adapter.connect();
			
			// Copy the 7-byte UID into 8 bytes, last byte set to zero
			byte[] id = tag.getId();
			_id = new byte[ 8 ];
			System.arraycopy( id, 0, _id, 0, 7 );
			_id[ _id.length - 1] = 0x00;
		}
		catch( Exception e ) {
			
			// A connect failure or a tag ID shorter than seven bytes ends here, without a stack
			// trace.
			_adapter = null;
		}
	}


	public String getName() {
		
		return _name;
	}

	public String getVersion() {
		
		return _version;
	}

	@Override
	public byte[] readTID() {
		
		return _id;
	}

	public int getTotalMemory() {
		
		return _totalMemory;
	}

	public int getFreeMemory() {
		
		return _freeMemory;
	}

	@Override
	public byte[] readNDEF() {
		 
		try {	
			
			byte[] buf = _adapter.readPages( NDEF_PAGE_OFFSET );
			if ( buf == null )
				return null;
			
			// Byte 1 is taken as the NDEF length (unsigned), plus 3 header bytes.
			int len = 3 + (buf[1] & 0xff);
			// For example, buf[1] = 30 gives len 33: the first read copies 16 bytes, reads at
			// pages 8 and 12 then supply 16 more and 1 more, and the loop stops once len goes
			// negative.
			byte[] ndef = new byte[ len ];
			
			int offset = 0;
			System.arraycopy( buf, 0, ndef, offset, len > buf.length ? buf.length : len );
			
			offset += len > buf.length ? buf.length : len;
			len -= buf.length;
			
			// Each further read starts four pages on, which matches the 16 bytes that one read
			// returns.
			int page = NDEF_PAGE_OFFSET + 4;
			while ( len > 0 ) {
				
				buf = _adapter.readPages( page );
				System.arraycopy( buf, 0, ndef, offset, len > buf.length ? buf.length : len );
				
				offset += len > buf.length ? buf.length : len;
				len -= buf.length;
				page += 4;
			}
			
			return ndef;
		}
		catch ( Exception e ) {
			
			e.printStackTrace( );
			
			return null;
		}
	}

	@Override
	public byte[] readCA() {
		
		try {
			
			// Any exception, including a call after close has cleared the adapter, is reported as
			// null.
			return _adapter.readPages( CA_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public byte[] readFlag() {
		
		try {
			
			return _adapter.readPages( FLAG_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public boolean writeAID( byte[] handle ) {
		
		// AID is not written to the tag, only kept in memory
		_aid = handle;
		
		return true;
	}

	@Override
	public byte[] readAID() {

		return _aid;
	}

	@Override
	public byte[] readEPC() {
		
		try {
			
			return _adapter.readPages( EPC_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public short readES() {
		
		return ES_INVALID;
	}

	@Override
	public byte[] readMB() {

		try {
			
			return _adapter.readPages( MB_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public boolean authenticate( byte[] password ) {

		try {
			
			// Only the first four password bytes are sent; a null password throws and yields
			// false.
			if ( password.length < 4 )
				return false;
			
			byte[] cmd = new byte[5];
			cmd[0] = 0x1b;
			cmd[1] = password[0];
			cmd[2] = password[1];
			cmd[3] = password[2];
			cmd[4] = password[3];
			
			byte[] res = _adapter.transceive( cmd );
			// Success is judged only by a reply of at least two bytes, and the reply's contents
			// are not checked.
			return res != null && res.length >= 2;
		}
		catch ( Exception ex ) {
			
			return false;
		}
	}

	@Override
	public void close() {
		
		try {
			
			// Only a successful close clears the adapter, so isValid stays true if close throws.
			_adapter.close();
			_adapter = null;
		}
		catch ( Exception e ) {}
	}

	@Override
	public boolean writeFlag( byte[] buf ) {

		try {
			
			for ( int page=0; page<1; page++ ) {
				
				byte[] pageBuf = new byte[4];
				int offset = page << 2;				
				// A buffer shorter than four bytes throws here, and the method returns false
				// without logging.
				pageBuf[0] = buf[offset];
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				_adapter.writePage( FLAG_PAGE_OFFSET + page, pageBuf );
			}
			
			return true;
		}
		catch ( Exception ex ) {
			
		}
		
		return false;
	}

	@Override
	public boolean writeMB( byte[] buf ) {
		
		try {
			
			for ( int page=0; page<4; page++ ) {
				
				byte[] pageBuf = new byte[4];
				int offset = page << 2;				
				// Page n takes buf[4n..4n+3], so buf must hold 16 bytes; a failed page leaves the
				// earlier pages written and returns false.
				pageBuf[0] = buf[offset];
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				_adapter.writePage( MB_PAGE_OFFSET + page, pageBuf );
			}
			
			return true;
		}
		catch ( Exception ex ) {
			
		}
		
		return false;
	}

	@Override
	public boolean isValid() {
		
		return _adapter != null;
	}

	public int getType() {
		
		return TagType.NTAG213;
	}
}
