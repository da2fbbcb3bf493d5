/*
 * Shows the manager's product tree in a JFace tree viewer whose input is the ProductTreeManager
 * itself. The content provider places uncategorized products at the top and gathers the rest into
 * Category folders. Each change the manager reports schedules a refresh on the display thread;
 * after each refresh, status parents seen for the first time are expanded if they ask to be.
 * Remove in the context menu closes the selection only when every selected object allows it, and
 * double-click runs an object's enabled default action. The tree listener is added in
 * createPartControl and removed in dispose.
 */
package com.tallarix.rice.dashboardsuite.views;

import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.ICategorizedObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the product tree: the products grouped in category folders, with
 * their icons and tool tips. Double-click runs a product's default action,
 * the context menu removes products.
 *
 */
public class ProductTreeView extends ViewPart {
	public static final String ID = "com.tallarix.rice.dashboardsuite.views.ProductTreeView";

	private TreeViewer viewer;

	/**
	 * Tied to the parent composite, so images made for labels are disposed with the control.
	 */
	private LocalResourceManager resources;

	private IAction removeAction;

	/**
	 * The status parents already shown, so that their first expansion is set
	 * only once.
	 */
	private final Set<TreeObject> shown = new HashSet<TreeObject>();

	/**
	 * The manager notifies on whatever thread made the change, so the refresh is posted to the UI
	 * thread; events after the control is disposed are dropped.
	 */
	private final IPropertyChangeListener treeListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if (viewer == null || viewer.getControl().isDisposed())
				return;
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		resources = new LocalResourceManager(JFaceResources.getResources(), parent);
		// MULTI allows several selected objects, which the remove logic handles as one
		// all-or-nothing group.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ProductContentProvider());
		viewer.setLabelProvider(new ProductLabelProvider());
		// Without this, the label provider's getToolTipText would never be shown.
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				runDefaultAction(((IStructuredSelection) event.getSelection()).getFirstElement());
			}
		});

		viewer.addTreeListener(new ITreeViewerListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				// the children's items are made after this event
				viewer.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!viewer.getControl().isDisposed())
							expandNewParents();
					}
				});
			}

			public void treeCollapsed(TreeExpansionEvent event) {
			}
		});

		removeAction = new Action("&Remove") {
			@Override
			public void run() {
				removeSelected();
			}
		};
		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, so fillContextMenu rebuilds it and recomputes
		// Remove's enabled state for the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> fillContextMenu(manager));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		// Registration, together with the additions separator, lets other plug-ins contribute
		// object actions to this menu.
		getSite().registerContextMenu(menuManager, viewer);
		getSite().setSelectionProvider(viewer);

		ProductTreeManager productTreeManager = Activator.getDefault().getProductTreeManager();
		// The listener is attached before the input is set, so no change made in between is
		// missed.
		productTreeManager.addPropertyChangeListener(treeListener);
		viewer.setInput(productTreeManager);
		// Handles status parents already present at start; later ones are handled after each
		// refresh.
		expandNewParents();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		Activator.getDefault().getProductTreeManager().removePropertyChangeListener(treeListener);
		super.dispose();
	}

	private void refresh() {
		// Checked again because the posted runnable can run after the control was disposed.
		if (viewer.getControl().isDisposed())
			return;
		viewer.refresh();
		expandNewParents();
	}

	/**
	 * Expands the status parents that first show expanded, once, when the tree
	 * shows them (also inside a folder opened later).
	 */
	private void expandNewParents() {
		// Walks depth first, through an explicit stack, only the TreeItems the control has created
		// so far; items under never-opened nodes do not exist yet, which is why the expansion
		// listener calls this again.
		List<TreeItem> todo = new ArrayList<TreeItem>(Arrays.asList(viewer.getTree().getItems()));
		while (!todo.isEmpty()) {
			TreeItem item = todo.remove(todo.size() - 1);
			Object element = item.getData();
			// shown.add is false for an object seen before, so a parent the user later collapsed
			// is not reopened on the next refresh; every status parent is recorded even if it
			// stays collapsed.
			if (element instanceof StatusTreeParent && shown.add((TreeObject) element) && ((StatusTreeParent) element).isExpanded())
				viewer.setExpandedState(element, true);
			// Children are queued after the possible expansion, so items just created for an
			// expanded parent are visited too.
			todo.addAll(Arrays.asList(item.getItems()));
		}
	}

	private void fillContextMenu(IMenuManager manager) {
		// An empty selection yields an empty list, not null, hence the separate isEmpty check that
		// keeps Remove disabled.
		removeAction.setEnabled(!viewer.getSelection().isEmpty() && getSelectedRemovables() != null);
		manager.add(removeAction);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * @return the selected objects if all may be removed now, else null
	 */
	private List<IRemovableTreeObject> getSelectedRemovables() {
		List<IRemovableTreeObject> list = new ArrayList<IRemovableTreeObject>();
		for (Object o : ((IStructuredSelection) viewer.getSelection()).toList()) {
			// A single object that is not removable, or not removable now, disables removal of the
			// whole selection.
			if (!(o instanceof IRemovableTreeObject) || !((IRemovableTreeObject) o).isRemoveEnabled())
				return null;
			list.add((IRemovableTreeObject) o);
		}
		return list;
	}

	/**
	 * Closes the selected objects, each after its removable children.
	 */
	private void removeSelected() {
		List<IRemovableTreeObject> removables = getSelectedRemovables();
		if (removables == null)
			return;
		// Example: a selected frame that is a container closes its removable children first, then
		// itself; TreeObject.close takes each object out of its parent.
		for (IRemovableTreeObject removable : removables) {
			if (removable instanceof IRemovableTreeObjectContanier) {
				for (TreeObject child : ((IRemovableTreeObjectContanier) removable).getRemoveableTreeObjects())
					child.close();
			}
			removable.close();
		}
	}

	private void runDefaultAction(Object element) {
		if (element instanceof IActionProvider) {
			IAction action = ((IActionProvider) element).getDefaultAction();
			// A missing or disabled default action makes the double-click do nothing; folders have
			// none.
			if (action != null && action.isEnabled())
				action.run();
		}
	}

	/**
	 * A category folder of the product tree.
	 */
	static final class Category {
		final String name;

		final List<TreeObject> products = new ArrayList<TreeObject>();

		Category(String name) {
			this.name = name;
		}

		/**
		 * Equality by name alone lets the folders rebuilt by each getElements call match earlier
		 * ones, so the viewer keeps their expansion and selection across refreshes.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Category && ((Category) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * The products of the manager at the top, those with a category in its
	 * folder; below them their children.
	 */
	static class ProductContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object inputElement) {
			List<Object> elements = new ArrayList<Object>();
			// Insertion order keeps folders where their first product stood. Example: A (no
			// category), B ("Cameras"), C ("Frames"), D ("Cameras") give the top elements A,
			// Cameras[B, D], Frames[C].
			Map<String, Category> categories = new LinkedHashMap<String, Category>();
			for (TreeObject to : ((ProductTreeManager) inputElement).getProductTreeRoot().getChildren()) {
				String name = to instanceof ICategorizedObject ? ((ICategorizedObject) to).getCategory() : null;
				// A missing or blank category puts the product at the top level.
				if (name == null || name.isBlank()) {
					elements.add(to);
				} else {
					Category category = categories.get(name);
					if (category == null) {
						category = new Category(name);
						categories.put(name, category);
						elements.add(category);
					}
					category.products.add(to);
				}
			}
			return elements.toArray();
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Category)
				return ((Category) parentElement).products.toArray();
			if (parentElement instanceof TreeParent)
				return ((TreeParent) parentElement).getChildren();
			return new Object[0];
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof Category)
				return !((Category) element).products.isEmpty();
			// Any other element, including a plain TreeObject, has no children.
			return element instanceof TreeParent && ((TreeParent) element).hasChildren();
		}
	}

	/**
	 * Names, icons and tool tips of the tree's objects.
	 */
	class ProductLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof Category)
				return ((Category) element).name;
			if (element instanceof TreeObject)
				return ((TreeObject) element).getDisplayName();
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			ImageDescriptor descriptor = null;
			// Folders use this bundle's folder icon; other objects supply their own 16-pixel
			// descriptor.
			if (element instanceof Category)
				descriptor = Activator.getImageDescriptor("icons/atv/folder.gif");
			else if (element instanceof IImageDescriptorProvider)
				descriptor = ((IImageDescriptorProvider) element).getImageDescriptor(16);
			// The resource manager shares the image for equal descriptors and disposes it with the
			// view, so labels do not create a new image on each call.
			return descriptor == null ? null : resources.create(descriptor);
		}

		@Override
		public String getToolTipText(Object element) {
			if (element instanceof IToolTipProvider)
				return ((IToolTipProvider) element).getToolTipText();
			return null;
		}
	}
}
