/*
 * Shows the result of a bridge search as a table: one row per connected bridge with its name and
 * address, followed by one row for each of its lights. Each bridge row has a read-only combo
 * offering skip, overwrite of a stored bridge slot, or creation of a new one, and the combo's data
 * holds the matching slot numbers. On OK the chosen slot for each bridge is passed to the
 * application's setBridgeConfigurations before the dialog closes. The controller must be set
 * before the table is built, because initBridges reads its bridge list.
 */
package com.zennotec.ipp.impl.philips;

import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.impl.core.dialogs.ListObjectsDialog;
import com.zennotec.ipp.philips.Messages;
import com.zennotec.ipp.philips.hue.AccessPoint;
import com.zennotec.ipp.philips.hue.Controller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PhilipsDialog extends ListObjectsDialog {

	/**
	 * Combo data codes: 0 leaves a bridge out, -1 asks for a new slot, and a positive number is a
	 * 1-based index into the stored bridge configurations.
	 */
	private static final Integer SKIP = 0;
	private static final Integer NEW = -1;
	/**
	 * Counts the bridge rows added so far and numbers them from 1 in the name column.
	 */
	private int gatewayCount = 0;
	private Controller controller = null;
	private Philips app;
	
	// Map is used to keep access point and associated control together
	private Map<AccessPoint, CCombo> result = new HashMap<AccessPoint, CCombo>();
	
	public PhilipsDialog(Shell shell, String title, Philips app, String helpId) {
		super(shell, title, false, helpId); 
		this.app = app;
	}
	
	public void setController(Controller controller) {
		this.controller = controller;
	}
	
	/**
	 * Creates the composite from the Parent. 
	 */
	@Override
	protected void initContent(Composite parent) {
		// Create composite table
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginRight = 16;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(gd);
		table = new Table(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 130;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText(Messages.getString("search.column.name"));
		nameColumn.setResizable(false);
		nameColumn.setMoveable(false);
		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("search.column.address"));
		pathColumn.setResizable(false);
		pathColumn.setMoveable(false);
		TableColumn comboColumn = new TableColumn(table, SWT.NONE);
		comboColumn.setText(Messages.getString("search.column.action"));
		comboColumn.setResizable(false);
		comboColumn.setMoveable(false);
		
		initTable();
		
		nameColumn.pack();
		nameColumn.setWidth(200);
		pathColumn.pack();
		pathColumn.setWidth(100);
		// a column that is still without width when the shell is packed stays hidden
		comboColumn.pack();
		// The shell is packed first and then widened to 681 pixels, keeping its packed height.
		shell.pack();
        shell.setSize(681, shell.getBounds().height);
		// The combo column takes whatever client width the name (200) and address (100) columns
		// leave; this has to come after the shell is resized.
		comboColumn.setWidth(table.getClientArea().width - nameColumn.getWidth() - pathColumn.getWidth());
		
	}
	
	@Override
	protected void initTable() {
		super.initTable();
		// Clearing the map and the counter makes a rebuild number bridges from 1 again and drops
		// combos from the previous fill.
		result.clear();
		gatewayCount = 0;
		initBridges();
	}

	private void initBridges() {
		List<String> bridgeConfigs = app.getBridgeConfigurations();
		List<AccessPoint> bridges = controller.getBridges();
		for (int i = 0; i < bridges.size(); ++i) {
			AccessPoint ap = bridges.get(i);
			// Bridges not marked connected appear neither in the table nor in result.
			if (ap.connected) {
				addGateway(ap, bridgeConfigs);
			}
		}
	}
	
	private void addGateway(AccessPoint ap, List<String> bridgeConfigs) {
		TableItem item = new TableItem(table, SWT.NONE);
		// For example, the third bridge added reads as the prefix, then " 3 - ", then the bridge
		// name.
		item.setText(0, Messages.getString("search.bridge.prefix") + " " + (gatewayCount + 1) + " - " + ap.name);
		item.setText(1, ap.ip);
		initCombo(item, ap, bridgeConfigs);
		if (ap.lights != null) {
			for (int i = 0; i < ap.lights.size(); ++i) {
				// Light rows carry only a name, get no combo and are not in result, so okPressed
				// ignores them.
				TableItem bulbItem = new TableItem(table, SWT.NONE);
				bulbItem.setText(ap.lights.get(i).getName());
			}
		}
		++gatewayCount;
	}
	
	private void initCombo(TableItem item, AccessPoint ap, List<String> bridgeConfigs) {
		TableEditor editor = new TableEditor(table);
		CCombo combo = new CCombo(table, SWT.DROP_DOWN | SWT.READ_ONLY);
		List<String> strs = new LinkedList<String>();
		List<Integer> data = new LinkedList<Integer>();
		int foundIndex = -1;;
		for (int i = 0; i < bridgeConfigs.size(); ++i) {
			if (! bridgeConfigs.get(i).equals(ap.ip)) {
				strs.add(Messages.getString("search.bridge.overwrite") + " " + (i + 1));
				data.add(i + 1);
			} else {
				// If the ip matches more than one stored entry, foundIndex keeps the last match.
				foundIndex = i + 1;
			}
		}
		// With two stored entries and this bridge's ip equal to the second, the combo ends as skip
		// and overwrite 2 (data 0, 2); with no match it lists skip, overwrite 1, overwrite 2,
		// create (data 0, 1, 2, -1).
		if (foundIndex == -1) {
			strs.add(Messages.getString("search.bridge.create"));
			data.add(NEW);
		} else {
			strs.clear();
			data.clear();
			strs.add(Messages.getString("search.bridge.overwrite") + " " + foundIndex);
			data.add(foundIndex);
		}
		// Skip goes first and is selected below, so a bridge is left out unless the user picks
		// another action.
		strs.add(0, Messages.getString("search.bridge.skip"));
		data.add(0, SKIP);
		combo.setItems(strs.toArray(new String[0]));
		// The data list keeps the same order as the items, so okPressed uses the selection index
		// to look up the slot number.
		combo.setData(data);
		combo.select(0);
		result.put(ap, combo);
		editor.grabHorizontal = true;
		// Places the combo in the third column of the bridge row, stretched to the column width.
		editor.setEditor(combo, item, 2);
	}

	@Override
	protected void okPressed() {
		Map<AccessPoint, Integer> toStore = new HashMap<AccessPoint, Integer>();
		List<Integer> selectedBridges = new LinkedList<Integer>();
		boolean abort = false;
		Set<AccessPoint> aps = result.keySet();
		for (AccessPoint ap : aps) {
			CCombo combo = result.get(ap);
			int selection = combo.getSelectionIndex();
			@SuppressWarnings("unchecked")
			int value = ((List<Integer>)combo.getData()).get(selection);
			if (value != SKIP) {
				// Two bridges aimed at the same existing slot raise a confirmation; NEW is exempt
				// from this check.
				if (value != NEW && selectedBridges.contains(value)) {
					int confirm = MessageDialog.openErrorDialog(getParent(), 
							Messages.getString("error.dialog.title.overwritten"),
							Messages.getString("error.dialog.msg.overwritten"));
					if (confirm != MessageDialog.YES) {
						// Declining returns without storing anything or closing, so the dialog
						// stays open for another choice.
						return;
					}
				}
				selectedBridges.add(value);
				toStore.put(ap, value);
			}
		}
		if (! abort) {
			// Passes every bridge that was not skipped, with its chosen slot; HashMap iteration
			// order is unspecified, so which of two duplicates is met first can vary.
			app.setBridgeConfigurations(toStore);
		}
		super.okPressed();
	}

}
