/*
 * Builds one row of the access-control editor: a title label, a thin separator and nine radio
 * buttons for user levels 0 through 8. It keeps the chosen level until save() writes it back. A
 * row is bound either to a bare config node (title constructor, no IObject) or to an IObject. An
 * IObject row can be narrowed to one plan floor or one SWAP or ROOM page, and the constructor
 * reads the starting USER_LEVEL from the matching node. checkActiveLevels() disables buttons whose
 * level the AccessControlEditor reports inactive and selects the stored level, falling back to 0.
 * widgetSelected() tracks clicks in accessLevel, and save() turns that value into an undoable
 * SetPropertyOperation, which runs itself through DoManager as soon as it is built.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.editors.core.Messages;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Listens to its own radio buttons. The chosen level lives only in accessLevel, so the stored
 * property does not change until save() is called.
 */
public class AssignmentElement implements SelectionListener
{
	/**
	 * Null for rows built from a ConfigNode alone; save() uses that null to pick the editor data's
	 * parent as the write target.
	 */
	private IObject data;
	/**
	 * Level currently chosen, 0 through 8. Level 0 is saved as a null property value.
	 */
	private int accessLevel;
	
	private Button elemButton1;
	private Button elemButton2;
	private Button elemButton3;
	private Button elemButton4;
	private Button elemButton5;
	private Button elemButton6;
	private Button elemButton7;
	private Button elemButton8;
	private AccessControlEditor editor;
	/**
	 * Level 0 button. checkActiveLevels never disables it, so a row always keeps one choice it can
	 * select.
	 */
	private Button elemButton0;
	
	/**
	 * A value of -1 means the row is not a floor. A value of 0 or more selects PLAN.FLOOR<n> and
	 * takes priority over csType, both when reading and when saving.
	 */
	private int floorIndex = -1;
	private CSType csType;
	/**
	 * Number appended to PAGE or ROOM when csType is a SWAP or ROOM type; -1 when unused.
	 */
	private int csSubLevel;
	/**
	 * Set only by the title constructor and read only by save() when data is null.
	 */
	private ConfigNode node;
	
	/**
	 * Builds a row for a bare config node with a caller-supplied title. Because data stays null,
	 * save() writes node.getName() + ".USER_LEVEL" on the parent of the editor's data.
	 */
	public AssignmentElement(String title, ConfigNode node, AccessControlEditor editor, Composite composite, Color bgColor, int indent)
	{
		this.data = null;
		this.editor = editor;
		floorIndex = -1;
		csType = null;
		csSubLevel = -1;
		this.node = node;
		
		Number accNum = (Number) node.getProperty("USER_LEVEL");
		// A missing property counts as level 0.
		accessLevel = accNum == null ? 0 : accNum.intValue();
		
		GridData gData1 = new GridData();
		gData1.heightHint = 32;
		gData1.widthHint = 552;
		
		Composite elemComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Eleven columns hold the title label, the separator label and the nine radio buttons in
		// one row.
		layout.numColumns = 11;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		elemComposite.setBackground(bgColor);
		elemComposite.setLayout(layout);
		elemComposite.setLayoutData(gData1);
		
		Label elemLabel = new Label(elemComposite, SWT.NONE);
		elemLabel.setText(title);
		elemLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		elemLabel.setBackground(bgColor);
		
		GridData gData0 = new GridData();
		gData0.widthHint = 153;
		gData0.horizontalIndent = indent * 10;
		elemLabel.setLayoutData(gData0);
		
		GridData gData2 = new GridData();
		gData2.horizontalIndent = 13;
		
		GridData firstGridData = new GridData();
		firstGridData.horizontalIndent = 0;
		
		GridData gData3 = new GridData(GridData.FILL_VERTICAL);
		gData3.widthHint = 1;
		// Keeps the buttons aligned across rows. The label's indent grows by indent * 10 and this
		// indent shrinks by the same amount. With indent 2 the label gets 20 and the separator 71,
		// which sum to 91, the same as at indent 0.
		gData3.horizontalIndent = 91 - (indent * 10);
		Label clearLabel = new Label(elemComposite, SWT.NONE);
		clearLabel.setLayoutData(gData3);
		clearLabel.setBackground(ColorHolder.emptyColor);

		// SWT radio buttons that share one parent composite act as one group, so selecting one
		// clears the others in this row.
		elemButton0 = new Button(elemComposite, SWT.RADIO);
		elemButton0.setLayoutData(firstGridData);
		elemButton0.setBackground(bgColor);
		elemButton0.addSelectionListener(this);

		elemButton1 = new Button(elemComposite, SWT.RADIO);
		elemButton1.setLayoutData(gData2);
		elemButton1.setBackground(bgColor);
		elemButton1.addSelectionListener(this);

		elemButton2 = new Button(elemComposite, SWT.RADIO);
		elemButton2.setLayoutData(gData2);
		elemButton2.setBackground(bgColor);
		elemButton2.addSelectionListener(this);

		elemButton3 = new Button(elemComposite, SWT.RADIO);
		elemButton3.setLayoutData(gData2);
		elemButton3.setBackground(bgColor);
		elemButton3.addSelectionListener(this);
		
		elemButton4 = new Button(elemComposite, SWT.RADIO);
		elemButton4.setLayoutData(gData2);
		elemButton4.setBackground(bgColor);
		elemButton4.addSelectionListener(this);

		elemButton5 = new Button(elemComposite, SWT.RADIO);
		elemButton5.setLayoutData(gData2);
		elemButton5.setBackground(bgColor);
		elemButton5.addSelectionListener(this);

		elemButton6 = new Button(elemComposite, SWT.RADIO);
		elemButton6.setLayoutData(gData2);
		elemButton6.setBackground(bgColor);
		elemButton6.addSelectionListener(this);

		elemButton7 = new Button(elemComposite, SWT.RADIO);
		elemButton7.setLayoutData(gData2);
		elemButton7.setBackground(bgColor);
		elemButton7.addSelectionListener(this);

		elemButton8 = new Button(elemComposite, SWT.RADIO);
		elemButton8.setLayoutData(gData2);
		elemButton8.setBackground(bgColor);
		elemButton8.addSelectionListener(this);
		
		// Runs last because it needs all nine buttons created and accessLevel already set.
		checkActiveLevels();
	}
	
	public AssignmentElement(IObject data, AccessControlEditor editor, Composite composite, Color bgColor, int indent)
	{
		this(data, editor, composite, bgColor, indent, -1, null, -1);
	}
	
	public AssignmentElement(IObject data, AccessControlEditor editor, Composite composite, Color bgColor, int indent, int floorIndex)
	{
		this(data, editor, composite, bgColor, indent, floorIndex, null, -1);
	}
	
	/**
	 * Main constructor for IObject-backed rows. floorIndex wins over csType; with neither set, the
	 * level is read from the object's own node.
	 */
	public AssignmentElement(IObject data, AccessControlEditor editor, Composite composite, Color bgColor, int indent, int floorIndex, CSType csType, int csSubLevel)
	{
		this.data = data;
		this.editor = editor;
		this.floorIndex = floorIndex;
		this.csType = csType;
		this.csSubLevel = csSubLevel;
		
		Number accNum;
		
		if(floorIndex >= 0)
		{
			// Expects the PLAN child and its FLOOR<n> child to exist. These child names match the
			// dotted path that save() writes.
			ConfigNode planNode = data.getNode().getChild("PLAN");
			ConfigNode floorNode = planNode.getChild("FLOOR" + floorIndex);	
			accNum = (Number) floorNode.getProperty("USER_LEVEL");
		}
		else if(csType != null)
		{
			// SWAP and SWAP5 share the SWAP/PAGE<n> layout, and ROOM and ROOM5 share the
			// ROOM/ROOM<n> layout. Any other type falls back to the object's own USER_LEVEL.
			if(csType.equals(CSType.SWAP) || csType.equals(CSType.SWAP5))
			{
				ConfigNode swapNode = data.getNode().getChild("SWAP");
				ConfigNode pageNode = swapNode.getChild("PAGE" + csSubLevel);
				
				accNum = (Number) pageNode.getProperty("USER_LEVEL");
			}
			else if(csType.equals(CSType.ROOM) || csType.equals(CSType.ROOM5))
			{
				ConfigNode roomNode = data.getNode().getChild("ROOM");
				ConfigNode roomPageNode = roomNode.getChild("ROOM" + csSubLevel);
				
				accNum = (Number) roomPageNode.getProperty("USER_LEVEL");
			}
			else
				accNum = (Number) data.getNode().getProperty("USER_LEVEL");
		}
		else
		{
			accNum = (Number) data.getNode().getProperty("USER_LEVEL");
		}
		accessLevel = accNum == null ? 0 : accNum.intValue();
		
		GridData gData1 = new GridData();
		gData1.heightHint = 32;
		gData1.widthHint = 552;
		
		Composite elemComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 11;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		elemComposite.setBackground(bgColor);
		elemComposite.setLayout(layout);
		elemComposite.setLayoutData(gData1);
		
		Label elemLabel = new Label(elemComposite, SWT.NONE);
		
		// Walks up the containers to the nearest IPanel for the resource manager. If none is
		// found, the loop ends at null and null is passed on.
		IGenericContainer parent = data.getParent();		
		while(parent != null && !(parent instanceof IPanel))
			parent = parent.getParent();
		
		CPResourceManager rManager = CPResourceManager.getInstance((IPanel) parent);
		
		// The label text follows the same branch order as the level lookup. A csType that is
		// neither a SWAP nor a ROOM type leaves the label without text.
		if(floorIndex >= 0)
			elemLabel.setText(rManager.get(data, data.getNode().getName() + ".PLAN.FLOOR" + floorIndex + ".TITLE"));
		else if(csType != null)
		{
			if(csType.equals(CSType.SWAP) || csType.equals(CSType.SWAP5))
				elemLabel.setText(rManager.get(data, "CP-CS.SWAP.PAGE" + csSubLevel + ".TITLE"));
			else if(csType.equals(CSType.ROOM) || csType.equals(CSType.ROOM5))
				elemLabel.setText(rManager.get(data, "CP-CS.ROOM.ROOM" + csSubLevel + ".TITLE"));
		}
		else
			elemLabel.setText(data.getName());
		
		elemLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		elemLabel.setBackground(bgColor);
		
		GridData gData0 = new GridData();
		gData0.widthHint = 153;
		gData0.horizontalIndent = indent * 10;
		elemLabel.setLayoutData(gData0);
		
		GridData gData2 = new GridData();
		gData2.horizontalIndent = 13;
		
		GridData firstGridData = new GridData();
		firstGridData.horizontalIndent = 0;
		
		GridData gData3 = new GridData(GridData.FILL_VERTICAL);
		gData3.widthHint = 1;
		gData3.horizontalIndent = 91 - (indent * 10);
		Label clearLabel = new Label(elemComposite, SWT.NONE);
		clearLabel.setLayoutData(gData3);
		clearLabel.setBackground(ColorHolder.emptyColor);

		elemButton0 = new Button(elemComposite, SWT.RADIO);
		elemButton0.setLayoutData(firstGridData);
		elemButton0.setBackground(bgColor);
		elemButton0.addSelectionListener(this);

		elemButton1 = new Button(elemComposite, SWT.RADIO);
		elemButton1.setLayoutData(gData2);
		elemButton1.setBackground(bgColor);
		elemButton1.addSelectionListener(this);

		elemButton2 = new Button(elemComposite, SWT.RADIO);
		elemButton2.setLayoutData(gData2);
		elemButton2.setBackground(bgColor);
		elemButton2.addSelectionListener(this);

		elemButton3 = new Button(elemComposite, SWT.RADIO);
		elemButton3.setLayoutData(gData2);
		elemButton3.setBackground(bgColor);
		elemButton3.addSelectionListener(this);
		
		elemButton4 = new Button(elemComposite, SWT.RADIO);
		elemButton4.setLayoutData(gData2);
		elemButton4.setBackground(bgColor);
		elemButton4.addSelectionListener(this);

		elemButton5 = new Button(elemComposite, SWT.RADIO);
		elemButton5.setLayoutData(gData2);
		elemButton5.setBackground(bgColor);
		elemButton5.addSelectionListener(this);

		elemButton6 = new Button(elemComposite, SWT.RADIO);
		elemButton6.setLayoutData(gData2);
		elemButton6.setBackground(bgColor);
		elemButton6.addSelectionListener(this);

		elemButton7 = new Button(elemComposite, SWT.RADIO);
		elemButton7.setLayoutData(gData2);
		elemButton7.setBackground(bgColor);
		elemButton7.addSelectionListener(this);

		elemButton8 = new Button(elemComposite, SWT.RADIO);
		elemButton8.setLayoutData(gData2);
		elemButton8.setBackground(bgColor);
		elemButton8.addSelectionListener(this);
		
		checkActiveLevels();
	}
	
	/**
	 * Syncs the buttons with the editor's active levels. Levels 1 to 8 are enabled only when
	 * active, and a disabled button is also unselected. Then the stored level is selected. An
	 * inactive stored level is reset to 0 in memory: stored 5 with level 5 inactive selects button
	 * 0 and sets accessLevel to 0, which save() later writes as null. Values outside 0 to 8 select
	 * no button and leave accessLevel unchanged.
	 */
	void checkActiveLevels()
	{
		if(editor.getLevelData(1).isActive())
			elemButton1.setEnabled(true);
		else
		{
			elemButton1.setEnabled(false);
			elemButton1.setSelection(false);
		}
		
		if(editor.getLevelData(2).isActive())
			elemButton2.setEnabled(true);
		else
		{
			elemButton2.setEnabled(false);
			elemButton2.setSelection(false);
		}
		
		if(editor.getLevelData(3).isActive())
			elemButton3.setEnabled(true);
		else
		{
			elemButton3.setEnabled(false);
			elemButton3.setSelection(false);
		}
		
		
		if(editor.getLevelData(4).isActive())
			elemButton4.setEnabled(true);
		else
		{
			elemButton4.setEnabled(false);
			elemButton4.setSelection(false);
		}
		
		if(editor.getLevelData(5).isActive())
			elemButton5.setEnabled(true);
		else
		{
			elemButton5.setEnabled(false);
			elemButton5.setSelection(false);
		}
		
		if(editor.getLevelData(6).isActive())
			elemButton6.setEnabled(true);
		else
		{
			elemButton6.setEnabled(false);
			elemButton6.setSelection(false);
		}
	
		if(editor.getLevelData(7).isActive())
			elemButton7.setEnabled(true);
		else
		{
			elemButton7.setEnabled(false);
			elemButton7.setSelection(false);
		}
		
		if(editor.getLevelData(8).isActive())
			elemButton8.setEnabled(true);
		else
		{
			elemButton8.setEnabled(false);
			elemButton8.setSelection(false);
		}

		if(accessLevel == 0)
			elemButton0.setSelection(true);
		else if(accessLevel == 1)
		{
			if(editor.getLevelData(1).isActive())
				elemButton1.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 2)
		{
			if(editor.getLevelData(2).isActive())
				elemButton2.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 3)
		{
			if(editor.getLevelData(3).isActive())
				elemButton3.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 4)
		{
			if(editor.getLevelData(4).isActive())
				elemButton4.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 5)
		{
			if(editor.getLevelData(5).isActive())
				elemButton5.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 6)
		{
			if(editor.getLevelData(6).isActive())
				elemButton6.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 7)
		{
			if(editor.getLevelData(7).isActive())
				elemButton7.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
		else if(accessLevel == 8)
		{
			if(editor.getLevelData(8).isActive())
				elemButton8.setSelection(true);
			else
			{
				accessLevel = 0;
				elemButton0.setSelection(true);
			}
		}
	}
	
	
	/**
	 * Default selection needs no handling; only widgetSelected changes the level.
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Maps the source button to its level. SWT also notifies the radio button that loses its
	 * selection, so events from a button that is not selected are ignored.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		Object src = e.getSource();
		// The cast relies on this listener being added only to this row's buttons.
		if(!((Button) src).getSelection())
			return;
		if(src.equals(elemButton0))
			accessLevel = 0;
		else if(src.equals(elemButton1))
			accessLevel = 1;
		else if(src.equals(elemButton2))
			accessLevel = 2;
		else if(src.equals(elemButton3))
			accessLevel = 3;
		else if(src.equals(elemButton4))
			accessLevel = 4;
		else if(src.equals(elemButton5))
			accessLevel = 5;
		else if(src.equals(elemButton6))
			accessLevel = 6;
		else if(src.equals(elemButton7))
			accessLevel = 7;
		else if(src.equals(elemButton8))
			accessLevel = 8;
	}
	
	/**
	 * Writes accessLevel back as an undoable operation. Each branch builds a dotted property path
	 * that starts with the target node's name and mirrors where the constructor read the value.
	 * For example, floorIndex 2 on a node named X gives X.PLAN.FLOOR2.USER_LEVEL. Creating the
	 * operation is enough, because its constructor executes it.
	 */
	public void save()
	{
		// Level 0, or a level that became inactive after it was chosen, is stored as null. The
		// accessLevel == 0 test comes first, so getLevelData is never called with 0 here.
		if(accessLevel == 0 || !editor.getLevelData(accessLevel).isActive())
		{
			if(floorIndex >= 0)
			{
				String property = data.getNode().getName() + ".PLAN.FLOOR" + floorIndex + ".USER_LEVEL";
				new SetPropertyOperation(data, property, null);
			}
			else if(csType != null)
			{
				// Tests ROOM before SWAP, the reverse of the constructor. The two groups do not
				// overlap, so the chosen branch is the same.
				if(csType.equals(CSType.ROOM) || csType.equals(CSType.ROOM5))
				{
					String property = data.getNode().getName() + ".ROOM" + ".ROOM" + csSubLevel + ".USER_LEVEL";
					new SetPropertyOperation(data, property, null);
				}
				else if(csType.equals(CSType.SWAP) || csType.equals(CSType.SWAP5))
				{
					String property = data.getNode().getName() + ".SWAP" + ".PAGE" + csSubLevel + ".USER_LEVEL";
					new SetPropertyOperation(data, property, null);
				}
				else
				{
					String property = data.getNode().getName() + ".USER_LEVEL";
					new SetPropertyOperation(data, property, null);
				}
			}
			else if(data != null)
			{
				String property = data.getNode().getName() + ".USER_LEVEL";
				new SetPropertyOperation(data, property, null);
			}
			else
				new SetPropertyOperation(editor.getData().getParent(), node.getName() + ".USER_LEVEL", null);
		}
		else
		{
			if(floorIndex >= 0)
			{
				String property = data.getNode().getName() + ".PLAN.FLOOR" + floorIndex + ".USER_LEVEL";
				// The byte cast keeps the value, since levels reaching this branch are 1 through
				// 8.
				new SetPropertyOperation(data, property, new Byte((byte) accessLevel));
			}
			else if(csType != null)
			{
				if(csType.equals(CSType.ROOM) || csType.equals(CSType.ROOM5))
				{
					String property = data.getNode().getName() + ".ROOM" + ".ROOM" + csSubLevel + ".USER_LEVEL";
					new SetPropertyOperation(data, property, new Byte((byte) accessLevel));
				}
				else if(csType.equals(CSType.SWAP) || csType.equals(CSType.SWAP5))
				{
					String property = data.getNode().getName() + ".SWAP" + ".PAGE" + csSubLevel + ".USER_LEVEL";
					new SetPropertyOperation(data, property, new Byte((byte) accessLevel));
				}
				else
				{
					String property = data.getNode().getName() + ".USER_LEVEL";
					new SetPropertyOperation(data, property, new Byte((byte) accessLevel));
				}
			}
			else if(data != null)
			{
				String property = data.getNode().getName() + ".USER_LEVEL";
				new SetPropertyOperation(data, property, new Byte((byte) accessLevel));
			}
			else
				new SetPropertyOperation(editor.getData().getParent(), node.getName() + ".USER_LEVEL", new Byte((byte) accessLevel));
		}
	}
	
	public IObject getData()
	{
		return data;
	}
	
	/**
	 * Undoable change of one Byte property on an IObject. It records the old value at
	 * construction, before running, so undo can put it back, null included.
	 */
	public class SetPropertyOperation extends AbstractOperation implements IDoManagerOperation
	{
		Byte newValue = null;
		Byte oldValue = null;
		IObject data = null;
		String path = null;
		
		public SetPropertyOperation(IObject data, String path, Byte newValue)
		{
			// The label comes from the undo menu message, and the default context places the
			// operation in DoManager's undo history.
			super(Messages.getString("menu.undo.setValueOp"));
			this.addContext(DoManager.getDefaultContext());
			this.path = path;
			this.newValue = newValue;
			// Read before execute() runs below. Reading it afterwards would capture the new value
			// and make undo change nothing.
			this.oldValue = (Byte) data.getProperty(path);
			this.data = data;
			
			// Because the constructor executes the operation, callers only create it. Creating it
			// twice would apply and record the change twice.
			DoManager.getInstance().execute(this);
		}
		
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Execute and redo both set newValue, which may be null.
			data.setProperty(path, newValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			data.setProperty(path, newValue);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			data.setProperty(path, oldValue);
			return Status.OK_STATUS;
		}

		@Override
		public IObject getChangedIObject()
		{
			return data;
		}

		@Override
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}
	}
}
