/*
 * Tests the import preview: a base controller reads the test workbench's bindings, and a preview
 * controller built on it holds an ImportPreviewModel into which each test merges keymap XML. The
 * tests then check the elements, triggers, conflicts, filtering and the property-change events the
 * controller fired. Each merge goes through loadBindingsFromReader, so XML parsing is part of
 * every merge. applied() writes the model's bindings into the workbench's shared binding manager,
 * and a later open() of the same workbench starts from them.
 */
package com.tallarix.rice.keymaps.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImportPreviewModelTest {
	private TestWorkbench workbench;
	private KeyController preview;
	private ImportPreviewModel model;
	private final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();

	@BeforeEach
	void setUp() throws Exception {
		open(new TestWorkbench());
	}

	/**
	 * The base must be initialised first, because preview.init reads the base's binding manager
	 * and binding model. The listener is added after init, so events fired while the models are
	 * built are not recorded.
	 */
	private void open(TestWorkbench workbench) {
		this.workbench = workbench;
		KeyController base = new KeyController();
		base.init(workbench, null);
		preview = new KeyController();
		preview.init(workbench, base);
		model = (ImportPreviewModel)preview.getBindingModel();
		preview.addPropertyChangeListener(events::add);
	}

	private void merge(String bindings) throws Exception {
		model.mergeBindings(preview.loadBindingsFromReader(new StringReader("<keymap>" + bindings + "</keymap>")));
	}

	/**
	 * Keeps the order of model.elements, which the tests use to tell the reused current element at
	 * index 0 from an element a merge added after it.
	 */
	private List<BindingElement> elements(String commandId) {
		List<BindingElement> found = new ArrayList<BindingElement>();
		for (BindingElement element : model.elements) {
			if (element.getId().equals(commandId)) {
				found.add(element);
			}
		}
		return found;
	}

	private static KeySequence keys(String trigger) throws Exception {
		return KeySequence.getInstance(trigger);
	}

	/** trigger to command id of the active bindings after the workbench took the model's bindings */
	private Map<String, String> applied() {
		// Replaces the workbench's bindings for the rest of the test, not just for this lookup.
		workbench.bindingManager.setBindings(model.getBindings());
		Map<String, String> active = new HashMap<String, String>();
		for (Object o : workbench.bindingManager.getActiveBindingsDisregardingContextFlat()) {
			Binding binding = (Binding)o;
			// Keyed by the trigger's text, so when two active bindings share a trigger only the
			// later one stays in the map.
			active.put(binding.getTriggerSequence().toString(), binding.getParameterizedCommand().getId());
		}
		return active;
	}

	@Test
	void previewStartsUnchangedAndUserBindingsAreDroppedNotUnbound() throws Exception {
		assertEquals(new HashSet<Binding>(List.of(workbench.bindingManager.getBindings())), new HashSet<Binding>(List.of(model.getBindings())));
		for (BindingElement element : model.elements) {
			// The same trigger object, since ImportPreviewElement passes the old element's trigger
			// to its constructor unchanged.
			assertSame(element.getTriggerSequence(), ((ImportPreviewElement)element).getOldElement().getTriggerSequence());
		}
		// the workbench now has a user binding; a second import changes it again
		merge("<binding command='test.close' trigger='CTRL+W'/>");
		// Called only so the workbench takes the merged binding; the returned map is not needed.
		applied();
		open(workbench);
		assertEquals(BindingElement.USER, elements("test.close").get(0).getUserDelta());
		merge("<binding command='test.close' trigger='CTRL+Q'/>");
		int userBindings = 0;
		for (Binding binding : model.getBindings()) {
			if (binding.getType() == Binding.USER) {
				userBindings++;
				assertEquals(keys("CTRL+Q"), binding.getTriggerSequence());
			}
		}
		assertEquals(1, userBindings);
	}

	@Test
	void mergeReplacesTriggersPerCommandAndContext() throws Exception {
		// Both bindings are for test.save in the window context. The first reuses its current
		// element; the second finds no further match, so a new element without an old element is
		// added and fires bindingAdd.
		merge("<binding command='test.save' trigger='CTRL+1'/><binding command='test.save' trigger='CTRL+2'/>");
		List<BindingElement> save = elements("test.save");
		assertEquals(2, save.size());
		assertEquals(keys("CTRL+1"), save.get(0).getTriggerSequence());
		assertEquals(keys("CTRL+2"), save.get(1).getTriggerSequence());
		assertNull(((ImportPreviewElement)save.get(1)).getOldElement());
		assertTrue(events.stream().anyMatch(e -> "bindingModel.bindingAdd".equals(e.getProperty()) && e.getNewValue() == save.get(1)));
		assertEquals(keys("CTRL+O"), elements("test.open").get(0).getTriggerSequence());
		assertNull(applied().get("CTRL+S"));

		// One trigger now, so the element added above is removed rather than unbound. test.open's
		// element is in the window context, not dialogAndWindow, so it does not match; a new
		// element is added and CTRL+O is kept.
		merge("<binding command='test.save' trigger='CTRL+3'/><binding command='test.open' trigger='CTRL+4' context='org.eclipse.ui.contexts.dialogAndWindow'/>");
		assertEquals(List.of(save.get(0)), elements("test.save"));
		assertEquals(keys("CTRL+3"), save.get(0).getTriggerSequence());
		assertTrue(events.stream().anyMatch(e -> "bindingModel.bindingRemove".equals(e.getProperty()) && e.getNewValue() == save.get(1)));
		assertEquals(2, elements("test.open").size());
		assertEquals(keys("CTRL+O"), elements("test.open").get(0).getTriggerSequence());

		model.mergeBindings(KeyController.loadBindingsFromKeymap(preview.getKeymapModel().getKeymaps().get(1)));
		Set<KeySequence> saveTriggers = new HashSet<KeySequence>();
		for (BindingElement element : elements("test.save")) {
			saveTriggers.add((KeySequence)element.getTriggerSequence());
		}
		assertEquals(Set.of(keys("CTRL+S"), keys("CTRL+X CTRL+S")), saveTriggers);
	}

	@Test
	void conflictsAreSameTriggerInSameContext() throws Exception {
		// CTRL+O in the window context is test.open's trigger as well, so both elements form one
		// conflict group.
		merge("<binding command='test.close' trigger='CTRL+O'/>");
		BindingElement close = elements("test.close").get(0);
		BindingElement open = elements("test.open").get(0);
		assertTrue(close.getConflict());
		assertTrue(open.getConflict());
		assertEquals(Set.of(close, open), new HashSet<BindingElement>(preview.getConflictModel().getConflicts(open)));
		assertTrue(events.stream().anyMatch(e -> "bindingElement.conflict".equals(e.getProperty()) && e.getSource() == open));

		// Leaving the group leaves test.open alone in it, so updateConflictsFor clears its flag
		// and drops its map entry.
		close.setTrigger(keys("CTRL+W"));
		assertFalse(close.getConflict());
		assertFalse(open.getConflict());
		assertNull(preview.getConflictModel().getConflicts(open));

		// Same trigger in another context: groups are keyed by context id, so there is no
		// conflict.
		merge("<binding command='test.close' trigger='CTRL+O' context='org.eclipse.ui.contexts.dialogAndWindow'/>");
		assertFalse(open.getConflict());
	}

	@Test
	void filterHidesActionSetContextsAndUncategorizedCommands() throws Exception {
		BindingElement hidden = elements("test.hidden").get(0);
		assertTrue(model.getBindingElements().contains(hidden));
		preview.filterContexts(true, true, false);
		assertFalse(model.getBindingElements().contains(hidden));
		assertTrue(events.stream().anyMatch(e -> "bindingModel.bindingFilter".equals(e.getProperty())));
		preview.filterContexts(false, false, true);
		assertFalse(model.getBindingElements().contains(hidden));
		assertTrue(model.getBindingElements().contains(elements("test.close").get(0)));
		// isConfigurable looks only at the visible binding elements, so a filtered-out command is
		// not configurable.
		assertFalse(preview.getConfigurableCommandModel().isConfigurable("test.hidden"));
		preview.filterContexts(false, false, false);
		assertTrue(model.getBindingElements().contains(hidden));
	}
}
