/*
 * Keeps a device's identity, meaning its serial number, group ID, family and device-type numbers
 * and names, and major and minor version, as plain fields. These can be copied out of a live
 * GDPDeviceInfo and later turned back into one. The no-argument constructor leaves the strings
 * null and the numbers zero, to be filled in through the setters.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;

public class SavedGDPDataInfo {

	private String fromSerialNum;
	private String groupID;
    private int familyNum;
    private int deviceTypeNum;
    private String familyName;
    private String deviceTypeName;
    private int majorVersion;
    private int minorVersion;

    public SavedGDPDataInfo() {
	}
    
    /**
     * Copies every field from the given info, which must not be null because it is dereferenced at
     * once.
     */
    public SavedGDPDataInfo(GDPDeviceInfo info){
		setFromSerialNum(info.getSerialNum());
		setGroupID(info.getGroupID());
		setFamilyName(info.getFamilyName());
		setDeviceTypeName(info.getDeviceTypeName());
		setMajorVersion(info.getMajorVersion());
		setMinorVersion(info.getMinorVersion());
		setDeviceTypeNum(info.getDeviceTypeNum());		
		setFamilyNum(info.getFamilyNum());
	}
    
    public GDPDeviceInfo getGDPDeviceInfo(){
    	// Builds a new info from only the stored family and device-type numbers and names and the
    	// two version numbers. The stored serial number and group ID are not passed; the remaining
    	// arguments get the literal "SAVED_FILE", fixed error texts and zeros.
    	return new GDPDeviceInfo("SAVED_FILE", getFamilyNum(), getDeviceTypeNum(), getFamilyName(), getDeviceTypeName(), "error - need to load file name", getMajorVersion(), getMinorVersion(), "error - no details for saved file", "error - no group ID for saved file", 0, 0, (byte) 0);
    }
    
	public String getFromSerialNum() {
		return fromSerialNum;
	}
	public void setFromSerialNum(String fromSerialNum) {
		this.fromSerialNum = fromSerialNum;
	}
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public int getFamilyNum() {
		return familyNum;
	}

	public void setFamilyNum(int familyNum) {
		this.familyNum = familyNum;
	}

	public int getDeviceTypeNum() {
		return deviceTypeNum;
	}

	public void setDeviceTypeNum(int deviceTypeNum) {
		this.deviceTypeNum = deviceTypeNum;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}
	
}
