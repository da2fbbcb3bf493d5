/*
 * Renders a rotary knob Swing component bound to a numeric data element, mapping the element's
 * integer value to a normalized 0..1 knob position, linearly or through a power/log curve. init
 * reads the value range from the element, either from its unsigned byte width or from explicit
 * RUInt bounds, registers the knob as an observer, and wires the mouse, keyboard and focus
 * listeners. Vertical drags and arrow keys go through setValue, which clamps the position,
 * converts it to an integer, writes it to the element and fires change events. The static parts of
 * the knob are drawn once into a cached image sized by setPreferredSize, and paint draws the value
 * arc and needle over that image using getValue.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRUInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Observable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class GDPKnob extends GDPDefaultComponent {

    // constants
    private static final float START = 225.f;
    private static final float LENGTH = 270.f;
    private static final float PI = 3.1415f;
    private static final float START_ANG = 3.926875f;
    private static final float LENGTH_ANG = 4.7122498f;
    private static final float DRAG_RES = 0.01f;
    private static final float MULTIP = 57.29747f;
    private static final Color DEFAULT_FOCUS_COLOR = new Color(255, 255, 255, 80);

    // drag speed
    private boolean exponential = false;
    private float DRAG_SPEED = DRAG_RES;
    private float CLICK_SPEED = DRAG_RES;
    private int size = 50;
    private int middle;

    public final static int SIMPLE = 1;
    public final static int ROUND = 2;

    private int dragType = SIMPLE;

    private final static Dimension MIN_SIZE = new Dimension(40,40);
    private final static Dimension PREF_SIZE = new Dimension(80,80);
    private final static RenderingHints AALIAS = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    private ChangeEvent changeEvent = null;
    private EventListenerList listenerList = new EventListenerList();
    private Arc2D hitArc = new Arc2D.Float(Arc2D.PIE);
    private float startVal;
    private double lastAng;
    private int dragX, dragY = -1;
    private float dragStartValue;

    private boolean cursorBlanked = false;

    private int min, max;

    private float oldValue;

    private String text;

    /**
     * Warps the pointer back to the screen position of the last press, so a vertical drag can go
     * on without the pointer leaving the component, and each drag event measures its distance from
     * the same point. A new Robot is made on every call; if the platform refuses one, the
     * AWTException message is logged and the pointer stays where it is.
     */
    public void resetMousePos() {
        try {
            int xval = this.getLocationOnScreen().x + dragX;
            int yval = this.getLocationOnScreen().y + dragY;

            Robot robot = new Robot();
            robot.mouseMove(xval, yval);
        } catch (AWTException ex) {
            DebugLog.addMessage(ex.getMessage());
        }
    }

    /**
     * init reads the inherited data field to set min and max, so it has to run after super.
     */
    public GDPKnob(GDPDataElement data, GDPDataEditor topComp) {
        super(data, topComp);

        init();
    }

    public GDPKnob(GDPDataElement data, GDPDataEditor topComp, String text) {
        super(data, topComp);
        this.text = text;
        init();
    }

    /**
     * With null data neither range branch in init matches, so min and max both stay 0.
     */
    public GDPKnob() {
        this(null,null);
    }

    public void init() {
        addFocusListener(new KnobFocusListener(this));

        if(data instanceof GDPUnsignedInt) {
            GDPUnsignedInt gdpint = (GDPUnsignedInt)data;
            min = 0;
            // Largest unsigned value for the element's byte count, capped at Integer.MAX_VALUE;
            // for example, 1 byte gives 255, 2 bytes give 65535, and 4 bytes give 4294967295,
            // which is capped to 2147483647.
            max = (int)Math.min((1L << gdpint.getNumBytes()*8) - 1, Integer.MAX_VALUE); // get the maximum value from the # bytes

            repaint();

            fireChangeEvent();

            gdpint.addObserver(this);
        }
        else if(data instanceof GDPRUInt) {
            GDPRUInt gdpruint = (GDPRUInt)data;
            min = gdpruint.getMin();
            max = gdpruint.getMax();

            repaint();

            fireChangeEvent();

            gdpruint.addObserver(this);
        }

        setPreferredSize(PREF_SIZE);

        hitArc.setAngleStart(235);

        // add mouse listener to handle rotation
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // Remembers the press point; in SIMPLE mode drag deltas are measured from dragY,
                // and resetMousePos warps the pointer back here.
                dragY = me.getY();
                dragX = me.getX();

                // The drag accumulates on this float rather than re-reading getValue each step, so
                // small movements are not lost to rounding through the integer data value.
                dragStartValue = getValue();

                int xpos = middle - me.getX();
                int ypos = middle - me.getY();
                lastAng = Math.atan2(xpos, ypos);
                requestFocus();
            }

            @Override
            public void mouseClicked(MouseEvent me) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Restores the normal cursor and clears the flag, so the next drag blanks the
                // cursor again.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                cursorBlanked = false;

            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent me) {
                // The cursor is replaced only once per drag; the image is loaded by a file name
                // relative to the working directory.
                if (!cursorBlanked) {
                    Image cursorImage =
                            Toolkit.getDefaultToolkit().getImage("xparent.gif");
                    Cursor blankCursor =
                            Toolkit.getDefaultToolkit().createCustomCursor(cursorImage,
                            new Point(0, 0), "");
                    setCursor(blankCursor);
                    cursorBlanked = true;
                }

                if (dragType == SIMPLE) {
                    // Upward motion (smaller y) increases the value; with DRAG_SPEED 0.01, a
                    // 10-pixel upward move adds 0.1, a tenth of the range, before the pointer is
                    // warped back to the press point.
                    dragStartValue += DRAG_SPEED*(dragY - me.getY());

                    setValue(dragStartValue);

                    resetMousePos();
                } else if (dragType == ROUND) {
                    int xpos = middle - me.getX();
                    int ypos = middle - me.getY();
                    double ang = Math.atan2(xpos, ypos);
                    lastAng = ang;
                }
            }

            @Override
            public void mouseMoved(MouseEvent me) {
            }
        });

        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                int k = e.getKeyCode();
                // Right and left arrows step the value up and down; other keys are ignored.
                if (k == KeyEvent.VK_RIGHT)
                    incValue();
                else if (k == KeyEvent.VK_LEFT)
                    decValue();
            }
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    public void setDragType(int type) {
        dragType = type;
    }

    public int getDragType() {
        return dragType;
    }

    private void incValue() {
        // Steps by CLICK_SPEED but never by less than one integer unit; for a 0..50 range, 1/50 =
        // 0.02 beats 0.01, so each key press moves the data by exactly one.
        setValue(getValue() + Math.max(CLICK_SPEED, 1.f/(max-min)));
    }

    private void decValue() {
        setValue(getValue() - Math.max(CLICK_SPEED, 1.f/(max-min)));
    }

    public float getValue() {
        float newVal;
        // The element's value is read as a Number and truncated to int.
        int dataValue = ((Number)data.getValue()).intValue();

        if(isExponential()) {
            // Exponential mode: position = log(value)/log(max), the inverse of setValue's max^val;
            // for example, max 1000 and data 100 give 2/3. The value is first snapped to the
            // roundExpValues grid.
            int value = roundExpValues(dataValue);

            newVal = (float)(Math.log(value)/Math.log(max));
        }
        else {
            // Linear mode: (data - min)/(max - min); for example, range 10..110 with data 35 gives
            // 0.25.
            newVal = ((float)(dataValue-min) / (max - min));
            if(newVal < oldValue)
                ;
            oldValue = newVal;
        }
        // paint calls getValue twice, so this logs on every repaint.
        DebugLog.addMessage("GDPKnob getValue: "+newVal);
        return newVal;
    }

    /**
     * Snaps a value down to a coarser step the larger it is: exact below 20, then multiples of 5,
     * 10, 20, 50, 100, 200 and 500, and 1000 from 10000 up. For example, 137 becomes 130 and 4321
     * becomes 4200.
     */
    private static int roundExpValues(int value) {
        if(value < 20)
            return value;
        if(value < 100)
            return (value/5)*5;
        if(value < 200)
            return (value/10)*10;
        if(value < 500)
            return (value/20)*20;
        if(value < 1000)
            return (value/50)*50;
        if(value < 2000)
            return (value/100)*100;
        if(value < 5000)
            return (value/200)*200;
        if(value < 10000)
            return (value/500)*500;
        return (value/1000)*1000;
    }

    /**
     * Takes a normalized position, clamps it to [0,1], converts it to an integer data value and
     * writes it.
     */
    public void setValue(float val) {
        if (val < 0)
            val = 0;
        if (val > 1)
            val = 1;

        if(isExponential()) {
            // The power is truncated and then snapped; for example, max 1000 and val 0.5 give
            // 31.62, then 31, then 30. val 0 gives 1, because min takes no part in this mapping.
            int expVal = (int)Math.pow(max, val);
            data.setValue(new Integer(roundExpValues(expVal)), true);
        }
        else {
            float result;
            Integer value;
            // One integer step in normalized terms; positions within one step of either end snap
            // straight to min or max.
            float unit = 1.f/(max-min); // minimum unit size

            // if just below minimum
            if(val < unit)
                value = new Integer(min);
            // if just above maximum
            else if(val > 1.f - unit)
                value = new Integer(max);

            else {
                // Scales into the range and rounds to the nearest integer; for example, range
                // 0..100 and val 0.456 give 45.6, which becomes 46 after min is added.
                result = val * (max - min);
                DebugLog.addMessage("GDPKnob setValue val:"+val+", result:"+result);
                value = new Integer((Math.round(result) + min));
            }

            data.setValue(value, true);
        }
        // Repaints and notifies ChangeListeners on every call, even when the rounded integer is
        // unchanged.
        this.repaint();
        fireChangeEvent();
    }

    public void addChangeListener(ChangeListener cl) {
        listenerList.add(ChangeListener.class, cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    public Dimension getMinimumSize() {
        return MIN_SIZE;
    }

    /**
     * Walks the list from last to first, so the most recently added listener is told first; one
     * ChangeEvent is created lazily and reused for all later notifications.
     */
    protected void fireChangeEvent() {
        Object[] listeners = listenerList.getListenerList();
        // Each listener occupies two elements - the first is the listener class
        // and the second is the listener instance
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    // knob dimensions
    int arcInset,rimInset,rimWidth,innerInset,innerReduction,innerMid;
    
    /**
     * Draws the static knob (grey track, gradient rim, inner disc and outline, plus the optional
     * label) into bi at the current size. All dimensions are fractions of size; for example, size
     * 80 gives arcInset 5, rimInset 10, rimWidth 20, innerInset 17, innerReduction 35 and innerMid
     * 26.
     */
    private void createImages() {
        int width = getWidth();
        int height = getHeight();
        
        middle = 10 + size/2;
        
        arcInset = size/16; 
        rimInset = (int)(size/8.f);
        rimWidth = (int)(size/4.f);
        innerInset = (int)(size/4.5f);
        
        innerReduction = (int)(size/2.25f); 
        innerMid = (innerInset+innerReduction)/2;

        Stroke thickStroke = new BasicStroke(size/16.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            
        // The image is taller than size when a label is set, which leaves room below the knob for
        // the text.
        bi = new BufferedImage(size, getImageHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        big = bi.createGraphics();
        
        big.addRenderingHints(AALIAS);

        hitArc.setFrame(4, 4, size - 4, size - 4);

        // graph
        big.setColor(Color.DARK_GRAY);
        big.setStroke(thickStroke);
        // 270 degree track starting at 315 degrees
        big.drawArc(arcInset, arcInset, size - rimInset, size - rimInset, 315, 270);

        // ring
        big.setPaint(new GradientPaint(rimInset, size-rimWidth, Color.BLACK, size-rimWidth, rimInset, Color.LIGHT_GRAY, false));
        big.fillOval(rimInset, rimInset, size - rimWidth, size - rimWidth);

        // inside ring
        big.setPaint(new GradientPaint(rimInset, size-rimWidth, Color.LIGHT_GRAY, size-rimWidth, rimInset, Color.DARK_GRAY, false));
        big.fillOval(innerInset, innerInset, size - innerReduction, size - innerReduction);

        Stroke thinStroke = new BasicStroke(size/50.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        big.setColor(Color.BLACK);
        big.setStroke(thinStroke);
        big.drawOval(innerInset, innerInset, size - innerReduction, size - innerReduction);

        if(text != null) {
            // draw text on the knob if we have a text label;
            big.setColor(Color.BLACK);

            // The font scales with the knob; size 80 gives 14 points.
            Font font = new Font("Arial", Font.PLAIN, (int)(size/5.5));

            DebugLog.addMessage("drawing text, size:"+size);

            big.setFont(font);

            FontRenderContext frc = big.getFontRenderContext();

            Rectangle2D r = font.getStringBounds(text,frc);
            // Centres the label horizontally. Because the bounds' centre y is usually negative
            // (above the baseline), size - centerY puts the baseline just below the knob disc.
            float textPos = size/2.f - (float)r.getCenterX();
            big.drawString(text, textPos, (int)(size - r.getCenterY()));
        }
    }

    @Override
    public void paint(Graphics gr) {
        int width = this.getWidth();
        int height = this.getHeight();

        // Centres the cached knob image vertically in the component.
        int knobImageTop = (int)(height/2.f - size/2.f);
        
        // Builds the image lazily in case setPreferredSize has not already done so.
        if(bi == null)
            createImages();
        
        Graphics2D g2 = (Graphics2D) gr;
        // antialiasing
        g2.addRenderingHints(AALIAS);

        // if this knob has focus, draw the focus rectangle
        if(hasFocus()) {
            g2.setColor(DEFAULT_FOCUS_COLOR);
            // The translucent white rounded rectangle covers the whole component as the focus
            // marker.
            g2.fillRoundRect(0,0,width,height,size/3,size/3);
        }
        
        Stroke thickStroke = new BasicStroke(size/15.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        g2.drawImage(bi,0,knobImageTop,this);
        
        // angle slider
        g2.setStroke(thickStroke);
        g2.setColor(new Color(57, 128, 244));
        // -135 degrees is the same angle as 225, where the grey track drawn in createImages from
        // 315 degrees ends. A negative sweep of value*270 grows the arc clockwise from the lower
        // left; for example, 0.5 sweeps -135 degrees and ends at the top.
        g2.drawArc(arcInset,arcInset+knobImageTop,size - rimInset,size - rimInset,-135,(int)(getValue()*-270.f));
        
        Stroke needleStroke = new BasicStroke(arcInset, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        // needle
        g2.setStroke(needleStroke);
        g2.setColor(Color.WHITE);
        // The needle angle is in radians: value 0 gives -0.375 turns (lower left) and value 1
        // gives -1.125 turns (lower right), matching the arc. y is subtracted because screen y
        // grows downward. The needle length is the inner disc's radius.
        float ang = (2*PI*(getValue()*-0.75f-(0.375f)));
        int x = (size/2 + ((int) ((size-innerReduction)/2*Math.cos(ang))));
        int y = (size/2 - ((int) ((size-innerReduction)/2*Math.sin(ang))));
        g2.drawLine(size/2, size/2+knobImageTop, x, y+knobImageTop);
    }

    

    BufferedImage bi;
    Graphics2D big;
    
    /**
     * Height-to-width ratio the component needs: 1.24 with a label and 1 without.
     */
    private double getRatio() {
        double retVal = 1.f;
        
        if(text != null)
            retVal += 0.24;
        
        return retVal;
    }

    /**
     * With a label the image is 12% taller than the knob; for example, size 64 gives 71.
     */
    private int getImageHeight() {
        int retVal = size;
        
        if(text != null)
            retVal = (int)(size*1.12);
        
        return retVal;
    }
    /**
     * Derives the height from the width; for example, width 80 with a label gives 80x99.
     */
    public void setWidth(int width) {
        setPreferredSize(new Dimension(width,(int)(width*getRatio())));
    }

    /**
     * size becomes the largest knob that fits both the width and the height divided by the ratio;
     * for example, 80x80 with a label gives 80*1.24 = 99.2 > 80, so size = 80/1.24 = 64. The
     * cached image is rebuilt on every call.
     */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);

        int w = getPreferredSize().width;
        int h = getPreferredSize().height;
        double ratio = getRatio();
        
        // if text will fit, make knob the width of the passed in dimension
        if(w*ratio <= h)
            size = w;
        else
            size = (int)(h/ratio);
        
        createImages();

    }

	@Override
    public void update(Observable o, Object arg) {
        this.repaint();
    }

    /**
     * paint draws only the knob and the optional focus overlay, so reporting non-opaque makes
     * Swing paint the parent behind it.
     */
    public boolean isOpaque() {
        return false;
    }

    public boolean isExponential() {
        return exponential;
    }

    public void setExponential(boolean exponential) {
        this.exponential = exponential;
    }

    // focus listener that logs focus changes
    private class KnobFocusListener extends FocusAdapter {

        GDPKnob knob;

        public KnobFocusListener(GDPKnob knob) {
            this.knob = knob;
        }

        /**
         * These handlers only log; repainting on focus changes is done by the anonymous listener
         * added in init.
         */
        @Override
        public void focusGained(FocusEvent e) {
           DebugLog.addMessage("GDPKnob focusGained");
        }

        @Override
        public void focusLost(FocusEvent e) {
            DebugLog.addMessage("GDPKnob focusLost called");
        }
    }

}
