/*
 * Talks to a tag through the NfcV technology using raw commands: each read fetches four blocks
 * from a starting block number, and each write sends one 4-byte block. The constructor connects,
 * keeps the tag ID as it is, and addresses a select command to it; if any step fails, the adapter
 * is cleared and isValid reports false. authenticate sends the password for keys 1 and 2 in turn,
 * each masked with a fresh random number from the tag, and the AID is held only in memory.
 */
package com.obvodex;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;

//=========================================================================
//
// SLIX Agent 
//
//=========================================================================
public class SLIXAgent implements NAFAgent {
	
	private static int NDEF_PAGE_OFFSET = 4;
	private static int AID_PAGE_OFFSET 	= 0x0c;
	private static int EPC_PAGE_OFFSET 	= 0x10;
	private static int CA_PAGE_OFFSET 	= 0x14;
	private static int FLAG_PAGE_OFFSET = 0x18;
	private static int MB_PAGE_OFFSET	= 0x24;
	
	//==========================================
	
	private NfcV 				_adapter = null;
	private byte[] 				_id;
	private byte[]				_aid;
	
	private String 				_name;
	private String 				_version;
	
	private int 		_totalMemory;
	private int 		_freeMemory;
	
	//-----------------------------------------------------------------------------
	
	public SLIXAgent( Tag tag ) {
		
		_adapter = NfcV.get( tag );
		
		if ( _adapter == null )
			return;

		try {
			
			_adapter.connect();
			
			// Kept at its full length, unlike the other agents, because select sends it as the
			// address.
			_id = tag.getId();
		}
		catch( Exception e ) {
			
			_adapter = null;
		}
		
		// Select
		if ( !select() ) {
			// Also reached after a failed connect: select then throws on the missing ID, so the
			// agent stays invalid.
			close();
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
	public byte[] readCA() {
		
		try {
			
			return readPages( CA_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}

	@Override
	public byte[] readNDEF() {
		 
		try {	
			
			byte[] buf = readPages( NDEF_PAGE_OFFSET );
			if ( buf == null )
				return null;
			
			// Byte 1 plus 3 header bytes gives the length, so buf[1] = 30 needs 33 bytes spread
			// over three reads.
			int len = 3 + (buf[1] & 0xff);
			byte[] ndef = new byte[ len ];
			
			int offset = 0;
			System.arraycopy( buf, 0, ndef, offset, len > buf.length ? buf.length : len );
			
			offset += len > buf.length ? buf.length : len;
			len -= buf.length;
			
			int page = NDEF_PAGE_OFFSET + 4;
			while ( len > 0 ) {
				
				// A read with a non-zero status returns null here; the copy then throws, and the
				// result becomes null.
				buf = readPages( page );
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
	public byte[] readFlag() {
		
		try {
			
			return readPages( FLAG_PAGE_OFFSET );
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
			
			return readPages( EPC_PAGE_OFFSET );
		}
		catch ( Exception e ) {
			
			return null;
		}
	}
	
	private byte[] readPages( int page ) throws IOException {

		byte[] cmd = new byte [4];
		cmd[0] = 0x12;	// Flags
		cmd[1] = 0x23;	// Command(READ_MULTIPLE_BLOCKS)
		cmd[2] = (byte) page;
		// ISO 15693 encodes the block count as one less than the number wanted, so 3 requests four
		// blocks, which is 16 bytes for 4-byte blocks.
		cmd[3] = 3;
		byte[] res = _adapter.transceive( cmd );
		// The first reply byte is a status, where non-zero means an error; the rest of the reply
		// is the data.
		if ( res == null || res[0] != 0 )
			return null;
		
		byte[] buf = new byte[ res.length-1 ];
		System.arraycopy( res, 1, buf, 0, buf.length );
		return buf;
	}
	
	private void writePage( int page, byte[] buf ) throws Exception {
		
		if ( buf == null || buf.length != 4 )
			throw new Exception( "Argument data is not valid" );
		
		byte[] cmd = new byte[7];
		cmd[0] = 0x12;	// Flags
		cmd[1] = 0x21;	// Command(WRITE_SINGLE_BLOCK)
		cmd[2] = (byte) page;
		cmd[3] = buf[0];
		cmd[4] = buf[1];
		cmd[5] = buf[2];
		cmd[6] = buf[3];
		
		byte[] res = _adapter.transceive( cmd );
		// Only a zero status byte counts as a successful write.
		if ( res == null || res[0] != 0 )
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
		
		// Key 2 is tried only if key 1 succeeds, and both use the same password.
		return authenticate( password, (byte)1) && authenticate( password, (byte)2 );
	}
	
	private boolean authenticate( byte[] password, byte keyNo ) {

		try {
			
			if ( password.length < 4 )
				return false;
			
			// Each key attempt fetches its own random number first.
			byte[] rn = getRandomNumber();
			byte[] cmd = new byte[8];
			cmd[0] = 0x12;	// Flags
			cmd[1] = (byte)0xb3;// Command(SET_PASSWORD)
			cmd[2] = 0x04;	// Manufacturer code (NXP)
			cmd[3] = keyNo;	
			// Password bytes 0 and 2 are masked with rn[0], and bytes 1 and 3 with rn[1]; for
			// example, password 01 02 03 04 with rn AA BB sends AB B9 A9 BF.
			cmd[4] = (byte)( password[0] ^ rn[0] );
			cmd[5] = (byte)( password[1] ^ rn[1] );
			cmd[6] = (byte)( password[2] ^ rn[0] );
			cmd[7] = (byte)( password[3] ^ rn[1] );
			
			byte[] res = _adapter.transceive( cmd );
			// Success needs a reply of exactly one zero byte.
			return res != null && res.length == 1 && res[0] == 0;
		}
		catch ( Exception ex ) {
			
			ex.printStackTrace();
			return false;
		}
	}

	private byte[] getRandomNumber() throws IOException, Exception {

		byte[] cmd = new byte[3];
		cmd[0] = 0x02;	// Flags
		cmd[1] = (byte)0xb2;// Command(GET_RANDOM_NUMBER)
		cmd[2] = 0x04;	// Manufacturer code (NXP)
		
		byte[] res = _adapter.transceive( cmd );
		// A non-zero status throws, which the caller turns into false; otherwise reply bytes 1 and
		// 2 form the random number.
		if ( res == null || res[0] != 0 )
			throw new Exception( "Get random number error" );
		
		byte[] buf = new byte[2];
		buf[0] = res[1];
		buf[1] = res[2];
		return buf;
	}

	@Override
	public void close() {
		
		try {
			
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
				pageBuf[0] = buf[offset];
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				writePage( FLAG_PAGE_OFFSET + page, pageBuf );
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
				pageBuf[0] = buf[offset];
				// Page n takes buf[4n..4n+3], so buf needs 16 bytes; a failure leaves the earlier
				// blocks written.
				pageBuf[1] = buf[offset+1];
				pageBuf[2] = buf[offset+2];
				pageBuf[3] = buf[offset+3];
				writePage( MB_PAGE_OFFSET + page, pageBuf );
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
		
		return TagType.SLIX2;
	}
	
	private boolean select() {

		try {
			
			byte[] cmd = new byte[2+_id.length];
			cmd[0] = 0x22;	// Flags
			cmd[1] = 0x25;	// Command(SELECT)
			System.arraycopy( _id, 0, cmd, 2, _id.length );
			
			// The reply is not examined, so only an exception counts as failure.
			_adapter.transceive( cmd );
			return true;
		}
		catch ( Exception ex ) {
			
			ex.printStackTrace( );
			return false;
		}
	}
}
