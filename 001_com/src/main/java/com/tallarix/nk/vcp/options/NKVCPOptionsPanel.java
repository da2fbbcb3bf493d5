/*
 * Builds a Swing panel with an options table for the given model in the centre and a two-part
 * strip below it, and commits edits through the table panel, then the model.
 */
package com.tallarix.nk.vcp.options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class NKVCPOptionsPanel extends JPanel {
	
	private JPanel bottomPanel;
	private NKVCPOptionsTablePanel tablePanel;
	
	private NKVCPModel model;
	
	public NKVCPOptionsPanel(NKVCPModel model) {
		
		this.model = model;
		this.setLayout(new BorderLayout());
		
		this.createButtons();
		
		tablePanel = new NKVCPOptionsTablePanel(model);
		this.add(tablePanel, BorderLayout.CENTER);
		
		bottomPanel = new JPanel();
		// The no-argument GridLayout puts its components in one row, so the two inner panels split
		// the strip into equal left- and right-aligned halves.
		bottomPanel.setLayout(new GridLayout());
		JPanel innerLeft = new JPanel();
		JPanel innerRight = new JPanel();
		innerLeft.setLayout(new FlowLayout(FlowLayout.LEFT));
		innerRight.setLayout(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(innerLeft);
		bottomPanel.add(innerRight);
		JPanel bottomPanelHolder = new JPanel();
		bottomPanelHolder.setLayout(new BorderLayout());
		bottomPanelHolder.add(bottomPanel, BorderLayout.NORTH);
		this.add(bottomPanelHolder, BorderLayout.SOUTH);
		
	}
	
	private void createButtons() {
	}
	
	public void commit() {
		// The table panel commits before the model's own commit.
		this.tablePanel.commit();
		this.model.commitChanges();
	}
	
	void update() {
		NKVCPModel.getDefault();
	}

}
