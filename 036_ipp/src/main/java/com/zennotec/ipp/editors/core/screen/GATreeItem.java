/*
 * Shows one row of an object tree, an icon and a text label indented by level, and lets the user
 * act on a data point's group addresses through a right-click menu or registered actions. Level 0
 * rows act on the whole object: they edit its KNX flags through KNXFlagsDialog or reset it. Level
 * 1 rows disconnect one group address. setData must run before any action, because actions read
 * the descriptor, object, index and parent tree item that it stores, and each change ends by
 * asking that parent to refresh.
 */
package com.zennotec.ipp.editors.core.screen;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IDisconnectGroupAddressAction;
import com.zennotec.ipp.core.actions.IEditKNXFlagsAction;
import com.zennotec.ipp.core.actions.IResetObjectAction;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class GATreeItem extends Composite implements MouseListener, SelectionListener,
		FocusListener, IEditKNXFlagsAction, IDisconnectGroupAddressAction, IResetObjectAction,
		MouseMoveListener {
	private Label GAImage;

	private Label GAText;

	private int level;

	private Menu popup;

	private MenuItem delete;

	private MenuItem editKNXFlags;

	private MenuItem reset;

	private MenuItem help;

	/**
	 * Builds a zero-margin two-column row and registers this row as handler for the actions that
	 * fit its level.
	 */
	public GATreeItem(Composite parent, Image icon, int level, String text) {
		super(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
		addFocusListener(this);
		// The row spans four columns of the parent's grid and asks for a fixed size of 172 by 18
		// pixels.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		gd.widthHint = 172;
		gd.heightHint = 18;
		setLayoutData(gd);

		GAImage = new Label(this, SWT.NONE);
		gd = new GridData();
		// Indent grows by 13 pixels per level: level 0 gives 13 and level 1 gives 26.
		gd.horizontalIndent = 13 + 13 * level;
		gd.horizontalSpan = 1;
		gd.widthHint = 18;
		gd.verticalAlignment = GridData.END;
		GAImage.setLayoutData(gd);
		GAImage.setImage(icon);

		GAText = new Label(this, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent = 3;
		gd.verticalAlignment = GridData.END;
		GAText.setLayoutData(gd);
		GAText.setText(text);
		this.level = level;
		// Listening on the composite and on both labels means a click anywhere on the row reaches
		// mouseDown.
		addMouseListener(this);
		GAImage.addMouseListener(this);
		GAText.addMouseListener(this);
		if (level == 0) {
			ActionRegistry.registerAction(this, this, IEditKNXFlagsAction.class);
			ActionRegistry.registerAction(this, this, IResetObjectAction.class);
		}
		if (level == 1) {
			ActionRegistry.registerAction(this, this, IDisconnectGroupAddressAction.class);
		}
		this.addMouseMoveListener(this);
		this.GAText.addMouseMoveListener(this);

	}

	/**
	 * The next four fields stay unset until setData fills them, and every action depends on them.
	 */
	DataPointDescriptor dpd = null;

	IObject dt = null;

	int index = -1;

	ObjectTreeItem parent = null;

	/**
	 * The data must be a DataPointDescriptor because it is cast to one; the tooltip shows the
	 * label text followed by either the auto-type message or the object's EIB type.
	 */
	public void setData(Object data, IObject object, int index, ObjectTreeItem objectTreeItem) {
		super.setData(data);
		dt = object;
		dpd = (DataPointDescriptor) data;
		this.index = index;
		this.parent = objectTreeItem;
		GAText.setToolTipText(GAText.getText() + ":"
				+ (dpd.isAutoDataType() ? Messages.getString("GA.AUTO") : dpd.getDataType(object).getEibType().toString()));
	}

	public int getLevel() {
		return this.level;
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Every press announces this row as the selection; any button other than the first also builds
	 * and shows a context menu.
	 */
	public void mouseDown(MouseEvent e) {
		ActionRegistry.sendSelectionChangedEvent(this);

		if (e.button != 1) {
			if (popup != null && !popup.isDisposed())
				popup.dispose();
			// The menu is rebuilt on each press, and any earlier one is disposed first, so its
			// items match the current level.
			popup = new Menu(this);
			if (level == 0) {
				editKNXFlags = new MenuItem(popup, SWT.NONE);
				editKNXFlags.setText(Messages.getString("editors.screen.GATreeItem.editKNXFlags"));
				editKNXFlags.addSelectionListener(this);

				reset = new MenuItem(popup, SWT.NONE);
				reset.setText(com.zennotec.ipp.editors.core.Messages.getString("editors.common.Reset"));
				reset.addSelectionListener(this);
			} else {
				delete = new MenuItem(popup, SWT.NONE);
				delete.setText(com.zennotec.ipp.editors.core.Messages.getString("editors.common.disconnect"));
				delete.addSelectionListener(this);
			}
			new MenuItem(popup, SWT.SEPARATOR);

			help = new MenuItem(popup, SWT.NONE);
			help.setText(com.zennotec.ipp.editors.core.Messages.getString("editors.common.help"));
			help.addSelectionListener(this);

			// Event coordinates are relative to the clicked widget, so they are converted to
			// display coordinates for the menu.
			popup.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
			popup.setVisible(true);
		}

	}

	public void mouseUp(MouseEvent e) {
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * Matches the chosen item against the item fields of the current menu, then disposes the menu.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == delete)
			delete(this);
		if (e.widget == reset)
			resetObject(this);
		if (e.widget == editKNXFlags)
			editKNXFlags(null);
		if (e.widget == help)
			HelpUtil.openHelp("context_gaTreeItem");
		popup.dispose();
	}

	public void focusGained(FocusEvent e) {
		GAText.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
		GAText.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}

	/**
	 * Set while the flags dialog is open so that focusLost keeps the row highlighted when the
	 * dialog takes focus.
	 */
	boolean editKNX = false;

	public void focusLost(FocusEvent e) {
		if (editKNX)
			return;
		GAText.setBackground(null);
		GAText.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
	}

	/**
	 * Looks up the group address by the row's label text, unassigns it from the object, removes
	 * the entry at this row's index and refreshes the parent.
	 */
	public void delete(Control c) {

		Project.getActiveProject().getGroupAddress(GAText.getText()).unassignFrom(dt);
		dpd.remove(dt, index);
		parent.propertyChange(null);
	}

	public void editKNXFlags(Control c) {
		editKNX = true;

		KNXFlagsDialog dialog = new KNXFlagsDialog(getShell(), Messages.getString("editors.screen.GATreeItem.editKNXFlagsTitle"), dpd, dt);

		// Changes are applied only when open returns a non-null result, which okPressed sets to
		// the new flags.
		if (dialog.open() != null) {
			// Both writes sit between startBackwardBatch and stopBackwardBatch, so they fall in
			// the same batch.
			DoManager.getInstance().startBackwardBatch();
			dpd.setStoreProperty(dt, dialog.store);
			dpd.setObjectKnxFlags(dt, dialog.flagsValue);
			DoManager.getInstance().stopBackwardBatch();
			int flags = dpd.getObjectKnxFlags(dt);
			// The icon follows the transmit and write bits: only write set gives the data-in icon,
			// only transmit set gives the out icon, and both or neither give the in-out icon.
			int rwFlags = KnxFlags.T_EN.mask | KnxFlags.W_EN.mask;
			if ((flags & rwFlags) == KnxFlags.W_EN.mask)
				GAImage.setImage(ObjectTreeItem.image_data_in_def);
			else if ((flags & rwFlags) == KnxFlags.T_EN.mask)
				GAImage.setImage(ObjectTreeItem.image_out_def);
			else
				GAImage.setImage(ObjectTreeItem.image_in_out_def);
		}
		editKNX = false;
	}

	public void disconnectGroupAddress(Control c) {
		delete(c);
	}

	public void resetObject(Control c) {

		// The address list is read again on each pass and its first entry removed until it is
		// empty; the address is fetched before removal so it can still be unassigned.
		while (dpd.getAddresses(dt).size() > 0) {
			GroupAddress address = dpd.getAddresses(dt).get(0);
			dpd.remove(dt, 0);
			address.unassignFrom(dt);
		}
		parent.propertyChange(null);

	}

	public void mouseMove(MouseEvent e) {
	}
}
