package com.tallarix.camera.panasonic.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

/**
 * A device wrapper that just wraps the {@link DefaultDeviceWrapper}.
 *
 */
public class CameraDeviceWrapper extends DefaultDeviceWrapper {
    
    /**
     * Constructs a new wrapper for the camera device.
     * 
     * @param parent
     *            the parent tree object
     * @param theDevice
     *            the underlying panasonic camera device
     */
    public CameraDeviceWrapper(TreeParent parent, Device theDevice) {
        super(parent, theDevice);
    }
}
