package com.tallarix.camera.panasonic.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * A factory that provides camera frames so that they may be restored across workbench sessions.
 *
 */
public class CameraFrameFactory implements ICSTreeObjectFactory, IElementFactory {
    public static final String ID = "com.tallarix.camera.panasonic.rice.tree.CameraFrameFactory";
    
    private static CameraFrameFactory single;

    /**
     * @return the singleton instance of the CameraFrameFactory
     */
    public static CameraFrameFactory getDefault() {
        if (single == null)
            single = new CameraFrameFactory();
        return single;
    }

    /**
     * {@inheritDoc}
     */
    public TreeObject getTreeObject(ConnectionSettings cs) {
        // its easier, because you can just keep adding cameras to the frame.
        CameraFrameTreeObject cf = CameraFrameTreeObject.getDefault();
        cf.addCamera(cs);
        return cf;
    }

    /**
     * {@inheritDoc}
     */
    public IAdaptable createElement(IMemento memento) {
        TreeObject retObject = null;
        IMemento server = memento.getChild("server");
        if (server != null)
            CameraFrameTreeObject.getDefault().restoreServerState(server);
        /* get each camera block */
        for (IMemento mem : memento.getChildren("camera")) {
            ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable();
            csp.restoreState(mem.getChild("connectionSettings"));
            retObject = getTreeObject(csp.getConnectionSettings());
        }
        return retObject;
    }
}
