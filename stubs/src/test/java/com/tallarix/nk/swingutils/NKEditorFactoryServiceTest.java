package com.tallarix.nk.swingutils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPHeaderPanel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * Device editors opened through the editor factory, their pages read from the IPS stand-in.
 */
class NKEditorFactoryServiceTest
{
	/**
	 * @return the page tab titles, the header panel's presence and the texts of the editor's fields
	 */
	private static List<String> shown(JComponent editor) throws Exception
	{
		List<String> shown = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> collect(editor, shown));
		return shown;
	}

	private static void collect(Component c, List<String> shown)
	{
		if(c instanceof JTabbedPane)
			for(int i = 0; i < ((JTabbedPane)c).getTabCount(); i++)
				shown.add("tab " + ((JTabbedPane)c).getTitleAt(i));
		if(c instanceof GDPHeaderPanel)
			shown.add("header");
		if(c instanceof JTextComponent)
			shown.add("text " + ((JTextComponent)c).getText());
		if(c instanceof Container)
			for(Component child : ((Container)c).getComponents())
				collect(child, shown);
	}

	@Test
	void opensTheEditorsOfTwoDevices() throws Exception
	{
		IpsStandIn standIn = TestIps.start(4);
		NKTopDeviceImpl ips = TestIps.connected(standIn);
		try
		{
			NKEditorFactoryService factory = new NKEditorFactoryService();
			JComponent router = factory.createEditor(TestIps.device(ips, "NKV1600001"));
			JComponent gpi = factory.createEditor(TestIps.device(ips, "NKGPI00001"));
			assertTrue(TestIps.waitFor(() -> unchecked(router).containsAll(List.of("header", "tab Home", "tab Setup", "tab Levels", "tab Labels",
					"text Router A", "text Rack 3")), 15000), () -> "router editor shows " + unchecked(router));
			assertTrue(TestIps.waitFor(() -> unchecked(gpi).containsAll(List.of("header", "tab Home", "tab Inputs", "text GPI Panel")), 15000),
					() -> "GPI editor shows " + unchecked(gpi));
		}
		finally
		{
			TestIps.stop(ips, standIn);
		}
	}

	private static List<String> unchecked(JComponent editor)
	{
		try
		{
			return shown(editor);
		}
		catch(Exception ex)
		{
			return List.of(ex.toString());
		}
	}
}
