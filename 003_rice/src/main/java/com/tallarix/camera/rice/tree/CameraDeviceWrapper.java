package com.tallarix.camera.rice.tree;

import com.tallarix.camera.device.CameraDevice;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * The Ross Video Camera Device wrapper.
 */
public class CameraDeviceWrapper extends DefaultDeviceWrapper
{

    /**
     * Construct an instance.
     * 
     * @param parent
     *            The parent tree object.
     * @param theDevice
     *            The wrapped device.
     */
    public CameraDeviceWrapper(TreeParent parent, Device theDevice)
    {
        super(parent, theDevice);
    }

    @Override
    public ConnectionSettings getConnectionSettings()
    {
        Device d = getDevice();
        if (d instanceof CameraDevice)
            return ((CameraDevice)d).getConnectionSettings();
        else
            return super.getConnectionSettings();
    }

}
