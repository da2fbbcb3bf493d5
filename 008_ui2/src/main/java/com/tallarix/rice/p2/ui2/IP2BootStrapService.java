package com.tallarix.rice.p2.ui2;

/**
 * A service to be used for interactions required for the startup of Dashboard
 *
 */
public interface IP2BootStrapService {

}
