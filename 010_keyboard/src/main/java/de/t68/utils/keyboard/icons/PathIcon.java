package de.t68.utils.keyboard.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * A key's symbol drawn as a path on a 16 x 16 grid, in the foreground colour of its key at the size given.
 */
abstract class PathIcon implements Icon {

	private final int width;
	private final int height;

	PathIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Adds the symbol's lines to the path, on a 16 x 16 grid.
	 */
	abstract void path(Path2D.Float p);

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c != null ? c.getForeground() : Color.BLACK);
		g2.translate(x, y);
		g2.scale(width / 16.0, height / 16.0);
		g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Path2D.Float p = new Path2D.Float();
		path(p);
		g2.draw(p);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
