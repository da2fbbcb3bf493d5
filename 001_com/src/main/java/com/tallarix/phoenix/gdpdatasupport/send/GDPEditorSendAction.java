/*
 * Builds a nested Swing panel for choosing devices and defines a runnable that holds selected
 * pages.
 */
package com.tallarix.phoenix.gdpdatasupport.send;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class GDPEditorSendAction {

	/**
	 * Nests an empty device panel inside a box titled "Select Devices", which fills the centre of
	 * the outer BorderLayout panel.
	 */
	protected void performAction() {
		JPanel devicePanel = new JPanel();

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createTitledBorder("Select Devices"));
		mainPanel.add(devicePanel);

		panel.add(mainPanel, BorderLayout.CENTER);
	}

	private class SendPagesRunnable implements Runnable {

		private Action[] actions;
		private ArrayList<SelectedPage> selectedPages;

		@SuppressWarnings("unused")
		private SendPagesRunnable() {
		}

		public SendPagesRunnable(ArrayList<SelectedPage> selPages) {
			this();
			this.selectedPages = selPages;
		}

		public void run() {
			try {
				// Passing a zero-length array lets toArray allocate one sized to the list.
				SelectedPage[] pages = selectedPages.toArray(new SelectedPage[0]);
			} catch (Exception e) {
			}
		}
	}

}
