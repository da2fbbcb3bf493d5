package com.tallarix.common.lnf;

import java.awt.Color;

/**
 * Colours of the common look and feel.
 */
public class UIConsts {

	/**
	 * Background of active tabs, headers and highlighted cells
	 */
	public static final Color tabActiveColor = new Color(0x3C6E9F);

	private static final Color lightTextColor = new Color(0xF2F5F8);

	private UIConsts() {
	}

	/**
	 * @return the colour of text drawn on {@link #tabActiveColor}
	 */
	public static Color getLightTextColor() {
		return lightTextColor;
	}
}
