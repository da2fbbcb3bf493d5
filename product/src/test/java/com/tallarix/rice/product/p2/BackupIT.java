package com.tallarix.rice.product.p2;

import static com.tallarix.rice.product.p2.P2.GEAR;
import static com.tallarix.rice.product.p2.P2.TOOLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;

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
		File backup = new File(install, ".backup");
		backup.mkdirs();
		for (String name : new String[] { "content.xml", "artifacts.xml" })
			Files.copy(new File(P2.REPO, name).toPath(), new File(backup, name).toPath());
		P2.installation(tmp.resolve("p2"));
		DashBoard dashBoard = new DashBoard(tmp.resolve("data"));
		try {
			JDialog restore = P2.dialog("Restore Software");
			assertTrue(P2.find(restore.getContentPane(), JLabel.class).get(0).getText().contains("previous installation"));
			assertEquals(Arrays.asList(TOOLS + " 1.1.0.v20250115 1.0.0.v20241201", GEAR + " 2.0.0.v20241201 null"), P2.rows(restore));

			P2.select(restore, TOOLS + " 1.1.0.v20250115");
			P2.click(restore, "Restore");
			P2.click(P2.dialog("Restart DashBoard"), "No");
			assertTrue(P2.waitFor(() -> P2.installed(dashBoard).contains(TOOLS + " 1.1.0.v20250115")));
			assertTrue(P2.waitFor(() -> !backup.exists()));
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
			P2.delete(install);
		}
	}
}
