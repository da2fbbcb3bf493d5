package com.tallarix.rice.product.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At start the DashBoard offers the units of the repositories waiting in its
 * install folder that are new or newer than the installed ones (more than in
 * their qualifier): Install installs the chosen units, Remove deletes the
 * repositories.
 */
class RestoreIT {

	@Test
	void pendingRepositoryIsOfferedInstalledAndRemoved(@TempDir Path tmp) throws Exception {
		File install = P2.installFolder();
		P2.zip(P2.REPO, new File(install, "example-update.zip"));
		// a build of the installed version that differs only in its qualifier is not offered
		P2.zip(P2.copy(new File(tmp.toFile(), "rebuild"), "v20250301"), new File(install, "example-rebuild.zip"));
		P2.installation(tmp.resolve("p2"));
		// The repositories are zipped into the install folder before the DashBoard is built, since
		// it looks for them only at start.
		DashBoard dashBoard = new DashBoard(tmp.resolve("data"));
		try {
			JDialog restore = P2.installFromRestoreDialog(dashBoard, "awaiting installation", "Install");

			P2.click(restore, "Remove");
			// Removing may finish after the click returns, so the folder is polled until it is
			// empty.
			assertTrue(P2.waitFor(() -> install.list().length == 0));
			assertFalse(restore.isShowing());
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
			// The install folder is not the test's @TempDir, so it is deleted here whether or not
			// the test passes.
			P2.delete(install);
		}
	}
}
