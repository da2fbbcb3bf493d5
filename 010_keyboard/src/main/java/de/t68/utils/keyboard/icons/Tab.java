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
 * The tab key's symbol: an arrow pointing right to a bar, drawn in the foreground colour of its key at the size given.
 * 
 */
public class Tab implements Icon {

	private final int width;
	private final int height;

	public Tab(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c != null ? c.getForeground() : Color.BLACK);
		g2.translate(x, y);
		// drawn on a 16 x 16 grid
		g2.scale(width / 16.0, height / 16.0);
		g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Path2D.Float p = new Path2D.Float();
		p.moveTo(1, 8);
		p.lineTo(13, 8);
		p.moveTo(8, 3);
		p.lineTo(13, 8);
		p.lineTo(8, 13);
		p.moveTo(15, 3);
		p.lineTo(15, 13);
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
