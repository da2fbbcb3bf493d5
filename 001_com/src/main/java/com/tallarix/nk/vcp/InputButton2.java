/*
 * Button tied to one input slot of an NKSystem by index. The label, value, writes, adding and
 * deleting all go to the system's input-button calls with that index.
 */
package com.tallarix.nk.vcp;

public class InputButton2 extends AbstractVCPButton {

	public InputButton2(NKSystem system, int index) {
		super(system, index);
	}

	@Override
	protected String getButtonText() {
		return getSystem().getInputButtonString(getIndex());
	}

	@Override
	protected String getTypeText() {
		return "Input";
	}

	@Override
	public int getValue() {
		// Reads via getIn but writes via setInputButtonValue, two separate system calls.
		return getSystem().getIn(getIndex());
	}

	@Override
	protected void setValue(int newValue) {
		getSystem().setInputButtonValue(getIndex(), newValue);
	}

	@Override
	public void add() {
		getSystem().addInputButton();
	}

	@Override
	public void delete() {
		getSystem().deleteInputButton(getIndex());
	}

}
