/*
 * Transparent panel that lays out children left to right with no gaps and draws only a two-pixel
 * underline along its bottom edge.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel with only a border
 */
public class UnderlinePanel extends JPanel
{
  
  public UnderlinePanel ()
  {
    super ();
    this.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
    this.setOpaque (false);
  }
    
  protected void paintBorder (Graphics g)
  {
    // paint the border in white and grey
    g.setColor (Color.WHITE);
    // White fills the last pixel row and grey the row above it, both starting one pixel in from
    // the left edge.
    g.drawLine (1, getSize ().height - 1, 
      getSize ().width - 1, getSize ().height - 1);
    g.setColor (Color.GRAY);
     g.drawLine (1, getSize ().height - 2, 
      getSize ().width - 1, getSize ().height - 2);
  }  
}
