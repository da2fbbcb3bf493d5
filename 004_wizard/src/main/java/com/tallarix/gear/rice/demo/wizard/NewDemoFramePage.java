/*
 * The page collects a file path, a display name and a remember flag, and marks itself complete
 * only when the path names an existing file ending in .frame, .ogd or .tvc and the name is not
 * empty. Choosing a file through the dialog fills both text fields, and every edit of either field
 * revalidates through dialogChanged and updateStatus. The getters read the widgets directly, so
 * they work only after createControl has built them.
 */
package com.tallarix.gear.rice.demo.wizard;

import com.tallarix.gear.rice.demo.Activator;

import java.io.File;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for choosing the demo file, the connection name and
 * whether the connection is remembered.
 */

public class NewDemoFramePage extends WizardPage {
	private Text fileText;
	private Text nameText;
	private Button rememberConnection;


	/**
	 * Constructor for NewDemoFramePage.
	 * @param selection
	 */
	public NewDemoFramePage(ISelection selection) {
		super("wizardPage");
		setTitle("openGear Demo Frame");
		setDescription("This wizard allows you to simulate a connection to an openGear frame.  The frame's configuration settings are stored in a file.");
		
		setImageDescriptor(Activator.getImageDescriptor("icons/openGear-wizard.gif"));
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// The layout object is already attached, so these later changes still apply; two columns
		// pair each label with its control.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
 
		Label label = new Label(container, SWT.NULL);
		label.setText("&Load from file:");

		Button loadButton = new Button(container,SWT.PUSH);
		loadButton.setText("Choose File");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		loadButton.setLayoutData(gd);
		loadButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {				
			}

			public void widgetSelected(SelectionEvent e) {
				
				final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFilterNames(new String[] {"All Valid Files (*.frame, *.ogd, *.tvc)", "openGear Demo Frame (*.frame)", "Saved Device Configuration (*.ogd)", "Tree View Configuration (*.tvc)", "All Files (*.*)"});
				dialog.setFilterExtensions(new String[] {"*.frame;*.ogd;*.tvc", "*.frame", "*.ogd", "*.tvc", "*.*"});
				dialog.setFileName("demo.frame");
				String fileName = dialog.open();
				
				if (fileName != null) {
					File file = new File(fileName);
					
					String namePart = file.getName();
					// Cuts at the first dot, so "demo.v2.frame" gives "demo"; the check is > 0
					// rather than >= 0 so a name that starts with a dot keeps its full text
					// instead of becoming empty.
					if (namePart.indexOf('.') > 0) {
						namePart = namePart.substring(0, namePart.indexOf('.'));
					}
					// Each setText fires the modify listener, so validation runs twice; the status
					// after the second call, with both fields set, is the one that stays.
					nameText.setText(namePart);
					
					fileText.setText(fileName);
				}
			}
			
		});
		
		label = new Label(container, SWT.NULL);
		label.setText("&Name:");

		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
				
		label = new Label(container, SWT.NULL);
		label.setText("&Demo File:");

		fileText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fileText.setLayoutData(gd);
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});	
		
		label = new Label(container, SWT.NULL);
		label.setText("&Remember Connection:");

		rememberConnection = new Button(container, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		rememberConnection.setLayoutData(gd);	

		// At this point the path is empty, so dialogChanged clears any error but leaves the page
		// incomplete until a file is entered.
		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Sets the default name and remembers the connection by default.
	 */

	private void initialize() {

		// This fires the name listener, which is safe only because fileText was created earlier in
		// createControl.
		nameText.setText("Demo Frame");
		rememberConnection.setSelection(true);
	}

	/**
	 * Checks that the chosen file exists and has a supported extension,
	 * then updates the page status.
	 */

	private void dialogChanged() {
		
		// An empty or blank path skips the file checks, but updateStatus still keeps the page
		// incomplete unless the untrimmed path is non-empty.
		if (getValFile().trim().length() > 0) {
			File theFile = new File(getValFile());
			
			if (!theFile.exists()) {
				updateStatus("The chosen file does not exist.");
				return;
			} else {
				// Disabled for .ogd because performFinish uses a fixed node name for those files;
				// the field must still hold text for the page to complete.
				nameText.setEnabled(!theFile.getName().toLowerCase().endsWith(".ogd"));
				
				// The extension test ignores case, so "DEMO.FRAME" is accepted.
				if (!(theFile.getName().toLowerCase().endsWith(".frame") || theFile.getName().toLowerCase().endsWith(".ogd") || theFile.getName().toLowerCase().endsWith(".tvc"))) {
					updateStatus("The chosen file is not valid.");
					return;
				}
			}
		}
		
		updateStatus(null);
		
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		
		// The name length is not trimmed, so a name of one space still counts as given.
		setPageComplete((message == null) 
				&& (getValFile().length() != 0) 
				&& (getValName().length() != 0));
	}
	
	public String getValName() {
		return nameText.getText();
	}
	
	public String getValFile() {
		return fileText.getText();
	}

	public String getValRemember() {
		// Yields "true" or "false", which performFinish stores as the rememberConnection setting
		// only for .frame files.
		return String.valueOf(rememberConnection.getSelection());
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Each time the page is shown, the name is selected so typing replaces it.
		nameText.setFocus();
		nameText.selectAll();
	}
	
}
