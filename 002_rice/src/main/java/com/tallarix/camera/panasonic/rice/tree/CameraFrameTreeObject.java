package com.tallarix.camera.panasonic.rice.tree;

import com.tallarix.camera.panasonic.device.PanasonicCameraDevice;
import com.tallarix.camera.panasonic.device.PanasonicCameraFrame;
import com.tallarix.camera.panasonic.device.PanasonicCameraServerDevice;
import com.tallarix.camera.panasonic.rice.Activator;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * A tree object representing a camera frame
 */
public class CameraFrameTreeObject extends StatusTreeParent implements IImageDescriptorProvider, IPersistableElement,
        IRemovableTreeObject, IRemovableTreeObjectContanier {
    
    /**
     * Lazily created by getDefault(). The constructor is public, so other instances can exist
     * beside this one.
     */
    private static CameraFrameTreeObject single;
    private PanasonicCameraFrame cf = new PanasonicCameraFrame();
    
    /**
     * Gets the singleton instance of this object
     * 
     * @return the singleton instance of this object
     */
    public static CameraFrameTreeObject getDefault() {
        if (single == null) {
            single = new CameraFrameTreeObject();
        }
        return single;
    }
    
    /**
     * Constructs a new frame tree object
     */
    public CameraFrameTreeObject() {
        super(true);
    }

    /**
     * Gets the panasonic camera frame object
     * 
     * @return the panasonic camera frame presenting this tree object
     */
    public PanasonicCameraFrame getCameraFrame() {
        return cf;
    }
    
    /**
     * Add a camera to the parent based on the passed-in connection settings
     * 
     * @param cs to use when adding a camera to this frame.
     */
    public void addCamera(ConnectionSettings cs) {
        String slot = cs.getSetting("slot");
        if (slot == null)
            slot = "1";
        
        DeviceTable dt = cf.getDevices();
        // A non-numeric "slot" setting throws NumberFormatException here, before anything is
        // added.
        int slotNum = Integer.parseInt(slot);
        PanasonicCameraDevice d;
        /* walk the device table from the requested slot while the slots are occupied */
        while ((d = (PanasonicCameraDevice) dt.get(slotNum)) != null) {
            /* if the existing device at that slot number already has the same node-id, it's the same device.  we've already added the camera... */
            if (d.getPrimaryIdentifier().equals(cs.getSetting("node-id")))
                return;
            
            /* otherwise, take the next slot. */
            slotNum++;
        }
        /* now we have the next available slot, add the camera to the frame at that slot... */
        cs.setPersistentSetting("slot", Integer.toString(slotNum));
        PanasonicCameraDevice cd = new PanasonicCameraDevice(slotNum, cf, cs);
        addChild(new CameraDeviceWrapper(this, cd));
    }

    @Override
    public String getDisplayName() {
        return cf.getName();
    }
    
    @Override
    public ImageDescriptor getImageDescriptor(int size) {
        return Activator.imageDescriptorFromPlugin("com.tallarix.camera.panasonic.rice", "icons/camcorder_16.png");
    }

    /**
     * Restores the state of the entire frame.
     * 
     * @param memento to use when restoring the frame's state
     */
    public void restoreServerState(IMemento memento) {
        IMemento[] params = memento.getChildren("param");
        /* add all the parameter values to the new map... */
        Map<String, Object> restored = new LinkedHashMap<String, Object>();
        for (IMemento entry : params) {
            Object value;
            String type = entry.getString("type");
            String oid = entry.getString("oid");
            switch (type) {
            case "INTEGER":
                value = entry.getInteger("value");
                break;
            case "FLOAT":
                value = entry.getFloat("value");
                break;
            case "STRING":
                value = entry.getString("value");
                break;
            default:
                // Entries with an unrecognised type are skipped rather than restored with a
                // guessed type.
                continue;
            }
            restored.put(oid, value);
        }
        /* Restore the values through the server device in slot 0. */
        Device d = cf.getDevices().get(0);
        // Nothing is restored unless slot 0 holds the server device.
        if (d instanceof PanasonicCameraServerDevice) {
            try {
                ((PanasonicCameraServerDevice) d).restorePersistentValues(restored);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void saveState(IMemento memento) {
        if (cf == null || cf.getDevices() == null)
            return;

        Map<String, Object> toSave;
        DeviceTable dt = cf.getDevices();
        IMemento server;
        for (Device dev : dt) {
            // The try sits inside the loop, so an encoding failure on one device is printed and
            // the remaining devices are still saved.
            try {
                if (dev instanceof PanasonicCameraServerDevice) {
                    toSave = ((PanasonicCameraServerDevice) dev).savePersistentValues();
                    server = memento.createChild("server");
                    for (Map.Entry<String, Object> entry : toSave.entrySet()) {
                        IMemento param = server.createChild("param");
                        param.putString("oid", entry.getKey());
                        Object value = entry.getValue();
                        /* because we serialize to XML, we must be aware of the type of value we're putting for parsing purposes. */
                        if (value instanceof String) {
                            param.putString("type", "STRING");
                            param.putString("value", value.toString());
                        } else if (value instanceof Float) {
                            param.putString("type", "FLOAT");
                            param.putFloat("value", ((Float) value).floatValue());
                        } else if (value instanceof Number) {
                            param.putString("type", "INTEGER");
                            param.putInteger("value", ((Number) value).intValue());
                        }
                    }
                } else if (dev instanceof PanasonicCameraDevice) {
                    ConnectionSettings cs = ((PanasonicCameraDevice) dev).getConnectionSettings();
                    if (cs != null) {
                        ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(cs);
                        // Cameras with no connection settings are left out of the saved state.
                        csp.saveState(memento.createChild("camera").createChild("connectionSettings"));
                    }
                }
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void close() {
        // Devices are closed before listeners are notified, so they observe a fully closed frame.
        cf.closeAllDevices();
        fireClosed(this);
    }
    
    @Override
    public boolean isRemoveEnabled() {
        return true;
    }

    @Override
    public String getFactoryId() {
        return CameraFrameFactory.ID;
    }

    @Override
    public TreeObject[] getRemoveableTreeObjects() {
        return TreeObjectUtils.getRemoveableTreeObjects(this);
    }
}
