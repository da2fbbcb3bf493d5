package com.tallarix.nk.vcp.options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * The labels of one IPS's switchboard, one tab each for the outputs, inputs
 * and levels, edited in the given settings copy. When the panel is hidden
 * (its dialog closed), a cell still being edited is committed.
 */
public class EditLabelsContainerPanel extends JPanel {

	private static final long serialVersionUID = 2386404212578390815L;

	public EditLabelsContainerPanel(NKVCPSettingsForConfig settings) {
		super(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Outputs", new LabelEditPanel(LabelEditPanel.TYPE_OUTPUT, settings));
		tabs.addTab("Inputs", new LabelEditPanel(LabelEditPanel.TYPE_INPUT, settings));
		tabs.addTab("Levels", new LabelEditPanel(LabelEditPanel.TYPE_LEVEL, settings));
		add(tabs, BorderLayout.CENTER);

		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing())
					stopEditing(EditLabelsContainerPanel.this);
			}
		});
	}

	private static void stopEditing(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable && ((JTable) child).isEditing())
				((JTable) child).getCellEditor().stopCellEditing();
			if (child instanceof Container)
				stopEditing((Container) child);
		}
	}
}
