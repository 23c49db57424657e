/*
 * Stands in for tags that the factory does not recognize: every read returns null or zero, every
 * write and authenticate returns false, and close does nothing.
 */
package com.obvodex;

//=========================================================================
//
// Null Agent 
//
//=========================================================================
public class NullAgent implements NAFAgent {
	
	/**
	 * One shared instance; the private constructor keeps it the only one.
	 */
	private static NullAgent _instance = new NullAgent();
	public static NullAgent getInstance() {
		return _instance;
	}
	
	private NullAgent () {}
	
	public String getName() {

		return "NullAgent";
	}
	
	public String getVersion() {

		return "0";
	}

	@Override
	public byte[] readTID() {

		return null;
	}

	public int getTotalMemory() {

		return 0;
	}

	public int getFreeMemory() {

		return 0;
	}

	@Override
	public byte[] readCA() {

		return null;
	}

	@Override
	public byte[] readFlag() {

		return null;
	}

	@Override
	public byte[] readAID() {

		return null;
	}

	@Override
	public boolean writeAID( byte[] handle ) {

		// Refuses the AID, whereas the real agents store any handle and return true.
		return false;
	}

	@Override
	public byte[] readEPC() {

		return null;
	}

	@Override
	public byte[] readNDEF() {

		return null;
	}
	
	@Override
	public short readES() {
		
		return ES_INVALID;
	}

	@Override
	public byte[] readMB() {

		return null;
	}

	@Override
	public boolean authenticate( byte[] password ) {

		return false;
	}

	@Override
	public void close() {}

	@Override
	public boolean writeFlag( byte[] flag ) {

		return false;
	}

	@Override
	public boolean writeMB( byte[] mb ) {

		return false;
	}

	/**
	 * Unlike the other agents this reports true, so a getType result of TagType.NULL is what marks
	 * an unrecognized tag.
	 */
	@Override
	public boolean isValid() {
		
		return true;
	}
	
	public int getType() {
		
		return TagType.NULL;
	}

}
