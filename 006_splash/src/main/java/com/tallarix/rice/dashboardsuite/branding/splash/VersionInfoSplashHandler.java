package com.tallarix.rice.dashboardsuite.branding.splash;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * Draws copyright and build ID information on a Basic Splash Handler
 *
 */
public class VersionInfoSplashHandler extends BasicSplashHandler {

	/**
	 * Set only through the setters below and released in dispose. The fonts stay null when
	 * getFontFromInfo fails, which makes painting use the GC's current font.
	 */
	private Font buildIdFont = null;

	private Color buildIdColor = null;

	private Font copyrightFont = null;

	private Color copyrightColor = null;

	@Override
	public void init(Shell splash) {
		super.init(splash);

		String progressRectString = null;
		String messageRectString = null;
		String foregroundColorString = null;
		String tmpBuildIdLocString = null;
		String tmpBuildIdString = null;
		String tmpBuildIdAlign = null;
		String tmpBuildIdColorString = null;
		String tmpBuildIdFontSizeString = null;
		String tmpBuildIdFontStyleString = null;
		String tmpCopyrightLocString = null;
		String tmpCopyrightString = null;
		String tmpCopyrightAlign = null;
		String tmpCopyrightColorString = null;
		String tmpCopyrightFontSizeString = null;
		String tmpCopyrightFontStyleString = null;
		IProduct product = Platform.getProduct();
		if (product != null) {
			// If plugin.properties loads, splash.buildId.location replaces this value, with null
			// when that key is absent. The product value is kept only when opening or reading the
			// file throws.
			tmpBuildIdLocString = product.getProperty("buildIdLocation");

			// Alignment defaults to LEFT and colours default to the hex string D2D7FF. Text,
			// location and font settings default to null.
			URL pluginPropertiesURL = Platform.getBundle("com.tallarix.rice.dashboardsuite.branding").getEntry("plugin.properties"); //$NON-NLS-1$
			Properties props = new Properties();
			try (InputStream in = pluginPropertiesURL.openStream()) {
				props.load(in);
				tmpBuildIdString = props.getProperty("splash.buildId.text", null);
				tmpBuildIdLocString = props.getProperty("splash.buildId.location", null);
				tmpBuildIdAlign = props.getProperty("splash.buildId.align", "LEFT");
				tmpBuildIdColorString = props.getProperty("splash.buildId.color", "D2D7FF");
				tmpBuildIdFontSizeString = props.getProperty("splash.buildId.font.size", null);
				tmpBuildIdFontStyleString = props.getProperty("splash.buildId.font.style", null);
				tmpCopyrightString = props.getProperty("splash.copyright.text", null);
				tmpCopyrightLocString = props.getProperty("splash.copyright.location", null);
				tmpCopyrightAlign = props.getProperty("splash.copyright.align", "LEFT");
				tmpCopyrightColorString = props.getProperty("splash.copyright.color", "D2D7FF");
				tmpCopyrightFontSizeString = props.getProperty("splash.copyright.font.size", null);
				tmpCopyrightFontStyleString = props.getProperty("splash.copyright.font.style", null);
			} catch (IOException e1) {
				// After a read failure both texts stay null, so init returns before any painter is
				// registered.
				e1.printStackTrace();
			}

			progressRectString = product.getProperty("startupProgressRect");
			messageRectString = product.getProperty("startupMessageRect");
			foregroundColorString = product.getProperty("startupForegroundColor");
		}

		// On Windows 8 the defaults shift. The progress rect (10,10,300,15) becomes height 5, and
		// the message rect (10,35,300,15) becomes (10,30,300,20).
		boolean win8 = false;
		String osName = System.getProperty("os.name");
		if (osName != null && osName.contains("Windows 8")) {
			win8 = true;
		}

		// StringConverter returns the given default when the string is null or is not four
		// comma-separated integers.
		Rectangle progressRect = StringConverter.asRectangle(progressRectString, new Rectangle(10, 10, 300, 15));
		if (win8) {
			progressRect.height -= 10;
		}
		setProgressRect(progressRect);

		Rectangle messageRect = StringConverter.asRectangle(messageRectString, new Rectangle(10, 35, 300, 15));
		if (win8) {
			messageRect.y -= 5;
			messageRect.height += 5;
		}
		setMessageRect(messageRect);

		int foregroundColorInteger;
		try {
			// A null or non-hex string makes parseInt throw, which selects the fallback.
			foregroundColorInteger = Integer.parseInt(foregroundColorString, 16);
		} catch (Exception e1) {
			foregroundColorInteger = 0xD2D7FF;
		}

		// Unpacks 0xRRGGBB into channels. For example, FF8000 gives R=255, G=128, B=0.
		setForeground(new RGB((foregroundColorInteger & 0xFF0000) >> 16, (foregroundColorInteger & 0xFF00) >> 8, foregroundColorInteger & 0xFF));

		if (tmpBuildIdString == null || tmpBuildIdLocString == null) {
			// ensure the content composite is created
			getContent();
			return;
		}
		final String buildIdString = tmpBuildIdString;
		final String buildIdAlign = tmpBuildIdAlign;

		// The location string is known to be non-null here, so (322,190) is used only when it does
		// not parse.
		final Point buildIdPoint = StringConverter.asPoint(tmpBuildIdLocString, new Point(322, 190));

		int buildIdColorInteger;
		try {
			buildIdColorInteger = Integer.parseInt(tmpBuildIdColorString, 16);
		} catch (Exception e1) {
			buildIdColorInteger = 0xD2D7FF;
		}
		setBuildIdColor(new RGB((buildIdColorInteger & 0xFF0000) >> 16, (buildIdColorInteger & 0xFF00) >> 8, buildIdColorInteger & 0xFF));
		setBuildIdFont(tmpBuildIdFontSizeString, tmpBuildIdFontStyleString);


		final String copyrightString = tmpCopyrightString;
		final String copyrightAlign = tmpCopyrightAlign;

		final Point copyrightPoint = StringConverter.asPoint(tmpCopyrightLocString, new Point(322, 190));

		int copyrightColorInteger;
		try {
			copyrightColorInteger = Integer.parseInt(tmpCopyrightColorString, 16);
		} catch (Exception e1) {
			copyrightColorInteger = 0xD2D7FF;
		}
		setCopyrightColor(new RGB((copyrightColorInteger & 0xFF0000) >> 16, (copyrightColorInteger & 0xFF00) >> 8, copyrightColorInteger & 0xFF));
		setCopyrightFont(tmpCopyrightFontSizeString, tmpCopyrightFontStyleString);

		// The anonymous listener captures the final locals above and reads colours and fonts
		// through the getters on every repaint.
		getContent().addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				// Text antialiasing is switched on everywhere except win32.
				if (!"win32".equals(Platform.getOS())) {
					e.gc.setTextAntialias(SWT.ON);
				}

				// Printing information from plugin.properties
				Font currentFont = e.gc.getFont();
				e.gc.setForeground(getForeground());

				// buildIdString is non-null here because init returns earlier when it is missing.
				if (buildIdString != null && buildIdAlign != null) {
					if (getBuildIdColor() != null) {
						e.gc.setForeground(getBuildIdColor());
					}

					if (getBuildIdFont() != null) {
						e.gc.setFont(getBuildIdFont());
					}

					// The x coordinate is adjusted by the measured width. With x=322 and a width
					// of 100, CENTER draws at 272, RIGHT at 222, and any other value draws at 322.
					// The final true draws the text with a transparent background.
					Point extent = e.gc.stringExtent(buildIdString);
					if ("CENTER".equals(buildIdAlign)) {
						e.gc.drawText(buildIdString, buildIdPoint.x - (extent.x / 2), buildIdPoint.y, true);
					} else if ("RIGHT".equals(buildIdAlign)) {
						e.gc.drawText(buildIdString, buildIdPoint.x - (extent.x), buildIdPoint.y, true);
					} else {
						// Assume "LEFT"
						e.gc.drawText(buildIdString, buildIdPoint.x, buildIdPoint.y, true);
					}
				}
				e.gc.setFont(currentFont);
				e.gc.setForeground(getForeground());

				if (copyrightString != null && copyrightAlign != null) {
					if (getCopyrightColor() != null) {
						e.gc.setForeground(getCopyrightColor());
					}

					if (getCopyrightFont() != null) {
						e.gc.setFont(getCopyrightFont());
					}

					Point extent = e.gc.stringExtent(copyrightString);
					if ("CENTER".equals(copyrightAlign)) {
						e.gc.drawText(copyrightString, copyrightPoint.x - (extent.x / 2), copyrightPoint.y, true);
					} else if ("RIGHT".equals(copyrightAlign)) {
						e.gc.drawText(copyrightString, copyrightPoint.x - (extent.x), copyrightPoint.y, true);
					} else {
						// Assume "LEFT"
						e.gc.drawText(copyrightString, copyrightPoint.x, copyrightPoint.y, true);
					}
				}
				// Leaves the GC as the listener found it for later painting.
				e.gc.setFont(currentFont);
				e.gc.setForeground(getForeground());
			}
		});

	}

	/**
	 * Starts from the first FontData of the splash shell's font. A numeric size string replaces
	 * the height, and a style string containing "B" or "I" ORs in bold or italic, so existing
	 * style bits are never removed. For example, "12" with "BI" gives a 12-point bold italic font.
	 * Any exception, such as a non-numeric size, yields null.
	 */
	protected Font getFontFromInfo(String fontSizeStr, String fontStyleStr) {
		try {
			Font shellFont = getSplash().getShell().getFont();
			FontData data = shellFont.getFontData()[0];
			String fontName = data.getName();
			int fontSize = (fontSizeStr == null) ? data.getHeight() : Integer.parseInt(fontSizeStr);
			int fontStyle = data.getStyle();
			if (fontStyleStr != null) {
				if (fontStyleStr.indexOf("B") >= 0) {
					fontStyle |= SWT.BOLD;
				}
				if (fontStyleStr.indexOf("I") >= 0) {
					fontStyle |= SWT.ITALIC;
				}
			}
			return new Font(getSplash().getShell().getDisplay(), fontName, fontSize, fontStyle);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The previous font is disposed even when the new one is null.
	 */
	protected void setBuildIdFont(String fontSize, String fontStyle) {
		Font newFont = getFontFromInfo(fontSize, fontStyle);
		if (buildIdFont != null) {
			buildIdFont.dispose();
		}
		buildIdFont = newFont;
	}

	protected Font getBuildIdFont() {
		return buildIdFont;
	}


	/**
	 * Each call allocates a new Color on the splash display, so the old one is disposed first to
	 * avoid leaking it.
	 */
	protected void setBuildIdColor(RGB color) {
		if (buildIdColor != null) {
			buildIdColor.dispose();
		}
		buildIdColor = new Color(getSplash().getShell().getDisplay(), color);
	}

	protected Color getBuildIdColor() {
		return buildIdColor;
	}

	/**
	 * Follows the same replace-and-dispose order as setBuildIdFont.
	 */
	protected void setCopyrightFont(String fontSize, String fontStyle) {
		Font newFont = getFontFromInfo(fontSize, fontStyle);
		if (copyrightFont != null) {
			copyrightFont.dispose();
		}
		copyrightFont = newFont;
	}

	protected Font getCopyrightFont() {
		return copyrightFont;
	}


	/**
	 * Follows the same replace-and-dispose order as setBuildIdColor.
	 */
	protected void setCopyrightColor(RGB color) {
		if (copyrightColor != null) {
			copyrightColor.dispose();
		}
		copyrightColor = new Color(getSplash().getShell().getDisplay(), color);
	}

	protected Color getCopyrightColor() {
		return copyrightColor;
	}

	/**
	 * Releases the fonts and colours this handler created after the superclass cleanup. Null
	 * checks cover resources that were never set because init returned early.
	 */
	public void dispose() {
		super.dispose();
		if (buildIdColor != null) {
			buildIdColor.dispose();
		}
		if (buildIdFont != null) {
			buildIdFont.dispose();
		}
		if (copyrightColor != null) {
			copyrightColor.dispose();
		}
		if (copyrightFont != null) {
			copyrightFont.dispose();
		}
	}

}
