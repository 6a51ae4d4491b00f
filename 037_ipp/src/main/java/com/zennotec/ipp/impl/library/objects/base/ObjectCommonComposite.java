package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

/**
 * Base of the element palettes of the library (basic objects, my templates, cross references).
 * It builds the tiles, groups them under collapsible headers, starts drags of the tiles' objects
 * and marks the pressed tile.
 * <p>
 * The tiles stand in a two-column grid: a name label on the left, the tile on the right.
 */
public abstract class ObjectCommonComposite implements MouseListener, MouseMoveListener, MouseTrackListener,
		DragSourceListener, PaintListener {

	private static final int COLUMNS = 2;

	protected Composite parent;
	/** which elements the palette offers, e.g. controls (0) or applications (1) */
	protected int type;
	protected LibraryArea library;
	protected IObject selObject;
	protected Composite elementsComposite;
	protected Vector<Composite> allElements = new Vector<>();
	/** the group headers by group name */
	protected Hashtable<String, Composite> headersTable = new Hashtable<>();
	/** the rows of each group by group name */
	protected Hashtable<String, Vector<Control>> compositesTable = new Hashtable<>();
	/** the base (container) tile of each application group */
	protected Hashtable<String, ApplicationContainer> baseContainerTable = new Hashtable<>();
	protected Hashtable<String, Composite> applicationTable = new Hashtable<>();
	protected Vector<DragSource> dragSources = new Vector<>();

	private Menu menu;
	private ScrolledComposite scrolled;
	private Composite objectsComposite;
	/** groups whose header was created collapsed */
	private final Vector<String> collapsed = new Vector<>();
	private Control pressed;

	public ObjectCommonComposite(Composite parent, int type, LibraryArea library) {
		this.parent = parent;
		this.type = type;
		this.library = library;
	}

	/**
	 * Finishes the palette that a subclass has built: shows "not available" when it holds no
	 * element, collapses the groups created collapsed and shows the palette.
	 *
	 * @param elObject the selected object
	 * @param selectionType the kind of the selection (2: nothing the palette serves)
	 */
	public void createElementsForType(IObject elObject, int selectionType) {
		if (objectsComposite != null && !objectsComposite.isDisposed()) {
			if (objectsComposite.getChildren().length == 0) {
				createNotAvailableLabel(objectsComposite, false);
			}
			for (String name : collapsed) {
				setGroupExpanded(name, false);
			}
			collapsed.clear();
			packObjects();
		}
		if (elementsComposite != null && !elementsComposite.isDisposed()) {
			if (menu != null)
				showMenu(elementsComposite);
			elementsComposite.setVisible(true);
			parent.layout(true, true);
		}
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
		if (elementsComposite != null && !elementsComposite.isDisposed())
			showMenu(elementsComposite);
	}

	/**
	 * Shows the shared menu on a control of the palette. SWT disposes a control's menu with the
	 * control, and the palette is rebuilt for each selection, so the menu is taken off first.
	 */
	private void showMenu(Control control) {
		control.setMenu(menu);
		control.addDisposeListener(e -> ((Control) e.widget).setMenu(null));
	}

	/**
	 * Marks the tile of the object as used or unused.
	 */
	public void setUsedApplicationContainer(IObject object, boolean isUsed) {
		for (Composite element : allElements) {
			if (element instanceof ApplicationContainer && !element.isDisposed()
					&& ((ApplicationContainer) element).getApplicationObject() == object) {
				((ApplicationContainer) element).setUsedApplication(isUsed);
				element.redraw();
			}
		}
	}

	protected ScrolledComposite createScrolledComposite() {
		scrolled = new ScrolledComposite(elementsComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolled.setBackground(ColorHolder.libraryBackgroundColor);
		scrolled.getVerticalBar().setIncrement(10);
		scrolled.getHorizontalBar().setIncrement(10);
		if (menu != null)
			showMenu(scrolled);
		return scrolled;
	}

	protected Composite createObjectsComposite(ScrolledComposite scrolled, int selectionType) {
		objectsComposite = new Composite(scrolled, SWT.NONE);
		GridLayout layout = new GridLayout(COLUMNS, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		objectsComposite.setLayout(layout);
		objectsComposite.setBackground(ColorHolder.libraryBackgroundColor);
		if (menu != null)
			showMenu(objectsComposite);
		collapsed.clear();
		return objectsComposite;
	}

	protected void createNotAvailableLabel(Composite parent) {
		createNotAvailableLabel(parent, true);
	}

	/**
	 * @param separator whether a separator line follows the label
	 */
	protected void createNotAvailableLabel(Composite parent, boolean separator) {
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.getString("ObjectCommonComposite.NotAvailable"));
		label.setBackground(ColorHolder.libraryBackgroundColor);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = COLUMNS;
		data.horizontalIndent = 7;
		label.setLayoutData(data);
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		if (separator)
			createFakeLabel(parent, 1, ColorHolder.expandItemTitleHeaderColor);
	}

	/**
	 * A full-width empty line: a spacer in the background colour or a separator line.
	 *
	 * @param height its height in pixels
	 */
	protected Label createFakeLabel(Composite parent, int height, Color color) {
		Label label = new Label(parent, SWT.NONE);
		label.setBackground(color);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = COLUMNS;
		data.heightHint = height;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * A group header; clicking it shows or hides the group's rows.
	 */
	protected Composite createHeaderComposite(Composite parent, final String name, boolean expanded) {
		Composite header = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 1;
		layout.marginWidth = 2;
		header.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = COLUMNS;
		header.setLayoutData(data);
		header.setBackground(ColorHolder.libraryBackgroundColor);

		Label arrow = new Label(header, SWT.NONE);
		arrow.setBackground(ColorHolder.libraryBackgroundColor);
		arrow.setImage(ResourceManager.getImage(expanded ? "IP_header_open_13.png" : "IP_header_close_13.png", null));
		Label title = new Label(header, SWT.NONE);
		title.setBackground(ColorHolder.libraryBackgroundColor);
		title.setFont(FontsHolder.BOLD_8_FONT);
		title.setText(name);

		MouseListener toggle = new MouseListener() {
			public void mouseDown(MouseEvent e) {
				Vector<Control> rows = compositesTable.get(name);
				boolean visible = rows != null && !rows.isEmpty() && rows.firstElement().getVisible();
				setGroupExpanded(name, !visible);
				packObjects();
			}

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		};
		header.addMouseListener(toggle);
		arrow.addMouseListener(toggle);
		title.addMouseListener(toggle);
		headersTable.put(name, header);
		if (!expanded)
			collapsed.add(name);
		return header;
	}

	private void setGroupExpanded(String name, boolean expanded) {
		Vector<Control> rows = compositesTable.get(name);
		if (rows != null) {
			for (Control row : rows) {
				if (row.isDisposed())
					continue;
				row.setVisible(expanded);
				if (row.getLayoutData() instanceof GridData)
					((GridData) row.getLayoutData()).exclude = !expanded;
			}
		}
		ApplicationContainer base = baseContainerTable.get(name);
		if (base != null && !base.isDisposed()) {
			base.setCollapsed(!expanded);
			base.redraw();
		}
		Composite header = headersTable.get(name);
		if (header != null && !header.isDisposed()) {
			((Label) header.getChildren()[0])
					.setImage(ResourceManager.getImage(expanded ? "IP_header_open_13.png" : "IP_header_close_13.png", null));
		}
	}

	private void packObjects() {
		if (objectsComposite == null || objectsComposite.isDisposed())
			return;
		objectsComposite.layout(true);
		objectsComposite.pack();
		// Setting the content again would first shrink the old content, this same composite, to 0.
		if (scrolled != null && !scrolled.isDisposed() && scrolled.getContent() != objectsComposite)
			scrolled.setContent(objectsComposite);
	}

	/**
	 * A tile for a screen (a function screen template or cross reference).
	 */
	protected Composite createPanelControlComposite(Composite parent, IScreen screen, String name) {
		return createScreenTile(parent, screen, name, true);
	}

	/**
	 * A group of application screen tiles under a header.
	 */
	protected Vector<Composite> createPanelApplicationComposite(Composite parent, Vector<IObject> applications, String name) {
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		createHeaderComposite(parent, name, true);
		createFakeLabel(parent, 4, ColorHolder.libraryBackgroundColor);
		if (compositesTable.get(name) == null)
			compositesTable.put(name, new Vector<Control>());
		Vector<Composite> result = new Vector<>();
		for (IObject application : applications) {
			String appName = application instanceof IApplication ? ((IApplication) application).getIppName() : null;
			Composite tile = createScreenTile(parent, application, appName == null ? application.getName() : appName, false,
					compositesTable.get(name));
			tile.addMouseListener(this);
			result.add(tile);
		}
		createFakeLabel(parent, 3, ColorHolder.expandItemTitleHeaderColor);
		return result;
	}

	private Composite createScreenTile(Composite parent, IObject object, String name, boolean isScreen) {
		return createScreenTile(parent, object, name, isScreen, compositesTable.get(name));
	}

	private Composite createScreenTile(Composite parent, IObject object, String name, boolean isScreen, Vector<Control> rows) {
		Label iconText = createNameLabel(parent, name);
		ScreenApplicationContainer tile = new ScreenApplicationContainer(parent, isScreen);
		GridData data = new GridData(GridData.BEGINNING);
		data.horizontalIndent = 7;
		tile.setLayoutData(data);
		tile.setData(object);
		tile.addDragListener(this);
		tile.addPaintListener(this);
		dragSources.addAll(tile.dragSources);
		if (rows != null) {
			rows.add(iconText);
			rows.add(tile);
		}
		return tile;
	}

	protected void createScreenControlComposite(Composite parent, Vector<IObject> operations, String name) {
		createScreenControlComposite(parent, operations, name, false);
	}

	/**
	 * A group of control frame tiles under a header.
	 *
	 * @param isRoomView whether the tiles show the room view icons; operations without one are left
	 *            out
	 */
	protected void createScreenControlComposite(Composite parent, Vector<IObject> operations, String name, boolean isRoomView) {
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		createHeaderComposite(parent, name, true);
		createFakeLabel(parent, 4, ColorHolder.libraryBackgroundColor);
		Vector<Control> rows = compositesTable.get(name);
		if (rows == null) {
			rows = new Vector<>();
			compositesTable.put(name, rows);
		}
		for (IObject operation : operations) {
			Image image = getOperationImage((IOperation) operation, isRoomView);
			if (image != null)
				createRowScreen(parent, (IOperation) operation, image, operation.getName(), rows);
		}
		createFakeLabel(parent, 3, ColorHolder.libraryBackgroundColor);
		createFakeLabel(parent, 3, ColorHolder.expandItemTitleHeaderColor);
	}

	private Image getOperationImage(IOperation operation, boolean isRoomView) {
		String imageKey = isRoomView ? "com.zennotec.ipp.objects.operations.room.libicon"
				: "com.zennotec.ipp.objects.operations.libicon";
		Image image = isRoomView ? null : ResourceManager.getImage("IP_LB_CF_light_1col.png", null);
		Object ippImageProp = operation.getIppProperty(imageKey);
		if (ippImageProp != null)
			image = ResourceManager.getImage((String) ippImageProp, null);
		return image;
	}

	protected void createWelcomeScreenAppControl(Composite parent, IOperation operation, String name) {
		createWelcomeScreenAppControl(parent, operation, name, false);
	}

	/**
	 * A single control frame tile, shown under its name.
	 */
	protected void createWelcomeScreenAppControl(Composite parent, IOperation operation, String name, boolean isRoomView) {
		Image image = getOperationImage(operation, isRoomView);
		if (image == null)
			return;
		Vector<Control> rows = new Vector<>();
		createRowScreen(parent, operation, image, name, rows);
		compositesTable.put(name, rows);
	}

	/**
	 * A single application tile, shown under its name.
	 */
	protected void createWelcomeScreenAppControl(Composite parent, IApplication application, String name) {
		Composite tile = createScreenTile(parent, application, name, false);
		tile.addMouseListener(this);
		allElements.add(tile);
	}

	/**
	 * The tiles of several control frames of one kind; missing ones are skipped.
	 */
	protected void createWelcomeScreenAppControls(Composite parent, IOperation[] operations, String name) {
		Vector<Control> rows = new Vector<>();
		for (IOperation operation : operations) {
			if (operation == null)
				continue;
			Image image = getOperationImage(operation, false);
			if (image != null)
				createRowScreen(parent, operation, image, operation.getDisplayableOperationName(), rows);
		}
		compositesTable.put(name, rows);
	}

	/**
	 * One row: the name and the control frame tile, which can be dragged.
	 */
	protected void createRowScreen(Composite parent, IOperation operation, Image image, String name, Vector<Control> elements) {
		Label iconText = createNameLabel(parent, name);
		OperationContainer tile = new OperationContainer(parent, image);
		GridData data = new GridData(GridData.BEGINNING);
		data.horizontalIndent = 7;
		tile.setLayoutData(data);
		tile.setData(operation);
		tile.addDragListener(this);
		tile.addMouseListener(this);
		tile.addPaintListener(this);
		dragSources.addAll(tile.dragSources);
		elements.add(iconText);
		elements.add(tile);
		allElements.add(tile);
	}

	private Label createNameLabel(Composite parent, String name) {
		Label iconText = new Label(parent, SWT.NONE);
		iconText.setText(name == null ? "" : name);
		iconText.setBackground(ColorHolder.libraryBackgroundColor);
		GridData data = new GridData(GridData.END);
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		iconText.setLayoutData(data);
		return iconText;
	}

	/**
	 * The tile (the composite holding the object) of a control inside the palette.
	 */
	private static Control getTile(Object source) {
		Control control = source instanceof DragSource ? ((DragSource) source).getControl() : (Control) source;
		while (control != null && !(control.getData() instanceof IObject))
			control = control.getParent();
		return control;
	}

	public void dragStart(DragSourceEvent event) {
		Control tile = getTile(event.getSource());
		if (tile == null) {
			event.doit = false;
			return;
		}
		ObjectsRegistry.setCurrentDragSource(tile.getData(), ObjectsRegistry.DRAG_COMPONENT_LIBRARY);
	}

	public void dragSetData(DragSourceEvent event) {
		Control tile = getTile(event.getSource());
		String name = tile == null ? null : ((IObject) tile.getData()).getName();
		event.data = (name == null || name.length() == 0) ? " " : name;
	}

	public void dragFinished(DragSourceEvent event) {
		setPressed(null);
	}

	/**
	 * A pressed tile is outlined until another is pressed.
	 */
	public void mouseDown(MouseEvent e) {
		setPressed(getTile(e.getSource()));
	}

	private void setPressed(Control tile) {
		if (pressed != null && !pressed.isDisposed()) {
			setMouseDown(pressed, false);
			pressed.redraw();
		}
		pressed = tile;
		if (pressed != null) {
			setMouseDown(pressed, true);
			pressed.redraw();
			pressed.setFocus();
		}
	}

	private static void setMouseDown(Control tile, boolean down) {
		if (tile instanceof OperationContainer)
			((OperationContainer) tile).setMouseDown(down);
		else if (tile instanceof ApplicationContainer)
			((ApplicationContainer) tile).setMouseDown(down);
		else if (tile instanceof ScreenApplicationContainer)
			((ScreenApplicationContainer) tile).isMouseDown = down;
	}

	public void mouseUp(MouseEvent e) {
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseMove(MouseEvent e) {
	}

	public void mouseEnter(MouseEvent e) {
	}

	public void mouseExit(MouseEvent e) {
	}

	public void mouseHover(MouseEvent e) {
	}

	/**
	 * Outlines a pressed screen tile (the other tiles draw their own outline).
	 */
	public void paintControl(PaintEvent e) {
		if (e.getSource() instanceof ScreenApplicationContainer && ((ScreenApplicationContainer) e.getSource()).isMouseDown) {
			Rectangle bounds = ((Control) e.getSource()).getBounds();
			Color tmp = e.gc.getForeground();
			e.gc.setForeground(ColorHolder.focusOutsideColor);
			e.gc.drawRectangle(0, 0, bounds.width - 3, bounds.height - 3);
			e.gc.setForeground(tmp);
		}
	}

	public void dispose() {
		pressed = null;
		if (elementsComposite != null && !elementsComposite.isDisposed())
			elementsComposite.dispose();
		elementsComposite = null;
		objectsComposite = null;
		scrolled = null;
		if (allElements != null)
			allElements.clear();
		dragSources.clear();
		headersTable.clear();
		compositesTable.clear();
		applicationTable.clear();
		library = null;
		selObject = null;
	}
}
