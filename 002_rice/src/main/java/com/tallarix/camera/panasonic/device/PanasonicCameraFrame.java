package com.tallarix.camera.panasonic.device;

import com.tallarix.gear.device.GearFrame;

/**
 * The virtual frame holding the Panasonic cameras in its slots from 1; its
 * server device in slot 0 holds the frame-wide values.
 */
public class PanasonicCameraFrame extends GearFrame {

    /**
     * Constructs the frame with its server device.
     */
    public PanasonicCameraFrame() {
        new PanasonicCameraServerDevice(this);
    }

    /**
     * @return the frame's name, a value of its server device
     */
    @Override
    public String getName() {
        return ((PanasonicCameraServerDevice) getDevices().get(0)).getName();
    }
}
