package com.tallarix.camera.panasonic.rice.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.connection.ConnectionSettings;

import org.junit.jupiter.api.Test;

/**
 * Panasonic cameras in their frame: the slot taken and the cameras in the tree.
 */
class CameraFrameTest {

    private static ConnectionSettings camera(String ip, String port) {
        ConnectionSettings cs = new ConnectionSettings("MANUAL");
        cs.setPersistentSetting("equipmentType", "panasonic-camera");
        cs.setPersistentSetting("connectionType", "TCP");
        cs.setPersistentSetting("node-name", "Pana " + ip);
        cs.setPersistentSetting("address", ip);
        cs.setPersistentSetting("slot", "1");
        cs.setPersistentSetting("node-id", ip + ":" + port);
        cs.setPersistentSetting("port", port);
        return cs;
    }

    @Test
    void camerasTakeTheFirstFreeSlotOnceEach() {
        CameraFrameTreeObject frame = new CameraFrameTreeObject();
        // Every camera asks for slot 1, so the second camera moves on to slot 2.
        frame.addCamera(camera("10.0.0.1", "10001"));
        frame.addCamera(camera("10.0.0.2", "80"));
        frame.addCamera(camera("10.0.0.2", "80"));

        assertEquals(2, frame.getChildren().length, "the same node-id is not added twice");
        assertEquals("Slot 2: Pana 10.0.0.2", frame.getChildren()[1].getDisplayName());
    }
}
