/*
 * Declares an empty public class with no fields or methods.
 */
package com.tallarix.phoenix.gdpdatasupport;

public class IPSDeviceData {
}
