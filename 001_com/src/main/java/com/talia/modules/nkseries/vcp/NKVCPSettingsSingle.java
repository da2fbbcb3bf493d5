package com.talia.modules.nkseries.vcp;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.melnenix.ipscomms.api.IPSComms;
import com.tallarix.nk.vcp.options.NKVCPLabelSettings;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The switchboard settings of one IPS: the router's size, the panel's NK
 * address, the enabled functions and the button labels. A JavaBean, written
 * to and read from .nks files with XMLEncoder/XMLDecoder (the properties are
 * listed in NKVCPSettingsSingleBeanInfo). All properties are bound; events
 * fire only on a real change, except the commit methods, which announce label
 * arrays changed in place.
 */
public class NKVCPSettingsSingle {

	/** Default number of inputs, the size of NKVCPLabelSettings.Inputs */
	private static final int DEFAULT_NUM_INS = 72;

	/** Default number of outputs, the size of NKVCPLabelSettings.Outputs */
	private static final int DEFAULT_NUM_OUTS = 72;

	/** Default number of levels, the size of NKVCPLabelSettings.Levels */
	private static final int DEFAULT_NUM_LEVELS = 8;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private String serialNum;
	private String name;
	private Integer numIns = DEFAULT_NUM_INS;
	private Integer numOuts = DEFAULT_NUM_OUTS;
	private Integer numLevels = DEFAULT_NUM_LEVELS;
	private Integer nkAddress = NKProtocol.MAX_ADDR;
	private Boolean protectEnabled = Boolean.FALSE;
	private Boolean mcEnabled = Boolean.FALSE;
	private Boolean virtualEnabled = Boolean.FALSE;

	private NKVCPLabelSettings inputs = new NKVCPLabelSettings.Inputs();
	private NKVCPLabelSettings outputs = new NKVCPLabelSettings.Outputs();
	private NKVCPLabelSettings levels = new NKVCPLabelSettings.Levels();

	/**
	 * Default settings without a serial number, for XMLDecoder.
	 */
	public NKVCPSettingsSingle() {
	}

	/**
	 * Default settings of an IPS.
	 * 
	 * @param serialNum the IPS's serial number
	 */
	public NKVCPSettingsSingle(String serialNum) {
		this.serialNum = serialNum;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		String old = this.serialNum;
		this.serialNum = serialNum;
		pcs.firePropertyChange("serialNum", old, serialNum);
	}

	/**
	 * @return the name set, else the name of the IPS with this serial number
	 *         if it is connected, else the serial number; never null
	 */
	public String getName() {
		if (name != null)
			return name;
		if (serialNum == null)
			return "";
		IPSComms comms = IPSCommsRegistry.getInstance().findIPS(serialNum);
		if (comms != null && comms.getName() != null && comms.getName().trim().length() > 0)
			return comms.getName();
		return serialNum;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		pcs.firePropertyChange("name", old, name);
	}

	public Integer getNumIns() {
		return numIns;
	}

	/**
	 * Sets the number of inputs and resizes the input labels to match.
	 */
	public void setNumIns(Integer numIns) {
		Integer old = this.numIns;
		this.numIns = numIns;
		if (numIns != null && inputs != null)
			inputs.updateSize(numIns);
		pcs.firePropertyChange("numIns", old, numIns);
	}

	public Integer getNumOuts() {
		return numOuts;
	}

	/**
	 * Sets the number of outputs and resizes the output labels to match.
	 */
	public void setNumOuts(Integer numOuts) {
		Integer old = this.numOuts;
		this.numOuts = numOuts;
		if (numOuts != null && outputs != null)
			outputs.updateSize(numOuts);
		pcs.firePropertyChange("numOuts", old, numOuts);
	}

	public Integer getNumLevels() {
		return numLevels;
	}

	/**
	 * Sets the number of levels and resizes the level labels to match.
	 */
	public void setNumLevels(Integer numLevels) {
		Integer old = this.numLevels;
		this.numLevels = numLevels;
		if (numLevels != null && levels != null)
			levels.updateSize(numLevels);
		pcs.firePropertyChange("numLevels", old, numLevels);
	}

	public Integer getNkAddress() {
		return nkAddress;
	}

	public void setNkAddress(Integer nkAddress) {
		Integer old = this.nkAddress;
		this.nkAddress = nkAddress;
		pcs.firePropertyChange("nkAddress", old, nkAddress);
	}

	public Boolean getProtectEnabled() {
		return protectEnabled;
	}

	public void setProtectEnabled(Boolean protectEnabled) {
		Boolean old = this.protectEnabled;
		this.protectEnabled = protectEnabled;
		pcs.firePropertyChange("protectEnabled", old, protectEnabled);
	}

	public Boolean getMcEnabled() {
		return mcEnabled;
	}

	public void setMcEnabled(Boolean mcEnabled) {
		Boolean old = this.mcEnabled;
		this.mcEnabled = mcEnabled;
		pcs.firePropertyChange("mcEnabled", old, mcEnabled);
	}

	public Boolean getVirtualEnabled() {
		return virtualEnabled;
	}

	public void setVirtualEnabled(Boolean virtualEnabled) {
		Boolean old = this.virtualEnabled;
		this.virtualEnabled = virtualEnabled;
		pcs.firePropertyChange("virtualEnabled", old, virtualEnabled);
	}

	public NKVCPLabelSettings getInputs() {
		return inputs;
	}

	public void setInputs(NKVCPLabelSettings inputs) {
		NKVCPLabelSettings old = this.inputs;
		this.inputs = inputs;
		pcs.firePropertyChange("inputs", old, inputs);
	}

	public NKVCPLabelSettings getOutputs() {
		return outputs;
	}

	public void setOutputs(NKVCPLabelSettings outputs) {
		NKVCPLabelSettings old = this.outputs;
		this.outputs = outputs;
		pcs.firePropertyChange("outputs", old, outputs);
	}

	public NKVCPLabelSettings getLevels() {
		return levels;
	}

	public void setLevels(NKVCPLabelSettings levels) {
		NKVCPLabelSettings old = this.levels;
		this.levels = levels;
		pcs.firePropertyChange("levels", old, levels);
	}

	/**
	 * Announces that the input labels or values were changed in place.
	 */
	public void commitInputChanges() {
		pcs.firePropertyChange("inputs", null, inputs);
	}

	/**
	 * Announces that the output labels or values were changed in place.
	 */
	public void commitOutputChanges() {
		pcs.firePropertyChange("outputs", null, outputs);
	}

	/**
	 * Announces that the level labels or values were changed in place.
	 */
	public void commitLevelChanges() {
		pcs.firePropertyChange("levels", null, levels);
	}

	/**
	 * Removes an input button.
	 * 
	 * @param index the button's index
	 */
	public void removeInput(int index) {
		inputs.remove(index);
		Integer old = numIns;
		numIns = inputs.getSize();
		pcs.firePropertyChange("numIns", old, numIns);
		commitInputChanges();
	}

	/**
	 * Removes an output button.
	 * 
	 * @param index the button's index
	 */
	public void removeOutput(int index) {
		outputs.remove(index);
		Integer old = numOuts;
		numOuts = outputs.getSize();
		pcs.firePropertyChange("numOuts", old, numOuts);
		commitOutputChanges();
	}

	/**
	 * Removes a level button.
	 * 
	 * @param index the button's index
	 */
	public void removeLevel(int index) {
		levels.remove(index);
		Integer old = numLevels;
		numLevels = levels.getSize();
		pcs.firePropertyChange("numLevels", old, numLevels);
		commitLevelChanges();
	}
}
