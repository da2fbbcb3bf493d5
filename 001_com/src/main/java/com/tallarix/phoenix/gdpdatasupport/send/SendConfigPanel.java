/*
 * Lays out a Swing panel with a titled "Select Devices" area on top and a "Select Pages" column of
 * checkboxes filling the rest. Only the constructor calls initComponents, so each field is
 * assigned once.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SendConfigPanel extends JPanel {

	private JCheckBox jCheckBox1;
	private JCheckBox jCheckBox2;
	private JCheckBox jCheckBox3;
	private JCheckBox jCheckBox4;
	private JCheckBox jCheckBox5;
	private JCheckBox jCheckBox6;
	private JPanel jPanel1;
	private JPanel jPanel2;
	
	public SendConfigPanel() {
		initComponents();
	}

	/**
	 * Initialize all of the components of the panel.
	 */
	private void initComponents() {
		jCheckBox2 = new JCheckBox();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jCheckBox3 = new JCheckBox();
		jCheckBox1 = new JCheckBox();
		jCheckBox6 = new JCheckBox();
		jCheckBox5 = new JCheckBox();
		jCheckBox4 = new JCheckBox();


		jCheckBox2.setText("jCheckBox2");
		// An empty border and zero margin strip the padding so each box sits tight in its grid
		// cell.
		jCheckBox2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox2.setMargin(new Insets(0, 0, 0, 0));

		this.setLayout(new BorderLayout());

		jPanel1.setLayout(new BorderLayout());
		jPanel1.setBorder(BorderFactory.createTitledBorder("Select Devices"));
		
		// jPanel1 has no children yet; at NORTH it gets only its preferred height, which is mostly
		// the titled border.
		this.add(jPanel1, BorderLayout.NORTH);

		// Six equal rows in one column; five checkboxes go in below, in the order 3, 1, 6, 5, 4,
		// leaving the sixth row empty.
		jPanel2.setLayout(new GridLayout(6, 1));
		jPanel2.setBorder(BorderFactory.createTitledBorder("Select Pages"));


		jCheckBox3.setText("jCheckBox3");
		jCheckBox3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox3.setMargin(new Insets(0, 0, 0, 0));
		jPanel2.add(jCheckBox3);

		jCheckBox1.setText("jCheckBox1");
		jCheckBox1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox1.setMargin(new Insets(0, 0, 0, 0));
		jPanel2.add(jCheckBox1);

		jCheckBox6.setText("jCheckBox6");
		jCheckBox6.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox6.setMargin(new Insets(0, 0, 0, 0));
		jPanel2.add(jCheckBox6);

		jCheckBox5.setText("jCheckBox5");
		jCheckBox5.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox5.setMargin(new Insets(0, 0, 0, 0));
		jPanel2.add(jCheckBox5);

		jCheckBox4.setText("jCheckBox4");
		jCheckBox4.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCheckBox4.setMargin(new Insets(0, 0, 0, 0));
		jPanel2.add(jCheckBox4);

		// At CENTER the page grid takes all space left below the device area.
		this.add(jPanel2, BorderLayout.CENTER);

	}

}
