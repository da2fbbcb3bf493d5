package com.tallarix.camera.rice.tree;

import com.tallarix.camera.device.CameraDevice;
import com.tallarix.camera.device.CameraFrame;
import com.tallarix.camera.device.CameraServerDevice;
import com.tallarix.camera.rice.Activator;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.rice.tree.DefaultFrameWrapper;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * TreeObject wrapper for a CameraFrame
 */
public class CameraFrameTreeObject extends DefaultFrameWrapper
        implements
        IImageDescriptorProvider,
        IPersistableElement,
        IRemovableTreeObject,
        IRemovableTreeObjectContanier
{

    private static CameraFrameTreeObject single;

    private CameraFrame cf = (CameraFrame)getFrame();

    /**
     * Get the default instance of this class
     * 
     * @return the shared instance
     */
    public static CameraFrameTreeObject getDefault()
    {
        if (single == null)
            single = new CameraFrameTreeObject();

        return single;
    }

    /**
     * Construct an instance.
     */
    public CameraFrameTreeObject()
    {
        super(new CameraFrame(), false);
    }

    /**
     * Return the active camera frame
     * 
     * @return the camera frame
     */
    public CameraFrame getCameraFrame()
    {
        return cf;
    }

    @Override
    public String getDisplayName()
    {
        return cf.getName();
    }

    public ImageDescriptor getImageDescriptor(int size)
    {
        return Activator.imageDescriptorFromPlugin("com.tallarix.camera.rice", "icons/acidcam_16.png");
    }

    /**
     * Plug the camera into the camera frame
     * 
     * @param cs
     */
    public void addCamera(ConnectionSettings cs)
    {
        String slot = cs.getSetting("slot");
        // Default slot:
        if (slot == null)
            slot = "1";

        DeviceTable dt = cf.getDevices();

        int slotNum = Integer.parseInt(slot);
        while (true)
        {
            CameraDevice d = (CameraDevice)dt.get(slotNum);
            // It's a new camera, add it
            if (d == null)
            {
                // Save the "slot" persistently, so we can restore it later.
                cs.setPersistentSetting("slot", Integer.toString(slotNum));
                new CameraDevice(slotNum, cf, cs);
                break;
            }
            // It's the same node id as something we already have in the
            // database somewhere, just break
            else if (d.getPrimaryIdentifier().equals(cs.getSetting("node-id")))
                break;
            else
                // Increment the slot number until we find an available slot
                slotNum++;
        }

    }

    public void restoreServerState(IMemento memento)
    {
        IMemento[] params = memento.getChildren("param");
        Map<String, Object> restored = new LinkedHashMap<String, Object>();
        for (IMemento m : params)
            switch (m.getString("type"))
            {
                case "STRING":
                    restored.put(m.getString("oid"), m.getString("value"));
                    break;
                case "INTEGER":
                    restored.put(m.getString("oid"), m.getInteger("value"));
                    break;
                case "FLOAT":
                    restored.put(m.getString("oid"), m.getFloat("value"));
                    break;
            }

        // Push out just the server:
        Device d = cf.getDevices().get(0);
        if (d instanceof CameraServerDevice)
        {
            try
            {
                ((CameraServerDevice)d).restorePersistentValues(restored);
            }
            catch (ParameterEncodingException e)
            {
                // don't restore anything.
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the state of this tree object.
     */
    public void saveState(IMemento memento)
    {
        // Saved are the server values and the connection settings of all added
        // devices
        if (cf == null || cf.getDevices() == null)
            return;

        DeviceTable dt = cf.getDevices();
        for (Device dev : dt)
            if (dev instanceof CameraServerDevice)
            {
                try
                {
                    // Save all persistent values into a map
                    Map<String, Object> toSave = ((CameraServerDevice)dev).savePersistentValues();
                    IMemento server = memento.createChild("server");

                    for (Map.Entry<String, Object> entry : toSave.entrySet())
                    {
                        IMemento param = server.createChild("param");
                        param.putString("oid", entry.getKey());
                        Object value = entry.getValue();
                        if (value instanceof String)
                        {
                            param.putString("type", "STRING");
                            param.putString("value", value.toString());
                        }
                        else if (value instanceof Float)
                        {
                            param.putString("type", "FLOAT");
                            param.putFloat("value", (Float)value);
                        }
                        else if (value instanceof Number)
                        {
                            param.putString("type", "INTEGER");
                            param.putInteger("value", ((Number)value).intValue());
                        }
                    }
                }
                catch (ParameterEncodingException e)
                {
                    // don't save anything
                }
            }
            else if (dev instanceof CameraDevice)
            {
                ConnectionSettings cs = ((CameraDevice)dev).getConnectionSettings();
                if (cs != null)
                {
                    ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(cs);
                    csp.saveState(memento.createChild("camera").createChild("connectionSettings"));
                }
            }

    }

    /**
     * Gets the factory id used to create replacements for this object when
     * restoring state.
     */
    public String getFactoryId()
    {
        return CameraFrameFactory.ID;
    }

    /**
     * Closes this tree object, closing all devices of the frame.
     */
    public void close()
    {
        cf.closeAllDevices();
        fireClosed(this);
    }

    @Override
    public boolean isRemoveEnabled()
    {
        return true;
    }

    @Override
    public String getCategory()
    {
        return "Camera";
    }

    @Override
    public TreeObject[] getRemoveableTreeObjects()
    {
        return TreeObjectUtils.getRemoveableTreeObjects(this);
    }

}
