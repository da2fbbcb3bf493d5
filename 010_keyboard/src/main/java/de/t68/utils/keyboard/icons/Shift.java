package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The shift key's symbol: a hollow arrow up.
 */
public class Shift extends PathIcon {

	public Shift(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(8, 1);
		p.lineTo(15, 8);
		p.lineTo(11, 8);
		p.lineTo(11, 15);
		p.lineTo(5, 15);
		p.lineTo(5, 8);
		p.lineTo(1, 8);
		p.closePath();
	}
}
