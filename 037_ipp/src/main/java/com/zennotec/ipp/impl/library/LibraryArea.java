/*
 * Builds the library side of the main window as an expand bar with three sections: the overview,
 * the elements palette and the group address actions. Most calls are forwarded straight to the
 * composite that owns the section. The object the palette shows is remembered, so the refresh
 * calls rebuild the palette for that same object, and the editor selection listener and template
 * listener keep it current. Which sections are open is written into the active project's library
 * dependence for the edited object. The constructor registers a print-all action on the shell and
 * a listener on the editors composite, and dispose removes both before it tears down the three
 * composites and then the bar.
 */
package com.zennotec.ipp.impl.library;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.ObjectLibraryDependence;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAllAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.gui.expand.IPExpandBarEvent;
import com.zennotec.ipp.core.gui.expand.IPExpandBarListener;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.objects.ObjectsViewComposite;
import com.zennotec.ipp.impl.library.overview.OverviewComposite;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.AddressesModel;
import com.zennotec.ipp.library.actions.base.PanelElement;
import com.zennotec.ipp.library.actions.base.actions.PrintAllAction;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The library area of the main window: an expand bar with the project overview, the elements
 * palette and the group addresses ("actions").
 */
public class LibraryArea implements IPExpandBarListener {

	/** title of error dialogs */
	public static final String ERROR_MSG = Messages.getString("LibraryArea.Error"); //$NON-NLS-1$
	/** title of confirmation dialogs */
	public static final String CONFIRM_MSG = Messages.getString("LibraryArea.Confirm"); //$NON-NLS-1$
	/** expand bar section titles; they are also the keys of the bar's sections */
	public static final String OVERVIEW_LABEL = Messages.getString("LibraryArea.Overview"); //$NON-NLS-1$
	public static final String ELEMENTS_LABEL = Messages.getString("LibraryArea.Elements"); //$NON-NLS-1$
	public static final String ACTIONS_LABEL = Messages.getString("LibraryArea.Actions"); //$NON-NLS-1$

	/** folder of the last group address file imported or exported */
	private static String fileLocation;

	private IPExpandBar bar;
	private OverviewComposite overviewComposite;
	private ObjectsViewComposite objectsViewComposite;
	private ActionsViewComposite actionsViewComposite;
	/**
	 * This class only stores it through the getter and setter and never registers it on any object
	 * itself.
	 */
	private IObjectListener templateIObjectListener;
	private PrintAllAction printAllAction;
	private Shell shell;
	/** the object whose elements the palette shows */
	private IObject elementsObject;

	/** refreshes the palette's templates when a template changes */
	private final IObjectListener iObjectListener = new IObjectListener() {
		public void iObjectStateChanged(IObjectEvent evt) {
			// The refresh is posted to the UI thread with asyncExec, so the listener can be called
			// from any thread. The null check covers a refresh that runs after dispose has cleared
			// the palette.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (objectsViewComposite != null)
						refreshCRefsTemplates(true);
				}
			});
		}
	};

	/** shows the elements of the object that the editor shown edits, however that editor was opened */
	private final SelectionAdapter editorListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			IObject shown = EditorChanger.getActiveEditorObject();
			// The comparison is by identity, so showing the same object again does not rebuild the
			// palette.
			if (shown != elementsObject)
				setElementsView(shown);
		}
	};

	public LibraryArea(Composite parent) {
		parent.setLayout(new FillLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.setBackground(ColorHolder.libraryBackgroundColor);

		bar = new IPExpandBar(parent, SWT.V_SCROLL);

		// Each section's header is created first under its label, and its control is then attached
		// under the same label. That label is the key expandBarStateChanged later matches to
		// decide which flag to set.
		bar.createHeaderComposite(OVERVIEW_LABEL, true);
		overviewComposite = new OverviewComposite(this, bar);
		bar.addTitleControl(OVERVIEW_LABEL, overviewComposite.getControl());

		bar.createHeaderComposite(ELEMENTS_LABEL, true);
		objectsViewComposite = new ObjectsViewComposite(this, bar);
		bar.addTitleControl(ELEMENTS_LABEL, objectsViewComposite.getControl());

		bar.createHeaderComposite(ACTIONS_LABEL, true);
		// Unlike the other two sections, the actions composite is not given this area, and its
		// parent is the bar's control composite rather than the bar.
		actionsViewComposite = new ActionsViewComposite(true, bar.getControlComposite(), true);
		bar.addTitleControl(ACTIONS_LABEL, actionsViewComposite.getControl());

		bar.getControlComposite().setBackground(ColorHolder.libraryBackgroundColor);
		bar.addIPExpandBarListener(this);

		// Print all is reached from any control of the window.
		shell = parent.getShell();
		printAllAction = new PrintAllAction(this);
		// The action is registered per shell under the IPrintAllAction class, and dispose
		// unregisters it by the same shell and class.
		ActionRegistry.registerAction(shell, printAllAction, IPrintAllAction.class);
		// Every selection in the editors composite makes the palette follow the object of the
		// active editor.
		ActionRegistry.addSelectionListener(GeneralView.getEditorsComposite(), editorListener);
	}

	/**
	 * @return the active shell, or else any shell of the display
	 */
	public static Shell getAnyShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		// With no active shell, for example while another application has focus, the first shell
		// of the display is used. The result is still null when the display has no shells at all.
		if (shell == null) {
			Shell[] shells = display.getShells();
			if (shells.length > 0)
				shell = shells[0];
		}
		return shell;
	}

	public static void showErrorDialog(String message) {
		MessageDialog.openErrorDialog(getAnyShell(), ERROR_MSG, message);
	}

	/**
	 * Shows the error dialog on the UI thread and waits for it; callable from any thread.
	 */
	public static void showSyncErrorDialog(final String message) {
		// syncExec blocks the calling thread until the dialog is closed. When the caller is
		// already the UI thread, the runnable runs at once.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				showErrorDialog(message);
			}
		});
	}

	public static String getFileLocation() {
		return fileLocation;
	}

	/**
	 * @param location a file or a folder; for a file its folder is kept
	 */
	public static void setFileLocation(String location) {
		// Example: an existing file "/data/ga.xml" keeps "/data". A folder, a path that does not
		// exist, or null is stored as given, because isFile is false for all of them.
		if (location != null && new File(location).isFile())
			location = new File(location).getParent();
		fileLocation = location;
	}

	public IPExpandBar getExpandBar() {
		return bar;
	}

	public OverviewComposite getOverviewComposite() {
		return overviewComposite;
	}

	public ActionsViewComposite getaAtionsViewComposite() {
		return actionsViewComposite;
	}

	public IObjectListener getIObjectListener() {
		return iObjectListener;
	}

	public IObjectListener getTemplateIObjectListener() {
		return templateIObjectListener;
	}

	public void setTemplateIObjectListener(IObjectListener listener) {
		templateIObjectListener = listener;
	}

	public ProjectElement getCrossReferences() {
		return overviewComposite.getCrossReferences();
	}

	public TemplateElement getMyTemplates() {
		return overviewComposite.getMyTemplates();
	}

	public IPanel getSelectedPanel() {
		return overviewComposite.getSelectedPanel();
	}

	public void selectObjectInView(IObject object) {
		overviewComposite.selectObjectInView(object);
	}

	public void setElementsView(IObject object) {
		// The object is stored before the palette is rebuilt, so later calls to
		// refreshElementsView and refreshCRefsTemplates reuse it.
		elementsObject = object;
		objectsViewComposite.setElementsForView(object);
	}

	public void setElementsBasicChanges(IObject object) {
		elementsObject = object;
		objectsViewComposite.setElementsBasicChanges(object);
	}

	public void setElementCRefsTemplates(IObject object, boolean template) {
		elementsObject = object;
		objectsViewComposite.setElementCRefsTemplates(object, template);
	}

	public void refreshElementsView() {
		// This rebuilds for whichever object the last of the three setters stored. Before any of
		// them has run, that object is null.
		objectsViewComposite.setElementsForView(elementsObject);
	}

	public void refreshCRefsTemplates(boolean template) {
		objectsViewComposite.setElementCRefsTemplates(elementsObject, template);
	}

	public void refreshOverview(Vector<IPanel> addPanels) {
		overviewComposite.refreshOverview(addPanels);
	}

	public void refreshActions() {
		actionsViewComposite.refreshActions();
	}

	public Vector<IPanel> setImportGroupAddresses(Vector<AddressesElement> addresses, Vector<PanelElement> panels) {
		return actionsViewComposite.setImportGroupAddresses(addresses, panels);
	}

	public Vector<AddressesElement> getAllGroupAddresses() {
		return actionsViewComposite.getAllGroupAddresses();
	}

	public String[] getEIBTypes() {
		return actionsViewComposite.getEIBTypes();
	}

	public AddressesModel getGAModel(boolean freeGA) {
		return actionsViewComposite.getGAModel(freeGA);
	}

	/**
	 * Keeps the open sections in the library dependence of the object being edited, which
	 * restores them when that kind of object is edited again.
	 */
	public void expandBarStateChanged(IPExpandBarEvent evt) {
		Project project = Project.getActiveProject();
		// With no active project, or after dispose has cleared the overview, there is nowhere to
		// record the state.
		if (project == null || overviewComposite == null)
			return;
		ObjectLibraryDependence dep = project.getObjectDependence(overviewComposite.getEditObject());
		if (dep == null)
			return;
		// A section counts as open when its control is visible. Keys other than the three section
		// labels are ignored.
		Hashtable<String, Composite> controls = bar.getExpandControls();
		for (Map.Entry<String, Composite> entry : controls.entrySet()) {
			boolean open = entry.getValue().isVisible();
			if (entry.getKey().equals(OVERVIEW_LABEL))
				dep.setOverviewOpen(open);
			else if (entry.getKey().equals(ELEMENTS_LABEL))
				dep.setElementsOpen(open);
			else if (entry.getKey().equals(ACTIONS_LABEL))
				dep.setActionsOpen(open);
		}
	}

	public void dispose() {
		// The listener and the action are removed before the composites are disposed.
		// unregisterAction is only called while the shell is still alive.
		ActionRegistry.removeSelectionListener(editorListener);
		if (shell != null && !shell.isDisposed())
			ActionRegistry.unregisterAction(shell, IPrintAllAction.class);
		if (overviewComposite != null) {
			// The metadata listeners are removed before the overview is disposed.
			overviewComposite.removeMetaDataListeners();
			overviewComposite.dispose();
			overviewComposite = null;
		}
		if (objectsViewComposite != null) {
			objectsViewComposite.dispose();
			objectsViewComposite = null;
		}
		if (actionsViewComposite != null) {
			actionsViewComposite.dispose();
			actionsViewComposite = null;
		}
		// The bar may already be disposed together with its parent. The field is nulled either
		// way.
		if (bar != null && !bar.isDisposed())
			bar.dispose();
		bar = null;
	}
}
