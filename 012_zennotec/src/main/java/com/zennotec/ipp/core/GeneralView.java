/*
 * Builds a view part whose area is split into a library pane on the left, a center area with an
 * editors pane above a parameters strip, and a help pane on the right, with two draggable sashes
 * between them, all placed by FormLayout attachments. createPartControl builds the widgets and
 * then fills the four panes from the views extension point, choosing each by element name. Drags
 * on either sash reach handleEvent, which clamps the new x, writes it into the shared FormData and
 * lays out again. controlResized moves the help sash when the view is resized. The help sash is
 * toggled once after creation and again on the first setFocus, and help redraw stays off until
 * setFocus runs.
 */
package com.zennotec.ipp.core;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.CustomSash;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;

public class GeneralView extends ViewPart implements Listener, ControlListener {
	
	public static final String ID = "com.zennotec.ipp.core.generalView";

	public static final int LIBRARY_WIDTH = 210;
	public static final int WORKSPACE_WIDTH = 789;
	public static final int WORKSPACE_HEIGHT = 610;

	private Composite mainComposite;
	private Composite libraryComposite;
	private Composite centerComposite;
	private Composite parametersComposite;
	private Composite helpComposite;

	public CustomSash libSash;
	public CustomSash helpSash;

	/**
	 * Kept as fields so that handleEvent and controlResized can replace the left attachment and
	 * call layout to move a sash. Each is set on its sash once, during init.
	 */
	final FormData libSashData = new FormData();
	final FormData helpSashData = new FormData();

	/**
	 * hFlag is true only while handleEvent handles a help-sash drag, and controlResized does
	 * nothing while it is set.
	 */
	private boolean hFlag = false;
	private boolean pFlag = false;
	/**
	 * Makes setFocus toggle the help sash on its first call only.
	 */
	private boolean focusToggled = false;

	IView helpView;
	IView libraryView;
	IView parametersView;
	IView editorsView;

	/**
	 * Static, so getEditorsComposite returns the composite of the last instance whose
	 * createPartControl ran, and null before any has run.
	 */
	private static Composite editorsComposite;


	@Override
	public void createPartControl(Composite parent) {
		mainComposite = parent;
		initMainComposite();
		// toggle the help sash once the part has been created
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				// The first setFocus call also toggles this sash, so once both have run the sash
				// has been toggled twice.
				helpSash.toggleAttached();
			}
		});
	}


	private void initMainComposite() {
		// Create the layout
		FormLayout form = new FormLayout();
		mainComposite.setLayout(form);

		// Lets controlResized keep the help sash in place when the view changes size.
		mainComposite.addControlListener(this);

		// Create main composites
		libSash = new CustomSash(mainComposite, SWT.VERTICAL);
		// Drags on this sash are delivered to handleEvent.
		libSash.addSelectionListener(this);

		libraryComposite = new Composite(mainComposite, SWT.LEFT);
		libSash.setAttachedControl(libraryComposite);

		// Setup the formdata for libraryComposite
		FormData libraryData = new FormData();
		libraryData.left = new FormAttachment(0, 0);
		// The library's right edge follows the sash, so changing libSashData.left widens or
		// narrows the library pane.
		libraryData.right = new FormAttachment(libSash, 0);
		libraryData.top = new FormAttachment(0, 0);
		libraryData.bottom = new FormAttachment(100, 0);
		libraryComposite.setLayoutData(libraryData);

		// Setup the formdata for the first sash
		libSashData.left = new FormAttachment(0, 208);
		libSashData.top = new FormAttachment(0, 0);
		libSashData.bottom = new FormAttachment(100, 0);
		libSashData.width = 6;
		libSash.setLayoutData(libSashData);

		libSash.setCloseBtnImage(true);

		// Create central composite
		centerComposite = new Composite(mainComposite, SWT.NONE) {
			@Override
			public boolean setFocus() {
				return false;
			}
			@Override
			public boolean forceFocus() {
				if (!ActionRegistry.focusing && ActionRegistry.getLastKeyboardNavigated() == null) {
					ActionRegistry.focusWidget(ActionRegistry.tabOrder.elementAt(0), false, false);
					return false;
				}
				return false;
			}
			@Override
			public boolean traverse(int traversal) {
				return super.traverse(traversal);
			}
		};
		
		// Second sash on the right
		helpSash = new CustomSash(mainComposite, SWT.VERTICAL);
		helpSash.addSelectionListener(this);
		helpSash.setCloseBtnImage(true);

		// Set formdata for center composite
		FormData centerData = new FormData();
		// The center fills the space between the two sashes, so moving either sash resizes it.
		centerData.left = new FormAttachment(libSash, 0);
		centerData.right = new FormAttachment(helpSash, 0);
		centerData.top = new FormAttachment(0, 0);
		centerData.bottom = new FormAttachment(100, 0);
		centerComposite.setLayoutData(centerData);

		// This must run after helpSash exists, because it sets the sash's layout data. It must
		// also run before the tab lists below, because it creates helpComposite and
		// editorsComposite.
		initCenterComposite();

		// Set the tab order
		Composite current = mainComposite;
		Composite parent = current.getParent();
		// Clears the tab list of every ancestor up to the shell, so Tab traversal stays inside
		// this view's own composites.
		while (parent != null) {
			parent.setTabList(new Control[]{});
			current = parent;
			parent = current.getParent();
		}
		mainComposite.setTabList(new Control[]{libraryComposite, centerComposite, helpComposite});
		centerComposite.setTabList(new Control[]{editorsComposite, parametersComposite});

	}

	private void initCenterComposite() {
		// Setup the layout
		FormLayout centerform = new FormLayout();
		FormLayout editorform = new FormLayout();
		centerComposite.setLayout(centerform);

		// Setup the editor composite
		editorsComposite = new Composite(centerComposite, SWT.NONE);
		FormData editors = new FormData();
		editors.left = new FormAttachment(0, 0);
		editors.right = new FormAttachment(100, 0);
		editors.top = new FormAttachment(0, 0);
		// The editors pane stops 161 px above the bottom, where the parameters pane starts, which
		// leaves the parameters a fixed 161 px strip.
		editors.bottom = new FormAttachment(100, -161);
		editorsComposite.setLayoutData(editors);
		editorsComposite.setLayout(editorform);

		// Setup the parameters composite
		parametersComposite = new Composite(centerComposite, SWT.BOTTOM);
		parametersComposite.setLayout(new FillLayout());
		FormData params = new FormData();
		params.left = new FormAttachment(0, 0);
		params.right = new FormAttachment(100, 0);
		params.top = new FormAttachment(100, -161);
		params.bottom = new FormAttachment(100, 0);
		parametersComposite.setLayoutData(params);

		// The help sash starts at 79% of the width; at a 1000 px width that puts it at x=790.
		// Later moves replace this with an absolute offset.
		helpSashData.left = new FormAttachment(79, 0);
		helpSashData.top = new FormAttachment(0, 0);
		helpSashData.bottom = new FormAttachment(100, 0);
		helpSashData.width = 6;
		helpSash.setLayoutData(helpSashData);

		// Created as a child of mainComposite, not centerComposite, so it sits to the right of the
		// help sash.
		helpComposite = new Composite(mainComposite, SWT.RIGHT);
		helpComposite.setLayout(new FillLayout());
		// Drawing of the help pane and its sash stays off until setFocus turns it back on.
		helpComposite.setRedraw(false);
		helpSash.setRedraw(false);

		helpSash.setAttachedControl(helpComposite);

		FormData helpData = new FormData();
		helpData.left = new FormAttachment(helpSash, 0);
		helpData.right = new FormAttachment(100, 0);
		helpData.top = new FormAttachment(0, 0);
		helpData.bottom = new FormAttachment(100, 0);
		helpComposite.setLayoutData(helpData);
		// Runs last because it fills composites created above.
		createViews();
	}


	// Create the views contributed to the views extension point
	private void createViews() {

		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Each element is matched by name, and names matching none of the four are skipped. A
		// repeated name creates a new view that replaces the one already stored in the field.
		final IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.zennotec.ipp.core.views");

		for (int i = 0; i < elements.length; i++) {
			final IConfigurationElement element = elements[i];
			try {
				if (element.getName().equals("libraryview")) {
					libraryView = (IView)element.createExecutableExtension("class");
					libSash.setView(libraryView);
					// The library view is already set on the sash, so a failure in createControl
					// is logged and the sash keeps the view. For the other three views, a failure
					// goes to the outer catch.
					try {
						// Ask plugin to create the control
						libraryView.createControl(libraryComposite);
					}
					catch (final Throwable t) {
						Activator.log(IStatus.ERROR, "Library view could not create its control", t);
					}
				}
				if (element.getName().equals("editorview")) {
					editorsView = (IView)element.createExecutableExtension("class");
					editorsView.createControl(editorsComposite);
				}
				if (element.getName().equals("helpview")) {
					helpView = (IView)element.createExecutableExtension("class");
					helpSash.setView(helpView);
					// Ask plugin to create the control
					helpView.createControl(helpComposite);
				}
				if (element.getName().equals("parametersview")) {
					parametersView = (IView)element.createExecutableExtension("class");
					parametersView.createControl(parametersComposite);
				}
			}
			catch (final Throwable t) {
				// One bad contribution is logged and the loop goes on to the next element.
				Activator.log(IStatus.ERROR, "View contribution '" + element.getName() + "' could not be created", t);
			}
		}
	}


	@Override
	public void handleEvent(Event e) {
		if (e.widget.equals(libSash)) {
			Rectangle sashRect = libSash.getBounds();
			Rectangle shellRect = mainComposite.getClientArea();

			// The x is capped twice: at the client width minus the sash width, and at the help
			// sash's x minus that width. With a width of 1000, a sash width of 6 and the help sash
			// at 790, the cap is 784. There is no lower bound.
			int right = shellRect.width - sashRect.width;
			int helpSashX = helpSash.getBounds().x;

			e.x = Math.min(e.x, right);
			e.x = Math.min(e.x, helpSashX - sashRect.width);
			// Layout runs only when the position actually changed.
			if (e.x != sashRect.x) {
				libSashData.left = new FormAttachment(0, e.x);
				// Dragging the sash back right of 0 shows the library pane again if it was hidden.
				if (e.x > 0 && !libraryComposite.isVisible()) {
					libraryComposite.setVisible(true);
				}
				mainComposite.layout();
			}
		}
		else if (e.widget.equals(helpSash)) {
			hFlag = true;
			Rectangle sashRect = helpSash.getBounds();
			Rectangle shellRect = mainComposite.getClientArea();

			int right = shellRect.width - sashRect.width;
			// The left limit is the end of the library pane plus its sash; for example, 208+6
			// gives 214.
			int libCompEnd = libraryComposite.getBounds().width + libSash.getBounds().width;

			e.x = Math.min(e.x, right);
			// max is applied after min, so if the library end lies beyond the right limit, the
			// library end wins. With a width of 1000 and a sash width of 6, x is kept in [214,
			// 994].
			e.x = Math.max(e.x, libCompEnd);
			if (e.x != sashRect.x) {
				helpSashData.left = new FormAttachment(0, e.x);
				mainComposite.layout();
			}
			hFlag = false;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		// Toggles the help sash only on the first focus call. It also re-enables the redraw turned off
		// in initCenterComposite.
		if (!focusToggled) {
			focusToggled = true;
			helpSash.toggleAttached();
		}
		// Unlike the toggle, drawing is turned back on at every call.
		helpComposite.setRedraw(true);
		helpSash.setRedraw(true);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
	 */
	@Override
	public void controlMoved(ControlEvent e) {
		// Do nothing
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	@Override
	public void controlResized(ControlEvent e) {
		if (!hFlag && !pFlag) {
			Rectangle sashRect = helpSash.getBounds();
			Rectangle shellRect = mainComposite.getClientArea();

			int right = shellRect.width - sashRect.width;
			int libCompEnd = libraryComposite.getBounds().width + libSash.getBounds().width;

			// If the help composite is not minimised we use its position
			int x;
			// A visible help pane keeps its current x; a hidden one is placed at the right limit.
			// Either value is then clamped as in handleEvent.
			if (helpComposite.isVisible()) {
				x = helpComposite.getBounds().x;
			}
			else {
				x = right;
			}
			x = Math.min(x, right);
			x = Math.max(x, libCompEnd);

			// Keep the help composite at its current width
			if (!first && helpComposite.isVisible() && helpComposite.getBounds().x > 0) {
				x = mainComposite.getBounds().width - (helpComposite.getBounds().width + 6);
				x = Math.min(right, x);
				x = Math.max(x, libCompEnd);
			}
			// Cleared on the first resize that gets past the flag check, so the width-keeping
			// branch is skipped only that once.
			if (first) {
				first = false;
			}
			if (x != sashRect.x) {
				helpSashData.left = new FormAttachment(0, x);
				mainComposite.layout();
			}
		}
	}


	/**
	 * Stays true until controlResized first runs its positioning.
	 */
	boolean first = true;


	/**
	 * Opens the help view if it is minimised or does nothing if it is already open.
	 * 
	 * @return the composite containing the help view
	 */
	public Composite openHelpView() {
		// Toggles only when the sash is collapsed, so calling this again has no effect.
		if (!helpSash.isExpanded()) {
			helpSash.toggleAttached();
		}
		return helpComposite;
	}


	public static Composite getEditorsComposite() {
		return editorsComposite;
	}


	@Override
	public void dispose() {
		// The two sashes are disposed explicitly after the part itself.
		super.dispose();
		libSash.dispose();
		helpSash.dispose();
	}
}
