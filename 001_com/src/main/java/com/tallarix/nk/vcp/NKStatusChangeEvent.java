/*
 * Event raised with an NKSystem as its source that carries the changed output, a source address
 * and a long of changed levels. The constructor fills the fields through the public setters, so
 * they can still be changed after the event is built.
 */
package com.tallarix.nk.vcp;

import java.util.EventObject;

public class NKStatusChangeEvent extends EventObject {

	private int changedOutput;
	private int srcAddress;
	private long changedLevels;

	public NKStatusChangeEvent(NKSystem system, int changedOutput, int srcAddress, long changedLevels) {
		// EventObject throws IllegalArgumentException when the source is null, so a system must
		// always be given.
		super(system);
		setChangedOutput(changedOutput);
		setSrcAddress(srcAddress);
		setChangedLevels(changedLevels);
	}

	public int getSrcAddress() {
		return srcAddress;
	}

	public void setSrcAddress(int srcAddress) {
		this.srcAddress = srcAddress;
	}

	public int getChangedOutput() {
		return changedOutput;
	}

	public void setChangedOutput(int changedOutput) {
		this.changedOutput = changedOutput;
	}

	public long getChangedLevels() {
		return changedLevels;
	}

	public void setChangedLevels(long changedLevels) {
		this.changedLevels = changedLevels;
	}

}
