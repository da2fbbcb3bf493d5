package de.t68.utils.keyboard.button;

import de.t68.utils.keyboard.KeyboardModifier;
import de.t68.utils.keyboard.event.ImeKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyEvent;
import de.t68.utils.keyboard.event.VirtualKeyListener;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * A JButton with an integrated JLabel. When specifying strings to the constructor, the appropriate labels will be shown
 * for the chosen modifier. It registers as a component listener to change the font size if the button is resized.
 * 
 * 
 */
public class KeyboardButton extends JButton implements ComponentListener {

	private static final long serialVersionUID = 7893269168954791966L;
	
	/**
	 * Label with the initial text of the key.
	 */
	private final JLabel keyLabel;
	/**
	 * Label displayed when the shift-key is activated.
	 */
	private final JLabel sLabel;
	/**
	 * Label displayed by default.
	 */
	private final JLabel nLabel;
	/**
	 * Label displayed when the alt+shift-key combination is activated.
	 */
	private final JLabel asLabel;
	/**
	 * Label displayed when the alt-key is activated.
	 */
	private final JLabel aLabel;

	Dimension currentDimension = null;
	protected Dimension preferredSize = null;
	
	/**
	 * Protected list of registered listeners
	 */
	protected final LinkedList<VirtualKeyListener> vkListener = new LinkedList<VirtualKeyListener>();

	/**
	 * Constructs a new KeyboardButton with the given parameters.
	 * @param fontName Name of the font which has to be loaded.
	 * @param keyFontSize The size to which the font will initially set.
	 * @param normalKey The string for the standard label.
	 * @param shiftKey The string for the label displayed in shift-key activated state.
	 * @param altKey The string for the label displayed in alt-key activated state.
	 * @param altshiftKey The string for the label displayed in alt+shift-key activated state.
	 * @param keyCode The keyCode to be passed to <code>VirtualKeyEvent</code>s.
	 * @param keyChar The keyChar to be passed aswell. Use '\uffff' in case Java does not know this key.
	 */
	public KeyboardButton(final String fontName, final int keyFontSize, final String normalKey, final String shiftKey, final String altKey, final String altshiftKey, final int keyCode, final char keyChar) {
		
		Font font = new Font(fontName, Font.PLAIN, keyFontSize);
		font = font == null ? getFont() : font;
		Font derivedFont = font.deriveFont((float) keyFontSize);
		setFont(derivedFont);
		
		sLabel = createLabel(shiftKey);
		nLabel = createLabel(normalKey);
		asLabel = createLabel(altshiftKey);
		aLabel = createLabel(altKey);
		keyLabel = createLabel(normalKey);
		
		// The button starts with the normal text. The labels only hold the texts per modifier and
		// are not added to the button here.
		setText(keyLabel.getText());
		
		addComponentListener(this);
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				for (final VirtualKeyListener l : vkListener) {
					// Per listener the order is: pressed, then released, then typed.
					l.keyPressed(new VirtualKeyEvent(KeyboardButton.this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar, KeyEvent.KEY_LOCATION_UNKNOWN));
					// Left, right and delete send only a press event.
					if (keyCode != KeyEvent.VK_LEFT && keyCode != KeyEvent.VK_RIGHT && keyCode != KeyEvent.VK_DELETE) {
						l.keyReleased(new VirtualKeyEvent(KeyboardButton.this, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, keyChar, KeyEvent.KEY_LOCATION_UNKNOWN));
					}					
					// Typed events go out only for keys with a defined char, excluding tab and
					// enter. As in AWT, a typed event carries VK_UNDEFINED as its key code.
					if (keyChar != KeyEvent.CHAR_UNDEFINED && keyCode != KeyEvent.VK_TAB && keyCode != KeyEvent.VK_ENTER) {
						l.keyTyped(new VirtualKeyEvent(KeyboardButton.this, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, keyChar));
					}
				}
			}
		});
		
		
	}
	
	/**
	 * IME variant: shows the ime mode as text and lays out the four (empty) labels in a 2x2 grid.
	 * A click sends an ImeKeyEvent with that mode instead of key events.
	 */
	public KeyboardButton(final String imeMode, final String fontName, final int keyFontSize) {

		keyLabel = createLabel("");
		sLabel = createLabel("");
		nLabel = createLabel("");
		asLabel = createLabel("");
		aLabel = createLabel("");

		add(sLabel);
		add(aLabel);
		add(nLabel);
		add(asLabel);
		
		setText(imeMode);
		setLayout(new GridLayout(2,2)); 
		
		Font font = new Font(fontName, Font.PLAIN, keyFontSize);
		font = font == null ? getFont() : font;
		Font derivedFont = font.deriveFont((float) keyFontSize);
		setFont(derivedFont);
		
		addComponentListener(this);
		
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				for (final VirtualKeyListener l : vkListener) {
					l.imeKeyActivated(new ImeKeyEvent(KeyboardButton.this, imeMode));
				}
			}
		});
	
	}
	
	public KeyboardButton(final String fontName, final String normalKey, final String shiftKey, final String altKey, final String altshiftKey, final int keyCode, final char keyChar) {
		this(fontName, 18, normalKey, shiftKey, altKey, altshiftKey, keyCode, keyChar);
	}
	
	public KeyboardButton(final String fontName, final int keyFontSize, final int keyCode, final char keyChar) {
		// A single space stands in for every modifier text.
		this(fontName, keyFontSize, " ", " ", " ", " ", keyCode, keyChar);
	}
	
	/**
	 * Adds a listener to get notified for virtual key events.
	 * 
	 * @param listener
	 *            The new listener
	 */
	public void addVirtualKeyListener(final VirtualKeyListener listener) {
		vkListener.add(listener);
	}

	/**
	 * Removes a virtual key listener.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeVirtualKeyListener(final VirtualKeyListener listener) {
		vkListener.remove(listener);
	}
	
	/**
	 * Creates a label with the button's font and a left padding.
	 */
	private JLabel createLabel(final String string) {
		final JLabel label = new JLabel(string);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setFont(getFont());
		Border lBorder = label.getBorder();
		// The empty border adds 10 px of left padding outside the label's existing border.
		label.setBorder(BorderFactory.createCompoundBorder(lBorder, BorderFactory.createEmptyBorder(0, 10, 0, 0)));
		return label;
	}
	
	/**
	 * Returns the preferred size computed by the look and feel.
	 */
	public Dimension getMinimumSize() {
		// The minimum is the look-and-feel preferred size, so the button can shrink below the
		// measured size from getPreferredSize.
		return super.getPreferredSize();
	}
	
	/**
	 * Measures the characters W, M, m and @ and initializes the preferred size accordingly.
	 * {@inheritDoc}
	 */
	public Dimension getPreferredSize() {

		// Computed once with the font current at first call, and never reset in this class, so
		// later font changes from resizing do not alter it.
		if (preferredSize == null) {
			//Initialize
			preferredSize = new Dimension();

			// The image only provides a Graphics for measuring; four times the font size leaves
			// room for the glyphs.
			int imageSize = getFont().getSize() * 4;
			BufferedImage image = null;
			//Get hold of this panel's GraphicsConfiguration
			GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
			if (graphicsConfiguration != null) {
				image = graphicsConfiguration.createCompatibleImage(imageSize, imageSize);
			}
			else {
				image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_4BYTE_ABGR); 
			}

			Graphics2D g = image.createGraphics();
			g.setFont(getFont());
			//Get the FontMetrics
			FontMetrics fm = g.getFontMetrics();

			//Now, measure some stuff.
			//Find the 'W' character.
			Rectangle2D W = fm.getStringBounds("W", g);
			//Find the 'M' character.
			Rectangle2D M = fm.getStringBounds("M", g);
			//Find the 'm' character.
			Rectangle2D m = fm.getStringBounds("m", g);
			//Find the '@' character.
			Rectangle2D at = fm.getStringBounds("@", g);
			g.dispose();

			//Determine the maximum width and height.
			double w = Math.max(Math.max(W.getWidth(),M.getWidth()), Math.max(m.getWidth(),at.getWidth()));
			double h = Math.max(Math.max(W.getHeight(),M.getHeight()), Math.max(m.getHeight(),at.getHeight()));

			//Use the largest dimension for width and height.
			double s = Math.max(w,h) * 4.0;
			Dimension pSize = super.getPreferredSize();
			
			//Set the preffered size.
			preferredSize.setSize(Math.max(s, pSize.width), Math.max(s, pSize.height));
		}
		// Returns a copy, so callers cannot alter the cached size.
		return preferredSize.getSize();
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
		//No need to change anything
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		//We don't need to know this.
	}

	@Override
	public void componentResized(ComponentEvent e) {
		//Update font
		if (currentDimension != null) {
			Dimension size = getSize();
			Font font = getFont();
			// Scales the font with the height change. Example: 18 pt at 40 px high, resized to 60
			// px, becomes 27 pt. The first resize only records the size.
			float newSize = (float)(font.getSize() * size.getHeight() / currentDimension.getHeight());
			font = font.deriveFont(newSize);
			nLabel.setFont(font);
			sLabel.setFont(font);
			nLabel.setFont(font);
			asLabel.setFont(font);
			aLabel.setFont(font);
			setFont(font);
		}
		// Recorded after every resize, so each scaling step is relative to the previous size.
		currentDimension = getSize();
		
	}

	@Override
	public void componentShown(ComponentEvent e) {
		//No need to change anything
	}
	
	/**
	 * Shows the label corresponding to the passed modifier.
	 * 
	 * @param m
	 *            The modifier as enumutation constant.
	 */
	public void setKeyboardModifier(final KeyboardModifier m) {
		// Both fonts derive from the normal label's current size, so bold and plain match after
		// resizing.
		Font plainFont = nLabel.getFont().deriveFont(Font.PLAIN);
		Font boldFont = nLabel.getFont().deriveFont(Font.BOLD);
		keyLabel.setFont(boldFont);
		
		for (JLabel label : new JLabel[]{asLabel, aLabel}) {
			if (!label.getFont().isPlain()) {
				label.setFont(plainFont);
			}
		}
		
		switch (m) {
			case normal: 
				this.setText(nLabel.getText());
				break;
			case shift: 
				// Shift toggles: pressing it while the shift text is shown returns to the normal
				// text.
				if (this.getText() != sLabel.getText()) {
					this.setText(sLabel.getText());
				}
				else {
					this.setText(nLabel.getText());
				}
				break;
			case altshift: 
				this.setText(asLabel.getText());
				break;
			case alt: 
				this.setText(aLabel.getText());
				break;
		}
	}
	
	/**
	 * Returns the alt text regardless of the current modifier.
	 */
	public String getALabel() {
		return aLabel.getText();
	}
}
