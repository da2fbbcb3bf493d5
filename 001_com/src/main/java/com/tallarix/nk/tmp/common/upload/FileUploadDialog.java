package com.tallarix.nk.tmp.common.upload;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FileUploadDialog
	extends AppDialog
	implements IFileUploadDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * This is the thread that does the upload.
	 */
	private Thread sendThread;
	
	/**
	 * This is set to true by cancel() to indicate it was canceled.
	 */
	private boolean cancelled = false;
	
	/**
	 * Updated by the sender to update the status.
	 */
	private StatusField statusField;

	/**
	 * Updated by the sender to update the progress.
	 */
	private JLabel progressField;
	
	/**
	 * This gets the button presses if the user wants to cancel.
	 */
	private JButton cancelButton;
	
	/**
	 * The maximum progress in bytes.
	 */
	private int byteMax = 0;
	
	/**
	 * Set when the progress bar is switched to percent mode.
	 */
	private boolean progressInPercentMode = false;
	
	/**
	 * The progress bar.
	 */
	private JProgressBar progressBar;
	
	/**
	 * The sender performing the upload.
	 */
	private IFileSender sender;
	
	
	/**
	 * Override title supplied when instantiated as title on dialog.  When used
	 * what's displayed is override title + " to " +  destination (e.g., "Uploading file to Panel").
	 */
	private String titleOverride = null;
	
	/**
	 * Construct the thing to report the status from another thread.
	 */
	private class StatusField
		extends JLabel
		implements StatusListener
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void updateStatus(String text) {
			setText(text);
		}		
	}

	/**
	 * This is the action to take when cancel is pressed.
	 */
	private class CancelHandler
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ev) {
			cancel();
		}
	}
	
	/**
	 * This is the action to take when the
	 * window borders close button is hit.
	 */
	private class CloseHandler
		extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent ev) {
			cancel();
		}
	}
	

	private String statusStr;
	
	/**
	 * Constructor for the load prompt.
	 * 
	 * @param owner The component to search for the owner frame.
	 */
	public FileUploadDialog(Component owner) {
		this(owner, "Uploading File");
	}
	
	/**
	 * Constructor for the load prompt.
	 * 
	 * @param owner The component to search for the owner frame.
	 */
	public FileUploadDialog(Component owner, String title) {
		super(JOptionPane.getFrameForComponent(owner), title, true);
		titleOverride = title;
		// Make sure unexpected close from window buttons stops load.
		addWindowListener(new CloseHandler());
	}
	
	@Override
	public String sendFile(IFileSender sender) throws IOException {
		// Update the title with 'to <destination>'.
		setTitle( (titleOverride != null ? titleOverride: "Uploading file") + 
				  " to " + sender.getDestination() );

		this.sender = sender;
		// A negative length means unknown and is clamped, so -1 becomes 0. That gives a progress
		// range of 0 to 0.
		byteMax = Math.max(sender.getFileLength(), 0);	// negative: unknown size
		// Open the prompt
		getContentPane().removeAll();

		// Main panel.
		JPanel	jp = new JPanel(new GridLayout(0, 1, 10, 10));
		jp.setBorder(new EmptyBorder(20,20,20,20));
		JLabel	filenameField = new JLabel("Sending file:  " + sender.getFileName());
		filenameField.setPreferredSize(new Dimension(250, 20));
		jp.add(filenameField);
		String	byteString = Integer.toString(sender.getFileLength()) + " bytes";
		// A length of zero is also shown as "unknown".
		if (sender.getFileLength() <= 0)
			byteString = "unknown";
		JLabel	sizeField = new JLabel("Total size:  "+byteString);
		sizeField.setPreferredSize(new Dimension(250, 20));
		jp.add(sizeField);
		progressField = new JLabel("");
		progressField.setPreferredSize(new Dimension(250, 20));
		jp.add(progressField);
		progressBar = new JProgressBar(0, byteMax);
		progressBar.setPreferredSize(new Dimension(250, 20));
		progressBar.setStringPainted(true);
		jp.add(progressBar);
		statusField = new StatusField();
		statusField.setPreferredSize(new Dimension(250, 20));
		jp.add(statusField);

		// Cancel button
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelHandler());

		// Root panel.
		JPanel	buttonPanel = new JPanel();
		buttonPanel.add(cancelButton);
		JPanel content = new JPanel(new BorderLayout());
		content.add(jp, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		
		// Start the thread.
		sender.setDialog(this);
		// The thread starts before the dialog is shown, so the sender may send updates before the
		// dialog is visible. Those updates are queued on the event dispatch thread.
		sendThread = new Thread(sender);
		sendThread.start();
		
		// Display.
		setVisible(true);

		// Wait for the thread to finish.
		while (sendThread.isAlive()) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {}
		}
		// Note error if there is one, unless canceled.
		if (sender.getException() != null && !isCancelled())
			throw sender.getException();
		return sender.getReturnString();
	}
	
	@Override
	public void updatePercent(final int percent) {
		
		Runnable updateProg = new Runnable() {
			@Override
			public void run() {
				if (percent >= 0) {
					// Specifying string as null makes progress bar show value/max.  Do this
					// when leaving indeterminate mode.
					progressBar.setString(null);
					progressBar.setIndeterminate(false);

					String progress = "Percent complete:  " + percent + "%";
					progressField.setText(progress);

					// Switching the progress bar to percent mode if it isn't already.
					// If switching from display mode percent to byte display, set max to 100%
					if (!progressInPercentMode) {
						progressInPercentMode = true;
						// Lowering the maximum below the current value would clamp the bar to full
						// for a moment. For example, 5000 bytes shown with 30% arriving becomes
						// value 30 first, then max 100.
						if (100 < progressBar.getValue()) {
							progressBar.setValue(percent);
						}
						progressBar.setMaximum(100);
					}
					progressBar.setValue(percent);	
				} else {
					progressBar.setIndeterminate(true);
					progressBar.setString("please wait...");
					progressField.setText("");
				}
			}
		};
		
		// Swing components are touched only on the event dispatch thread. Calls from other threads
		// queue the update and don't wait for it.
		if ( ! SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(updateProg);
		} else {
			updateProg.run();
		}
	}

	@Override
	public void updateProgress(final int bytesSent) {

		Runnable updateProg = new Runnable() {
			@Override
			public void run() {
				if (bytesSent >= 0) {
					// Specifying string as null makes progress bar show value/max.  Do this
					// when leaving indeterminate mode.
					progressBar.setString(null);
					progressBar.setIndeterminate(false);

					String progress = "Bytes sent:  " + bytesSent;
					progressField.setText(progress);

					// Switching progress bar back to byte display if in percent mode
					// (see updatePercent() for more info).
					if (progressInPercentMode) {
						progressInPercentMode = false; 
						// Same step for the other direction: a value of 80 with byteMax 50 is set
						// to 50 before the maximum drops.
						if (byteMax < progressBar.getValue()) {
							progressBar.setValue(byteMax);
						}
						progressBar.setMaximum(byteMax);
					}				
					progressBar.setValue(bytesSent);	
				} else {
					progressBar.setString("please wait...");
					progressBar.setIndeterminate(true);
					progressField.setText("");
				}
			}
		};
		
		if ( ! SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(updateProg);
		} else {
			updateProg.run();
		}
	}

	@Override
	public String getStatus() {
		Runnable updateStatus = new Runnable() {
			@Override
			public void run() {
				statusStr = statusField.getText();
			}
		};
		if ( ! SwingUtilities.isEventDispatchThread() ) {
			try {
				// Blocks until the event dispatch thread has read the label. If that fails, the
				// previous statusStr is returned, which is null before the first read.
				SwingUtilities.invokeAndWait(updateStatus);
			} catch (Exception e) {
				// Ignore
			}
		} else {
			updateStatus.run();
		}
		return statusStr;
	}

	@Override
	public void updateStatus(final String text) {
		Runnable updateStatus = new Runnable() {
			@Override
			public void run() {
				statusField.setText(text);
			}
		};
		if ( ! SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(updateStatus);
		} else {
			updateStatus.run();
		}
	}

	@Override
	public void setCancelEnabled(final boolean enable) {
		Runnable updateCancel = new Runnable() {
			@Override
			public void run() {
		        cancelButton.setEnabled(enable);
			}
		};
		if ( ! SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(updateCancel);
		} else {
			updateCancel.run();
		}
	}

	/**
	 * Overridden to run on Swing thread
	 */
	@Override
	public void setVisible(final boolean visible) {

		final Runnable runner = new Runnable() {
			@Override
			public void run() {
				
				FileUploadDialog.super.setVisible(visible);
		
			}		
		};
		// run directly when already on the dispatch thread
		if ( SwingUtilities.isEventDispatchThread() ) {
			runner.run();
		} else {
			// otherwise, queue it on the dispatch thread.
			SwingUtilities.invokeLater(runner);
		}

	}
	
	/**
	 * Returns true if canceled.
	 */
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Cancel this upload.
	 */
	@Override
	public void cancel() {
		// A disabled Cancel button also ignores window-close requests, so the sender can make the
		// upload impossible to cancel with setCancelEnabled(false).
		if (cancelButton.isEnabled()) {
			cancelled = true;
			try {
			    // Marks the sender as cancelled, then interrupts its thread in case it is blocked.
			    sender.cancel();
			    sendThread.interrupt();
			} catch (Exception e) {
				// Ignore problems with this.
			}
		}
	}

	/**
	 * Show the modal completion prompt.
	 * @param returnStatus The return string from the sender
	 * @param rebootOption One of the REBOOT_ flags returned by sender.
	 * @return true if a reboot should (must) happen, false otherwise
	 */
	public boolean showCompletionPrompt(String returnStatus, String rebootOption) {
		
		// Determine if the 'reboot' option is set
		// rebootOption = NONE: No prompt, no reboot
		// rebootOption = PROMPT: prompt user for reboot; reboot if selected
		// rebootOption = AUTO: no prompt, but always reboot
		boolean reboot = (rebootOption != null && rebootOption.toUpperCase().startsWith(IFileSender.REBOOT_OPTION_AUTO));
		boolean rebootPrompt = (rebootOption != null && rebootOption.toUpperCase().startsWith(IFileSender.REBOOT_OPTION_PROMPT));
		
		String dialogTitle = null;
		String dialogText = null;
		int dialogType = JOptionPane.ERROR_MESSAGE;
		
		// returnStatus must not be null. An error always clears both reboot flags. An unrecognised
		// prefix still shows an error dialog with a null title and null text.
		if (returnStatus.startsWith(IFileSender.STATUS_PREFIX_ERROR)) {
			reboot = false;
			rebootPrompt = false;
			dialogTitle = "Upload failed";
			dialogText = returnStatus.substring(IFileSender.STATUS_PREFIX_ERROR.length()).trim();
			dialogType = JOptionPane.ERROR_MESSAGE;
		} else if (returnStatus.startsWith(IFileSender.STATUS_PREFIX_OK)) {
			dialogTitle = "Upload succeeded";
			dialogText = returnStatus.substring(IFileSender.STATUS_PREFIX_OK.length()).trim();
			dialogType = JOptionPane.INFORMATION_MESSAGE;
		} else if (returnStatus.startsWith(IFileSender.STATUS_PREFIX_WARN)) {
			dialogTitle = "Warning";
			dialogText = returnStatus.substring(IFileSender.STATUS_PREFIX_WARN.length()).trim();
			dialogType = JOptionPane.WARNING_MESSAGE;
		} else if (returnStatus.startsWith(IFileSender.STATUS_PREFIX_SILENT)) {
			// A silent status skips every dialog, even when the reboot option asks for a prompt.
			return reboot;
		}
		
		// Display the dialog
		if (rebootPrompt) {
			// Ask the user for a reboot

			// Give the modal dialog an appropriate owner frame
			int ans = JOptionPane.showOptionDialog(
					(isVisible() ? this : this.getOwner()),
					dialogText,
					dialogTitle, 
					JOptionPane.YES_NO_OPTION, 
					dialogType, 
					null, 
					new String[] {"Reboot Now", "Reboot Later"}, 
					0);
			// "Reboot Now" is the first option, so it maps to YES_OPTION. Closing the prompt
			// counts as no reboot.
			reboot = (ans == JOptionPane.YES_OPTION);
		} else {
			// Just say the verdict
			
			// Give the modal dialog an appropriate owner frame
			JOptionPane.showMessageDialog ((isVisible() ? this : this.getOwner()), dialogText, dialogTitle, dialogType);
		}
		
		return reboot;
	}
	
}
