package com.tallarix.nk.vcp.options;

import com.tallarix.nk.model.INKDevice;

/**
 * Implementations return false when the target could not be configured.
 */
public interface INKVCPSettingsHelper {
    /**
     * Configures the given settings.
     * @param target the settings to be configured
     * @param devices the devices in use
     * @return true if configuration was successful, false otherwise
     */
    public boolean configure(NKVCPSettingsForConfig target, INKDevice[] devices );
}
