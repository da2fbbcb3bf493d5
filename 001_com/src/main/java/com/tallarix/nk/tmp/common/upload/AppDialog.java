/*
 * JDialog that centres itself over its owner each time it is shown. Constructors without an owner
 * use a shared static Frame, which is created centred on screen when the class loads and can be
 * replaced through setDefaultOwner. Those constructors read defaultOwner when they run, so a later
 * change only affects dialogs built afterwards.
 */
package com.tallarix.nk.tmp.common.upload;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

public class AppDialog
	extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static Frame defaultOwner = createDefaultFrame();
	
	public AppDialog () {
		super(defaultOwner);
	}

	public AppDialog (boolean modal) {
		super (defaultOwner, modal);
	}

	public AppDialog (String title) {
		super (defaultOwner, title);
	}

	public AppDialog (String title, boolean modal) {
		super (defaultOwner, title, modal);
	}

	public AppDialog (Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
	
	 @Override
	public void setVisible (boolean visible) {
	     if (visible) {
	    	 // visible is being turned on - place this dialog centered over it's owner
	    	 Window window = getOwner();
	    	 if (window != null) {
	    		 
	    		 Point p = null;
	    		 // getLocationOnScreen throws when the owner is not showing, so a hidden owner
	    		 // falls back to getLocation.
	    		 if (window.isVisible()) {    			
	    			 p = window.getLocationOnScreen();
	    		 } else {
	    			 p = window.getLocation();
	    		 }

	    		 // Size the dialog, for example with pack, before showing it. An owner at x=100
	    		 // that is 800 wide, with a 300-wide dialog, gives x = 100 + 250 = 350.
	    		 setLocation((int)(p.getX() + (window.getWidth() - this.getWidth()) / 2),
	      				(int)(p.getY() + (window.getHeight() - this.getHeight()) / 2));
	    	 }
	     }
	     super.setVisible( visible );
	 }
	 
	 private static Frame createDefaultFrame() {
		Frame frame = new Frame();
		frame.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((screen.width - frame.getWidth()) / 2, (screen.height - frame.getHeight()) / 2);
		return frame;
	}
	
	public static void setDefaultOwner(Frame frame) {
		// Passing null does not keep the old frame; it builds a new centred frame instead.
		if (frame != null) {
			defaultOwner = frame;
		} else {
			defaultOwner = createDefaultFrame();			
		}
	}

	public static Frame getDefaultOwner() {
		return defaultOwner;
	}
	
	/**
	 * Closes the dialog. The success flag is not used here.
	 */
	public void dispose (boolean success) {
		dispose();
	}
}
