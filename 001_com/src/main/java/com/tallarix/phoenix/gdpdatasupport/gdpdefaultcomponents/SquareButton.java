/*
 * Provides square checkbox-style images as BufferedImage fields, in unselected, selected, darker
 * and disabled variants. getInstance returns one shared object whose images are painted in code by
 * createBufferedImages, which calls setLitImage for the selected pair. getCheckboxInstance returns
 * a second shared object whose images are read instead from PNG resources next to this class.
 * newInstance returns an object with no images at all.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.editor.BluePanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * This class is used to generate small square buttons that can be thrown onto
 * a component as icons so they appear like checkboxes.
 * 
 */
public class SquareButton {

	public static final int IMAGE_SIZE = 24;
	/**
	 * Pixel size of the images: it stays IMAGE_SIZE for painted images and becomes the loaded
	 * image's width for the checkbox instance.
	 */
	public int imageSize = IMAGE_SIZE;
	public BufferedImage square, dark, lit;
	public BufferedImage litDarkImage, disabledSquare, disabledLit, litBlue;
	/**
	 * setLitImage reads litLight and litDark when it paints, which for getInstance is right after
	 * construction, so the shared images use these starting values.
	 */
	public Color litLight = BluePanel.MELNENIX_BLUE_1;
	public Color litDark = BluePanel.MELNENIX_BLUE_2;
	public Color highlightDark = BluePanel.MELNENIX_BLUE_1.brighter();
	public Color highlightLight = BluePanel.MELNENIX_BLUE_1;
	public Color selDark = new Color(33, 161, 33);
	public Color selLight = new Color(118, 196, 118);
	public Color paleBlue = BluePanel.MELNENIX_BLUE_1.brighter();
	private static SquareButton checkBox;
	private static SquareButton instance;

	protected SquareButton() {
	}

	public static SquareButton getInstance() {
            // The object is created and painted only on the first call; later calls return the
            // same object and images.
            if (instance == null) {
                instance = new SquareButton();
                instance.createBufferedImages();
            }
            return instance;
	}
        
	public static SquareButton getCheckboxInstance() {
            if (checkBox == null) {
                checkBox = new SquareButton();
                try {
                    checkBox.square = ImageIO.read(SquareButton.class.getResource("images/check-false.png"));
                    checkBox.imageSize = checkBox.square.getWidth();
                    // Only four images are loaded: dark and litBlue reuse the unchecked image, and
                    // litDarkImage reuses the checked one.
                    checkBox.dark = checkBox.square;
                    checkBox.lit = ImageIO.read(SquareButton.class.getResource("images/check-true.png"));
                    checkBox.litDarkImage = checkBox.lit;
                    checkBox.disabledSquare = ImageIO.read(SquareButton.class.getResource("images/check-false-dis.png"));
                    checkBox.disabledLit = ImageIO.read(SquareButton.class.getResource("images/check-true-dis.png"));
                    checkBox.litBlue = checkBox.square;
                } catch (Exception ex) {
                    // If a read fails, the stack trace is printed and the object is still
                    // returned, with the fields after the failed read left null.
                    ex.printStackTrace();
                }
            }
            return checkBox;
	}

	/**
	 * returns a new instance of the class without any images created
	 * 
	 * @return a new SquareButton
	 */
        public static SquareButton newInstance() {
	    return new SquareButton();
	}

	private void createBufferedImages() {
		// Images that are already present are not painted again.
		if (square == null) {
			square = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = (Graphics2D) square.getGraphics();

			g.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, IMAGE_SIZE, IMAGE_SIZE, Color.WHITE));
			// The diagonal gradient runs from the top-left corner to the bottom-right; on the
			// 24-pixel image the fill covers pixels 0 to 22 and drawRect outlines pixels 0 to 23.
			g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);


			g.setColor(new Color(0x39, 0x80, 0xf4));
			g.setStroke(new BasicStroke(1));
			g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			dark = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
			g = (Graphics2D) dark.getGraphics();
			g.setPaint(new GradientPaint(0, 0, Color.GRAY, IMAGE_SIZE, IMAGE_SIZE, Color.WHITE));
			g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			g.setColor(new Color(0x39, 0x80, 0xf4));
			g.setStroke(new BasicStroke(1));
			g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			disabledSquare = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
			g = (Graphics2D) disabledSquare.getGraphics();
			g.setPaint(new GradientPaint(0, 0, Color.LIGHT_GRAY, IMAGE_SIZE, IMAGE_SIZE, Color.WHITE));
			g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			// The disabled variants use a gray border instead of blue.
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1));
			g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			disabledLit = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
			g = (Graphics2D) disabledLit.getGraphics();
			g.setPaint(new GradientPaint(0, 0, Color.GRAY, IMAGE_SIZE, IMAGE_SIZE, Color.LIGHT_GRAY));
			g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1));
			g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

			setLitImage();



		}
	}

	private void setLitImage() {

		// The selected image uses the blue gradient, and litDarkImage below differs only in ending
		// at a darker shade of litDark.
		lit = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = (Graphics2D) lit.getGraphics();
		g.setPaint(new GradientPaint(0, 0, litLight, IMAGE_SIZE, IMAGE_SIZE, litDark));
		g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);


		g.setColor(new Color(0x39, 0x80, 0xf4));
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

		litDarkImage = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_4BYTE_ABGR);
		g = (Graphics2D) litDarkImage.getGraphics();
		g.setPaint(new GradientPaint(0, 0, litLight, IMAGE_SIZE, IMAGE_SIZE, litDark.darker()));
		g.fillRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);

		g.setColor(new Color(0x39, 0x80, 0xf4));
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, IMAGE_SIZE - 1, IMAGE_SIZE - 1);
	}
}
