/*
 * Checks whether a TFI firmware file suits the selected device and returns a ValidationStatus
 * whose severity and code name the first check that fails. The checks run in a fixed order:
 * missing file or device, family or device type mismatch (error), boot mode with an unreported
 * type (warning), older firmware (warning), hardware revision mismatch (warning), and otherwise
 * OK. Each check returns at once, so a device that fails several checks reports only the earliest
 * one.
 */
package com.tallarix.nk.tmp.common.upload;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.tfiloader.TFIFile;

public class TFIFileValidator implements IValidator<INKDevice> {
	public static final int CODE_OKAY = 0;
	public static final int CODE_NO_FILE = 1;
	public static final int CODE_NO_DEVICE = 2;
	public static final int CODE_INVALID_FILE = 3;
	public static final int CODE_WRONG_DEVICE_TYPE = 4;
	public static final int CODE_WRONG_FAMILY = 5;
	public static final int CODE_BOOT_MODE_DETECTED = 6;
	public static final int CODE_DOWNGRADE = 7;
	public static final int CODE_HARDWARE = 8;

	private TFIFile file;

	public TFIFileValidator(TFIFile file) {
		this.file = file;
	}

	@Override
	public ValidationStatus isValid(INKDevice element) {
		if (file == null) {
			return new ValidationStatus(ValidationStatus.SEVERITY_ERROR, CODE_NO_FILE,
					"No TFI file available", null);
		}
		if (element == null) {

			return new ValidationStatus(ValidationStatus.SEVERITY_ERROR, CODE_NO_FILE,
					"No TFI file available", null);

		}
		GDPDeviceInfo devinfo = element.getGDPDeviceInfo();
		// Family must always match, but the device type check is skipped in boot mode. Example:
		// file family 3, device 5; a device of family 3 in boot mode reporting type 0 passes here
		// and then gets the boot-mode warning below.
		if (devinfo.getFamilyNum() != file.getFamilyNum()
				|| !(devinfo.getDeviceTypeNum() == file.getDeviceNum() || devinfo.isBootMode())) {
			return new ValidationStatus(ValidationStatus.SEVERITY_ERROR, CODE_WRONG_FAMILY,
					"This firmware is for a device other than the one selected", null);
		}
		if (devinfo.getDeviceTypeNum() == 0 && devinfo.isBootMode()) {
			return new ValidationStatus(ValidationStatus.SEVERITY_WARN, CODE_BOOT_MODE_DETECTED,
					"This device is in boot mode and its device type cannot be verified.\nUploading incorrect firmware may result in PERMANENT DAMAGE to this device.",
					null);
		}
		// Major is compared first, then minor only when majors are equal, and equal versions pass.
		// Example: device 2.5 against file 2.4 warns, while device 2.4 against file 3.0 passes.
		if (devinfo.getMajorVersion() > file.getMajVersion() || (devinfo.getMajorVersion() == file.getMajVersion()
				&& devinfo.getMinorVersion() > file.getMinVersion())) {
			return new ValidationStatus(ValidationStatus.SEVERITY_WARN, CODE_DOWNGRADE,
					"The current device software is newer than the selected firmware file.", null);
		}
		// Only a device that reports a hardware revision is checked, so one without it skips
		// straight to OK.
		if (devinfo.isHardwareRevSet() && (devinfo.getHardwareRevision() != file.getHardwareRevision())) {
			return new ValidationStatus(ValidationStatus.SEVERITY_WARN, CODE_HARDWARE,
					"The current device's hardware revision does not match the selected firmware file.\nUploading incorrect firmware may result in PERMANENT DAMAGE to this device.",
					null);
		}
		return new ValidationStatus(ValidationStatus.SEVERITY_OK, CODE_OKAY, null, null);
	}

}
