/*
 * Button tied to one level slot of an NKSystem by index, with "Output" as its type label. The
 * label, value, writes, adding and deleting all go to the system's level-button calls with that
 * index.
 */
package com.tallarix.nk.vcp;

public class LevelButton2 extends AbstractVCPButton {

	public LevelButton2(NKSystem system, int index) {
		super(system, index);
	}

	@Override
	protected String getButtonText() {
		return getSystem().getLevelButtonString(getIndex());
	}

	@Override
	protected String getTypeText() {
		return "Output";
	}

	@Override
	public int getValue() {
		return getSystem().getLev(getIndex());
	}

	@Override
	protected void setValue(int newValue) {
		getSystem().setLevelButtonValue(getIndex(), newValue);
	}

	@Override
	public void add() {
		getSystem().addLevelButton();
	}

	@Override
	public void delete() {
		getSystem().deleteLevelButton(getIndex());
	}

}
