/*
 * Displays a panel's children as navigation containers spread over five stacked partial views
 * inside a scrolled area: a start view holding the welcome screen, then four views chained through
 * previous and next links. setData rebuilds everything from a panel, or, given a container, opens
 * its parent panel and expands and selects that container. While a panel is shown the editor
 * listens to it, inserting or disposing single containers on add and remove events and then
 * re-registering the keyboard navigation grid. The selection vector and the object-to-control map
 * are shared with the views, and select-all and print actions are registered on the scrolled
 * content.
 */
package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.actions.ISelectAllAction;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.editors.core.Editor;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.EditorView;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.PrintImageData;
import com.zennotec.ipp.objects.panels.Panel;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NavigationEditor extends Editor implements IObjectListener, MouseListener, DisposeListener  {

	/**
	 * Index 0 is the start view; indexes 1 to 4 form the previous/next chain.
	 */
	PartialView[] views  = new PartialView[5];
	
	private ScrolledContent content;
	
	public boolean loosingFocus;
	
	//used for having the selection 
	Hashtable<IObject, Object> reverse = new Hashtable<IObject, Object>();
	/**
	 * Filled and cleared in place, so the vector handed out by getCurrentSelection stays current;
	 * set to null on disposal.
	 */
	Vector<IObject> selection = new Vector<IObject>();
	IObject lastContainer = null;
	private SelectAllAction selectAllAction;
	
	public NavigationEditor(Composite parent) {
		super(parent, SWT.NONE);
		addDisposeListener(this);
		FillLayout fl = new FillLayout();
		fl.marginHeight = 0;
		fl.marginWidth = 0;
		fl.spacing = 0;
		setLayout(fl);
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		int index = 0;
		ScrolledComposite scrolled = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		content = new ScrolledContent(scrolled);
		scrolled.setContent(content);
		scrolled.getVerticalBar().setIncrement(20);
		scrolled.getHorizontalBar().setIncrement(20);
		content.setBackgroundMode(SWT.NONE);
		content.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		content.setLayout(gl);
		PartialView previous = null;
		PartialView current = null;
		// The start view is built with its start flag set and is never linked to the other views.
		current = new PartialView(content, true, this);
		views[index++] = current;
		current.setLayoutData(new GridData());
		// Resetting current makes views[1] get a null previous, so the chain begins there and
		// views[4] ends with a null next.
		current = null;
		for (int i = 0; i < 4; i++) {
			previous = current;
			current = new PartialView(content, false, this);
			views[index++] = current;
			current.setLayoutData(new GridData());
			current.setPrevious(previous);
			if (previous != null) {
				previous.setNext(current);
			}
		}
		content.addMouseListener(this);
		addMouseListener(this);
		// The minimum size lets the scroll bars appear once the content outgrows the viewport;
		// ScrolledContent.layout keeps it up to date.
		scrolled.setMinSize(content.computeSize(SWT.DEFAULT,  SWT.DEFAULT));
		selectAllAction = new SelectAllAction();
		selectAllAction.setEnabled(true);
		ActionRegistry.registerAction(content, selectAllAction, ISelectAllAction.class);
		ActionRegistry.registerAction(content,new PrintActionImpl(), IPrintAction.class);
	}
	
	public String getID() {
		return "navigation.editor";
	}

	/**
	 * Its layout ignores the changed flag, always lays out fully and then resets the scrolled
	 * minimum size, so the scroll range follows the views as they grow or shrink.
	 */
	class ScrolledContent extends Composite {
		public ScrolledContent(Composite parent) {
			super(parent, SWT.NONE);
		}
		public void layout(boolean changed) {
			super.layout(true);
			((ScrolledComposite)getParent()).setMinSize((computeSize(SWT.DEFAULT, SWT.DEFAULT)));
		}
	}
	
	public void layoutScrolled() {
		content.layout(true);
	}

	
	public boolean supportsScratchArea() {
		return true;
	}
	
	/**
	 * Data that is neither a panel nor a container is ignored and the editor keeps its current
	 * content.
	 */
	public void setData(Object data) {
		if (!(data instanceof IPanel)) {
			if (data instanceof IContainer) {
				// The recursive call rebuilds from the parent when that parent is a panel; the
				// rebuild collapses every flyout, so the toggle below opens the view that holds
				// the container.
				setData(((IContainer) data).getParent());
				EditorView.pathArea.setPath(((IContainer) data).getParent());
				for (int i = 1; i < views.length; i++) {
					for (Control child : views[i].getChildren()) {
						if (child.getData() == data) {
							views[i].flyout.toggleExpanded();
							Vector v = new Vector();
							v.add(data);
							setSelection(v);
							return;
						}
					}
				}
			}
			return;
		}
		super.setData((IPanel)data);
		try {
			// Layout and redraw are suspended during the rebuild and restored in the finally, even
			// if inserting children throws.
			setLayoutDeferred(true);
			setRedraw(false);
			for (int i = 0; i < views.length; i++) {
				Control[] children = views[i].getChildren();
				for (int j = 0; j < children.length; j++) {
					if (children[j] instanceof NavigationContainer) {
						children[j].dispose();
					}
				}
				// A filled count of 0 is what NavigationFlyout treats as an empty view.
				views[i].filled = 0;
				if (views[i].flyout.expanded) {
					views[i].flyout.toggleExpanded();
				}
			}
			IPanel panel = (IPanel) data;
			Vector<IObject> children = panel.getChildren();
			for (int i = 0; i < children.size(); i++) {
				// Every panel child is inserted through the last view, while the welcome screen
				// goes into the start view.
				views[4].insertExternal(children.get(i), null, false);
			}
			views[0].insertExternal(panel.getWelcomeScreen(), null, false);
			// This listener is removed in clear(), or when the editor is disposed.
			panel.addIObjectChangeListener(this);
			for (int i = 0; i < views.length; i++) {
				// Only the start view is updated with the flag set to true.
				views[i].updateActions(i == 0);
			}

			views[4].forceFocus();
			ActionRegistry.setFocusedComponent(views[4]);
			Control[] children2 = views[0].getChildren();
			updateNavigationComponents();
			// The last navigation container of the start view becomes the last keyboard-navigated
			// component, and the selection is emptied.
			for (int j = 0; j < children2.length; j++) {
				if (children2[j] instanceof NavigationContainer) {
					ActionRegistry.setLastKeyBoardNavigated(((NavigationContainer) children2[j]).base);
					selection.clear();
				}
			}
		} finally {
			setLayoutDeferred(false);
			setRedraw(true);
		}
		
	}
	
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		forceFocus();
	}

	/**
	 * A disposed editor unhooks itself from the element that fired; while dropping in the editor
	 * only the navigation grid is refreshed and no container is added or removed.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		if (isDisposed()) {
			evt.getElement().removeIObjectChangeListener(this);
			return;
		} else {
			if (EditorArea.droppingInEditor) {
				updateNavigationComponents();
				return;
			}
		}
		try {
			setRedraw(false);
			setLayoutDeferred(true);
			// The new index counts navigation containers over views 1 to 4 in order. Example:
			// three containers in view 1 and two in view 2 with index 4 reach the second container
			// of view 2, and the new one is created at that child position j.
			int addedAt = evt.getNewIndex();
			// Holds the view of the last container counted, or 1 if none was found, for additions
			// beyond the last container.
			int lastView = 1;
			if (evt.getType() == IObjectEvent.Type.IOBJECT_ADD) {
				int index = 0;
				for (int i = 1; i < views.length; i++) {
					Control[] children = views[i].getChildren();
					for (int j = 0; j < children.length; j++) {
						if (children[j] instanceof NavigationContainer) {
							if (index == addedAt) {
								views[i].createNavigationContainer(views[i].getChildren(), evt.getElement(), j, 2);
								views[i].recalculateFreeSpace();
								layout(true, true);
								// Returning here still runs the finally, so redraw and the
								// navigation grid are restored.
								return;
							} 
							if (children[j] instanceof NavigationContainer) {
								lastView = i;
								index++;
							}
						}							
					}
				}
				// An index past every existing container creates it at the last child position of
				// that view; views[4] is recalculated as well.
				views[lastView].createNavigationContainer(views[lastView].getChildren(), evt.getElement(), views[lastView].getChildren().length -1, 2);
				views[lastView].recalculateFreeSpace();
				views[4].recalculateFreeSpace();
				layout(true, true);
				return;
			}
			if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				for (int i = 1; i < views.length; i++) {
					Control[] children = views[i].getChildren();
					for (int j = 0; j < children.length; j++) {
						// Every container bound to the removed element is disposed, and a
						// selection change is sent for each one. The focus leaves the container
						// first, else GTK hands it to a link of the container being disposed.
						if (children[j] instanceof NavigationContainer && children[j].getData() == evt.getElement()) {
							if (content != null)
								content.forceFocus();
							children[j].dispose();
							// Space is recalculated with the deletion variant right after each
							// container is disposed.
							views[i].recalculateFreeSpaceDelete();
							if (content != null)
								ActionRegistry.sendSelectionChangedEvent(content);
						}
					}
				}
			}
			layout(true, true);
		} finally {
			setRedraw(true);
			setLayoutDeferred(false);
			// Runs after every branch, including the early returns, so keyboard navigation always
			// matches the containers now present.
			updateNavigationComponents();
		}
	}


	public void mouseDoubleClick(MouseEvent e) {
		// The panels editor is opened on the parent of the shown panel.
		EditorArea.setActiveEditor("panels.editor", ((IObject)getData()).getParent());
	}

	public void mouseDown(MouseEvent e) {
		selection.clear();
		// Turning redraw off and on again forces a repaint of the now empty selection.
		setRedraw(false);
		setRedraw(true);
	}

	public void mouseUp(MouseEvent e) {
	}

	public void clear() {
		try {
			((IObject)getData()).removeIObjectChangeListener(this);
			setLayoutDeferred(true);
			setRedraw(false);
			for (int i = 0; i < views.length; i++) {
				Control[] children = views[i].getChildren();
				for (int j = 0; j < children.length; j++) {
					if (children[j] instanceof NavigationContainer) {
						children[j].dispose();
					}
				}
				views[i].filled = 0;
				selection.clear();							
			}
		} finally {
			setLayoutDeferred(false);
			setRedraw(true);
			// The object-to-control map is emptied even if disposing a container throws.
			reverse.clear();
		}
	}

	public void widgetDisposed(DisposeEvent e) {
		if (getData() instanceof IObject) {
			((IObject) getData()).removeIObjectChangeListener(this);
		}
		// Nulling these means no method that walks the views or the selection may run after
		// disposal.
		views = null;
		selection = null;
		lastContainer = null;
	}

	/**
	 * k counts containers across all views in order. Each container base is registered with
	 * position 7k, and each link that carries data with 7k+7-y where y starts at 1; for k=1 the
	 * base gets 7 and its links 13, 12 and so on. Links without data are removed from navigation.
	 */
	public void updateNavigationComponents() {
		int k = 0;
		for (PartialView view : views) {
			for (Control control : view.getChildren()) {
				if (control instanceof NavigationContainer) {
					ActionRegistry.setNavigatedComponent(((NavigationContainer) control).base, 5, 1, 7*k, 0, k);
					int y = 1;
					Control[] children = ((NavigationContainer) control).getChildren();
					for (Control child  : children) {
						if (child instanceof NavigationContainerLink) {
							if (child.getData() != null) {
								ActionRegistry.setNavigatedComponent(child, 5, 1, 7*k+7 - y, 7 - y, k);
								y++;
							} else {
								ActionRegistry.removeNavigatedComponent(child);
							}
						}
					}
					k++;
				}
			}
		}
	}
	
	/**
	 * The live vector is returned, so later selection changes show through it.
	 */
	public Vector<IObject> getCurrentSelection() {
		return selection;
		
	}
	/**
	 * Static and true only while the two captures below are taken.
	 */
	static boolean printing = false;
	class PrintActionImpl implements IPrintAction {
		/**
		 * Prints content whatever control is passed, using two captures through Control.print.
		 */
		public void print(Control c) {
			c = content;
			Point size = content.getSize();
			GC gc = null;
			// A 24-bit direct palette with white as the transparent pixel makes white areas of
			// this first capture transparent when it is drawn later.
			ImageData id = new ImageData(size.x, size.y, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
			id.transparentPixel = 0XFFFFFF;
			Image printImage  = new Image(getDisplay(), id);
			gc = new GC(printImage);
			
			printing = true;
			// The first capture is taken with every flyout hidden; the second with them shown
			// again.
			for (PartialView pv : views) {
				pv.flyout.setVisible(false);
			}
			c.print(gc);
			gc.dispose();

			Image printImage2  = new Image(getDisplay(), size.x, size.y);
			gc = new GC(printImage2);
			
			printing = true;
			for (PartialView pv : views) {
				pv.flyout.setVisible(true);
			}

        	while (c.getDisplay().readAndDispatch());			
			// Pending display events are processed before and after the capture so the re-shown
			// flyouts are laid out and painted.
			c.print(gc);
        	while (c.getDisplay().readAndDispatch());
        	printing = false;
        	// The flyout-free capture is drawn over the second; only where it is white do the
        	// flyouts of the second capture show through.
        	gc.drawImage(printImage, 0, 0);
			gc.dispose();
			printImage.dispose();
			IPPPrintDocument printDoc = new IPPPrintDocument(c.getShell(), false);
			String sPanel = Messages.getString("print.view.panel"); //$NON-NLS-1$
			printDoc.addSnapshot(new PrintImageData(sPanel + ": " + ((IObject)getData()).getName(), null, printImage2)); //$NON-NLS-1$
			printDoc.print();
		}
	}

	public void selectAll() {
		selection.clear();
		// Only Panel data fills the selection; any other data leaves it empty.
		if (getData() instanceof Panel) {
			selection.addAll(((Panel)getData()).getChildren());
		}
		setRedraw(false);
		setRedraw(true);
	}
	public class SelectAllAction extends Action implements ISelectAllAction {
		public void selectAll(Control c) {
			NavigationEditor.this.selectAll();
		}
		public void run() {
			selectAll(null);
		}
	};
	
	public void setSelection(Vector<IObject> selection) {
		this.selection.clear();
		this.selection.addAll(selection);
		setRedraw(false);
		setRedraw(true);
		// An empty selection reports the editor itself; otherwise the control mapped to the last
		// selected object, falling back to the editor when unmapped.
		Control c = (Control) (selection.isEmpty() ? this :  reverse.get(selection.lastElement()) == null?this: reverse.get(selection.lastElement()));
		ActionRegistry.sendSelectionChangedEvent(c);
		if (c instanceof NavigationContainerBase) {
			((NavigationContainerBase)c).updateActions();
		} else {
			if (c instanceof NavigationContainerLink) {
				((NavigationContainerLink)c).updateActions();
			}
		}
	}
}
