/*
 * Lists the room screens of a panel together with their sub-pages so the user can pick one room
 * view, and returns the pick as a pair of page index and screen. initRoomViewPages walks the
 * panel's containers recursively to build a flat list in which each qualifying screen is followed
 * by its sub-page names, then turns that list into rows. okPressed stores the selected row's data
 * array before the base class disposes the shell, and getSelectedRoomView returns it, or null.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ListRoomViewDialog extends ListObjectsDialog {

	private IPanel panel;

	private String helpId;
	
	/**
	 * Holds {Integer index, IScreen screen} from the chosen row, or stays null when nothing was
	 * selected.
	 */
	private Object[] selected = null;
	
	public ListRoomViewDialog(Shell parent, String title, IPanel panel, String helpId) {
		super(parent, title, false);
		this.panel = panel;
		this.helpId = helpId;
	}

	@Override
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

		table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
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

		nameColumn.pack();
		// After packing to content, the name column is fixed at 150 pixels, and the path column
		// takes the rest of the 631-pixel-wide shell.
		nameColumn.setWidth(150);
		
		shell.pack();
		shell.setSize(631, shell.getBounds().height);
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth());
	}

	protected void initTable() {
		super.initTable();
		initRoomViewPages();
	}

	/**
	 * Children are searched before the container itself, so nested room screens enter results
	 * ahead of the screen that contains them.
	 */
	private static void getContainerObjectsForType(IGenericContainer container, Vector<Object> results) {
		Vector<IObject> cntrChildren = container.getChildren();
		if(cntrChildren != null){
			for (IObject cntrChild : cntrChildren) {
				if (cntrChild instanceof IGenericContainer) {
					getContainerObjectsForType((IGenericContainer) cntrChild, results);
				}
			}
		}
		if (container instanceof IScreen) {
			IScreen is = (IScreen) container;
			String[] subPages = is.getSubPageNames();
			// Only ROOM or ROOM5 screens with at least one sub-page are added. Each is immediately
			// followed by all its page names, which the row builder relies on to attach each name
			// to the right screen.
			if ((is.getScreenSubType() == CSType.ROOM || is.getScreenSubType() == CSType.ROOM5)
					&& subPages.length > 0) {
				results.add(container);
				for (String pageName : subPages) {
					results.add(pageName);
				}
			}
		}
	}

	private void initRoomViewPages() {
		Vector<Object> results = new Vector<Object>();
		Vector<IObject> children = panel.getChildren();
		if(children != null){
			for (IObject panelChild : children) {
				if (panelChild instanceof IGenericContainer) {
					getContainerObjectsForType((IGenericContainer) panelChild, results);
				}
			}
		}
		// each row carries the room view page index together with its room screen
		IScreen last = null;
		int a= -1;
		// Counter a is reset to 1 at each screen and advanced after each page row. For a screen
		// with pages A and B, the rows carry index 1 for the screen, 1 for A and 2 for B.
		for(int i=0;i<results.size();i++){
			Object next = results.get(i);
			if(next instanceof String){
				TableItem item = new TableItem(table, SWT.NULL);
				// A page row takes its screen from last, which is always set here because a screen
				// precedes its page names in results.
				item.setData(new Object[]{new Integer(a), last});
				item.setText(0, (String) next);
				a++;
			}
			else if(next instanceof IScreen){
				a= 1;
				last= (IScreen) next;
				TableItem item = new TableItem(table, SWT.NULL);
				item.setData(new Object[]{new Integer(a), last});
				String path = ObjectUtil.getPath(last, '>');
				item.setText(1, path);
				item.setText(0, ((IScreen)next).getName());
				item.setImage(0, getImage((IScreen)next));
			}
		}
	}

	protected void okPressed() {
		setSelectedElements();
		super.okPressed();
	}

	private void setSelectedElements() {
		TableItem[] selection = table.getSelection();
		if (selection != null && selection.length > 0) {
			TableItem item = selection[0];
			if (item != null) {
				this.selected = (Object[]) item.getData();
			}
		}
	}

	public Object[] getSelectedRoomView(){
		return selected;
	}
	
	public void widgetSelected(SelectionEvent event) {
		super.widgetSelected(event);
		if (event.getSource().equals(helpButton)) {
			HelpUtil.openHelp(helpId);
		}
	}
}
