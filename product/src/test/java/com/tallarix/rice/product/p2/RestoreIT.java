package com.tallarix.rice.product.p2;

import static com.tallarix.rice.product.p2.P2.GEAR;
import static com.tallarix.rice.product.p2.P2.TOOLS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.rice.product.DashBoard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;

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
		File rebuild = new File(tmp.toFile(), "rebuild");
		rebuild.mkdirs();
		for (String name : new String[] { "content.xml", "artifacts.xml" })
			Files.write(new File(rebuild, name).toPath(), new String(Files.readAllBytes(new File(P2.REPO, name).toPath()),
					StandardCharsets.UTF_8).replace("1.0.0.v20241201", "1.0.0.v20250301").getBytes(StandardCharsets.UTF_8));
		P2.zip(rebuild, new File(install, "example-rebuild.zip"));
		P2.installation(tmp.resolve("p2"));
		DashBoard dashBoard = new DashBoard(tmp.resolve("data"));
		try {
			JDialog restore = P2.dialog("Restore Software");
			assertTrue(P2.find(restore.getContentPane(), JLabel.class).get(0).getText().contains("awaiting installation"));
			assertEquals(Arrays.asList(TOOLS + " 1.1.0.v20250115 1.0.0.v20241201", GEAR + " 2.0.0.v20241201 null"), P2.rows(restore));

			P2.select(restore, TOOLS + " 1.1.0.v20250115");
			P2.click(restore, "Install");
			P2.click(P2.dialog("Restart DashBoard"), "No");
			assertTrue(P2.waitFor(() -> P2.installed(dashBoard).contains(TOOLS + " 1.1.0.v20250115")));

			P2.click(restore, "Remove");
			assertTrue(P2.waitFor(() -> install.list().length == 0));
			assertFalse(restore.isShowing());
		} finally {
			assertEquals(Integer.valueOf(0), dashBoard.close());
			P2.delete(install);
		}
	}
}
