package com.tallarix.rice.p2.ui2;

/**
 * An empty implementation of {@link IP2BootStrapService}.
 *
 */
public class P2BootStrapService implements IP2BootStrapService {

}
