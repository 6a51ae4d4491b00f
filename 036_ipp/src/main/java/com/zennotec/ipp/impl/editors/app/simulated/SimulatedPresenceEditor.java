/*
 * Provides a dialog for editing a simulated presence application: a library panel with an actions
 * view, a parameter strip with a waiting-time spinner and an active-state combo, and a scrolling
 * table of PresenceElement rows that each carry at most one group address. On opening, rows are
 * built from the application's data points, so row i maps to data point i, and an empty trailing
 * row is added while there are fewer than 20 channels. Apply or OK writes the rows and parameters
 * back inside an undo gather, which is dropped when the node ends up unchanged. Usage counts of
 * the shown group addresses are registered with the actions view on open and withdrawn on OK or
 * Cancel. insertIntoLibrary must run before insertIntoWorkspace, because it creates both
 * actionsComposite and applyTable, which the usage tracking needs.
 */
package com.zennotec.ipp.impl.editors.app.simulated;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

/**
 * An editor dialog for the Simulated presence object.
 */
public class SimulatedPresenceEditor extends DefaultEditorDialog implements SelectionListener, PaintListener {
	/** Simulated Presence NLS. */
	public static String ACTIONS_TITLE = Messages.getString("editors.ActionsTitle");
	/** Simulated Presence NLS. */
	public static String PARAMETERS_TITLE = Messages.getString("editors.ParameterTitle");
	
	/** Working area color. */
	private static Color white;
	/** Background color, every second entry in table (part of a gradient effect). */
	private static Color backgroundOne;
	/** Background color, every first entry in table (part of a gradient effect). */
	private static Color backgroundTwo;
	/** Color for headers etc. */
	private static Color tableHeaderColor;
	/** The waiting time in minutes. */
	private Spinner range;
	
	/**
	 * Set to the system white color on first construction and shared by all instances through the
	 * static field.
	 */
	protected static Color backgroundBottom = null;
	
	/** The active label. */
	private Label activeLabel;
	/** Table parent. */
	private Composite table;

	/** The edited simulated presence application. */
	private SimulatedPresenceApplication data;
	/** The scroll bar for the table of response widgets. */
	private ScrolledComposite tableScroll;
	/** Display states. */
	private Combo active;
	/** An actions viewer. */
	private ActionsViewComposite actionsComposite = null;
	/** Maps group address values to the group addresses shown in this editor. */
    private Hashtable<Integer, Vector<GroupAddress>> applyTable = null;
	
	/** Type image. */
	private static Image image_out_def;
	/** Type image. */
	private static Image image_in_def;
	/** Type image. */
	private static Image image_in_out_def;
	
	/**
	 * Create new EditorDialog for Simulated Presence objects.
	 * 
	 * @param parent
	 *            Parent Shell
	 * @param data
	 *            Simulated presence application.
	 */
	public SimulatedPresenceEditor(Shell parent, SimulatedPresenceApplication data) {
		super(parent);
		this.data = data;
		// The "$UPDATED" value is captured before any edit is made; the Cancel and close paths
		// later call revertTimestamp with the application.
		timestamp = (Long) data.getProperty("$UPDATED");
		this.parent = parent;
		// The shared colors and images are created only by the first instance, with white acting
		// as the "already initialised" flag; later dialogs reuse them even if they open on another
		// shell.
		if (SimulatedPresenceEditor.white == null) {
			// These guys should be static and disposed if sub-classed
			SimulatedPresenceEditor.white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			SimulatedPresenceEditor.backgroundOne = new Color(parent.getDisplay(), 175, 207, 251);
			SimulatedPresenceEditor.backgroundTwo = new Color(parent.getDisplay(), 218, 233, 254);
			SimulatedPresenceEditor.tableHeaderColor = new Color(parent.getDisplay(), 70, 77, 80);
			SimulatedPresenceEditor.backgroundBottom = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);

			image_out_def = ResourceManager.getImage("IP_OV_datapoint-out_def.png", null);
			image_in_def = ResourceManager.getImage("IP_OV_datapoint-in_def.png", null);
			image_in_out_def = ResourceManager.getImage("IP_OV_datapoint-in-out_def.png", null);
		}
		setTitleBarName(Messages.getString("editors.simulated.titleBarName")); //$NON-NLS-1$
		setWorkspaceTitle(Messages.getString("editors.simulated.titleBarName")); //$NON-NLS-1$
		setWithParamArea(true);
	}
	
	/**
	 * Called once on creation: additions to the library frame.
	 */
	@Override
	public void insertIntoLibrary(Composite parent) {
		// The expand bar holds a single actions section; its control composite must also fill both
		// directions, otherwise the actions view would not stretch with the library frame.
		IPExpandBar bar = new IPExpandBar(parent, SWT.V_SCROLL);
		bar.createHeaderComposite(ACTIONS_TITLE, true, false);
		bar.setLayoutData(new GridData(GridData.FILL_BOTH));
		bar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));

		actionsComposite = new ActionsViewComposite(false, bar.getControlComposite(), false);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		actionsComposite.getControl().setLayoutData(gridData);
		bar.addTitleControl(ACTIONS_TITLE, actionsComposite.getControl());
		// The view gets two models, one from getGAModel(false) and one from getGAModel(true), and
		// the second argument tells the view which slot each one fills.
		actionsComposite.setGAModel(LibraryView.getGAModel(false), false);
		actionsComposite.setGAModel(LibraryView.getGAModel(true), true);

		// applyTable is created only here, so the usage map built in insertIntoWorkspace stays
		// empty if this method has not run first.
		applyTable = new Hashtable<Integer, Vector<GroupAddress>>();
	}
	
	/**
	 * Called once on creation: additions to the parameters area.
	 */
	@Override
	public void insertIntoParameterArea(Composite parent) {
	   // The parent's GridLayout spacing and margins are zeroed so that the parameter strip sits
	   // flush against the area.
	   Composite parameterArea = parent;
		Composite mainParameters = new Composite(parameterArea, SWT.NONE);
		((GridLayout)parameterArea.getLayout()).verticalSpacing = 0;
		((GridLayout)parameterArea.getLayout()).marginTop = 0;
		((GridLayout)parameterArea.getLayout()).marginHeight = 0;
		
		mainParameters.setBackground(ColorHolder.parametersBackgroundColor);
		// INHERIT_FORCE makes every child label and control paint with the parameters background
		// color.
		mainParameters.setBackgroundMode(SWT.INHERIT_FORCE);
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		gridData.heightHint = 80;
		mainParameters.setLayoutData(gridData);
		mainParameters.setLayout(new GridLayout(3, false));
		
		Label parameter = new Label(mainParameters, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.END;
		parameter.setText(Messages.getString("editors.simulated.waiting")); //$NON-NLS-1$
		parameter.setLayoutData(gd);
		gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.widthHint = 40;
		// The waiting time is entered in minutes, from 0 to 1440, which is one day.
		range = new Spinner(mainParameters, SWT.NONE);
		range.setMinimum(0);
		range.setMaximum(1440);
		range.setBackground(range.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		range.setLayoutData(gd);
		
		Label dim = new Label(mainParameters, SWT.NONE);
		gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.BEGINNING;
		dim.setText(Messages.getString("editors.simulated.mins")); //$NON-NLS-1$
		dim.setLayoutData(gd);
		
		Integer val = (Integer)data.getProperty("CP-SIM.TIMEOUT"); //$NON-NLS-1$
		// A missing CP-SIM.TIMEOUT property is shown as 0 minutes.
		range.setSelection(val==null?0:val.intValue());
		
		// The ACTIVE descriptor supplies the label text, the allowed values and the current value
		// for the combo below.
		PropertyDescriptor pd = data.getPropertyDescriptors().findGroup("CP-SIM.dialog.properites").getProperty("CP-SIM.ACTIVE");  //$NON-NLS-1$//$NON-NLS-2$
		
		parameter = new Label(mainParameters, SWT.NONE);
		gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.END;
		parameter.setText(pd.getDescriptionKey(data));
		parameter.setLayoutData(gd);

		gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.widthHint = 35;
		gd.horizontalSpan = 2;
		active = new Combo(mainParameters, SWT.READ_ONLY);
		active.setLayoutData(gd);
		List<Object> values = pd.getAllowedValues(data);
		for (Object element : values) {
			// Each allowed value is shown as its string form, in the order the descriptor returns
			// them.
			active.add("" + element);
		}
		// The stored value is 1-based and the combo index is 0-based, so a stored 2 selects the
		// second entry; widgetSelected applies the reverse mapping by adding 1.
		active.select(((Byte)pd.getCurrentValue(data)).byteValue() - 1);
	}
	
	/**
	 * Called once on creation: additions to the working area.
	 */
	@Override
	public void insertIntoWorkspace(Composite parent) {
	   // The workspace is laid out as four columns: the object heading, a vertical separator, the
	   // group address heading, and then the horizontal line and scroll table below them.
	   Composite workspace = parent;
		workspace.setBackground(SimulatedPresenceEditor.white);
		GridLayout workspaceLayout = new GridLayout();
		workspaceLayout.horizontalSpacing = 0;
		workspaceLayout.verticalSpacing = 0;
		workspaceLayout.numColumns = 4;
		workspaceLayout.marginLeft = 0;
		workspaceLayout.marginRight = 0;
		workspaceLayout.marginTop = 0;
		workspaceLayout.marginBottom = 0;
		workspaceLayout.marginWidth = 0;
		workspaceLayout.marginHeight = 0;
		workspace.setLayout(workspaceLayout);
		workspace.setFont(FontsHolder.HEADINGS_FONT);

		GridData sepData;

		sepData = new GridData();
		sepData.horizontalIndent = 8;
		sepData.heightHint = 19;
		sepData.verticalIndent = 36;

		activeLabel = new Label(workspace, SWT.NULL);
		activeLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		activeLabel.setText(Messages.getString("editors.simulated.object")); //$NON-NLS-1$
		activeLabel.setBackground(SimulatedPresenceEditor.white);
		activeLabel.setForeground(SimulatedPresenceEditor.tableHeaderColor);

		GridData activeData = new GridData();
		activeData.widthHint = 200;
		activeData.heightHint = 19;
		activeData.verticalIndent = 36;
		activeData.horizontalIndent = 1;
		activeLabel.setLayoutData(activeData);

		Label separator = new Label(workspace, SWT.VERTICAL | SWT.SEPARATOR);
		separator.setLayoutData(sepData);

		// Group address heading
		Label gaLabel = new Label(workspace, SWT.NULL);
		gaLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		gaLabel.setText(Messages.getString("editors.simulated.GA")); //$NON-NLS-1$
		gaLabel.setBackground(SimulatedPresenceEditor.white);
		gaLabel.setForeground(SimulatedPresenceEditor.tableHeaderColor);

		GridData l2Data = new GridData();
		l2Data.heightHint = 19;
		l2Data.verticalIndent = 36;
		l2Data.horizontalIndent = 5;
		gaLabel.setLayoutData(l2Data);

		Label line = new Label(workspace, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData lineData = new GridData();
		lineData.horizontalSpan = 3;
		lineData.widthHint = 547;
		line.setLayoutData(lineData);

		// The fixed 547 by 415 size keeps the table area constant; rows beyond that height are
		// reached through the vertical scroll bar.
		tableScroll = new ScrolledComposite(workspace, SWT.V_SCROLL);
		GridData tableScrollData = new GridData(547, 415);
		tableScrollData.horizontalSpan = 3;
		tableScrollData.verticalIndent = 0;
		tableScroll.setBackground(SimulatedPresenceEditor.white);
		tableScroll.setLayoutData(tableScrollData);

		// The table is a single column of rows, which createPresenceElement appends to in order.
		table = new Composite(tableScroll, SWT.NONE);
		table.setBackground(SimulatedPresenceEditor.white);

		GridLayout tableLayout = new GridLayout();
		tableLayout.numColumns = 1;
		tableLayout.marginHeight = 5;
		tableLayout.marginWidth = 0;
		tableLayout.horizontalSpacing = 0;
		tableLayout.verticalSpacing = 0;
		table.setLayout(tableLayout);
		tableScroll.setContent(table);
		
		// Layout stays deferred while the rows are being added and is re-enabled after the last
		// one.
		workspace.setLayoutDeferred(true);
		
		// NUMBER_CHANNELS is read as a Byte; the descriptor list must hold at least numChannels +
		// 1 data points, because index 0 is examined in addition to each channel.
		int numChannels = ((Byte)data.getProperty("CP-SIM.NUMBER_CHANNELS")).byteValue(); //$NON-NLS-1$
		List<DataPointDescriptor> dps = data.getPropertyDescriptors().getDps();
		// Each data point that has an address produces a row showing its first address. When data
		// point 0 has no address, it still gets a row built from its descriptor, so it keeps its
		// in/out icon. Later data points with no address produce no row, so the rows after them
		// move up one place.
		for (int i = 0; i < numChannels + 1; i++) {
			List<GroupAddress> addresses = dps.get(i).getAddresses(data);
			if (addresses.size() > 0) {
				createPresenceElement(null, addresses.get(0));
			} else if (i == 0) {
				createPresenceElement(dps.get(i), null);
			}
		}
		// While fewer than 20 channels exist, an empty trailing row is added; for example, 3
		// channels yield at most 4 filled rows plus this one.
		if (numChannels < 20) {
			createPresenceElement(null, null);
		}
		workspace.setLayoutDeferred(false);
		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Only rows whose widget data is a GroupAddress are counted. Each address is added to
		// applyTable under its integer address, and its occurrences are counted in a local map.
		// That local map is also called table and shadows the field from this point on.
		if (actionsComposite != null) {
			// Create a mapping between linked data points and their GA's to keep track of usage
			Control[] children = table.getChildren();
			Hashtable<GroupAddress, Integer> table = new Hashtable<GroupAddress, Integer>();
			for (int i = 0; i < children.length; i++) {
				Object childData = children[i].getData();
				if (childData instanceof GroupAddress) {
					GroupAddress ga = (GroupAddress) childData;
					if (ga != null) {
						Integer address = new Integer(ga.getAddress());
						
						Vector<GroupAddress> vector = applyTable.get(address);
						if (vector == null) {
							vector = new Vector<GroupAddress>();
						}
						vector.addElement(ga);
						applyTable.put(address, vector);

						Integer integer = table.get(ga);
						if (integer == null) {
							table.put(ga, new Integer(1));
						} else {
							int value = integer.intValue() + 1;
							table.put(ga, new Integer(value));
						}
					}
				}
			}
			// The counts let the actions view show which group addresses this editor uses.
			actionsComposite.setUsedFromEditors(table);
		}
	}

	/**
	 * Create all the contents for the presence simulation.
	 */
	public void createPresenceElement(DataPointDescriptor dpd, GroupAddress data) {
		Control[] children = table.getChildren();
		// The first row is titled with the "enable" text; each later row is titled with the
		// simulation text followed by the number of rows already present, so the third row ends in
		// " 2".
		String title = Messages.getString("editors.simulated.simulation") + " " + children.length; //$NON-NLS-1$//$NON-NLS-2$
		if (children.length == 0) {
			title = Messages.getString("editors.simulated.enable"); //$NON-NLS-1$
		}
		
		// Rows with no descriptor keep the output icon. Otherwise only the T_EN and W_EN flags
		// decide the icon: W_EN alone gives the input icon, T_EN alone gives the output icon, and
		// both or neither give the in-out icon.
		Image icon = image_out_def;
		if (dpd != null) {
			int flags = dpd.getObjectKnxFlags(this.data);
			int rwFlags = DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask;
			if ((flags & rwFlags) == DataPointDescriptor.KnxFlags.W_EN.mask) {
				icon = image_in_def;
			} else if ((flags & rwFlags) == DataPointDescriptor.KnxFlags.T_EN.mask) {
				icon = image_out_def;
			} else {
				icon = image_in_out_def;
			}
		}
		// The background alternates by position, so rows 0, 2, 4 use backgroundTwo and rows 1, 3
		// use backgroundOne.
		PresenceElement pe = new PresenceElement(table, children.length % 2 == 1 ? backgroundOne : backgroundTwo, title,
				icon, data, this);
		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// children was read before the new row was made, so its last entry is the previous last
		// row; it gets its index and a link to the new row, which chains the rows in order. Every
		// table child is cast to PresenceElement here.
		if (children.length > 0) {
			((PresenceElement) children[children.length - 1]).setData("index", Integer.valueOf(children.length)); //$NON-NLS-1$
			((PresenceElement) children[children.length - 1]).setNext(pe);
		}

		updateScrollbar();
	}

	/**
	 * Re-lays out all rows and resizes the table to its preferred size, so that the
	 * ScrolledComposite's scroll range follows rows being added or changed.
	 */
	public void updateScrollbar() {
		table.layout(true, true);
		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Handle selection events.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Handle selection events.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		Widget widget = e.widget;
		if (widget == helpButton) {
			// Help is handled independently of the other buttons and does not close the dialog.
			HelpUtil.openHelp("modal_presencesim");
		}
		if (widget == applyButton || widget == okButton) {
			// Every change below is gathered into one undo operation. The snapshot in temp is
			// taken first, so the final comparison can tell whether anything actually changed.
			DoManager.getInstance().startGatherOperations(data);
			ConfigNode temp = new ConfigNode();
			data.getNode().copyTo(temp);
			
			Control[] children = table.getChildren();
			
			byte oldChannels = ((Byte)data.getProperty("CP-SIM.NUMBER_CHANNELS")).byteValue(); //$NON-NLS-1$
			List<DataPointDescriptor> dps = data.getPropertyDescriptors().getDps();
			// Going from the old channel count down to 0, each data point that has an address
			// loses the entry at position 0, which clears the addresses the table was built from.
			for (int i = oldChannels; i >= 0; i--) {
				List<GroupAddress> addresses = dps.get(i).getAddresses(data);
				if (addresses != null && addresses.size() > 0) {
					dps.get(i).remove(data, 0);
				}
			}

			// Remove the extra one if there is one
			int len = children.length == 21 ? 21 : children.length - 1;
			// With 21 rows, all of them are written back; otherwise the last row is taken to be
			// the empty trailing row and is skipped. Row i is stored in data point i whenever its
			// widget data is a GroupAddress.
			for (int i = 0; i < len; i++) {
				if (children[i].getData() != null && children[i].getData() != null && children[i].getData() instanceof GroupAddress) {
					dps.get(i).add(data,  (GroupAddress) children[i].getData());
				}
			}
			PropertyDescriptor pd = data.getPropertyDescriptors().findGroup("CP-SIM.dialog.properites").getProperty("CP-SIM.NUMBER_CHANNELS");  //$NON-NLS-1$//$NON-NLS-2$
			pd.setValue(data, (byte) (active.getSelectionIndex() + 1));
			// The final channel count comes from the rows. With 21 rows whose last one is filled,
			// the count is 20; otherwise it is the row count minus the enable row and the trailing
			// row, with a floor of 1. For example, 5 rows give 3, and 2 rows give 1.
			if (children.length == 21 && children[children.length - 1].getData() != null) {
				pd.setValue(data, (byte) 20);
			} else {
				pd.setValue(data, (byte) Math.max(children.length - 2, 1));
			}
			
			pd = data.getPropertyDescriptors().findGroup("CP-SIM.dialog.properites").getProperty("CP-SIM.ACTIVE");  //$NON-NLS-1$//$NON-NLS-2$
			// The combo index is stored back as a 1-based value, matching the selection made when
			// the parameter area was filled.
			pd.setValue(data, (byte) (active.getSelectionIndex() + 1));
			
			pd = data.getPropertyDescriptors().findGroup("CP-SIM.dialog.properites").getProperty("CP-SIM.TIMEOUT");  //$NON-NLS-1$//$NON-NLS-2$
			pd.setValue(data, range.getSelection());
			// If the node equals the snapshot, the gathered operations are cancelled so no empty
			// undo step is recorded; otherwise they run as one step.
			if (temp.equals(data.getNode())) {
				DoManager.getInstance().cancelGatheredOperations(data);
			} else {
				DoManager.getInstance().executeGatheredOperations(data);
			}
		}
		
		// OK runs this block after the apply block, so the values are stored before the table rows
		// are disposed along with the shell.
		if (widget == okButton || widget == cancelButton) {
			// Usage counts are withdrawn on both OK and Cancel, but the group addresses are
			// refreshed only on Cancel.
			removeUsedFromEditors(widget == cancelButton);
			if (actionsComposite != null) {
				actionsComposite.removeMetaDataListeners();
				actionsComposite.dispose();
			}
			shell.dispose();
			
			// Only Cancel reverts the timestamp; after OK, the applied changes keep whatever
			// timestamp the stores produced.
			if (widget == cancelButton) {
				revertTimestamp(data);
			}
		}
	}

	/**
	 * Remove usage count from various dialogs.
	 */
	private void removeUsedFromEditors(boolean refreshGA) {
		// Each distinct group address is listed once, using the vector's equality-based indexOf,
		// so the actions view and the other dialogs get one removal per address instead of one per
		// row.
		if (actionsComposite != null) {
			// Need to create a list of all unique GA's to send to number of editors listening to dialog to reduce meta data firing
			Vector<GroupAddress> gas = new Vector<GroupAddress>();
			Control[] children = table.getChildren();
			for (int i = 0; i < children.length; i++) {
				Object childData = children[i].getData();
				if (childData instanceof GroupAddress) {
					GroupAddress ga = (GroupAddress) childData;
					if (ga != null && gas.indexOf(ga) == -1) {
						gas.addElement(ga);
						
						if (refreshGA) {
							actionsComposite.refreshGroupAddress(ga, false, data);
						}
					}
				}
			}
			// Remove the GA from the actions window and all other dialogs
			actionsComposite.removeUsedFromEditors(gas);
			// On Cancel, the first address stored under each applyTable key is refreshed as well;
			// these are the addresses recorded when the workspace was built, which rows may have
			// changed since.
			if (refreshGA  && applyTable != null) {
				Enumeration<Integer> keys = applyTable.keys();
				while (keys.hasMoreElements()) {
					Integer key = keys.nextElement();
					Vector<GroupAddress> vector = applyTable.get(key);
					actionsComposite.refreshGroupAddress(vector.elementAt(0), true, data);
				}
			}
		}
	}	

	/**
	 * Accessor for the data to protect the build up of groups/etc as much as
	 * possible.
	 * 
	 * @return The Simulated Presence Application being edited.
	 */
	public SimulatedPresenceApplication getSimulatedPresenceApplication() {
		return data;
	}
	
	/**
	 * Refresh GA.
	 */
	public void refreshActions(GroupAddress ga) {
		// Ignored when there is no actions view or no address.
		if (actionsComposite != null && ga != null) {
			actionsComposite.refreshGroupAddress(ga, false, data);
		}
	}
	
	/**
	 * Draw the lower right corner of the given composite.
	 */
	@Override
	protected void drawWidget(GC gc,  Composite comp) {
		// Fills a 5-pixel triangle at the lower right corner in the library background color. For
		// bounds 0,0,100,50 the vertices are (95,50), (100,50) and (100,45).
		Rectangle bounds = comp.getClientArea();
		gc.setBackground(ColorHolder.libraryBackgroundColor);
		int[] poly = { bounds.x + bounds.width - 5, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height - 5 };
		gc.fillPolygon(poly);

		gc.setForeground(ColorHolder.libraryBackgroundColor);
		// The two points, (99,45) and (95,49) for that example, soften the ends of the triangle's
		// diagonal edge.
		gc.drawPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 5);
		gc.drawPoint(bounds.x + bounds.width - 5, bounds.y + bounds.height - 1);
	}
	
	@Override
	public void atClose() {
		// Closing the dialog another way skips usage removal and the apply step; it only disposes
		// the actions view and reverts the timestamp, just as Cancel does.
		super.atClose();
		if (actionsComposite != null) {
			actionsComposite.removeMetaDataListeners();
			actionsComposite.dispose();
		}
		revertTimestamp(data);		
	}
}
