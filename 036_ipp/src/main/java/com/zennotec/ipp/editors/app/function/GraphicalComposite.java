/*
 * Hosts one GEF graphical viewer tied to an edit domain and keeps the editing actions in an action
 * registry. createGraphicalViewer builds the viewer in a fixed order: it adds the viewer to the
 * domain, configures its control, hooks its selection to the actions, then lets the subclass fill
 * it. init(), once the viewer is ready, listens to the command stack and creates the actions a
 * single time. Actions listed in stackActions refresh on each command stack change, those in
 * selectionActions on each selection change, and dispose unhooks both.
 */
package com.zennotec.ipp.editors.app.function;

import com.zennotec.ipp.editors.app.function.actions.CompositePartAction;
import com.zennotec.ipp.editors.app.function.actions.CopyAction;
import com.zennotec.ipp.editors.app.function.actions.CutAction;
import com.zennotec.ipp.editors.app.function.actions.DeleteAction;
import com.zennotec.ipp.editors.app.function.actions.InsertNoteAction;
import com.zennotec.ipp.editors.app.function.actions.PasteAction;
import com.zennotec.ipp.editors.app.function.actions.RedoAction;
import com.zennotec.ipp.editors.app.function.actions.SelectAllAction;
import com.zennotec.ipp.editors.app.function.actions.SelectionAction;
import com.zennotec.ipp.editors.app.function.actions.UndoAction;
import com.zennotec.ipp.impl.editors.app.function.actions.SetLabelAction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite part holding one GEF graphical viewer on an edit domain, with the editing actions
 * (undo, redo, select all, delete, copy, cut, paste, insert note, set text) in an action registry.
 * Stack actions follow the command stack, selection actions the viewer's selection.
 */
public abstract class GraphicalComposite extends CompositePart implements CommandStackListener {

	private EditDomain editDomain;

	private GraphicalViewer graphicalViewer;

	private ActionRegistry actionRegistry;

	/**
	 * Ids of the actions refreshed on each selection change; filled by registerSelectionAction, so
	 * empty until createActions runs.
	 */
	private List<String> selectionActions = new ArrayList<String>();

	/**
	 * Ids of the actions refreshed on each command stack change; filled by registerStackAction.
	 */
	private List<String> stackActions = new ArrayList<String>();

	private ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateActions(selectionActions);
		}
	};

	public void createPartControl(Composite parent) {
		createGraphicalViewer(parent);
	}

	/**
	 * Builds a new viewer in the parent (replacing the previous one in the edit domain), configures
	 * it, hooks it to the actions and fills it.
	 */
	public void createGraphicalViewer(Composite parent) {
		// Takes the old viewer out of the domain so a rebuild does not leave the replaced viewer
		// registered there.
		if (graphicalViewer != null && editDomain != null) {
			editDomain.removeViewer(graphicalViewer);
		}
		GraphicalViewer viewer = new ScrollingGraphicalViewer();
		viewer.createControl(parent);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
	}

	protected void setGraphicalViewer(GraphicalViewer viewer) {
		// The viewer joins the domain only if setEditDomain ran first; otherwise it is only
		// stored.
		if (editDomain != null) {
			editDomain.addViewer(viewer);
		}
		graphicalViewer = viewer;
	}

	public GraphicalViewer getGraphicalViewer() {
		return graphicalViewer;
	}

	protected void configureGraphicalViewer() {
		graphicalViewer.getControl().setBackground(ColorConstants.listBackground);
	}

	/**
	 * Hooks the command stack and the actions; called once the viewer has its factory and root.
	 */
	protected void init() {
		CommandStack stack = getCommandStack();
		if (stack != null) {
			// Removing before adding keeps a single registration when init runs more than once.
			stack.removeCommandStackListener(this);
			stack.addCommandStackListener(this);
		}
		// Actions are created only while the registry is null: on the first init, or again after
		// dispose has cleared it.
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
			createActions();
		}
	}

	protected void hookGraphicalViewer() {
		// On a first build no ids are listed yet and the registry is null, so only the selection
		// listener is added and both updates return at once.
		for (String id : selectionActions) {
			IAction action = getActionRegistry().getAction(id);
			if (action instanceof SelectionAction) {
				((SelectionAction) action).setSelectionProvider(graphicalViewer);
			}
		}
		graphicalViewer.addSelectionChangedListener(selectionListener);
		updateActions(stackActions);
		updateActions(selectionActions);
	}

	/**
	 * Sets the viewer's contents and anything else that needs the configured viewer.
	 */
	protected abstract void initializeGraphicalViewer();

	protected void createActions() {
		ActionRegistry registry = getActionRegistry();

		registerStackAction(registry, new UndoAction(this));
		registerStackAction(registry, new RedoAction(this));
		// Select all is in neither list, so stack and selection changes never refresh it.
		registry.registerAction(new SelectAllAction(this));
		registerSelectionAction(registry, new DeleteAction(this));
		registerSelectionAction(registry, new CopyAction(this));
		registerSelectionAction(registry, new CutAction(this));
		registerSelectionAction(registry, new PasteAction(this));
		registerSelectionAction(registry, new InsertNoteAction(this));
		registerSelectionAction(registry, new SetLabelAction(this));
	}

	private void registerStackAction(ActionRegistry registry, IAction action) {
		registry.registerAction(action);
		stackActions.add(action.getId());
	}

	private void registerSelectionAction(ActionRegistry registry, IAction action) {
		registry.registerAction(action);
		selectionActions.add(action.getId());
	}

	protected ActionRegistry getActionRegistry() {
		// Created on demand but empty; only createActions, run from init, fills it.
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	protected void updateActions(List<String> actionIds) {
		// There is no registry before init or after dispose, so there is nothing to refresh.
		// Actions that are not CompositePartActions keep their current enablement.
		if (actionRegistry == null) {
			return;
		}
		for (String id : actionIds) {
			IAction action = actionRegistry.getAction(id);
			if (action instanceof CompositePartAction) {
				((CompositePartAction) action).update();
			}
		}
	}

	public void commandStackChanged(EventObject event) {
		updateActions(stackActions);
	}

	protected void setEditDomain(EditDomain ed) {
		editDomain = ed;
	}

	protected EditDomain getEditDomain() {
		return editDomain;
	}

	protected CommandStack getCommandStack() {
		// Null when no edit domain is set; init and dispose check for this.
		return editDomain == null ? null : editDomain.getCommandStack();
	}

	public Object getAdapter(Class type) {
		// CompositePartAction.getCommandStack reaches the stack through this method; other types
		// fall through to the base, which returns null.
		if (type == CommandStack.class) {
			return getCommandStack();
		}
		if (type == GraphicalViewer.class) {
			return getGraphicalViewer();
		}
		if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		return super.getAdapter(type);
	}

	/**
	 * Unhooks the command stack and disposes the actions; the viewer stays reachable.
	 */
	public void dispose() {
		// Each CompositePartAction is disposed before the registry itself. Clearing the field
		// makes later updateActions calls return at once, and super.dispose then drops the
		// property listeners.
		CommandStack stack = getCommandStack();
		if (stack != null) {
			stack.removeCommandStackListener(this);
		}
		if (graphicalViewer != null) {
			graphicalViewer.removeSelectionChangedListener(selectionListener);
		}
		if (actionRegistry != null) {
			Iterator<?> actions = actionRegistry.getActions();
			while (actions.hasNext()) {
				Object action = actions.next();
				if (action instanceof CompositePartAction) {
					((CompositePartAction) action).dispose();
				}
			}
			actionRegistry.dispose();
			actionRegistry = null;
		}
		super.dispose();
	}
}
