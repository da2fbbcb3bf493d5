/*
 * Draws a round on/off switch bound to a GDPBoolean and lets the user flip it by clicking inside
 * the circle. Two switch bitmaps, one for each state, are pre-rendered at the current diameter by
 * createImages. recreateImage composites the bitmap for the current state, the optional texts and
 * the focus highlight into a cached image, and paintComponent copies from that cache. Clicks,
 * focus changes and observer notifications from the data element all lead to recreateImage.
 * setPreferredSize recomputes the diameter and re-renders the bitmaps. The element passed in must
 * be a GDPBoolean, because init casts it without a check.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPBoolean;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Observable;

/**
 *
 * A "nicer" looking on/off switch
 */
public class GDPSwitch extends GDPDefaultComponent {
    // images to draw, scaled to the value of size.
    private BufferedImage onImage;
    private BufferedImage offImage;
    private int size = 40;  // size of the switch
    private String offText;  // text when switch off
    private String onText;   // text when switch on
    private BufferedImage img; // sum of all items drawn
    /**
     * The same object as data, typed as GDPBoolean. It is set in init, so it is only usable after
     * the constructor has called init.
     */
    private GDPBoolean gdpbool;
    private boolean showFocusCorners = true;

    private static final Color DEFAULT_FOCUS_COLOR = new Color(255, 255, 255, 80);
    private static final RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

    public GDPSwitch(GDPDataElement data,
            GDPDataEditor topComp) {
        super(data, topComp);
        // With this constructor the element's name becomes the upper label and there is no lower
        // label.
        onText = data.getName();
        init();
    }

    public GDPSwitch(GDPDataElement data,
            GDPDataEditor topComp, String onText, String offText) {
        super(data, topComp);
        this.onText = onText;
        this.offText = offText;
        init();
    }

    private int calcHeight(int w) {
        int h = w;
        if (onText != null) {
            h += (int) (w * 0.2);
        }
        if (offText != null) {
            h += (int) (w * 0.2);
        }
        return h;
    }

    private boolean isOn() {
        // Assumes the element's value is a non-null Boolean; a different value type would throw
        // ClassCastException here.
        return ((Boolean)gdpbool.getValue()).booleanValue();
    }

    private void setOn(boolean on) {
        gdpbool.setValue(new Boolean(on), true);
    }

    private void init() {
        gdpbool = (GDPBoolean) data;
        gdpbool.addObserver(this);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Taking focus on press causes focusGained to fire, which redraws the switch with
                // the focus highlight.
                requestFocus();
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                // Presses that fall outside the drawn circle still take focus, but they do not
                // toggle.
                if (isInside(me.getPoint())) {
                    // toggle the state
                    setOn(!isOn());
                    // Redraws at once; the observer update from setValue may also trigger a
                    // redraw.
                    recreateImage();
                }
            }

            public void mouseReleased(MouseEvent e) {
                // don't allow the parent to work.
            }
        });
        addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                recreateImage();
            }

            public void focusLost(FocusEvent e) {
                recreateImage();
            }
        });
        createImages();
    }

    private boolean isInside(Point pt) {
        Dimension d = getSize();
        // The hit area is a circle of radius size/2 around the component's centre. For example,
        // with size 40 in a 40x64 component the centre is (20,32), so (20,12) lies exactly on the
        // edge and counts as inside.
        if (pt.distance(new Point(d.width / 2, d.height / 2)) <= size / 2) {
            return true;
        }
        return false;
    }

    private void createImages() {
        // some utility variables
        int outlineWidth = (int) (size / 12f); // width of outer switch surround (approximate);
        int ringInset = (int) (size / 10f); // width of ring around the "blob"
        int ringSpan = (int) (size / 5f); // width of the ring
        int bottomInset = (int) (size / 7f);
        int bottomInsetWide = (int) (size / 3.5f);  // more pronounced perspective (not currently used)
        int bottomInsetAvg = (bottomInset + bottomInsetWide) / 2; // average perspective
        int sideInset = (int) (size / 6f);
        int topInset = (int) (size / 2.8f);
        int dotSize = (int) (size / 8f);
        int dotOffset = (int) (size / 16f);
        
        // create "off" image
        offImage = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR); // draw image
        Graphics2D big = offImage.createGraphics();

        big.addRenderingHints(AALIAS);
        big.setPaint(new GradientPaint(ringInset, size - ringSpan, Color.BLACK,
                size - ringSpan, ringInset, Color.LIGHT_GRAY, false));
        big.fillOval(0, 0, size, size);

        // outline the whole thing with a thin line.
        Stroke thinStroke = new BasicStroke(size / 50f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        big.setStroke(thinStroke);
        big.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, 0, size, Color.DARK_GRAY, false));
        // The inner disc is inset by ringInset on every side (4..36 for size 40), so it stays
        // centred because ringSpan is twice ringInset.
        big.fillOval(ringInset, ringInset, size - ringSpan, size - ringSpan);

        // draw "blob" portion
        big.setPaint(new GradientPaint(0, 0, Color.BLACK, 0, size, Color.LIGHT_GRAY, false));
        // In the off state the blob sits low. For size 40 it is drawn at (6,14) with size 28x21,
        // and its dot is drawn at (18,16).
        big.fillOval(sideInset, topInset, size - sideInset * 2, size - topInset - bottomInset);
        big.setColor(Color.GRAY);
        big.drawOval(sideInset, topInset, size - sideInset * 2, size - topInset - bottomInset);

        // draw the outer edge last to tidy.
        big.setColor(Color.DARK_GRAY);
        big.drawOval(ringInset, ringInset, size - ringSpan, size - ringSpan);

        // draw the middle dot
        big.setColor(Color.DARK_GRAY);
        big.fillOval(size / 2 - dotOffset, topInset + dotOffset, dotSize, dotSize);


        // create "on" image
        onImage = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR); // draw image
        big = onImage.createGraphics();

        big.addRenderingHints(AALIAS);
        big.setPaint(new GradientPaint(ringInset, size - ringSpan, Color.BLACK,
                size - ringSpan, ringInset, Color.LIGHT_GRAY, false));
        big.fillOval(0, 0, size, size);

        // outline the whole thing with a thin line.
        thinStroke = new BasicStroke(size / 50f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        big.setStroke(thinStroke);
        big.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, 0, size, Color.DARK_GRAY, false));
        big.fillOval(ringInset, ringInset, size - ringSpan, size - ringSpan);

        // draw "blob" portion
        int yoff = (int) (size / 20f);
        big.setPaint(new GradientPaint(0, 0, Color.DARK_GRAY, 0, topInset + ringSpan,
                new Color(220, 240, 255), false));
        // In the on state the blob has the same dimensions but is raised to y = ringInset + yoff
        // (6 for size 40). Its dot moves to y=9, which gives the pressed-up look.
        big.fillOval(sideInset, ringInset + yoff, size - sideInset * 2, size - topInset - bottomInset);
        big.setColor(Color.LIGHT_GRAY);
        big.drawOval(sideInset, ringInset + yoff, size - sideInset * 2, size - topInset - bottomInset);

        // draw the outer edge last to tidy.
        big.setColor(Color.DARK_GRAY);
        big.drawOval(ringInset, ringInset, size - ringSpan, size - ringSpan);

        // draw the middle dot
        big.setColor(new Color(0x00, 0xa8, 0xff));
        big.fillOval(size / 2 - dotOffset, ringInset + dotSize, dotSize, dotSize);
    }

    /**
     * Synchronized because it can be reached from event handlers, the observer callback and
     * paintComponent, all of which replace img.
     */
    private synchronized void recreateImage() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || !isDisplayable()) {
            // A zero-sized or undisplayable component leaves img null, so the next paintComponent
            // call tries to build it again.
            img = null; // not laid out or not shown yet: drawn afresh when painted
            return;
        }

        // image top and bottom
        int imageTop = (height - size) / 2;
        int imageBot = imageTop + size;

        if (onImage == null) {
            createImages();
        }

        img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR); // draw image
        Graphics2D g2 = (Graphics2D)img.getGraphics();
        g2.addRenderingHints(AALIAS);

        DebugLog.addMessage("drawing switch, state:" + isOn() + ", focus:" + hasFocus());
        if (hasFocus()) {
            g2.setColor(DEFAULT_FOCUS_COLOR);
            g2.fillRoundRect(0, 0, width, height, size / 3, size / 3);
        }
        if (onText != null) {
            g2.setColor(Color.BLACK);
            // Font size is size/4.4, truncated, which is 9 points for size 40.
            Font font = new Font("Arial", Font.BOLD, (int) (size / 4.4));   // approx 22 for size 100
            g2.setFont(font);
            FontRenderContext frc = g2.getFontRenderContext();
            Rectangle2D r = font.getStringBounds(onText, frc);
            // Centres the text on the switch's horizontal centre (size/2), not on the component
            // width, because the switch is drawn at x=0.
            float textPos = size / 2f - (float) r.getCenterX();
            double textY = (r.getHeight() - r.getCenterY()) / 2;
            g2.drawString(onText, textPos, (int) textY + 1);
        }

        Graphics2D scr = (Graphics2D) getGraphics();
        scr.addRenderingHints(AALIAS);
        BufferedImage switchImage;
        if (isOn()) {
            switchImage = onImage;
        } else {
            switchImage = offImage;
        }
        // draw over the center
        g2.drawImage(switchImage, 0, imageTop, this);
        // The switch is drawn both into the cache and straight onto the screen graphics, so the
        // new state is visible before the repaint that follows.
        scr.drawImage(switchImage, 0, imageTop, this);

        if (offText != null) {
            g2.setColor(Color.BLACK);
            Font font = new Font("Arial", Font.BOLD, (int) (size / 4.4));   // approx 22 for size 100
            g2.setFont(font);
            FontRenderContext frc = g2.getFontRenderContext();
            Rectangle2D r = font.getStringBounds(offText, frc);
            float textPos = size / 2f - (float) r.getCenterX();
            // The lower label's baseline is one text height below the bottom of the switch.
            g2.drawString(offText, textPos, imageBot + (int) r.getHeight());
        }

        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        if (img == null) {
            recreateImage();
        }

        Rectangle bounds = g.getClipBounds();
        int x1 = (int) bounds.getMinX();
        int x2 = (int) bounds.getMaxX();
        int y1 = (int) bounds.getMinY();
        int y2 = (int) bounds.getMaxY();
        DebugLog.addMessage(data.getName() + " paintComponent, x1:" + x1 + ", x2:" + x2 + ", y1:" + y1 + ", y2:" + y2);

        // Copies only the clip rectangle from the cache, using the same coordinates for source and
        // destination, so partial repaints stay cheap.
        g.drawImage(img, x1, y1, x2, y2, x1, y1, x2, y2, this);
    }

    private double getRatio() {
        double retVal = 1.0;
        // Height-to-width ratio: 1.0 for the bare switch and 1.6 when either label is present. For
        // example, setWidth(50) with a label requests 50x80.
        if (onText != null || offText != null) {
            retVal += 0.6; // width plus approx. 3 lines
        }
        return retVal;
    }

    public void setWidth(int width) {
        setPreferredSize(new Dimension(width, (int) (width * getRatio())));
    }


    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        int w = getPreferredSize().width;
        int h = getPreferredSize().height;

        double ratio = getRatio();

        // The diameter is the largest that fits the ratio. 50x80 at 1.6 gives 50, while 100x80
        // gives 80/1.6 = 50.
        if (w * ratio <= h) {
            size = w;
        } else {
            size = (int) (h / ratio);
        }
   
        // Only the switch bitmaps are re-rendered here; the cached composite keeps the old size
        // until recreateImage runs again.
        createImages();
    }

    @Override
    public boolean isOpaque() {
        // Reporting non-opaque makes the parent paint behind the switch, so the transparent
        // corners of the ARGB cache show the background.
        return false;
    }

    public boolean isShowFocusCorners() {
        return showFocusCorners;
    }

    public void setShowFocusCorners(boolean showFocusCorners) {
        this.showFocusCorners = showFocusCorners;
    }


    /**
     * Called when the GDPBoolean changes, including changes made by this switch's own clicks.
     */
    public void update(Observable o, Object arg) {
        recreateImage();
    }
}
