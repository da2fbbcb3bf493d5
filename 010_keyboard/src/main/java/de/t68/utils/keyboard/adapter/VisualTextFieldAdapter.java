/*
 * Shows a snapshot image of a chosen component in a second popup above the virtual keyboard, so
 * that component stays visible while typing. showVirtualKeyboard paints the component into a new
 * image, shows the keyboard popup, places the image popup above it and then moves the keyboard
 * below the image. A document listener repaints the snapshot while the image popup is visible, and
 * hiding the keyboard popup also hides the image popup.
 */
package de.t68.utils.keyboard.adapter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class VisualTextFieldAdapter extends JTextFieldAdapter {

	protected JComponent visualComponent;
	protected BufferedImage remote;
	protected JPanel imagePanel = new JPanel() {
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize() {
			// Needs remote to be set; showVirtualKeyboard creates it before the panel is first
			// added and packed.
			return new Dimension(remote.getWidth(), remote.getHeight());
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (remote != null) {
				g.drawImage(remote, 0, 0, imagePanel);

			}
		}
	};
	protected JPopupMenu visualPopup;

	public VisualTextFieldAdapter(JTextField original, JComponent visualComponent) {
		this(original, visualComponent, 18);
	}

	public VisualTextFieldAdapter(JTextField original, JComponent visualComponent, int keyFontSize) {
		super(original, keyFontSize);
		this.visualComponent = visualComponent;

		original.getDocument().addDocumentListener(new DocumentAdapter() {

			@Override
			protected void textChanged(DocumentEvent e) {
				if (visualPopup != null && visualPopup.isVisible() && !(remote == null)) {
					VisualTextFieldAdapter.this.visualComponent.paint(remote.getGraphics());
					visualPopup.repaint();
				}
			}
		});
	}

	@Override
	public void showVirtualKeyboard() {
		// A new snapshot is taken on each call, sized to the component's current size.
		remote = new BufferedImage(visualComponent.getWidth(), visualComponent.getHeight(), BufferedImage.TYPE_INT_RGB);
		visualComponent.paint(remote.getGraphics());

		// Show keyboard
		if (popup == null) {
			super.showVirtualKeyboard();
			// Registered only when the keyboard popup is first created, so one listener hides the
			// image popup.
			popup.addPopupMenuListener(new PopupMenuListener() {

				@Override public void popupMenuCanceled(PopupMenuEvent e) { }
				@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					visualPopup.setVisible(false);
				}
				@Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
			});
		}
		else {
			keyboardTextField.setText(original.getText());
			popup.setVisible(true);
		}

		Rectangle rootBounds = visualComponent.getRootPane().getBounds();
		Point loc = visualComponent.getRootPane().getLocationOnScreen();
		// Centers the keyboard two thirds down the root pane; with root height 900 and popup
		// height 200, y is loc.y + 600 - 100 = loc.y + 500.
		int y = loc.y + (int)(rootBounds.getHeight()/3.0 * 2.0 - popup.getHeight() / 2);
		int x = loc.x + (int)(rootBounds.getWidth() / 2.0 - popup.getWidth() / 2);

		if (visualPopup == null) {
			visualPopup = new JPopupMenu();

			visualPopup.add(imagePanel);
			visualPopup.pack();

		}
		// Centers the image over the keyboard, 20 pixels above it.
		int px = x + popup.getWidth() / 2 - imagePanel.getPreferredSize().width / 2;
		int py = y - imagePanel.getPreferredSize().height - 20;
		visualPopup.setLocation(px, py);
		visualPopup.setVisible(true);
		// Keeps the image from starting above the root pane's top edge.
		py = Math.max(py, loc.y);

		//Again cause this could cause shifting
		visualPopup.setLocation(px, py + 20);

		// Uses the image's real screen position so the keyboard sits at least 20 pixels below its
		// bottom edge.
		y = (int) Math.max(y, visualPopup.getLocationOnScreen().getY() + remote.getHeight() + 20.0);

		//Make sure the popup is under the virtual image.
		popup.setLocation(x, y);
	}
}
