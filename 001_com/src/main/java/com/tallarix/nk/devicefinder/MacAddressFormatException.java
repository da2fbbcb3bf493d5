/*
 * Checked exception whose message lives in its own field; the no-argument constructor supplies a
 * fixed default text.
 */
package com.tallarix.nk.devicefinder;

public class MacAddressFormatException extends Exception {
    private static final long serialVersionUID = -2817469842810283282L;
    private String Message;
    /**
     * Overrides the inherited message, which the constructors never pass to the superclass.
     */
    public String getMessage() {
    	return Message;
    }
    public MacAddressFormatException() {
 		Message = "MAC Address Format Exception";
    }
    public MacAddressFormatException(String message) {
    	Message = message;
    }
}
