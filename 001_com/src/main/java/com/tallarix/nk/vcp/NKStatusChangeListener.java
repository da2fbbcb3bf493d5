package com.tallarix.nk.vcp;

/**
 * Callback that receives NKStatusChangeEvent notices about changes to system status.
 */
public interface NKStatusChangeListener {
	public void nkStatusChanged(NKStatusChangeEvent e);
}
