/*
 * Keeps an editable working copy of one NKVCPSettingsSingle. revert pulls every value from the
 * source, commit pushes them back, and copyNoCommit loads values from another settings object
 * without committing them. A listener that the constructor puts on the source copies each changed
 * property into this copy and marks it changed. Setters ignore null and unchanged values, clamp
 * numbers into range, resize the matching label settings and raise the changed flag, which also
 * sets customSettings.
 */
package com.tallarix.nk.vcp.options;

import com.tallarix.nk.vcp.NKSystem;
import com.tallarix.tbusprotocols.nk2.NKProtocol;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class NKVCPSettingsForConfig {
	private String serialNum;
    private int numOuts;
    private int numIns;
    private int numLevels;
    private int nkAddress;
    private boolean protectEnabled;
    private boolean mcEnabled;
    private boolean virtualEnabled;
    /**
     * The settings object this copy reads from in revert and writes to in commit; it is fixed at
     * construction.
     */
    private NKVCPSettingsSingle source;
    /**
     * Raised by every setter that really changes a value, by each source event and by
     * copyNoCommit, and cleared only by revert and commit.
     */
    private boolean changed;
    
    private NKVCPLabelSettings outputs; 
	private NKVCPLabelSettings inputs;
	private NKVCPLabelSettings levels;
	private String name;
	/**
	 * Once set by setChanged(true), it stays true through commit and setChanged(false); only
	 * revert clears it.
	 */
	private boolean customSettings = false;

	public NKVCPSettingsForConfig(NKVCPSettingsSingle source) {
		this.source = source;

		source.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The name picks which value is re-read from the source; label lists are cloned so
				// edits here do not reach the source's own objects before commit.
				if("inputs".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setInputs(NKVCPSettingsForConfig.this.getSource().getInputs().createClone());
				else if("outputs".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setOutputs(NKVCPSettingsForConfig.this.getSource().getOutputs().createClone());
				else if("levels".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setLevels(NKVCPSettingsForConfig.this.getSource().getLevels().createClone());
				else if("virtualEnabled".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setVirtualEnabled(NKVCPSettingsForConfig.this.getSource().getVirtualEnabled());
				else if("protectEnabled".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setProtectEnabled(NKVCPSettingsForConfig.this.getSource().getProtectEnabled());
				else if("mcEnabled".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setMcEnabled(NKVCPSettingsForConfig.this.getSource().getMcEnabled());
				else if("numIns".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setNumIns(NKVCPSettingsForConfig.this.getSource().getNumIns());
				else if("numOuts".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setNumOuts(NKVCPSettingsForConfig.this.getSource().getNumOuts());
				else if("numLevels".equals(evt.getPropertyName()))
					NKVCPSettingsForConfig.this.setNumLevels(NKVCPSettingsForConfig.this.getSource().getNumLevels());
				
				// Runs for every event, even one whose name matches no branch, so any source
				// notification marks this copy changed and custom.
				setChanged(true);
			}
			
		});

		// The listener is added before this first load, so later source changes are mirrored;
		// revert also resets the flags that its own setter calls raise.
		revert();
	}

	/**
	 * Takes values from another settings object but leaves the serial number and name as they are,
	 * and keeps the result marked changed so a later commit writes it to the bound source.
	 */
	public void copyNoCommit(NKVCPSettingsSingle source) {
		this.setNumOuts(source.getNumOuts());
		this.setNumIns(source.getNumIns());
		this.setNumLevels(source.getNumLevels());
		this.setNkAddress(source.getNkAddress());
		this.setProtectEnabled(source.getProtectEnabled());
		this.setMcEnabled(source.getMcEnabled());
		this.setVirtualEnabled(source.getVirtualEnabled());
		this.setOutputs(source.getOutputs().createClone());
		this.setInputs(source.getInputs().createClone());
		this.setLevels(source.getLevels().createClone());
		
		this.changed = true;
	}

	/**
	 * The count setters run before the label lists are replaced, so on the first call the lists
	 * are still null and updateSize is skipped; the clones then replace them at the sizes the
	 * source holds.
	 */
	public void revert() {
		this.setSerialNum(source.getSerialNum());
		
		this.setNumOuts(source.getNumOuts());
		this.setNumIns(source.getNumIns());
		this.setNumLevels(source.getNumLevels());
		this.setNkAddress(source.getNkAddress());
		this.setProtectEnabled(source.getProtectEnabled());
		this.setMcEnabled(source.getMcEnabled());
		this.setVirtualEnabled(source.getVirtualEnabled());
		this.setName(new String(source.getName()));
		this.setOutputs(source.getOutputs().createClone());
		this.setInputs(source.getInputs().createClone());
		this.setLevels(source.getLevels().createClone());
		
		// Must come after the setters, since each one that changes a value sets both flags to
		// true.
		this.changed = false;
		this.customSettings = false;
	}
	
	/**
	 * Serial number, counts, address and flags go through the source's setters; the name is not
	 * written back. The three label objects are passed as they are, not cloned.
	 */
	public void commit() {
		source.setSerialNum(getSerialNum());
		source.setNumOuts(getNumOuts());
		source.setNumIns(getNumIns());
		source.setNumLevels(getNumLevels());
		source.setNkAddress(getNkAddress());
		source.setProtectEnabled(getProtectEnabled());
		source.setMcEnabled(getMcEnabled());
		source.setVirtualEnabled(getVirtualEnabled());

		source.setInputs(getInputs());
		source.setOutputs(getOutputs());
		source.setLevels(getLevels());

		this.changed = false;
	}
	
	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		// A serial number longer than 10 characters is cut, for example "ABCDEFGHIJKL" becomes
		// "ABCDEFGHIJ"; the equality test uses the untruncated value.
		if(serialNum != null && !serialNum.equals(this.serialNum)) {
			if(serialNum.length() > 10)
				serialNum = serialNum.substring(0, 10);
			
			this.serialNum = serialNum;
			setChanged(true);
		}
	}

	public Integer getNumOuts() {
		return numOuts;
	}

	public void setNumOuts(Integer numOuts) {
		if(numOuts != null && !numOuts.equals(this.numOuts)) {
			// Clamps to 0..1000, so 1500 becomes 1000 and -3 becomes 0, and then resizes the
			// output labels to the same count.
			if(numOuts > 1000)
				numOuts = 1000;
			
			if(numOuts < 0)
				numOuts = 0;
			
			this.numOuts = numOuts;
			
			if(getOutputs() != null)
				getOutputs().updateSize(numOuts);
			
			setChanged(true);
		}
	}

	public Integer getNumIns() {
		return numIns;
	}

	public void setNumIns(Integer numIns) {
		if(numIns != null && !numIns.equals(this.numIns)) {
			if(numIns > 1000)
				numIns = 1000;
			
			if(numIns < 0)
				numIns = 0;
			
			this.numIns = numIns;
			
			if(getInputs() != null)
				getInputs().updateSize(numIns);
			
			setChanged(true);
		}
	}
	
	public Integer getNumLevels() {
		return numLevels;
	}

	public void setNumLevels(Integer numLevels) {
		if(numLevels != null && !numLevels.equals(this.numLevels)) {
			// The upper bound here is NKSystem.MAX_NUM_LEVELS, not the 1000 used for inputs and
			// outputs.
			if(numLevels > NKSystem.MAX_NUM_LEVELS)
				numLevels = NKSystem.MAX_NUM_LEVELS;
			
			if(numLevels < 0)
				numLevels = 0;
			
			this.numLevels = numLevels;
			
			if(getLevels() != null)
				getLevels().updateSize(numLevels);
			
			setChanged(true);
		}
	}
	
	public Integer getNkAddress() {
		return nkAddress;
	}

	public void setNkAddress(Integer nkAddress) {
		if(nkAddress != null && !nkAddress.equals(this.nkAddress)) {
			// Clamps the address to 0..NKProtocol.MAX_ADDR.
			if(nkAddress > NKProtocol.MAX_ADDR)
				nkAddress = NKProtocol.MAX_ADDR;
			
			if(nkAddress < 0)
				nkAddress = 0;
			
			this.nkAddress = nkAddress;
			setChanged(true);
		}
	}

	public Boolean getProtectEnabled() {
		return protectEnabled;
	}

	public void setProtectEnabled(Boolean protectEnabled) {
		if(protectEnabled != null && !protectEnabled.equals(this.protectEnabled)) {
			this.protectEnabled = protectEnabled;
			setChanged(true);
		}
	}

	public Boolean getMcEnabled() {
		return mcEnabled;
	}

	public void setMcEnabled(Boolean mcEnabled) {
		if(this.mcEnabled != mcEnabled.booleanValue()) {
			this.mcEnabled = mcEnabled;
            setChanged(true);
		}
	}
	
	public Boolean getVirtualEnabled() {
		return virtualEnabled;
	}

	public void setVirtualEnabled(Boolean virtualEnabled) {
		if(virtualEnabled != null && !virtualEnabled.equals(this.virtualEnabled)) {
			this.virtualEnabled = virtualEnabled;
			setChanged(true);
		}
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		if(name != null && !name.equals(this.name)) {
			this.name = name;
			setChanged(true);
		}
	}
	
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Passing false clears only the changed flag and leaves customSettings as it is.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
		
		if(changed ) {
			setCustomSettings(true);
		}
	}

	public NKVCPLabelSettings getOutputs() {
		return outputs;
	}

	public void setOutputs(NKVCPLabelSettings outputs) {
		this.outputs = outputs;
	}

	public NKVCPLabelSettings getInputs() {
		return inputs;
	}

	public void setInputs(NKVCPLabelSettings inputs) {
		this.inputs = inputs;
	}

	public NKVCPLabelSettings getLevels() {
		return levels;
	}

	public void setLevels(NKVCPLabelSettings levels) {
		this.levels = levels;
	}

	public NKVCPSettingsSingle getSource() {
		return source;
	}

	public boolean isCustomSettings() {
		return customSettings;
	}

	public void setCustomSettings(boolean customSettings) {
		this.customSettings = customSettings;
	}
}
