/*
 * Panel for use inside a scroll pane. In auto mode it stretches to fill its parent on an axis
 * while its preferred size there is smaller than the parent's current size, and it keeps its
 * preferred size, so it scrolls, once it grows beyond that. The private constructor sets fixed
 * tracking flags for each axis and is used by createFixedWidth. The public constructor uses auto
 * mode on both axes.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/*
 * Panel for use in a scroll pane. By default it tracks the viewport size in each
 * direction while its preferred size is smaller than its parent's size.
 */
public class ScrollableJPanel extends JPanel implements Scrollable 
{
	/**
	 * Set and read only through the accessors; the tracking methods query the parent's size
	 * directly instead.
	 */
	private int parentWidth;
	private int parentHeight;

    private boolean autoHorizontalTrack = true;
    private boolean autoVerticalTrack = true;
    
    /**
     * Consulted only when auto tracking for that axis is off; they default to false.
     */
    private boolean vTracksHeight;
    private boolean hTracksWidth;

	public ScrollableJPanel()
    {
    }
       
    private ScrollableJPanel(boolean hTracksWidth, boolean vTracksHeight, boolean autoHorizontalTrack, boolean autoVerticalTrack)
    {
        this.autoHorizontalTrack = autoHorizontalTrack;
        this.autoVerticalTrack = autoVerticalTrack;
        
        this.hTracksWidth = hTracksWidth;
        this.vTracksHeight = vTracksHeight;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() 
    {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) 
    {
        // Each scroll step is 16 pixels, whatever the orientation or content.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) 
    {
        // One tenth of the larger preferred dimension, used for both orientations: for an 800x300
        // panel a block scroll moves 80 pixels.
        return (Math.max(getPreferredSize().height, getPreferredSize().width) / 10);
    }
    
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
    	// Needs a parent, which the viewport provides. For example, a preferred width of 400 in a
    	// 600-wide parent gives true and the panel stretches; with a 300-wide parent it gives
    	// false and scrolls horizontally.
    	if(autoHorizontalTrack)
    	{
    		Container parentPanel = this.getParent();
 
    		int pWidth = parentPanel.getSize().width;
    		if(this.getPreferredSize().width < pWidth)
    			return true;
			else
				return false;
    	}
    	else
    		return hTracksWidth;
    }

    @Override
    public boolean getScrollableTracksViewportHeight()
    {
    	// Same rule as the width check, applied to height.
    	if(autoVerticalTrack)
    	{
    		Container parentPanel = this.getParent();
    		int pHeight = parentPanel.getSize().height;
    		if(this.getPreferredSize().height < pHeight)
    			return true;
    		else
    			return false;
    	}
    	else
    		return vTracksHeight;
    }
    
    /**
     * Width never tracks the viewport, so content keeps its preferred width and scrolls
     * horizontally, while height still follows the auto rule.
     */
    public static ScrollableJPanel createFixedWidth()
    {
        return new ScrollableJPanel(false, false, false, true);
    }

	public int getParentWidth() {
		return parentWidth;
	}

	public void setParentWidth(int parentWidth) {
		this.parentWidth = parentWidth;
	}

	public int getParentHeight() {
		return parentHeight;
	}

	public void setParentHeight(int parentHeight) {
		this.parentHeight = parentHeight;
	}

}
