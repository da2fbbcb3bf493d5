package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Formats Swing components in the common look and feel: a darker "bottom"
 * panel holding lighter, framed "inset" panels, each under a header label.
 */
public class UIUtils {

	private static final Color BOTTOM_COLOR = new Color(0xD5DBE2);

	private static final Color INSET_COLOR = new Color(0xEEF1F4);

	private static final Color INSET_LINE_COLOR = new Color(0xA7B3C0);

	private UIUtils() {
	}

	/**
	 * @return true if components get the common look and feel
	 */
	public static boolean rossCommonLookAndFeel() {
		return true;
	}

	/**
	 * @return true on a touch screen user interface
	 */
	public static boolean isTouchUI() {
		return false;
	}

	/**
	 * @return the default icon size in pixels, bigger on a touch screen
	 */
	public static int getIconSize() {
		return isTouchUI() ? 32 : 16;
	}

	/**
	 * Formats the bottom panel of a window or dialog, the background the
	 * inset panels lie on.
	 * 
	 * @param c the panel, e.g. a dialog's content pane
	 */
	public static void formatBottomJPanel(Container c) {
		if (!rossCommonLookAndFeel())
			return;
		c.setBackground(BOTTOM_COLOR);
		if (c instanceof JComponent)
			((JComponent) c).setOpaque(true);
	}

	/**
	 * Formats a panel lying on the bottom panel: lighter, framed, with a
	 * small margin. A scroll pane's viewport gets the same background.
	 * 
	 * @param c the panel or scroll pane
	 */
	public static void formatInsetJPanel(JComponent c) {
		if (!rossCommonLookAndFeel())
			return;
		c.setBackground(INSET_COLOR);
		c.setOpaque(true);
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(INSET_LINE_COLOR),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		if (c instanceof JScrollPane)
			((JScrollPane) c).getViewport().setBackground(INSET_COLOR);
	}

	/**
	 * Formats the header label of an inset panel: bold light text on
	 * {@link UIConsts#tabActiveColor}.
	 * 
	 * @param label the label
	 */
	public static void formatHeader(JLabel label) {
		if (!rossCommonLookAndFeel())
			return;
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setForeground(UIConsts.getLightTextColor());
		label.setBackground(UIConsts.tabActiveColor);
		label.setOpaque(true);
		label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
	}
}
