/*
 * Tests CameraFrameTreeObject: cameras added by their connection settings get slots in the frame,
 * appear as tree children, can be closed, and are saved as camera elements in an XML memento. The
 * camera helper builds settings whose node-id is the address and port 10001; save returns the
 * memento's text.
 */
package com.tallarix.camera.rice.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.StringWriter;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * ACID cameras in the camera frame: slot allocation, the cameras in the tree,
 * and removed cameras leaving the frame.
 */
class CameraFrameTest
{
    private static ConnectionSettings camera(String ip, String slot)
    {
        ConnectionSettings cs = new ConnectionSettings("MANUAL");
        cs.setPersistentSetting("equipmentType", "ross-camera");
        cs.setPersistentSetting("connectionType", "TCP");
        cs.setPersistentSetting("node-name", "Cam " + ip);
        cs.setPersistentSetting("address", ip);
        // A null slot leaves the setting out, so the camera requests none.
        if (slot != null)
            cs.setPersistentSetting("slot", slot);
        cs.setPersistentSetting("node-id", ip + ":10001");
        cs.setPersistentSetting("port", "10001");
        return cs;
    }

    private static String save(CameraFrameTreeObject frame) throws Exception
    {
        XMLMemento memento = XMLMemento.createWriteRoot("product");
        frame.saveState(memento);
        StringWriter text = new StringWriter();
        memento.save(text);
        return text.toString();
    }

    @Test
    void camerasTakeTheFirstFreeSlotFromTheRequestedOne()
    {
        CameraFrameTreeObject frame = new CameraFrameTreeObject();
        ConnectionSettings second = camera("10.0.0.2", "1");
        // Traced: the first camera takes slot 1; the second asks for 1, finds it taken and gets 2;
        // the one with no slot gets 3; the last repeats the second's node-id and is not added, so
        // slot 4 stays empty.
        frame.addCamera(camera("10.0.0.1", "1"));
        frame.addCamera(second);
        frame.addCamera(camera("10.0.0.3", null));
        frame.addCamera(camera("10.0.0.2", "1"));

        assertEquals("2", second.getSetting("slot"), "the slot used is kept in the settings");
        assertEquals("10.0.0.3:10001", frame.getCameraFrame().getDevices().get(3).getPrimaryIdentifier());
        assertNull(frame.getCameraFrame().getDevices().get(4), "the same node-id is not added twice");
        assertEquals("Slot 2: Cam 10.0.0.2", frame.getChildren()[1].getDisplayName());
    }

    @Test
    void removedCamerasLeaveTheFrame() throws Exception
    {
        CameraFrameTreeObject frame = new CameraFrameTreeObject();
        frame.addCamera(camera("10.0.0.1", "1"));
        frame.addCamera(camera("10.0.0.2", "1"));
        TreeObject[] removable = frame.getRemoveableTreeObjects();
        // Closing the first removable child removes that camera from the tree and from the saved
        // state.
        removable[0].close();

        assertEquals(1, frame.getChildren().length);
        // Splitting on the tag and subtracting one counts its occurrences in the saved text.
        assertEquals(1, save(frame).split("<camera>").length - 1);
        frame.close();
        // Closing the frame removes all its cameras, while its name still comes from the server
        // device.
        assertEquals(0, frame.getChildren().length);
        assertEquals("ACID Cameras", frame.getDisplayName(), "the server stays with the frame");
    }
}
