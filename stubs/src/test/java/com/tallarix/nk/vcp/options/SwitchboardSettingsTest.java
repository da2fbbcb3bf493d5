package com.tallarix.nk.vcp.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.tallarix.nk.globallabels.GlobalLabelsData;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.vcp.Swing;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ips.IpsStandIn;
import stubs.ips.TestIps;

/**
 * The switchboard settings dialog (NKVCPOptionsPanel with its table, labels, .nks files, push and reset)
 * for the IPS of the stand-in, used as a user does.
 */
class SwitchboardSettingsTest
{
	static final String IPS = "IPS0000001";
	// the table's columns
	static final int CUSTOM = 0, OUTS = 3, INS = 4, LEVS = 5, ADDR = 6, PROT = 7, MC = 8;

	@TempDir
	static File cache;
	@TempDir
	File dir;
	static IpsStandIn standIn;
	static NKTopDeviceImpl ips;
	NKVCPOptionsPanel dialog;
	NKVCPOptionsTablePanel tablePanel;
	JTable table;
	int row;

	@BeforeAll
	static void start() throws Exception
	{
		standIn = TestIps.start(4);
		NKVCPModel.getDefault().setCacheDirectory(cache);
		ips = TestIps.topDevice(standIn);
		ips.connect(false);
		assertTrue(TestIps.waitFor(() -> NKVCPModel.getDefault().getSettings(IPS) != null, 5000));
	}

	@AfterAll
	static void stop()
	{
		ips.disconnect();
		standIn.close();
	}

	@BeforeEach
	void open() throws Exception
	{
		GlobalLabelsDataFile labels = (GlobalLabelsDataFile)GlobalLabelsProvider.instance().getGlobalLabelsData();
		labels.getSourceModel().reset();
		labels.getDestModel().reset();
		NKVCPModel.getDefault().clearCachedSettings(IPSCommsRegistry.getInstance().findIPS(IPS));
		Swing.onEDT(() -> {
			dialog = new NKVCPOptionsPanel(NKVCPModel.getDefault());
			tablePanel = Swing.all(dialog, NKVCPOptionsTablePanel.class).get(0);
			table = Swing.all(tablePanel, JTable.class).get(0);
			while(!IPS.equals(table.getValueAt(row, 1)))
				row++;
			table.setRowSelectionInterval(row, row);
		});
	}

	private static NKVCPSettingsSingle cached() throws Exception
	{
		try(XMLDecoder dec = new XMLDecoder(new FileInputStream(new File(cache, "IPS-" + IPS + ".nks"))))
		{
			return (NKVCPSettingsSingle)dec.readObject();
		}
	}

	private static void chooseFile(File file)
	{
		Swing.answerNext(d -> {
			JFileChooser chooser = Swing.find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	void changesCountsAddressFlagsAndLabels() throws Exception
	{
		Swing.answerNext(d -> {
			Swing.all(d, JTable.class).get(0).setValueAt("Monitor A", 0, 2);
			Swing.button(d, "OK").doClick();
		});
		Swing.onEDT(() -> {
			table.setValueAt(16, row, OUTS);
			table.setValueAt(12, row, INS);
			table.setValueAt(4, row, LEVS);
			table.setValueAt(10, row, ADDR);
			table.setValueAt(true, row, PROT);
			table.setValueAt(true, row, MC);
			tablePanel.doEditLabels();
			dialog.commit();
		});
		NKVCPSettingsSingle s = NKVCPModel.getDefault().getSettings(IPS).getSource();
		assertEquals(16, s.getNumOuts());
		assertEquals(12, s.getInputs().getSize());
		assertEquals(4, s.getNumLevels());
		assertEquals(10, s.getNkAddress());
		assertTrue(s.getProtectEnabled() && s.getMcEnabled());
		assertEquals("Monitor A", s.getOutputs().getLabelForIndex(0));
		assertEquals(true, table.getValueAt(row, CUSTOM));

		NKVCPSettingsSingle saved = cached();
		assertEquals(10, saved.getNkAddress());
		assertEquals("Monitor A", saved.getOutputs().getLabelForIndex(0));
	}

	@Test
	void loweringTheCountBelowTheShownLabelsPageShowsTheFirstPage() throws Exception
	{
		Object[] seen = new Object[3];
		Swing.answerNext(d -> {
			try
			{
				LabelEditPanel outputs = Swing.all(d, LabelEditPanel.class).get(0);
				JSpinner count = Swing.find(outputs, JSpinner.class, s -> true);
				count.setValue(250);
				Swing.button(outputs, "Update").doClick();
				Swing.button(outputs, "201").doClick();
				count.setValue(50);
				Swing.button(outputs, "Update").doClick();
				JTable first = Swing.all(outputs, JTable.class).get(0);
				seen[0] = Swing.button(outputs, "1").isSelected();
				seen[1] = first.isShowing();
				seen[2] = first.getRowCount();
			}
			finally
			{
				Swing.button(d, "OK").doClick();
			}
		});
		Swing.onEDT(() -> tablePanel.doEditLabels());
		assertEquals(true, seen[0]);
		assertEquals(true, seen[1]);
		assertEquals(25, seen[2]);
	}

	@Test
	void savesAndLoadsAnNksFile() throws Exception
	{
		File file = new File(dir, "studio.nks");
		chooseFile(file);
		Swing.onEDT(() -> {
			table.setValueAt(20, row, ADDR);
			tablePanel.doSaveFile();
			dialog.commit();
		});
		assertTrue(file.isFile());
		assertEquals(20, cached().getNkAddress(), "OK writes the cache after a save too");

		chooseFile(file);
		Swing.onEDT(() -> {
			table.setValueAt(30, row, ADDR);
			table.setValueAt(8, row, OUTS);
			tablePanel.doLoadFile();
		});
		assertEquals(20, table.getValueAt(row, ADDR));
		assertEquals(72, table.getValueAt(row, OUTS));
	}

	@Test
	void nksFileNamingAnotherClassIsRefused() throws Exception
	{
		File file = new File(dir, "other.nks");
		Files.writeString(file.toPath(), "<java><object class=\"com.talia.modules.nkseries.vcp.NKVCPSettingsSingle\">"
				+ "<void property=\"nkAddress\"><object class=\"java.lang.Integer\"><string>40</string></object></void></object></java>");
		chooseFile(file);
		Swing.onEDT(() -> {
			table.setValueAt(30, row, ADDR);
			tablePanel.doLoadFile();
		});
		assertEquals(30, table.getValueAt(row, ADDR));
	}

	@Test
	void pushesTheLabelsToTheGlobalLabels() throws Exception
	{
		NKVCPSettingsForConfig settings = NKVCPModel.getDefault().getSettings(IPS);
		settings.getInputs().getLabels()[2] = "CAM 3";
		settings.getOutputs().getValues()[1] = 100;
		settings.setChanged(true);
		Swing.answerNext(d -> Swing.button(d, "Yes").doClick());
		Swing.onEDT(() -> tablePanel.pushToGlobalLabels());
		GlobalLabelsData labels = GlobalLabelsProvider.instance().getGlobalLabelsData();
		assertEquals("CAM 3", labels.getSrcLabel(2));
		assertEquals("In 72", labels.getSrcLabel(71));
		assertEquals("Out 2", labels.getDestLabel(100), "by the button's value");
		assertEquals("", labels.getDestLabel(1));
	}

	@Test
	void resetsToTheDeviceDefaults() throws Exception
	{
		Swing.onEDT(() -> {
			table.setValueAt(16, row, OUTS);
			dialog.commit();
		});
		assertTrue(new File(cache, "IPS-" + IPS + ".nks").isFile());

		Swing.answerNext(confirm -> Swing.button(confirm, "Yes").doClick());
		Swing.onEDT(() -> table.setValueAt(false, row, CUSTOM));
		assertEquals(false, table.getValueAt(row, CUSTOM));
		assertEquals(72, table.getValueAt(row, OUTS));
		assertEquals(72, NKVCPModel.getDefault().getSettings(IPS).getSource().getNumOuts());
		assertFalse(new File(cache, "IPS-" + IPS + ".nks").exists());
	}
}
