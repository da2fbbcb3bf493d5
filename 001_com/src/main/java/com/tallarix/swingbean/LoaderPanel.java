/*
 * Lays a translucent panel over a target component while it loads. initForPanel drops any earlier
 * target and listens to the new one for moves, resizes and becoming visible. It adds this panel to
 * the window's layered pane over the target's area and returns a new token. showLoadProgress and
 * showLoadLabel change the message and show or hide the bar. loadComplete, given the current
 * token, removes the overlay again.
 */
package com.tallarix.swingbean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A translucent panel laid over a loading component in its window's layered
 * pane, showing a message and, while busy, an indeterminate progress bar.
 * Call its methods on the event dispatch thread.
 */
public class LoaderPanel extends JPanel implements ILoaderPanel {

	private static final long serialVersionUID = 5211374019716234981L;

	/**
	 * An alpha of 170 of 255 covers the target at about two thirds, so it stays faintly visible.
	 */
	private static final Color SHADE = new Color(255, 255, 255, 170);

	private final JLabel label = new JLabel();

	private final JProgressBar progressBar = new JProgressBar();

	/**
	 * A panel with a registered mouse listener becomes the target of mouse events over its area,
	 * so components below it receive none.
	 */
	private final MouseAdapter mouseBlocker = new MouseAdapter() {
	};

	private final KeyAdapter keyBlocker = new KeyAdapter() {
	};

	private final ComponentAdapter boundsFollower = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			updateBounds();
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			updateBounds();
		}
	};

	/**
	 * Attaches once a target that had no window when initForPanel ran becomes shown; attach
	 * returns early if this panel is already attached.
	 */
	private final HierarchyListener showingListener = new HierarchyListener() {
		public void hierarchyChanged(HierarchyEvent e) {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && target != null && target.isShowing())
				attach();
		}
	};

	private JComponent target;

	private JLayeredPane layeredPane;

	/**
	 * Each initForPanel makes a new token, so a loadComplete carrying an earlier load's token is
	 * ignored.
	 */
	private Object validation;

	public LoaderPanel() {
		super(new GridBagLayout());
		setOpaque(false);
		progressBar.setIndeterminate(true);
		add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		add(progressBar, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
	}

	public Object initForPanel(JComponent panel, boolean blockInput) {
		// Detaching first removes the overlay and listeners of a previous target before this panel
		// is reused.
		detach();
		target = panel;
		validation = new Object();
		// Removing the blockers first keeps them from being registered twice over repeated calls.
		removeMouseListener(mouseBlocker);
		removeMouseMotionListener(mouseBlocker);
		removeKeyListener(keyBlocker);
		if (blockInput) {
			addMouseListener(mouseBlocker);
			addMouseMotionListener(mouseBlocker);
			addKeyListener(keyBlocker);
		}
		// The panel is focusable only when blocking, so attach then takes focus and key events
		// stop reaching the target.
		setFocusable(blockInput);
		target.addComponentListener(boundsFollower);
		target.addHierarchyListener(showingListener);
		attach();
		return validation;
	}

	public void showLoadProgress(String message) {
		label.setText(message);
		progressBar.setVisible(true);
		revalidate();
		repaint();
	}

	public void showLoadLabel(String message) {
		label.setText(message);
		progressBar.setVisible(false);
		revalidate();
		repaint();
	}

	public void loadComplete(Object validation) {
		// Tokens are compared by identity, so a null or stale token changes nothing.
		if (validation == null || validation != this.validation)
			return;
		this.validation = null;
		detach();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The panel is not opaque, so this fill is its only background; the label and bar are
		// painted over it afterwards.
		g.setColor(SHADE);
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}

	private void attach() {
		if (target == null || layeredPane != null)
			return;
		JRootPane rootPane = SwingUtilities.getRootPane(target);
		if (rootPane == null)
			return; // not in a window yet, the showing listener attaches later
		layeredPane = rootPane.getLayeredPane();
		// The modal layer lies above the default layer, so the overlay covers the target.
		layeredPane.add(this, JLayeredPane.MODAL_LAYER);
		updateBounds();
		if (isFocusable())
			requestFocusInWindow();
	}

	private void detach() {
		if (target != null) {
			target.removeComponentListener(boundsFollower);
			target.removeHierarchyListener(showingListener);
		}
		if (layeredPane != null) {
			// The bounds are read before removal so the area the overlay covered is repainted.
			Rectangle r = getBounds();
			layeredPane.remove(this);
			layeredPane.repaint(r);
			layeredPane = null;
		}
		target = null;
	}

	private void updateBounds() {
		if (layeredPane == null || target == null)
			return;
		// The target's bounds are in its parent's coordinates; converting them to the layered
		// pane's places the overlay exactly over the target.
		setBounds(SwingUtilities.convertRectangle(target.getParent(), target.getBounds(), layeredPane));
		revalidate();
		repaint();
	}
}
