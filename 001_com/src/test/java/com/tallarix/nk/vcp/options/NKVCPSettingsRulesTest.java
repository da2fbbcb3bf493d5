/*
 * Checks the rules of the switchboard settings for one IPS serial: how input, output and level
 * counts resize their label lists, how removals shift the buttons and notify listeners, and how
 * global labels name default buttons. It also checks NKVCPSettingsForConfig, the editable copy.
 * The copy clamps its values and leaves the settings alone until commit, and it still sees changes
 * the settings commit while it exists. The last test registers proxy IPS objects in the shared
 * IPSCommsRegistry and checks that the NKVCPModel singleton creates and drops settings as they
 * come and go.
 */
package com.tallarix.nk.vcp.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.ipscomms.api.IPSComms;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the switchboard settings: label counts and resizing, the editable copy the settings
 * dialog works on, and the model's one settings per IPS online.
 */
class NKVCPSettingsRulesTest {

	/**
	 * Resets the shared global source and destination label models before each test, so default
	 * button labels come from the settings' own numbering and not from labels another test left
	 * behind. The cast is needed because reset is reached through the data file's models.
	 */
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

		// The last input is given the value 99 so the two new inputs continue from it, at 100 and
		// 101. Labels show value plus one, so index 73 with value 101 is labelled "In 102". Value
		// 71 no longer maps to an index because its slot now holds 99.
		s.getInputs().getValues()[71] = 99;
		s.setNumIns(74);
		assertEquals(74, s.getInputs().getSize());
		assertEquals(100, s.getInputs().getValueForIndex(72));
		assertEquals("In 102", s.getInputs().getLabelForIndex(73));
		assertEquals(72, s.getInputs().getIndexForValue(100));
		assertEquals(-1, s.getInputs().getIndexForValue(71));

		// Level labels number from 1, so index 9 reads "Lev 10". Shrinking outputs to 3 keeps only
		// the first three default labels.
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
		// Removing index 0 shifts every later output down one, keeping its label and value.
		// Listeners hear numOuts before outputs, in that order.
		s.removeOutput(0);
		assertEquals(71, s.getNumOuts());
		assertEquals("Out 2", s.getOutputs().getLabelForIndex(0));
		assertEquals(1, s.getOutputs().getValueForIndex(0));
		assertEquals(List.of("numOuts", "outputs"), events);
	}

	@Test
	void globalLabelsNameTheDefaultButtons() {
		// The provider is a shared singleton, so the labels are cleared again in finally.
		// Destination index 80 lies past the 72 default outputs, so the outputs must grow to 81
		// before its label can be read.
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
		// Each setter clamps its input: outputs to at most 1000, inputs to at least 0, levels to
		// at most 32 and the address to at most 254.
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
		// After commit the committed values become the copy's baseline, so revert keeps 32 levels
		// and clears the custom flag.
		copy.revert();
		assertEquals(32, copy.getNumLevels());
		assertFalse(copy.isCustomSettings());
	}

	@Test
	void buttonsAddedOnTheSwitchboardSurviveTheSettingsDialog() {
		NKVCPSettingsSingle s = new NKVCPSettingsSingle("IPS0000009");
		NKVCPSettingsForConfig copy = new NKVCPSettingsForConfig(s);
		// The settings change after the copy was made, and the changes go in through
		// commitLevelChanges and commitInputChanges. The copy sees them, and its own commit keeps
		// them rather than writing back the values it held before.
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

	/** An IPS in the registry with that serial and type, and no devices. */
	private static IPSComms ips(String serial, String type) {
		// Each proxy gets its own connection. equals and hashCode go by identity, so the registry
		// can tell two proxies apart. Every method not listed answers null.
		IPSConnection connection = new IPSConnection();
		return (IPSComms) Proxy.newProxyInstance(IPSComms.class.getClassLoader(), new Class<?>[] { IPSComms.class },
				(ips, method, args) -> switch (method.getName()) {
					case "getSerialNumber", "getName" -> serial;
					case "getTypeName" -> type;
					case "getConnection" -> connection;
					case "equals" -> ips == args[0];
					case "hashCode" -> System.identityHashCode(ips);
					default -> null;
				});
	}

	@Test
	void theSettingsFollowTheIpsThatComeAndGoBesideAFilteredOne() {
		// The model is a process-wide default and the registry is shared. The filtered panel stays
		// registered while the studio IPS is added and removed, and it is removed in finally so
		// later tests see a clean registry.
		NKVCPModel model = NKVCPModel.getDefault();
		IPSComms panel = ips("FILTER0001", "RCP-QE"), studio = ips("MODEL00001", "IPS");
		IPSCommsRegistry.getInstance().registerIPS(panel);
		try {
			IPSCommsRegistry.getInstance().registerIPS(studio);
			assertNotNull(model.getSettings("MODEL00001"));
			IPSCommsRegistry.getInstance().removeIPS(studio);
			assertNull(model.getSettings("MODEL00001"));
			assertNull(model.getSettings("FILTER0001"));
		} finally {
			IPSCommsRegistry.getInstance().removeIPS(panel);
		}
	}
}
