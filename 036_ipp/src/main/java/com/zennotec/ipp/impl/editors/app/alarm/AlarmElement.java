package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.ObjectsRegistry;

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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

/**
 * One row of the alarm input table: the contact with its sensor group address, the enable group
 * address, and the message circuit (1-8) the input reports to. Dropping a sensor address onto the
 * empty last row makes it an input and adds a new empty row, up to 30 inputs.
 */
public class AlarmElement extends Composite {

	private static final int MAX_INPUTS = 30;

	/** How many inputs of the table use each message circuit. */
	private static int[] circleUse = new int[8];

	/** Text for the descriptions and messages of a new input. */
	private static String defaultText = ""; //$NON-NLS-1$

	/** Row of this element in the table. */
	public int currentRow;

	private final AlarmEditor editor;
	private final Channel channel;
	private final Color background;
	private final String title;
	private final Label contactLabel;
	private final Label enableLabel;
	private final Button[] circles = new Button[8];

	/**
	 * Forgets the circuit use of a previous table.
	 */
	public static void clear() {
		circleUse = new int[8];
	}

	public static void setDefault(String text) {
		defaultText = text == null ? "" : text; //$NON-NLS-1$
	}

	/**
	 * @param info the loaded input, or null for the empty row
	 */
	public AlarmElement(AlarmEditor editor, Composite table, Color background, String title, Object unused, Channel info) {
		super(table, SWT.NONE);
		this.editor = editor;
		this.background = background;
		this.title = title;
		if (info == null) {
			info = new Channel();
			info.setTypeEntry(((Integer) AlarmEditor.DEFAULT_VALUES.get("IN_TYPE")).intValue()); //$NON-NLS-1$
			info.setMonitoring(((Integer) AlarmEditor.DEFAULT_VALUES.get("IN_MON_CYC")).intValue()); //$NON-NLS-1$
			info.setDescr(defaultText);
			info.setOn(defaultText);
			info.setFailure(defaultText);
			info.setAtReleasing(defaultText);
			info.setAtFailure(defaultText);
		}
		channel = info;

		GridLayout layout = new GridLayout(12, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		contactLabel = createAddressLabel();
		new Label(this, SWT.VERTICAL | SWT.SEPARATOR).setLayoutData(new GridData(1, 19));
		enableLabel = createAddressLabel();
		new Label(this, SWT.VERTICAL | SWT.SEPARATOR).setLayoutData(new GridData(1, 19));
		for (int i = 0; i < circles.length; i++) {
			final int circle = i;
			circles[i] = new Button(this, SWT.RADIO);
			GridData gd = new GridData();
			gd.horizontalIndent = 5;
			gd.widthHint = 22;
			circles[i].setLayoutData(gd);
			circles[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (circles[circle].getSelection()) {
						setCircle(circle);
					}
				}
			});
		}

		MouseAdapter markListener = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				mark();
			}
		};
		addMouseListener(markListener);
		for (Control c : getChildren()) {
			c.addMouseListener(markListener);
		}

		addDropTarget(contactLabel, true);
		addDropTarget(enableLabel, false);

		editor.addDataElement(channel);
		editor.addGroup(this);
		currentRow = editor.getIndex(this);
		int circle = channel.getCircle();
		if (circle >= 0) {
			circleUse[circle]++;
		}
		showChannel();
		paintElement(false);
	}

	private Label createAddressLabel() {
		Label label = new Label(this, SWT.NONE);
		GridData gd = new GridData();
		gd.widthHint = 162;
		gd.heightHint = 19;
		gd.horizontalIndent = 5;
		label.setLayoutData(gd);
		return label;
	}

	/**
	 * Shows the channel's addresses and circuit; an input without sensor has no circuit to choose.
	 */
	private void showChannel() {
		GroupAddress sensor = channel.getGAsensor();
		contactLabel.setText(title + (sensor == null ? "" : ": " + GroupAddress.getAsLabel(sensor))); //$NON-NLS-1$ //$NON-NLS-2$
		enableLabel.setText(channel.getGAenable() == null ? "" : GroupAddress.getAsLabel(channel.getGAenable())); //$NON-NLS-1$
		int circle = channel.getCircle();
		for (int i = 0; i < circles.length; i++) {
			circles[i].setSelection(i == circle);
			circles[i].setEnabled(sensor != null);
		}
	}

	private void addDropTarget(Label label, final boolean sensor) {
		DropTarget target = new DropTarget(label, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				event.detail = accepts(sensor) ? DND.DROP_COPY : DND.DROP_NONE;
			}

			public void dragOver(DropTargetEvent event) {
				event.detail = accepts(sensor) ? DND.DROP_COPY : DND.DROP_NONE;
			}

			public void drop(DropTargetEvent event) {
				if (accepts(sensor)) {
					setAddress(getDroppedAddress(), sensor);
				}
			}
		});
	}

	/**
	 * A group address is dragged, and an enable address goes only to an input with a sensor.
	 */
	private boolean accepts(boolean sensor) {
		return getDroppedAddress() != null && (sensor || channel.getGAsensor() != null);
	}

	private static GroupAddress getDroppedAddress() {
		Object source = ObjectsRegistry.getCurrentDragSource();
		if (source == null || source instanceof IObject || source instanceof Tree) {
			return null;
		}
		return Project.getActiveProject().getGroupAddress(source.toString().split("\n")[0]); //$NON-NLS-1$
	}

	private void setAddress(GroupAddress ga, boolean sensor) {
		if (!sensor) {
			channel.setGA2(ga);
		} else {
			boolean wasEmpty = channel.getGAsensor() == null;
			channel.setGA1(ga);
			if (wasEmpty) {
				setCircle(0);
				if (currentRow == editor.getGroupCount() - 1 && editor.getGroupCount() < MAX_INPUTS) {
					editor.addElement(null);
				}
			}
		}
		showChannel();
		editor.refreshMessageTree();
		mark();
	}

	/**
	 * Moves the input to message circuit <code>circle</code> (0-7).
	 */
	private void setCircle(int circle) {
		int old = channel.getCircle();
		if (old == circle) {
			return;
		}
		if (old >= 0) {
			channel.setValue(old, false);
			decrMessCircle(old);
		}
		channel.setValue(circle, true);
		circleUse[circle]++;
		editor.setVisibleCircuits(circle, true);
		showChannel();
		editor.refreshMessageTree();
	}

	/**
	 * One input less uses the circuit; a circuit no input uses is hidden.
	 */
	public void decrMessCircle(int circle) {
		if (circle < 0) {
			return;
		}
		if (circleUse[circle] > 0) {
			circleUse[circle]--;
		}
		if (circleUse[circle] == 0) {
			editor.setVisibleCircuits(circle, false);
		}
	}

	/**
	 * Makes this the marked row, whose settings the parameter area shows.
	 */
	private void mark() {
		for (Control c : getParent().getChildren()) {
			if (c instanceof AlarmElement && c != this) {
				((AlarmElement) c).paintElement(false);
			}
		}
		paintElement(true);
		editor.setFocusedAny(true);
		editor.markGroup(currentRow);
		forceFocus();
	}

	/**
	 * Paints the row as marked or in its own background.
	 */
	public void paintElement(boolean marked) {
		if (isDisposed()) {
			return;
		}
		Color back = marked ? getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION) : background;
		Color fore = getDisplay().getSystemColor(marked ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_BLACK);
		setBackground(back);
		for (Control c : getChildren()) {
			c.setBackground(back);
			c.setForeground(fore);
		}
	}

	/**
	 * Removes the input from the table.
	 */
	public void deleteElement() {
		editor.delete(currentRow);
	}
}
