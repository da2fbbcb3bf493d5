package com.tallarix.rice.p2.ui2.ui;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A class wrapping an IU and its icon and selected state.
 * 
 * This is a user-only tracking object.
 */
public class IUWrapper implements Comparable<IUWrapper> {

	private boolean installIU;
	private ImageIcon icon;
	private IInstallableUnit unit;
	private IInstallableUnit currentUnit;
	private String blackListedString;
	

	/**
	 * Create and save everything we care about.
	 * 
	 * @param unit the wrapped IU
	 * @param blackListedString the blacklist reason, or null if not blacklisted
	 */
	public IUWrapper(IInstallableUnit unit, String blackListedString) {
		this.blackListedString = blackListedString;
		this.unit = unit;
		
		// Load our icons.
		if (unit.getId().contains("softmetal")) {
			try {
				icon = new ImageIcon(ImageIO.read(this.getClass().getResource("software_bvs_64.png")));
			} catch (IOException e) {
			}
		} else if (unit.getId().contains("gear")) {
			try {
				icon = new ImageIcon(ImageIO.read(this.getClass().getResource("software_gear_64.png")));
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Get the message to show in the text box about the reason this IU is blacklisted.
	 * 
	 * @return the blacklist message
	 */
	public String getBlackListMessage() {
		return blackListedString;
	}
	
	/**
	 * Find out if installing this IU would downgrade the currently installed one.
	 * 
	 * @return downgrade result
	 */
	public boolean isDowngrade() {
		if (getCurrentUnit() != null
				&& getCurrentUnit().getVersion().compareTo(
						getUnit().getVersion()) > 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Find out if we are considered blacklisted down the line.
	 * 
	 * @return blacklist result
	 */
	public boolean isBlackListed() {
		if (blackListedString != null)
			return true;

		return false;
	}

	/**
	 * Are we an install iu or not?
	 * @return true if marked for install and not blacklisted
	 */
	public boolean isInstallIU() {
		if (installIU && !isBlackListed()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param installIU the installIU to set
	 */
	public void setInstallIU(boolean installIU) {
		this.installIU = installIU;
	}

	/**
	 * @return the icon
	 */
	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	/**
	 * @return the unit
	 */
	public IInstallableUnit getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(IInstallableUnit unit) {
		this.unit = unit;
	}

	/**
	 * Order by name, then by ID, then by version.
	 */
	@Override
	public int compareTo(IUWrapper o) {
		String myName, theirName;
		int result;
		
		// Sort by name.
		myName = getUnit().getProperty("org.eclipse.equinox.p2.name");
		theirName = o.getUnit().getProperty("org.eclipse.equinox.p2.name");
		
		result = myName.compareTo(theirName);
		if (result != 0)
			return result;
		
		// Sort by ID
		myName = getUnit().getId();
		theirName = o.getUnit().getId();
		result = myName.compareTo(theirName);
		if (result != 0)
			return result;

		// Sort by version.
		result = getUnit().getVersion().compareTo(o.getUnit().getVersion());
		if (result != 0)
			return result;

		return 0;
	}

	/**
	 * @return the currentUnit
	 */
	public IInstallableUnit getCurrentUnit() {
		return currentUnit;
	}

	/**
	 * @param currentUnit the currentUnit to set
	 */
	public void setCurrentUnit(IInstallableUnit currentUnit) {
		this.currentUnit = currentUnit;
	}

}
