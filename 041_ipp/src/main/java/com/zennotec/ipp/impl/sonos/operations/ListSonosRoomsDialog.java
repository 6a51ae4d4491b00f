package com.zennotec.ipp.impl.sonos.operations;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.sonos.Messages;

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

/**
 * The dialog which display rooms from a sonos
 */
public class ListSonosRoomsDialog extends SettingDialog {

    /**
     * The table in which the room are listed.
     */
    protected Table table;

    /**
     * The selected room id.
     */
    private byte selectedId = -1;

    /**
     * The sonos from where the room are listed.
     */
    private IObject sonos;

    /**
     * The help id associated to this dialog.
     */
    private String helpId;

    /**
     * Builds a <code>ListSonosRoomsDialog</code> using the specified parameters.
     * 
     * @param shell
     *            the parent shell
     * @param title
     *            the title of the dialog
     * @param panel
     *            the current panel
     * @param sonos
     *            the sonos from where the room must be listed.
     * @param helpId
     *            the help id associated to this dialog
     */
    public ListSonosRoomsDialog(Shell shell, String title, IPanel panel, IObject sonos, String helpId) {
        // The panel argument is not stored.
        super(shell, title);
        this.sonos = sonos;
        this.helpId = helpId;
    }

    @Override
    protected void initContent(Composite parent) {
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

        table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = 130;
        table.setLayoutData(data);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        nameColumn.setText(Messages.getString("room.id"));
        nameColumn.setResizable(false);
        nameColumn.setMoveable(false);

        TableColumn shortnameColumn = new TableColumn(table, SWT.NONE);
        shortnameColumn.setText(Messages.getString("room.name"));
        shortnameColumn.setResizable(false);
        shortnameColumn.setMoveable(false);
        shortnameColumn.setWidth(150);

        TableColumn pathColumn = new TableColumn(table, SWT.NONE);
        pathColumn.setText(Messages.getString("room.address"));
        pathColumn.setResizable(false);
        pathColumn.setMoveable(false);

        // Rows are added before nameColumn.pack() so that the id column is sized to its widest
        // number.
        initTable();
        nameColumn.pack();
        // The shell is packed and then given a fixed width of 631 while keeping its packed height.
        // The address column takes whatever client width is left after the id and name columns, so
        // its width must be set after this resize and after nameColumn.pack().
        shell.pack();
        shell.setSize(631, shell.getBounds().height);
        pathColumn.setWidth(table.getClientArea().width - nameColumn.getWidth() - shortnameColumn.getWidth());
    }

    /**
     * Initialise the table from the sonos properties.
     */
    private void initTable() {
        PropertyDescriptorGroup pdGroup = sonos.getPropertyDescriptors();
        List<PropertyDescriptorGroup> subGroups = pdGroup.getDialogSubGroups();
        NumberedPropertyDescriptor pd = null;
        for (PropertyDescriptorGroup next : subGroups) {
            if (!next.getId().equals("CP-SONOS.dialog.properties")) { //$NON-NLS-1$
                continue;
            }
            pd = (NumberedPropertyDescriptor) next.getProperty("CP-SONOS.ROOM"); //$NON-NLS-1$
            if (pd != null) {
                // This is the number of room entries configured on the sonos. Zero leaves the
                // table empty.
                int number = pd.getNumberedNodesCount(sonos);
                String name;
                String address;
                for (int i = 1; i <= number; i++) {
                    // Sub-properties are indexed from 0, but room numbers and property ids count
                    // from 1. Room 2 therefore reads index 1 and matches ids such as
                    // "CP-SONOS.ROOM2.NAME".
                    List<PropertyDescriptor> props = pd.getSubProperties(i - 1);
                    name = null;
                    address = null;
                    for (PropertyDescriptor nextPD : props) {
                        if (nextPD.getId().equals("CP-SONOS.ROOM" + i + ".NAME")) { //$NON-NLS-1$ //$NON-NLS-2$
                            name = (String) nextPD.getCurrentValue(sonos);
                            if (name == null) {
                                name = ""; //$NON-NLS-1$
                            }
                        }
                        if (nextPD.getId().equals("CP-SONOS.ROOM" + i + ".ADDRESS")) { //$NON-NLS-1$ //$NON-NLS-2$
                            address = (String) nextPD.getCurrentValue(sonos);
                            if (address == null) {
                                address = ""; //$NON-NLS-1$
                            }
                        }
                    }
                    TableItem item = new TableItem(table, SWT.NONE);
                    // The item data is the 1-based room number boxed as a Byte, and
                    // setSelectedElements unboxes it as a Byte, so the two must stay in step.
                    // Numbers above 127 wrap when cast, for example room 255 becomes -1, which is
                    // the same as the value meaning nothing selected.
                    item.setData(Byte.valueOf((byte) i));
                    item.setText(0, Integer.toString(i));
                    item.setText(1, ' ' + name);
                    item.setText(2, address);
                }
            }
            // Only the first subgroup with the dialog id is read. The loop also ends there when
            // that subgroup has no room property.
            break; // don't need to loop again in the subgroups
        }
    }

    @Override
    protected void okPressed() {
        setSelectedElements();
        // The selection is read before the shell is disposed, because the table is disposed along
        // with it.
        shell.dispose();
    }

    /**
     * Sets the selected element to the <code>selectedId</code> if an item is selected in the table (ie: not null).
     */
    private void setSelectedElements() {
        TableItem[] selection = table.getSelection();
        // With SWT.SINGLE at most one row is selected. When none is selected, selectedId keeps its
        // previous value, which is -1 until a row has been confirmed.
        if (selection != null && selection.length > 0) {
            TableItem item = selection[0];
            if (item != null) {
                selectedId = ((Byte) item.getData()).byteValue();
            }
        }
    }

    /**
     * Get the selected room index.
     * 
     * @return the selected room index, or <code>-1</code> if no room has been selected.
     */
    public byte getSelectedRoomIndex() {
        return selectedId;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        super.widgetSelected(event);
        // The help button opens the help id given to the constructor.
        if (event.getSource().equals(helpButton)) {
            HelpUtil.openHelp(helpId);
        }
    }
}
