/*
 * Drives a tag reached through the NfcA technology, reading fixed 16-byte groups for the EPC, CA,
 * flag and MB areas and a 48-byte NDEF area, and writing single 4-byte pages. The constructor
 * connects and builds an 8-byte ID; if the technology is missing or setup throws, the adapter is
 * cleared and isValid reports false. Read methods turn failures into null and write methods into
 * false, the AID only lives in memory between writeAID and readAID, and authenticate returns true
 * for any password.
 */
package com.obvodex;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;

//=========================================================================
//
// EM4423 Agent 
//
//=========================================================================
public class EM4423Agent implements NAFAgent {
	
	
	/**
	 * Starting page numbers; each read that begins at one of these expects exactly 16 bytes back.
	 */
	private static int NDEF_PAGE_OFFSET = 3;
	private static int EPC_PAGE_OFFSET 	= 0x10;
	private static int CA_PAGE_OFFSET 	= 0x14;
	private static int FLAG_PAGE_OFFSET = 0x18;
	private static int ES_PAGE_OFFSET 	= 0x23;
	private static int MB_PAGE_OFFSET	= 0x24;
	
	//==========================================
	
	private NfcA 		_adapter = null;
	private byte[] 		_id;
	private byte[]		_aid;
	private String 		_name;
	private String 		_version;
	
	private int 		_totalMemory;
	private int 		_freeMemory;
	
	//-----------------------------------------------------------------------------
	
	public EM4423Agent( Tag tag ) {
		
		_adapter = NfcA.get( tag );
		
		if ( _adapter == null )
			return;
		
		try {
			
			_adapter.connect();
			
			// Copy the 7-byte UID into 8 bytes, last byte set to zero
			byte[] id = tag.getId();
			_id = new byte[ 8 ];
			System.arraycopy( id, 0, _id, 0, 7 );
			_id[ _id.length - 1] = 0x00;
		}
		catch( Exception e ) {
			
			e.printStackTrace();
			
			// A tag ID shorter than seven bytes also lands here through the array copy, leaving
			// the agent invalid.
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

	public byte[] readECC() {
		return null;
	}

	@Override
	public byte[] readCA() {
		
		try {
			
			// A reply of the wrong length yields null, and so does any exception, including a call
			// after close has cleared the adapter.
			return readPages( CA_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public byte[] readFlag() {
		
		try {
			
			return readPages( FLAG_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public byte[] readAID() {
		
		return _aid;
	}

	@Override
	public byte[] readEPC() {
		
		try {
			
			return readPages( EPC_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public byte[] readNDEF() {
		 
		try {	
			
			// three reads of 16 bytes each
			byte[] ndef = new byte[48];
			
			for ( int page=0; page<3; page++ ) {
				
				// Reads start at pages 3, 7 and 11 (NDEF_PAGE_OFFSET plus page times four) and
				// land at offsets 0, 16 and 32; a null page read makes the copy throw, so the
				// whole result becomes null.
				byte[] buf = readPages( NDEF_PAGE_OFFSET + (page<<2) );
				System.arraycopy( buf, 0, ndef, page<<4, buf.length  );
			}
			
			return ndef;
		}
		catch ( Exception e ) {
			
			e.printStackTrace( );
			
			return null;
		}
	}
	
	private byte[] readPages( int page ) throws IOException {

		byte[] cmd = new byte [2];
		cmd[0] = 0x30;
		cmd[1] = (byte) page;
		byte[] res = _adapter.transceive( cmd );
		// Anything other than exactly 16 bytes is reported as null rather than thrown.
		if ( res == null || res.length != 16 )
			return null;
		
		return res;
	}
	
	private void writePage( int page, byte[] buf ) throws Exception {
		
		// Each write covers exactly one 4-byte page.
		if ( buf == null || buf.length != 4 )
			throw new Exception( "Argument is not valid" );
		
		byte[] cmd = new byte[6];
		cmd[0] = (byte)0xa2;
		cmd[1] = (byte) page;
		cmd[2] = buf[0];
		cmd[3] = buf[1];
		cmd[4] = buf[2];
		cmd[5] = buf[3];
		
		byte[] res = _adapter.transceive( cmd );
		// The reply's first byte must be 0x0a, otherwise the write counts as failed.
		if ( res == null || res[0] != 0x0a )
			throw new Exception( "Write page error" );
	}

	@Override
	public short readES() {
		
		return ES_INVALID;
	}

	@Override
	public byte[] readMB() {

		try {
			
			return readPages( MB_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public boolean authenticate( byte[] password ) {
		
		return true;
	}

	@Override
	public void close() {
		
		try {
			
			// The adapter is cleared only when close succeeds, so a failing close leaves isValid
			// true.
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
				// A flag buffer shorter than four bytes throws here and the method returns false.
				pageBuf[0] = buf[offset];
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				writePage( FLAG_PAGE_OFFSET + page, pageBuf );
			}
			return true;
		}
		catch ( Exception ex ) {
			
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean writeMB( byte[] buf ) {
		
		try {
			
			for ( int page=0; page<4; page++ ) {
				
				byte[] pageBuf = new byte[4];
				int offset = page << 2;				
				// Page n takes buf[4n..4n+3], so page 2 writes buf[8..11] to page 0x26; a failure
				// stops the loop but keeps the pages already written.
				pageBuf[0] = buf[offset];
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				writePage( MB_PAGE_OFFSET + page, pageBuf );
			}
			return true;
		}
		catch ( Exception ex ) {
			
			ex.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean isValid() {
		
		return _adapter != null;
	}

	public int getType() {
		
		return TagType.EM4423;
	}

	@Override
	public boolean writeAID( byte[] handle ) {
		
		// AID is not written to the tag, only kept in memory
		_aid = handle;
		
		return true;
	}
}
