/*
 * Checks the TFI firmware file reader, the validator that matches such a file against a device,
 * and the progress shown by the upload dialog. tfi writes an ASCII header followed by raw image
 * bytes to a temporary file and opens it as a TFIFile. device builds an online device with no
 * children whose info carries the given family, type, version, flags and optional hardware
 * revision. ProgressSender plays a fixed sequence of progress calls into the dialog, so the bar's
 * final range and value can be read back on the event thread.
 */
package com.tallarix.nk.tmp.common.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.AbstractNKDevice;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.tfiloader.TFIFile;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules a firmware upload rests on: the TFI header, its checks against the device, and the progress shown. */
class FirmwareUploadRulesTest {

	/**
	 * Header lines end in CR LF; the build date value has spaces around it, which the reader is
	 * expected to trim.
	 */
	private static final String HEADER = "FAMILY_NUM=9807\r\nDEVICE_NUM=2001\r\nHARDWARE_REV=2\r\nMAJ_VERSION=1\r\nMIN_VERSION=6\r\n"
			+ "BUILD_DATE= 2026-11-30 \r\n";

	private static TFIFile tfi(Path dir, String text, byte[] image) throws IOException {
		File file = dir.resolve("fw.tfi").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.US_ASCII));
			out.write(image);
		}
		return new TFIFile(file);
	}

	/**
	 * flags is cast to a byte and passed last; the tests use 1 for a device in boot mode and 0
	 * otherwise.
	 */
	private static INKDevice device(int family, int type, int major, int minor, int flags, Integer hardwareRev) {
		final GDPDeviceInfo info = new GDPDeviceInfo("NKV1600001", family, type, "NK", "NK-V16", "Router A", major, minor,
				"", "", 1, 256, (byte) flags);
		// When null, the revision is left unset, and the validator then skips the hardware check.
		if (hardwareRev != null) {
			info.setHardwareRevision(hardwareRev);
		}
		// Only the three abstract methods are filled in: the device is online and has no child
		// devices and no device data.
		AbstractNKDevice device = new AbstractNKDevice() {
			public boolean isOnline() {
				return true;
			}

			public INKDevice[] getDevices() {
				return new INKDevice[0];
			}

			public GDPDeviceData getGDPDeviceData() {
				return null;
			}
		};
		device.setGDPDeviceInfo(info);
		return device;
	}

	@Test
	void headerIsReadUpToEndAndTheImageFollowsIt(@TempDir Path dir) throws IOException {
		// The image itself begins with an END line, so the reader has to stop at the first END
		// line and return every byte after it unchanged.
		byte[] image = {0x0d, 0x0a, 'E', 'N', 'D', 0x0d, 0x0a, 7};
		TFIFile file = tfi(dir, HEADER + "VENDOR=x\r\nEND\r\n", image);
		assertTrue(file.isValidTFIFlags());	// unknown keys are ignored
		assertEquals(9807, file.getFamilyNum());
		assertEquals(2001, file.getDeviceNum());
		assertEquals(2, file.getHardwareRevision());
		assertEquals(1, file.getMajVersion());
		assertEquals(6, file.getMinVersion());
		assertEquals("2026-11-30", file.getBuildDate());
		assertArrayEquals(image, file.getData());	// everything after the first END line, even bytes like a header

		assertFalse(tfi(dir, HEADER, image).isValidTFIFlags());	// no END
		// A line that is not KEY=value invalidates the header, even when END follows.
		assertFalse(tfi(dir, "FAMILY_NUM=9807\r\nnot a tag\r\nEND\r\n", image).isValidTFIFlags());
	}

	@Test
	void validatorRefusesOtherDevicesAndWarnsOfRisks(@TempDir Path dir) throws IOException {
		TFIFileValidator validator = new TFIFileValidator(tfi(dir, HEADER + "END\r\n", new byte[1]));

		// The file is version 1.6 with hardware revision 2, so a device at 1.5 with revision 2
		// passes with no warning.
		ValidationStatus ok = validator.isValid(device(9807, 2001, 1, 5, 0, 2));
		assertTrue(ok.isValid());
		assertFalse(ok.isWarning());

		// A different family is refused even when the device type matches.
		assertEquals(TFIFileValidator.CODE_WRONG_FAMILY, validator.isValid(device(1234, 2001, 1, 5, 0, null)).getCode());

		// in boot mode the device type may differ; unknown (0) is a warning
		assertTrue(validator.isValid(device(9807, 1008, 1, 5, 1, null)).isValid());
		assertEquals(TFIFileValidator.CODE_BOOT_MODE_DETECTED, validator.isValid(device(9807, 0, 1, 5, 1, null)).getCode());

		// A device at 1.7 would go back to 1.6: the upload stays valid but is flagged as a
		// downgrade warning.
		ValidationStatus downgrade = validator.isValid(device(9807, 2001, 1, 7, 0, null));
		assertTrue(downgrade.isValid() && downgrade.isWarning());
		assertEquals(TFIFileValidator.CODE_DOWNGRADE, downgrade.getCode());
		// Device revision 3 against the file's revision 2 gives CODE_HARDWARE.
		assertEquals(TFIFileValidator.CODE_HARDWARE, validator.isValid(device(9807, 2001, 1, 5, 0, 3)).getCode());
		assertTrue(validator.isValid(device(9807, 2001, 1, 5, 0, null)).isValid());	// revision unknown: no check
	}

	/** A sender that reports progress first in percent, then in bytes, as senders may. */
	private static class ProgressSender implements IFileSender {
		private IFileUploadDialog dialog;

		/**
		 * Reports 40 percent, then 600 bytes; the test expects the bar to end at 600 of the 1000
		 * from getFileLength, so a byte count that follows a percent is not taken as a percent.
		 */
		public void run() {
			dialog.updatePercent(40);
			dialog.updateProgress(600);
			// Hiding the dialog ends the send, after which sendFile is expected to return
			// getReturnString.
			dialog.setVisible(false);
		}

		public String getDestination() {
			return "Router A";
		}

		public int getFileLength() {
			return 1000;
		}

		public int getProgress() {
			return 600;
		}

		public String getFileName() {
			return "fw.tfi";
		}

		public void setDialog(IFileUploadDialog dialog) {
			this.dialog = dialog;
		}

		public IOException getException() {
			return null;
		}

		public String getReturnString() {
			return "OK done";
		}

		public String getRebootOption() {
			return IFileSender.REBOOT_OPTION_NONE;
		}

		public void cancel() {
		}
	}

	private static JProgressBar progressBar(Component c) {
		if (c instanceof JProgressBar) {
			return (JProgressBar) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JProgressBar bar = progressBar(child);
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}

	@Test
	void progressInBytesCountsToTheTotalAfterPercent() throws Exception {
		FileUploadDialog dialog = new FileUploadDialog(null, "Uploading Firmware");
		// The title is expected to join the dialog's title and the sender's destination with " to
		// ".
		assertEquals("OK done", dialog.sendFile(new ProgressSender()));
		assertEquals("Uploading Firmware to Router A", dialog.getTitle());
		SwingUtilities.invokeAndWait(() -> {
			// Swing components are read on the event thread.
			JProgressBar bar = progressBar(dialog.getContentPane());
			assertEquals(1000, bar.getMaximum());
			assertEquals(600, bar.getValue());
		});
		dialog.dispose();
	}

	@Test
	void uploadOfUnknownSizeStarts() throws Exception {
		FileUploadDialog dialog = new FileUploadDialog(null, "Uploading Firmware");
		// With a negative file length the bar has no byte total; the test only expects the send to
		// finish and return its string.
		assertEquals("OK done", dialog.sendFile(new ProgressSender() {
			public int getFileLength() {
				return -1;
			}
		}));
		dialog.dispose();
	}
}
