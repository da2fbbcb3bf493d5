/*
 * Shows an Eclipse progress monitor's task names on a Swing loader panel over the given component.
 * Off the event dispatch thread, the display calls re-queue themselves with invokeLater, so panel
 * updates run on the Swing thread in call order. beginTask must come before done, since done
 * passes back the token that beginTask stored. Work amounts are ignored, and cancellation is a
 * flag that can only be set.
 */
package com.tallarix.rice.p2.ui2.ui;

import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.swingbean.LoaderPanel;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 *
 * This class serves to give access from a JCompoent to eclipse
 * progress monitors using a swing style.
 */
public class SwingProgressMonitor implements IProgressMonitor {

	private ILoaderPanel loader = new LoaderPanel();
	/**
	 * Token from initForPanel, handed to loadComplete in done; it stays null until beginTask has
	 * run on the event thread.
	 */
	private Object validation;
	private boolean canceled = false;
	private JComponent parent;
	
	public SwingProgressMonitor(JComponent panel){
		parent = panel;
	}
	/**
	 * @{inheritDoc}
	 */
	public void beginTask(final String name, final int totalWork) {
		// Off the event thread the call is queued and returns at once, without waiting for the
		// panel.
		if(! SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					beginTask(name, totalWork);
				}
			});
			return;
		}
		validation = loader.initForPanel(parent, true);
		loader.showLoadProgress(name);
	}

	/**
	 * @{inheritDoc}
	 */
	public void done() {
		if(! SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					done();
				}
			});
			return;
		}
		loader.loadComplete(validation);
	}

	/**
	 * @{inheritDoc}
	 */
	public void internalWorked(double work) {
		// progress amounts are not displayed
	}

	/**
	 * @{inheritDoc}
	 */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * @{inheritDoc}
	 */
	public void setCanceled(boolean value) {
		// Once true the flag stays true, so setCanceled(false) has no effect.
		if(value == true && canceled == false){
			canceled = true;
		}
	}

	/**
	 * @{inheritDoc}
	 */
	public void setTaskName(final String name) {
		if(! SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					setTaskName(name);
				}
			});
			return;
		}
		loader.showLoadLabel(name);
	}

	/**
	 * @{inheritDoc}
	 */
	public void subTask(final String name) {
		if(! SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					subTask(name);
				}
			});
			return;
		}
		// Sub-task names go to the same progress display that beginTask uses.
		loader.showLoadProgress(name);
	}

	/**
	 * @{inheritDoc}
	 */
	public void worked(int work) {
		// progress amounts are not displayed
	}

}
