package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The backspace key's symbol: a key pointing left with a cross in it.
 */
public class Backspace extends PathIcon {

	public Backspace(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(1, 8);
		p.lineTo(5, 3);
		p.lineTo(15, 3);
		p.lineTo(15, 13);
		p.lineTo(5, 13);
		p.closePath();
		p.moveTo(7.5f, 5.5f);
		p.lineTo(12.5f, 10.5f);
		p.moveTo(12.5f, 5.5f);
		p.lineTo(7.5f, 10.5f);
	}
}
