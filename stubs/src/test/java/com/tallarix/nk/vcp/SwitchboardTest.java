package com.tallarix.nk.vcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.tbusprotocols.nk2.NK2PacketFactory;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;
import stubs.nk.NkRouter;

/**
 * The switchboard (NkVct with NKSystem and SwitchboardPanel) against the NK router behind the IPS stand-in,
 * used as a user does: choose the IPS, select an output and levels, press an input, protect, virtual
 * routing, the right-click menu.
 */
class SwitchboardTest
{
	static final String IPS = "IPS0000001";
	static final int PANEL = 254;

	@TempDir
	static File cache;
	static IpsStandIn standIn;
	static NkRouter router;
	static NKTopDeviceImpl ips;
	static JFrame frame;
	static NkVct vct;
	static JTable status;

	@BeforeAll
	static void start() throws Exception
	{
		standIn = TestIps.start(4);
		standIn.getRouters().addAll(NkRouter.readRouters(List.of(new File("devices"))));
		router = standIn.getRouters().get(0);
		NKVCPModel.getDefault().setCacheDirectory(cache);
		ips = TestIps.topDevice(standIn);
		ips.connect(false);
		assertTrue(TestIps.waitFor(() -> NKVCPModel.getDefault().getSettings(IPS) != null, 5000));
		GlobalLabelsDataFile labels = (GlobalLabelsDataFile)GlobalLabelsProvider.instance().getGlobalLabelsData();
		labels.getSourceModel().reset();
		labels.getDestModel().reset();
		NKVCPModel.getDefault().clearCachedSettings(IPSCommsRegistry.getInstance().findIPS(IPS));
		Swing.onEDT(() -> {
			vct = new NkVct();
			frame = new JFrame();
			frame.add(vct);
			frame.setSize(1100, 750);
			frame.setVisible(true);
		});
		assertTrue(TestIps.waitFor(() -> !Swing.all(vct, IPSToggleButton.class).isEmpty(), 5000));
		Swing.onEDT(() -> {
			Swing.button(vct, "Studio IPS").doClick();
			status = Swing.all(Swing.all(vct, SwitchboardPanel.class).get(0), JTable.class).get(0);
		});
	}

	@AfterAll
	static void stop() throws Exception
	{
		Swing.onEDT(() -> {
			vct.close();
			frame.dispose();
		});
		ips.disconnect();
		standIn.close();
	}

	private static NKSystem system()
	{
		return Swing.all(vct, SwitchboardPanel.class).get(0).getNKSystem();
	}

	private static boolean shows(int row, int col, String text) throws InterruptedException
	{
		return TestIps.waitFor(() -> text.equals(status.getValueAt(row, col)), 5000);
	}

	/** Selects an output row and the levels, then presses a button, as a user does. */
	private static void press(int row, String button, String... levels) throws Exception
	{
		Swing.onEDT(() -> {
			status.setRowSelectionInterval(row, row);
			for(AbstractButton level : Swing.all(vct, AbstractButton.class))
				if(level.getClass().getSimpleName().equals("LevelButton")
						&& level.isSelected() != List.of(levels).contains(level.getText().replaceAll("<[^>]*>", "")))
					level.doClick();
			Swing.button(vct, button).doClick();
		});
	}

	@Test
	void showsTheRoutersStatusAndRoutesASource() throws Exception
	{
		assertTrue(shows(0, 1, "In 1"));
		assertTrue(shows(15, 4, "In 16"));
		assertEquals("Out 16", status.getValueAt(15, 0));
		assertEquals("", status.getValueAt(16, 1), "the router has 16 outputs");
		assertEquals("", status.getValueAt(0, 5), "and 4 levels");

		press(2, "In 5", "MD Vid", "AES Aud 1");
		assertTrue(shows(2, 1, "In 5"));
		assertTrue(shows(2, 3, "In 5"));
		assertEquals("In 3", status.getValueAt(2, 2));
		assertEquals(4, router.getCrosspoint(2, 2));
	}

	@Test
	void protectsAndUnprotectsAnOutput() throws Exception
	{
		system().getSettings().setProtectEnabled(true);
		Swing.onEDT(() -> { });
		press(3, "Protect", "SDI Vid");
		assertTrue(TestIps.waitFor(() -> router.getProtect(3, 1) == PANEL, 5000));
		assertTrue(TestIps.waitFor(() -> system().isProtectedByMe(3, 0x2), 5000));
		assertFalse(system().isProtectedByMe(3, 0x1));
		Swing.onEDT(() -> {
			Component cell = status.prepareRenderer(status.getCellRenderer(3, 2), 3, 2);
			assertEquals(SwitchboardPanel.MY_PROTECT_DARK_YELLOW, cell.getBackground());
		});

		press(3, "Protect", "SDI Vid");
		assertTrue(TestIps.waitFor(() -> router.getProtect(3, 1) == NkRouter.NO_PROTECT, 5000));
		assertTrue(TestIps.waitFor(() -> !system().isProtectedByMe(3, -1), 5000));
	}

	@Test
	void virtualRoutingHasItsOwnCrosspoints() throws Exception
	{
		assertTrue(shows(5, 1, "In 6"));
		Swing.onEDT(() -> Swing.button(vct, "Virtual Routing").doClick());
		assertTrue(system().getSettings().getVirtualEnabled());
		press(5, "In 9", "MD Vid");
		assertTrue(shows(5, 1, "In 9"));
		assertEquals(5, router.getCrosspoint(5, 0), "the real router is untouched");

		Swing.onEDT(() -> Swing.button(vct, "Virtual Routing").doClick());
		assertFalse(system().getSettings().getVirtualEnabled());
		assertTrue(shows(5, 1, "In 6"));
	}

	@Test
	void theStatusFollowsTakesOfOtherControllers() throws Exception
	{
		assertTrue(shows(7, 4, "In 8"));
		NKPacket take = NK2PacketFactory.createSwitchReq(7, 11, 0x8, (byte)0);
		take.setSource(0x30);
		int[] frame = take.getArray();
		try(Socket other = new Socket(InetAddress.getLoopbackAddress(), standIn.getPort()))
		{
			OutputStream out = other.getOutputStream();
			out.write("PHOENIX-DB N\n".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = other.getInputStream();
			while(in.read() != '\n')
				;
			out.write(new byte[] {'P', 'A', 'S', '2', 0, (byte)frame.length});
			for(int b : frame)
				out.write(b);
			out.flush();
			assertTrue(shows(7, 4, "In 12"));
		}
	}

	@Test
	void rightClickEditsPersist() throws Exception
	{
		Swing.onEDT(() -> {
			AbstractButton in2 = Swing.button(vct, "In 2");
			Swing.all(vct, SwitchboardPanel.class).get(0).showPopup(new MouseEvent(in2, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true,
					MouseEvent.BUTTON3));
		});
		Swing.answerNext(d -> {
			Swing.find(d, JTextField.class, t -> true).setText("VTR 2");
			Swing.button(d, "OK").doClick();
		});
		Swing.onEDT(() -> menuItem("Edit Text").doClick());
		assertTrue(TestIps.waitFor(() -> Swing.all(vct, AbstractButton.class).stream().anyMatch(b -> b.getText().contains(">VTR 2<")), 5000));

		Swing.onEDT(() -> Swing.all(vct, SwitchboardPanel.class).get(0).showPopup(new MouseEvent(Swing.button(vct, "VTR 2"),
				MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		Swing.onEDT(() -> menuItem("Add").doClick());
		assertEquals(73, system().getSettings().getNumIns());

		NKVCPSettingsSingle saved;
		try(XMLDecoder dec = new XMLDecoder(new FileInputStream(new File(cache, "IPS-" + IPS + ".nks"))))
		{
			saved = (NKVCPSettingsSingle)dec.readObject();
		}
		assertEquals(73, saved.getNumIns());
		assertEquals("VTR 2", saved.getInputs().getLabelForIndex(1));
		assertEquals("In 73", saved.getInputs().getLabelForIndex(72));
	}

	private static JMenuItem menuItem(String text)
	{
		for(Window w : Window.getWindows())
			for(JMenuItem item : Swing.all(w, JMenuItem.class))
				if(item.isShowing() && item.getText().equals(text))
					return item;
		throw new AssertionError("no menu item " + text);
	}
}
