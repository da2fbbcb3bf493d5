/*
 * Plugin activator that, on start, launches a daemon thread which polls every 500 ms until the
 * workbench is running and finished starting, then uses P2Backup to gather newer installable units
 * from the .backup folder and from each other entry in the install folder. If anything newer was
 * found, it shows a RestoreDialog on the UI thread. For install-folder finds it relabels the
 * buttons and wires "Remove" to delete the backup and those entries. The restoreThread field is
 * shared by start, the worker and stop: stop clears it, and the worker compares it to itself to
 * quit early.
 */
package com.tallarix.rice.p2.ui2;

import com.tallarix.rice.p2.ui2.backend.P2Backup;
import com.tallarix.rice.p2.ui2.ui.RestoreDialog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Main plugin activator.
 * On start it waits for the workbench and offers to install pending components
 * found in the install folder.
 *
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.tallarix.rice.p2.ui2";

	
	private static Activator plugin;
	
	/**
	 * Identity token for the worker: the loop and the check after it compare it to the current
	 * thread, so clearing it in stop ends the wait.
	 */
	private Thread restoreThread = null;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		restoreThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Polls twice a second until the workbench exists and has finished starting,
					// or until stop clears the field.
					while (restoreThread == Thread.currentThread() && (!PlatformUI.isWorkbenchRunning() ||
							PlatformUI.getWorkbench() == null || (PlatformUI.getWorkbench().isStarting())) ) {
						Thread.sleep(500);
					}
					
					// Re-checks after the loop, since the loop may have ended because stop ran
					// rather than because the workbench came up.
					if (restoreThread != Thread.currentThread() || !PlatformUI.isWorkbenchRunning() ||
							PlatformUI.getWorkbench() == null || PlatformUI.getWorkbench().isStarting()) {
						return;
					}
					
					final P2Backup backup = new P2Backup();
					// Null when there is no .backup folder; checkForBackup also deletes a backup
					// that holds nothing newer and returns null for it.
					final Collection<IInstallableUnit> backupUnits = backup.checkForBackup();
					final Collection<IInstallableUnit> otherUnits = new HashSet<IInstallableUnit>();
					final Collection<IFileStore> otherStores = new LinkedList<IFileStore>();
					final IFileStore installStore = backup.fetchInstallStore();
					
					if (installStore.fetchInfo().exists()) {
						
						for (IFileStore childStore : installStore.childStores(EFS.NONE, new NullProgressMonitor())) {
							// Skips .backup, which checkForBackup has already handled.
							if (childStore != null && !".backup".equals(childStore.getName())) {
								try {
									URI uri = childStore.toURI();
									// Plain files are read as zipped repositories
									if (!childStore.fetchInfo().isDirectory()) {
										// For example, file:/x/install/a.zip becomes
										// jar:file:/x/install/a.zip!/ so p2 loads the archive's
										// contents.
										uri = new URI("jar:" + uri.toString() + "!/");
									}
									Collection<IInstallableUnit> addToIUs = backup.checkForDiffs(uri);
									
									// An entry is queued for later deletion only when it yields at
									// least one newer unit. A failure on one entry is printed and
									// the rest are still checked.
									if (addToIUs != null && !addToIUs.isEmpty()) {
										otherUnits.addAll(addToIUs);
										otherStores.add(childStore);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					
					// Backup units are merged in only when the install folder gave something, so
					// the dialog shows one combined list.
					if (!otherUnits.isEmpty() && backupUnits != null) {
						otherUnits.addAll(backupUnits);
					}
					
					if ((backupUnits == null || backupUnits.isEmpty()) && (otherUnits == null || otherUnits.isEmpty())) {
						return;
					}
					
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							// The runnable runs later on the UI thread and may find the display
							// already disposed, in which case no dialog is shown.
							if (Display.getCurrent().isDisposed()) {
								return;
							}
							final RestoreDialog rd = new RestoreDialog();
							
							// The backup-only case keeps the dialog's default labels and message.
							if (otherUnits == null || otherUnits.isEmpty()) {
								rd.showDialog(backupUnits.toArray(new IInstallableUnit[backupUnits.size()]), backup.getP2());
							} else {
								rd.setDoNeverEvent(new Runnable() {
									
									@Override
									public void run() {
										try {
											// Failures are swallowed so each install-folder entry
											// is still deleted and the dialog still closes.
											backup.backupComplete();
										} catch (Exception e1) {}
										
										for (IFileStore store : otherStores) {
											try {
												store.delete(EFS.NONE, new NullProgressMonitor());
											} catch (Exception e1) {}
										}
										rd.doCancel();
									}
								});
								rd.setInstallButtonName("Install");
								rd.setNeverButtonName("Remove");
								rd.setCancelButtonName("Ask Later");
								rd.setMessage("<html>DashBoard has detected components awaiting installation.<br/>Please select the components you would like to install.</html>");
								rd.showDialog(otherUnits.toArray(new IInstallableUnit[otherUnits.size()]), backup.getP2());
							}
						}
					});
					
				} catch (InterruptedException e) {
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}, "Check for backup");
		
		// Daemon, so the waiting thread cannot keep the JVM alive on shutdown.
		restoreThread.setDaemon(true);
		
		restoreThread.start();
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		
		// The worker sees this at its next check and returns without showing anything.
		restoreThread = null;
		
		super.stop(context);
	}
	
	public static Activator getDefault() {
		return plugin;
	}

	
}
