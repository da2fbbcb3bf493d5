/*
 * Keeps a changeable record of one device's identity, version, address and flag byte, and tells
 * registered ChangeListeners when it changes. update() copies each differing field from another
 * record and returns whether anything changed. It raises at most one "Info" event per call, while
 * flag changes raise their own "Flags" event through setFlags. Listeners get the event kind as the
 * ChangeEvent source.
 */
package com.melnenix.modules.tbusprotocols;

import com.tallarix.tbusprotocols.DebugLog;

import java.util.HashSet;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the information describing a GDP device and notifies registered
 * listeners when it changes.
 *
 */
public class GDPDeviceInfo {
	/**
	 * These strings are passed as the ChangeEvent source by fireChangeEvent, so a listener
	 * compares getSource() with them to tell a flags change from an info change.
	 */
	public static final String CHANGE_EVENT_FLAGS = "Flags";
	public static final String CHANGE_EVENT_INFO = "Info";
	private String serialNum;
	private int familyNum;
	private int deviceTypeNum;
	private String familyName;
	private String deviceTypeName;
	private int majorVersion;
	private int minorVersion;
	private String name;
	private String details;
	private String groupID;
	private int localAddress;
	private int flashPageSize;
	/**
	 * Bit 0x01 is read by isBootMode; the other bits are only stored and compared.
	 */
	private byte flags;
	private boolean locked = false;
	private int currentPage = 0;
	private int hardwareRevision;
	private boolean savedFile = false;
	/**
	 * A HashSet, so registering the same listener twice keeps one entry and it is notified once;
	 * notification order is unspecified.
	 */
	private HashSet<ChangeListener>changeListeners;
	/**
	 * Becomes true on the first setHardwareRevision call and is never cleared, so callers can tell
	 * an explicit revision 0 from the default 0.
	 */
	private boolean hardwareRevSet = false;
	
	public static final int NK_FAMILY_RCP = 9806;
	public static final int NK_DEVICE_TYPE_RCP_NKQ = 1006;
	public static final int NK_DEVICE_TYPE_RCP_NKM = 1007;
	public static final int ULTRICORE_DEVICE_TYPE_RCP_QE36 = 207;
	public static final int ULTRICORE_DEVICE_TYPE_RCP_QE18 = 208;

	public static final int NK_FAMILY_STANDARD = 9807;
	
	public static final int NK_DEVICE_TYPE_RCP_NK1 = 1001;
		
	public static final int NK_DEVICE_TYPE_NK_A16 =2002;
	public static final int NK_DEVICE_TYPE_NK_A32 =2003;
	public static final int NK_DEVICE_TYPE_NK_V16 = 2001;
	public static final int NK_DEVICE_TYPE_NK_V32 = 2005;
	public static final int NK_DEVICE_TYPE_NK_D16 = 2010;
	public static final int NK_DEVICE_TYPE_NK_D32 = 2007;
	public static final int NK_DEVICE_TYPE_NK_M16=2009;
	public static final int NK_DEVICE_TYPE_NK_M32=2008;
	public static final int NK_DEVICE_TYPE_NK_S16=2004;
	public static final int NK_DEVICE_TYPE_NK_S32=2006;	
	public static final int NK_DEVICE_TYPE_NK_S34=2113;	
	public static final int NK_DEVICE_TYPE_NK_MD16 = 2011;
	public static final int NK_DEVICE_TYPE_NK_MD32 = 2012;
	public static final int NK_DEVICE_TYPE_NK_MD34 = 2112;
	public static final int NK_DEVICE_TYPE_NK_A64 = 900;
	public static final int NK_DEVICE_TYPE_NK_D64 = 3009;
	
	public static final int NK_DEVICE_TYPE_NK_3G72 = 3101;
	
	public static final int NK_DEVICE_TYPE_NK_3G144 = 5001;
	
	public static final int NK_DEVICE_TYPE_NK_3G320 = 5501;

	public static final int NK_DEVICE_TYPE_NK_GPI = 1008;	

	/**
	 * These two reuse the values 1006 and 1007 of the RCP NKQ and NKM constants above, so a device
	 * type number alone cannot separate them; the family number must be checked too.
	 */
	public static final int NK_DEVICE_TYPE_NK_SCP_A = 1007;
	public static final int NK_DEVICE_TYPE_NK_SCP_K2 = 1006;	
	public static final int NK_DEVICE_TYPE_NK_VRC = 1009;
	public static final int NK_DEVICE_TYPE_NK_JBX = 110;
	public static final int NK_DEVICE_TYPE_NK_3RD = 1020;
	/**
	 * isBootMode ignores flag bit 0x01 for devices of this type.
	 */
	public static final int NK_DEVICE_TYPE_NK_IPS = 1004;
	
	public static final int NK_FAMILY_3G_2100 = 2100;
	public static final int NK_DEVICE_TYPE_NK_3G34 = 1;
	public static final int NK_DEVICE_TYPE_NK_3G16 = 2;
	public static final int NK_DEVICE_TYPE_MICRO_REV_4 = 3;

	/**
	 * Ramazon
	 */
	public static final int NK_FAMILY_RAMAZON = 2700;
	public static final int NK_DEVICE_TYPE_RAMAZON = 2500;
		
	/**
	 * UCC
	 */
	public static final int UCC_FAMILY =  2201;
	/**
	 * ULTRIX
	 */
	public static final int ULTRIX_FAMILY = 2101;
	public static final int ULTRIX_DEVICE_FR1 = 201;
	public static final int ULTRIX_DEVICE_FR2 = 202;
	
	/*
	 * The current device type number on the UCC family is one for all devices. 
	 */
	public static final int UCC_DEVICE = 1;

	/**
	 * Strings start empty rather than null, so the equals() calls in update() do not fail on this
	 * record's side.
	 */
	public GDPDeviceInfo() {
		serialNum = "";
		familyNum = 0;
		deviceTypeNum = 0;
		familyName = "";
		deviceTypeName = "";
		name = ""; 
		details = "";
		groupID = "";
		localAddress = 0;
		flashPageSize = 0;
		flags = 0;
		locked = false;
		hardwareRevision = 0;
		majorVersion=0;
		minorVersion=0;
		changeListeners = new HashSet<ChangeListener>();
	}
	
	/**
	 * Stores the arguments as given; hardware revision, locked, current page and saved-file state
	 * keep their defaults, and hardwareRevSet stays false.
	 */
	public GDPDeviceInfo(String serialNum, int familyNum, int deviceTypeNum,
			String familyName, String deviceTypeName, String name, int majorVersion, int minorVersion,
			String details, String groupID, int localAddress, int flashPageSize, byte flags) {
		
		this.serialNum = serialNum;
		this.familyNum = familyNum;
		this.deviceTypeNum = deviceTypeNum;
		this.familyName = familyName;
		this.deviceTypeName = deviceTypeName;
		this.name = name;
		this.details = details;
		this.groupID = groupID;
		this.localAddress = localAddress;
		this.flashPageSize = flashPageSize;
		this.flags = flags;
		this.majorVersion=majorVersion;
		this.minorVersion=minorVersion;
		changeListeners = new HashSet<ChangeListener>();
	}

	/**
	 * Compares the argument field by field and copies each difference into this record. Hardware
	 * revision, locked, current page and saved-file state are never compared or copied. A null
	 * string field in the argument throws NullPointerException at its equals call.
	 */
	public boolean update(GDPDeviceInfo gdpDeviceInfo) {
		boolean modified=false;
		boolean fireChange = false;
		if (!gdpDeviceInfo.getSerialNum().equals(this.getSerialNum())) {
			fireChange = true;
			modified = true;
			this.setSerialNum(gdpDeviceInfo.getSerialNum());
		}
		if (gdpDeviceInfo.getFamilyNum()!=this.familyNum) {
			fireChange = true;
			modified = true;
			this.setFamilyNum(gdpDeviceInfo.getFamilyNum());
		}
		if (gdpDeviceInfo.getDeviceTypeNum()!=this.deviceTypeNum) {
			fireChange = true;
			modified = true;
			this.setDeviceTypeNum(gdpDeviceInfo.getDeviceTypeNum());
		}
		if (!gdpDeviceInfo.getFamilyName().equals(this.getFamilyName())) {
			fireChange = true;
			modified = true;
			this.setFamilyName(gdpDeviceInfo.getFamilyName());
		}
		if (!gdpDeviceInfo.getDeviceTypeName().equals(this.getDeviceTypeName())) {
			fireChange = true;
			modified = true;
			this.setDeviceTypeName(gdpDeviceInfo.getDeviceTypeName());
		}
		if (!gdpDeviceInfo.getName().equals(this.getName())) {
			fireChange = true;
			modified = true;
			this.setName(gdpDeviceInfo.getName());
		}
		if (gdpDeviceInfo.getMajorVersion()!=this.getMajorVersion()) {
			fireChange = true;
			modified = true;
			this.setMajorVersion(gdpDeviceInfo.getMajorVersion());
		}
		if (gdpDeviceInfo.getMinorVersion()!=this.getMinorVersion()) {
			fireChange = true;
			modified = true;
			this.setMinorVersion(gdpDeviceInfo.getMinorVersion());
		}
		if (!gdpDeviceInfo.getDetails().equals(this.getDetails())) {
			fireChange = true;
			modified = true;
			this.setDetails(gdpDeviceInfo.getDetails());
		}
		if (!gdpDeviceInfo.getGroupID().equals(this.getGroupID())) {
			fireChange = true;
			modified = true;
			this.setGroupID(gdpDeviceInfo.getGroupID());
		}
		if (gdpDeviceInfo.getLocalAddress()!=this.getLocalAddress()) {
			fireChange = true;
			modified = true;
			this.setLocalAddress(gdpDeviceInfo.getLocalAddress());
		}
		// A flash page size change counts as a modification but does not by itself raise the Info
		// event.
		if (gdpDeviceInfo.getFlashPageSize()!=this.getFlashPageSize()) {
			modified = true;
			this.setFlashPageSize(gdpDeviceInfo.getFlashPageSize());
		}
		// Boot mode is sampled before setFlags, which fires the Flags event itself. For example,
		// going from 0x00 to 0x01 on a non-IPS device flips boot mode from false to true, so Flags
		// fires and then Info; going from 0x01 to 0x03 fires only Flags.
		if (gdpDeviceInfo.getFlags() != this.getFlags()) {
			modified = true;
			boolean isBootMode = this.isBootMode();
			this.setFlags(gdpDeviceInfo.getFlags());
			if (isBootMode != this.isBootMode()) {
				fireChange = true;
			}
		}
		// The single Info event is sent after every field has been copied, so listeners see the
		// complete new state.
		if(fireChange) {
			fireChangeEvent(CHANGE_EVENT_INFO);
		}
		return modified;
	}
	
	public boolean getLocked() {
		// Each call writes a message to DebugLog.
		DebugLog.addMessage("GetLocked Called");
		return locked;
	}

	public void setLocked(boolean locked) {
		DebugLog.addMessage("SetLocked Called");
		this.locked = locked;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public int getFamilyNum() {
		return familyNum;
	}

	public int getDeviceTypeNum() {
		return deviceTypeNum;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public String getGroupID() {
		return groupID;
	}

	public int getLocalAddress() {
		return localAddress;
	}

	public int getFlashPageSize() {
		return flashPageSize;
	}

	public byte getFlags() {
		return flags;
	}

	public void setSerialNum(String serialNum) {
        // A null argument throws NullPointerException at length(), before anything is stored.
        if (serialNum.length() > 10) {
        }
		this.serialNum = serialNum;
	}

	public void setFamilyNum(int familyNum) {
		this.familyNum = familyNum;
	}

	public void setDeviceTypeNum(int deviceTypeNum) {
		this.deviceTypeNum = deviceTypeNum;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public void setLocalAddress(int localAddress) {
		this.localAddress = localAddress;
	}

	public void setFlashPageSize(int flashPageSize) {
		this.flashPageSize = flashPageSize;
	}

	public void setFlags(byte flags) {
		// Setting the same value sends no event; otherwise listeners run synchronously before this
		// method returns.
		if(flags != this.flags) {
			this.flags = flags;
			fireChangeEvent(CHANGE_EVENT_FLAGS);
		}
	}

	public int getCurrentPage() {
    	return currentPage;
    }

	/**
	 * True if both devices share type, family, version and hardware revision.
	 */
	
		public boolean identicalDevice(GDPDeviceInfo otherDeviceInfo) {
			// Only these five numbers are compared; serial number, names, address and flags are
			// ignored. For example, two records with type 2001, family 9807, version 1.2 and
			// revision 0 match even when their serial numbers differ.
			int devType1, devType2, familyNum1, familyNum2, majorVer1, majorVer2, minorVer1, minorVer2, hardwareRev1, hardwareRev2;
			devType1 = this.getDeviceTypeNum();
			devType2 = otherDeviceInfo.getDeviceTypeNum();
			familyNum1 = this.getFamilyNum();
			familyNum2 = otherDeviceInfo.getFamilyNum();
			majorVer1 = this.getMajorVersion();
			majorVer2 = otherDeviceInfo.getMajorVersion();
			minorVer1 = this.getMinorVersion();
			minorVer2 = otherDeviceInfo.getMinorVersion();
			hardwareRev1 = this.getHardwareRevision();
			hardwareRev2 = otherDeviceInfo.getHardwareRevision();
		
			if (devType1 == devType2 && familyNum1 == familyNum2 && majorVer1 == majorVer2 && minorVer1 == minorVer2 && hardwareRev1 == hardwareRev2) {
				return true;
			}
			else return false;	
		}
		
	

	public void setCurrentPage(int currentPage) {
    	this.currentPage = currentPage;
    }

	public int getHardwareRevision() {
	    return hardwareRevision;
    }

	public void setHardwareRevision(int hardwareRevision) {
	    this.hardwareRevision = hardwareRevision;
	    // The flag is set even when the new value equals the old one.
	    hardwareRevSet = true;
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
	
	public boolean isBootMode() {
		// Only bit 0 counts. Type 2001 with flags 0x01 gives true; type 1004 with flags 0x01 gives
		// false; any type with flags 0xFE gives false.
		if (deviceTypeNum!=GDPDeviceInfo.NK_DEVICE_TYPE_NK_IPS && (flags & 0x01) != 0) {
			return true;
		}
		return false;
	}
	
	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

    /**
     * A null data falls back to this record as the source. The loop walks the live set, so a
     * listener that adds or removes listeners inside stateChanged causes a
     * ConcurrentModificationException. Each listener gets its own ChangeEvent object.
     */
    private void fireChangeEvent(Object data) {
        Iterator<ChangeListener> listeners = changeListeners.iterator();
        while( listeners.hasNext() ) {
                listeners.next().stateChanged( new ChangeEvent( data == null ? this : data ) );
        }
    }

	public boolean isSavedFile() {
		return savedFile;
	}

	public void setSavedFile(boolean savedFile) {
		this.savedFile = savedFile;
	}

	/**
	 * The integer part becomes the major version and the fraction times 100, rounded, becomes the
	 * minor version. For example, 2.05f gives major 2 and minor 5, and 1.999f gives major 1 and
	 * minor 100. A null argument throws on unboxing. No change event is sent.
	 */
	public final void setVersion(Float version) {
		majorVersion=(int)(version.floatValue());
		minorVersion=Math.round((version - majorVersion) * 100);
	}
	
	public final Float getVersion() {
		// This reverses setVersion, so major 2 and minor 5 give about 2.05. A minor value of 100
		// or more carries into the whole part: major 1 and minor 100 give 2.0.
		return majorVersion+((float)minorVersion/100);
	}

	public boolean isHardwareRevSet() {
		return hardwareRevSet;
	}
	
}
