package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IDeleteNoteAction;
import com.zennotec.ipp.core.actions.IEditNoteAction;
import com.zennotec.ipp.core.actions.IInsertNoteAction;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *
 * class for the "my notes" window.
 *
 */
public class MyNotesDialog extends Dialog implements FocusListener, KeyListener
{

	// this is the string which is put on the object as an ipp property: MY_NOTES
	// together with a generalNoteID if it is a general note (of a project)
	public static final String MY_NOTES = "my notes constant";

	Shell shell;
	Text text;
	String content;
	IObject data;

	public MyNotesDialog(Shell parent, IObject data)
	{
		super(parent, SWT.NONE);
		this.data = data;
	}

	/**
	 * opens my notes dialog with the given content. returns changed content, if available
	 * @param content content of the note
	 * @param r bounds of the dialog, or null to center it on the parent
	 * @return changed content
	 */
	public String open(String content, Rectangle r)
	{
		this.content = content;
		Shell parent = getParent();
		shell = new Shell(parent, SWT.RESIZE );
		shell.setData("mynotes");

		initContent(shell);
		// pack() sizes the shell from the text's width hint; centerShell then overrides the bounds
		// with either r or a fixed 260 by 100.
		resizeShell();
		centerShell(r);
        shell.open();

		Display display = parent.getDisplay();
        // Blocks until the shell is disposed, normally by focusLost; the result is the text stored
        // there, or the given content if focusLost never ran.
        while(!shell.isDisposed())
            if(!display.readAndDispatch())
                display.sleep();

        return this.content;
	}

	public void resizeShell()
	{
		shell.pack();
	}

	private void centerShell(Rectangle r)
	{
		if(r != null)
			shell.setBounds(r);
		else
		{
			shell.setSize(260,100);
		    Rectangle bounds = getParent().getBounds();

		    int shellWidth = shell.getBounds().width;
		    int shellHeight = shell.getBounds().height;

		    // Centred on the parent: a parent at x 100 and 1000 wide puts a 260 wide shell at x
		    // 470.
		    shell.setBounds( new Rectangle(
		            bounds.x + (bounds.width - shellWidth)/2,
		            bounds.y + (bounds.height - shellHeight)/2,
		            shellWidth, shellHeight));
		}
	}

	void initContent(Shell shell)
	{
		// Create the shell's grid layout:
		GridLayout layout = new GridLayout();
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth =  0;
		layout.marginHeight =  0;
		shell.setLayout(layout);

		GridData gridData;

		text = new Text(shell, SWT.MULTI | SWT.V_SCROLL);
		if(content != null)
			text.setText(content);
		// The scrollbar appears only beyond seven lines; keyReleased keeps this rule while typing.
		if(text.getLineCount()>7)
			text.getVerticalBar().setVisible(true);
		else
			text.getVerticalBar().setVisible(false);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 510;
		gridData.verticalIndent    = 0;
		gridData.horizontalIndent  = 0;
		text.addKeyListener(this);
		text.setLayoutData(gridData);
		text.addFocusListener(this);
		ActionRegistry.setFocusedComponent(text);
		text.setData("mynotes");
	}

	public static void openNoteDialog(IObject obj, Rectangle r)
	{
		// Projects are skipped here; their notes go through openGeneralNoteDialog under numbered
		// keys.
		if(obj instanceof Project)
			return;
		// before opening the notes dialog, get its old message from ipp property

		String text = (String) obj.getIppProperty(MY_NOTES);

		// ...then open it
		String result = new MyNotesDialog(Display.getCurrent().getActiveShell(), obj).open(text,r);

		// undo it, if (not empty before OR not empty now) and changed
		if(((text != null && !text.equals("")) || (result!=null && !result.equals("")) ) && (text == null || !text.equals(result))) {
			// null and empty count as the same, so null before and empty after records nothing,
			// and neither does unchanged text.
			DoManager.getInstance().execute(new NoteChangeOperation
					(Messages.getString("editors.mynotes.notechanged"), obj, text, result));

			// sending meta data event - for save state
			MetaDataEvent evt = new MetaDataEvent(
					MetaDataEvent.Type.NOTE_EDITED_EVENT, obj, result);
			MetaDataManager.startPropertyUpdate(evt);
			MetaDataManager.endPropertyUpdate();
		}
		// update the note actions, unless another object is focused
		if(ActionRegistry.getCurrentAction(IInsertNoteAction.class)instanceof Action)
		{
			Control focusedControl = ActionRegistry.getFocusedControl();
			Object objLoop = null;

			// Finds the object behind the focus: the nearest control upward whose data is an
			// IObject.
			while(focusedControl!=null && objLoop == null)
			{
				if (!focusedControl.isDisposed() && (focusedControl.getData() instanceof IObject))
					objLoop = focusedControl.getData();
				else
					focusedControl = focusedControl.isDisposed() ? null : focusedControl.getParent();
			}
			// Another object has focus, so its action states are left alone.
			if (!(objLoop == null) && (obj != (IObject) objLoop))
				return;

			// Only a created note (empty to non-empty) or a removed one (non-empty to empty)
			// changes the insert, edit and delete states; any other edit returns here.
			if((text != null && !text.equals("")) || (result == null || result.equals("")))
			{
				if(!((text != null && !text.equals("")) && (result == null || result.equals(""))))
					return; //do not change the action states
				else
				{
					((Action)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).setEnabled(true);
					((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).setEnabled(false);
					((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).setEnabled(false);
					ActionRegistry.updateEditActions();
				}
			}else
			{
				((Action)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).setEnabled(false);
				((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).setEnabled(true);
				((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).setEnabled(true);
				ActionRegistry.updateEditActions();
			}
		}
	}

	/**this opens a general note dialog for a specific note of a project
	 *
	 * @param obj
	 * @param text
	 * @param id number of the general note; it is appended to the MY_NOTES ipp property key,
	 * so every general note gets its own property
	 */
    public static void openGeneralNoteDialog(IObject obj, String text, int id)
    {
        // obj must be a Project, or this cast throws. The undo step and the event are recorded
        // even when the text did not change.
        Project project = (Project)obj;
        String result = new MyNotesDialog(Display.getCurrent().getActiveShell(),
                obj).open(text, null);
        // undo it

        DoManager.getInstance().execute(
            new NoteChangeOperation(Messages
            .getString("editors.mynotes.notechanged"), project, text,
            result, id));
        MetaDataEvent evt = new MetaDataEvent(
            MetaDataEvent.Type.NOTE_EDITED_EVENT, obj, result);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();
    }

	@Override
	public void focusGained(FocusEvent e)
	{
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// store text in content.
		content = text.getText();
		shell.dispose();
	}

	public static boolean hasNote(IObject obj)
	{
		// The property must be a String or null; anything else fails the cast.
		Object objres = obj.getIppProperty(MY_NOTES);
		return (objres != null && !((String)objres).equals(""));
	}

	/**
	 * deletes Note of the object
	 * @param obj
	 */
	public static void deleteNote(IObject obj) {
            // The cleared value is an empty Vector for a project and an empty string otherwise;
            // the plain MY_NOTES key is used, and an undo step is recorded even if no note
            // existed.
            DoManager.getInstance().execute(
                new NoteChangeOperation(Messages
                .getString("editors.mynotes.notechanged"), obj, obj
                .getIppProperty(MY_NOTES),
                (obj instanceof Project) ? new Vector() : ""));

            MetaDataEvent evt = new MetaDataEvent(
                MetaDataEvent.Type.NOTE_EDITED_EVENT, obj, "");
            MetaDataManager.startPropertyUpdate(evt);
            MetaDataManager.endPropertyUpdate();

			if(ActionRegistry.getCurrentAction(IInsertNoteAction.class) != null)
			{
				((Action)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).setEnabled(true);
				((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).setEnabled(false);
				((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).setEnabled(false);
				ActionRegistry.updateEditActions();
			}
		}

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if(e.widget==text) {

			if(text.getLineCount()>7)
				text.getVerticalBar().setVisible(true);
			else
				text.getVerticalBar().setVisible(false);
		}
	}
}
