package com.tallarix.nk.vcp.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the switchboard settings: label counts and resizing, the editable copy the settings dialog
 * works on, and the .nks file round trip.
 */
class NKVCPSettingsRulesTest {

	@BeforeEach
	void noGlobalLabels() {
		GlobalLabelsDataFile labels = (GlobalLabelsDataFile) GlobalLabelsProvider.instance().getGlobalLabelsData();
		labels.getSourceModel().reset();
		labels.getDestModel().reset();
	}

	@Test
	void countsResizeTheLabelsAndNewButtonsContinueFromTheLastValue() {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		assertEquals(72, s.getInputs().getSize());
		assertEquals(8, s.getLevels().getSize());

		s.getInputs().getValues()[71] = 99;
		s.setNumIns(74);
		assertEquals(74, s.getInputs().getSize());
		assertEquals(100, s.getInputs().getValueForIndex(72));
		assertEquals("In 102", s.getInputs().getLabelForIndex(73));
		assertEquals(72, s.getInputs().getIndexForValue(100));
		assertEquals(-1, s.getInputs().getIndexForValue(71));

		s.setNumLevels(10);
		assertEquals("Lev 10", s.getLevels().getLabelForIndex(9));
		s.setNumOuts(3);
		assertArrayEquals(new String[] { "Out 1", "Out 2", "Out 3" }, s.getOutputs().getLabels());
	}

	@Test
	void removingAButtonShiftsTheRestAndTellsTheListeners() {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		List<String> events = new ArrayList<String>();
		s.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		s.removeOutput(0);
		assertEquals(71, s.getNumOuts());
		assertEquals("Out 2", s.getOutputs().getLabelForIndex(0));
		assertEquals(1, s.getOutputs().getValueForIndex(0));
		assertEquals(List.of("numOuts", "outputs"), events);
	}

	@Test
	void globalLabelsNameTheDefaultButtons() {
		GlobalLabelsProvider.instance().getGlobalLabelsData().setSrcLabel(4, "VTR 5");
		GlobalLabelsProvider.instance().getGlobalLabelsData().setDestLabel(80, "MON 81");
		try {
			NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
			assertEquals("VTR 5", s.getInputs().getLabelForIndex(4));
			s.setNumOuts(81);
			assertEquals("MON 81", s.getOutputs().getLabelForIndex(80));
		} finally {
			GlobalLabelsProvider.instance().getGlobalLabelsData().setSrcLabel(4, "");
			GlobalLabelsProvider.instance().getGlobalLabelsData().setDestLabel(80, "");
		}
	}

	@Test
	void theEditableCopyClampsItsValuesAndWritesThemBackOnCommit() {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		NKVCPSettingsForConfig copy = new NKVCPSettingsForConfig(s);
		assertFalse(copy.isChanged());
		copy.setNumOuts(5000);
		copy.setNumIns(-3);
		copy.setNumLevels(40);
		copy.setNkAddress(300);
		assertEquals(1000, copy.getNumOuts());
		assertEquals(0, copy.getNumIns());
		assertEquals(32, copy.getNumLevels());
		assertEquals(254, copy.getNkAddress());
		assertEquals(72, s.getNumOuts(), "the settings change only on commit");
		assertTrue(copy.isChanged());
		assertTrue(copy.isCustomSettings());

		copy.commit();
		assertEquals(1000, s.getNumOuts());
		assertEquals(1000, s.getOutputs().getSize());
		assertEquals(0, s.getInputs().getSize());
		copy.revert();
		assertEquals(32, copy.getNumLevels());
		assertFalse(copy.isCustomSettings());
	}

	@Test
	void buttonsAddedOnTheSwitchboardSurviveTheSettingsDialog() {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		NKVCPSettingsForConfig copy = new NKVCPSettingsForConfig(s);
		s.setNumLevels(9);
		s.commitLevelChanges();
		s.getInputs().getLabels()[0] = "CAM 1";
		s.commitInputChanges();
		assertEquals(9, copy.getNumLevels());
		assertEquals("CAM 1", copy.getInputs().getLabelForIndex(0));

		copy.commit();
		assertEquals(9, s.getNumLevels());
		assertEquals(9, s.getLevels().getSize());
		assertEquals("CAM 1", s.getInputs().getLabelForIndex(0));
	}

	@Test
	void nksFilesRoundTripEveryPropertyButTheName() throws Exception {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		s.setName("Studio");
		s.setNumIns(16);
		s.setNumOuts(20);
		s.setNumLevels(4);
		s.setNkAddress(10);
		s.setProtectEnabled(true);
		s.setMcEnabled(true);
		s.setVirtualEnabled(true);
		s.getInputs().getLabels()[3] = "CAM 4";
		s.getOutputs().getValues()[0] = 40;
		s.getLevels().getLabels()[1] = "HD";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder enc = new XMLEncoder(out)) {
			enc.writeObject(s);
		}
		String xml = out.toString(StandardCharsets.UTF_8);
		assertTrue(xml.contains("class=\"com.talia.modules.nkseries.vcp.NKVCPSettingsSingle\""));
		assertFalse(xml.contains("Studio"), "the BeanInfo leaves the name out");

		NKVCPSettingsSingle loaded;
		try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
			loaded = (NKVCPSettingsSingle) dec.readObject();
		}
		assertEquals("IPS0000009", loaded.getSerialNum());
		assertEquals(16, loaded.getNumIns());
		assertEquals(20, loaded.getNumOuts());
		assertEquals(4, loaded.getNumLevels());
		assertEquals(10, loaded.getNkAddress());
		assertTrue(loaded.getProtectEnabled() && loaded.getMcEnabled() && loaded.getVirtualEnabled());
		assertEquals(s.getInputs(), loaded.getInputs());
		assertEquals(s.getOutputs(), loaded.getOutputs());
		assertEquals(s.getLevels(), loaded.getLevels());

		NKVCPSettingsForConfig copy = new NKVCPSettingsForConfig(new NKVCPSettingsSingle("IPS0000009"));
		copy.copyNoCommit(loaded);
		copy.commit();
		assertEquals("CAM 4", copy.getSource().getInputs().getLabelForIndex(3));
		assertEquals(40, copy.getSource().getOutputs().getValueForIndex(0));
	}
}
