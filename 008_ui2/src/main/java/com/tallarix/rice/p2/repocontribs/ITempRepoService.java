package com.tallarix.rice.p2.repocontribs;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * An OSGi service giving a temporary local p2 repository that gathers the
 * repositories contributed to DashBoard, so that the installer can offer
 * everything known at once.
 *
 */
public interface ITempRepoService {

	/**
	 * Brings the temporary repository up to date with the contributed
	 * repositories and gives its location.
	 *
	 * @param refresh true to gather the contributed repositories again, false
	 *            to keep what was gathered before
	 * @return the location of the temporary repository
	 * @throws IOException if the repository cannot be written
	 * @throws URISyntaxException if a contributed location is not a valid URI
	 * @throws ProvisionException if a contributed repository cannot be loaded
	 */
	URI updateRepo(boolean refresh) throws IOException, URISyntaxException, ProvisionException;
}
