package com.tallarix.rice.p2.ui2.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.View;

/**
 * The IUCellRenderer class is a reusable default list/table cell renderer that
 * contains all the necessary components to render information about an IU.
 *
 */
public class IUCellRenderer extends JPanel implements TableCellRenderer, ListCellRenderer, Serializable {
	/**
	 * The serial UID for this class.
	 */
	private static final long serialVersionUID = -354216996108361637L;

	/**
	 * The image label to display an image.
	 */
	private JLabel imageLabel;

	/**
	 * The label to display the title.
	 */
	private JLabel titleLabel;

	/**
	 * The label to display the version.
	 */
	private JLabel versionLabel;

	/**
	 * The label to display the ID.
	 */
	private JLabel idLabel;

	/**
	 * The description label to display the description.
	 */
	private JLabel descLabel;

	/**
	 * The default icon to use if one is not provided.
	 */
	private ImageIcon defaultIcon;

	/**
	 * The maximum width that this component should be.
	 */
	private int maxWidth = -1;

	/**
	 * Creates a new instance of the IUCellRenderer class.
	 *
	 * @param maxWidth The maximum width for the component.
	 */
	public IUCellRenderer(int maxWidth) {
		this();

		this.maxWidth = maxWidth;
	}

	/**
	 * Creates a new instance of the IUCellRenderer class.
	 */
	public IUCellRenderer() {
		try {
			// A read failure is ignored and leaves defaultIcon null, so IUs without their own icon
			// then show no image.
			defaultIcon = new ImageIcon(ImageIO.read(getClass().getResource("software_64.png")));
		} catch (IOException e) {
		}

		// set the background to be opaque
		this.setOpaque(true);

		// create the components
		imageLabel = new JLabel(defaultIcon);
		// The sample texts are overwritten by initForIU on every render. Fonts are 15, 10 and 8
		// points for title, version and ID.
		titleLabel = new JLabel("New Component");
		titleLabel.setFont(titleLabel.getFont().deriveFont(15f));
		versionLabel = new JLabel("1.0.0");
		versionLabel.setFont(versionLabel.getFont().deriveFont(10f));
		idLabel = new JLabel("com.example.new.component.id");
		idLabel.setFont(idLabel.getFont().deriveFont(8f));
		descLabel = new JLabel();
		descLabel.setText("This is a description of a new component.");

		this.setLayout(new GridBagLayout());
		// The image spans all four rows of column 0. Only the description row has vertical weight,
		// so any extra height goes to it.
		this.add(imageLabel, new GridBagConstraints(0, 0, 1, 4, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(titleLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(idLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(versionLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.add(descLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Initializes this component for the given IU.
	 *
	 * @param iuw The IU wrapper for whose file the data should be shown.
	 */
	public void initForIU(IUWrapper iuw) {
		if (iuw.getIcon() == null) {
			imageLabel.setIcon(defaultIcon);
		} else {
			imageLabel.setIcon(iuw.getIcon());
		}

		titleLabel.setText(iuw.getUnit().getProperty("org.eclipse.equinox.p2.name"));
		versionLabel.setText(iuw.getUnit().getVersion().toString());
		idLabel.setText(iuw.getUnit().getId());

		if (iuw.getBlackListMessage() != null) {
			// A blacklist message replaces the description, with '<' escaped so that it shows as
			// text inside the HTML. The description is inserted unchanged.
			descLabel.setText("<html><p style=\"padding: 0px; margin: 0px;\"><strong>" + iuw.getBlackListMessage().replace("<", "&lt;") + "</strong></p></html>");
		} else {
			descLabel.setText("<html><p style=\"padding: 0px; margin: 0px;\">" + iuw.getUnit().getProperty("org.eclipse.equinox.p2.description") + "</p></html>");
		}
	}

	/**
	 * Gets the preferred height of this page if it is painted the given width
	 *
	 * @param width The current width of the component.
	 * @return The desired height.
	 */
	public int getPreferredHeight(int width) {
		// take the image width away from this one
		width -= imageLabel.getPreferredSize().width;

		// Setting the HTML view to the remaining width with zero height makes it report the height
		// of the wrapped text. For example, a width of 400 with a 64-pixel icon leaves 336 for
		// wrapping.
		View view = (View)descLabel.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
		if(view != null)
			view.setSize(width, 0);
		float h = view.getPreferredSpan(View.Y_AXIS);

		// The result is the larger of the icon height and the four stacked text rows, with the
		// text span rounded up.
		return Math.max(
				imageLabel.getPreferredSize().height,
				(int) Math.ceil(h) + titleLabel.getPreferredSize().height + versionLabel.getPreferredSize().height
					+ idLabel.getPreferredSize().height);
	}

	/**
	 * Sets the selection state and color for this component.
	 *
	 * @param isSelected The selected state.
	 * @param foreground The foreground color of this component.
	 * @param background The background color of this component.
	 * @param selForeground The foreground color when selected.
	 * @param selBackground The background color when selected.
	 */
	public void setSelected(boolean isSelected, Color foreground, Color background, Color selForeground, Color selBackground) {
		if (isSelected) {
			setBackground(selBackground);
			setForeground(selForeground);
		} else {
			setBackground(background);
			setForeground(foreground);
		}

		// Each label is given the panel's foreground explicitly, because labels keep their own
		// color otherwise.
		titleLabel.setForeground(getForeground());
		versionLabel.setForeground(getForeground());
		idLabel.setForeground(getForeground());
		descLabel.setForeground(getForeground());
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof IUWrapper) {
			IUWrapper iuw = (IUWrapper)value;
			initForIU(iuw);

			Color fg  = table.getForeground();
			Color bg  = table.getBackground();
			Color sfg = table.getSelectionForeground();
			Color sbg = table.getSelectionBackground();

			// if blacklisted install it would be red
			if (iuw.isBlackListed()) {
				fg  = Color.black;
				bg  = Color.decode("#FFBBBB");
				sfg = Color.white;
				sbg = Color.red;
			} else if (iuw.isInstallIU()) {
				// if the current version is > this version, it is a downgrade
				if ((iuw.getCurrentUnit() != null) && (iuw.getCurrentUnit().getVersion().compareTo(iuw.getUnit().getVersion()) > 0)) {
					fg  = Color.black;
					bg  = Color.decode("#FFFFBB");
					sfg = Color.black;
					sbg = Color.yellow;
				} else {
					// otherwise it can be highlighted green
					fg  = Color.black;
					bg  = Color.decode("#BBFFBB");
					sfg = Color.black;
					sbg = Color.green;
				}
			}

			setSelected(isSelected, fg, bg, sfg, sbg);

			// A maxWidth of zero or less means the column width is used. The row height is set
			// only when it differs, because each change makes the table lay out and repaint again.
			int widthToUse = maxWidth <= 0 ? table.getColumnModel().getColumn(column).getWidth() : maxWidth;
			int myHeight = getPreferredHeight(widthToUse);
			if (myHeight != table.getRowHeight(row)) {
				table.setRowHeight(row, myHeight);
			}
		}

		// The same panel is returned for every cell. A value that is not an IUWrapper gets the
		// panel exactly as the previous cell left it.
		return this;
	}

	/* (non-Javadoc)
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		IUWrapper iuw = (IUWrapper)value;
		initForIU(iuw);

		setSelected(isSelected, list.getForeground(), list.getBackground(), list.getSelectionForeground(), list.getSelectionBackground());

		// For lists the preferred size is set directly, with the list width used when maxWidth is
		// zero or less.
		int widthToUse = maxWidth <= 0 ? list.getWidth() : maxWidth;
		setPreferredSize(new Dimension(widthToUse, getPreferredHeight(widthToUse)));

		return this;
	}
}
