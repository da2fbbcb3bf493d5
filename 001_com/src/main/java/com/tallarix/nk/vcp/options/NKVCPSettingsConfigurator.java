package com.tallarix.nk.vcp.options;

import com.tallarix.nk.model.INKDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The default object to help configure new devices.
 */
public class NKVCPSettingsConfigurator implements INKVCPSettingsHelper
{
    /**
     * LinkedHashSet keeps helpers in registration order and ignores a helper added twice.
     */
    private Set<INKVCPSettingsHelper> settingsHelpers = new LinkedHashSet<INKVCPSettingsHelper>();

    /**
     * Register an specialized helper which can configure NK Switchboard devices dependin upon what they have.
     */
    public void registerSettingsHelper(INKVCPSettingsHelper helper)
    {
        if (helper != null)
            settingsHelpers.add(helper);
    }

    /**
     * Unregister a specialized helper.
     */
    public void unregisterSettingsHelper(INKVCPSettingsHelper helper)
    {
        if (helper != null)
            settingsHelpers.remove(helper);
    }
    
    /**
     * Get the array of specialized setting helper objects.
     */
    public INKVCPSettingsHelper[] getSettingsHelpers()
    {
        // toArray returns a new array, so changing it does not change the registered set.
        return settingsHelpers.toArray(new INKVCPSettingsHelper[settingsHelpers.size()]);
    }
    
    /**
     * Every helper is run. With ret on the right of ||, a true result does not skip later helpers.
     * The result is true if any helper returned true, and false when no helpers are registered.
     */
    public boolean configure(NKVCPSettingsForConfig nkSettings, INKDevice[]devices)
    {
        INKVCPSettingsHelper helpers[];
        boolean ret = false;
        
        helpers = getSettingsHelpers();
        if (helpers != null)
        {
            for (INKVCPSettingsHelper helper : helpers)
            {
                ret = helper.configure(nkSettings, devices) || ret; 
            }
            return ret;
        }
        return ret;
    }
}
