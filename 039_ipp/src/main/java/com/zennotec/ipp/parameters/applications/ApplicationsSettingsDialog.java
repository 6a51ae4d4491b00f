/*
 * Shows the applications in a tree on the left, grouped by their group name, and on the right
 * shows property tabs for the selected application through a PropertiesControlsManager, with a
 * combo for copying settings from objects of the same type. The constructor snapshots each
 * application's "$UPDATED" value. initContent builds the tree, then the property area, then
 * applies any selection set earlier through setSelection. Every tree click passes through
 * widgetSelected, which asks the manager to rebuild or clear the tabs and restores the previous
 * tree selection if the manager refuses. okPressed releases the manager before disposal, so only
 * other closes reach widgetDisposed, which reverts the application state and timestamps.
 */
package com.zennotec.ipp.parameters.applications;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Settings dialog for modifying application properties, application
 * list control.
 */
public class ApplicationsSettingsDialog extends SettingDialog implements DisposeListener {

	/**
	 * The leaf whose tabs are currently shown; it is null after a category has been accepted, so
	 * reselecting any leaf rebuilds its tabs.
	 */
	private ApplicationNode lastSelection = null;
	private IApplication firstSelection = null;
	private IPanel op;
	private TreeViewer viewer;
	private Vector<ApplicationNode> model;
	private PropertiesControlsManager propMngr;
	private List<IApplication> applications;
	private Combo copyFromCombo;
	/**
	 * Tree items reselected when the manager refuses to switch away from the current tabs.
	 */
	private TreeItem[] lastSelectedItems;

	public ApplicationsSettingsDialog(Shell parent, IPanel operationData, List<IApplication> apps) {
		super(parent, Messages.getString("ApplicationsSettingsDialog.Parameters"));
		this.op = operationData;
		this.applications = apps;
		for (IApplication app : applications) {
			// The timestamps field initializer at the bottom of the class has already run here,
			// because field initializers execute before the constructor body. A "$UPDATED" value
			// that is not a Long would throw ClassCastException.
			timestamps.put(app,(Long) app.getProperty("$UPDATED")); //$NON-NLS-1$
		}
	}

    /**
     * Order matters: createTree fills the model that getCategoryByName searches, and propMngr must
     * exist before selectNode triggers widgetSelected.
     */
    protected void initContent(Composite content) {
        Composite mainComposite = new Composite(content, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // Three columns: the tree takes one and the info border spans the other two.
        layout.numColumns = 3;
        mainComposite.setLayout(layout);
        mainComposite.setBackground(ColorHolder.applicationBackgroundColor);        
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        mainComposite.setLayoutData(data);

        createTree(mainComposite);

        Composite infoBorderComposite = new Composite(mainComposite, SWT.NONE);
        infoBorderComposite.setBackground(ColorHolder.outlineContentProjectDialogColor);
        GridLayout infoBorderLayout = new GridLayout();
        infoBorderLayout.horizontalSpacing = 0;
        infoBorderLayout.marginWidth = 1;
        infoBorderLayout.marginLeft = 0;
        infoBorderLayout.marginHeight = 1;
        infoBorderComposite.setLayout(infoBorderLayout);
        GridData infoBorderGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        infoBorderGridData.horizontalSpan = 2;
        infoBorderGridData.widthHint = 450;
        infoBorderComposite.setLayoutData(infoBorderGridData);

        Composite infoComposite = new Composite(infoBorderComposite, SWT.NONE);
        GridLayout infoLayout = new GridLayout();
        infoLayout.horizontalSpacing = 0;
        infoLayout.marginWidth = 10;
        infoLayout.marginHeight = 9;
        infoLayout.marginTop = 2;
        infoLayout.marginBottom = 1;
        infoLayout.numColumns = 4;
        infoComposite.setLayout(infoLayout);
        infoComposite.setBackground(ColorHolder.backgroundPageColor);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        gridData.horizontalSpan = 2;
        gridData.horizontalIndent = 0;
        infoComposite.setLayoutData(gridData);
        
        ArrayList<PropertyDescriptorGroup> propsGroups = new ArrayList<PropertyDescriptorGroup>();
        for (IApplication application : applications) {
			propsGroups.add(application.getPropertyDescriptors());
		}

        // Holds one descriptor group per application, in list order.
        propMngr = new PropertiesControlsManager(shell, propsGroups, op, backgroundBottom);
        propMngr.markApplicationsState(applications);
        
        copyFromCombo = propMngr.createComboBox(infoComposite, Messages.getString("PropertiesControlsManager.CopySettings"), null, 130, 200);

        // With a panel present, the copy combo starts out listing every object of the panel's
        // type, headed by a blank entry.
        if (op != null) {
        	// get the data
        	Vector<IObject> sameTypeObjects = ParamUtils.getAllObjectsForType(null, op);
        	copyFromCombo.setData(sameTypeObjects);
            copyFromCombo.setItems(convertToStringArray(sameTypeObjects));
        }

        propMngr.createEmptyTabPane(infoComposite);
        
        // Initial selection of first category/application if required
        if (firstSelection != null) {
        	// find enclosing category (if any)
        	ApplicationNode category = getCategoryByName(firstSelection.getGroup());
        	if (category != null) {
        		selectNode(category.getElement(firstSelection));
        	} else {
        		selectNode(getUngroupedNode(firstSelection));
        	}
        }
        
        // Lets widgetDisposed revert the state when the dialog closes other than through
        // okPressed.
        content.addDisposeListener(this);
    }

	private void createTree(Composite parent) {
	    Composite treeComposite = new Composite(parent, SWT.NONE);
	    treeComposite.setBackground(ColorHolder.outlineContentProjectDialogColor);
	    GridLayout layout = new GridLayout();
	    layout.marginHeight = 1;
	    layout.marginWidth = 0;
	    layout.marginLeft = 1;
	    layout.horizontalSpacing = 0;
	    layout.verticalSpacing = 0;
	    treeComposite.setLayout(layout);
	    GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
	    treeComposite.setLayoutData(gridData);

	    viewer = new TreeViewer(treeComposite, SWT.H_SCROLL | SWT.V_SCROLL);
	    viewer.getTree().setBackground(ColorHolder.groupBackgroundColor);
	    GridData gd = new GridData(SWT.TOP, SWT.FILL, false, true);
	    gd.widthHint = 252;
	    viewer.getTree().setLayoutData(gd);
	    // Copies the tree's font data, forcing height 8 and Arial. The new Font belongs to this
	    // code and is disposed together with the tree below.
	    Font font = viewer.getTree().getFont();
	    FontData[] fontData = font.getFontData();
	    for (int i = 0; i < fontData.length; i++) {
	      FontData fontData2 = fontData[i];
	      fontData2.setHeight(8);
	      fontData2.setName("Arial");
	    }
	    final Font f1 = new Font(null, fontData);
	    viewer.getTree().setFont(f1);
	    viewer.getTree().addDisposeListener(new DisposeListener() {
	    	public void widgetDisposed(DisposeEvent e) {
	    		f1.dispose();
	    	}
	    });

	    ApplicationsContentProvider contentProvider = new ApplicationsContentProvider(viewer);
	    ApplicationsLabelProvider labelProvider = new ApplicationsLabelProvider();
	    viewer.setLabelProvider(labelProvider);
	    viewer.setContentProvider(contentProvider);
	    // ViewerSorter orders the siblings alphabetically by their label text.
	    viewer.setSorter(new ViewerSorter());
	    
		model = new Vector<ApplicationNode>();
		ApplicationNode singleNode;
		ApplicationNode category;
		
		// Add all applications
		for (IApplication application : applications) {
			
			// Applications carrying the "IPP.CompactFree" property get no node at all.
			if (application.getIppProperty("IPP.CompactFree") != null) { //$NON-NLS-1$
				// Don't add App for Compact-Free
				continue;
			}
			
			// if not grouped
			String group = application.getGroup();
			if (group == null || group.length() == 0) {
				singleNode = new ApplicationNode(null, application);
				model.add(singleNode);
			} else {
				// The first application of a new group becomes both the category's data, which
				// supplies its name, and its first child. Example: A and B in group "X" plus C
				// with no group give the model [category X (data A) with children A and B, leaf
				// C].
				category = getCategoryByName(group);
				if (category == null) {
					category = new ApplicationNode(null, application, true);
					model.add(category);
					new ApplicationNode(category, application);
				} else {
					new ApplicationNode(category, application);
				}
			}
		}
		
	    // Level 2 expands the roots, so every group's members are visible at once.
	    viewer.setAutoExpandLevel(2);

	    // Node equality is identity, so hash lookup maps each node to its own item.
	    viewer.setUseHashlookup(true);
	    viewer.setInput(model);

	    viewer.getTree().addSelectionListener(this);
	}
	
	/**
	 * Setting the selection from code does not raise an SWT selection event, so one is built with
	 * the tree as its source so that widgetSelected loads the tabs.
	 */
	private void selectNode(ApplicationNode node) {
		if (node != null) {
			viewer.setSelection(new StructuredSelection(node));
			Event ev = new Event();
			ev.widget = viewer.getTree();
			widgetSelected(new SelectionEvent(ev));
		}
	}
	
	private ApplicationNode getUngroupedNode(IApplication app) {
		for (ApplicationNode node : model) {
			if (node.getApplication() != null && node.getApplication().equals(app)) {
				return node;
			}
		}
		return null;
	}

	private ApplicationNode getCategoryByName(String categoryName) {
		if (model != null && categoryName != null) {
			for (ApplicationNode node : model) {
				// A category's name is the group of the application it wraps, which is why
				// matching by group string works.
				if (node.isCategory() && categoryName.equals(node.getName())) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Must be called before open, because initContent reads it only once.
	 */
	public void setSelection(IApplication app) {
		this.firstSelection = app;
	}
	
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		Tree tree = viewer.getTree();

		if (src == helpButton) {
			HelpUtil.openHelp("modal_appprogramming"); //$NON-NLS-1$

		} else if (src == tree) {
			ISelection selection = viewer.getSelection();
			Object element = ((StructuredSelection) selection).getFirstElement();
			TreeItem[] selectedItems = viewer.getTree().getSelection();
			if (element instanceof ApplicationNode) {

				// When clearTabs returns false, the category selection is undone by restoring the
				// previously selected items.
				if (((ApplicationNode)element).isCategory()) {
					if(propMngr.clearTabs()) {
						lastSelection = null;
						copyFromCombo.removeAll();	
					} else {
						viewer.getTree().setSelection(lastSelectedItems);
					}
				} else {
					IApplication application = ((ApplicationNode)element).getApplication();
					// Clicking the leaf that is already shown does nothing, which avoids
					// rebuilding its tabs.
					if (application != null && (lastSelection == null || !element.equals(lastSelection)) ) {

						PropertyDescriptorGroup descriptorGroup = application.getPropertyDescriptors();
						// The width flags are reset before each rebuild so that sizing from the
						// previous application does not carry over.
						propMngr.setComboMaxWith(false);
						propMngr.setLabelComboMaxWidth(false);
						propMngr.setLabelRangeMaxWidth(false);
						// Only on success are the copy combo refilled and the selection
						// remembered. On failure the tree snaps back, so the tree never disagrees
						// with the tabs shown.
						if (propMngr.createTabItems(descriptorGroup.getDialogSubGroups(), application)) {
							Vector<IObject> sameTypeObjects = ParamUtils.getAllObjectsForType(null, application);
							copyFromCombo.setData(sameTypeObjects);
							copyFromCombo.setItems(convertToStringArray(sameTypeObjects));
							lastSelection = (ApplicationNode)element;
							lastSelectedItems = selectedItems;
						} else {
							viewer.getTree().setSelection(lastSelectedItems);
						}
					}
				}
			}
		}
		// Every event, including tree clicks, is still passed to the superclass.
		super.widgetSelected(event);
	}

	protected void okPressed() {
		if(propMngr != null) {
			// An incomplete form keeps the dialog open. Clearing propMngr before disposing the
			// shell makes widgetDisposed skip the revert, so the edits stay.
			if (!propMngr.isCompleted()) return;
			propMngr.clearApplicationsMarkedState(applications);
			propMngr.dispose();
			propMngr = null;
		}
		shell.dispose();
		release();
	}
	
	/**
	 * Drops references so that the closed dialog does not hold the model or the applications.
	 */
	private void release() {
		// free resources
		op = null;
		model = null;
		firstSelection = null;
		applications = null;
		lastSelection = null;
		viewer = null;
	}

    protected void resizeShell() {
        // Fixed dialog size in pixels, width 1000 by height 690.
        setSize(1000, 690);
    }
    
	/**
	 * An exception while the dialog runs is logged and yields null. The finally block acts only if
	 * neither okPressed nor widgetDisposed has already released the manager.
	 */
	public Object open() {
		try {
        	return super.open();
		} catch (Exception e) {
			LogUtils.log(IStatus.ERROR, "Error in open()", e); //$NON-NLS-1$
			return null;
		} finally {
			if(propMngr != null) {
				propMngr.clearApplicationsMarkedState(applications);
				propMngr.dispose();
				propMngr = null;
			}
		}
	}
	
	/**
	 * Reverts both the manager-tracked state and the "$UPDATED" snapshots taken in the
	 * constructor.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if(propMngr != null) {
			propMngr.revertApplicationsState(applications);
			propMngr.dispose();
			revertTimestamp();
			propMngr = null;
		}
	}
	/**
	 * Puts a blank entry first so the combo can show no source. Example: two objects give ["",
	 * path1, path2], and null input gives null.
	 */
	private String[] convertToStringArray(Vector<IObject> objects) {
        if (objects == null)
            return null;
        String[] res = new String[objects.size() + 1];
        res[0] = ""; //$NON-NLS-1$
        for (int i = 0; i < objects.size(); i++) {
            res[i + 1] = ObjectUtil.getPath(objects.elementAt(i), '/');
        }
        return res;
    }
	
	/**
	 * Maps each application to its "$UPDATED" value at construction; it is read back only by
	 * revertTimestamp.
	 */
	private Map<IApplication, Long> timestamps = new HashMap<IApplication, Long>();
	
	/**
	 * Writes every snapshot back, including null values for applications that had no timestamp.
	 */
	private void revertTimestamp() {
		Set<IApplication> keys = timestamps.keySet();
		for (IApplication obj : keys){
			obj.setProperty("$UPDATED", timestamps.get(obj)); //$NON-NLS-1$
		}		
	}	
}
