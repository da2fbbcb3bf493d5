package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The left arrow key's symbol: an arrow pointing left.
 */
public class Left extends PathIcon {

	public Left(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(14, 8);
		p.lineTo(2, 8);
		p.moveTo(7, 3);
		p.lineTo(2, 8);
		p.lineTo(7, 13);
	}
}
