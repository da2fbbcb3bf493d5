/*
 * Checks that the running DashBoard's icon factory, found through the com.tallarix.common bundle,
 * turns an SVG stream into an SVGIcon that paints. A 10 by 10 red square drawn into a 24 by 24
 * image must reach the far corner.
 */
package com.tallarix.rice.product.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.rice.product.DashBoard;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the running DashBoard, the declarative services runtime has activated
 * 009_svg's SVGService: the product's icon factory answers for "svg".
 */
class SvgServiceIT {

	private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 10 10'>"
			+ "<rect width='10' height='10' fill='#ff0000'/></svg>";

	@Test
	void iconFactoryAnswersForSvg(@TempDir Path data) throws Exception {
		DashBoard dashBoard = new DashBoard(data);
		try {
			Class<?> iconFactory = dashBoard.bundle("com.tallarix.common").loadClass("com.tallarix.common.lnf.util.IconFactory");
			Object factory = iconFactory.getMethod("getDefault").invoke(null);
			Object icon;
			try (InputStream in = new ByteArrayInputStream(SVG.getBytes(StandardCharsets.UTF_8))) {
				// The stream is closed by try-with-resources once createIcon has returned.
				icon = DashBoard.call(factory, "createIcon", "svg", in);
			}
			assertEquals("com.tallarix.svg.SVGIcon", icon.getClass().getName());

			BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			DashBoard.call(icon, "paintIcon", g, 0, 0, 24, 24);
			g.dispose();
			// Pixel (23, 23) is in the last row and column, so the 10-unit viewBox was scaled to
			// the full 24 pixels; 0xffff0000 is opaque red, as the rect is filled.
			assertEquals(0xffff0000, image.getRGB(23, 23));
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
		}
	}
}
