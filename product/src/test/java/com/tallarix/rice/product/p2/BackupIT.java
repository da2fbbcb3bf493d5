package com.tallarix.rice.product.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At start the DashBoard offers the newer units of the backup kept in
 * install/.backup; Restore installs them and the backup is done with.
 */
class BackupIT {

	@Test
	void backupIsOfferedAndRestored(@TempDir Path tmp) throws Exception {
		File install = P2.installFolder();
		// Puts a copy of the example repository into install/.backup, which the DashBoard offers
		// when it starts.
		File backup = P2.copy(new File(install, ".backup"), "v20241201");
		P2.installation(tmp.resolve("p2"));
		DashBoard dashBoard = new DashBoard(tmp.resolve("data"));
		try {
			P2.installFromRestoreDialog(dashBoard, "previous installation", "Restore");
			// A completed restore removes the backup folder.
			assertTrue(P2.waitFor(() -> !backup.exists()));
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
			// Clears the install folder so that no later test is offered this backup.
			P2.delete(install);
		}
	}
}
