/*
 * A dialog that previews importing key bindings, either from a keymap picked in a combo or from an
 * XML file chosen with the browse button. A private KeyController is built from the caller's
 * controller, and its binding model serves as the import preview model. Loaded bindings are merged
 * into that model and shown in a filtered three-column tree: command, current binding and proposed
 * binding. A property change listener on the controller turns model events into tree and combo
 * refreshes, so createDialogArea registers it before it sets the viewer inputs. The browse image
 * is created in the constructor and freed when the dialog area's parent is disposed.
 */
package com.tallarix.rice.keymaps.importexport.ui;

import com.tallarix.rice.keymaps.KeymapMessages;
import com.tallarix.rice.keymaps.importexport.ui.jface.DefaultKeymapContentProvider;
import com.tallarix.rice.keymaps.importexport.ui.jface.DefaultKeymapLabelProvider;
import com.tallarix.rice.keymaps.importexport.ui.jface.DummyKeymapElement;
import com.tallarix.rice.keymaps.importexport.ui.jface.ImportPreviewContentProvider;
import com.tallarix.rice.keymaps.importexport.ui.jface.ImportPreviewLabelProvider;
import com.tallarix.rice.keymaps.model.BindingElement;
import com.tallarix.rice.keymaps.model.ImportPreviewElement;
import com.tallarix.rice.keymaps.model.ImportPreviewModel;
import com.tallarix.rice.keymaps.model.KeyController;
import com.tallarix.rice.keymaps.model.KeymapElement;
import com.tallarix.rice.keymaps.model.TraceUtil;
import com.tallarix.rice.keymaps.preferences.ui.jface.CategoryPatternFilter;
import com.tallarix.rice.keymaps.preferences.ui.jface.MultiColumnComparator;
import com.tallarix.rice.keymaps.preferences.ui.jface.ResortTreeColumn;
import com.tallarix.rice.keymaps.preferences.ui.jface.TriggerColumnEditingSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.commands.Category;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class KeymapImportDialog extends TitleAreaDialog {

	/**
	 * Sets the tree tooltip to the context name of the preview row under the pointer, taken from
	 * the row itself or else from its old element. It recomputes only when the element under the
	 * pointer differs, by identity, from mouseOverElement.
	 */
	private final class TooltipProvider implements MouseMoveListener {
		ImportPreviewElement mouseOverElement = null;

		@Override
		public void mouseMove(MouseEvent e) {
			// getCell returns null when the pointer is not over a cell, for example below the last
			// row, and the current tooltip is then left unchanged.
			ViewerCell cell = previewTreeViewer.getCell(new Point(e.x, e.y));
			if (cell == null)
				return;
			if (mouseOverElement != cell.getElement()) {
				// Rows that are not ImportPreviewElement, such as grouping nodes, get no tooltip.
				if (!(cell.getElement() instanceof ImportPreviewElement)) {
					previewTreeViewer.getTree().setToolTipText(null);
					return;
				}
				mouseOverElement = (ImportPreviewElement)cell.getElement();
				if (mouseOverElement != null) {
					// The proposed element's own context takes precedence over the context of the
					// binding it replaces.
					if (mouseOverElement.getContext() != null) {
						previewTreeViewer.getTree().setToolTipText(String.format(KeymapMessages.KeymapImportDialog_TreeViewerTooltipText, mouseOverElement.getContext().getName()));
						return;
					}
					if (mouseOverElement.getOldElement() != null && mouseOverElement.getOldElement().getContext() != null) {
						previewTreeViewer.getTree().setToolTipText(String.format(KeymapMessages.KeymapImportDialog_TreeViewerTooltipText, mouseOverElement.getOldElement().getContext().getName()));
						return;
					}
				}
				// Reached when neither the element nor its old element has a context.
				previewTreeViewer.getTree().setToolTipText(null);
			}
		}

	}

	/**
	 * Extends the category pattern filter with an optional rule that hides commands that would
	 * have no binding either before or after the import.
	 */
	private final class UnboundCommandPatternFilter extends CategoryPatternFilter {
		private boolean filterUnboundCommands = false;

		public UnboundCommandPatternFilter(boolean filterCategories, Category uncategorized) {
			super(filterCategories, uncategorized);
		}

		@Override
		protected boolean isLeafMatch(Viewer viewer, Object element) {
			if (filterUnboundCommands && element instanceof ImportPreviewElement) {
				ImportPreviewElement pe = (ImportPreviewElement)element;
				TriggerSequence proposedSequence = pe.getTriggerSequence();
				TriggerSequence currentSequence = pe.getOldElement()!=null?pe.getOldElement().getTriggerSequence():null;
				// A row is hidden only when both triggers are null; a command with a current
				// binding but no proposed one stays visible.
				if (proposedSequence==null && currentSequence==null) {
					return false;
				}
			}
			// Rows kept by the unbound rule must still match the typed text pattern.
			return super.isLeafMatch(viewer, element);
		}

		public boolean isFilterUnboundCommands() {
			return filterUnboundCommands;
		}

		/**
		 * Changing the flag does not refilter by itself; the caller has to refresh the viewer, as
		 * the checkbox listener does.
		 */
		public void setFilterUnboundCommands(boolean filterUnboundCommands) {
			this.filterUnboundCommands = filterUnboundCommands;
		}
	}

	private static boolean DEBUG = false;
	private Image browseImage;
	private Button browseButton;
	private ComboViewer selectKeymapComboViewer;
	/**
	 * Separate controller instance owned by this dialog; it holds the keymap model behind the
	 * combo and the binding model used as the preview tree input.
	 */
	private KeyController privateController;
	private UnboundCommandPatternFilter patternFilter;
	private FilteredTree filteredTree;
	private TreeViewer previewTreeViewer;

	public KeymapImportDialog(Shell parentShell, KeyController baseController, CategoryPatternFilter filter) {
		super(parentShell);
		// A new filter is built from the caller's filter settings rather than sharing that filter,
		// so toggling the unbound option here affects only this dialog's tree.
		patternFilter = new UnboundCommandPatternFilter(filter.isFilteringCategories(),filter.getUncategorizedCategory());
		// The dialog owns this image and releases it in dispose.
		browseImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.tallarix.rice.dashboardsuite", "icons/atv/folder.gif").createImage();
		privateController = new KeyController();
		// Notifications stay off while the controller is initialised and its contexts filtered,
		// then are turned back on so that later changes reach the listener registered in
		// createDialogArea.
		privateController.setNotifying(false);
		privateController.init(PlatformUI.getWorkbench(), baseController);
		privateController.filterContexts(true, true, true);
		privateController.setNotifying(true);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.tallarix.rice.keymaps.keymap_import_dialog");
		setTitle(KeymapMessages.KeymapImportDialog_Title);
		setMessage(KeymapMessages.KeymapImportDialog_MainMessage);
		Composite parentComposite = (Composite)super.createDialogArea(parent);
		// Disposing the parent also frees the browse image, so the image lives only as long as the
		// dialog area.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		Composite control = new Composite(parentComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 10;
		control.setLayout(gridLayout);

		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		control.setLayoutData(gd);

		// row 1 - text label
		Label selectKeymapLabel = new Label(control, SWT.NONE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		selectKeymapLabel.setLayoutData(gd);
		selectKeymapLabel.setText(KeymapMessages.KeymapImportDialog_Label_SelectImportSource);

		if (DEBUG) {
			selectKeymapLabel.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent e) {
					TraceUtil.dumpModel(privateController.getBindingModel());
				}
			});
		}

		// row 2 - dropdown and button
		Composite row2Composite = new Composite(control, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		row2Composite.setLayout(gridLayout);
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		row2Composite.setLayoutData(gd);

		selectKeymapComboViewer = new ComboViewer(row2Composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		selectKeymapComboViewer.getCombo().setLayoutData(gd);
		selectKeymapComboViewer.setContentProvider(new DefaultKeymapContentProvider());
		selectKeymapComboViewer.setLabelProvider(new DefaultKeymapLabelProvider());
		selectKeymapComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) selectKeymapComboViewer.getSelection();
				// The placeholder entry does not stand for a real keymap and triggers no merge.
				if (selection.getFirstElement() instanceof DummyKeymapElement) {
					return;
				}
				// Clearing first guarantees that the next call is a change from null. The listener
				// ignores the null event but still receives the keymap even if the user picks the
				// same one again.
				privateController.getKeymapModel().setSelectedElement(null);
				privateController.getKeymapModel().setSelectedElement((KeymapElement)selection.getFirstElement());
			}
		});

		browseButton = new Button(row2Composite, SWT.NONE);
		gd = new GridData(GridData.FILL, GridData.FILL, false, false);
		browseButton.setLayoutData(gd);
		browseButton.setImage(browseImage);
		browseButton.setToolTipText(KeymapMessages.KeymapImportDialog_BrowseButtonTooltipText);
		browseButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleFileImport();
			}
		});


		// row 3 - preview label
		Label previewLabel = new Label(control, SWT.NONE);
		previewLabel.setText(KeymapMessages.KeymapImportDialog_Label_PreviewResults);
		gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		previewLabel.setLayoutData(gd);


		// row 4 - tree view command, old key, new key
		filteredTree = new FilteredTree(control, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION, patternFilter, true);
		previewTreeViewer = filteredTree.getViewer();
		// The comparator covers three columns; the ResortTreeColumn indexes 0, 1 and 2 below must
		// match the order in which the columns are created.
		MultiColumnComparator comparator = new MultiColumnComparator(3);
		previewTreeViewer.setComparator(comparator);
		previewTreeViewer.getTree().addMouseMoveListener(new TooltipProvider());

		Tree previewTree = previewTreeViewer.getTree();
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		previewTree.setLayoutData(gd);
		previewTree.setHeaderVisible(true);
		previewTree.setLinesVisible(true);

		TreeViewerColumn commandNameColumnViewer = new TreeViewerColumn(previewTreeViewer, SWT.NONE);
		TreeColumn commandNameColumn = commandNameColumnViewer.getColumn();
		commandNameColumn.setText(KeymapMessages.KeymapImportDialog_Column_Command);
		commandNameColumn.setWidth(300);
		commandNameColumn.addSelectionListener(new ResortTreeColumn(comparator, commandNameColumn, previewTreeViewer, 0));

		TreeViewerColumn oldTriggerColumnViewer = new TreeViewerColumn(previewTreeViewer, SWT.NONE);
		TreeColumn oldTriggerColumn = oldTriggerColumnViewer.getColumn();
		oldTriggerColumn.setText(KeymapMessages.KeymapImportDialog_Column_OldBinding);
		oldTriggerColumn.setWidth(90);
		oldTriggerColumn.addSelectionListener(new ResortTreeColumn(comparator, oldTriggerColumn, previewTreeViewer, 1));

		TreeViewerColumn newTriggerColumnViewer = new TreeViewerColumn(previewTreeViewer, SWT.NONE);
		// Only the new-binding column has editing support, so the proposed trigger is the only
		// value a user can change in the tree.
		newTriggerColumnViewer.setEditingSupport(new TriggerColumnEditingSupport(privateController, previewTreeViewer));

		TreeColumn newTriggerColumn = newTriggerColumnViewer.getColumn();
		newTriggerColumn.setText(KeymapMessages.KeymapImportDialog_Column_NewBinding);
		newTriggerColumn.setWidth(90);
		newTriggerColumn.addSelectionListener(new ResortTreeColumn(comparator, newTriggerColumn, previewTreeViewer, 2));

		previewTreeViewer.setColumnProperties(new String[] { "command", "oldtrigger", "newtrigger" });
		previewTreeViewer.setContentProvider(new ImportPreviewContentProvider());
		previewTreeViewer.setLabelProvider(new ImportPreviewLabelProvider(privateController));

		// The header's initial sort indicator is set to agree with the comparator's starting
		// direction on the command column.
		previewTree.setSortColumn(commandNameColumn);
		previewTree.setSortDirection(comparator.isAscending() ? SWT.UP : SWT.DOWN);

		// row 5 - checkbox
		final Button filterUnboundCommandsButton = new Button(control, SWT.CHECK);
		filterUnboundCommandsButton.setText(KeymapMessages.KeymapImportDialog_FilterUnboundButtonText);
		// The filter flag has to be set before refresh, because refresh re-runs isLeafMatch on
		// every row.
		filterUnboundCommandsButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// set proper flag for pattern matcher
				patternFilter.setFilterUnboundCommands(filterUnboundCommandsButton.getSelection());
				// regenerate tree
				previewTreeViewer.refresh();
			}
		});

		//
		//END UI WORK SECTION
		//

		// setup listeners
		IPropertyChangeListener treeUpdateListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Selecting a keymap in the keymap model loads that keymap's bindings and merges
				// them into the preview. Redraw is turned off during the merge so that the tree
				// does not repaint for each change the merge causes.
				if ("commonModel.selectedElement".equals(event.getProperty()) && event.getSource()==privateController.getKeymapModel() ) {
					// IF setting dummy keymap element THEN don't merge keymap
					if (event.getSource() instanceof DummyKeymapElement) return;
					// Skips the null selection set just before each real selection in the combo
					// listener.
					if (event.getNewValue()==null) return;
					// need to merge keymap
					previewTreeViewer.getTree().setRedraw(false);
					Binding[] bindings = KeyController.loadBindingsFromKeymap((KeymapElement)event.getNewValue());
					getImportPreviewModel().mergeBindings(bindings);
					previewTreeViewer.getTree().setRedraw(true);
					previewTreeViewer.refresh();
				} else
				if (event.getSource() == getImportPreviewModel() && "commonModel.selectedElement".equals(event.getProperty())) {
					// copy model selection to the tree
					Object newVal = event.getNewValue();
					// Copies a selection made in the preview model into the tree and scrolls it
					// into view.
					StructuredSelection structuredSelection = (newVal == null ? null : new StructuredSelection(newVal));
					previewTreeViewer.setSelection(structuredSelection, true);
				} else

				if (event.getSource() instanceof BindingElement && "modelelement.modelObject".equals(event.getProperty())) {	// IF key binding properties updated THEN update viewer
					// Updates only the labels of the changed element instead of refreshing the
					// whole tree.
					previewTreeViewer.update(event.getSource(), null);
				} else
				if ("keymapModel.keymaps".equals(event.getProperty())) {	// IF key maps set THEN force update of viewer to show key maps
					// The combo re-reads its content provider when the list of keymaps changes.
					selectKeymapComboViewer.refresh();
				} else
				if ("bindingElement.conflict".equals(event.getProperty())) {	// ELSE IF key binding conflict THEN update viewer
					previewTreeViewer.update(event.getSource(), null);
				} else
				if ("bindingElement.trigger".equals(event.getProperty())) {	// ELSE IF key binding trigger THEN update viewer
					previewTreeViewer.update(event.getSource(), null);
				} else
				if ("bindingElement.context".equals(event.getProperty())) {	// ELSE IF key binding context THEN update viewer
					previewTreeViewer.update(event.getSource(), null);
				} else
				if ("bindingModel.bindingAdd".equals(event.getProperty())) {	// ELSE IF key model add THEN update viewer
					// The binding model is also the tree input, returned by getImportPreviewModel,
					// so added bindings are attached as children of the root.
					previewTreeViewer.add(privateController.getBindingModel(), event.getNewValue());
				} else
				if ("bindingModel.bindingRemove".equals(event.getProperty())) {	// ELSE IF key model remove THEN update viewer
					previewTreeViewer.remove(event.getNewValue());
				} else
				if ("bindingModel.bindingFilter".equals(event.getProperty())) {
					previewTreeViewer.refresh();
				}
			}
		};
		// Registered only after all viewers exist, because every branch touches previewTreeViewer
		// or selectKeymapComboViewer.
		privateController.addPropertyChangeListener(treeUpdateListener);

		//
		// INPUT SECTION
		//
		selectKeymapComboViewer.setInput(privateController.getKeymapModel());
		// Selecting through the SWT widget sends no selection event, so this does not merge any
		// keymap; a merge happens only when the user makes a choice.
		selectKeymapComboViewer.getCombo().select(0);
		// The input is set after the listener is in place so that events raised while the tree
		// fills are not missed.
		previewTreeViewer.setInput(getImportPreviewModel());

		return parentComposite;
	}

	protected void dispose() {
		// The guard keeps the image from being disposed a second time if dispose runs again.
		if (browseImage != null && !browseImage.isDisposed()) {
			browseImage.dispose();
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	@Override
	protected Point getInitialSize() {
		// Initial width and height in pixels; isResizable lets the user change them.
		return new Point(540, 600);
	}

	/**
	 * Lets the user pick an XML file, then loads its bindings into the preview model with a busy
	 * cursor. Open and read failures are reported in error dialogs instead of being thrown.
	 */
	private void handleFileImport() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setText(KeymapMessages.KeymapImportDialog_ImportFileDialog_Title);
		fd.setFilterExtensions(new String[] { "*.xml" });
		fd.setFilterIndex(0);
		// open returns null when the user cancels the dialog, and then nothing is imported.
		String importLocation = fd.open();
		if (importLocation!=null) {
			File importFile = new File(importLocation);
			final FileReader reader;
			try {
				// The reader is opened outside the busy runnable so that a missing file can abort
				// with an error before any work starts.
				reader = new FileReader(importFile);
			} catch (FileNotFoundException ex) {
				MessageDialog.openError(getShell(), "Error opening keyboard shortcuts file",
						String.format("Unable to open the keyboard shortcuts file:\n%s", ex.getLocalizedMessage()));
				return;
			}
			// showWhile runs the runnable on the calling UI thread and returns only when it
			// finishes, so the refresh below sees the merged bindings.
			BusyIndicator.showWhile(getShell().getDisplay(), new Runnable(){
				@Override
				public void run() {
					try {
						previewTreeViewer.getTree().setRedraw(false);
						// Any Throwable from parsing or merging is caught and shown, so a
						// malformed file leaves the dialog open with the preview as it was before
						// the merge began.
						Binding[] userBindings = privateController.loadBindingsFromReader(reader);
						getImportPreviewModel().mergeBindings(userBindings);
					} catch (Throwable t) {
						MessageDialog.openError(getShell(),
								"Error reading keyboard shortcuts from file",
								String.format("An error occured reading keyboard shortcuts from file:\n%s", t.getLocalizedMessage()));
					} finally {
						// re-enable drawing even when the file could not be read
						previewTreeViewer.getTree().setRedraw(true);
						if (reader!=null) try {
							reader.close();
						} catch (IOException ex){ /* ignore exception on close */	}
					}
				}
			});
			// Runs whether or not the load succeeded, so the tree always reflects the current
			// state of the preview model.
			previewTreeViewer.refresh();
		}
	}

	/**
	 * Assumes the private controller's binding model is an ImportPreviewModel. If it is not, the
	 * cast throws ClassCastException in every listener that calls this method.
	 */
	public ImportPreviewModel getImportPreviewModel() {
		return (ImportPreviewModel)privateController.getBindingModel();
	}
}
