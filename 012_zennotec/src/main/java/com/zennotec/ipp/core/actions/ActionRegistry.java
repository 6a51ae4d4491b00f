/*
 * Central static hub for keyboard shortcuts, focus tracking, keyboard navigation and the paste
 * buffer of an SWT/Eclipse editor. A single instance, built when the class loads, installs
 * display-wide filters. handleEvent sends arrow and Tab keys to processNavigationEvent, and turns
 * clicks and shortcut keys into focus changes, selection-changed notifications and calls on the
 * action that getCurrentAction finds by walking up from the focused control. Widgets join
 * navigation through setNavigatedComponent, which stores kb_anchor, kb_tab, kb_minor_tab, kb_x and
 * kb_y as widget data and inserts the widget into tabOrder; the navigation code searches that
 * vector and, for items that cannot take focus, clicks them with java.awt.Robot. Paste contents
 * live in pasteObject with a used flag, changed directly or through undoable operations run by
 * DoManager.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.CopyFromOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.ProjectManager;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/**
 * The singleton class that handles the keyboard shortcuts and interacts with
 * the actions framework.
 */
public class ActionRegistry implements Listener, DisposeListener
{
    /**
     * Created during class initialisation, and its constructor reads Display.getCurrent(), so the
     * class must first be used on the SWT UI thread; elsewhere display is null and initialisation
     * fails. This one object is also the dispose listener attached to every registered control and
     * navigated widget.
     */
    private static ActionRegistry instance = new ActionRegistry();
    /**
     * The control the shortcut keys, getCurrentAction and getSelectedObject start from; set by
     * setFocusedComponent and setFocusedComponentSimple, and it can become disposed later, which
     * is why readers check isDisposed before using it.
     */
    private static Control focusedControl = null;
    /**
     * Maps a control to its actions, keyed by the action interface Class; a control's entry goes
     * away when its last action is unregistered or when the control is disposed.
     */
    private static Hashtable<Control,Hashtable<Object,IAction>> actionRegistry = new Hashtable<Control,Hashtable<Object,IAction>>(5);
    /**
     * Must be set through setEditMenu before updateEditActions runs, because that method reads the
     * menu's items with no null check.
     */
    private static MenuManager editMenu;
    /**
     * Must be set through setProjectMenu before updateProjectActions or updateEditActions runs,
     * for the same reason.
     */
    private static MenuManager projectMenu;

    // control - SelectionListener vector
    public static Hashtable<Control,Vector<SelectionListener>> selectionListeners = new Hashtable<Control,Vector<SelectionListener>>(10);
    
    public static void setEditMenu(MenuManager menu)
    {
        editMenu = menu;
    }

    public static void setProjectMenu(MenuManager menu)
    {
        projectMenu = menu;
    }

    /**
     * Copies each project menu item's enabled state to the action advisor under the item's id;
     * items whose id is null are skipped.
     */
    public static void updateProjectActions()
    {
        IContributionItem[] items = projectMenu.getItems();
        for(int i = 0; i < items.length; i++)
        {
            if(items[i].getId() != null)
            {
                ProjectManager.getActionAdvisor().setActionEnabled(items[i].getId(), items[i].isEnabled());
            }
        }
    }

    /**
     * Mirrors the edit menu the same way and then refreshes the project menu too, so one call
     * brings both menus into line with the current focus.
     */
    public static void updateEditActions()
    {
        IContributionItem[] items = editMenu.getItems();
        for(int i = 0; i < items.length; i++)
        {
            if(items[i].getId() != null)
                ProjectManager.getActionAdvisor().setActionEnabled(items[i].getId(), items[i].isEnabled());
        }
        updateProjectActions();
    }

    /**
     * Register an action against an index and control. The index is the
     * Class that the implemented interface is.
     * 
     * @param c
     *          Control the action is registered against.
     * @param action
     *          The action (Object that implements Action interface).
     * @param key
     *          The index to register the action against.
     */
    public static void registerAction(Control c, IAction action, Class<?> key)
    {
        // A later registration under the same key replaces the earlier action for that control,
        // while other keys on the control are kept.
        Hashtable<Object,IAction> actions = actionRegistry.get(c);
        if(actions == null)
            actions = new Hashtable<Object,IAction>();
        actions.put(key, action);
        actionRegistry.put(c, actions);
        // The dispose handler drops the control's whole action table, so actions never outlive
        // their control.
        c.addDisposeListener(instance);
    }

    /**
     * Unregister the action for a control and index.
     * @param c
     *          The control to unregister.
     * @param key
     *          The index of the action.
     */
    public static void unregisterAction(Control c, Class<?> key)
    {
        // Nothing happens for a control with no registered actions.
        Hashtable<Object,IAction> actions = actionRegistry.get(c);
        if(actions == null)
            return;
        actions.remove(key);
        // The dispose listener is detached only once the control has no actions left.
        if(actions.isEmpty())
        {
            actionRegistry.remove(c);
            c.removeDisposeListener(instance);
        }
    }

    /**
     * Unregister the action for a control.
     * @param c
     *          The control to unregister.
     * @param action
     *          The action that matches the control to unregister.
     */
    public static void unregisterAction(Control c, IAction action)
    {
        Hashtable<Object,IAction> actions = actionRegistry.get(c);
        // values().removeAll drops every key mapped to this action, so one call can remove several
        // interface keys at once; the map entry and listener go only when that leaves the table
        // empty.
        if(actions != null && actions.values().removeAll(Collections.singleton(action)) && actions.isEmpty())
        {
            actionRegistry.remove(c);
            // Removing a listener from a disposed SWT widget throws, so the removal is skipped
            // when the control is already gone.
            if (!c.isDisposed()) c.removeDisposeListener(instance);
        }
    }

    /**
     * Get the action relevant to the current focused component. This method
     * traverses up the parent hierarchy until it finds a result, or returns
     * null.
     * @param type
     *         Type is the interface Class that the action can implement.
     * @return The action from the focused component.
     */
    public static IAction getCurrentAction(Class<?> type)
    {
        // A null or disposed focus is cleared first, so the next lookup does not walk a dead
        // widget tree, and no action is returned.
        Control responder = focusedControl;

        if(responder == null || responder.isDisposed())
        {
            setFocusedComponent(null);
            return null;
        }

        // Climbs toward the Shell; the first ancestor with any registered actions answers, even
        // when it has no action of the requested type, so a nearer registration hides actions
        // registered further up.
        while(responder != null)
        {
            if(actionRegistry.get(responder) == null)
            {
                responder = responder.getParent();
            }
            else
            {
                // Print and print-all are the exception: a registered control lacking that key is
                // passed over and the search goes on to its parent. Example: a table registering
                // only copy inside a view registering print yields the view's print action, while
                // a copy request from the same focus stops at the table.
                if(type == IPrintAction.class || type == IPrintAllAction.class)
                {
                    if(actionRegistry.get(responder).get(type) == null)
                    {
                        responder = responder.getParent();
                        continue;
                    }
                }
                return actionRegistry.get(responder).get(type);
            }
        }
        return null;
    }

    /**
     * Holds the previously focused control when focus moves into a different Shell; cleared when
     * focus is later set to null.
     */
    private static Control focusStack = null;
    
    /**
     * Set the focused component in a simple manner.
     * 
     * @param focusedControl
     *          The control that has the current focus.
     */
    public static void setFocusedComponentSimple(Control focusedControl)
    {
        // Unlike setFocusedComponent, this accepts controls from any shell and leaves
        // lastKeyboardNavigated untouched.
        if (focusedControl != null && ActionRegistry.focusedControl != null && !ActionRegistry.focusedControl.isDisposed())
        {
            if (focusedControl.getShell() != ActionRegistry.focusedControl.getShell())
                focusStack = ActionRegistry.focusedControl;
        }
        
        // A null focus is ignored unless a cross-shell focus was remembered; in that case the
        // remembered control is forgotten and focusedControl becomes null.
        if (focusedControl == null)
        {
            if (focusStack == null)
                return;
            focusStack = null;
        }
        ActionRegistry.focusedControl = focusedControl;
        updateEditActions();
    }
    
    /**
     * Set the focused component for keyboard shortcuts.
     * 
     * @param focusedControl
     *          The control that has the current focus.
     */
    public static void setFocusedComponent(Control focusedControl)
    {
        // Null or disposed input leaves focusedControl as it is and only clears focusStack.
        if (focusedControl != null && !focusedControl.isDisposed())
        {
            // Controls in any shell other than the active workbench window's are ignored, so focus
            // in dialogs or other windows does not replace the registry's focus.
            if (focusedControl != null && focusedControl.getShell() != null && 
                    !focusedControl.getShell().equals(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()))
            {
                return;
            }
            
            // If the old focus lived in a different shell, it is kept in focusStack before being
            // replaced.
            if (focusedControl != null && ActionRegistry.focusedControl != null && !ActionRegistry.focusedControl.isDisposed()
                    && !focusedControl.isDisposed())
            {
                if (focusedControl.getShell() != ActionRegistry.focusedControl.getShell())
                    focusStack = ActionRegistry.focusedControl;
            }
            
            ActionRegistry.focusedControl = focusedControl;
            // Tab folders, matched by a class or direct superclass name containing TabFolder, make
            // their selected item the keyboard-navigation start. getSelection is called by
            // reflection because TabFolder returns an array and CTabFolder a single item; for the
            // array, element 0 is taken, and any failure leaves lastKeyboardNavigated unchanged.
            if (focusedControl != null && (focusedControl.getClass().getName().indexOf("TabFolder") >= 0 ||
                    focusedControl.getClass().getSuperclass().getName().indexOf("TabFolder") >= 0))
            {
                Object result;
                try {
                    result = focusedControl.getClass().getMethod("getSelection").invoke(focusedControl);
                    if (result != null && result.getClass().isArray())
                        result = Array.get(result, 0);
                    setLastKeyboardNavigated((Widget)result);                        
                } catch (Exception e) {}
            }
            else if (focusedControl != null)
            {
                // TODO - this should be dealt with it a neater manner (e.g. editor Composites etc)
                while (focusedControl != null && focusedControl.getData("kb_anchor") == null)
                    focusedControl = focusedControl.getParent();
                // The loop above leaves the nearest self-or-ancestor carrying kb_anchor, or null
                // when none has one, which clears lastKeyboardNavigated.
                setLastKeyboardNavigated(focusedControl);
            }
            // Menu enabled states are refreshed after the change so they follow the new focus.
            updateEditActions();
            updateProjectActions();
        }
        else if (focusStack != null)
        {
            focusStack = null;
        }
    }

    /**
     * Create a new ActionRegistry and initialise the mouse and keyboard listeners.
     * The keyboard listeners are for copy, cut, paste, del, up, down, left,
     * and right arrow keys.
     */
    public ActionRegistry()
    {
        // Display filters run before widget listeners for every widget on the display, so this
        // object sees each click, key press and traversal in the application.
        Display display = Display.getCurrent();
        display.addFilter(SWT.MouseDown, this);
        display.addFilter(SWT.MouseDoubleClick, this);
        display.addFilter(SWT.KeyDown, this);
        display.addFilter(SWT.Traverse, this);
    }

    /**
     * General event handler for any SWT events the ActionRegistry has
     * registered for: mouse clicks and keyboard actions like copy, cut, paste,
     * delete, and up, down, left, right arrows.  
     */
    public void handleEvent(Event event)
    {
        // Arrow and Tab keys arrive both as Traverse and as KeyDown events; both kinds go only to
        // processNavigationEvent and never reach the shortcut handling below.
        if(event.type == SWT.Traverse && (event.keyCode == SWT.ARROW_RIGHT || event.keyCode == SWT.ARROW_LEFT ||
                event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.TAB))
        {
            processNavigationEvent(event);
            return;
        }
        else if(event.type == SWT.KeyDown && (event.keyCode == SWT.ARROW_RIGHT || event.keyCode == SWT.ARROW_LEFT ||
                event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.TAB))
        {
            processNavigationEvent(event);
            return;
        }
        
        // TODO - this is a big hack in that any actions dealing with keyboard events should be moved out to this class
        if (event.widget.getData("finish") != null)
            return;
        // Widgets carrying finish data were skipped above. For controls in a shell other than the
        // active workbench window, a mouse down only moves focus (a label hands it to its parent)
        // and no actions or selection events run; widgets whose data is the "mynotes" string
        // instance are not focused.
        if ((event.widget instanceof Control))
        {
            Shell shell = ((Control)event.widget).getShell();
            if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null &&
                    shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
            {
                // do special handling for other windows
                if (event.type == SWT.MouseDown)
                {
                    if ((((event.widget instanceof Label) || (event.widget instanceof CLabel)) && 
                            ((Control)event.widget).getParent() != null) && event.widget.getData() != "mynotes")
                        ((Control)event.widget).getParent().forceFocus();
                    else if (!event.widget.isDisposed() && event.widget.getData() != "mynotes")
                        ((Control)event.widget).forceFocus();
                }
                // Events from other windows never reach the action handling below.
                return;
            }
        }
        
        // A double click sends a selection-changed event flagged as a double click, except on a
        // label that shows the note image.
        if(event.type == SWT.MouseDoubleClick && (event.widget instanceof Control))
        {
            // the note label doesn't send a selection change
            if (!(event.widget instanceof Label) || ((Label) event.widget).getImage() == null ||
                    ((Label) event.widget).getImage() != ResourceManager.getImage("IP_note_13.png", null))
            {
                sendSelectionChangedEvent((Control)event.widget, true);
            }
        }
        else if(event.type == SWT.MouseDown)
        {
            // Cleared first; the setFocusedComponent calls below set it again from the clicked
            // control, while a click on a tool bar returns and leaves it null.
            setLastKeyboardNavigated(null);
            if(event.widget instanceof Control)
            {
                
                // don't force focus on a tool bar
                if (event.widget instanceof ToolBar)
                    return;

                // Climbs to the nearest ancestor that either carries an IObject as data or has
                // registered actions, stopping at the Shell.
                Control tmp = (Control)event.widget;
                while(tmp != null && !(tmp instanceof Shell) && (tmp.getData() == null || !(tmp.getData() instanceof IObject)) && actionRegistry.get(tmp) == null)
                {
                    tmp = tmp.getParent();
                }
                // Without such an ancestor, the click only moves focus, to a label's parent since
                // labels don't fire mouse events, and no selection event is sent.
                if(tmp == null || tmp instanceof Shell)
                {
                    // SWT doesn't fire the mouse events for the label so we have to send focus
                    // to the controls parent instead
                    if(((event.widget instanceof Label) || ((event.widget instanceof CLabel))) &&
                            ((Control)event.widget).getParent() != null)
                    {
                        ((Control)event.widget).getParent().forceFocus();
                        setFocusedComponent(((Control)event.widget).getParent());
                    }
                    else if (!event.widget.isDisposed())
                    {
                        ((Control)event.widget).forceFocus();
                        setFocusedComponent((Control)event.widget);
                    }
                    return;
                }
                // Selection listeners hear only about clicks on a widget other than the current
                // focus; a repeated click on the focused control just re-focuses it.
                if(focusedControl != event.widget)
                {
                	try
                	{
                        Control contr = (Control) event.widget;
                        if (!contr.isDisposed())
                            contr.forceFocus();
                        sendSelectionChangedEvent(contr);
                	}
                	catch (Throwable t)
                	{
                        // Any failure in focusing or in listener code is logged so the event
                        // filter keeps working for later events.
                        Activator.log(IStatus.ERROR, this.getClass().getName() + " handleEvent(): error",t);
                	}
                }
                setFocusedComponent((Control)event.widget);
                
                // Stops if the focused control was disposed while focus and selection were
                // processed.
                if(focusedControl.isDisposed())
                    return;
                
                // SWT doesn't fire the mouse events for the label so we have to send focus
                // to the focusedControl's parent instead
                if(((focusedControl instanceof Label) || (focusedControl instanceof CLabel)) &&
                        focusedControl.getParent() != null)
                    focusedControl.getParent().forceFocus();
                else if (!focusedControl.isDisposed())
                    focusedControl.forceFocus();
                // Refreshes the menus for the newly focused control.
                updateEditActions();
            }
        }
        else if(event.type == SWT.KeyDown)
        {
            // While a Text, Combo or Spinner has focus, none of the key shortcuts below fire, so
            // the control keeps its own copy, paste, delete, Enter and other key handling.
            if((focusedControl instanceof Text) || (focusedControl instanceof Combo) || (focusedControl instanceof Spinner))
                return;
            
            // Ctrl shortcuts look the action up from the focused control each time; with no
            // matching action the key passes on untouched.
            if((event.stateMask & SWT.CONTROL) != 0)
            {
                if((event.keyCode == 'c') || (event.keyCode == 'C'))
                {
                    if(getCurrentAction(ICopyAction.class) != null)
                    {
                        ((ICopyAction)getCurrentAction(ICopyAction.class)).copy(focusedControl);
                    }
                }
                if((event.keyCode == 'v') || (event.keyCode == 'V'))
                {
                    if(getCurrentAction(IPasteAction.class) != null)
                    {
                        ((IPasteAction)getCurrentAction(IPasteAction.class)).paste(focusedControl);
                    }
                }
                if((event.keyCode == 'x') || (event.keyCode == 'X'))
                {
                    if(getCurrentAction(ICutAction.class) != null)
                    {
                        ((ICutAction)getCurrentAction(ICutAction.class)).cut(focusedControl);
                    }
                }
            }
            else
            {
                // Delete consumes the key only when a delete action was found and run.
                if(event.keyCode == SWT.DEL)
                {
                    if(getCurrentAction(IDeleteAction.class) != null)
                    {
                        ((IDeleteAction)getCurrentAction(IDeleteAction.class)).delete(focusedControl);
                        event.doit = false;
                    }
                }
                
               // Enter on a focused control, unless that control carries "#34083" data, simulates
               // a double click at the control's top-left corner with java.awt.Robot and then
               // sends a double-click selection event.
               if ((event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) && (focusedControl instanceof Control) && !focusedControl.isDisposed())
               {
                   if (focusedControl.getData("#34083") != null)
                   {
                       // do nothing
                   }
                   else
                   {
                       // Pending events are processed first so the synthetic clicks are handled
                       // after them.
                       Display display = focusedControl.getDisplay();
                       
                       // flush outstanding events
                       while(display.readAndDispatch());

                       // nw is the control's origin in display coordinates; original lets the
                       // pointer be put back once the clicks are done.
                       Point nw = focusedControl.toDisplay(0, 0);
                       Point original = Display.getCurrent().getCursorLocation();
                       Robot rbt = null;
                       boolean shift = (event.stateMask & SWT.SHIFT) != 0;
                       boolean control = (event.stateMask & SWT.CONTROL) != 0;
                       try
                       {
                           // Held Shift or Ctrl keys are released around the two clicks so they
                           // arrive unmodified, and pressed again afterwards so the keyboard state
                           // matches what the user is holding.
                           rbt = new Robot();
                           rbt.mouseMove(nw.x, nw.y);
                           if (shift)
                               rbt.keyRelease(KeyEvent.VK_SHIFT);
                           if (control)
                               rbt.keyRelease(KeyEvent.VK_CONTROL);
                           rbt.mousePress(InputEvent.BUTTON1_MASK);
                           rbt.mouseRelease(InputEvent.BUTTON1_MASK);
                           rbt.mousePress(InputEvent.BUTTON1_MASK);
                           rbt.mouseRelease(InputEvent.BUTTON1_MASK);
                           if (shift)
                               rbt.keyPress(KeyEvent.VK_SHIFT);
                           if (control)
                               rbt.keyPress(KeyEvent.VK_CONTROL);
                       }
                       catch (AWTException e1)
                       {
                           Activator.log(IStatus.ERROR, this.getClass().getName() + " handleEvent(): error",e1);
                       }
                       finally
                       {
                           // When the Robot was created, the pointer returns to where it started.
                           if (rbt != null)
                               rbt.mouseMove(original.x, original.y);
                           
                           // For SWT trees, tables and the CTree class, matched by exact class
                           // name, the event queue is not drained a second time after the clicks.
                           if (!event.widget.getClass().getName().equals("org.eclipse.swt.widgets.Tree") && 
                                   !event.widget.getClass().getName().equals("com.zennotec.ipp.impl.library.overview.TreeUtilities$CTree") &&
                                   !event.widget.getClass().getName().equals("org.eclipse.swt.widgets.Table"))
                           {
                               // flush outstanding events
                               while(display.readAndDispatch());
                               
                           }
                           
                       }

                       // The note-image label is left out here just as in the mouse double-click
                       // path.
                       if (!(event.widget instanceof Label) || ((Label) event.widget).getImage() == null
                               || ((Label) event.widget).getImage() != ResourceManager.getImage("IP_note_13.png", null))
                           sendSelectionChangedEvent((Control)event.widget, true);
                   }
               }
               else if(event.keyCode == SWT.ESC)
               {
                   // Esc only acts when focus lies inside the editors composite; it then opens an
                   // editor one level above the active editor object.
                   if (!(event.widget instanceof Control)) // ignore non-control widgets
                       return;
                   // find the editors composite
                   Composite editors = GeneralView.getEditorsComposite();
                   Control source = focusedControl;
                   // The walk ends at the editors composite when focus is inside it, or at null
                   // once it passes the top of the widget tree.
                   while (source != editors && source != null && !source.isDisposed())
                       source = source.getParent();
                   // ignore the key if the focus isn't inside the editors
                   if (source == null)
                       return;
                       
                   // Level-up rules: a container parent that is not a panel is skipped to its own
                   // parent; no parent or the project opens the panels editor on the active
                   // project; a panel parent opens the navigation editor on it; otherwise
                   // templates and cross-references open the panels editor and others the
                   // navigation editor on the parent. Example: an object in a container inside
                   // panel P goes to P's navigation editor.
                   IObject current = EditorChanger.getActiveEditorObject();
                   IObject parent = current.getParent();
                   if (parent instanceof IContainer && !(parent instanceof IPanel))
                       parent = parent.getParent();
                   if (parent == null || parent instanceof Project)
                       EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
                   else if (parent instanceof IPanel)
                   {
                       EditorChanger.setActiveEditor("navigation.editor", parent);
                   }
                   else
                   {
                       if (current.isTemplate() || current.isCrossReference())
                           EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
                       else
                           EditorChanger.setActiveEditor("navigation.editor", parent);
                   }
               }
               else if(event.keyCode == SWT.F2)
               {
                   // F2 renames through the focused control's rename action, if it has one.
                   if(getCurrentAction(IRenameAction.class) != null)
                   {
                       ((IRenameAction)getCurrentAction(IRenameAction.class)).rename(focusedControl);
                   }
               }
               else if (event.keyCode == SWT.F5) // for inserting a new note
               {
                   // Runs only when an insert-note action is registered for the focus or an
                   // ancestor.
                   if(getCurrentAction(IInsertNoteAction.class) != null)
                   {
                       ((IInsertNoteAction)getCurrentAction(IInsertNoteAction.class)).insertNote(focusedControl);
                   }
               }
            }
        }
    }
    
    /**
     * The widget keyboard navigation treats as current; it outranks the event's own widget in
     * processNavigationEvent and can be a non-Control Item such as a tab.
     */
    private static Widget lastKeyboardNavigated = null;
    /**
     * Re-entry guard shared by processNavigationEvent and focusControl.
     */
    public static boolean focusing = false;
    
    /**
     * Picks the next widget for Tab, Shift+Tab or an arrow key from tabOrder and focuses it; when
     * Tab finds no target, event.doit is set to true so SWT traverses normally.
     */
    private void processNavigationEvent(Event event){
        if (event.widget != null && event.widget instanceof Control)
        {
            Shell shell = ((Control)event.widget).getShell();
            // Keys in windows other than the active workbench window are left to SWT.
            if (shell != null && !shell.equals(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()))
            {
                return;
            }
        }
        // focusing guards against re-entry. focusWidget synthesizes mouse clicks on Items
        // and pumps the event loop, which can feed navigation keys back through this filter.
        if (focusing)
            return;
        try
        {
            focusing = true;
            Widget focused = event.widget;
            // With nothing registered for navigation, the key is left alone; the finally block
            // still resets focusing.
            if (tabOrder.size() == 0)
                return;
            // Climbs from the event widget to the nearest ancestor with kb_anchor; reaching a
            // non-Control on the way ends handling of the key.
            while (focused != null && focused.getData("kb_anchor") == null)
            {
                if (focused instanceof Control)
                    focused = ((Control)focused).getParent();
                else return;
            }
            boolean shift = (event.stateMask & SWT.SHIFT) != 0;
            boolean control = (event.stateMask & SWT.CONTROL) != 0;
            // The last navigated widget wins over the event's widget, so navigation carries on
            // from a tab item or similar widget reached earlier rather than from the control that
            // received the key.
            if (focused != getLastKeyboardNavigated() && getLastKeyboardNavigated() != null && !getLastKeyboardNavigated().isDisposed())
                focused = getLastKeyboardNavigated();
            // No registered widget was found, so SWT handles the key normally.
            if (focused == null)
            {
                event.doit = true;
                return;
            }
            int keyCode = event.keyCode;
            
            // special behaviour for NavigationContainers - arrow keys are rotated
            if (focused.getClass().getName().indexOf(".NavigationContainer") >= 0)
            {
                // Mapping for NavigationContainer classes: Down acts as Left, Up as Right, Left as
                // Up and Right as Down.
                if (keyCode == SWT.ARROW_DOWN)
                    keyCode = SWT.ARROW_LEFT;
                else if (keyCode == SWT.ARROW_UP)
                    keyCode = SWT.ARROW_RIGHT;
                else if (keyCode == SWT.ARROW_LEFT)
                    keyCode = SWT.ARROW_UP;
                else if (keyCode == SWT.ARROW_RIGHT)
                    keyCode = SWT.ARROW_DOWN;
            }
            
            // A widget with a kb_customizer gets the first chance to move within itself. Tab is
            // passed with the modifier state OR-ed in so the customizer can tell Shift+Tab from
            // Tab; arrows are passed bare.
            if (focused.getData("kb_customizer") != null)
            {
                KeyboardNavigationCustomizer customizer = (KeyboardNavigationCustomizer)focused.getData("kb_customizer");
                Widget next = (keyCode == SWT.TAB) ? customizer.next(keyCode | event.stateMask) : customizer.next(keyCode);
                if (next != null) // if next is null then the current widget is being left
                {
                    if (keyCode == SWT.TAB)
                        customizer.focusNext(keyCode | event.stateMask);
                    else
                        customizer.focusNext(keyCode);
                    // The key stays live for SWT only when the target widget's kb_keep_event data
                    // is the string "true".
                    if (!"true".equals(next.getData("kb_keep_event")))
                        event.doit = false;
                    return;
                }
            }
            if (keyCode == SWT.TAB)
            {
                if( (event.stateMask & SWT.SHIFT) != 0)
                {
                    // Shift+Tab scans backward from the current position for the first widget
                    // whose anchor, tab or minor tab is smaller than the current one's (any one of
                    // the three is enough), skipping hidden or disabled controls and unselected
                    // tab items. Example: from (anchor 2, tab 5, minor 1), an earlier widget at
                    // (2, 4, 3) qualifies because its tab is smaller.
                    int i = tabOrder.indexOf(focused);
                    // These casts assume every tabOrder widget carries kb_anchor, kb_tab and
                    // kb_minor_tab as Integers, which setNavigatedComponent stores for each one.
                    int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                    int tab = ((Integer)focused.getData("kb_tab")).intValue();
                    int minorTab = ((Integer)focused.getData("kb_minor_tab")).intValue();
                    for (; i >= 0; i--)
                    {
                        if (((Integer)tabOrder.get(i).getData("kb_anchor")).intValue() < anchor || 
                                ((Integer)tabOrder.get(i).getData("kb_tab")).intValue() < tab ||
                                ((Integer)tabOrder.get(i).getData("kb_minor_tab")).intValue() < minorTab)
                        {
                            if (tabOrder.get(i) instanceof Control && tabOrder.get(i) instanceof Control &&
                                    (!((Control)tabOrder.get(i)).isVisible() || !((Control)tabOrder.get(i)).isEnabled()))
                                continue;
                            if (!checkTabItem(tabOrder.get(i)))
                                continue;
                            // The target becomes the keyboard position as well as receiving focus.
                            focusWidget(tabOrder.get(i), shift, control);
                            setLastKeyboardNavigated(tabOrder.get(i));
                            return;
                        }
                    }
                    // Reached the start with no target: navigation state is cleared and SWT
                    // performs the traversal out of the registered widgets.
                    setLastKeyboardNavigated(null);
                    event.doit = true;
                    return;
                }
                else
                {
                    // Forward Tab mirrors the backward scan, taking the first later widget with a
                    // larger anchor, tab or minor tab that is visible, enabled and, for tab items,
                    // selected. indexOf gives -1 for a widget not in tabOrder, so the loop then
                    // never runs and the key falls through to SWT.
                    int i = tabOrder.indexOf(focused);
                    if (focused == null)
                        return;
                    int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                    int tab = ((Integer)focused.getData("kb_tab")).intValue();
                    int minorTab = ((Integer)focused.getData("kb_minor_tab")).intValue();
                    for (; i >= 0 && i < tabOrder.size(); i++)
                    {
                        if (((Integer)tabOrder.get(i).getData("kb_anchor")).intValue() > anchor || 
                                ((Integer)tabOrder.get(i).getData("kb_tab")).intValue() > tab ||
                                ((Integer)tabOrder.get(i).getData("kb_minor_tab")).intValue() > minorTab)
                        {
                            if ((tabOrder.get(i) instanceof Control) && 
                                    (!((Control)tabOrder.get(i)).isVisible() || !((Control)tabOrder.get(i)).isEnabled()))
                                continue;
                            if (!checkTabItem(tabOrder.get(i)))
                                continue;
                            focusWidget(tabOrder.get(i), shift, control);
                            return;
                        }
                    }
                    // No later target: SWT gets the Tab and the keyboard position is cleared.
                    event.doit = true;
                    setLastKeyboardNavigated(null);
                    return;
                }
            }
            else if (keyCode == SWT.ARROW_LEFT)
            {
                // Left moves to the nearest earlier entry with the same anchor and tab, ignoring
                // minor tab and coordinates; hidden or disabled controls and unselected tab items
                // are passed over, and the key is left alone if none qualifies.
                int i = tabOrder.indexOf(focused);
                int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                int tab = ((Integer)focused.getData("kb_tab")).intValue();
                for (; i > 0; i--)
                {
                    if (((Integer)tabOrder.get(i - 1).getData("kb_anchor")).intValue() == anchor && 
                            ((Integer)tabOrder.get(i - 1).getData("kb_tab")).intValue() == tab)
                    {
                        if (tabOrder.get(i - 1) instanceof Control)
                        {
                            if (((Control)tabOrder.get(i - 1)).isVisible() && 
                                    ((Control)tabOrder.get(i - 1)).isEnabled()) 
                            {
                                focusWidget(tabOrder.get(i - 1), shift, control);
                                return;
                            }
                        }
                        else if (checkTabItem(tabOrder.get(i - 1)))
                        {
                            focusWidget(tabOrder.get(i - 1), shift, control);
                            return;
                        }
                    }
                }
            }
            else if (keyCode == SWT.ARROW_RIGHT)
            {
                // Right is the forward mirror of Left, using the same anchor-and-tab match and the
                // same skipping rules.
                int i = tabOrder.indexOf(focused);
                int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                int tab = ((Integer)focused.getData("kb_tab")).intValue();
                for (; i < tabOrder.size() - 1; i++)
                {
                    if (((Integer)tabOrder.get(i + 1).getData("kb_anchor")).intValue() == anchor && 
                            ((Integer)tabOrder.get(i + 1).getData("kb_tab")).intValue() == tab)
                    {
                        if (tabOrder.get(i + 1) instanceof Control)
                        {
                            if (((Control)tabOrder.get(i + 1)).isVisible() && 
                                    ((Control)tabOrder.get(i + 1)).isEnabled()) 
                            {
                                focusWidget((Control)tabOrder.get(i + 1), shift, control);
                                return;
                            }
                        }
                        else if (checkTabItem(tabOrder.get(i + 1)))
                        {
                            focusWidget(tabOrder.get(i + 1), shift, control);
                            return;
                        }
                    }
                }
            }
            else if (keyCode == SWT.ARROW_UP)
            {
                // Up walks backward within the same anchor and tab, stopping at the group
                // boundary. At the first entry with a smaller kb_y it scans that row backward for
                // the first kb_x at or left of the current x. Example: current x 50, row above at
                // x 10, 40, 80 focuses 40; a row at x 60, 80 focuses its first entry, 60. A hidden
                // or disabled control picked this way ends the search without moving focus.
                int i = tabOrder.indexOf(focused);
                int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                int tab = ((Integer)focused.getData("kb_tab")).intValue();
                int x = ((Integer)focused.getData("kb_x")).intValue();
                int y = ((Integer)focused.getData("kb_y")).intValue();
                for (; i >= 0; i--)
                {
                    if (((Integer)tabOrder.get(i).getData("kb_anchor")).intValue() != anchor ||
                            ((Integer)tabOrder.get(i).getData("kb_tab")).intValue() != tab)
                        return;
                    if (((Integer)tabOrder.get(i).getData("kb_y")).intValue() < y)
                    {
                        int newY = ((Integer)tabOrder.get(i).getData("kb_y")).intValue();
                        for (int j = i; j >= 0; j--)
                        {
                            if (((Integer)tabOrder.get(j).getData("kb_anchor")).intValue() != anchor ||
                                    ((Integer)tabOrder.get(j).getData("kb_tab")).intValue() != tab ||
                                    ((Integer)tabOrder.get(j).getData("kb_y")).intValue() != newY)
                            {
                                if (tabOrder.get(j + 1) instanceof Control)
                                {
                                    if (((Control)tabOrder.get(j + 1)).isVisible() && 
                                            ((Control)tabOrder.get(j + 1)).isEnabled()) 
                                        focusWidget(tabOrder.get(j + 1), shift, control);
                                    return;
                                }
                                else if (checkTabItem(tabOrder.get(j + 1)))
                                {
                                    focusWidget(tabOrder.get(j + 1), shift, control);
                                    return;
                                }
                            }
                            else if (((Integer)tabOrder.get(j).getData("kb_x")).intValue() <= x)
                            {
                                if (tabOrder.get(j) instanceof Control)
                                {
                                    if (((Control)tabOrder.get(j)).isVisible() && 
                                            ((Control)tabOrder.get(j)).isEnabled()) 
                                        focusWidget((Control)tabOrder.get(j), shift, control);
                                    return;
                                }
                                else if (checkTabItem(tabOrder.get(j)))
                                {
                                    focusWidget(tabOrder.get(j), shift, control);
                                    return;
                                }
                            }
                        }
                        // Reached when the row runs to the start of tabOrder without a match;
                        // entry i, the row's last entry, is used.
                        if (tabOrder.get(i) instanceof Control)
                        {
                            if (((Control)tabOrder.get(i)).isVisible() && 
                                    ((Control)tabOrder.get(i)).isEnabled())                         
                                focusWidget((Control)tabOrder.get(i), shift, control);
                            return;
                        }
                        else if (checkTabItem(tabOrder.get(i)))
                        {
                            focusWidget(tabOrder.get(i), shift, control);
                            return;
                        }
                    }
                }
            }
            else if (keyCode == SWT.ARROW_DOWN)
            {
                // Down walks forward to the first entry with a larger kb_y in the same anchor and
                // tab, then scans later entries of that row: an exact x match is focused,
                // otherwise the entry just before the first one right of x. Example: current x 50,
                // row below at x 10, 40, 80 focuses 40; a row at x 10, 60 focuses 10.
                int i = tabOrder.indexOf(focused);
                int anchor = ((Integer)focused.getData("kb_anchor")).intValue();
                int tab = ((Integer)focused.getData("kb_tab")).intValue();
                int x = ((Integer)focused.getData("kb_x")).intValue();
                int y = ((Integer)focused.getData("kb_y")).intValue();
                for (; i >= 0 && i < tabOrder.size(); i++)
                {
                    if (((Integer)tabOrder.get(i).getData("kb_anchor")).intValue() != anchor ||
                            ((Integer)tabOrder.get(i).getData("kb_tab")).intValue() != tab)
                        return;
                    if (((Integer)tabOrder.get(i).getData("kb_y")).intValue() > y)
                    {
                        int newY = ((Integer)tabOrder.get(i).getData("kb_y")).intValue();
                        for (int j = i + 1; j < tabOrder.size(); j++)
                        {
                            if (((Integer)tabOrder.get(j).getData("kb_anchor")).intValue() != anchor ||
                                    ((Integer)tabOrder.get(j).getData("kb_tab")).intValue() != tab ||
                                    ((Integer)tabOrder.get(j).getData("kb_y")).intValue() != newY)
                                continue;
                            if (((Integer)tabOrder.get(j).getData("kb_x")).intValue() < x)
                            {
                                continue;
                            }
                            if (((Integer)tabOrder.get(j).getData("kb_x")).intValue() == x)
                                j++;
                            
                            if (tabOrder.get(j - 1) instanceof Control)
                            {
                                if (((Control)tabOrder.get(j - 1)).isVisible() && 
                                        ((Control)tabOrder.get(j - 1)).isEnabled()) 
                                    focusWidget((Control)tabOrder.get(j - 1), shift, control);
                                return;
                            }
                            else if (checkTabItem(tabOrder.get(j - 1)))
                            {
                                focusWidget(tabOrder.get(j - 1), shift, control);
                                return;
                            }
                        }
                        // No later row entry reached x, so entry i, the first of the row, is
                        // focused.
                        if (tabOrder.get(i) instanceof Control)
                        {
                            if (((Control)tabOrder.get(i)).isVisible() && 
                                    ((Control)tabOrder.get(i)).isEnabled()) 
                                focusWidget((Control)tabOrder.get(i), shift, control);
                            return;
                        }
                        else if (checkTabItem(tabOrder.get(i)))
                        {
                            focusWidget(tabOrder.get(i), shift, control);
                            return;
                        }
                    }
                }
            }
        }
        catch (IllegalArgumentException e)
        {
        	// Only these two exception types are caught and logged; any other exception propagates
        	// after the finally block runs.
        	Activator.log(IStatus.ERROR, this.getClass().getName() + " processNavigationEvent(): error",e);
        } catch (SecurityException e)
        {
        	Activator.log(IStatus.ERROR, this.getClass().getName() + " processNavigationEvent(): error",e);
        }
        finally
        {
            // When the key was consumed, pending events are processed before focusing is cleared,
            // so events from the focus change still see the guard set.
            if (!event.doit)
            {
                while (Display.getCurrent().readAndDispatch());
            }
            focusing = false;
        }
    }

    /**
     * Accepts any widget except a tab item that is not the selected item of a visible, enabled
     * folder, covering SWT TabItem, CTabItem and the editor CTabItem class reached by reflection.
     * Any exception, such as a TabFolder with an empty selection array, yields false.
     */
    private boolean checkTabItem(Widget widget)
    {
        try
        {
            if (widget instanceof TabItem)
            {
                TabFolder tf = ((TabItem)widget).getParent();
                if (!tf.isVisible() || !tf.isEnabled() || tf.getSelection()[0] != widget)
                    return false;
            }
            if (widget instanceof CTabItem)
            {
                CTabFolder tf = ((CTabItem)widget).getParent();
                if (!tf.isVisible() || !tf.isEnabled() || tf.getSelection() != widget)
                    return false;
            }
            if (widget instanceof CTabItem)
            {
                CTabFolder tf = ((CTabItem)widget).getParent();
                if (!tf.isVisible() || !tf.isEnabled() || tf.getSelection() != widget)
                    return false;
            }
            // com.zennotec.ipp.editors.core.panel.widgets.CTabItem is accessed by reflection
            if (widget.getClass().getName().equals("com.zennotec.ipp.editors.core.panel.widgets.CTabItem"))
            {
                Control tf = (Control) widget.getClass().getMethod("getParent").invoke(widget);
                if (!tf.isVisible() || !tf.isEnabled() || tf.getClass().getMethod("getSelection").invoke(tf) != widget)
                    return false;
            }
        }
        catch (Throwable t)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Controls go to focusControl and a CoolItem focuses its hosted control. Any other Item is
     * clicked at its centre with java.awt.Robot using reflective getBounds and getParent, and
     * other widget types are ignored; getMethod throws when a method is missing, which ends in the
     * logged exception.
     */
    public static void focusWidget(Widget w, boolean shift, boolean control) // TODO - should we just send through the event and do checks here?
    {
        if (w instanceof Control)
        {
            focusControl((Control)w, shift, control);
        }
        else if (w instanceof CoolItem)
        {
            ((CoolItem)w).getControl().setFocus();
            setLastKeyboardNavigated(w);
        }
        else
        {
            try 
            {
                if (!(w instanceof Item) || w.getClass().getMethod("getBounds") == null || w.getClass().getMethod("getParent") == null)
                    return;
                Object parent = w.getClass().getMethod("getParent").invoke(w);
                if (parent instanceof Control)
                {
                    Point original = ((Control)parent).getDisplay().getCursorLocation();
                    Rectangle bounds = (Rectangle)w.getClass().getMethod("getBounds").invoke(w);
                    // The target is the centre of the item's bounds, turned from parent-relative
                    // into display coordinates. Example: bounds (20, 0, 60, 24) give the parent
                    // point (50, 12).
                    Point nw = ((Control)parent).toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
                    Robot rbt = null;
                    try
                    {
                        rbt = new Robot();
                        rbt.mouseMove(nw.x, nw.y);
                        // As with Enter, held modifiers are released around the click and pressed
                        // again afterwards.
                        if (shift)
                            rbt.keyRelease(KeyEvent.VK_SHIFT);
                        if (control)
                            rbt.keyRelease(KeyEvent.VK_CONTROL);
                        rbt.mousePress(InputEvent.BUTTON1_MASK);
                        rbt.mouseRelease(InputEvent.BUTTON1_MASK);
                        if (shift)
                            rbt.keyPress(KeyEvent.VK_SHIFT);
                        if (control)
                            rbt.keyPress(KeyEvent.VK_CONTROL);
                 }
                 catch (AWTException e1)
                 {
                	 Activator.log(IStatus.ERROR, ActionRegistry.class.getName() + " focusWidget(): error",e1);
                	 return;
                 }
                        finally
                        {
                 // Puts the pointer back, processes the events the click produced, then records
                 // the item as the keyboard position.
                 rbt.mouseMove(original.x, original.y);
                            // flush outstanding events
                            while(((Control)parent).getDisplay().readAndDispatch());
                            setLastKeyboardNavigated(w);
                        }
                }
            }
            catch (Exception e)
            {
            	Activator.log(IStatus.ERROR, ActionRegistry.class.getName() + " focusWidget(): error",e);
                return;
            }
            
        }
    }
    
    /**
     * Types matched by the first test return right after updating both lastKeyboardNavigated and
     * focusedControl, skipping the customizer step below.
     */
    public static void focusControl(Control c, boolean shift, boolean control)
    {
        // These control types, and any control marked kb_focus "force", take focus directly.
        if ((c instanceof Button) || (c instanceof Text) || (c instanceof Combo) || (c instanceof CTextField)
                || "force".equals(c.getData("kb_focus")))
        {
            c.forceFocus();
            setLastKeyboardNavigated(c);
            setFocusedComponent(c);
            return;
        }
        
        // Everything else takes SWT focus as well. focusing stays set meanwhile, so a forceFocus
        // that leads back here (the centre composite's) does not call this again.
        boolean wasFocusing = focusing;
        // The previous flag value is restored rather than false, so when called from
        // processNavigationEvent the guard stays on until that method's own finally clears it.
        focusing = true;
        try
        {
            c.forceFocus();
            setFocusedComponent(c);
        }
        finally
        {
            focusing = wasFocusing;
            // Runs even if focusing throws, and after setFocusedComponent, whose own update (to
            // the nearest kb_anchor ancestor) it overrides with the control itself.
            setLastKeyboardNavigated(c);
        }
     // if we have a focusable control, make sure that it's highlighted
        if (c.getData("kb_customizer") != null)
        {
            // flush outstanding events
            while(c.getDisplay().readAndDispatch());
            // focusedEnd receives false when Shift was held and true otherwise.
            KeyboardNavigationCustomizer customizer = (KeyboardNavigationCustomizer)c.getData("kb_customizer");
            customizer.focusedEnd(shift ? false : true);
        }
    }
    
    
    /**
     * Registers every non-label leaf under parent in on-screen reading order; the i-th control
     * gets kb_tab tab + i and kb_minor_tab i, with its display position as kb_x and kb_y. Example:
     * three fields given tab 4 get tabs 4, 5 and 6.
     */
    public static void setNavigatedComponents(Composite parent, int anchor, int tab)
    {
        Vector<Control> controls = new Vector<Control>();
        traverseComponents(parent, controls);
        for (int i = 0; i < controls.size(); i++)
        {
            Point currPt = controls.get(i).toDisplay(0, 0);
            setNavigatedComponent(controls.get(i), anchor, tab + i, i, currPt.x, currPt.y);
        }
    }
    
    /**
     * Recurses into composites, treating Combo and Table as leaves and skipping labels, and
     * insertion-sorts leaves by display position: top to bottom, then left to right. Example: with
     * A at (0, 10) and B at (50, 10) listed, C at (20, 10) lands between them.
     */
    static void traverseComponents(Composite parent, Vector<Control> controls)
    {
        for (Control current : parent.getChildren())
        {
            if (current instanceof Composite && 
                    !(current instanceof Combo) && !(current instanceof Table))
            {
                traverseComponents((Composite)current, controls);
            }
            else if (!(current instanceof Label))
            {
                Point currPt = current.toDisplay(0, 0);
                for (int i = controls.size() - 1; i >= 0; i--)
                {
                    Control tmp = controls.elementAt(i);
                    Point tmpPt = tmp.toDisplay(0, 0);
                    if (currPt.y > tmpPt.y)
                    {
                        controls.add(i + 1, current);
                        break;
                    }
                    else if (currPt.y == tmpPt.y && currPt.x >= tmpPt.x)
                    {
                        controls.add(i + 1, current);
                        break;                        
                    }
                }
                // No listed control comes before it, so it goes to the front.
                if (controls.indexOf(current) < 0)
                {
                    controls.add(0, current);
                }
            }
        }
        
    }
    
    /**
     * This form stores -1 for minor tab and both coordinates. Registering at anchor 0 and tab 0
     * first removes the entry heading tabOrder when it also sits at (0, 0), letting the new widget
     * take that place.
     */
    public static void setNavigatedComponent(Widget widget, int anchor, int tab)
    {
        if (anchor == 0 && tab == 0)
        {
            if (tabOrder.size() > 0 && 
                    ((Integer)(tabOrder.get(0)).getData("kb_tab")).intValue() == 0 && 
                    ((Integer)(tabOrder.get(0)).getData("kb_anchor")).intValue() == 0)
                tabOrder.remove(0);
        }
        setNavigatedComponent(widget, anchor, tab, -1, -1, -1);
    }
    
    /**
     * Every keyboard-navigable widget, kept in the order setNavigatedComponent inserts them; all
     * navigation searches read positions from this vector.
     */
    public static Vector<Widget> tabOrder = new Vector<Widget>();
    
    /**
     * The shared dispose listener is detached as well; tabOrder is unchanged if the widget was not
     * in it.
     */
    public static void removeNavigatedComponent(Widget widget)
    {
        tabOrder.remove(widget);
        widget.removeDisposeListener(instance);
    }
    
    /**
     * An earlier entry for the widget is removed before reinsertion, so registering again moves
     * it, and the dispose listener is removed and added again so repeated calls do not stack
     * listeners. Null or disposed widgets are ignored.
     */
    public static void setNavigatedComponent(Widget widget, int anchor, int tab, int minorTab, int x, int y)
    {
        if (widget == null || widget.isDisposed())
            return;
        
        // Values are autoboxed into the widget's data table; every comparison in this class reads
        // them back as Integer.
        widget.setData("kb_anchor", anchor);
        widget.setData("kb_tab", tab);
        widget.setData("kb_minor_tab", minorTab);
        widget.setData("kb_x", x);
        widget.setData("kb_y", y);
        widget.removeDisposeListener(instance);
        tabOrder.remove(widget);
        widget.addDisposeListener(instance);
        // Walks backward for the last entry the widget should follow: a smaller anchor; or the
        // same anchor and a smaller tab; or the same anchor and tab with a smaller minor tab, a
        // smaller y, or an equal y and x not above the new x. Example: inserting (1, 2, -1, 30, 5)
        // into [(1, 2, -1, 30, 0), (1, 3, ...)] lands right after the first.
        for (int i = tabOrder.size() - 1; i >= 0; i--)
        {
            
            Widget current = tabOrder.get(i);

            if (anchor > ((Integer)current.getData("kb_anchor")).intValue())
            {
                tabOrder.add(i + 1, widget);
                break;
            }
            else if (anchor == ((Integer)current.getData("kb_anchor")).intValue())
            {
                if (tab >= ((Integer)current.getData("kb_tab")).intValue())
                {
                    if (tab > ((Integer)current.getData("kb_tab")).intValue())
                    {
                        tabOrder.add(i + 1, widget);
                        break;
                    }
                    else if (minorTab > ((Integer)current.getData("kb_minor_tab")).intValue())
                    {
                        tabOrder.add(i + 1, widget);
                        break;
                    }
                    else if (y > ((Integer)current.getData("kb_y")).intValue())
                    {
                        tabOrder.add(i + 1, widget);
                        break;
                    }
                    else if (y == ((Integer)current.getData("kb_y")).intValue() )
                    {
                        if (x >= ((Integer)current.getData("kb_x")).intValue())
                        {
                            tabOrder.add(i + 1, widget);
                            break;
                        }
                    }
                }
            }
        }
        // Nothing should precede it, so it goes to the front.
        if (tabOrder.indexOf(widget) < 0)
            tabOrder.add(0, widget);
    }

    /**
     * Updates all classes that are listening for when the current selection
     * changes, reliant on firing an event.
     */
    public static void sendSelectionChangedEvent(Control widget)
    {
        // Single-click form; detail is not marked as a double click.
        sendSelectionChangedEvent(widget, false);
    }
    
    /**
     * Updates all classes that are listening for when the current selection
     * changes, reliant on firing an event.
     */
    public static void sendSelectionChangedEvent(Control widget, boolean doubleClicked)
    {
        // Gathers listeners registered on the widget and on every ancestor, nearest first, so a
        // listener registered on a root hears selections from any descendant.
        Control sender = widget;
        Vector<SelectionListener> listeners = new Vector<SelectionListener>();

        if(sender == null || sender.isDisposed())
            return;
        while(sender != null)
        {
            if (selectionListeners.get(sender) != null)
                listeners.addAll(selectionListeners.get(sender));
            sender = sender.getParent();
        }
        // Returns early only when no listeners are registered anywhere.
        if(selectionListeners.size() == 0)
            return;
        
        IObject data = null;
        // Widgets whose editor data is "Panel Editor" send their own data, cast to IObject, and
        // leave detail at 0, so the double-click flag is not passed on.
        if("Panel Editor".equals(widget.getData("editor")))
        {
            Event tmp = new Event();
            tmp.widget = widget;
            data = (IObject)widget.getData();
            tmp.data = data;
            SelectionEvent ev = new SelectionEvent(tmp);
            ev.widget = widget;
            ev.data = data;
            for(int i = 0; i < listeners.size(); i++)
            {
                listeners.get(i).widgetSelected(ev);
            }
        }
        else
        {
            // Otherwise the event comes from the nearest self-or-ancestor whose data is an
            // IObject, and nothing is sent when none exists.
            do
            {
                if(widget.getData() == null || !(widget.getData() instanceof IObject))
                {
                    widget = widget.getParent();
                }
                else
                    data = (IObject)widget.getData();
            }
            while(widget != null && data == null);
            if(widget == null)
                return;
            Event tmp = new Event();
            tmp.widget = widget;
            tmp.data = data;
            
            SelectionEvent ev = new SelectionEvent(tmp);
            ev.widget = widget;
            ev.data = data;
            // detail is 2 for a double click and 4 for a single click.
            ev.detail = doubleClicked ? 2 : 4;
            for(int i = 0; i < listeners.size(); i++)
            {
                listeners.get(i).widgetSelected(ev);
            }
        }
        
    }
    
    /**
     * Sets the focus to a title change text box if appropriate.
     */
    public static void focusTitleChange()
    {
        // Focuses every tabOrder widget with kb_anchor 10, casting each to Control; when several
        // match, the last one in order ends up focused.
        for (Widget current : tabOrder)
        {
            if ((Integer)current.getData("kb_anchor") == 10)
            {
                ((Control)current).forceFocus();
                setFocusedComponent((Control)current);
            }
        }
    }

    /**
     * Gets the currently selected Object from the current focus.
     * Repeatedly looks for a parent for the focusedControl until found.
     * 
     * @return the currently selected IObject, or null if there is none.
     */
    public static IObject getSelectedObject()
    {
        Control widget = focusedControl;
        if(widget == null || widget.isDisposed())
            return null;
        IObject data = null;
        do
        {
            if(widget.getData() == null || !(widget.getData() instanceof IObject))
            {
                widget = widget.getParent();
            }
            else
                data = (IObject)widget.getData();
        }
        while(widget != null && data == null);
        return data;
    }

    /**
     * Remove a control from the Action Registry and the tab order.
     * 
     * @param e
     *          The disposed event for the control.
     */
    public void widgetDisposed(DisposeEvent e)
    {
        // One handler serves both tables: a disposed widget leaves the action table and the tab
        // order, whichever of them held it.
        actionRegistry.remove(e.getSource());
        tabOrder.remove(e.widget);
    }

    /**
     * The currently focused control in the SWT interface.
     * 
     * @return the focused control.
     */
    public static Control getFocusedControl()
    {
        return focusedControl;
    }
    
    /**
     * Registers a listener that will be notified when the selection changes.
     * 
     * @param root The control to register the listener for.
     * @param listener A SelectionListener instance to be notified of any selection changes of the given control.
     * @see ActionRegistry#removeSelectionListener(SelectionListener)
     */
    public static void addSelectionListener(Control root, SelectionListener listener)
    {
        // A vector is created on first use for a root; the same listener added twice is stored
        // twice.
        if (selectionListeners.get(root) == null)
            selectionListeners.put(root, new Vector<SelectionListener>());
        selectionListeners.get(root).add(listener);
    }

    /**
     * Unregisters a listener.
     * 
     * @param listener The listener to unregister.
     * @see ActionRegistry#addSelectionListener(Control, SelectionListener)
     */
    public static void removeSelectionListener(SelectionListener listener)
    {
        if (listener == null)
            return;
        
        // Removes the listener from each root that holds it; a root whose vector holds only this
        // listener is dropped from the table.
        for (Enumeration<Control> en = selectionListeners.keys(); en.hasMoreElements(); )
        {
            Control key = en.nextElement();
            if (selectionListeners.get(key).indexOf(listener) >= 0)
            {
                Vector<SelectionListener> current = selectionListeners.get(key);
                if (current.size() == 1)
                    selectionListeners.remove(key);
                else
                    current.remove(listener);
            }
        }
    }
    
    /**
     * Tells usePasteIObject whether the stored objects were already pasted: when true each paste
     * makes fresh copies, when false the stored objects themselves are handed out and the flag is
     * then set through an undoable operation.
     */
    public static boolean used = false;
    /**
     * Paste buffer; null means nothing to paste.
     */
    static Vector<Object> pasteObject = null;

    /**
     * Add an Object to the paste object Vector. Only one Object is supported at this stage.
     * 
     * @param toPaste
     *          The thing to paste into the object paste Vector.
     * @param used
     *          The new used status of the paste object.
     */
    public static synchronized void setPasteObject(Object toPaste, boolean used)
    {
        // A null argument empties the buffer and leaves used as it was.
        if(toPaste == null)
        {
            pasteObject = null;
            return;
        }
        // only support one object at a time for the moment
        pasteObject = new Vector<Object>(1);
        // The new used value is applied only for non-null input.
        pasteObject.add(toPaste);
        ActionRegistry.used = used;
    }

    /**
     * All-or-nothing: returns every element when each is an IObject, otherwise an empty vector, so
     * mixed contents are never handed out as IObjects.
     */
    private static Vector<IObject> convertToIObjects()
    {
        Vector<IObject> result = new Vector<IObject>();
        if(pasteObject == null)
            return result;
        for(int i = 0; i < ((Vector)pasteObject).size(); i++)
            if(((Vector)pasteObject).get(i) instanceof IObject)
                result.add((IObject)((Vector)pasteObject).get(i));
            else
            {
                result.clear();
                return result;
            }
        return result;
    }

    /**
     * Gets the Objects to paste.
     * @return the paste objects, or an empty Vector if they aren't all IObjects
     */
    public static synchronized Vector<IObject> getPasteIObject()
    {
        return convertToIObjects();
    }

    /**
     * Gets the value of the paste object.
     * @return the vector of Object pasteObject (not IObject)
     */
    public static Vector<Object> getPasteObject()
    {
        // Returns the stored vector itself, which may be null.
        return pasteObject;
    }

    /**
     * Use the paste Object.
     * 
     * @param panel
     *      The IObject that wants to use the paste Object.
     * @return   
     *      The paste Object.
     */
    public static Vector<? extends Object> usePasteObject(IPanel panel)
    {
        // IObject contents go through usePasteIObject; any other contents, including an empty
        // buffer, come back as the stored vector, possibly null.
        if(convertToIObjects().size() > 0)
            return usePasteIObject(panel);
        return pasteObject;
    }

    /**
     * Same as setLastKeyboardNavigated.
     * @param w
     *         The Widget to set as the lastKeyBoardNavigated.
     */
    public static void setLastKeyBoardNavigated(Widget w)
    {
        setLastKeyboardNavigated(w);
    }

    /**
     * There has been some introduction of other objects to this method that
     * don't fit into the IObject type. Ideally these should be removed.
     * 
     * @param panel
     *          The panel to paste into.
     * @return Returns the objects to paste.
     */
    public synchronized static Vector<IObject> usePasteIObject(IPanel panel)
    {
        Vector<IObject> result;
        // This local shadows the static field and holds only the IObject view of the buffer.
        Vector<IObject> pasteObject = convertToIObjects();
        // Contents already used are duplicated: each item's create(panel) result is returned, so
        // pasting twice gives independent objects.
        if(used)
            try
            {
                result = new Vector<IObject>();
                Iterator<IObject> iter = pasteObject.iterator();
                while(iter.hasNext())
                {
                    IObject nw;
                    IObject item = iter.next();
                    nw = item.create(panel);
                    
                    // Panel copies are taken as created; no application data is carried over for
                    // them.
                    if (nw instanceof IPanel)
                    {
                        result.add(nw);
                        continue;
                    }

                    IObject prnt;
                    // Finds the panel enclosing the source item; the empty-bodied loop only
                    // advances prnt.
                    for( prnt = item.getParent(); prnt != null && !(prnt instanceof IPanel) ; prnt = prnt.getParent());
                    if (prnt != null)
                    {
                        IPanel pasteObjectPanel = (IPanel) prnt;
                        
                        // For non-panel items, data of each source-panel application whose node is
                        // named CP-INTERNET is copied with copyFromTo into every same-named
                        // application of the target panel; a null target panel contributes none.
                        List<IApplication> apps1 = pasteObjectPanel.getApplications();
                        if (apps1 != null)
                        {
                            for (IApplication app1 : apps1)
                            {
                                if(app1.getNode().getName().equals("CP-INTERNET"))
                                {
                                    List<IApplication> apps2 = panel == null ? new LinkedList<IApplication>() : panel.getApplications();
                                    if (apps2 != null)
                                    {
                                        for (IApplication app2 : apps2)
                                        {
                                            if(app2.getNode().getName().equals("CP-INTERNET"))
                                            {
                                                ActionRegistry.copyFromTo(app1, app2);                                            
                                            } 
                                        }
                                    }  
                                }
                            }
                        }                                                                             
                    }                
                    result.add(nw);
                }
            }
            catch(IPPObjectOperationException e)
            {
                // A failure in any create aborts the whole paste and returns null rather than a
                // partial list.
                Activator.log(IStatus.ERROR, ActionRegistry.class.getName() + " usePasteObject(): error copying object: " + panel, e);
                return null;
            }
        else
        {
            // First use hands out the stored objects themselves, not copies.
            result = new Vector<IObject>();
            result.addAll(pasteObject);
            // restore the group address links of pasted panels
            for (IObject item:pasteObject)
            {
                if(item instanceof IPanel)
                {
                    // Each pasted panel has its group addresses reassigned within itself.
                    restoreGroupAddresses(item, (IPanel) item);
                }
            }
            // Because the flag change is undoable, undoing this paste also sets used back to
            // false, so the next paste hands out the original objects again.
            DoManager.getInstance().execute(new SetUsedOperation(true));
        }
        return result;
    }
    
    /**
     * For each data point descriptor, every group address it reports for item is assigned to item
     * within panel.
     */
    private static void restoreFromList(IObject item, List<DataPointDescriptor> dps, IPanel panel)
    {
        for(DataPointDescriptor dp : dps)
        {
            List<GroupAddress> gas = dp.getAddresses(item);
            for(GroupAddress ga : gas)
                ga.assignTo(item, panel);
        }        
    }
    
    /**
     * Restores the item's own addresses, then recurses into its children and, for a panel, its
     * welcome screen.
     */
    private static void restoreGroupAddresses(IObject item, IPanel panel)
    {
        PropertyDescriptorGroup propertyDescriptors = item.getPropertyDescriptors(); // TODO - this should be static
        if (propertyDescriptors != null)
        {
            // When the group has no top-level data points, each editor subgroup's list is restored
            // instead and the empty list passed below does nothing.
            List<DataPointDescriptor> descriptors = propertyDescriptors.getDps();
            if (descriptors == null)
            {
                descriptors = new ArrayList<DataPointDescriptor>();
                List<PropertyDescriptorGroup> subgroups = propertyDescriptors.getEditorSubGroups();
                if (subgroups != null)
                {
                    for (int i = 0; i < subgroups.size(); i++)
                    {
                        if (subgroups.get(i).getDps() != null)
                            restoreFromList(item, subgroups.get(i).getDps(), panel);
                    }
                }
            }
            restoreFromList(item, descriptors, panel);
        }
        if (item.getChildren() != null)
        {
            for (IObject child:item.getChildren())
            {
                                    
                // A child whose parent is not this item is restored against item's enclosing
                // panel; panel then keeps that value for the remaining children.
                if (child.getParent() != item)
                {
                    panel = ObjectUtil.getParentPanel(item);
                }
                restoreGroupAddresses(child, panel);

            }
        }
        if (item instanceof IPanel)
        {
            // also restore the controls on the Welcome screen
            IPanel p = (IPanel) item;
            IObject wScreen = p.getWelcomeScreen();
            restoreGroupAddresses(wScreen, panel);
        }
        
    }
        
    /**
     * Copies data from 'src' to 'dst'.
     * 
     * @param src The tree to copy from.
     * @param dst The tree to copy to.
     */
    // TODO - move to util class
    public static void copyFromTo(IObject src, IObject dst)
    {
        // Copying a tree onto itself is skipped.
        if (dst == src)
            return;
        
        try {
            // execute is called directly with null monitor and info, and an ExecutionException is
            // ignored.
            new CopyFromOperation(src, dst, Display.getCurrent().getActiveShell()).execute(null, null);
        } catch (ExecutionException e) {}        
    }
    
    /**
     * Set the new pasteobject as another Vector.
     * @param toPaste
     *         The new Object to paste.
     * @param used
     *         The new used status; if false the change is done as an undoable operation.
     */
    public static synchronized void setPasteObject(Vector toPaste, boolean used)
    {
        // The caller's elements are copied into a new vector, so later changes to toPaste do not
        // alter the buffer.
        Vector<Object> newPasteObject = new Vector<Object>();
        newPasteObject.addAll(toPaste);
        
        // When used is true the fields change at once; otherwise the change goes through DoManager
        // so it can be undone.
        if (used)
        {
            pasteObject = newPasteObject;
            ActionRegistry.used = used;
        }
        else
        {
        DoManager.getInstance().execute(new SetPasteObjectOperation(newPasteObject, used));
    }
    }
    
    public static synchronized void clearPasteObjects()
    {
        // Clearing is undoable; undo puts back both the old contents and the old used flag.
        DoManager.getInstance().execute(new ClearPasteOperation());
    }
    
    /**
     * Captures the previous contents and flag when constructed, so it has to be built just before
     * it runs; execute and redo apply the new pair and undo restores the old.
     */
    private static class SetPasteObjectOperation extends AbstractOperation implements IDoManagerOperation
    {
        Vector<Object> newPaste = null;
        boolean newUsed = false;
        Vector<Object> oldPaste = null;
        boolean oldUsed = false;
        
        public SetPasteObjectOperation(Vector<Object> pasteObject, boolean used)
        {
            super(Messages.getString("action.paste")); //$NON-NLS-1$

            this.addContext(DoManager.getDefaultContext());

            newPaste = pasteObject;
            newUsed = used;
            oldPaste = ActionRegistry.pasteObject;
            oldUsed = ActionRegistry.used;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            ActionRegistry.used = newUsed;
            ActionRegistry.pasteObject = newPaste;
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            ActionRegistry.used = newUsed;
            ActionRegistry.pasteObject = newPaste;
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            ActionRegistry.used = oldUsed;
            ActionRegistry.pasteObject = oldPaste;
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject()
        {
            // Only registry fields change, so no changed or removed model objects are reported.
            return null;
        }

        public List<IObject> getRemovedIObjects()
        {
            return null;
        }
    }
    
    /**
     * execute and redo null the contents and leave used alone; undo restores the contents and flag
     * captured when the operation was built.
     */
    private static class ClearPasteOperation extends AbstractOperation implements IDoManagerOperation
    {
        Vector<Object> oldPaste = null;
        boolean oldUsed = false;
        
        public ClearPasteOperation()
        {
            super("Clear Paste");

            this.addContext(DoManager.getDefaultContext());
            
            // The fields are captured in the constructor, so the operation should run right after
            // it is created.
            oldPaste = pasteObject;
            oldUsed = ActionRegistry.used;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            pasteObject = null;
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            pasteObject = null;
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            used = oldUsed;
            pasteObject = oldPaste;
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject()
        {
            return null;
        }

        public List<IObject> getRemovedIObjects()
        {
            return null;
        }
    }

    /**
     * Changed the paste object's Used status.
     */
    private static class SetUsedOperation extends AbstractOperation implements IDoManagerOperation
    {
        boolean newUsed = false;
        boolean oldUsed = false;
        
        /**
         * Set the paste object's Used status.
         * @param used
         *      Set the new used status.
         */
        public SetUsedOperation(boolean used)
        {
            super("Paste changed");
            this.addContext(DoManager.getDefaultContext());
            newUsed = used;
            // The old value is read when the operation is built, so undo returns the flag to what
            // it was then.
            oldUsed = ActionRegistry.used;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            used = newUsed;
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            used = newUsed;
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            used = oldUsed;
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject()
        {
            return null;
        }

        public List<IObject> getRemovedIObjects()
        {
            return null;
        }
                    
    }
    
    /**
     * Also written by setFocusedComponent, focusControl, focusWidget and the mouse handler; null
     * makes navigation start from the event widget's nearest kb_anchor ancestor.
     */
    public static void setLastKeyboardNavigated(Widget lastKeyboardNavigated) {
        ActionRegistry.lastKeyboardNavigated = lastKeyboardNavigated;
    }

    public static Widget getLastKeyboardNavigated() {
        return lastKeyboardNavigated;
    }
}
