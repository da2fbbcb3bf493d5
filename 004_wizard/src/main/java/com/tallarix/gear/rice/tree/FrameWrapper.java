package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.GearFrame;

/**
 * A product tree object standing for a frame.
 */
public interface FrameWrapper {

	/**
	 * @return the wrapped frame
	 */
	GearFrame getFrame();
}
