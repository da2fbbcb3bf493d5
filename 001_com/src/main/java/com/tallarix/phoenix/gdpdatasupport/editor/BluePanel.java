/*
 * Paints a panel's whole area with a vertical gradient, from the look-and-feel's active-tab color
 * at the top to a darker shade of it at the bottom.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.common.lnf.UIConsts;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class BluePanel extends JPanel {

	public static final Color MELNENIX_BLUE_1 = UIConsts.tabActiveColor;
	public static final Color MELNENIX_BLUE_2 = UIConsts.tabActiveColor.darker();
	public static final Color FOREGROUND	=	UIConsts.getLightTextColor();
	
	@Override
	protected void paintComponent(Graphics g) { 
		Graphics2D g2 = (Graphics2D) g; 
		// Both x coordinates are 0, so the color changes only with height; the end point is the
		// current height, so the gradient stretches whenever the panel is resized.
		g2.setPaint(new GradientPaint(0, 0, MELNENIX_BLUE_1, 0, getHeight(), MELNENIX_BLUE_2)); 
		g2.fillRect(0, 0, getWidth(), getHeight()); 
	} 
	
}
