/*
 * Fills the predefined list with files from the resource descriptor's base directory whose names
 * end in an extension from the descriptor's first filter, and chooses the result on OK. postOpen
 * runs after the dialog opens, handing the browse composite its descriptor and object and then
 * filling the list. predefFiles is kept parallel to the list so a list index maps to its File. A
 * file chosen in the browse panel wins over a predefined selection.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class BrowseResourcesDialogImpl extends BrowseResourcesDialog {
	
	private CPResourceDescriptor rd;
	
	private IObject obj;
	
	private Vector<File> predefFiles;
	
	public BrowseResourcesDialogImpl(Shell parent,
			CPResourceDescriptor rd, IObject obj) {
		super(parent, "Browse resources");
		this.rd = rd;
		this.obj = obj;
		
		predefFiles = new Vector<File>();
	} 
	
	protected void postOpen() {
		browseList.setList(rd, obj);
	   initList(predefinedList);
	}
	
	private void initList(List list) {
		
		File dir = rd.getBaseDirectory(obj);
		
		if (dir != null && dir.isDirectory()) {
			File[] files = dir.listFiles();
			
			if (files != null) {
			  for (int i = 0; i < files.length; i++) {
				
				String fileName = files[i].getName();
				  
				boolean filter = false;
				// Only the first filter string is used, split on ";"; for "*.png;*.gif" the
				// extensions tested are ".png" and ".gif".
				String temp = rd.getFilters()[0];
		
				String[] filters = temp.split(";");
				// Stops at the first matching extension, so each file is added at most once.
				for (int j = 0; j < filters.length && !filter; j++) {
					String ext = filters[j];
					ext = ext.substring(ext.lastIndexOf("."));
					if (fileName.endsWith(ext)) {
						filter = true;
					}
				}
				
				if (filter) {
					// List entry and predefFiles are appended together, keeping their indexes
					// aligned.
					list.add(files[i].getName());
					this.predefFiles.add(files[i]);
				}
			  }
			}
		}
	}

    protected void setImage() {
    	iconLabel.setImage(ControlUtils.imageFitIn(iconLabel, new Image(shell
  			.getDisplay(), predefFiles.get(predefinedList.getSelectionIndex())
  			.getPath())));
	}
	
    protected void okPressed() {
		File browsed = browseList.getSelection();
		this.result = (browsed != null) ? browsed : null;

		if (this.result != null) {
			shell.dispose();
			return;
		}

		int index = this.predefinedList.getSelectionIndex();

		// -1 means nothing is selected in the list, leaving result null.
		if (index != -1) {
			this.result = predefFiles.get(index);
		}

		shell.dispose();
	}
      
    protected void cancelPressed() {
		this.result = null;
		shell.dispose();
	}

}
