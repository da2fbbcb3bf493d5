package com.tallarix.camera.panasonic.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;

/**
 * A Panasonic camera in a slot of the Panasonic camera frame, reached by its
 * connection settings (address, port, and "ishttpconn" for an HTTP connection
 * instead of the TCP link).
 */
public class PanasonicCameraDevice extends Device {
    private final ConnectionSettings cs;

    /**
     * Constructs the camera and plugs it into its slot of the frame.
     * 
     * @param slot the slot of the camera
     * @param frame the Panasonic camera frame
     * @param cs the connection settings of the camera
     */
    public PanasonicCameraDevice(int slot, PanasonicCameraFrame frame, ConnectionSettings cs) {
        super(slot, frame);
        this.cs = cs;
    }

    /**
     * @return the connection settings of the camera
     */
    public ConnectionSettings getConnectionSettings() {
        return cs;
    }

    @Override
    public String getName() {
        return cs.getSetting("node-name");
    }

    /**
     * @return the node-id of the camera: its address and port
     */
    @Override
    public String getPrimaryIdentifier() {
        return cs.getSetting("node-id");
    }
}
