/*
 * Checks that an active SVGService lets IconFactory build resizable icons from SVG resources and
 * that they paint at the size asked. Each test activates the service before it runs and
 * deactivates it afterwards. The second test shows that the "svg" extension is found only while
 * the service is active.
 */
package com.tallarix.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallarix.common.lnf.util.ISizableIcon;
import com.tallarix.common.lnf.util.IconCreationException;
import com.tallarix.common.lnf.util.IconFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SVGServiceTest {

	private final SVGService service = new SVGService();

	@BeforeEach
	void activate() {
		service.activate();
	}

	@AfterEach
	void deactivate() {
		service.deactivate();
	}

	private static URL resource(String name) {
		return SVGServiceTest.class.getResource(name);
	}

	/** Paints the icon at w x h into a fresh image with a one pixel margin. */
	private static BufferedImage paint(ISizableIcon icon, int w, int h) {
		// The margin of one pixel on each side leaves a border the icon must not touch. For 48 x
		// 48, the icon covers 1 to 48, and pixel 49,49 lies outside it.
		BufferedImage image = new BufferedImage(w + 2, h + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(g, 1, 1, w, h);
		g.dispose();
		return image;
	}

	@Test
	void svgFileIsPaintedAsIconAtTheSizeAsked() throws Exception {
		ISizableIcon icon = (ISizableIcon) IconFactory.getDefault().createIcon("svg", resource("badge.svg"));
		BufferedImage image = paint(icon, 48, 48);
		assertEquals(48, icon.getIconWidth());
		assertEquals(48, icon.getIconHeight());
		// Pixels 2,2 and 47,47 lie just inside the painted area.
		assertEquals(0xff0000ff, image.getRGB(2, 2), "blue top left");
		assertEquals(0xffff0000, image.getRGB(47, 47), "red bottom right");
		// The top byte of an ARGB pixel is its alpha, so zero means nothing was drawn there.
		assertEquals(0, image.getRGB(49, 49) >>> 24, "nothing outside the size");
		assertThrows(IconCreationException.class, () -> IconFactory.getDefault().createIcon("svg", resource("page.svg")));
	}

	@Test
	void factoryIsFoundByExtensionWhileTheServiceIsActive() throws Exception {
		URL svg = resource("badge.svg");
		// The SVG resource is asked for under the "png" extension, and the test expects no icon to
		// be made from it.
		assertThrows(IconCreationException.class, () -> IconFactory.getDefault().createIcon("png", svg));

		service.deactivate();
		// The service is deactivated here as well as in deactivate, so the test relies on a second
		// deactivation not failing.
		assertThrows(IconCreationException.class, () -> IconFactory.getDefault().createIcon("svg", svg));
	}
}
