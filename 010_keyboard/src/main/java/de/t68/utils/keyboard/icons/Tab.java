package de.t68.utils.keyboard.icons;

import java.awt.geom.Path2D;

/**
 * The tab key's symbol: an arrow pointing right to a bar.
 */
public class Tab extends PathIcon {

	public Tab(int width, int height) {
		super(width, height);
	}

	@Override
	void path(Path2D.Float p) {
		p.moveTo(1, 8);
		p.lineTo(13, 8);
		p.moveTo(8, 3);
		p.lineTo(13, 8);
		p.lineTo(8, 13);
		p.moveTo(15, 3);
		p.lineTo(15, 13);
	}
}
