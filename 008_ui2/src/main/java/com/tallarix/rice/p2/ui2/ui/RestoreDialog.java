/*
 * Shows a modal Swing dialog that offers to restore installable units, wrapping an InstallerPanel
 * with a message label and three buttons. showDialog must run before any button handler, because
 * it creates the dialog, installer panel and progress monitor that the handlers use. It can be
 * called from an SWT thread: it reads the active shell bounds there, then calls itself again on
 * the Swing event dispatch thread to build the window. Restore runs the P2 install in a
 * SwingWorker and marks the backup complete on success. "Never" either runs a supplied Runnable or
 * marks the backup complete and cancels.
 */
package com.tallarix.rice.p2.ui2.ui;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.rice.p2.ui2.Activator;
import com.tallarix.rice.p2.ui2.backend.P2Backup;
import com.tallarix.rice.p2.ui2.backend.P2Interaction;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RestoreDialog {
	private JDialog dialog;
	private InstallerPanel installer;

	private JButton cancel;
	private JButton noRestore;
	private JButton finish;
	private SwingProgressMonitor monitor;
	
	//Strings (setters provided)
	private String message = "<html>Missing components from a previous installation of DashBoard have been detected." +
			"<br/>Please select the components you would like to restore.</html>";
	private String installButtonName = "Restore";
	private String neverButtonName ="Do Not Ask Again";
	private String cancelButtonName = "Ask Later";
	private Runnable doNeverEvent;
	
	/**
	 * One listener serves all three buttons and tells them apart by source identity. Exceptions
	 * are only printed, so a failing "never" action returns before doCancel and leaves the dialog
	 * visible.
	 */
	protected ActionListener buttonListener = new ActionListener(){
		
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == cancel){
				doCancel();
			}else if(e.getSource() == noRestore){
				try {
					doNeverRestore();
				} catch (ProvisionException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (CoreException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}else if(e.getSource() == finish){
				try {
					doRestore();
				} catch (ProvisionException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
			}
		}

	};
	
	/**
	 * Hides the dialog even when temp-repo cleanup throws, because both exceptions are caught
	 * first. Assumes showDialog has already set installer and dialog.
	 */
	public void doCancel() {
		try {
			installer.getP2().cleanUpTempRepos();
		} catch (ProvisionException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		dialog.setVisible(false);
	}
	
	public void doNeverRestore() throws URISyntaxException, CoreException, IOException{
		// A custom event replaces both the backup marking and doCancel, so the dialog is not
		// hidden here in that case.
		if(doNeverEvent != null){
			doNeverEvent.run();
		}else{
			P2Backup backup = new P2Backup();
			backup.backupComplete();
			doCancel();
		}
	}
	
	public void doRestore() throws ProvisionException, URISyntaxException{
		final IUWrapper[] wraps = installer.getSelectedIUs();
		// A null or empty selection makes the click do nothing.
		if(wraps != null && wraps.length > 0){
			// On the event dispatch thread the install runs in the background so the dialog and
			// monitor can keep repainting. Off that thread it runs inline, its boolean result is
			// not used, and backupComplete is not called.
			if(SwingUtilities.isEventDispatchThread()){
				SwingWorker<?,?> sw = new SwingWorker<Object, Object>(){

					@Override
					protected Object doInBackground() throws Exception {
						if(doRestore(wraps)){
							P2Backup backup = new P2Backup();
							backup.backupComplete();
						}
						return null;
					}
					
					@Override
					protected void done() {
						super.done();
						// By the time done() runs the task has finished, so get() returns at once;
						// it rethrows a background failure as ExecutionException, whose cause is
						// reported to the panel as an ERROR status.
						try {
							get();
						} catch (InterruptedException e) {
							// done: get() does not wait
						} catch (ExecutionException e) {
							e.getCause().printStackTrace();
							installer.notifyInstallComplete(false, new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getCause().getMessage(), e.getCause()));
						}
					}
					
				};
				sw.execute();
			}else{
				doRestore(wraps);
			}
		}
	}
	
	/**
	 * Overridable hook whose boolean result decides whether the backup is marked complete.
	 */
	protected boolean doRestore(IUWrapper[] wraps) throws ProvisionException, URISyntaxException{
		return installer.getP2().installIUs(wraps, monitor);
	}
	

	/**
	 * Button captions are read from the name fields here, so setters called after showDialog do
	 * not change the buttons already shown.
	 */
	protected void addButtons(Container container) {
		//Initializes
		cancel = new JButton(cancelButtonName);
		noRestore = new JButton(neverButtonName);
		finish = new JButton(installButtonName);

		//Add Listeners
		cancel.addActionListener(buttonListener);
		noRestore.addActionListener(buttonListener);
		finish.addActionListener(buttonListener);

		// A one-row GridLayout with 0 columns gives all buttons equal width.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
		buttonPanel.add(cancel);
		buttonPanel.add(noRestore);
		buttonPanel.add(finish);

		JPanel buttonHolder = new JPanel();
		UIUtils.formatInsetJPanel(buttonHolder);
		buttonHolder.setLayout(new GridBagLayout());
		// The empty panel has weightx 1 and the button panel 0, so all extra width goes to the
		// filler and the buttons sit at the right.
		buttonHolder.add(new JPanel(),new GridBagConstraints(0,0,1,1,1.d,1.d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		buttonHolder.add(buttonPanel,new GridBagConstraints(1,0,1,1,0.d,1.d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		
		container.add(buttonHolder, BorderLayout.SOUTH);
	}

	public void showDialog(IInstallableUnit[] units, P2Interaction p2){
		this.showDialog(units, p2, null);
	}
	public void showDialog(final IInstallableUnit[] units, final P2Interaction p2,  Rectangle windowBounds) {
		// Only with no bounds given and a current SWT display is the active shell's position used;
		// the method returns silently if the plugin is inactive or the display is disposed.
		if(windowBounds == null && Display.getCurrent() != null){
			if(Activator.getDefault() == null){
				return;
			}else if(Display.getCurrent().isDisposed()){
				return;
			}
			Shell shell = Display.getCurrent().getActiveShell();
			if(shell != null){
				org.eclipse.swt.graphics.Rectangle rect = shell.getBounds();
				windowBounds = new Rectangle(rect.x, rect.y, rect.width, rect.height);
			}
		}
		// The bounds found so far are passed to the re-entered call on the Swing thread.
		if(! SwingUtilities.isEventDispatchThread()){
			final Rectangle finWindowBounds = windowBounds;
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					showDialog(units, p2, finWindowBounds);
				}
			});
			return;
		}
		dialog = new JDialog();
		dialog.setTitle("Restore Software");
		try{
			Image img = ImageIO.read(this.getClass().getResource("16x16-1.gif"));
			dialog.setIconImage(img);
		}catch(IOException e){
			// the icon is optional
		}

		dialog.getContentPane().setLayout(new BorderLayout());
		installer = new InstallerPanel(units,p2);
		installer.setDialog(dialog);
		// A new monitor is created for each showing and sends progress to this installer panel.
		monitor = new SwingProgressMonitor(installer);
	
		UIUtils.formatBottomJPanel(dialog.getContentPane());
		if(dialog.getContentPane() instanceof JComponent){
			// The 5-pixel bottom gap separates the panel from the button row.
			installer.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		
		JLabel label = new JLabel(message);
		label.setForeground(installer.getForeground());
	
		dialog.getContentPane().add(label,BorderLayout.NORTH);
		dialog.getContentPane().add(installer, BorderLayout.CENTER);
		addButtons(dialog.getContentPane());
		dialog.pack();
		if(windowBounds != null){
			// Centres the dialog on the window bounds. For example, x=100, width=800 and a dialog
			// 400 wide give 100+(800-400)/2 = 300.
			dialog.setLocation(windowBounds.x+(windowBounds.width - dialog.getWidth())/2,windowBounds.y+(windowBounds.height - dialog.getHeight())/2);
		}
		dialog.setModal(true);
		// Because the dialog is modal, this call blocks until the dialog is hidden.
		dialog.setVisible(true);
	}

	/**
	 * Takes effect only when showDialog next builds the label.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public void setInstallButtonName(String installButtonName) {
		this.installButtonName = installButtonName;
	}

	public void setNeverButtonName(String neverButtonName) {
		this.neverButtonName = neverButtonName;
	}

	public void setCancelButtonName(String cancelButtonName) {
		this.cancelButtonName = cancelButtonName;
	}

	public void setDoNeverEvent(Runnable doNeverEvent) {
		this.doNeverEvent = doNeverEvent;
	}
}
