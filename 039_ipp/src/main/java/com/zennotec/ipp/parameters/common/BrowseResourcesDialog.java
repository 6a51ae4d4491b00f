package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.FontsHolder;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Browse resources dialog implementation.
 * 
 * <br>
 * <br>
 * The dialog has two composites: a browse composite and a predefined file list
 * composite. The <code>predefinedList</code> list usually contains basic or
 * default images that could be useful for the user.<br>
 * <br>
 * The Predefined file selection provides a predefined list of available files
 * that might be useful to use (i.e. image files),<br>
 * <br>
 * If the user select a file in <code>predefinedList</code> list and selects the
 * OK button this file will be returned by the method <code>open</code>
 */

public class BrowseResourcesDialog extends SettingDialog implements
  ISelectionChangedListener {

  /**
   * Selection panel (to browse for a file).
   */
  protected ResourceBrowserComposite browseList;

  /**
   * Predefined file list.
   */
  protected List predefinedList;

  /**
   * Image label.
   */
  protected Label iconLabel;

  /**
   * Creates a new BrowseResourcesDialog dialog.
   * 
   * @param parent
   *          Shell to be used as parent for the dialog.
   * @param title
   *          Dialog title.
   */
  public BrowseResourcesDialog(Shell parent, String title) {
    super(parent, title);
  }

  /**
   * Initialize the specific dialog contents.
   * 
   * @param parent
   *          Dialog's main composite.
   */
  protected void initContent(Composite parent) {

    Composite centerComposite = new Composite(parent,
      SWT.NONE);
    centerComposite.setFont(FontsHolder.HEADINGS_FONT);
    GridData gd = new GridData(SWT.CENTER, GridData.FILL, false,
      true);
    centerComposite.setLayoutData(gd);

    GridLayout gl = new GridLayout(1, false);
    gl.marginBottom = 0;
    gl.marginHeight = 0;
    gl.marginTop = 0;
    gl.marginLeft = 0;
    gl.marginWidth = 5;
    gl.marginRight = 0;
    gl.verticalSpacing = 5;
    gl.horizontalSpacing = 0;
    centerComposite.setLayout(gl);

    // The browse group must be built before the predefined group, because initPredefinedGroup
    // hands its list to browseList.
    initBrowseGroup(centerComposite);

    Label separator = new Label(centerComposite, SWT.SEPARATOR
        | SWT.HORIZONTAL);
    gd = new GridData();
    gd.horizontalAlignment = GridData.FILL;
    separator.setLayoutData(gd);

    initPredefinedGroup(centerComposite);

  }

  /**
   * Initialize the browse file panel.
   * 
   * @param parent
   *          Parent composite.
   * 
   */
  private void initBrowseGroup(Composite parent) {

    Composite group = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(1, false);
    gl.marginBottom = 0;
    gl.marginHeight = 5;
    gl.marginTop = 0;
    gl.marginLeft = 0;
    gl.marginWidth = 5;
    gl.marginRight = 0;
    gl.verticalSpacing = 0;
    gl.horizontalSpacing = 0;
    group.setLayout(gl);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalIndent = 50;
    group.setLayoutData(gd);

    browseList = new ResourceBrowserComposite(group);

  }

  /**
   * No-op hook; subclasses that can preview the predefined selection override it.
   */
  protected void setImage() {
  }

  /**
   * Initialize the predefined file list panel.
   * 
   * @param parent
   *          Parent composite.
   */
  private void initPredefinedGroup(Composite parent) {
    Composite group = new Composite(parent, SWT.NONE);
    GridLayout gl = new GridLayout(1, false);
    gl.marginBottom = 0;
    gl.marginHeight = 5;
    gl.marginTop = 0;
    gl.marginLeft = 0;
    gl.marginWidth = 5;
    gl.marginRight = 0;
    gl.verticalSpacing = 0;
    gl.horizontalSpacing = 0;
    group.setLayout(gl);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalIndent = 50;
    group.setLayoutData(gd);

    /* Create main composite */
    Composite viewerComposite = new Composite(group, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 5;
    layout.marginHeight = 5;
    layout.horizontalSpacing = 0;
    layout.verticalSpacing = 0;
    layout.numColumns = 1;
    viewerComposite.setLayout(layout);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    viewerComposite.setLayoutData(data);
    // Children take this composite's background unless they set their own.
    viewerComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

    /* Main list composite */
    Composite viewerComp = new Composite(viewerComposite, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginBottom = 0;
    gl.marginHeight = 0;
    gl.marginTop = 0;
    gl.marginLeft = 0;
    gl.marginWidth = 0;
    gl.marginRight = 0;
    gl.verticalSpacing = 0;
    gl.horizontalSpacing = 0;
    viewerComp.setLayout(gl);

    // SINGLE allows at most one selected index, which subclasses use to index their file list.
    ListViewer listViewer = new ListViewer(viewerComp, SWT.V_SCROLL | SWT.H_SCROLL
        | SWT.SINGLE);
    predefinedList = listViewer.getList();

    data = new GridData();
    data.widthHint = 150;
    data.heightHint = 80;
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;

    predefinedList.setLayoutData(data);
    listViewer.addSelectionChangedListener(this);

    browseList.setPredefinedList(predefinedList);
  }

  /**
   * Picking a predefined entry clears the browse selection, so only one source holds a choice at a
   * time.
   */
  public void selectionChanged(SelectionChangedEvent event) {
    browseList.clearSelection();
  }

  /**
   * Does nothing here; subclasses handle the OK button.
   */
  protected void okPressed() {
  }

  /**
   * Change the shell size.
   */
  protected void resizeShell() {
    // Assumes the base dialog gave the cancel button GridData; other layout data fails this cast.
    GridData gd = (GridData)cancelButton.getLayoutData();
    gd.horizontalIndent = 100;
    cancelButton.setLayoutData(gd);
    okButton.forceFocus();
    // Enter triggers OK.
    shell.setDefaultButton(okButton);
    // Pack after the indent change so the shell is sized to the final layout.
    shell.pack();
  }

}
