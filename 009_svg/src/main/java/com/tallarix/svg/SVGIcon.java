/*
 * Loads an SVG document from a URL or stream with Batik, builds its graphics tree once in init,
 * and paints that tree onto Swing graphics at a given offset. The reported size starts at the
 * look-and-feel default and afterwards holds whatever size the last paint used, not the document's
 * own size. Each paint writes that size into the root element and restores the caller's hints and
 * transform.
 */
package com.tallarix.svg;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.lnf.util.ISizableIcon;
import com.tallarix.common.lnf.util.IconCreationException;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

public class SVGIcon implements ISizableIcon {

	/**
	 * Read once at class load; it is both the starting size and the paint size used when no
	 * component is given.
	 */
	private static final int DEFAULT_DIMENSION = UIUtils.getIconSize();

	private int width = DEFAULT_DIMENSION;
	private int height = DEFAULT_DIMENSION;
	private GraphicsNode graphicsNode;
	private Document svgDoc;

	public SVGIcon(URL url) throws IconCreationException {
		try {
			// A null URL makes toURI throw NullPointerException, which is wrapped the same way as
			// a malformed URI.
			init(url.toURI().toString(), null);
		}
		catch (NullPointerException | URISyntaxException e) {
			throw new IconCreationException(e);
		}
	}

	public SVGIcon(InputStream is) throws IconCreationException {
		init(null, is);
	}

	private void init(String uri, InputStream is) throws IconCreationException {
		try {
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
			if (is != null) {
				// The stream is parsed; uri, null when coming from the stream constructor, is
				// passed only as the document's location.
				svgDoc = factory.createDocument(uri, is);
			}
			else {
				svgDoc = factory.createDocument(uri);
			}
			UserAgent userAgent = new UserAgentAdapter();
			DocumentLoader loader = new DocumentLoader(userAgent);
			BridgeContext context = new BridgeContext(userAgent, loader);
			// Dynamic state keeps the DOM linked to the built tree, so the width and height
			// attributes written during painting can change the output.
			context.setDynamicState(BridgeContext.DYNAMIC);
			GVTBuilder builder = new GVTBuilder();
			graphicsNode = builder.build(context, svgDoc);
		}
		catch (IOException e) {
			throw new IconCreationException(e);
		}
	}

	@Override
	public int getIconHeight() {
		return height;
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (c != null) {
			// Uses the component's full bounds rather than a fixed icon size; a 200x40 label
			// paints at width 200 and height 40.
			paintIcon(g, x, y, c.getWidth(), c.getHeight());
		}
		else {
			paintIcon(g, x, y, DEFAULT_DIMENSION, DEFAULT_DIMENSION);
		}
	}

	public void paintIcon(Graphics g, int x, int y, int w, int h) {
		// Stored before the null check, so the reported size changes even when nothing is drawn.
		width = w;
		height = h;
		if (graphicsNode != null && svgDoc != null) {
			svgDoc.getDocumentElement().setAttribute("width", getIconWidth() + "px");
			svgDoc.getDocumentElement().setAttribute("height", getIconHeight() + "px");
			Graphics2D g2d = (Graphics2D) g;
			RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			rh.put(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference<>(null));
			// Saved so the antialiasing hint and translation affect only this paint; the finally
			// block restores them even if painting throws.
			RenderingHints oldRenderingHints = g2d.getRenderingHints();
			AffineTransform oldTransform = g2d.getTransform();
			try {
				g2d.setRenderingHints(rh);
				g2d.translate(x, y);
				graphicsNode.paint(g2d);
			}
			finally {
				g2d.setRenderingHints(oldRenderingHints);
				g2d.setTransform(oldTransform);
			}
		}
	}
}
