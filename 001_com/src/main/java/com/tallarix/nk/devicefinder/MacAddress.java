package com.tallarix.nk.devicefinder;

import java.util.StringTokenizer;

/**
 * Mac Address Class - Mac Address Class can be set with a string representation in Colon format i.e. 00:06:00:00:DE:0D or <br>
 * 	in an Byte structure i.e. 0x00, 0x06, 0x00, 0x00, 0xDE, 0x0D <br><br>
 * 	The Colon format will be used for the toString function for all further representations<br>
 * 	Also the byte structure is what is used internally in the MAC address loading <br>
 * 	over the Wire Format
 */

public class MacAddress {

	/** Stores the MAC Address Byte Object **/
	private byte[] macAddressBytes =  new byte[6];
	
	/** String Representation is set on Set Functions */
	private String macAddressString;

	/**
	 * Constructor null MAC Address 
	 */
	public MacAddress() {
		setNullMacAddress();
	}
	
	/**
	 * @param mac MAC Address in byte array format
	 * @throws MacAddressFormatException
	 */
	public MacAddress(byte[] mac) throws MacAddressFormatException {
		setMacAddress(mac);	
	}

	/**
	 * @param mac MAC Address in colon format
	 * @throws MacAddressFormatException
	 * @throws NumberFormatException
	 */
	public MacAddress(String mac) throws MacAddressFormatException, NumberFormatException {
		setMacAddress(mac);
	}

	/**
	 * Sets the Mac Address from a Byte Array format e.g. { 0x00, 0x06, etc..}
	 * 
	 * @param byte[]
	 * @throws MacAddressFormatException
	 */
	public void setMacAddress(byte[] mac) throws MacAddressFormatException {

		if(mac.length == 6) {
			// The bytes are stored as a copy, so later changes to the caller's array do not reach
			// this object. getMacAddressBytes, however, returns this internal array itself.
			macAddressBytes = mac.clone();
			
			String tempString = new String();
			this.macAddressString = new String();
			int x = 0;

			for(x = 0; x<5;x++){
				// toHexString sign-extends negative bytes, and keeping the last two characters
				// undoes it. For example, 0xDE gives "ffffffde" and then "de", while 0x0D gives
				// "0d". The result is lowercase.
				tempString = "0" + Integer.toHexString(macAddressBytes[x]);
				this.macAddressString = this.macAddressString + tempString.substring(tempString.length() - 2) + ":";
			}
			tempString = "0" + Integer.toHexString(macAddressBytes[x]);
			this.macAddressString = this.macAddressString + tempString.substring(tempString.length() -2);

		} else {	
			setNullMacAddress();
			throw new MacAddressFormatException("Mac address byte length != 6");
		}
	}
	
	/**
	 * Sets the MAC Address in a Colon Format String, e.g. 00:06:00:00:DE:0D
	 * 
	 * @param String in a colon format
	 * 
	 * @throws MacAddressFormatException
	 * @throws NumberFormatException
	 */
	public void setMacAddress(String mac) throws MacAddressFormatException, NumberFormatException {

		// Set a internal String Representation, for the getString Method
		macAddressString = mac;
		
		// Reset the i counter to zero
		int i = 0;

		// Tokenize the String using the : devisor
		StringTokenizer st = new StringTokenizer(mac, ":");

		// The string is kept exactly as passed, case and padding included, while the bytes are
		// parsed per token. StringTokenizer skips empty tokens, so "00::06" counts as two parts.
		// Each token keeps only its low 8 bits, so "1FF" gives 0xFF. Any failure resets both the
		// bytes and the string to zeros.
		while (st.hasMoreTokens())
		{
			// This is to make sure that there are no more than 6 bytes
			if (i < 6) {
				try {
					macAddressBytes[i++] = Integer.valueOf(st.nextToken(),16).byteValue();
				} catch (NumberFormatException ex) {
					setNullMacAddress();
					throw ex;
				}
			} else {
				setNullMacAddress();
				throw new MacAddressFormatException("String contains too many : characters");
			}
		}

		// Confirm that we go all the way to six, or else we will through an Exception
		if( i != 6) {
			setNullMacAddress();
			throw new MacAddressFormatException("String contains too few : characters");
		} 
	}

	/**
	 * Returns the Mac Address in the Byte[] Array format
	 * 
	 * @return byte[]
	 */
	public byte[] getMacAddressBytes()
	{
		return (macAddressBytes);
	}

	/**
	 * Returns the Mac Address in the Colon String Format, this is the same as calling the toString method.
	 * 
	 * @return String
	 */
	public String getMacAddressString() {
		return (macAddressString);
	}

	/**
	 * Overides the toString Method and returns the string -> getMacAddressString()
	 * 
	 * @return String
	 */
	public String toString() {
		return (macAddressString);
	}
	
	/**
	 * Checks if the MAC addresses are equal to each other.
	 * 
	 * @param mac MacAddress representation
	 * @return boolean
	 */
	public boolean equals(MacAddress mac)
	{
		// This overloads Object.equals rather than overriding it, so it runs only when the
		// argument's static type is MacAddress. It compares bytes, not strings, so "DE" and "de"
		// match. A null argument throws NullPointerException.
		byte[] buf = mac.getMacAddressBytes();
		boolean identical = true;

		for(int i=0; i<6;i++) {
			if(this.macAddressBytes[i] != buf[i]){
				identical = false;
				break;
			}
		}
		
		return identical;
	}
	
	/**
	 * This clears all six bytes and sets the string to all zeros, and every parse failure ends
	 * here.
	 */
	private void setNullMacAddress(){
		for(int i=0; i<6;i++)
			macAddressBytes[i] = 0;
			macAddressString = "00:00:00:00:00:00";
	}
}
