/*
 * Decodes only the first object of a java.beans XML archive held in a stream. It reads up to 1000
 * bytes, cuts the text right after the first "</object>" tag and appends "</java>" so the fragment
 * becomes a complete document. That document is decoded through SavedObjectXML.checked with
 * GDPDeviceInfo as the expected type. On an IOException or IndexOutOfBoundsException the error is
 * logged and null is returned.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.DebugLog;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CBDInfoDecoder {
	
	private static final int MAX_FIRST_OBJ_SIZE = 1000;

	public static Object readFirstObject(InputStream in) {

		Object firstObj = null;
		
		// Read first object into byte array and append closing java tag to make readable
		try {
			
			int end = in.available();
			byte[] buf = new byte[end];
			in.read(buf, 0, Math.min(end, MAX_FIRST_OBJ_SIZE));
			String wholeBuf = new String(buf);
			int closeTag = wholeBuf.indexOf("</object>");
			
			// Adding 9, the length of "</object>", keeps the closing tag itself in the fragment.
			String firstObject = wholeBuf.substring(0, closeTag+9);
			firstObject += "</java>";
			
			byte[] newBuf = firstObject.getBytes();	
			
			XMLDecoder decoder = new XMLDecoder(SavedObjectXML.checked(new ByteArrayInputStream(newBuf), GDPDeviceInfo.class));
			firstObj = decoder.readObject();
			decoder.close();
		}
		catch (IOException e) {
			DebugLog.addMessage("Error Decoding CBD File.");
		} catch (IndexOutOfBoundsException e) {
			DebugLog.addMessage("IndexOutOfBoundsException. Error Decoding CBD File.");
		}  
		return firstObj;
	}
}
