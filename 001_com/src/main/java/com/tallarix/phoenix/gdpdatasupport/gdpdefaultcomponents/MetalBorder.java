package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * A border painted with a metallic image.
 *
 */
public class MetalBorder implements Border 
{
    //Old dimensions of the frame when border images last fetched
    private int oldWidth = 0;
    /**
     * Both start at 0, so the first paint at any real size counts as a change.
     */
    private int oldHeight = 0;
    
    //Image for the top of the border
    private BufferedImage topImg;
    
    //Images for the bottom and sides of the border
    private BufferedImage botImg;
    private BufferedImage leftImg;
    private BufferedImage rightImg;
    
    //Images for top, sides & corners. Created once to allow static sharing 
    //and save memory
    private static BufferedImage topLeft;
    private static BufferedImage top;
    private static BufferedImage topRight;
    private static BufferedImage right;
    private static BufferedImage bottomRight;
    private static BufferedImage bottom;
    private static BufferedImage bottomLeft;
    private static BufferedImage left;
    
    //Constants
    private static final int TOP_WIDTH = 680;
    /**
     * TOP_WIDTH and LEFT_HEIGHT are the tile lengths along each edge. drawImage scales every tile
     * to these sizes, so they should equal the image lengths to avoid stretching.
     */
    private static final int LEFT_HEIGHT = 200;
    private static final String IMAGES_BASE = "/com/melnenix/modules/gdpdatasupport/images/";
    
    /**
     * Sets up image for the top, sides and corners.
     */
    private void createImages() 
    {
        if(topLeft == null) 
        {
            topLeft = createBufferedImage(IMAGES_BASE + "metal_top_left.png");
        }
        
        if(top == null) 
        {
            top = createBufferedImage(IMAGES_BASE + "metal_top.png");
        }
        
        if(topRight == null) 
        {
            topRight = createBufferedImage(IMAGES_BASE + "metal_top_right.png");
        }
        
        if(right == null) 
        {
            right = createBufferedImage(IMAGES_BASE + "metal_right.png");
        }

        if(bottomRight == null) 
        {
            bottomRight = createBufferedImage(IMAGES_BASE + "metal_bottom_right.png");
        }

        if(bottom == null) 
        {
            bottom = createBufferedImage(IMAGES_BASE + "metal_bottom.png");
        }
        
        if(bottomLeft == null) 
        {
            bottomLeft = createBufferedImage(IMAGES_BASE + "metal_bottom_left.png");
        }
        
        if(left == null) 
        {
            left = createBufferedImage(IMAGES_BASE + "metal_left.png");
        }
    }
    
    private BufferedImage createBufferedImage(String iconPath)
    {
                // Copied into an ABGR BufferedImage so edges can be cut with getSubimage while
                // alpha is kept.
                ImageIcon icon = new ImageIcon(getClass().getResource(iconPath));

                BufferedImage retVal = new BufferedImage(icon.getIconWidth(), 
                                                            icon.getIconHeight(), 
                                                            BufferedImage.TYPE_4BYTE_ABGR);
            
                Graphics2D g = retVal.createGraphics();
                
                g.drawImage(icon.getImage(), 0, 0, null);
                
                return retVal;
    }
    
    /**
     * Creates a new metal border.
     */
    public MetalBorder()
    {
        //Create the images if the images do not yet exist.
        if(topLeft == null) 
        {
            // Only topLeft is checked here; createImages loads any image that is still null, and
            // all borders share the result.
            createImages();
        }
    }

    //See Border
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
    {
        Graphics2D g2 = (Graphics2D) g;
        
        //Draw the top left corner
        g2.drawImage(topLeft, 0, 0, null);
        
        //Draw the top right corner
        g2.drawImage(topRight, width - 40, 0, null);
        
        //Draw the bottom left corner
        g2.drawImage(bottomLeft, 0, height - 40, null);
        
        //Draw the bottom right corner
        g2.drawImage(bottomRight, width - 40, height - 40, null);
        
        //Test to see if the border needs to be redrawn
        if(width != oldWidth) 
        {
            //Null the old images and note new dimensions
            topImg = null;
            // Top and bottom pieces depend only on the width, so a change in height keeps them.
            botImg = null;

            oldWidth = width;
        }
        
        //Test to see if the border needs to be redrawn
        if(height != oldHeight) 
        {
            //Null the old images and note new dimensions
            leftImg = null;
            rightImg = null;

            oldHeight = height;
        }
        
        //Draw the top and bottom edges between the corners
        if(width > 80) 
        {
            //We need to check if the lengths are more than the width of the
            //image and then tile it if so.
            if((width - 80) > TOP_WIDTH) 
            {
                //First deal with tiling all the whole images
                for(int i = 0; i < ((width - 80) / TOP_WIDTH); i++) 
                {
                    //Draw two tiles (one on the top and one on the bottom)
                    g2.drawImage(top, (i * TOP_WIDTH) + 40, 0, TOP_WIDTH, 40, null);
                    g2.drawImage(bottom, (i * TOP_WIDTH) + 40, height - 40, TOP_WIDTH, 40, null);
                }
                
                // Whole TOP_WIDTH tiles are drawn first, then the remainder. For width 1500 the
                // span is 1420, two tiles cover 1360, and diff 60 is drawn at x = 1400.
                int diff = (width - 80) % TOP_WIDTH;
                
                //Now do the remainder bit
                //Set up the sub-image of the top
                if(topImg == null && diff > 0) 
                {
                    // Cut from the right end of the tile, so the strip meets the right corner with
                    // the image's own right edge.
                    topImg = top.getSubimage(TOP_WIDTH - diff, 0, diff, 40);
                }

                //Now draw the top finishing at the right side of the frame
                g2.drawImage(topImg, (width - diff) - 40, 0, diff, 40, null);
                
                if(botImg == null && diff > 0) 
                {
                    //If the new image is not calc'd, get a sub-image of the bottom
                    botImg = bottom.getSubimage(TOP_WIDTH - diff, 0, diff, 40);
                }

                //Now draw the bottom finishing at the right side of the frame
                g2.drawImage(botImg, (width - diff) - 40, height - 40, diff, 40, null);
            }
            else 
            {
                //If the new image is not calc'd, get a sub-image of the top
                if(topImg == null) 
                {
                    // getSubimage fails if width - 80 exceeds the source width, so metal_top.png
                    // needs to be at least TOP_WIDTH pixels wide. The same holds for
                    // metal_bottom.png.
                    topImg = top.getSubimage(0, 0, width - 80, 40);
                }
                
                //Draw the top starting after the left corner
                g2.drawImage(topImg, 40, 0, width - 80, 40, null);
                
                //If the new image is not calc'd, get a sub-image of the bottom
                if(botImg == null) 
                {
                    botImg = bottom.getSubimage(0, 0, width - 80, 40);
                }
                
                //Draw the bottom starting after the left corner
                g2.drawImage(botImg, 40, height - 40, width - 80, 40, null);
            }
        }
        
        //Draw left and right borders between the corners
        if(height > 80) 
        {
            //We need to check if the lengths are more than the height of the
            //image and then tile it if so.
            if((height - 80) > LEFT_HEIGHT) 
            {
                //First deal with tiling all the whole images
                for(int i = 0; i < ((height - 80) / LEFT_HEIGHT); i++) 
                {
                    //Draw two tiles (one down the left and one down the right)
                    g2.drawImage(left, 0, (i * LEFT_HEIGHT) + 40, 40, LEFT_HEIGHT, null);
                    g2.drawImage(right, width - 40, (i * LEFT_HEIGHT) + 40, 40, LEFT_HEIGHT, null);
                }
                
                // Uses the same scheme vertically with LEFT_HEIGHT. For height 500 the span is
                // 420, two tiles of 200 are drawn, and diff 20 is drawn at y = 440.
                int diff = (height - 80) % LEFT_HEIGHT;
                
                //Now do the remainder bit
                //Set up the sub-image of the left
                if(leftImg == null && diff > 0) 
                {
                    // Cut from the bottom end of the tile, so the strip meets the bottom corner
                    // with the image's own bottom edge.
                    leftImg = left.getSubimage(0, LEFT_HEIGHT - diff, 40, diff);
                }

                //Now draw the left side finishing at the bottom of the component
                g2.drawImage(leftImg, 0, (height - diff) - 40, 40, diff, null);
                
                if(rightImg == null && diff > 0) 
                {
                    //If the new image is not calc'd, get a sub-image of the right
                    rightImg = right.getSubimage(0, LEFT_HEIGHT - diff, 40, diff);
                }

                //Now draw the right side finishing at the bottom of the component
                g2.drawImage(rightImg, width - 40, (height - diff) - 40, 40, diff, null);
            }
            else 
            {
                //If the new image is not calc'd, get a sub-image of the left
                if(leftImg == null) 
                {
                    // The left and right source images need to be at least LEFT_HEIGHT pixels
                    // tall, or getSubimage fails here.
                    leftImg = left.getSubimage(0, 0, 40, height - 80);
                }
                
                //Draw the left side starting below the top corner
                g2.drawImage(leftImg, 0, 40, 40, height - 80, null);
                
                //If the new image is not calc'd, get a sub-image of the right
                if(rightImg == null) 
                {
                    rightImg = right.getSubimage(0, 0, 40, height - 80);
                }
                
                //Draw the right side starting below the top corner
                g2.drawImage(rightImg, width - 40, 40, 40, height - 80, null);
            }
        }
    }

    //See Border
    @Override
    public Insets getBorderInsets(Component c)
    {
        // Insets take top, left, bottom, right, so the top and left margins are the larger ones.
        return new Insets(20, 20, 14, 14);
    }

    //See Border
    @Override
    public boolean isBorderOpaque()
    {
        // Declares that the border paints every pixel of its area, so Swing need not paint
        // underneath it.
        return true;
    }
}
