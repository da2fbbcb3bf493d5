/*
 * Declares one boolean query, isVersionIdentical, for implementers to answer.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

public interface CheckSendDetails {

	public boolean isVersionIdentical();
}
