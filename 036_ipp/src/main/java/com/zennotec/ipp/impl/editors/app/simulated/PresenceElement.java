package com.zennotec.ipp.impl.editors.app.simulated;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

/**
 * One row of the simulated presence table: the enable object or a simulation channel, with the
 * group address dropped onto it from the library (the row's data). Filling the last row adds an
 * empty one below, up to 20 channels; deleting a channel moves the channels below it up.
 */
public class PresenceElement extends Composite {

	private static final int MAX_ROWS = 21;

	private final SimulatedPresenceEditor editor;
	private final Label gaLabel;
	private PresenceElement next;
	private PresenceElement previous;

	public PresenceElement(Composite table, Color background, String title, Image icon, GroupAddress ga,
			SimulatedPresenceEditor editor) {
		super(table, SWT.NONE);
		this.editor = editor;
		setBackground(background);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(547, SWT.DEFAULT));

		Label iconLabel = new Label(this, SWT.NONE);
		iconLabel.setImage(icon);
		GridData gd = new GridData();
		gd.horizontalIndent = 5;
		iconLabel.setLayoutData(gd);

		Label titleLabel = new Label(this, SWT.NONE);
		titleLabel.setText(title);
		gd = new GridData();
		gd.widthHint = 175;
		titleLabel.setLayoutData(gd);

		Label separator = new Label(this, SWT.VERTICAL | SWT.SEPARATOR);
		gd = new GridData();
		gd.heightHint = 15;
		separator.setLayoutData(gd);

		gaLabel = new Label(this, SWT.NONE);
		gaLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		MouseAdapter menuListener = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (e.button != 1 && getData() != null) {
					openMenu((Control) e.widget, e.x, e.y);
				}
			}
		};
		for (Control c : getChildren()) {
			c.addMouseListener(menuListener);
		}
		addMouseListener(menuListener);

		DropTarget target = new DropTarget(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.detail = getDroppedAddress() == null ? DND.DROP_NONE : DND.DROP_COPY;
			}

			public void dragOver(DropTargetEvent event) {
				event.detail = getDroppedAddress() == null ? DND.DROP_NONE : DND.DROP_COPY;
			}

			public void drop(DropTargetEvent event) {
				GroupAddress address = getDroppedAddress();
				if (address != null) {
					setAddress(address);
				}
			}
		});

		setAddress(ga);
	}

	/**
	 * The group address dragged from the library, or null when something else is dragged.
	 */
	private static GroupAddress getDroppedAddress() {
		Object source = ObjectsRegistry.getCurrentDragSource();
		if (source == null || source instanceof IObject || source instanceof Tree) {
			return null;
		}
		return Project.getActiveProject().getGroupAddress(source.toString().split("\n")[0]); //$NON-NLS-1$
	}

	private void openMenu(Control control, int x, int y) {
		Menu menu = new Menu(control);
		MenuItem delete = new MenuItem(menu, SWT.NONE);
		delete.setText(Messages.getString("editors.simulated.delete")); //$NON-NLS-1$
		delete.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteAddress();
			}
		});
		menu.setLocation(control.toDisplay(x, y));
		menu.setVisible(true);
	}

	/**
	 * Shows the address; a channel that gets its first address while it is the last row adds an
	 * empty row below.
	 */
	void setAddress(GroupAddress ga) {
		GroupAddress old = (GroupAddress) getData();
		setData(ga);
		gaLabel.setText(ga == null ? "" : GroupAddress.getAsLabel(ga)); //$NON-NLS-1$
		layout(true);
		editor.refreshActions(old);
		editor.refreshActions(ga);
		if (ga != null && next == null && previous != null && getParent().getChildren().length < MAX_ROWS) {
			editor.createPresenceElement(null, null);
		}
	}

	/**
	 * Removes the address. For a channel, the channels below move up one row and a second empty
	 * row at the end is removed.
	 */
	void deleteAddress() {
		if (previous == null) {
			setAddress(null);
			return;
		}
		PresenceElement row = this;
		while (row.next != null && row.next.getData() != null) {
			row.setAddress((GroupAddress) row.next.getData());
			row = row.next;
		}
		row.setAddress(null);
		if (row.next != null && row.next.getData() == null) {
			row.next.dispose();
			row.next = null;
			editor.updateScrollbar();
		}
	}

	public void setNext(PresenceElement next) {
		this.next = next;
		if (next != null) {
			next.previous = this;
		}
	}
}
