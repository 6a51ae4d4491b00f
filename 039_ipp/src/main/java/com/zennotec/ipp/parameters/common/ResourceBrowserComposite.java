package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.parameters.ParamUtils;

import java.io.File;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.List;

/** Resource browser composite. Creates a composite
 *  containing a resource browser
 *
 */
public class ResourceBrowserComposite implements SelectionListener, ISelectionChangedListener {

	/**
	 * Indices match the files vector. Every add or remove must change both.
	 */
	private org.eclipse.swt.widgets.List swtList;

	/** Add button */
	private Button buttonAdd;

	/** Remove button */
	private Button buttonRemove;

	/** Indicates whether need to add only unique elements */
	private boolean unique = true;

	/** Resource descriptor */
	private CPResourceDescriptor rd;

	/** IObject */
	private IObject object;

	/** List in which to clear selection on actions with "swtList" */
	private org.eclipse.swt.widgets.List predefinedList;

    /** Files shown in the list, in the same order */
    private Vector<File> files = new Vector<File>();

	/** Constructor creates a new instance of the composite
	 *
	 * @param parent	Parent composite
	 */
	public ResourceBrowserComposite(Composite parent) {
		Composite viewerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 2;
		viewerComposite.setLayout(layout);

		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		viewerComposite.setLayoutData(data);
		// Children inherit this composite's background.
		viewerComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

		init(viewerComposite);
		addButtons (viewerComposite);
	}

	/** Initialize the composite with the list viewer
	 *
	 * @param parent	Parent composite
	 */
	private void init(Composite parent){
		Composite viewerComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		viewerComp.setLayout(gl);
		ListViewer listViewer = new ListViewer(viewerComp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		swtList = listViewer.getList();
		GridData data = new GridData();
		data.widthHint = 150;
		data.heightHint = 80;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		swtList.setLayoutData(data);
		listViewer.addSelectionChangedListener(this);
	}

	/** Adds the add and remove buttons
	 *
	 * @param parent    Parent composite
	 */
	private void addButtons(Composite parent){
		Composite buttonsComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		buttonsComp.setLayout(gl);

		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsComp.setLayoutData(gd);

		buttonAdd = createButton(buttonsComp, Messages.getString("menu.PrintAll.add")); //$NON-NLS-1$
		buttonRemove = createButton(buttonsComp, Messages.getString("menu.PrintAll.remove")); //$NON-NLS-1$
		buttonRemove.setEnabled (false);
	}

	/** Create button with the specified name in the
	 *  specified composite
	 *
	 * @param parent	Parent composite
	 * @param name      Name of button
	 * @return	        New button
	 */
	private Button createButton(Composite parent, String name) {
		Button btn = new Button(parent, SWT.PUSH);

		btn.setText(name);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(SWT.LEFT | GridData.HORIZONTAL_ALIGN_END);
		data.widthHint = 70;
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);

		return btn;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * setList must have run first, because rd, object and a non-null base directory are used here.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();

		if(src == buttonAdd){
			FileDialog dialog = new FileDialog(swtList.getShell(), SWT.APPLICATION_MODAL | SWT.OPEN);
			dialog.setFilterExtensions(rd.getFilters());
			dialog.setFilterNames(rd.getResourceType().descriptionKeys);
			File baseDir = rd.getBaseDirectory(object);
			dialog.setFilterPath(baseDir.getAbsolutePath ());

			String result = dialog.open();
			File f = null;
			if (result != null) {
				f = new File (result);

				// A path that is not a regular file adds nothing.
				if (!f.isFile()) {
					ParamUtils.showMessage (swtList.getShell(),
							f.getName(),
							"PropertiesControlsManager.file.not.exist", //$NON-NLS-1$
							3);
					return;
				}

				// These checks apply only to files outside the base directory. Names of provided
				// resources are refused. If the name already exists in the base directory, the
				// user is asked, and answers 0 and 2 add nothing.
				if(!baseDir.equals(f.getParentFile())){
					// do not allow to overwrite!
					if (CPResourceManager.getAllProvidedResources (rd.getResourceType()).contains (f.getName())) {
						ParamUtils.showMessage (swtList.getShell(),
								f.getName(),
								"PropertiesControlsManager.overwrite.default.not.allowed", //$NON-NLS-1$
								3);
						return;
					}

					// check if base folder already has this file inside
					File file = new File (baseDir, f.getName());
					if (file.exists()) {
						int res = ParamUtils.showMessage (swtList.getShell(),
								f.getName(),
								"PropertiesControlsManager.ask.for.overwrite", //$NON-NLS-1$
								2);

						if (res == MessageDialog.CANCEL)
							return;
						if (res == MessageDialog.NO)
							return;
					}
				}
			}

			// Expects a non-null String. Empty means no resource is set.
			String currentValue = (String)rd.getCurrentValue(object);

			//consider resource is removed
			File ff = null;
			if(currentValue.length()>0){
				ff = new File (baseDir, currentValue);
				if(!ff.isFile()){
					ParamUtils.showMessage(swtList.getShell(), ff.getName(), "PropertiesControlsManager.file.not.exist", 0); //$NON-NLS-1$
					// A stale value is cleared with undo history paused, so it leaves no undo
					// step.
					DoManager.getInstance().stopAddToHistoryState();
					rd.setValue(object, null);
					currentValue = (String)rd.getCurrentValue(object);
					DoManager.getInstance().startAddToHistoryState();
				}
			}

            // f is null when the file dialog was cancelled. Only the name and File are listed
            // here; no file is copied.
            File selected = f;
            // Uniqueness compares file names only.
            if (selected != null && (!unique || (unique && !alreadyInside(selected)))) {
                swtList.add(selected.getName());
                files.add(selected);
            }

		} else if(src == buttonRemove){
			// Removes from files at the same index to keep both lists aligned.
			int index = swtList.getSelectionIndex();
			if (index != -1) {
				swtList.remove(index);
                files.remove(index);
            }
		}

		updateButtonsState ();
	}

	/** Check if the specified file already is in the list
	 *
	 * @param file		File to check
	 * @return			true if a file with the same name is
	 * 					already in the list and false otherwise
	 */
	private boolean alreadyInside(File file) {
		String[] list = swtList.getItems ();
		for(String name : list)
			if(name.equals(file.getName()))
				return true;

		return false;
	}

	/** Updates the buttons state */
	private void updateButtonsState() {
		boolean hasSelection = swtList.getSelectionIndex() != -1;
		buttonRemove.setEnabled(hasSelection);
	}

	/**
	 * setPredefinedList must have been called before any selection, or deselectAll fails.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		updateButtonsState ();
		if(swtList.getSelectionCount() != 0)
			predefinedList.deselectAll();
	}

	/** Deselect all items in the list */
	public void clearSelection () {
		swtList.deselectAll ();
	}

	/** Sets the "predefined" list
	 *
	 * @param predefined	Predefined list
	 */
	public void setPredefinedList(org.eclipse.swt.widgets.List predefined){
		predefinedList = predefined;
	}

	/** Sets the list for the specified object
	 *
	 * @param rd		Resource to show
	 * @param obj		Object of interest
	 */
	public void setList(CPResourceDescriptor rd, IObject obj){
		this.rd = rd;
		this.object = obj;

		File dir = rd.getBaseDirectory(object);
		if (dir != null && dir.isDirectory ()) {
			File[] files = dir.listFiles ();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String fileName = files[i].getName();
					boolean filter = false;
					String temp = rd.getFilters()[0];
					String[] filters = temp.split(";"); //$NON-NLS-1$
					for(int j=0; j < filters.length && !filter; j++){
						String ext = filters[j];
						ext = ext.substring(ext.lastIndexOf(".")); //$NON-NLS-1$
						if(fileName.endsWith(ext)){
							filter = true;
						}
					}
					if(filter){
						swtList.add(files[i].getName());
                        this.files.add(files[i]);
                    }
				}
			}
		}
	}

	/** Gets the list associated with the composite
	 *
	 * @return List associated with the composite
	 */
	public org.eclipse.swt.widgets.List getList(){
		return swtList;
	}

    /** Get selection
     *
     * @return selection
     */
    public File getSelection() {
        int index = swtList.getSelectionIndex();
        if (index == -1)
            return null;

        return files.get(index);
    }
}
