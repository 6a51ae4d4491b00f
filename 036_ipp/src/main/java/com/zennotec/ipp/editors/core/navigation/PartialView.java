package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * One row of the navigation editor: the start view with the welcome screen, or one of the four
 * pages, with the flyout strip first and then one NavigationContainer per panel child. The pages
 * are chained: containers that do not fit into a page's width move on to the next page, and room
 * freed in a page is filled from the next one. Screens and applications dropped between the
 * containers are added to the panel at that place.
 */
public class PartialView extends Composite implements DisposeListener {

	/** Width of the containers a page holds before the rest move on to the next page. */
	static final int PAGE_WIDTH = 900;

	/** True for the start view, which holds the welcome screen only. */
	boolean start;

	/** Number of containers in the view. */
	int filled = 0;

	NavigationFlyout flyout;

	/** The last child, taking no room: new containers for the end of the view go in front of it. */
	private final Label end;

	PartialView next;

	PartialView previous;

	NavigationEditor editor;

	/** The container being dragged out of this view, if any. */
	Control draggingFrom = null;

	private final GridLayout layout;

	public PartialView(Composite parent, boolean start, NavigationEditor editor) {
		super(parent, SWT.NONE);
		this.start = start;
		this.editor = editor;
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 8;
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 0;
		setLayout(layout);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

		flyout = new NavigationFlyout(this);
		flyout.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, true));
		end = new Label(this, SWT.NONE);
		GridData endData = new GridData();
		endData.exclude = true;
		end.setLayoutData(endData);

		if (!start) {
			DropTarget target = new DropTarget(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
			target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
			target.addDropListener(new DropTargetAdapter() {
				public void dragEnter(DropTargetEvent event) {
					if (!accepts(ObjectsRegistry.getCurrentDragSource())) {
						event.detail = DND.DROP_NONE;
					}
				}

				public void dragOver(DropTargetEvent event) {
					dragEnter(event);
				}

				public void drop(DropTargetEvent event) {
					try {
						EditorArea.droppingInEditor = true;
						PartialView.this.drop(event);
					} finally {
						EditorArea.droppingInEditor = false;
					}
				}
			});
		}
	}

	public void setNext(PartialView next) {
		this.next = next;
		flyout.updateData();
	}

	public void setPrevious(PartialView previous) {
		this.previous = previous;
		flyout.updateData();
	}

	/**
	 * The containers of the view, in order.
	 */
	List<NavigationContainer> getContainers() {
		List<NavigationContainer> result = new ArrayList<NavigationContainer>();
		for (Control c : getChildren()) {
			if (c instanceof NavigationContainer && !c.isDisposed()) {
				result.add((NavigationContainer) c);
			}
		}
		return result;
	}

	/**
	 * Shows obj in a new container after the last container of the pages (or in the start view),
	 * then lets the pages share out the containers again.
	 *
	 * @param obj the object to show
	 * @param before the control the container goes in front of, null for the end
	 * @param select true to select the new container
	 */
	public NavigationContainer insertExternal(IObject obj, Control before, boolean select) {
		PartialView view = this;
		if (!start && before == null) {
			// new containers go at the end of the chain, into the last page that holds any
			view = first();
			while (view.next != null && view.next.filled > 0) {
				view = view.next;
			}
		}
		Control[] children = view.getChildren();
		int index = children.length - 1;
		if (before != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] == before) {
					index = i;
				}
			}
		}
		NavigationContainer container = view.createNavigationContainer(children, obj, index, 2);
		view.recalculateFreeSpace();
		if (select) {
			java.util.Vector<IObject> selection = new java.util.Vector<IObject>();
			selection.add(obj);
			editor.setSelection(selection);
			ActionRegistry.setFocusedComponent(container.base);
		}
		return container;
	}

	private PartialView first() {
		PartialView view = this;
		while (view.previous != null) {
			view = view.previous;
		}
		return view;
	}

	/**
	 * Creates the container of obj in front of children[index] (at the end when index is past the
	 * children).
	 *
	 * @param children the children of this view
	 * @param obj the object the container shows
	 * @param index position among the children
	 * @param columns number of columns a container takes in the layout
	 */
	public NavigationContainer createNavigationContainer(Control[] children, IObject obj, int index, int columns) {
		NavigationContainer container = new NavigationContainer(this, obj);
		GridData gd = new GridData(SWT.BEGINNING, SWT.END, false, false);
		container.setLayoutData(gd);
		container.setExpanded(flyout.expanded);
		if (index >= 0 && index < children.length && children[index] != flyout && !children[index].isDisposed()) {
			container.moveAbove(children[index]);
		}
		updateColumns();
		return container;
	}

	/**
	 * Counts the containers and gives the layout one column each (plus the flyout).
	 */
	private void updateColumns() {
		filled = getContainers().size();
		layout.numColumns = filled + 1;
		flyout.updateData();
	}

	private int containersWidth(List<NavigationContainer> containers) {
		int width = 0;
		for (NavigationContainer c : containers) {
			width += c.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + layout.horizontalSpacing;
		}
		return width;
	}

	/**
	 * Moves the containers that do not fit into the page width to the front of the next page.
	 */
	public void recalculateFreeSpace() {
		updateColumns();
		if (start || next == null) {
			layout(true, true);
			return;
		}
		List<NavigationContainer> containers = getContainers();
		boolean moved = false;
		while (containers.size() > 1 && containersWidth(containers) > PAGE_WIDTH) {
			NavigationContainer last = containers.remove(containers.size() - 1);
			next.take(last, true);
			moved = true;
		}
		updateColumns();
		layout(true, true);
		if (moved) {
			next.recalculateFreeSpace();
		}
	}

	/**
	 * Fills room freed in this page with containers from the front of the next pages.
	 */
	public void recalculateFreeSpaceDelete() {
		updateColumns();
		if (start || next == null) {
			layout(true, true);
			return;
		}
		List<NavigationContainer> containers = getContainers();
		while (true) {
			List<NavigationContainer> nextContainers = next.getContainers();
			if (nextContainers.isEmpty()) {
				break;
			}
			NavigationContainer candidate = nextContainers.get(0);
			int width = containersWidth(containers) + candidate.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			if (!containers.isEmpty() && width > PAGE_WIDTH) {
				break;
			}
			take(candidate, false);
			containers.add(candidate);
			next.updateColumns();
		}
		updateColumns();
		layout(true, true);
		next.recalculateFreeSpaceDelete();
	}

	/**
	 * Moves a container of a neighbour page into this page, at the front or at the end.
	 */
	private void take(NavigationContainer container, boolean atFront) {
		PartialView from = (PartialView) container.getParent();
		from.take(container, this);
		if (atFront) {
			container.moveBelow(flyout);
		} else {
			container.moveAbove(end);
		}
		from.updateColumns();
		updateColumns();
	}

	/**
	 * Hands one of this view's containers over to another view.
	 */
	private void take(NavigationContainer container, PartialView to) {
		container.removeDisposeListener(this);
		container.setParent(to);
		container.addDisposeListener(to);
		container.setExpanded(to.flyout.expanded);
	}

	private NavigationContainer findContainer(IObject obj) {
		for (PartialView view = first(); view != null; view = view.next) {
			for (NavigationContainer c : view.getContainers()) {
				if (c.getData() == obj) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Updates the flyout and the actions of the containers.
	 *
	 * @param startView true for the start view
	 */
	public void updateActions(boolean startView) {
		flyout.updateData();
		for (NavigationContainer c : getContainers()) {
			if (c.base != null && !c.base.isDisposed()) {
				c.base.updateActions();
			}
		}
	}

	/**
	 * Only screens, containers and applications are placed into the pages.
	 */
	private boolean accepts(Object source) {
		if (start || !(source instanceof IObject) || !(editor.getData() instanceof IPanel)) {
			return false;
		}
		IObject.Type type = ((IObject) source).getType();
		return type == IObject.Type.CONTAINER || type == IObject.Type.SCREEN || type == IObject.Type.APPLICATION;
	}

	/**
	 * Places the dragged object at the drop point: a child of this panel is moved there, one from
	 * the pasteboard is added to the panel there as it is, one from the library as a new copy.
	 */
	public void drop(DropTargetEvent event) {
		Object dragged = ObjectsRegistry.getCurrentDragSource();
		if (!accepts(dragged)) {
			event.detail = DND.DROP_NONE;
			return;
		}
		IObject source = (IObject) dragged;
		IPanel panel = (IPanel) editor.getData();

		// the container the drop goes in front of, and the panel index of that place
		Point p = toControl(event.x, event.y);
		List<NavigationContainer> containers = getContainers();
		NavigationContainer before = null;
		for (NavigationContainer c : containers) {
			if (c.getData() != source && p.x < c.getBounds().x + c.getBounds().width / 2) {
				before = c;
				break;
			}
		}
		int index = 0;
		for (PartialView view = first(); view != this; view = view.next) {
			for (NavigationContainer c : view.getContainers()) {
				if (c.getData() != source) {
					index++;
				}
			}
		}
		for (NavigationContainer c : containers) {
			if (c == before) {
				break;
			}
			if (c.getData() != source) {
				index++;
			}
		}

		DoManager.getInstance().startBackwardBatch();
		try {
			boolean fromLibrary = ObjectsRegistry.getCurrentDragComponent() == ObjectsRegistry.DRAG_COMPONENT_LIBRARY;
			boolean move = !fromLibrary && source.getParent() == panel;
			IObject placed = source;
			if (move) {
				panel.remove(source, false);
			} else if (fromLibrary || source.getParent() != null || event.detail != DND.DROP_MOVE) {
				placed = source.create(panel);
				IGenericContainer parent = placed.getParent();
				if (parent != null) {
					parent.remove(placed, false);
				}
			}
			panel.add(placed, Math.min(index, panel.getChildren().size()));

			NavigationContainer moved = move ? findContainer(source) : null;
			if (moved != null) {
				PartialView from = (PartialView) moved.getParent();
				if (from != this) {
					from.take(moved, this);
				}
				if (before != null) {
					moved.moveAbove(before);
				} else {
					moved.moveAbove(end);
				}
				from.updateColumns();
				updateColumns();
				recalculateFreeSpace();
			} else {
				insertExternal(placed, before, true);
			}
			for (PartialView view = first(); view != null; view = view.next) {
				view.recalculateFreeSpaceDelete();
			}
			editor.updateNavigationComponents();
			editor.layoutScrolled();
			DoManager.getInstance().stopBackwardBatch();
		} catch (Throwable t) {
			LogUtil.logError(getClass(), "drop() " + event, t); //$NON-NLS-1$
			DoManager.getInstance().cancelBackwardBatch();
		}
	}

	/**
	 * A container of the view was disposed: the view counts its containers again.
	 */
	public void widgetDisposed(DisposeEvent e) {
		if (!isDisposed()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!isDisposed()) {
						updateColumns();
					}
				}
			});
		}
	}
}
