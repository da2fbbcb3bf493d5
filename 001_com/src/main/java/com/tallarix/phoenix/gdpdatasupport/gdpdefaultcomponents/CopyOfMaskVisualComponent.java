package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A bit mask selection component drawn as a grid of numbered squares.
 */
public class CopyOfMaskVisualComponent extends JComponent 
{

  private int size;
  
  private static final RenderingHints AALIAS = new RenderingHints (
    RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  
  private javax.swing.event.ChangeEvent changeEvent = null;
  
  private EventListenerList listenerList = new EventListenerList ();
  
  private Color                 focusColor;

  /** an x value for the original point of drag */
  private int dragX;
  /** a y value for the original point of drag */
  private int dragY = -1;
  
  /** the number of bits to show on the screen */
  private int numBits = 32;

  /** the number under the mouse, or -1 for none */
  private int hoverNum =-1;
  
  /** the number that was mouse-downed on */
  private int mouseDownNum = -1;
  
  /** whether we're turning on or turning off while dragging */
  private boolean dragTurningOn = false;
  
  /** whether this is a signed/unsigned int or a bitmask */
  private boolean intData = false;
  
  /** whether we allow dragging */
  private boolean allowDrag = false;
  
  /** Empty mask image for each size 8 */
  private static BufferedImage empty_8;
  
  /** Empty mask image for each size 16 */
  private static BufferedImage empty_16;
  
  /** Empty mask image for each size 32 */
  private static BufferedImage empty_32;
  
  
  private int lastClicked = -1;
  
  /** the image for the interface */
  private BufferedImage img;

  private boolean changedByDrag = false;

  /**
   * Bit i set means square i is selected. In intData mode this field holds the selected index
   * instead.
   */
  private int selection = 0;

  private SquareButton sqb = SquareButton.getInstance();  
  
  /**
   * These are the left and top margins of the grid in pixels; all drawing and hit-testing
   * positions are offset by them.
   */
  int startX = 3;
  int startY = 3;

  BufferedImage bi;
  Graphics2D big;

  /**
   * Creates a new instance of CopyOfMaskVisualComponent
   * @param numBits the number of bits
   * @param multi allow multiple selections
   */
  public CopyOfMaskVisualComponent (int numBits, boolean multi) 
  {
    this.numBits = numBits; // the number of bits to show
    this.intData = false;
    this.allowDrag = multi;
    Dimension dim = getDimension(numBits);
    setPreferredSize (dim);
    init();
  }
  
  /**
   * Squares are 13 pixels on a 14-pixel pitch, with an extra 6-pixel gap after the eighth. Bits
   * from 16 up sit on a second row 16 pixels lower. So 8 bits give 118x20, 16 bits 236x20, and
   * anything above 16 a fixed 236x36.
   */
  private static Dimension getDimension (int numBits)
  {
    final int w;
    final int h;
    if (numBits <= 8)
    {
      w = numBits*14 + 3;
      h = 17;
    } 
    else if (numBits <= 16)
    {
      // The extra 4 and 5 pixels make room for the gap between the two groups of eight: 112 + 4 +
      // 112 + 5 = 233.
      w = 8*14 + 4 + (numBits-8)*14 + 5;
      h = 17;
    } 
    else
    {
      w = 233;
      h = 33;
    }
    return new Dimension (w+3, h+3);
  }
  
  
  public void init () 
  {
    Dimension dim = getDimension (numBits);
    setPreferredSize (dim);
    addMouseListener (new mouseListener ());
    addMouseMotionListener (new MouseMotionAdapter() 
    {
      public void mouseDragged (MouseEvent me) 
      {
        if (isEnabled ()) 
        {
          int val = getNumFromPos (me.getX(), me.getY());
          boolean hoverPainted = false;
          if (val >= 0)
          {
            if (allowDrag) 
            {
              // The direction was fixed at press time from the pressed square. Every square
              // crossed in one drag is therefore set the same way, all on or all off.
              boolean currentlySelected = isSel (val);
              if (currentlySelected != dragTurningOn) 
              {
                setSel (val, dragTurningOn);
                // This records that the drag already applied its changes, so the release fires the
                // change event without toggling again.
                changedByDrag = true;
              }
            } 
            else 
            {
              // In single-selection mode the selection follows the pointer, with exactly one
              // square set.
              clearSel ();
              setSel (val, true);
              changedByDrag = true;
            }
            // setHover draws at hoverNum, not at its argument. The old outline must be cleared
            // before hoverNum moves, and the new one drawn after.
            setHover (hoverNum, false);
            hoverNum = val;
            setHover (hoverNum, true);
            hoverPainted = true;
          }
          // Off the grid val is -1: the old outline is cleared and setHover ignores the -1.
          if (!hoverPainted && hoverNum != val) 
          {
            setHover (hoverNum, false);
            hoverNum = val;
            setHover (hoverNum, true);
          }
        }
      }
      
      
      public void mouseMoved (MouseEvent me) 
      {
        if (isEnabled ()) 
        {
          int val = getNumFromPos (me.getX(), me.getY());
          if (hoverNum != val) 
          {
            setHover (hoverNum, false);
            hoverNum = val;
            setHover (hoverNum, true);
          }
        }
      }
    });
    
    // now, add key listeners
    addKeyListener (new KeyListener() 
    {
      public void keyTyped (KeyEvent e) 
      {
      }
      
      public void keyReleased (KeyEvent e) 
      {
      }
      
      public void keyPressed (KeyEvent e) 
      {
      }
    });
    
  }
  
  /** MouseListener for image */
  private class mouseListener extends MouseAdapter 
  {
    public void mousePressed (MouseEvent me) 
    {
      if (isEnabled ()) 
      { 
        dragY = me.getY();
        dragX = me.getX();
        int val = getNumFromPos (me.getX(), me.getY());        
        // The pressed square is drawn in its dark state until the mouse is released.
        if (mouseDownNum != val) 
        {
          mouseDownNum = val;
          recreateImage ();
          repaint ();
        }
        // A drag starting here turns squares on if the pressed square was off, and off if it was
        // on.
        dragTurningOn = !isSel (val);
        changedByDrag = false;
        requestFocus();
      }
    }
    
    public void mouseClicked (MouseEvent me) 
    {
    }
    
    public void mouseReleased (MouseEvent e) 
    {
      if (!isEnabled ()) 
      {
        return;
      }
      DebugLog.addMessage ("Release");
      // This is reset before recreateImage below so the pressed square loses its dark look.
      mouseDownNum = -1;
      if (changedByDrag)
      {
        flushSelection ();
      }
      else
      { 
        int val = getNumFromPos (e.getX(), e.getY());
        if (val >= 0)
        {
          if (!changedByDrag && val < numBits)
          {
            // Multi mode toggles the clicked bit, single mode makes it the only bit, and int mode
            // stores the index itself.
            if (!intData)
            {
              if (allowDrag) 
              {
                selection = selection ^ (1 << val);
              } 
              else  
              {
                selection = (1 << val);
              }
            } 
            else  
            {
              selection = val;
            }
            flushSelection ();
          }
        }
      }
      recreateImage ();
      repaint ();
    }
    
    public void mouseExited (MouseEvent e)
    {
      setHover (hoverNum, false);
      hoverNum = -1;
      recreateImage ();
      repaint ();
    }
  }
  
  /**
  * queries for a number by location
  * @param x the x location that was clicked on
  * @param y the y location that was clicked on
   */
  private int getNumFromPos (int x, int y) 
  {
    // Rows are 15 pixels tall from startY: the top row gives columns 0..15 and the second row adds
    // 16. A point outside the grid, or an index at or above numBits, gives -1.
    int retVal = -1;
    if (x >= 0 && y >= 0) 
    {
      int col = getColFromX(x);
      if (col != -1) 
      {
        y -= startY;
        if (y < 15) 
        {
          retVal = col;
        } 
        else if (y < 30) 
        {
          retVal = (col+16);
        }
      }
      if (retVal >= numBits) 
      {
        return -1;
      }
      else return retVal;
    }
    else return -1;
  }

  private int getColFromX (int x) 
  {
    // Points left of the grid map to column 0. The first 112 pixels hold eight columns of 14. Past
    // that the 6-pixel group gap is subtracted, so x = 118 gives column 8. From 230 on there is no
    // column.
    x -= startX;
    if (x < 0) 
    {
      return 0;
    } 
    else if (x < 112) 
    {
      return (x/14);
    } 
    else if (x < 230) 
    {
      return (x-6)/14;
    } 
    else return -1;
  }
  
  /**
  * adds a listener to this component, to be notified when the list changes.
  * @param cl the change listener to add to this component
   */
  public void addChangeListener (javax.swing.event.ChangeListener cl)
  { 
    listenerList.add (javax.swing.event.ChangeListener.class, cl);
  }
  
  /**
   * removes a changelistener from this component
   * @param cl the change listener to remove
   */
  public void removeChangeListener (javax.swing.event.ChangeListener cl)
  { 
    listenerList.remove (javax.swing.event.ChangeListener.class, cl);
  }
  
  public Dimension getMinimumSize()
  {
    // This keeps layouts from shrinking the component below the grid size.
    return getPreferredSize ();
  }
  
  /**
   * fires a ChangeEvent to all listeners. The ChangeEvent is automatically created
   * as necessary.
   */
  protected void fireChangeEvent()
  {
    // EventListenerList stores class/listener pairs, so the walk steps by two from the end and the
    // last listener added is told first. One ChangeEvent is created on first use and then reused.
    Object[] listeners = listenerList.getListenerList ();
    for (int i = listeners.length - 2; i >= 0; i-=2) 
    {
      if (listeners[i] == javax.swing.event.ChangeListener.class)
      {
        if (changeEvent == null) 
        {
          changeEvent = new ChangeEvent(this);
        }
        ((javax.swing.event.ChangeListener)listeners[i+1]).stateChanged (changeEvent);
      }
    }
  }
  
  /** 
   * highlights a single number 
   *
   * @param big the graphics object to write to
   * @param i the column to draw the number in
   */
  private void drawSingleNumber (Graphics2D big, int i)
  {
    
    big.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, 
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    big.setFont (new Font ("Arial", Font.PLAIN, 9));
    if (isEnabled ())
    {
      if (isSel (i))
      {
        big.setColor (BluePanel.FOREGROUND);
      }
      else
      {
        big.setColor (Color.DARK_GRAY);
      }
    } 
    else
    {
      big.setFont (new Font ("Arial", Font.PLAIN, 9));
      big.setColor (Color.DARK_GRAY);
    }
    // Labels are 1-based, so bit 0 shows "1". The offsets centre one- and two-digit labels and add
    // the 6-pixel gap. Square 8 is a single digit after the gap, so 4.7 + 6 = 10.7, and squares
    // 9..15 use 2 + 6 = 8. The second row uses 2 before the gap and 8 after it.
    if (i < 8)
    {
      big.drawString (Integer.toString (i+1), (startX + i*14 + 4.7F), 
                      (startY+10));
    } 
    else if (i == 8)
    {
      big.drawString (Integer.toString (i+1), (startX + i*14 + 10.7F), (startY+10));
    }                   
    else if (i < 16)
    {
      big.drawString (Integer.toString (i+1), (startX + i*14 + 8F), (startY+10));
    } 
    else if (i < 24)
    {
      big.drawString (Integer.toString (i+1), 
        startX + (i-16)*14 + 2F, (startY+26));
    } 
    else 
    {
      big.drawString (Integer.toString (i+1), 
        (startX + (i-16)*14 + 8F), (startY+26));
    }
     
  }
  
  /**
  * draws numbers under the squares
  */
  private void drawNumbers (Graphics2D big) 
  {
    big.setColor (java.awt.Color.DARK_GRAY);
    for (int i = 0; i < numBits; i++) 
    {
      drawSingleNumber (big, i);
    }
  }
  
  /**
  * redraws a single square and its number
  * @param i the number to redraw
  */
  private void updateSingleSquare (int i)
  {
    if (img != null)      
    {
      // The square is drawn into the cached image and straight onto the screen. The change shows
      // without a full repaint and survives the next paint.
      Graphics2D g2 = (Graphics2D) getGraphics ();
      g2.addRenderingHints (AALIAS);
      Graphics2D imgG = (Graphics2D) img.getGraphics ();
      drawSingleSquare (imgG, i);
      drawSingleSquare (g2, i);
      drawSingleNumber (imgG, i);
      drawSingleNumber (g2, i);
    }
  }
  
  /** 
  * draws or clears the hover outline around the hovered number
  * @param val the number to check against the valid range
  * @param on true to draw the hover outline, false to clear it
   */
  private void setHover (int val, boolean on) 
  {
    // The position comes from hoverNum; val is only range-checked. Clearing paints over the
    // outline in a fixed blue rather than restoring the square image.
    if (img != null && val >= 0 && val < numBits)  
    {
      // draw a colored focus
      int x, y;
      if (hoverNum < 8) 
      {
        x = startX+hoverNum*14;
        y = startY;
      } 
      else if (hoverNum < 16) 
      {
        x = startX+hoverNum*14+6;
        y = startY;
      } 
      else if (hoverNum < 24) 
      {
        x = startX+(hoverNum-16)*14;
        y = startY+16;
      } 
      else 
      {
        x = startX+(hoverNum-16)*14+6;
        y = startY+16;
      }

      Graphics srcG = getGraphics ();
      // The outline also goes into the cached image, so it lasts through repaints until
      // recreateImage rebuilds the buffer.
      Graphics bufG = img.getGraphics ();
      if (on) 
      {
        srcG.setColor (java.awt.Color.ORANGE);
        bufG.setColor (java.awt.Color.ORANGE);
      } 
      else 
      {
        srcG.setColor (new Color (57,128,244));
        bufG.setColor (new Color (57,128,244));
      }

      srcG.drawRect (x, y, 12, 12);
      bufG.drawRect (x, y, 12, 12);
    
    }
  }
  
  /**
   * draws and updates a single selected square
   * @param big the graphics object to draw on
   * @param i the value to paint
   */
  private void drawSingleSquare (Graphics2D big, int i)
  {
    BufferedImage sqimg;
    // A pressed square uses the dark images while the button is held; disabled squares ignore the
    // pressed state.
    if (isEnabled ())
    {
      if (i == mouseDownNum)
      {
        if (isSel (i))
        {
          sqimg = sqb.litDarkImage;
        }
        else
        {
          sqimg = sqb.dark;
        }
      }
      else
      {
        if (isSel (i))
        {
          sqimg = sqb.lit;
        }
        else
        {
          sqimg = sqb.square;
        }
      }
    }
    else 
    {
      if (isSel (i))
      {
        sqimg = sqb.disabledLit;
      } 
      else 
      {
        sqimg = sqb.disabledSquare;
      }
    }
    
    // now, draw the appropriate image, based on the mouse position, etc.
    int x, y;
    // This uses the same geometry as getDimension: 14-pixel pitch, 6 extra pixels for squares
    // 8..15 and 24..31, and the second row 16 pixels down.
    if (i < 8)
    {
      x = startX + i*14;
      y = startY;
    }
    else if (i < 16)
    {
      x = startX +i*14+6;
      y = startY;
    }
    else if (i < 24)
    {
      x = startX +(i-16)*14;
      y = startY+16;
    }
    else
    {
      x = startX +(i-16)*14+6;
      y = startY+16;
    }
      
    big.drawImage (sqimg, x, y, x+13, y+13, 0, 0, 13, 13, this);
  }
  
  /**
  * draws all of the squares
  */
  private void drawSquares (Graphics2D big, int numBits) 
  {
    
    for (int i = 0; i < numBits; i++) 
    {
      drawSingleSquare (big, i);
    }
      
  }
  
  /**
  * Clears the selections (updates the image)
  */
  private void clearSel ()
  {
    int bitnum = 0;
    int bit = 1;
    // Bits are cleared from the lowest upward, redrawing each square that was set, and the loop
    // stops once none remain.
    while (selection != 0) 
    {
      if ((selection & bit) != 0) 
      {
        selection = selection & ~(bit);
        updateSingleSquare (bitnum);
      }
      bitnum++;
      bit = bit << 1;
    }
  }
  
  /** 
   * turns a selection on or off
   * @param i the selection number
   * @param sel on or off
   */
  private void setSel (int i, boolean sel)
  {
    if (!intData)
    {
      if (sel)
      {
        selection = selection | 1<<i;
      }
      else
      {
        selection = selection & ~(1<<i);
      }
    }
    else
    {
      // In int mode only turning on has an effect. The previous index is redrawn so it loses its
      // highlight.
      if (sel)
      {
        int oldSelection = selection;
        selection = i;
        updateSingleSquare (oldSelection);
      }
    }
    updateSingleSquare (i);
  }
  
  /** 
   * queries whether a selection is on
   * @param i the selection number to query
   * @return on or off
   */
  private boolean isSel (int i)
  {
    if (!intData)
    {
      if ((1<<i & selection) != 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    } 
    else
    {
      if (selection == i) 
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }
  
  /** 
   * fires the event to update the new selections 
   */
  private void flushSelection ()
  {
    fireChangeEvent ();
  }
  
  /** 
   * recreates the entire image array 
   */
  private void recreateImage ()
  {
    Dimension compDim = getDimension (numBits);
    // The whole buffer is rebuilt from the selection, the enabled state and the pressed square.
    // Hover outlines are not redrawn.
    img = new BufferedImage 
      (compDim.width, compDim.height, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g2 = (Graphics2D) img.getGraphics();
    g2.addRenderingHints (AALIAS);
    hasFocus();
    
    drawSquares (g2, numBits);
    drawNumbers (g2);  
  }
  
  /** 
   * Sets the values for start x and y, given a certain width and height to center this 
   * component in  
   *
   * @param w the width of the panel
   * @param h the height of the panel
   */
  private  void setCenterValues (int w, int h)
  {
    boolean print = startX  == -1;
    final int comph;
    final int compw;
    if (numBits <= 8)
    {
      comph = 13;
      compw = numBits*14 - 1;
    } 
    else if (numBits <= 16)
    {
      comph = 13;
      compw = 8*14 + 5 + (numBits-8)*14 - 1;
    } 
    else
    {
      comph = 13*2 + 4;
      compw = 229;
    }
    startX = (int) (w / 2.0F - compw / 2.0F);
    startY = (int) (h / 2.0F - comph / 2.0F);
    if (print) 
    {
      DebugLog.addMessage ("w=" + w + ", h=" + h + 
        " | cW=" + compw + ", cH=" + comph + " | x=" + startX + ", y=" + startY); 
    }
  }
  
  /*
   * sets the selection for this component
   * @param selection the new selection value
   */
  public void setSelection (int selection) 
  {
    // This replaces the whole selection without firing a change event; listeners hear only of
    // changes made with the mouse.
    this.selection = selection;
    recreateImage ();
    repaint ();
  }

 /*
  * retrieves the selection from this object
  * @return the value selected by this object
  */
 public int getSelection ()
 {
   return selection;
 }
 
 /** 
  * Paints our component
  */
 protected void paintComponent (Graphics g) 
 {
   super.paintComponent (g);
   // The buffer is built on first paint and then copied as is.
   if (img == null) 
   { 
     recreateImage (); 
   }
   g.drawImage (img, 0, 0, this);
 }
 
 
 /**
  * sets if this component is enabled or disabled
  * @param enabled true to enable the component, false to disable it
  */
  public void setEnabled (boolean enabled)
  {
    super.setEnabled (enabled);
    // The image is rebuilt so the squares switch to their disabled images. Before the first paint
    // there is nothing to rebuild.
    if (img != null)
    {
      recreateImage ();
      repaint ();
    }
  }

  
  
}
