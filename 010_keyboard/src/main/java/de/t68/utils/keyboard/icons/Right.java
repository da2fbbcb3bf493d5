package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The right arrow key's symbol: an arrow pointing right.
 */
public class Right extends PathIcon {

	public Right(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(2, 8);
		p.lineTo(14, 8);
		p.moveTo(9, 3);
		p.lineTo(14, 8);
		p.lineTo(9, 13);
	}
}
