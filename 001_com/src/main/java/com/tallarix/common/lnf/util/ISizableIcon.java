package com.tallarix.common.lnf.util;

import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that can be painted at any size.
 */
public interface ISizableIcon extends Icon {

	/**
	 * Paints the icon scaled to the given size; the icon then reports this size.
	 * 
	 * @param g the graphics to paint into
	 * @param x the x coordinate of the icon's top-left corner
	 * @param y the y coordinate of the icon's top-left corner
	 * @param w the width to paint the icon at
	 * @param h the height to paint the icon at
	 */
	void paintIcon(Graphics g, int x, int y, int w, int h);
}
