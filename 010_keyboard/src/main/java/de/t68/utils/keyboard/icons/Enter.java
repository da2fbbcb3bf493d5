package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The enter key's symbol: an arrow going down and then left.
 */
public class Enter extends PathIcon {

	public Enter(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(14, 2);
		p.lineTo(14, 10);
		p.lineTo(2, 10);
		p.moveTo(6, 6);
		p.lineTo(2, 10);
		p.lineTo(6, 14);
	}
}
