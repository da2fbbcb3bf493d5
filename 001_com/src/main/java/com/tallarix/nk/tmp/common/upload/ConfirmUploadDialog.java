package com.tallarix.nk.tmp.common.upload;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The confirm upload prompt.  This is a modal dialog with options of proceeding with
 * the upload or canceling.
 * 
 */
public class ConfirmUploadDialog
	extends AppDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Only ProceedAction sets this. Cancel, Escape and closing the window all leave it false.
	 */
	private boolean proceed = false;
	
	/**
	 * Class dealing with proceed action.
	 */
	private class ProceedAction
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event) {
			// Set before hiding, because hiding the modal dialog returns control to the caller,
			// which then reads isProceed().
			proceed = true;
			ConfirmUploadDialog.this.setVisible(false);
		}
	}

	/**
	 * Class dealing with cancel action.
	 */
	private class CancelAction
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event) {
			ConfirmUploadDialog.this.setVisible(false);
		}
	}
	
	/**
	 * Class dealing with escape key.
	 */
	private class EscapeMonitor implements KeyListener
	{
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				ConfirmUploadDialog.this.setVisible(false);
			}
		}
		@Override
		public void keyReleased(KeyEvent e) {
			// No action required
		}
		@Override
		public void keyTyped(KeyEvent e) {
			// No action required
		}
	}
	
	/**
	 * Initialize after the info panel has been constructed.
	 * 
	 * @param infoPane	The info panel
	 */
	private void initWithInfo(JPanel infoPane) {
		
		JPanel content = new JPanel(new BorderLayout());
		JPanel mainPane = new JPanel(new BorderLayout());
		mainPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPane.add(infoPane, BorderLayout.CENTER);

		// Buttons.
		JPanel	buttonPane = new JPanel(new FlowLayout());
		JButton	proceedButton = new JButton(" Continue ");
		proceedButton.addActionListener(new ProceedAction());
		buttonPane.add(proceedButton);
		JButton	cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelAction());
		buttonPane.add(cancelButton);
		
		// Root panel.  Align vertically and add buttons
		content.add(mainPane, BorderLayout.CENTER);
		content.add(buttonPane, BorderLayout.SOUTH);
		setContentPane(content);
		
		// Escape hides the dialog; the continue button is the default button.
		addKeyListener(new EscapeMonitor());
		// Enter triggers Continue, as if the user had clicked it.
		getRootPane().setDefaultButton(proceedButton);
		
		// Size to fit and set layout
		pack();
		setResizable(false);
	}
	
	/**
	 * Constructor for the upload info prompt.
	 * 
	 * @param owner The component to search for the owner frame.
	 * @param file The file to be uploaded
	 */
	public ConfirmUploadDialog(Component owner, File file, String target, String destination) {
		// The dialog is modal, so showing it blocks until one of the actions hides it.
		super(JOptionPane.getFrameForComponent(owner), "Confirm upload to " + target, true);
		initWithInfo(createInfoPane(file, destination));
	}

	/**
	 * Constructor using the default owner frame.
	 * 
	 * @param file The file to be uploaded
	 */
	public ConfirmUploadDialog(File file, String target, String destination) {
		super("Confirm upload to " + target, true);
		initWithInfo(createInfoPane(file, destination));
	}
	
	/**
	 * Helper function to add a row of data to the info pane.
	 * Uses generic (first field) / (second field) format:
	 * 
	 *     (varname):  (value)
	 * 
	 * @param	panel	The panel to work on
	 * @param	varname	The variable name for this row
	 * @param	value	The value of this row
	 * @param	gbc		The grid bag constraints for this panel
	 */
	private void addRow(JPanel panel, String varname, String value, GridBagConstraints gbc) {
		// The constraints object is shared by every row, so weight and width are reset each time
		// instead of carrying over from the row before.
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		JLabel	label = new JLabel(varname);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.gridx = 0;
		panel.add(label, gbc);
		gbc.gridx++;		// move to value column
		gbc.weightx = 1.0;
		// A null value gives a label-only row, and gridy still moves on so the next row doesn't
		// overlap it.
		if (value != null) {
			JTextField dfield = new JTextField(" " + value);
			// The background is captured before setEditable(false), which may change it under the
			// look and feel, and then put back.
			Color c = dfield.getBackground();
			dfield.setEditable(false);
			dfield.setBackground(c);
			panel.add(dfield, gbc);
		}
		gbc.gridy++;

	}
	
	/**
	 * Constructs the panel that displays the request information.
	 * 
	 * @param file	The file to be uploaded.
	 * @return		The panel to be used.
	 */
	private JPanel createInfoPane(File file, String destination) {
		JPanel infoPane = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// addRow advances gridy, so rows appear in the order they are added here.
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 10, 3, 10);
		
		addRow(infoPane, "File Name:", file.getName(), gbc);
		
		// With no destination the row is left out and the later rows move up.
		if (destination != null) {
			addRow(infoPane, "Destination:", destination, gbc);
		}
	
		// A 2048-byte file is shown as "2048 (bytes)".
		addRow(infoPane, "Load Size:", Long.toString(file.length()) + " (bytes)", gbc);
		// Uses the default locale's default date and time style.
		addRow(infoPane, "Modification Date:", SimpleDateFormat.getDateTimeInstance().format(new Date(file.lastModified())), gbc);
		
		return infoPane;
	}
	
	/**
	 * Resets the proceed flag when calling setVisible(true)
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Cleared on every show, so a reused dialog starts out unconfirmed.
			proceed = false;
		}
		super.setVisible(visible);
	}
	
	/**
	 * Determines if the user chose to continue with the upload.
	 * 
	 * @return whether the continue button was pressed.
	 */
	public boolean isProceed() {
		return proceed;
	}
}
