/*
 * Common contract for the tag-specific agents: readers return raw bytes or null, writers and
 * authenticate report success as a boolean, isValid says whether the agent still holds a usable
 * connection, and close releases it.
 */
package com.obvodex;

//=========================================================================
//
// NAF Agent API 
//
//=========================================================================
public interface NAFAgent {
	
	/**
	 * Values 0x00 to 0x0F name each 4-bit pattern by its binary digits; ES_INVALID, 0x10, lies
	 * outside that range and is what EM4423Agent, NTAG213Agent, SLIXAgent and NullAgent return
	 * from readES.
	 */
	public static final short ES_0000	= 0x00;
	public static final short ES_0001	= 0x01;
	public static final short ES_0010	= 0x02;
	public static final short ES_0011	= 0x03;
	public static final short ES_0100	= 0x04;
	public static final short ES_0101	= 0x05;
	public static final short ES_0110	= 0x06;
	public static final short ES_0111	= 0x07;
	public static final short ES_1000	= 0x08;
	public static final short ES_1001	= 0x09;
	public static final short ES_1010	= 0x0A;
	public static final short ES_1011	= 0x0B;
	public static final short ES_1100	= 0x0C;
	public static final short ES_1101	= 0x0D;
	public static final short ES_1110	= 0x0E;
	public static final short ES_1111	= 0x0F;
	public static final short ES_INVALID = 0x10;
	
	// --------------------------------------
	
	public byte[]   readNDEF( ); 
	public byte[]   readEPC();
	public byte[]   readAID();
	public byte[]   readTID();
	public byte[]   readCA(); 
	
	public byte[]	readFlag();
	public short	readES();
	public byte[]	readMB();
	
	public boolean writeAID( byte[] handle );
	public boolean authenticate( byte[] password );
	public boolean writeMB( byte[] mb );
	public boolean writeFlag( byte[] flag );
	
	public boolean isValid();
	
	public void close();
}
