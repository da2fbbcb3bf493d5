/*
 * A Swing panel that paints its background from a cached off-screen image: a tiled texture, loaded
 * once and shared by every instance, under a semi-transparent horizontal gray gradient.
 * paintComponent rebuilds the instance's image whenever the panel size differs from the recorded
 * width and height, then copies it to the screen. An optional border draws two offset rounded
 * outlines and reserves a 10-pixel margin on each side.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class MetalPanel2 extends JPanel {

    private static final RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    private BufferedImage img;
    private int w, h;
    /**
     * Static, so the texture and its paint are built on the first createImages call and reused by
     * all panels; both are set together.
     */
    private static BufferedImage texture;
    private static TexturePaint texPaint;
    private boolean hasBorder = true;

    public MetalPanel2() {
        
            setBorder(new MetalPanelBorder());
        
    }

    public MetalPanel2(boolean hasBorder) {
        this.hasBorder = hasBorder;
        if (hasBorder) {
            setBorder(new MetalPanelBorder());
        }
    }

    /**
     * Copies the classpath image into an ABGR buffer sized from the icon, so it can back a
     * TexturePaint.
     */
    private BufferedImage createBufferedImage(String iconPath) {
        ImageIcon icon = new ImageIcon(this.getClass().getResource(iconPath));
        BufferedImage retVal = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = retVal.createGraphics();
        g.addRenderingHints(AALIAS);
        g.drawImage(icon.getImage(), 0, 0, null);
        return retVal;

    }

    private void createImages() {
        // These record the size the image was built for; paintComponent compares them with the
        // current size.
        w = getSize().width;
        h = getSize().height;

        // use a pattern-filled rectangle to paint the background
        if (texture == null) {
            texture = createBufferedImage("/com/melnenix/modules/gdpdatasupport/images/metalTexture.jpg");
            texPaint = new TexturePaint(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()));
        }

        img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2 = (Graphics2D) img.getGraphics();
        g2.setPaint(texPaint);
        g2.fillRect(0, 0, w, h);

        // gradient to bring some 3D feeling to the otherwise flat pattern
        g2.setComposite(makeComposite(0.6F));
        int i = Math.min(w, h) / 10;
        // The gradient varies only along x, from light gray at 0 to gray at w; drawn at 0.6 alpha,
        // each pixel keeps 40% of the texture colour.
        GradientPaint shade = new GradientPaint(0, 0, Color.LIGHT_GRAY, w, 0, Color.GRAY);
        g2.setPaint(shade);
        g2.fillRect(0, 0, w, h);
    }

    private AlphaComposite makeComposite(float alpha) {
        int type = AlphaComposite.SRC_OVER;
        return (AlphaComposite.getInstance(type, alpha));
    }

    protected void paintComponent(Graphics g) {
        // create a new set of buffered images if necessary
        if (img == null || h != getSize().height || w != getSize().width) {
            createImages();
        }
        // get the coordinates of the paint rectangle
        Rectangle bounds = g.getClipBounds();
        // Source and destination rectangles are identical, so a clip of x 20 to 70 copies exactly
        // image columns 20 to 70.
        int x1 = (int) bounds.getMinX();
        int x2 = (int) bounds.getMaxX();
        int y1 = (int) bounds.getMinY();
        int y2 = (int) bounds.getMaxY();
        // paint only what's necessary
        g.drawImage(img, x1, y1, x2, y2, x1, y1, x2, y2, this);
        g.drawImage(img, 0, 0, this);
    }

    /**
     * The image covers every pixel, so nothing beneath needs painting.
     */
    public boolean isOpaque() {
        return true;
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    private class MetalPanelBorder implements Border {

        public MetalPanelBorder() {
            super();
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            g2.addRenderingHints(AALIAS);
            g2.setColor(Color.GRAY);
            // The gray outline spans x+6 to x+width-5, one pixel right and down from the white
            // one, giving an embossed edge.
            g2.drawRoundRect(x + 6, y + 6, width - 11, height - 11, 10, 10);
            g2.setColor(Color.WHITE);
            g2.drawRoundRect(x + 5, y + 5, width - 11, height - 11, 10, 10);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // The outlines sit 5 to 6 pixels in, so a 10-pixel inset keeps children clear of them.
            return new Insets(10, 10, 10, 10);
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }
}
