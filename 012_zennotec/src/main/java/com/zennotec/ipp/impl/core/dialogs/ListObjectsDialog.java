/*
 * Base dialog that shows project objects in a two-column table of name and path, in single or
 * multiple selection mode. Subclasses fill the rows by overriding initTable(), which initContent
 * calls after both columns exist and before the columns are sized. The shell is fixed at 631
 * pixels wide, and the path column takes whatever width the name column leaves. postOpen repeats
 * that width split once the shell is shown. The OK button only disposes the shell, so a subclass
 * must read the selection before calling super.okPressed(). The help button opens the help page
 * given by helpId.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.core.util.HelpUtil;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ListObjectsDialog extends SettingDialog
{
	protected Table table;
	
	private boolean multipleSelection;
	
	protected String helpId;

	private static String PANEL9 = "PANEL9";
	private static String PANEL12 = "PANEL12";
	private static String APPLICATION = "APPLICATION";
	private static String SCREEN = "SCREEN";
	
	/**
	 * Icons shared by every instance and keyed by the string constants above; getImage picks the
	 * key from the object's type.
	 */
	private static Hashtable<String, Image> images = new Hashtable<String, Image>();
	
	static{
		images.put(PANEL9, ImageHolder.LIBRARY_PANEL9_ICON);
		images.put(PANEL12, ImageHolder.LIBRARY_PANEL12_ICON);
		images.put(APPLICATION, ImageHolder.LIBRARY_APP_SCREEN_ICON);
		images.put(SCREEN, ImageHolder.LIBRARY_CONTROL_SCREEN_ICON);
	}
	
	/**
	 * Applications and screens map straight to their icon, and panels to the P9 or P12 icon. Any
	 * other type returns null, which leaves the row without an image.
	 */
	protected static Image getImage(IObject obj){		
		IObject.Type type = obj.getType();
		if (type == IObject.Type.APPLICATION)
			return images.get(APPLICATION);
		else if (type == IObject.Type.SCREEN)
			return images.get(SCREEN);
		else if (type == IObject.Type.PANEL){
			IPanel panel = (IPanel)obj;
			// Any panel type other than P9 gets the PANEL12 icon.
			String key = (panel.getPanelType() == IPanel.Types.P9)? PANEL9 : PANEL12;
			return images.get(key);
		}
		return null;
	}
	
	public ListObjectsDialog(Shell parent, String title, boolean multipleSelection, String helpId)
	{
		super(parent, title);
		this.multipleSelection = multipleSelection;
		this.helpId = helpId;
	}
	
	@Override
	protected void initContent(Composite parent)
	{
		Composite tableComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		gl.marginHeight = 0;
		gl.marginRight = 16;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true,true);
		tableComposite.setLayoutData(gd);
		
		// The selection style comes from the constructor flag: MULTI lets the user pick several
		// rows, SINGLE only one.
		table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | (multipleSelection ? SWT.MULTI: SWT.SINGLE));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true,true);
		data.heightHint = 130;
		table.setLayoutData(data);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText(Messages.getString("dialog.listObjects.name"));
		nameColumn.setResizable(false);
		nameColumn.setMoveable(false);
		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("dialog.listObjects.path"));
		pathColumn.setResizable(false);
		pathColumn.setMoveable(false);
		// Rows must exist before nameColumn.pack(), so that the name column is sized to the widest
		// name.
		initTable();

		nameColumn.pack();
		shell.pack();
		// The height stays at the packed value and only the width is forced to 631.
		shell.setSize(631, shell.getBounds().height);
		// The path column fills the rest of the client width; for example, a client width of 610
		// and a name column of 160 leave 450 for the path.
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth());
	}
	
	/**
	 * GTK gives the table its client area only once the shell is shown: the last column takes the
	 * width the other columns leave again then.
	 */
	@Override
	protected void postOpen()
	{
		TableColumn[] columns = table.getColumns();
		int width = table.getClientArea().width;
		// Every column except the last is subtracted, and the last one gets the remainder.
		for (int i = 0; i < columns.length - 1; i++) {
			width -= columns[i].getWidth();
		}
		columns[columns.length - 1].setWidth(width);
	}
	
	/**
	 * Empty hook, so the base dialog shows an empty table unless a subclass adds rows.
	 */
	protected void initTable()
	{
		// must be overriden
	}
	
	@Override
	protected void okPressed(){
		// Closes the dialog without recording anything. Disposing the shell also disposes the
		// table, so its selection can no longer be read after this.
		shell.dispose();
	}
	
	@Override
	public void widgetSelected(SelectionEvent event)
	{
		super.widgetSelected(event);
		// super.widgetSelected runs first, and only then is a help button press turned into a help
		// page for helpId.
		if (event.getSource().equals(helpButton)){
			HelpUtil.openHelp(helpId);
		}
	}
}
