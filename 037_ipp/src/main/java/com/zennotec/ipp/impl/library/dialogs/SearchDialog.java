/*
 * Builds the common frame of the library search dialogs: a "Search" tab holding the query fields
 * and a "Results" tab holding a two-column tree. The Search tab collects the find text, a
 * match-case flag, an element type and a search scope. The scope list is built from the panels in
 * fPanels and from the mode that searchIn and the element type allow. The template tree is
 * flattened once into templatesForSearch, keeping the screen and operation templates to search.
 * Subclasses must set searchType, fPanels and searchIn before the content is built, because the
 * build reads them. Subclasses also carry out the find, show-all and result-selection steps.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesModel;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;

import java.util.Vector;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class SearchDialog extends SettingDialog {
	public static String DEFAULT_PANEL_NAME = Messages.getString("SearchDialog.ComfortPanel"); //$NON-NLS-1$
	/**
	 * The position of each entry matches the type constants below: index 0 is ALL_TYPES, 1 is
	 * ACTIONS, 2 is CONTROL_FRAMES and 3 is SCREENS. Code can therefore compare the combo's
	 * selection index with a constant.
	 */
	public static String[] elementTypes = {Messages.getString("SearchDialog.AllTypes"), //$NON-NLS-1$
										   Messages.getString("SearchDialog.Actions"), //$NON-NLS-1$
										   Messages.getString("SearchDialog.ControlFrames"), //$NON-NLS-1$ 
										   Messages.getString("SearchDialog.Screens")}; //$NON-NLS-1$
	/**
	 * Extends the basic list with APPLICATIONS at index 4 and SCREENS_AND_APPLICATIONS at index 5.
	 * The last entry joins the two localized labels with " & ".
	 */
	public static String[] elementTypesWithApps = {Messages.getString("SearchDialog.AllTypes"), //$NON-NLS-1$
		   Messages.getString("SearchDialog.Actions"), //$NON-NLS-1$
		   Messages.getString("SearchDialog.ControlFrames"), //$NON-NLS-1$ 
		   Messages.getString("SearchDialog.Screens"), //$NON-NLS-1$
		   Messages.getString("SearchDialog.Applications"), //$NON-NLS-1$
		   (Messages.getString("SearchDialog.Screens") + " & " //$NON-NLS-1$ //$NON-NLS-2$
		   + Messages.getString("SearchDialog.Applications"))}; //$NON-NLS-1$
	/**
	 * These values serve both as combo indexes and as searchType values.
	 */
	public static final int ALL_TYPES = 0;
	public static final int ACTIONS = 1;
	public static final int CONTROL_FRAMES = 2;
	public static final int SCREENS = 3;
	public static final int APPLICATIONS = 4;
	public static final int SCREENS_AND_APPLICATIONS = 5;
	
	protected TableTreeViewer tableTreeViewer;
	protected CCombo findCombo;
	protected CCombo elementTypeCombo;
	protected CCombo searchInCombo;
	/**
	 * Each panel's name becomes one "Search in" entry, in vector order. The vector must be
	 * non-null before the Search tab is built.
	 */
	protected Vector<IPanel> fPanels;
	protected Text projectEngineerText;
	protected Button matchCaseChkBx;
	protected Button findNextButton;
	protected Button showAllButton;
	protected CTabFolder tabFolder;
	protected IView libraryView;
	private CTabItem item1;
	private CTabItem item2;
	protected int counter;
	/**
	 * Filled once while the Search tab is built. It holds only the template nodes whose template
	 * object is a screen or an operation.
	 */
	protected Vector<TemplateElement> templatesForSearch;
	protected IObject selectedElement;
	/**
	 * Read when the widgets are created. APPLICATIONS or SCREENS_AND_APPLICATIONS selects the
	 * longer type list, and -1 selects the Cancel/Find Next/Show All button row.
	 */
	protected int searchType;
	/**
	 * When this is non-null, the "All" and "My Templates" scope entries are left out, so only
	 * panel names can be chosen.
	 */
	protected IPanel searchIn;
	
	public SearchDialog(Shell parent, String title) {
		super(parent, title);
	}

	@Override
	protected void initContent(Composite parent) {
		Composite topComposite = new Composite(parent, SWT.NONE);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 1;
		topLayout.marginHeight = 15;
		topLayout.marginWidth = 0;
		topComposite.setLayout(topLayout);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		tabFolder = new CTabFolder(topComposite, SWT.BORDER);
		tabFolder.setLayout(new GridLayout());
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.setBackground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		firstTabControl(tabFolder);
		secondTabControl(tabFolder);
		
		tabFolder.setSelection(0);
	}
	
	/**
	 * Lays out label and field pairs on a two-column grid. The match-case box spans both columns
	 * and is indented to line up under the fields.
	 */
	private void firstTabControl(CTabFolder parent) {
		item1 = new CTabItem(parent, SWT.NONE);
	    item1.setText(Messages.getString("SearchDialog.Search")); //$NON-NLS-1$
	    
	    Composite firstTabComposite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 8;
		firstTabComposite.setLayout(layout);
		GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		firstTabComposite.setLayoutData(compositeData);
	    
		Label findLabel = new Label(firstTabComposite, SWT.NONE);
		findLabel.setText(Messages.getString("SearchDialog.FindWhat")); //$NON-NLS-1$
		findLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		findCombo = new CCombo(firstTabComposite, SWT.BORDER);
		GridData fullLineData = new GridData(GridData.FILL_HORIZONTAL);
		findCombo.setLayout(new GridLayout());
		findCombo.setLayoutData(fullLineData);
		findCombo.setBackground(backgroundBottom);
		findCombo.setFocus();
		
		matchCaseChkBx = new Button(firstTabComposite, SWT.CHECK);
		matchCaseChkBx.setText(Messages.getString("SearchDialog.MatchCase")); //$NON-NLS-1$
		GridData matchCaseData = new GridData();
		matchCaseData.horizontalSpan = 2;
		matchCaseData.horizontalIndent = 105;
		matchCaseChkBx.setLayoutData(matchCaseData);
		
		Label elementTypeLabel = new Label(firstTabComposite, SWT.NONE);
		elementTypeLabel.setText(Messages.getString("SearchDialog.ElementType")); //$NON-NLS-1$
		elementTypeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		elementTypeCombo = new CCombo(firstTabComposite, SWT.BORDER);
		elementTypeCombo.setEditable(false);
		GridData elementTypeComboData = new GridData(GridData.FILL_HORIZONTAL);
		elementTypeCombo.setLayoutData(elementTypeComboData);
		elementTypeCombo.setBackground(backgroundBottom);
		// Depends on searchType already being set. With the default of 0 the shorter list without
		// applications is shown.
		if (searchType == APPLICATIONS || searchType == SCREENS_AND_APPLICATIONS) {
			elementTypeCombo.setItems(elementTypesWithApps);
		} else {
			elementTypeCombo.setItems(elementTypes);
		}
		// Starts on index 0, that is ALL_TYPES.
		elementTypeCombo.select(0);

		Label searchInLabel = new Label(firstTabComposite, SWT.NONE);
		searchInLabel.setText(Messages.getString("SearchDialog.SearchIn")); //$NON-NLS-1$
		searchInLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		searchInCombo = new CCombo(firstTabComposite, SWT.BORDER);
		searchInCombo.setEditable(false);
		GridData searchInComboData = new GridData(GridData.FILL_HORIZONTAL);
		searchInCombo.setLayoutData(searchInComboData);
		searchInCombo.setBackground(backgroundBottom);
		// Must run after elementTypeCombo exists, because the rebuild reads its selection index to
		// decide whether "My Templates" is offered.
		updateSearchInComboItems();
		
		// Reads the shared templates model and walks its tree from the root.
		TemplatesModel templatesModel = TemplatesTreeView.getTemplatesModelInstance();
		TemplateElement templates = templatesModel.getTemplates();
		templatesForSearch = new Vector<TemplateElement>();
		collectTemplates(templates, templatesForSearch);
		
		item1.setControl(firstTabComposite);
	}
	
	/**
	 * Rebuilds the scope list while keeping the user's choice where possible. The old index is
	 * saved first, since removeAll clears the selection. Example: with searchIn null, two panels
	 * and type ALL_TYPES, the items are All, P1, P2, My Templates. If My Templates (index 3) was
	 * selected and the type changes to ACTIONS, only three items remain. Index 3 is then out of
	 * range, so the selection falls back to 0.
	 */
	protected void updateSearchInComboItems() {
		int selection = searchInCombo.getSelectionIndex();
		
		searchInCombo.removeAll();
		
		if (searchIn == null) {
			searchInCombo.add(Messages.getString("SearchDialog.All")); //$NON-NLS-1$
		}
		
		for (IPanel panel : fPanels) {
			searchInCombo.add(panel.getName());
		}
		
		// Selects the first entry by default, so the combo is not left empty when no earlier index
		// can be restored.
		if (searchInCombo.getItemCount() > 0) {
			searchInCombo.select(0);
		}
		
		// Appended after the default selection, so "My Templates" is always the last entry and
		// never the default.
		if (elementTypeCombo.getSelectionIndex() != ACTIONS && searchIn == null) {
			searchInCombo.add(Messages.getString("SearchDialog.MyTemplates")); //$NON-NLS-1$
		}
		
		// Restores the earlier index only when it still fits. An index of -1, which means nothing
		// was chosen before, keeps the default.
		if (selection != -1 && selection < searchInCombo.getItemCount()) {
			searchInCombo.select(selection);	
		}
	}
	
	/**
	 * Depth-first walk that stops at the first screen or operation on each branch. Such a node is
	 * added, and its children are not visited. A node of another kind adds nothing itself and
	 * passes the walk to its children, so a leaf of another kind contributes nothing.
	 */
	private void collectTemplates(TemplateElement templateElement, 
			Vector<TemplateElement> templatesForSearch) {
		IObject templateObject = templateElement.getTemplateObject();
		if (templateObject instanceof IScreen || templateObject instanceof IOperation) {
			templatesForSearch.add(templateElement);
		} else {
			Vector<TemplateElement> children = templateElement.getChildren();
			for (TemplateElement element : children) {
				collectTemplates(element, templatesForSearch);
			}
		}
	}

	private void secondTabControl(CTabFolder parent) {
		item2 = new CTabItem(parent, SWT.NONE);
	    item2.setText(Messages.getString("SearchDialog.Results")); //$NON-NLS-1$

	    Composite secondTabComposite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 8;
		secondTabComposite.setLayout(layout);
		GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		secondTabComposite.setLayoutData(compositeData);

		tableTreeViewer = new TableTreeViewer(secondTabComposite);
		// Results are shown fully expanded whenever new input is set.
		tableTreeViewer.getViewer().setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		
		item2.setControl(secondTabComposite);
	}

	@Override
	protected void initButtonComposite() {
		Composite btnComposite = new Composite(shell, SWT.NONE);		
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalAlignment = SWT.FILL;
		btnComposite.setLayoutData(gd1);
		
		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 15;
		gl1.numColumns = 3;
		gl1.marginRight = 15;
		gl1.horizontalSpacing = 20;
		btnComposite.setLayout(gl1);
		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);
		
		if (searchType == -1) {
			cancelButton = new Button(btnComposite, SWT.NONE);
			cancelButton.setText(Messages.getString("SearchDialog.Cancel")); //$NON-NLS-1$
			GridData cancelButtonGridData = new GridData();
			cancelButtonGridData.horizontalIndent = 287;
			cancelButtonGridData.widthHint = 90;
			cancelButtonGridData.heightHint = 25;
			cancelButton.setLayoutData(cancelButtonGridData);
			
			findNextButton = new Button(btnComposite, SWT.NONE);
			findNextButton.setText(Messages.getString("SearchDialog.FindNext")); //$NON-NLS-1$
			GridData findNextButtonGridData = new GridData();
			findNextButtonGridData.widthHint = 90;
			findNextButtonGridData.heightHint = 25;
			findNextButton.setLayoutData(findNextButtonGridData);
			findNextButton.setEnabled(false);
			
			showAllButton = new Button(btnComposite, SWT.NONE);
			showAllButton.setText(Messages.getString("SearchDialog.ShowAll")); //$NON-NLS-1$
			GridData showAllButtonGridData = new GridData();
			showAllButtonGridData.widthHint = 90;
			showAllButtonGridData.heightHint = 25;
			showAllButton.setLayoutData(showAllButtonGridData);
			showAllButton.setEnabled(false);
		} else {
			findNextButton = new Button(btnComposite, SWT.NONE);
			findNextButton.setText(Messages.getString("SearchDialog.FindNext")); //$NON-NLS-1$
			GridData findNextButtonGridData = new GridData();
			findNextButtonGridData.widthHint = 90;
			findNextButtonGridData.heightHint = 25;
			findNextButton.setLayoutData(findNextButtonGridData);
			findNextButton.setEnabled(false);
			
			cancelButton = new Button(btnComposite, SWT.NONE);
			cancelButton.setText(Messages.getString("SearchDialog.Cancel")); //$NON-NLS-1$
			GridData cancelButtonGridData = new GridData();
			cancelButtonGridData.horizontalIndent = 287;
			cancelButtonGridData.widthHint = 90;
			cancelButtonGridData.heightHint = 25;
			cancelButton.setLayoutData(cancelButtonGridData);
			
			okButton = new Button(btnComposite, SWT.NONE);
			okButton.setText(Messages.getString("SearchDialog.OK")); //$NON-NLS-1$
			GridData okButtonGridData = new GridData();
			okButtonGridData.widthHint = 90;
			okButtonGridData.heightHint = 25;
			okButton.setLayoutData(okButtonGridData);
		}
	}

	/**
	 * Called to step to the next hit, with counter and selectedElement available for tracking
	 * progress.
	 */
	protected abstract void findNextButtonSelected();
	
	protected abstract void showAllButtonSelected();
	
	/**
	 * Returns the object the user settled on as the dialog's result.
	 */
	public abstract IObject getSelectedElement(); 
}
