package com.tallarix.camera.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;

/**
 * An ACID camera in a slot of the camera frame, reached by its connection
 * settings (address, port).
 */
public class CameraDevice extends Device
{
    private final ConnectionSettings cs;

    /**
     * Construct the camera and plug it into its slot of the frame.
     * 
     * @param slot
     *            The slot of the camera.
     * @param frame
     *            The camera frame.
     * @param cs
     *            The connection settings of the camera.
     */
    public CameraDevice(int slot, CameraFrame frame, ConnectionSettings cs)
    {
        super(slot, frame);
        this.cs = cs;
    }

    /**
     * Get the connection settings of the camera
     * 
     * @return the connection settings
     */
    public ConnectionSettings getConnectionSettings()
    {
        return cs;
    }

    @Override
    public String getName()
    {
        return cs.getSetting("node-name");
    }

    /**
     * The node-id of the camera: its address and port.
     */
    @Override
    public String getPrimaryIdentifier()
    {
        return cs.getSetting("node-id");
    }
}
