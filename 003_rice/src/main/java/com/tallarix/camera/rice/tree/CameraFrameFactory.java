/*
 * Builds camera tree objects from connection settings, either directly or by restoring them from a
 * saved memento. Every camera is added to the one shared CameraFrameTreeObject, so each call hands
 * back that same instance. Restoring applies saved server state first, then adds each saved camera
 * in turn.
 */
package com.tallarix.camera.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Implementation of the Camera Frame factory interface
 */
public class CameraFrameFactory implements ICSTreeObjectFactory, IElementFactory
{
    public static final String ID = "com.tallarix.camera.rice.tree.CameraFrameFactory";

    private static CameraFrameFactory single;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static CameraFrameFactory getDefault()
    {
        if (single == null)
            single = new CameraFrameFactory();

        return single;
    }

    @Override
    public TreeObject getTreeObject(ConnectionSettings cs)
    {
        CameraFrameTreeObject cf = CameraFrameTreeObject.getDefault();
        cf.addCamera(cs);
        return cf;
    }

    @Override
    public IAdaptable createElement(IMemento memento)
    {
        TreeObject retObject = null;

        IMemento server = memento.getChild("server");
        if (server != null)
            CameraFrameTreeObject.getDefault().restoreServerState(server);

        for (IMemento child : memento.getChildren("camera"))
        {
            ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
            csp.restoreState(child.getChild("connectionSettings"));
            // Each pass returns the same shared object, so only the last assignment matters. With
            // no "camera" children, null is returned.
            retObject = getTreeObject(csp.getConnectionSettings());
        }

        return retObject;
    }
}
