/*
 * Builds and shows a modal Swing dialog that hosts an InstallerPanel above Cancel and Install
 * buttons, and starts or abandons an install from it. showDialog runs only on the Swing event
 * thread: from any other thread it works out the parent bounds, then calls itself again through
 * invokeLater. The dialog, installer and monitor fields are set there, so doCancel and doFinish
 * rely on showDialog having run first. Install goes from the button listener to doFinish(), which
 * gets the panel's selection, may ask about downgrades, then calls the p2 install from a
 * SwingWorker and reports failures back to the panel.
 */
package com.tallarix.rice.p2.ui2.ui;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.rice.p2.ui2.Activator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerDialog {

	private static Logger log = LoggerFactory.getLogger(InstallerDialog.class);
	
	private JDialog dialog;
	private JButton cancel;
	private JButton finish;
	private InstallerPanel installer;
	private SwingProgressMonitor monitor;

	/**
	 * Picks the action by comparing the event source with the cancel and finish fields that
	 * addButtons sets; exceptions from doFinish are only printed here.
	 */
	protected ActionListener buttonListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancel) {
				doCancel();
			} else if (e.getSource() == finish) {
				try {
					doFinish();
				} catch (ProvisionException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
			}
		}

	};

	/**
	 * Null bounds lets showDialog take them from the active SWT shell when called on an SWT
	 * display thread.
	 */
	public void showDialog(ConnectionSettings cs) {
		showDialog(cs, null);
	}

	/**
	 * The finally block hides the dialog even if the temp repository cleanup throws, so Cancel
	 * always closes the window.
	 */
	protected void doCancel() {
		try {
			installer.getP2().cleanUpTempRepos();
		} catch (ProvisionException e1) {
			log.info(e1.getMessage());
			log.debug("Exception cleaning up temp repos", e1);
		} catch (URISyntaxException e1) {
			log.info(e1.getMessage());
			log.debug("Exception cleaning up temp repos", e1);
		} finally {
			dialog.setVisible(false);
		}
	}
	
	/**
	 * Runs the install on the calling thread, using the monitor created in showDialog.
	 */
	protected void doFinish(final IUWrapper[] wraps)
			throws ProvisionException, URISyntaxException {

		installer.getP2().installIUs(wraps, monitor);
	}
	
	/**
	 * A null or empty selection returns without any prompt or install.
	 */
	protected void doFinish() throws ProvisionException, URISyntaxException {
		final IUWrapper[] wraps = installer.getSelectedIUs();

		// Handle empty and null
		if (wraps == null || wraps.length <= 0)
			return;

		// Might be on a different thread. If so, kick off now
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event thread the install runs right here, with no downgrade prompt.
			doFinish(wraps);
		} else {

			// Show last downgrade warning
			boolean downgradeWarning = false;
			// One downgrading wrapper is enough to show the warning, so the loop stops at the
			// first.
			for (IUWrapper iuw : wraps) {
				if (iuw.isDowngrade()) {
					downgradeWarning = true;
					break;
				}
			}
			if (downgradeWarning) {
				int result = JOptionPane
						.showConfirmDialog(
								installer,
								"You are about to downgrade one or more of your plug-ins.\nThis may cause DashBoard to stop functioning.\nWould you like to continue?",
								"Downgrade Warning",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);
				
				// Cancel and closing the prompt both give a result other than OK_OPTION, so both
				// abort the install.
				if (result != JOptionPane.OK_OPTION) {
					return;
				}
			}

			// On the event dispatch thread, so run the install in the background
			SwingWorker<?, ?> sw = new SwingWorker<Object, Object>() {

				@Override
				protected Object doInBackground() throws Exception {
					doFinish(wraps);
					return null;
				}
				
				// done runs on the event thread after doInBackground ends; get() rethrows any
				// background failure wrapped in an ExecutionException, and success reports nothing
				// here.
				protected void done() {
					super.done();
					try {
						get();
					} catch (InterruptedException e) {
						// done: get() does not wait
					} catch (ExecutionException e) {
						log.error("Exception installing software", e.getCause());
						installer.notifyInstallComplete(false, new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getCause().getMessage(), e.getCause()));
					}
				}

			};

			// execute returns at once, so the modal dialog stays responsive during the install.
			sw.execute();

		}
	}

	protected void addButtons(Container container) {
		cancel = new JButton("Cancel");
		finish = new JButton("Install");
		cancel.addActionListener(buttonListener);
		finish.addActionListener(buttonListener);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
		buttonPanel.add(cancel);
		buttonPanel.add(finish);

		JPanel buttonHolder = new JPanel();
		UIUtils.formatInsetJPanel(buttonHolder);
		buttonHolder.setLayout(new GridBagLayout());

		// This empty panel has weight 1.0 and takes all spare width, while the button panel has
		// weight 0.0, which pushes the buttons to the right edge.
		buttonHolder.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		buttonHolder
				.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		container.add(buttonHolder, BorderLayout.SOUTH);
	}

	protected void showDialog(final ConnectionSettings cs,
			Rectangle windowBounds) {
		if (windowBounds == null) {
			// Display.getCurrent() is non-null only on an SWT display thread, and the SWT
			// rectangle is copied into an AWT one.
			if (Display.getCurrent() != null) {
				Shell shell = Display.getCurrent().getActiveShell();
				org.eclipse.swt.graphics.Rectangle rect = shell.getBounds();
				windowBounds = new Rectangle(rect.x, rect.y, rect.width,
						rect.height);
			}
		}

		// All swing apps must run on the swing thread, so redirect
		// to it with the smallest amount of work possible.
		if (!SwingUtilities.isEventDispatchThread()) {
			// The bounds are worked out before the thread hop; the final copy lets the Runnable
			// capture them.
			final Rectangle finWindowBounds = windowBounds;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showDialog(cs, finWindowBounds);
				}
			});
			return;
		}

		// Create the dialog
		dialog = new JDialog();
		dialog.setTitle("Install Software");
		try {
			Image img = ImageIO.read(this.getClass().getResource(
					"16x16-1.gif"));
			dialog.setIconImage(img);
		} catch (IOException e) {
			// Just no icon
		}

		// Add the installer as the inside piece of the dialog.
		dialog.getContentPane().setLayout(new BorderLayout());
		// Each call builds a new panel and monitor, replacing the ones held in the fields.
		installer = new InstallerPanel(cs);
		installer.setDialog(dialog);
		monitor = new SwingProgressMonitor(installer);
		UIUtils.formatBottomJPanel(dialog.getContentPane());
		if (dialog.getContentPane() instanceof JComponent) {
			installer.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			((JComponent) dialog.getContentPane()).setBorder(BorderFactory
					.createEmptyBorder(5, 5, 5, 5));
		}
		dialog.getContentPane().add(installer, BorderLayout.CENTER);
		addButtons(dialog.getContentPane());

		// Put dialog in center of the parent
		dialog.pack();
		// Centers over the parent; e.g. x=100, width=800 and dialog width 400 gives
		// x=100+(800-400)/2=300.
		if (windowBounds != null) {
			dialog.setLocation(windowBounds.x
					+ (windowBounds.width - dialog.getWidth()) / 2,
					windowBounds.y
							+ (windowBounds.height - dialog.getHeight()) / 2);
		}
		// As a modal dialog, setVisible blocks the event thread's caller until the dialog is
		// hidden, for example by doCancel.
		dialog.setModal(true);
		dialog.setVisible(true);
	}

}
