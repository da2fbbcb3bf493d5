package com.tallarix.rice.p2.ui2.backend;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Creates a backup of the installation's plugins and features in install/.backup
 * Checks if the .backup is newer than the active one (under active provisioning).
 *
 */
public class P2Backup {
	
	private P2Interaction p2;
	
	/**
	 * @return The active p2 interaction in use
	 */
	public P2Interaction getP2() {
		return p2;
	}
	
	
	/**
	 * @return the install folder under the installation root
	 * @throws URISyntaxException 
	 */
	public IFileStore fetchInstallStore() throws URISyntaxException {
		URL installLocation = Platform.getInstallLocation().getURL();
		// Only spaces are escaped. A raw space in the URL string would make the URI constructor
		// throw URISyntaxException.
		IFileStore rootStore = EFS.getLocalFileSystem().getStore(new URI(installLocation.toString().replace(" ", "%20")));
		
		// The install folder
		return rootStore.getChild("install");
	}
	
	/**
	 * Returns the .backup folder for the installtion
	 * 
	 * @return ..install/.backup
	 * @throws URISyntaxException 
	 */
	public IFileStore fetchBackupStore() throws URISyntaxException {
		return fetchInstallStore().getChild(".backup");
	}

	/**
	 * Checks to see if the p2 repo at the given URI is newer than what we have currently installed
	 * If any of the components have more recent versions (that differ in more than the qualifier)
	 * then add them to the result.
	 * 
	 * @param uri - The Artifact Repository

	 * @return A set of IUs that are newer than what is currently installed, or null if there is no current installation.
	 * @throws ProvisionException
	 * @throws URISyntaxException
	 * @throws IOException 
	 */
	public Collection<IInstallableUnit> checkForDiffs(URI uri)
			throws ProvisionException, URISyntaxException, IOException {

		// Created on first use and reused afterwards, so getP2() returns null until this method
		// has run.
		if (p2 == null) {
			p2 = new P2Interaction();
		}
		
		Collection<IInstallableUnit> backupIUs = new LinkedList<IInstallableUnit>();
		
		// Fills backupIUs with the repository's units. These are then filtered in place.
		p2.loadRepository(uri, backupIUs, new NullProgressMonitor());
		
		// Only features are compared, so repository units whose ids match no installed feature
		// count as new. Duplicate ids keep the last unit seen.
		Collection<IInstallableUnit> current = p2.getCurrentInstallation(P2Interaction.IUQueryDetails.Features);
		
		// Null rather than empty, so callers can tell a missing installation from one with nothing
		// to upgrade.
		if (current == null || current.isEmpty()) {
			// Bad / Non-existent installation - ignore
			return null;
		}
		

		// Currently installed IUs by id
		Map<String,IInstallableUnit> currentMap = new HashMap<String, IInstallableUnit>();

		for (IInstallableUnit unit : current) {
			currentMap.put(unit.getId(), unit);
		}


		for (Iterator<IInstallableUnit> it = backupIUs.iterator(); it.hasNext(); ) {
			IInstallableUnit unit = it.next();

			IInstallableUnit existing = currentMap.get(unit.getId());


			// A unit is kept if it is not installed at all, or if it is newer and differs in
			// major, minor or micro. Example: installed 1.2.3.v1 and repository 1.2.3.v2 gives a
			// drop; repository 1.2.4.v1 gives a keep. If either version lacks exactly four
			// segments, any newer version is kept, e.g. 1.2 versus 1.3.
			if (existing == null || existing.getVersion().compareTo(unit.getVersion()) < 0) {
				
				boolean remove = existing != null;
				
				if (existing != null) {
					String existingVer = existing.getVersion().getOriginal();
					String backupVer = unit.getVersion().getOriginal();
	
					String[] existingSegments = existingVer.split("\\Q.\\E");// split on .
					String[] backupSegments = backupVer.split("\\Q.\\E"); // split on .
	
					if (existingSegments.length == 4 && backupSegments.length == 4) {
						for (int i = 0; i < 3; i++) {
							// Only a qualifier change is ignored; if major, minor
							// or micro differ - then do not remove
							if (!existingSegments[i].equals(backupSegments[i])) {
								remove = false;
								break;
							}
						}
					} else {
						remove = false;
					}
				}
				
				if (remove) {
					it.remove();
				}
			} else {
				// Installed version is the same or newer -- remove
				it.remove();
			}
		}
		
		return backupIUs;
	}
	
	/**
	 * Deletes the backup folder (after installing the things in it)
	 * @throws IOException 
	 * @throws CoreException 
	 * @throws URISyntaxException 
	 * 
	 */
	public void backupComplete() throws URISyntaxException, CoreException, IOException {
		IFileStore backupStore = fetchBackupStore();
		
		if (!backupStore.fetchInfo().exists()) {
			return;
		}
		
		backupStore.delete(EFS.NONE, new NullProgressMonitor());
	}
	
	/**
	 * Checks to see if there is a newer version of the backup and returns the new components if so.
	 * 
	 * @return null if there is no backup or it if it is the same or less than what is currently installed,
	 *         otherwise a set of IUs that need upgrading
	 *         
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws CoreException 
	 *     
	 */
	public Collection<IInstallableUnit> checkForBackup() throws URISyntaxException, IOException, CoreException {
		IFileStore backupStore = fetchBackupStore();
		
		if (!backupStore.fetchInfo().exists()) {
			return null;
		}
		
		Collection<IInstallableUnit> oldIUs = checkForDiffs(backupStore.toURI());
		
		// A backup with nothing newer is deleted, so it is not checked again on the next start.
		if (oldIUs == null || oldIUs.isEmpty()) {
			backupStore.delete(EFS.NONE, new NullProgressMonitor());
			
			return null;
		}
		
		return oldIUs;
	}

	/**
	 * Copies the installation's plugins and features into the .backup folder,
	 * replacing any existing backup
	 * @throws IOException 
	 * @throws URISyntaxException 
	 * @throws CoreException 
	 * 
	 */
	public void createBackup() throws URISyntaxException, IOException, CoreException {
		
		// The base installation folder
		URL installLocation = Platform.getInstallLocation().getURL();
		IFileStore rootStore = EFS.getLocalFileSystem().getStore(new URI(installLocation.toString().replace(" ", "%20")));
		IFileStore features = rootStore.getChild("features");
		IFileStore plugins = rootStore.getChild("plugins");		

		IFileStore backup = fetchBackupStore();
		// The old backup is removed first so files no longer installed do not linger in the new
		// copy.
		if (backup.fetchInfo().exists()) {
			backup.delete(EFS.NONE, new NullProgressMonitor());
		}

		backup.mkdir(EFS.NONE, new NullProgressMonitor());
		
		plugins.copy(backup.getChild("plugins"), EFS.NONE, new NullProgressMonitor());
		features.copy(backup.getChild("features"), EFS.NONE, new NullProgressMonitor());
	}

}
