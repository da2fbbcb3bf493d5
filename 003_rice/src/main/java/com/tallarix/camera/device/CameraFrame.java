package com.tallarix.camera.device;

import com.tallarix.gear.device.GearFrame;

/**
 * The virtual frame holding the ACID cameras in its slots from 1; its server
 * device in slot 0 holds the frame-wide values.
 */
public class CameraFrame extends GearFrame
{
    /**
     * Construct the frame with its server device.
     */
    public CameraFrame()
    {
        new CameraServerDevice(this);
    }

    /**
     * The frame's name, a value of its server device.
     */
    @Override
    public String getName()
    {
        return ((CameraServerDevice)getDevices().get(0)).getName();
    }
}
