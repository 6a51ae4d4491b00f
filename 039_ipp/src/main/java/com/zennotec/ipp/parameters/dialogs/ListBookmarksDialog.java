/*
 * Shows the bookmarks stored on a web browser object as a single-selection table of number, short
 * name and URL, and reports which one the user picked. initContent builds the columns and calls
 * initTable, which the base class leaves empty and this class extends with initBookmarks to read
 * the numbered bookmark properties into rows. Each row carries its 1-based bookmark number as a
 * Byte. okPressed copies the selected row's number into selectedId before the base class disposes
 * the shell, and getSelectedBookmarkIndex returns it afterwards.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.Messages;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ListBookmarksDialog extends ListObjectsDialog {

	private List<IObject> allPossibleObjects;

	private IPanel panel;

	private int type;

	private String helpId;

	/**
	 * Stays -1 when the dialog closes without OK or with no row selected, so callers can tell that
	 * no bookmark was chosen.
	 */
	private byte selectedId = -1;

	private IObject webBrowser;

	public ListBookmarksDialog(Shell parent, String title, IPanel panel, IObject webBrowser, int type, String helpId) {
		super(parent, title, false);
		this.panel = panel;
		this.webBrowser = webBrowser;
		this.type = type;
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
		nameColumn.setText(Messages.getString("bookmark.id"));
		nameColumn.setResizable(false);
		nameColumn.setMoveable(false);

		TableColumn shortnameColumn = new TableColumn(table, SWT.NONE);
		shortnameColumn.setText(Messages.getString("bookmark.shortname"));
		shortnameColumn.setResizable(false);
		shortnameColumn.setMoveable(false);
		shortnameColumn.setWidth(150);

		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("bookmark.url"));
		pathColumn.setResizable(false);
		pathColumn.setMoveable(false);
		// Rows are filled before the first column is packed, so its width fits the widest bookmark
		// number and not only the header.
		initTable();

		nameColumn.pack();

		shell.pack();
		// The shell is packed for its height, then set to 631 pixels wide, and the URL column
		// takes whatever client width the other two columns leave.
		shell.setSize(631, shell.getBounds().height);
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth() - shortnameColumn.getWidth());
	}

	protected void initTable() {
		super.initTable();
		initBookmarks();
	}

	private void initBookmarks() {

		PropertyDescriptorGroup pdGroup = webBrowser.getPropertyDescriptors();
		List<PropertyDescriptorGroup> subGroups = pdGroup.getDialogSubGroups();
		for (PropertyDescriptorGroup next : subGroups) {
			// Only the first subgroup with this id is read; the loop breaks after it even when it
			// holds no bookmark descriptor.
			if (next.getId().equals("CP-BROWSER.dialog.properites")) {
				NumberedPropertyDescriptor pd = (NumberedPropertyDescriptor) next
						.getProperty("CP-BROWSER.BOOKMARK");
				if (pd != null) {
					pd.getCurrentValue(webBrowser);
					int number = pd.getNumberedNodesCount(webBrowser);
					// Bookmarks are numbered from 1, while their sub-property lists are indexed
					// from 0. For bookmark 3, the list at index 2 is searched for the ids ending
					// in BOOKMARK3.URL and BOOKMARK3.SHORTNAME.
					for (int i = 1; i <= number; i++) {

						List<PropertyDescriptor> props = pd.getSubProperties(i-1);
						String url = null;
						String shortname = null;
						for (PropertyDescriptor nextPD : props) {

							if (nextPD.getId().equals("CP-BROWSER.BOOKMARK" + i + ".URL")) {
								url = (String)nextPD.getCurrentValue(webBrowser);
								if (url == null) {
									url = "";
								}
							} else if (nextPD.getId().equals("CP-BROWSER.BOOKMARK" + i + ".SHORTNAME")) {
								shortname = (String) nextPD.getCurrentValue(webBrowser);
							}
						}
						if (shortname == null) {
							shortname = "";
						}

						TableItem item = new TableItem(table, SWT.NULL);
						// The 1-based number is kept on the row so setSelectedElements can recover
						// it without parsing the cell text.
						item.setData(new Byte((byte) i));
						item.setText(0, Integer.toString(i));
						item.setText(1, shortname);
						item.setText(2, url);
						
					}
				}
				break;
			}
		}
	}

	protected void okPressed() {
		// The selection must be read before super.okPressed disposes the shell, since the table is
		// disposed with it.
		setSelectedElements();
		super.okPressed();
	}

	private void setSelectedElements() {
		TableItem[] selection = table.getSelection();
		if (selection != null && selection.length > 0) {
			TableItem item = selection[0];
			if (item != null) {
				selectedId = ((Byte) item.getData()).byteValue();
			}
		}
	}

	public byte getSelectedBookmarkIndex() {
		return selectedId;
	}

	public void widgetSelected(SelectionEvent event) {
		super.widgetSelected(event);
		if (event.getSource().equals(helpButton)) {
			HelpUtil.openHelp(helpId);
		}
	}

}
