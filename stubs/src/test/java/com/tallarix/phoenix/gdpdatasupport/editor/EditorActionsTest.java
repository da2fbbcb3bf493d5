package com.tallarix.phoenix.gdpdatasupport.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.vcp.Swing;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ips.IpsStandIn;
import stubs.ips.StandInDevice;
import stubs.ips.TestIps;

/**
 * The device editor's actions, used from its button bar as a user would, against the IPS stand-in:
 * send edited pages, send to other devices, save to .cbd, paste from another device, upload firmware.
 */
class EditorActionsTest
{
	private IpsStandIn standIn;
	private NKTopDeviceImpl ips;

	@BeforeEach
	void connect() throws Exception
	{
		standIn = TestIps.start(4);
		ips = TestIps.topDevice(standIn);
		ips.connect(false);
	}

	@AfterEach
	void disconnect() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for(Window w : Window.getWindows())
				w.dispose();
		});
		ips.disconnect();
		standIn.close();
	}

	/**
	 * @return the editor of the device, once its pages are shown with the button bar
	 */
	private GDPDataTopComponent editor(INKDevice device) throws Exception
	{
		GDPDataTopComponent[] editor = new GDPDataTopComponent[1];
		SwingUtilities.invokeAndWait(() -> editor[0] = new GDPDataTopComponent(device));
		assertTrue(TestIps.waitFor(() -> find(editor[0], AbstractButton.class, b -> "Send...".equals(b.getText())) != null, 15000));
		return editor[0];
	}

	/**
	 * Presses a button of the editor's bar, once the editor shows it (it is rebuilt after a send or reload);
	 * the action runs on the event thread and may open modal dialogs.
	 */
	private static void press(Container editor, String text) throws InterruptedException
	{
		assertTrue(TestIps.waitFor(() -> find(editor, AbstractButton.class, b -> text.equals(b.getText())) != null, 15000), text);
		SwingUtilities.invokeLater(find(editor, AbstractButton.class, b -> text.equals(b.getText()))::doClick);
	}

	/** Waits for a shown dialog that holds a component of the type meeting the condition. */
	private static <T extends Component> Dialog dialogWith(Class<T> type, Predicate<T> condition) throws InterruptedException
	{
		Dialog[] found = new Dialog[1];
		assertTrue(TestIps.waitFor(() -> {
			for(Window w : Window.getWindows())
				if(w instanceof Dialog && w.isShowing() && find(w, type, condition) != null)
					found[0] = (Dialog)w;
			return found[0] != null;
		}, 20000), "no dialog with a " + type.getSimpleName());
		return found[0];
	}

	private static Dialog dialogWithText(String text) throws InterruptedException
	{
		return dialogWith(Component.class, c -> c instanceof JLabel && text.equals(((JLabel)c).getText())
				|| c instanceof AbstractButton && text.equals(((AbstractButton)c).getText().trim()));
	}

	/** Clicks a button of a dialog on the event thread and waits for that click to be handled. */
	private static void click(Dialog dialog, String text) throws Exception
	{
		AbstractButton button = find(dialog, AbstractButton.class, b -> text.equals(b.getText().trim()));
		assertNotNull(button, text);
		SwingUtilities.invokeLater(button::doClick);
		assertTrue(TestIps.waitFor(() -> !dialog.isShowing(), 30000), "dialog still open after " + text);
	}

	private static void choose(Dialog dialog, File file) throws Exception
	{
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		assertTrue(TestIps.waitFor(() -> !dialog.isShowing(), 5000));
	}

	/** @return the first component of the type under the container meeting the condition, or null */
	private static <T> T find(Container c, Class<T> type, Predicate<T> condition)
	{
		return Swing.all(c, type).stream().filter(condition).findFirst().orElse(null);
	}

	private static Object value(GDPPageData page, String name)
	{
		return ((GDPDataElement)page.getByName(name)).getValue();
	}

	private static void set(GDPPageData page, String name, Object value) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> ((GDPDataElement)page.getByName(name)).setValue(value, true));
	}

	private static GDPPageData page(INKDevice device, int n)
	{
		GDPDeviceData data = device.getGDPDeviceData();
		data.getPage(0, true);
		return data.getPage(n, true);
	}

	@Test
	void editedPagesAreSentAndShownAfterAReload() throws Exception
	{
		INKDevice router = TestIps.device(ips, "NKV1600001");
		GDPDataTopComponent editor = editor(router);
		GDPPageData home = page(router, 0);
		GDPPageData setup = page(router, 1);
		GDPTable levels = (GDPTable)page(router, 2).getByName("Levels");
		set(home, "Location", "Rack 9");
		set(home, "Panel Lock", Boolean.TRUE);
		set(setup, "NK Address", 7);
		set(setup, "Video Standard", 2);
		set(setup, "Reference", 0);
		set(setup, "Levels", 0x07);
		set(setup, "Gain", 1.75);
		set(setup, "Offset", -9);
		SwingUtilities.invokeAndWait(() -> levels.getElement(2, 0).setValue("Audio 3", true));

		press(editor, "Send...");
		click(dialogWith(JTable.class, t -> true), "Send");

		press(editor, "Reload");
		assertTrue(TestIps.waitFor(() -> router.getGDPDeviceData().pageValid(2), 10000));
		GDPPageData setupAgain = page(router, 1);
		assertNotSame(setup, setupAgain);	// read back from the device
		assertEquals("Rack 9", value(page(router, 0), "Location"));
		assertEquals(Boolean.TRUE, value(page(router, 0), "Panel Lock"));
		assertEquals(List.of(7, 2, 0, 7, 1.75, -9), List.of(value(setupAgain, "NK Address"), value(setupAgain, "Video Standard"),
				value(setupAgain, "Reference"), value(setupAgain, "Levels"), value(setupAgain, "Gain"), value(setupAgain, "Offset")));
		assertEquals("Audio 3", ((GDPTable)page(router, 2).getByName("Levels")).getElement(2, 0).getValue());
	}

	@Test
	void pagesAreSentToOtherDevicesOfTheTypeSmartPastingToAnotherVersion() throws Exception
	{
		INKDevice a = TestIps.device(ips, "NKV1600001");
		GDPDataTopComponent editor = editor(a);
		set(page(a, 1), "Video Standard", 1);

		press(editor, "Send...");
		Dialog send = dialogWith(JTable.class, t -> true);
		JTable devices = find(send, JTable.class, t -> true);
		JCheckBox allPages = find(send, JCheckBox.class, c -> "Select Pages".equals(c.getText()));
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(3, devices.getRowCount());	// routers A and B (1.05) and C (1.04, smart paste)
			assertEquals("*Router C", devices.getValueAt(2, 0));
			devices.setRowSelectionInterval(1, 2);
			allPages.doClick();
		});
		click(send, "Send");

		INKDevice b = TestIps.device(ips, "NKV1600002");
		INKDevice c = TestIps.device(ips, "NKV1600003");
		b.reload();
		c.reload();
		assertEquals(1, value(page(b, 1), "Video Standard"));
		assertEquals(1, value(page(c, 1), "Video Standard"));
		assertEquals(Boolean.FALSE, value(page(c, 0), "Panel Lock"));	// A's
		assertEquals("Router C", value(page(c, 0), "Name"));	// device details are not pasted
	}

	@Test
	void aPageDroppedWhileTheSendDialogIsOpenIsRefused() throws Exception
	{
		INKDevice router = TestIps.device(ips, "NKV1600001");
		GDPDataTopComponent editor = editor(router);
		press(editor, "Send...");
		Dialog send = dialogWith(JTable.class, t -> true);
		JCheckBox allPages = find(send, JCheckBox.class, c -> "Select Pages".equals(c.getText()));
		SwingUtilities.invokeAndWait(() -> {
			allPages.doClick();
			router.getGDPDeviceData().setPage(1, null);	// as when the IPS says the page changed
		});
		SwingUtilities.invokeLater(find(send, AbstractButton.class, b -> "Send".equals(b.getText()))::doClick);
		click(dialogWithText("Unable to load page data."), "OK");
		assertTrue(send.isShowing());
	}

	@Test
	void deviceSavedToACbdFileOpensWithTheSamePages(@TempDir Path dir) throws Exception
	{
		INKDevice router = TestIps.device(ips, "NKV1600001");
		GDPDataTopComponent editor = editor(router);
		File file = dir.resolve("router-a").toFile();

		press(editor, "Save...");
		choose(dialogWith(JFileChooser.class, c -> true), file);

		File saved = dir.resolve("router-a.cbd").toFile();
		assertTrue(TestIps.waitFor(() -> {
			try(ZipFile zip = new ZipFile(saved))
			{
				return zip.size() == 6;
			}
			catch(IOException e)
			{
				return false;
			}
		}, 10000));
		INKDevice opened = new NKFileDeviceImpl(saved);
		page(opened, 0);
		assertArrayEquals(router.getGDPDeviceData().getPageNames(), opened.getGDPDeviceData().getPageNames());
		for(int i = 0; i < 4; i++)
			assertArrayEquals(page(router, i).getConfigByteArray(), page(opened, i).getConfigByteArray(), "page " + i);
	}

	@Test
	void pagesArePastedFromAnotherDevice() throws Exception
	{
		INKDevice b = TestIps.device(ips, "NKV1600002");
		INKDevice c = TestIps.device(ips, "NKV1600003");
		GDPDataTopComponent editor = editor(b);
		set(page(c, 1), "Offset", -3);

		press(editor, "Paste From...");
		Dialog paste = dialogWith(JComboBox.class, box -> true);
		JComboBox<?> sources = find(paste, JComboBox.class, box -> true);
		SwingUtilities.invokeAndWait(() -> sources.setSelectedItem(c));
		click(paste, "OK");

		assertTrue(TestIps.waitFor(() -> Integer.valueOf(-3).equals(value(page(b, 1), "Offset")), 5000));
		assertEquals(Boolean.TRUE, value(page(b, 0), "Panel Lock"));	// C's
		assertEquals("Router B", value(page(b, 0), "Name"));
		assertTrue(b.getGDPDeviceData().isPageModified(1));
	}

	private static File tfi(File file, int deviceNum, byte[] image) throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write(("FAMILY_NUM=9807\r\nDEVICE_NUM=" + deviceNum + "\r\nHARDWARE_REV=2\r\nMAJ_VERSION=1\r\nMIN_VERSION=6\r\n"
					+ "BUILD_DATE=2026-11-30\r\nEND\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(image);
		}
		return file;
	}

	@Test
	void firmwareIsValidatedConfirmedAndUploaded(@TempDir Path dir) throws Exception
	{
		byte[] image = new byte[3000];
		for(int i = 0; i < image.length; i++)
			image[i] = (byte)(i * 7);
		INKDevice router = TestIps.device(ips, "NKV1600001");
		GDPDataTopComponent editor = editor(router);

		press(editor, "Upload Firmware...");
		choose(dialogWith(JFileChooser.class, c -> true), tfi(dir.resolve("gpi.tfi").toFile(), 1008, image));
		click(dialogWithText("This firmware is for a device other than the one selected"), "OK");

		press(editor, "Upload Firmware...");
		choose(dialogWith(JFileChooser.class, c -> true), tfi(dir.resolve("v16.tfi").toFile(), 2001, image));
		click(dialogWithText("Continue"), "Continue");
		Dialog progress = dialogWithText("Sending file:  v16.tfi");
		assertEquals("Uploading Firmware to Router A", progress.getTitle());
		click(dialogWithText("Firmware upgrade complete."), "OK");

		StandInDevice standInRouter = standIn.getDevices().stream().filter(d -> d.getSerial().equals("NKV1600001")).findFirst().get();
		assertArrayEquals(image, standInRouter.getFirmware());
	}

	@Test
	void firmwareIsWrittenInFlashPageSizedParts() throws Exception
	{
		INKDevice gpi = TestIps.device(ips, "NKGPI00001");	// flash page size 128
		StandInDevice standInGpi = standIn.getDevices().stream().filter(d -> d.getSerial().equals("NKGPI00001")).findFirst().get();
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		for(int i = 0; i < 1000; i++)
			image.write(i);
		List<Integer> percents = new CopyOnWriteArrayList<Integer>();
		gpi.sendFirmware(image.toByteArray(), (ActionEvent e) -> {
			if(e.getID() == 0)
				percents.add(e.getModifiers());
		});
		assertArrayEquals(image.toByteArray(), standInGpi.getFirmware());
		assertEquals(List.of(12, 25, 37, 50, 62, 75, 87, 100), percents);	// 8 parts: 7 of 128 bytes and the last of 104
	}

	@Test
	void anUploadInterruptedBeforeBootModeSendsNoFirmware() throws Exception
	{
		INKDevice gpi = TestIps.device(ips, "NKGPI00001");
		StandInDevice standInGpi = standIn.getDevices().stream().filter(d -> d.getSerial().equals("NKGPI00001")).findFirst().get();
		Thread.currentThread().interrupt();	// as the upload dialog's Cancel does to the sending thread
		assertThrows(IOException.class, () -> gpi.sendFirmware(new byte[1000], null));
		assertTrue(Thread.interrupted());
		assertNull(standInGpi.getFirmware());
	}

	@Test
	void deviceIsFollowedAfterFirmwareSentWithoutAListener() throws Exception
	{
		INKDevice gpi = TestIps.device(ips, "NKGPI00001");
		gpi.sendFirmware(new byte[300], null);
		List<INKDevice> changed = new CopyOnWriteArrayList<INKDevice>();
		gpi.addNKDeviceListener(new INKDeviceListener()
		{
			public void propertyChanged(INKDevice device, String property, Object oldValue, Object newValue)
			{
			}

			public void deviceAdded(INKDevice device)
			{
			}

			public void deviceRemoved(INKDevice device)
			{
			}

			public void deviceChanged(INKDevice device)
			{
				changed.add(device);
			}
		});
		assertTrue(TestIps.waitFor(() -> !changed.isEmpty(), 10000));	// its info, out of boot mode after the restart
	}
}
