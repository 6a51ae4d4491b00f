/*
 * Lists the cameras configured on a camera object in a single-selection table of number, name and
 * address, and reports the chosen camera's number. initContent lays out the three columns and
 * calls initTable, which runs initCameras to turn each numbered camera node into a row with an
 * icon. Each row stores its 1-based camera number as a Byte. okPressed saves the selected row's
 * number into selectedId before the base class closes the shell, and getSelectedCameraIndex
 * returns it.
 */
package com.zennotec.ipp.parameters.dialogs;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageHolder;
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

public class ListCamerasDialog extends ListObjectsDialog {

	private String helpId;

	/**
	 * Remains -1 if the user cancels or confirms with no row selected.
	 */
	private byte selectedId = -1;

	private IObject camera;

	public ListCamerasDialog(Shell parent, String title, IPanel panel, IObject camera, String helpId) {
		super(parent, title, false);
		this.camera = camera;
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
		nameColumn.setText(Messages.getString("camera.id"));
		nameColumn.setResizable(false);
		nameColumn.setMoveable(false);

		TableColumn shortnameColumn = new TableColumn(table, SWT.NONE);
		shortnameColumn.setText(Messages.getString("camera.name"));
		shortnameColumn.setResizable(false);
		shortnameColumn.setMoveable(false);
		shortnameColumn.setWidth(150);

		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setText(Messages.getString("camera.address"));
		pathColumn.setResizable(false);
		pathColumn.setMoveable(false);
		initTable();

		nameColumn.pack();

		shell.pack();
		shell.setSize(631, shell.getBounds().height);
		// The address column gets the client width left over after the packed number column and
		// the fixed 150-pixel name column.
		pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth() - shortnameColumn.getWidth());
	}

	protected void initTable() {
		super.initTable();
		initCameras();
	}

	private void initCameras() {

		PropertyDescriptorGroup pdGroup = camera.getPropertyDescriptors();
		List<PropertyDescriptorGroup> subGroups = pdGroup.getDialogSubGroups();
		for (PropertyDescriptorGroup next : subGroups) {
			// Stops at the first subgroup with this id, whether or not it carries the camera
			// descriptor.
			if (next.getId().equals("Camera.dialog.camera")) {
				NumberedPropertyDescriptor pd = (NumberedPropertyDescriptor) next.getProperty("CP-CAM.CAMERA");
				if (pd != null) {
					int number = pd.getNumberedNodesCount(camera);
					// Camera numbers run from 1 to the node count and map to sub-property list
					// index i - 1. Camera 2 looks for the ids CP-CAM.CAMERA2.NAME and
					// CP-CAM.CAMERA2.ADDRESS in list 1.
					for (int i = 1; i <= number; i++) {
						List<PropertyDescriptor> props = pd.getSubProperties(i - 1);
						String name = null;
						String address = null;
						for (PropertyDescriptor nextPD : props) {
							if (nextPD.getId().equals("CP-CAM.CAMERA" + i + ".NAME")) {
								name = (String) nextPD.getCurrentValue(camera);
								if (name == null) {
									name = "";
								}
							}
							if (nextPD.getId().equals("CP-CAM.CAMERA" + i + ".ADDRESS")) {
								address = (String) nextPD.getCurrentValue(camera);
								if (address == null) {
									address = "";
								}
							}
						}
						TableItem item = new TableItem(table, SWT.NULL);
						// Storing the number on the row lets setSelectedElements read it back
						// directly.
						item.setData(new Byte((byte)i));
						item.setText(0, Integer.toString(i));
						item.setImage(1, ImageHolder.CAMERA_DIA_ICON);
						// The leading space keeps the name apart from the camera icon drawn in the
						// same cell.
						item.setText(1, " "+name);
						item.setText(2, address);
					}
				}

				break;
			}
		}
	}

	protected void okPressed() {
		// The selection is captured here because the table is gone once super.okPressed disposes
		// the shell.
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

	public byte getSelectedCameraIndex() {
		return selectedId;
	}

	/**
	 * Forwards every button event to the base dialog, then opens the context help for helpId when
	 * the source is the help button.
	 */
	public void widgetSelected(SelectionEvent event) {
		super.widgetSelected(event);
		if (event.getSource().equals(helpButton)) {
			HelpUtil.openHelp(helpId);
		}
	}
}
