package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The caps lock key's symbol: a hollow arrow up over a bar.
 */
public class Capslock extends PathIcon {

	public Capslock(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(8, 1);
		p.lineTo(14, 7);
		p.lineTo(11, 7);
		p.lineTo(11, 11);
		p.lineTo(5, 11);
		p.lineTo(5, 7);
		p.lineTo(2, 7);
		p.closePath();
		p.moveTo(5, 14);
		p.lineTo(11, 14);
	}
}
