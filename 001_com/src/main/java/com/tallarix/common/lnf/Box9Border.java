package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * The frame of an empty cell in a grid of buttons: a sunken box with rounded
 * corners, drawn in the colours of the common look and feel.
 */
public class Box9Border extends AbstractBorder {

	private static final Box9Border INSTANCE = new Box9Border();

	private static final Color SHADOW = new Color(0xA7B3C0);

	private static final Color HIGHLIGHT = new Color(0xFAFBFC);

	private Box9Border() {
	}

	/**
	 * @return the shared border (it holds no state)
	 */
	public static Border getInstance() {
		return INSTANCE;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color old = g.getColor();
		g.setColor(HIGHLIGHT);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
		g.setColor(SHADOW);
		g.drawRoundRect(x, y, width - 2, height - 2, 6, 6);
		g.setColor(old);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(2, 2, 2, 2);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
