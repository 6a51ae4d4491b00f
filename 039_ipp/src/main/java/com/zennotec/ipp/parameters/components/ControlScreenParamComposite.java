/*
 * Shows and edits a control screen's settings: a left column with the screen's name and layout
 * choice, and a right area rebuilt as a grid, room-view or floor-plan editor whenever the layout
 * index changes. The combo's modify listener guards each switch with checks and confirmations.
 * createRightComposite then switches the screen's sub type and builds the matching editor, along
 * with up, add, down and remove buttons. Those buttons reorder, add and remove rows in the
 * editor's table and copy each change into the screen's sub pages. Model events come back through
 * iObjectStateChanged, which refreshes the widgets under the inObjectEventUpdate flag so that no
 * dialogs appear.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public class ControlScreenParamComposite extends DefaultExpandComposite
		implements SelectionListener, ISelectionChangedListener, FocusListener,
		KeyListener, IObjectListener, MouseListener {
	/**
	 * Positions matter: index 0 is grid, 1 is room view and 2 is floor plan, the same indexes that
	 * updateData selects and createRightComposite switches on.
	 */
	public static final String[] LAYOUT_TYPES = {
			Messages.getString("ControlScreenParamComposite.Grid"), //$NON-NLS-1$
			Messages.getString("ControlScreenParamComposite.RoomView"), //$NON-NLS-1$
			Messages.getString("WelcomeScreenParamComposite.FloorPlan") }; //$NON-NLS-1$

	/**
	 * The editor built for the current layout; it is the same object as tablesComposite, seen
	 * through its parameter interface, and it is replaced on each rebuild.
	 */
	private IControlScreenParams rightComposite;
	private Composite tablesComposite;
	private Composite elementsComposite;

	private Button addButton;
	private Button downButton;
	private Button upButton;
	private Button removeButton;
	private CTextField nameText;

	private IScreen screenData;
	private Combo layoutCombo;

	/**
	 * Layout index the right area was last built for, or -1 before the first build;
	 * createRightComposite skips its work when asked for this index again.
	 */
	private int lastIndex = -1;

	public ControlScreenParamComposite(Composite parent, IScreen screenData) {
		super(parent);
		// Runs after super(parent) and needs nameText and layoutCombo to exist already, because
		// updateData writes into them.
		initData(screenData);
	}

	@Override
	protected void init() {
		super.init();
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
		// Reset so that the next layout selection always builds the right area, whatever was built
		// before.
		lastIndex = -1;
	}

	private void initData(IScreen screenData) {
		this.screenData = screenData;
		updateData();
		screenData.addIObjectChangeListener(this);
	}

	/**
	 * Maps the screen's sub type onto a combo index: standard and swap variants give 0, room
	 * variants give 1, any other sub type gives 2, and a null screen gives 0. The combo's listener
	 * is written to handle the modify events this selection can raise.
	 */
	private void updateData() {
		if (screenData != null) {
			nameText.setText(screenData.getName());
			Object subType = screenData.getScreenSubType();
			if (subType == CSType.STANDARD || subType == CSType.STANDARD5) {
				layoutCombo.select(0);
			} else if (subType == CSType.SWAP || subType == CSType.SWAP5) {
				layoutCombo.select(0);
			} else if (subType == CSType.ROOM || subType == CSType.ROOM5) {
				layoutCombo.select(1);
			} else {
				layoutCombo.select(2);
			}
		} else {
			layoutCombo.select(0);
		}
		// Needs rightComposite to be set, because it refreshes whichever editor is current.
		rightComposite.updateData();
	}

	/**
	 * Create the left and center components.
	 * 
	 * @param parent
	 */
	private void createComponents(Composite parent) {
		// Three columns: the left settings, a center spacer, and the right editor that
		// createRightComposite adds later; a rebuilt editor is always created last, so it keeps
		// landing in the third column.
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 6;
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);
		elementsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		elementsComposite
				.setBackground(ColorHolder.parametersBackgroundColor);

		createLeftComposite(elementsComposite);
		createCenterComposite(elementsComposite);
	}

	/**
	 * Create the composite with the Name and the Layout combo
	 * 
	 * @param parent
	 */
	private void createLeftComposite(Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridData gridData = null;

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 4;
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

		gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		gridData.widthHint = 205;
		leftComposite.setLayoutData(gridData);

		Label nameLabel = new Label(leftComposite, SWT.NONE);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("ControlScreenParamComposite.Name")); //$NON-NLS-1$
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 88;
		nameLabel.setLayoutData(nameLayoutData);
		// Built with this composite passed in; focusLost and keyPressed below are what commit the
		// typed name to the screen.
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(nameData);
		nameText.setData(IScreen.Keys.TITLE.getKey());

		Label layoutLabel = new Label(leftComposite, SWT.NONE);
		GridData lLayoutData = new GridData();
		layoutLabel.setText(Messages
				.getString("ControlScreenParamComposite.Layout")); //$NON-NLS-1$
		ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
		layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
		lLayoutData.widthHint = 88;
		lLayoutData.verticalIndent = 3;
		layoutLabel.setLayoutData(lLayoutData);
		layoutCombo = ControlUtils.createCombo(leftComposite, null);
		layoutCombo.setItems(LAYOUT_TYPES);
		GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
		layoutCombo.setLayoutData(layoutComboGridData);
		// Decides whether a new layout selection may go ahead. With lastIndex -1 (first build) or
		// an unchanged index, it goes straight to updateLayout. Otherwise, unless a model event
		// drives the update, floor plan is refused for cross-reference screens, templates and
		// panels that already contain a floor plan, and any switch on a screen with frames needs
		// confirmation. Each refusal calls updateData to reselect the old index while inupdate is
		// still true, so the nested modify event is ignored and nothing is rebuilt.
		layoutCombo.addModifyListener(new ModifyListener() {
			// need for handling modify text after setting text to layoutCombo
			// for example in updateData() function
			private boolean inupdate;

			public void modifyText(ModifyEvent e) {
				if (inupdate) {
					return;
				}
				inupdate = true;
				// Example: grid is built (lastIndex 0) and the user picks index 2 on a template
				// screen; the dialog appears, updateData selects 0 again, and the right area is
				// left untouched.
				if (lastIndex != -1 && lastIndex != layoutCombo.getSelectionIndex()) {
					if (!inObjectEventUpdate) {
						if (layoutCombo.getSelectionIndex() == 2) {
							if (screenData.isCrossReference()) {
								MessageDialog.openInformationDialog(layoutCombo.getShell(), Messages.getString("ControlScreenParamComposite.ChangeLayout"), Messages.getString("FloorPlan.CrossRefNotSupported"));
								updateData();
								inupdate = false;
								return;
							} else if (screenData.isTemplate()) {
								MessageDialog.openInformationDialog(layoutCombo.getShell(), Messages.getString("ControlScreenParamComposite.ChangeLayout"), Messages.getString("FloorPlan.TemplatesNotSupported"));
								updateData();
								inupdate = false;
								return;
							} else if (ObjectUtil.containsFloorPlan(ObjectUtil.getParentPanel(screenData.getParent()))) {
								MessageDialog.openInformationDialog(layoutCombo.getShell(), 
										Messages.getString("ControlScreenParamComposite.ChangeLayout"), 
										Messages.getString("FloorPlan.MaxNumber")); //$NON-NLS-1$
								updateData();
								inupdate = false;
								return; 
							}
						}
						// Asks only when the screen holds frames, either directly or on any sub
						// page.
						if (hasControlFrames()) {
							int openQuestion = MessageDialog
									.openQuestionDialog(layoutCombo.getShell(),
											Messages.getString("ControlScreenParamComposite.ChangeLayout"), Messages.getString("ControlScreenParamComposite.DoYouWantToChange")); //$NON-NLS-1$ //$NON-NLS-2$
							// CANCEL and NO cancel the switch and restore the old layout; any
							// other answer goes on to rebuild.
							if (openQuestion == MessageDialog.CANCEL
									|| openQuestion == MessageDialog.NO) {
								updateData();
								inupdate = false;
								return;
							}
						}
					}
				}
				// Also reached on the first build and during model-event updates, where no checks
				// or dialogs apply.
				updateLayout();
				inupdate = false;
			}
		});
	}

	/**
	 * Errors from building are logged rather than thrown, so the relayout and button refresh below
	 * still run against whatever right area exists.
	 */
	private void updateLayout() {
		try {
			createRightComposite(elementsComposite, layoutCombo
					.getSelectionIndex());
		} catch (IllegalStateException e) {
			LogUtils.log(IStatus.ERROR, "Error in updateLayout()", e); //$NON-NLS-1$
		} catch (IPPObjectOperationException e) {
			LogUtils.log(IStatus.ERROR, "Error in updateLayout()", e); //$NON-NLS-1$
		}
		elementsComposite.layout(true);
		expandComposite.layout();
		updateButtonsState();
	}

	/**
	 * Create the center composite
	 * 
	 * @param parent
	 */
	private void createCenterComposite(Composite parent) {
		// Has no children; it only fills the middle column, and its margins space the left column
		// from the editor.
		Composite centerComposite = new Composite(parent, SWT.NONE);
		GridData gridData = null;

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 16;
		layout.marginLeft = 16;
		layout.marginRight = 15;
		layout.marginHeight = 22;
		layout.numColumns = 2;
		centerComposite.setLayout(layout);
		centerComposite
				.setBackground(ColorHolder.parametersBackgroundColor);

		gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		centerComposite.setLayoutData(gridData);
	}

	/**
	 * Create the right composite depending on the table layout types selected
	 * 
	 * @param parent
	 * @param type
	 */
	private void createRightComposite(Composite parent, int type)
			throws IPPObjectOperationException {
		// For the index already built, the current editor and its widgets are kept and the screen
		// type is not switched again.
		if (lastIndex == type) {
			return;
		}

		if (tablesComposite != null) {
			tablesComposite.dispose();
			tablesComposite = null;
		}

		// The panel type property decides, in every branch below, between the P9 sub types and
		// their 5 variants.
		int psize = ((Integer) screenData.getProperty(IScreen.Keys.P_TYPE.getKey()))
				.intValue();
		boolean isStandartPanel = (IPanel.Types.getPanelType(psize) == IPanel.Types.P9);
		CSType currentSubType = (CSType) screenData.getScreenSubType();

		// Grid target: coming from room or floor plan always gives plain standard; otherwise more
		// than one sub page name means swap. Example: a P9 panel already in grid with names
		// ["A","B","C"] gets SWAP, and a non-P9 panel with one name gets STANDARD5.
		if (type == 0) { // grid
			CSType layout = CSType.STANDARD;
			String[] names = screenData.getSubPageNames();
			if (currentSubType == CSType.ROOM || currentSubType == CSType.ROOM5
					|| currentSubType == CSType.PLAN || currentSubType == CSType.PLAN5) {
				layout = (isStandartPanel) ? CSType.STANDARD : CSType.STANDARD5;
			} else {
				boolean isSwap = (names != null && names.length > 1);
				if (isStandartPanel) {
					layout = (isSwap) ? CSType.SWAP : CSType.STANDARD;
				} else {
					layout = (isSwap) ? CSType.SWAP5 : CSType.STANDARD5;
				}
			}

			// The screen's type is switched before the editor is built, so the new editor reads
			// the screen in its new type.
			screenData.switchType(null, layout);
			tablesComposite = new LayoutCSParamComposite(this, parent, screenData);
			rightComposite = (IControlScreenParams) tablesComposite;
			// createButtons reads rightComposite's table selection, so it has to follow the
			// assignment above.
			createButtons(tablesComposite);
		} else if (type == 1) { // room view
			screenData.switchType(null, (isStandartPanel) ? CSType.ROOM : CSType.ROOM5);
			tablesComposite = new LargeRoomCSParamComposite(this, parent, screenData);
			rightComposite = (IControlScreenParams) tablesComposite;
			createButtons(tablesComposite);
		} else if (type == 2) { // floor plan
			screenData.switchType(null, (isStandartPanel) ? CSType.PLAN : CSType.PLAN5);
			tablesComposite = new FloorPlanCSParamComposite(this, parent, screenData);
			rightComposite = (IControlScreenParams) tablesComposite;
			createButtons(tablesComposite);
		}
		
		// Recorded only after building; if switchType throws, the exception leaves lastIndex at
		// its older value.
		lastIndex = type;
		// Expects the inherited parent to be a ScrolledComposite; its minimum size is reset to the
		// new content's preferred size so the scroll bars fit the rebuilt editor.
		ScrolledComposite scrolled = (ScrolledComposite) this.parent;
		Point size = scrolled.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		scrolled.setMinHeight(size.y);
		scrolled.setMinWidth(size.x);
		scrolled.layout(true, true);
	}

	/**
	 * Create the Add, Down, Up and delete buttons
	 * 
	 * @param parent
	 */
	protected void createButtons(Composite parent) {
		// Built inside each new editor, so every rebuild replaces the four button fields. Up and
		// down start disabled until updateButtonsState runs, and remove follows the current table
		// selection.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 3;
		layout.marginWidth = 1;
		layout.marginRight = 1;
		layout.marginLeft = 7;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		container.setLayout(layout);
		container.setBackground(ColorHolder.parametersBackgroundColor);

		GridData gd = new GridData(GridData.END);
		gd.horizontalSpan = 2;
		container.setLayoutData(gd);

		upButton = new Button(container, SWT.PUSH);
		upButton.setImage(ResourceManager.getImage(
				"IP_PB_list-up_def.png", null)); //$NON-NLS-1$
		upButton.addSelectionListener(this);
		upButton.setEnabled(false);
		upButton.setBackground(ColorHolder.parametersBackgroundColor);
		// One GridData instance gives all four buttons the same 20 by 18 size hint.
		GridData imageLayoutData = new GridData();
		imageLayoutData.widthHint = 20;
		imageLayoutData.heightHint = 18;
		upButton.setLayoutData(imageLayoutData);

		addButton = new Button(container, SWT.PUSH);
		addButton
				.setImage(ResourceManager.getImage("IP_PB_new_def.png", null)); //$NON-NLS-1$
		addButton.addSelectionListener(this);
		addButton.setLayoutData(imageLayoutData);

		downButton = new Button(container, SWT.PUSH);
		downButton.setImage(ResourceManager.getImage(
				"IP_PB_list-down_def.png", null)); //$NON-NLS-1$
		downButton.addSelectionListener(this);
		downButton.setEnabled(false);
		downButton.setLayoutData(imageLayoutData);

		removeButton = new Button(container, SWT.PUSH);
		removeButton.setImage(ResourceManager.getImage(
				"IP_PB_delete_def.png", null)); //$NON-NLS-1$
		removeButton.addSelectionListener(this);
		removeButton.setEnabled(!rightComposite.getTableViewer()
				.getSelection().isEmpty());
		removeButton.setLayoutData(imageLayoutData);
	}

	/**
	 * Reports whether the screen holds any frames, checking its direct children first and then
	 * each sub page in order, selecting each page to read its children. It returns on the first
	 * non-empty page, so the screen is left with that page, or the last page scanned, selected.
	 */
	private boolean hasControlFrames() {
		if (screenData.getChildren() != null
				&& screenData.getChildren().size() > 0)
			return true;

		String pages[] = screenData.getSubPageNames();
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				screenData.selectSubPage(null, i);
				Vector<IObject> children = screenData.getCurrentPageChildren();
				if (children != null && children.size() > 0)
					return true;
			}
		}

		return false;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		Object src = event.getSource();
		// Only selection changes from the current editor's table viewer update the buttons.
		if (rightComposite.getTableViewer().equals(src)) {
			updateButtonsState();
		}
	}

	/**
	 * Example with 3 rows and row 2 selected: remove and up are enabled, and down is disabled
	 * because 2 equals 3 - 1. With nothing selected (-1), only add can be enabled, and add stays
	 * enabled while the row count is below the editor's maximum.
	 */
	protected void updateButtonsState() {
		// update buttons
		int selIndex = rightComposite.getTableViewer().getTable()
				.getSelectionIndex();
		removeButton.setEnabled(selIndex != -1);
		upButton.setEnabled(selIndex > 0);
		downButton.setEnabled(selIndex != -1
				&& selIndex != rightComposite.getData().size() - 1);
		addButton.setEnabled(rightComposite.getData().size() < 
				rightComposite.getMaxTableElementsCount());
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Besides the four list buttons, handles buttons inside the editors. A "..." button browses an
	 * image for the key held in its data. A button whose data is "removeImage" clears the image
	 * through a cast that needs the grid editor to be the one built.
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		if (src.equals(upButton)) {
			upButtonSelected();
		} else if (src.equals(downButton)) {
			downButtonSelected();
		} else if (src.equals(addButton)) {
			addButtonSelected();
		} else if (src.equals(removeButton)) {
			removeButtonSelected();
		} else if (src instanceof Button) {
			Button btn = (Button) src;
			if (btn.getText().equals("...")) { //$NON-NLS-1$
				rightComposite.browseImage(btn.getData());
			} else if (btn.getData() != null
					&& btn.getData().equals("removeImage")) { //$NON-NLS-1$
				((LayoutCSParamComposite)tablesComposite).removeImage();
			}
		}
	}

	/**
	 * Removes the selected row and its sub page. A page with children needs confirmation first,
	 * and NO or CANCEL leaves everything as it is.
	 */
	private void removeButtonSelected() {
		org.eclipse.swt.widgets.Table table = rightComposite.getTableViewer()
				.getTable();
		int index = table.getSelectionIndex();
		if (index != -1) {
			screenData.selectSubPage(null, index);
			Vector<IObject> children = screenData.getCurrentPageChildren();
			if (children != null && children.size() > 0) {
				int openQuestion = MessageDialog
						.openQuestionDialog(layoutCombo.getShell(),
								Messages.getString("ControlScreenParamComposite.ChangeLayout"), Messages.getString("ControlScreenParamComposite.DoYouWantToChange")); //$NON-NLS-1$ //$NON-NLS-2$
				if (openQuestion == MessageDialog.CANCEL || openQuestion == MessageDialog.NO)
					return;
			}

			// The row's inline editor is stored under "editor"; its control and the TableEditor
			// are disposed before the row is removed.
			TableEditor editor = (TableEditor) table.getItem(index).getData(
					"editor"); //$NON-NLS-1$
			if (editor != null) {
				editor.getEditor().dispose();
				editor.dispose();
			}
			table.remove(index);
			List<IObject> resultList = null;
			try {
				// removeSubPage returns objects that are listed for the user in the warning below;
				// a failure here is only logged.
				resultList = screenData.removeSubPage(index);
			} catch (IPPObjectOperationException e) {
				LogUtils.log(IStatus.ERROR, "Error in removeButtonSelected()", e); //$NON-NLS-1$
			}
			// Rows below the removed one shift up, so each remaining editor is laid out again to
			// follow its row.
			if (!table.isDisposed()) {
				int count = table.getItemCount();
				for (int i = 0; i < count; i++) {
					TableEditor nextEditor = (TableEditor) table.getItem(i)
							.getData("editor"); //$NON-NLS-1$
					if (nextEditor != null) {
						nextEditor.layout();
					}
				}
			}

			// Each returned object becomes a line "name: subtype" appended to the warning text.
			if (resultList != null && resultList.size() != 0) {
				StringBuffer result = new StringBuffer();
				for (IObject nextElem : resultList) {
					result.append("\n"); //$NON-NLS-1$
					result.append(nextElem.getName());
					result.append(": "); //$NON-NLS-1$
					result.append(nextElem.getSubType());
				}
				MessageDialog.openErrorDialog(parent.getShell(), Messages
						.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
						Messages
								.getString("ControlScreenParamComposite.ElementNotMoved")
								+ result.toString());
			}
		}
	}

	/**
	 * The editor adds the row itself. In grid layout a second row turns the screen into a swap
	 * type: SWAP on a P9 panel and SWAP5 otherwise. Example: with one row on a non-P9 panel,
	 * pressing add makes the size 2 and the type SWAP5.
	 */
	private void addButtonSelected() {
		rightComposite.addElement();

		if (layoutCombo.getSelectionIndex() == 0
				&& rightComposite.getData().size() > 1) {
			try {
				int psize = ((Integer) screenData.getProperty(IScreen.Keys.P_TYPE.getKey()))
						.intValue();
				boolean isStandartPanel = (IPanel.Types.getPanelType(psize) == IPanel.Types.P9);
				screenData.switchType(null, (isStandartPanel) ? CSType.SWAP : CSType.SWAP5);
			} catch (IllegalStateException e) {
				LogUtils.log(IStatus.ERROR, "Error in addButtonSelected()", e); //$NON-NLS-1$
			} catch (IPPObjectOperationException e) {
				LogUtils.log(IStatus.ERROR, "Error in addButtonSelected()", e); //$NON-NLS-1$
			}
		}
		updateButtonsState();
	}

	/**
	 * Moves the selected row one place down. Example with [A,B,C] and index 0: adding A at 2 gives
	 * [A,B,A,C], and removing index 0 gives [B,A,C]. The screen's page is then moved by +1 and the
	 * moved page selected; for sub types outside the three groups, only the table order changes.
	 */
	private void downButtonSelected() {
		org.eclipse.swt.widgets.Table table = rightComposite.getTableViewer()
				.getTable();
		int index = table.getSelectionIndex();
		List<Object> data = rightComposite.getData();
		if (index != -1 && index != data.size() - 1) {
			data.add(index + 2, data.get(index));
			data.remove(index);

			rightComposite.getTableViewer().refresh();
			updateButtonsState();

			Object subType = screenData.getScreenSubType();
			if (subType == CSType.STANDARD || subType == CSType.SWAP
					|| subType == CSType.STANDARD5 || subType == CSType.SWAP5) {
				screenData.movePage(index, 1);
				screenData.selectSubPage(null, index + 1);
			} else if (subType == CSType.ROOM || subType == CSType.ROOM5) {
				screenData.movePage(index, 1);
				screenData.selectSubPage(null, index + 1);
			} else if (subType == CSType.PLAN || subType == CSType.PLAN5) {
				screenData.movePage(index, 1);
				screenData.selectSubPage(null, index + 1);
			}
		}
	}

	/**
	 * Moves the selected row one place up. Example with [A,B,C] and index 2: adding C at 1 gives
	 * [A,C,B,C], and removing index 3 gives [A,C,B]. The screen's page is then moved by -1.
	 */
	private void upButtonSelected() {
		org.eclipse.swt.widgets.Table table = rightComposite.getTableViewer()
				.getTable();
		int index = table.getSelectionIndex();
		List<Object> data = rightComposite.getData();
		if (index > 0) {
			data.add(index - 1, data.get(index));
			data.remove(index + 1);

			rightComposite.getTableViewer().refresh();
			updateButtonsState();

			Object subType = screenData.getScreenSubType();
			if (subType == CSType.STANDARD || subType == CSType.SWAP
					|| subType == CSType.STANDARD5 || subType == CSType.SWAP5) {
				screenData.movePage(index, -1);
				screenData.selectSubPage(null, index);
			} else if (subType == CSType.ROOM || subType == CSType.ROOM5) {
				screenData.movePage(index, -1);
				screenData.selectSubPage(null, index);
			} else if (subType == CSType.PLAN || subType == CSType.PLAN5) {
				screenData.movePage(index, -1);
				screenData.selectSubPage(null, index);
			}
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Leaving the name field commits its text only when it is non-empty and differs from the
	 * current name; an empty field leaves the name as it is.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();
		if (src.equals(nameText) && screenData != null) {
			String name = nameText.getText();
			if (!"".equals(name) && !screenData.getName().equals(name)) { //$NON-NLS-1$
				screenData.setName(name);
			}
		}
	}

	/**
	 * Enter commits a non-empty name even when it is unchanged.
	 */
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		if (src.equals(nameText) && e.character == SWT.CR) {
			String name = nameText.getText();
			if (!"".equals(name)) { //$NON-NLS-1$
				screenData.setName(name);
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		// When focus sits anywhere in this section, it is moved to layoutCombo, which is disposed
		// later, before the editor that may hold focus goes away. Screens with a "mynotes"
		// property skip this step.
		if (tablesComposite != null) {
			if (!layoutCombo.isDisposed()
					&& screenData.getIppProperty("mynotes") == null && GuiUtil.isChildOf(expandComposite, layoutCombo.getDisplay().getFocusControl())) {
				layoutCombo.setFocus();
			}
			tablesComposite.dispose();
			tablesComposite = null;
		}
		// Detached before disposal so that model events no longer reach widgets that are gone.
		screenData.removeIObjectChangeListener(this);
		super.dispose();
	}
	/**
	 * True while updateData runs because of a model event; the combo listener then skips its
	 * checks and dialogs but still rebuilds the layout.
	 */
	private boolean inObjectEventUpdate = false;
	/**
	 * Reacts only to events for this screen, comparing with the real object when screenData is a
	 * wrapper. A name change updates the field when the text differs; sub type changes and sub
	 * page add, remove or reposition events re-run updateData. The finally block clears the flag
	 * even if updateData throws.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();
		boolean isSameObject =
			screenData instanceof IWrapper ?
					elem == ((IWrapper) screenData).getRealObject() :
					elem == screenData;
		try {
			if (isSameObject && nameText != null && !nameText.isDisposed()) {
				if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE
						&& !nameText.getText().equals(screenData.getName())) {
					nameText.setText(elem.getName());
				} else if (evt.getType() == IObjectEvent.Type.IOBJECT_SUBTYPE_CHANGE ||
						evt.getType() == IObjectEvent.Type.SUB_PAGE_ADD ||
						evt.getType() == IObjectEvent.Type.SUB_PAGE_REMOVE ||
						evt.getType() == IObjectEvent.Type.SUB_PAGE_REPOSITION) {
					inObjectEventUpdate = true;
					updateData();
				}
			}
		} finally {
			inObjectEventUpdate = false;
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Runs the same up, down and remove handlers as widgetSelected for mouse presses on those
	 * buttons; add is not handled here.
	 */
	public void mouseDown(MouseEvent e) {
		Object src = e.getSource();
		if (src.equals(upButton)) {
			upButtonSelected();
		} else if (src.equals(downButton)) {
			downButtonSelected();
		} else if (src.equals(removeButton)) {
			removeButtonSelected();
		}
	}


	public void mouseUp(MouseEvent e) {
	}
}
