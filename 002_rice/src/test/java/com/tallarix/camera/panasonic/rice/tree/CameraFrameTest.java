package com.tallarix.camera.panasonic.rice.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.camera.panasonic.device.PanasonicCameraDevice;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * Panasonic cameras in their frame: the slot taken, the cameras in the tree,
 * and the frame saved and restored with each camera's settings.
 */
class CameraFrameTest {

    private static ConnectionSettings camera(String ip, String port, boolean http) {
        ConnectionSettings cs = new ConnectionSettings("MANUAL");
        cs.setPersistentSetting("equipmentType", "panasonic-camera");
        cs.setPersistentSetting("connectionType", "TCP");
        cs.setPersistentSetting("node-name", "Pana " + ip);
        cs.setPersistentSetting("address", ip);
        cs.setPersistentSetting("slot", "1");
        cs.setPersistentSetting("node-id", ip + ":" + port);
        cs.setPersistentSetting("port", port);
        cs.setPersistentSetting("ishttpconn", Boolean.toString(http));
        return cs;
    }

    @Test
    void camerasComeBackInTheirSlotsWithTheirHttpChoice() throws Exception {
        CameraFrameTreeObject frame = new CameraFrameTreeObject();
        frame.addCamera(camera("10.0.0.1", "10001", false));
        frame.addCamera(camera("10.0.0.2", "80", true));
        frame.addCamera(camera("10.0.0.2", "80", true));
        assertEquals(2, frame.getChildren().length, "the same node-id is not added twice");

        XMLMemento memento = XMLMemento.createWriteRoot("product");
        frame.saveState(memento);
        StringWriter text = new StringWriter();
        memento.save(text);
        TreeObject restored = (TreeObject) new CameraFrameFactory()
                .createElement(XMLMemento.createReadRoot(new StringReader(text.toString())));

        assertSame(CameraFrameTreeObject.getDefault(), restored);
        assertEquals("Slot 2: Pana 10.0.0.2", ((CameraFrameTreeObject) restored).getChildren()[1].getDisplayName());
        PanasonicCameraDevice cam = (PanasonicCameraDevice) CameraFrameTreeObject.getDefault().getCameraFrame().getDevices().get(2);
        assertEquals("true", cam.getConnectionSettings().getSetting("ishttpconn"));
        assertEquals("80", cam.getConnectionSettings().getSetting("port"));
    }
}
