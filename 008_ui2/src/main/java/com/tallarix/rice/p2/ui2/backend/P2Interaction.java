package com.tallarix.rice.p2.ui2.backend;

import com.tallarix.common.lnf.rice.util.integration.Platform;
import com.tallarix.rice.p2.repocontribs.ITempRepoService;
import com.tallarix.rice.p2.ui.sdk.ProvSDKUIActivator;
import com.tallarix.rice.p2.ui2.Activator;
import com.tallarix.rice.p2.ui2.ui.IUWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.provisional.p2.director.PlannerStatus;
import org.eclipse.equinox.internal.provisional.p2.director.RequestStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.SynchronizeOperation;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.ServiceReference;

/**
 * Class used for interacting with p2 Used to get a list of installed features,
 * load repositories, and do installations.
 * 
 */
public class P2Interaction
{
    /** Provisioning session for the agent. */
    private ProvisioningSession session;

    /** p2 Agent instance. */
    private IProvisioningAgent agent;

    /** ProfileID for a profile. */
    private String profileID;

    /**
     * URIs for all repositories that were loaded using
     * {@link #loadRepository(URI, Collection, IProgressMonitor)}. After you have loaded
     * repositories, you can use this, or
     * {@link org.eclipse.equinox.p2.repository.IRepositoryManager
     * #getKnownRepositories(int)}.
     */
    private Collection<URI> uris = new LinkedHashSet<URI>();

    /** {@link IUIProvider} for displaying UI to users. */
    private IUIProvider uiProvider;

    /** Whether the agent is the shared one, which must not be stopped here. */
    private boolean globalAgent = false;

    /** Query details types. */
    public static enum IUQueryDetails
    {
        /** Only top level install units. */
        Roots,
        /**
         * Only top level install units that are features, do not include any
         * sub-features that are included.
         */
        Features,
        /** Every install unit. Includes sub-features. */
        All,
        /** Do not query any features, only retrieve profile id. */
        None;
    }

    public P2Interaction()
    {

    }

    /**
     * This method creates a instance of this method with a given
     * {@link IUIProvider} instance.
     * 
     * @param uiProvider
     *            Instance of a {@link IUIProvider} for displaying UI
     */
    public P2Interaction(final IUIProvider uiProvider)
    {
        this.uiProvider = uiProvider;
    }

    /**
     * Used to get a reference to the agent.
     * 
     * @return The agent if successful, otherwise null
     * @throws ProvisionException
     * @throws URISyntaxException
     */
    public IProvisioningAgent getAgent() throws ProvisionException, URISyntaxException
    {
        // The shared agent is tried first; only when none is registered is a private agent created
        // from the provider, and only that private one is stopped by resetAgent. The session is
        // built once per agent, so it is rebuilt only after resetAgent clears the agent.
        if (agent == null)
        {
            agent = (IProvisioningAgent) ServiceHelper.getService(
                    ProvSDKUIActivator.getContext(), IProvisioningAgent.SERVICE_NAME);

            if (agent == null)
            {
                ServiceReference<IProvisioningAgentProvider> sr = Activator.getDefault().getBundle()
                        .getBundleContext().getServiceReference(IProvisioningAgentProvider.class);
                IProvisioningAgentProvider agentProvider = null;
                if (sr != null)
                {
                    agentProvider = Activator.getDefault().getBundle().getBundleContext()
                            .getService(sr);
                }
                else
                {
                    // No provider is registered: null is returned and the agent, session and flag
                    // are left untouched.
                    return null;
                }
                agent = agentProvider.createAgent(new URI("file:/C:/DashBoard/p2"));
            }
            else
            {
                // Marks the shared agent so resetAgent neither stops nor drops it; after a reset
                // the same agent is kept.
                globalAgent = true;
            }
            session = new ProvisioningSession(agent);
        }
        return agent;

    }

    public ProvisioningSession getSession() throws ProvisionException, URISyntaxException
    {
        // Called for its side effect of creating the session; the session is still null if no
        // agent could be obtained.
        getAgent();
        return session;
    }

    /**
     * Getter method for all the loaded repositories.
     * 
     * @return The URIs
     */
    public URI[] getRepositoryURIs()
    {
        return uris.toArray(new URI[uris.size()]);
    }

    /** Resets the {@link IProvisioningAgent}. */
    public void resetAgent()
    {
        // uris is cleared even when the agent is the shared one and kept.
        if (agent != null && !globalAgent)
        {
            agent.stop();
            agent = null;
        }

        // Clear repositories
        uris.clear();
    }

    /**
     * Get the list of installed features.
     * 
     * @param type
     *            The type of query to perform
     * @return The installable units
     */
    public Collection<IInstallableUnit> getCurrentInstallation(final IUQueryDetails type)
            throws ProvisionException, URISyntaxException
    {
        IProvisioningAgent agent = getAgent();
        IProfileRegistry reg = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
        if (reg != null)
        {
            IProfile[] profs = reg.getProfiles();
            if ((profs != null) && (profs.length != 0))
            {
                // Only the first registered profile is used, and its id is cached here as a side
                // effect of every call, including the None query.
                IProfile profile = profs[0];
                profileID = profile.getProfileId();

                switch (type)
                {
                    case None:
                    {
                        // None exists only to fill profileID; callers get null, as they do when
                        // there is no registry or no profile.
                        return null;
                    }
                    case Roots:
                    {
                        // This gets all install units.
                        final Collection<IInstallableUnit> retUnits = new LinkedList<IInstallableUnit>();

                        final Set<IInstallableUnit> allRoots = profile
                                .query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor())
                                .toUnmodifiableSet();

                        // Filter out any that are not "roots"
                        for (IInstallableUnit unit : allRoots)
                        {
                            String value = profile.getInstallableUnitProperty(unit,
                                    "org.eclipse.equinox.p2.type.root");
                            // A unit counts as a root only when the profile stores the property as
                            // exactly "true"; a missing value excludes it.
                            if ("true".equals(value))
                            {
                                retUnits.add(unit);
                            }
                        }

                        return retUnits;
                    }
                    case Features:
                    {
                        return profile.query(QueryUtil.createIUGroupQuery(),
                                new NullProgressMonitor()).toUnmodifiableSet();
                    }
                    // Any other value is treated as All.
                    default:
                    case All:
                    {
                        return profile.query(QueryUtil.createIUAnyQuery(),
                                new NullProgressMonitor()).toUnmodifiableSet();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load an IUs from a remote repository. To configure the behavior of a
     * repository, you can use
     * {@link IRepositoryManager#setRepositoryProperty(URI, String, String)} to
     * set properties for the repository.
     * 
     * @param repoURI
     *            The repository to load, or <code>null</code> to use the
     *            temporary repository service
     * @param addTo
     *            The collection to add the loaded install units to. If this is
     *            <code>null</code> then a new collection is created and
     *            returned.
     * @return All the install units contained in the repository, added to
     *         <code>addTo</code>
     * @throws IOException
     * @throws URISyntaxException
     * @throws ProvisionException
     */
    public Collection<IInstallableUnit> loadRepository(final URI repoURI,
            Collection<IInstallableUnit> addTo, IProgressMonitor monitor) throws URISyntaxException,
            ProvisionException, IOException
    {
        // Make sure monitor is valid
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        // Make sure our addTo is valid
        if (addTo == null)
        {
            addTo = new LinkedHashSet<IInstallableUnit>();
        }

        IProvisioningAgent agent = getAgent();

        URI uri = null;

        // A null URI means the temporary repository service picks the repository; if that service
        // is not registered, null is returned and addTo is not touched.
        if (repoURI == null)
        {
            ServiceReference<ITempRepoService> tempRepoRef = Activator.getDefault().getBundle()
                    .getBundleContext().getServiceReference(ITempRepoService.class);
            if (tempRepoRef == null)
                return null;
            ITempRepoService tempRepoService = Activator.getDefault().getBundle().getBundleContext()
                    .getService(tempRepoRef);
            uri = tempRepoService.updateRepo(true);
        }
        else
        {
            uri = repoURI;
        }

        // The URI is recorded before loading, so it stays in getRepositoryURIs even if the load
        // below throws. The set keeps insertion order and ignores repeats.
        uris.add(uri);

        IMetadataRepositoryManager metaManager = (IMetadataRepositoryManager) agent
                .getService(IMetadataRepositoryManager.SERVICE_NAME);
        IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
                .getService(IArtifactRepositoryManager.SERVICE_NAME);
        // Only repositories the manager did not already know get the temporary nickname, and
        // cleanUpTempRepos later removes every repository carrying it, including a caller-supplied
        // URI added here for the first time.
        if (!metaManager.contains(uri))
        {
            metaManager.addRepository(uri);
            artifactManager.addRepository(uri);
            metaManager.setRepositoryProperty(uri, IRepository.PROP_NICKNAME,
                    "Temporary Repository");
            artifactManager.setRepositoryProperty(uri, IRepository.PROP_NICKNAME,
                    "Temporary Repository");
        }

        IMetadataRepository metadataRepo = metaManager.loadRepository(uri, monitor);
        // Only group units are added, so the result holds features and not their plug-ins.
        addTo.addAll(metadataRepo.query(QueryUtil.createIUGroupQuery(), new NullProgressMonitor())
                .toUnmodifiableSet());
        return addTo;
    }

    /**
     * Check to see if a software offering has been blocked. If yes, return a
     * message to display to the end user.
     * 
     * @param iu
     *            The install unit to check
     * @return <code>null</code> if this unit has not been blocked. Return a
     *         string that can be presented to the end user if offering has been
     *         blocked.
     */
    public String checkBlackList(final IInstallableUnit iu)
    {
        if (iu == null)
        {
            return null;
        }

        // The check applies only on macOS with Java 7 or newer and only to ids containing the
        // matched substring; everything else returns null.
        if (Platform.isOSX() && Platform.isJava7OrHigher() && iu.getId().contains("softmetal"))
        {
            String original = iu.getVersion().getOriginal();
            if (original.startsWith("1.0.") || original.startsWith("1.1.")
                    || original.startsWith("1.2.0") || original.startsWith("1.2.1")
                    || original.startsWith("1.2.2") || original.startsWith("1.2.3"))
            {
                return "DashBoard for Mac OS X requires BlackStorm Plug-in version 1.2.3 or newer";
            }
        }

        return null;
    }

    /**
     * Find conflicts between two collections of install units.
     * 
     * @param toInstall
     *            The install units that are being installed
     * @param toUninstall
     *            The install units that are being uninstalled
     * @param currentInstallation
     *            The current installation
     * @param monitor
     *            The progress monitor
     */
    public void findConflictsToUninstall(final Collection<IInstallableUnit> toInstall,
            Collection<IInstallableUnit> toUninstall,
            final Collection<IInstallableUnit> currentInstallation, IProgressMonitor monitor)
            throws ProvisionException, URISyntaxException
    {
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        // Each pass spends 50 units on resolving and hands the other 50 to the next pass, so
        // deeper passes report ever smaller shares of the same 100.
        monitor.beginTask("Searching for conflicts", 100);

        // Build up collection of what the final installation will look like
        Collection<IInstallableUnit> finalConfiguration = new LinkedList<IInstallableUnit>();
        finalConfiguration.addAll(currentInstallation);

        // Remove units we plan to uninstall
        finalConfiguration.removeAll(toUninstall);

        // Add units we plan to install
        finalConfiguration.addAll(toInstall);

        URI[] uris = getRepositoryURIs();
        // Synchronize resolves the profile to exactly this set, so anything installed but left out
        // of it is treated as removed.
        SynchronizeOperation installOp = new SynchronizeOperation(getSession(),
                finalConfiguration);
        // Resolution sees only the repositories loaded through loadRepository.
        installOp.getProvisioningContext().setArtifactRepositories(uris);
        installOp.getProvisioningContext().setMetadataRepositories(uris);

        installOp.setProfileId(getProfileID());

        IStatus status = installOp.resolveModal(new SubProgressMonitor(monitor, 50));
        boolean repeat = false;

        if (status.getSeverity() == IStatus.ERROR)
        {
            // At most one conflict is taken from each planner status per pass. toUninstall is the
            // output: it is changed in place and the method recurses until a pass adds nothing
            // new.
            for (IStatus s : status.getChildren())
            {
                if (s instanceof PlannerStatus)
                {
                    RequestStatus reqStatus = ((PlannerStatus) s).getRequestStatus();

                    // Take the first conflict not being installed; the rest are found on the next pass
                    for (IInstallableUnit unit : reqStatus.getConflictsWithInstalledRoots())
                    {
                        // Units being installed are never proposed for removal.
                        if (toInstall.contains(unit) == false)
                        {
                            repeat = true;
                            toUninstall.add(unit);
                            break;
                        }
                    }
                }
            }
        }

        if (repeat)
        {
            findConflictsToUninstall(toInstall, toUninstall, currentInstallation,
                    new SubProgressMonitor(monitor, 50));
        }
        else
        {
            monitor.worked(50);
            monitor.done();
        }

    }

    /**
     * Install a collection of install units.
     * 
     * @param wraps
     *            The install units to install
     * @param monitor
     *            The progress monitor
     * @return <code>True</code> if successful
     */
    public boolean installIUs(final IUWrapper[] wraps, IProgressMonitor monitor)
            throws ProvisionException, URISyntaxException
    {
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        monitor.beginTask("Installing/Updating Software", 100);

        try
        {
            List<IInstallableUnit> toUninstall = new LinkedList<IInstallableUnit>();
            List<IInstallableUnit> toInstall = new LinkedList<IInstallableUnit>();
            // Only wrappers marked for install take part; when one replaces an installed unit,
            // that unit is uninstalled first.
            for (IUWrapper wrap : wraps)
            {
                if (wrap.isInstallIU())
                {
                    toInstall.add(wrap.getUnit());
                    if (wrap.getCurrentUnit() != null)
                    {
                        toUninstall.add(wrap.getCurrentUnit());
                    }
                }
            }

            Collection<IInstallableUnit> oldList = new LinkedList<IInstallableUnit>();
            // The base for conflict search is the installed features minus the units being
            // replaced.
            oldList.addAll(getCurrentInstallation(IUQueryDetails.Features));

            oldList.removeAll(toUninstall);

            Collection<IInstallableUnit> conflicts = new LinkedList<IInstallableUnit>();

            // Progress budget: 30 for conflict search, 30 for uninstall and 30 for install, 90 of
            // the 100 begun above.
            findConflictsToUninstall(toInstall, conflicts, oldList,
                    new SubProgressMonitor(monitor, 30));

            if (conflicts.size() > 0)
            {
                final IUWrapper[][] wrappers = new IUWrapper[conflicts.size()][];
                int counter = 0;
                for (IInstallableUnit unit : conflicts)
                {
                    // Each conflict gets its own one-element row, carrying its block message or
                    // null.
                    wrappers[counter] = new IUWrapper[] { new IUWrapper(unit, checkBlackList(unit)) };
                    counter++;
                }

                // uiProvider must be set at this point; the same holds for every result
                // notification below.
                if (uiProvider.confirmReplacement(wrappers) == false)
                {
                    // Cancelled
                    monitor.done();
                    return false;
                }
                else
                {
                    // Replacement confirmed, remove the conflicting items
                    toUninstall.addAll(conflicts);
                }
            }

            // Uninstall items
            if (toUninstall.size() > 0)
            {
                // Uninstall runs as its own committed operation before install, so a later install
                // failure leaves these units removed.
                UninstallOperation uninstallOp = new UninstallOperation(getSession(), toUninstall);
                uninstallOp.setProfileId(getProfileID());
                IStatus status = uninstallOp.resolveModal(new SubProgressMonitor(monitor, 15));
                if (status.getSeverity() == IStatus.ERROR)
                {
                    uiProvider.notifyInstallComplete(false, status);
                    return false;
                }

                // The job runs on the calling thread, not scheduled.
                status = uninstallOp.getProvisioningJob(null).run(
                        new SubProgressMonitor(monitor, 15));
                if (status.getSeverity() == IStatus.ERROR)
                {
                    uiProvider.notifyInstallComplete(false, status);
                    return false;
                }
            }
            else
            {
                // Keeps the uninstall share of progress when there is nothing to remove.
                monitor.worked(30);
            }

            // Install items
            if (toInstall.size() > 0)
            {
                URI[] uris = getRepositoryURIs();
                InstallOperation installOp = new InstallOperation(getSession(), toInstall);
                // Lets resolution also use repositories that the loaded ones refer to.
                installOp.getProvisioningContext().setProperty(
                        "org.eclipse.equinox.p2.director.followRepositoryReferences", "true");
                installOp.getProvisioningContext().setArtifactRepositories(uris);
                installOp.getProvisioningContext().setMetadataRepositories(uris);

                installOp.setProfileId(getProfileID());

                IStatus status = installOp.resolveModal(new SubProgressMonitor(monitor, 15));

                if (status.getSeverity() == IStatus.ERROR)
                {
                    uiProvider.notifyInstallComplete(false, status);
                    return false;
                }
                status = installOp.getProvisioningJob(null).run(
                        new SubProgressMonitor(monitor, 15));
                if (status.getSeverity() == IStatus.ERROR)
                {
                    uiProvider.notifyInstallComplete(false, status);
                    return false;
                }
            }

            // Temporary repositories are removed only on full success; every failure return above
            // leaves them registered.
            cleanUpTempRepos();

            uiProvider
                    .notifyInstallComplete(
                            true,
                            new Status(
                                    IStatus.OK,
                                    Activator.PLUGIN_ID,
                                    "You need to restart DashBoard for your changes to take effect.\nWould you like to restart now?"));
            return true;
        }
        finally
        {
            // Also closes the monitor on each early return and on exceptions; the extra done after
            // a cancel is harmless.
            monitor.done();
        }
    }

    public void cleanUpTempRepos() throws ProvisionException, URISyntaxException
    {
        IProvisioningAgent agent = getAgent();
        // With no metadata manager nothing is removed; the artifact manager is assumed present
        // whenever the metadata one is.
        IMetadataRepositoryManager metaManager = (IMetadataRepositoryManager) agent
                .getService(IMetadataRepositoryManager.SERVICE_NAME);

        if (metaManager != null)
        {
            IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) agent
                    .getService(IArtifactRepositoryManager.SERVICE_NAME);

            URI[] allRepos = metaManager
                    .getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
            if (allRepos != null)
            {
                for (URI uri : allRepos)
                {
                    String nickname = metaManager.getRepositoryProperty(uri,
                            IRepository.PROP_NICKNAME);
                    // Matching is by nickname alone, the one loadRepository sets on repositories
                    // it adds itself.
                    if ("Temporary Repository".equals(nickname))
                    {
                        metaManager.removeRepository(uri);
                        artifactManager.removeRepository(uri);
                    }
                }
            }
        }
    }

    public void setUiProvider(final IUIProvider uiProvider)
    {
        this.uiProvider = uiProvider;
    }

    public String getProfileID() throws ProvisionException, URISyntaxException
    {
        // The id is filled lazily by a None query and stays null when there is no profile registry
        // or no profile.
        if (profileID == null)
        {
            getCurrentInstallation(IUQueryDetails.None);
        }

        return profileID;
    }
}
