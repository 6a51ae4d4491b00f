/*
 * Base dialog that shows objects in a two-column name/path table and closes on OK. initContent
 * builds the table as single or multi-select, as set at construction, then calls the initTable
 * hook before sizing, so subclasses that override initTable fill rows while column widths can
 * still adapt. Subclasses override okPressed to capture the selection and then call this
 * okPressed, which disposes the shell.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.parameters.Messages;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ListObjectsDialog extends SettingDialog {

	protected Table table;
	private boolean multipleSelection;

	private static String PANEL9 = "PANEL9";
	private static String PANEL12 = "PANEL12";
	private static String APPLICATION = "APPLICATION";
	private static String SCREEN = "SCREEN";

	/**
	 * Shared by all these dialogs and filled once when the class loads; getImage looks icons up
	 * here by type key.
	 */
	private static Hashtable<String, Image> images = new Hashtable<String, Image>();

	static {
		images.put(PANEL9, ImageHolder.LIBRARY_PANEL9_ICON);
		images.put(PANEL12, ImageHolder.LIBRARY_PANEL12_ICON);
		images.put(APPLICATION, ImageHolder.LIBRARY_APP_SCREEN_ICON);
		images.put(SCREEN, ImageHolder.LIBRARY_CONTROL_SCREEN_ICON);
	}

	protected static Image getImage(IObject obj) {
		IObject.Type type = obj.getType();
		if (type == IObject.Type.APPLICATION) {
			return images.get(APPLICATION);
		} else if (type == IObject.Type.SCREEN) {
			return images.get(SCREEN);
		} else if (type == IObject.Type.PANEL) {
			IPanel panel = (IPanel) obj;
			// Any panel type other than P9 falls back to the PANEL12 icon.
			String panelType = panel.getPanelType() == IPanel.Types.P9 ? PANEL9 : PANEL12;
			return images.get(panelType);
		} else {
			// Objects of other types get no icon, and null is returned.
			return null;
		}
	}

	public ListObjectsDialog(Shell parent, String title, boolean multipleSelection) {
		super(parent, title);
		this.multipleSelection = multipleSelection;
	}

	protected void initContent(Composite parent) {
		Composite tableComposite = new Composite(parent, SWT.NULL);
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

		table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER
				| (multipleSelection ? SWT.MULTI : SWT.SINGLE));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 130;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText(Messages.getString("browse.resources.name"));
		nameColumn.setResizable(false);
		nameColumn.setMoveable(false);

		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("browse.resources.path"));
		pathColumn.setResizable(false);
		pathColumn.setMoveable(false);

		initTable();

		// Packing happens after initTable so the name column is sized to its contents. With the
		// shell fixed at 631 pixels wide, the path column receives the remaining client width.
		nameColumn.pack();

		shell.pack();
		shell.setSize(631, shell.getBounds().height);
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth());
	}

	protected void initTable() {
	}

	protected void okPressed() {
		// Disposing the shell also disposes the table, so any selection must be read before this
		// runs.
		shell.dispose();
	}
}
