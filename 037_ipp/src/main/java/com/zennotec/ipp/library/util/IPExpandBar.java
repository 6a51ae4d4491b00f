/*
 * Builds a vertical stack of collapsible sections. createHeaderComposite adds a header (optional
 * arrow label, then a bold title label) to itemsComposite and records it in headersTable, and
 * addTitleControl records the section's content under the same title in controlsTable. A click on
 * a header reaches mouseDown, which finds the title, skips disabled headers and calls
 * setCompositeVisible. That method flips the arrow and the content's visibility through
 * setControlVisible and updateLayout, then notifies listeners. The title text is the only link
 * between a header and its content.
 */
package com.zennotec.ipp.library.util;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class IPExpandBar extends Composite implements PaintListener, MouseListener, MouseMoveListener, MouseTrackListener  {

    /**
     * Maps each title to its header composite; a second header with the same title replaces the
     * first here.
     */
    Hashtable<String, Composite> headersTable;
    /**
     * Maps each title to its content; mouseDown treats a label's text as a title only when this
     * table holds it.
     */
    Hashtable<String, Composite> controlsTable;

    /**
     * Holds headers and contents as children; updateLayout assumes each header sits at an even
     * index with its content at the next odd index.
     */
    Composite itemsComposite;

	// save the paint text so you can change color of heading
	String layoutParentText;

	// Image for the headers
	private Image closeImage;
	/**
	 * openImage is shown while a section is expanded and closeImage while it is collapsed.
	 */
	private Image openImage;

	/**
	 * True only while setCompositeVisible runs setControlVisible, telling updateLayout to also
	 * move ancestor FormData offsets.
	 */
	private boolean layoutParents = false;

	Vector<IPExpandBarListener> listeners;// list of event listeners

	public IPExpandBar(Composite parent, int style) {
		super(parent, checkStyle(SWT.NONE));

        headersTable = new Hashtable<String, Composite>();
		controlsTable = new Hashtable<String, Composite>();

		GridLayout layout = new GridLayout(1,false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		setBackground(ColorHolder.libraryBackgroundColor);

		itemsComposite = new Composite(this, SWT.NONE);
		GridLayout itemsLayout = new GridLayout(1,false);
		itemsLayout.marginHeight = 0;
		itemsLayout.marginWidth = 0;
		itemsLayout.marginTop = 0;
		itemsLayout.marginBottom = 0;
		itemsLayout.marginLeft = 0;
		itemsLayout.marginRight = 0;
		itemsLayout.verticalSpacing = 4;
		itemsComposite.setLayout(itemsLayout);
		itemsComposite.setLayoutData(
				new GridData(GridData.FILL_BOTH));
		itemsComposite.setBackground(ColorHolder.libraryBackgroundColor);
		itemsComposite.layout(true);

		// Make open and close images for headers
		closeImage = ResourceManager.getImage("IP_header_open_13.png", null);
		openImage = ResourceManager.getImage("IP_header_close_13.png", null);
		layoutParentText = "";
	}

    /**
     * Clears H_SCROLL and adds NO_BACKGROUND; for example SWT.BORDER | SWT.H_SCROLL becomes
     * SWT.BORDER | SWT.NO_BACKGROUND.
     */
    static int checkStyle(int style) {
    	style &= ~SWT.H_SCROLL;
    	return style | SWT.NO_BACKGROUND;
    }

	public Composite createHeaderComposite(String text, boolean expand) {
		return createHeaderComposite(text, expand, true);
	}

	/**
	 * With iconsVisible the header has two columns, arrow first and title second, an order other
	 * methods read by child index; without icons no mouse listeners are added, so that header
	 * cannot be toggled by clicking.
	 */
	public Composite createHeaderComposite(String text, boolean expand, boolean iconsVisible) {

		final Composite headerComposite = new Composite(itemsComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		if (iconsVisible)
			layout.numColumns = 2;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 2;
		layout.marginTop = 1;// push the headings down to change heading size without changing icon
		headerComposite.setLayout(layout);

		GridData headerData = new GridData(GridData.FILL_HORIZONTAL);
		headerData.heightHint = 22;
		headerComposite.setLayoutData(headerData);
		headerComposite.setBackground(ColorHolder.expandItemHeaderColor);
		headerComposite.setForeground(ColorHolder.expandItemTitleHeaderColor);
		headerComposite.addPaintListener(this);

		if (iconsVisible) {
			Label arrowLabel = new Label(headerComposite, SWT.NONE);
			GridData gridData = new GridData(SWT.FILL);
			arrowLabel.setLayoutData(gridData);
			arrowLabel.setBackground(ColorHolder.expandItemHeaderColor);
			arrowLabel.setForeground(ColorHolder.expandItemTitleHeaderColor);
			arrowLabel.setImage((expand ? openImage : closeImage));
			arrowLabel.addMouseListener(this);
			arrowLabel.addMouseMoveListener(this);
			arrowLabel.addMouseTrackListener(this);
		}

		Label titleLabel = new Label(headerComposite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL);
		titleLabel.setLayoutData(gridData);
		titleLabel.setFont(FontsHolder.BOLD_EXPAND_HEADER_FONT);
		titleLabel.setBackground(ColorHolder.expandItemHeaderColor);
		titleLabel.setForeground(ColorHolder.expandItemTitleHeaderColor);
		titleLabel.setText(text);
		if (iconsVisible) {
			titleLabel.addMouseListener(this);
			titleLabel.addMouseMoveListener(this);
			titleLabel.addMouseTrackListener(this);
		}

		headersTable.put(text, headerComposite);

		if (iconsVisible) {
			headerComposite.addMouseListener(this);
			headerComposite.addMouseMoveListener(this);
			headerComposite.addMouseTrackListener(this);
		}

		return headerComposite;
	}


	/**
	 * Returns the content previously stored under this title, or null if there was none.
	 */
	public Composite addTitleControl(String title,
			Composite compositeControl) {
		return controlsTable.put(title, compositeControl);
	}

	/**
	 * Hiding also sets exclude on the content's GridData so it takes no space; the content must
	 * carry GridData or the cast fails. updateLayout then gets the new visibility.
	 */
	public void setControlVisible(Composite composite, boolean visible) {
		composite.setVisible(visible);
		((GridData) composite.getLayoutData()).exclude = !visible;
		updateLayout(composite.isVisible());
	}


	/**
	 * Sets the arrow from the content's current visibility without changing it; the title must be
	 * in both tables and the header's first child must be its arrow label.
	 */
	public void changeHeaderIcons(String title) {
		Composite composite = controlsTable.get(title);
		Composite headerComp = headersTable.get(title);
		boolean visible = composite.isVisible();

		Control[] children = headerComp.getChildren();
		Label arrowLabel = (Label) children[0];

		// change the twisty...
		arrowLabel.setImage(visible ? openImage : closeImage);

		// Need to run layout any time changes made to the headings
		itemsComposite.layout(true, true);
		// This was needed here to immediately update the expand controls and stop
		// error messages when the heading position layout changes.
		itemsComposite.redraw();
		itemsComposite.update();
	}

	/**
	 * Returns the composite containing all the panels in this expand bar.
	 */
	public Composite getControlComposite() {
		return itemsComposite;
	}

	/**
     * Sets the layout parent text and updates the background color
     */
	public void setLayoutParentText(String text) {
		// A non-empty text switches the bar to the parameters background; mouseDown also compares
		// each clicked title with this text to decide whether ancestor layouts are adjusted.
		this.layoutParentText = text;
		Color cBackground = ColorHolder.libraryBackgroundColor;
		if (!layoutParentText.equals(""))
			cBackground = ColorHolder.parametersBackgroundColor;

		this.setBackground(cBackground);
		itemsComposite.setBackground(cBackground);
	}

	public void paintControl(PaintEvent e) {
		if (e.getSource() instanceof Composite) {
			drawWidget(e.gc, (Composite) e.getSource());
		}
	}

	/**
	 * Cuts the header's lower-right corner with the bar background and shades the diagonal pixel
	 * by pixel. For a client area of 200 by 22 at 0,0 the filled triangle is (195,22), (200,22),
	 * (200,17).
	 */
	private void drawWidget(GC gc, Composite comp) {
		Rectangle bounds = comp.getClientArea();
		Color cBackground = ColorHolder.libraryBackgroundColor;
		if (!layoutParentText.equals(""))
			cBackground = ColorHolder.parametersBackgroundColor;
		gc.setBackground(cBackground);

		int[] poly = { bounds.x + bounds.width - 5, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height,
				bounds.x + bounds.width,
				bounds.y + bounds.height - 5 };
		gc.fillPolygon(poly);

		gc.setForeground(ColorHolder.expandBarHeadingGrayShadowColor);
		gc.drawPoint(bounds.x + bounds.width - 1,
				bounds.y + bounds.height - 3);
		gc.drawPoint(bounds.x + bounds.width - 2,
				bounds.y + bounds.height - 2);
		gc.drawPoint(bounds.x + bounds.width - 3,
				bounds.y + bounds.height - 1);

		gc.setForeground(ColorHolder.expandBarHeadingDarkGrayShadowColor);
		gc.drawPoint(bounds.x + bounds.width - 4,
				bounds.y + bounds.height - 1);

		gc.setForeground(ColorHolder.expandBarHeadingBlueThirdColor);
		gc.drawPoint(bounds.x + bounds.width - 3,
				bounds.y + bounds.height - 2);
		gc.setForeground(ColorHolder.expandBarHeadingBlueSecondColor);
		gc.drawPoint(bounds.x + bounds.width - 2,
				bounds.y + bounds.height - 3);
		gc.setForeground(ColorHolder.expandBarHeadingBlueFirstColor);
		gc.drawPoint(bounds.x + bounds.width - 1,
				bounds.y + bounds.height - 4);
	}


	/**
	 * Labels with text get the title color, while the text-less arrow label is enabled or disabled
	 * instead, and the section's content is enabled to match. The title must exist in both tables.
	 */
	public void setHeaderEnabled(String title, boolean enabled) {
		Composite headerComposite = headersTable.get(title);
		headerComposite.setEnabled(enabled);

		Color cHeader = ColorHolder.expandItemHeaderColor;
		Color cHeaderTitle = ColorHolder.expandItemTitleHeaderColor;

		if (!enabled) {
			cHeader = ColorHolder.disabledHeaderColor;
			cHeaderTitle = ColorHolder.disabledTitleHeaderColor;
		}

		headerComposite.setBackground(cHeader);

		Control[] children = headerComposite.getChildren();
		Control control;
		Label label;
		String text;
		for (int i = 0; i < children.length; i++) {
			control = children[i];
			if (!(control instanceof Label))
				continue;

			label = (Label) control;
			label.setBackground(cHeader);
			text = label.getText();
			if (!text.equals(""))
				label.setForeground(cHeaderTitle);
			else
				label.setEnabled(enabled);
		}

		Composite titleControl = controlsTable.get(title);
		titleControl.setEnabled(enabled);
	}

	public boolean isHeaderEnabled(String title) {
		Composite headerComposite = headersTable.get(title);
		return headerComposite.isEnabled();
	}

	public void mouseDoubleClick(MouseEvent e) {
		return;
	}

	/**
	 * A click on the header composite scans its labels for one whose text is a registered title; a
	 * click on a label uses its text, or for the empty arrow label the text of its sibling at
	 * index 1. Disabled headers ignore the click.
	 */
	public void mouseDown(MouseEvent e) {
		Object source = e.getSource();

		if (source instanceof Composite) {
			Control[] children = ((Composite) source).getChildren();

			Control control;
			Label label;
			String text;
			for (int i = 0; i < children.length; i++) {
				control = children[i];

				if (!(control instanceof Label))
					continue;

				label = (Label) control;
				text = label.getText();

				Object object = controlsTable.get(text);
				if (object != null) {
					Composite headerComposite = headersTable.get(text);
					if (!headerComposite.isEnabled())
						return;

					headerComposite.setFocus();
					setCompositeVisible(object, (Composite) source, text.equals(layoutParentText));
					return;
				}
			}
		} else if (source instanceof Label) {

			Label label = (Label) source;
			String text = label.getText();
			if (text == null || text.equals("")) {

				Composite parentComposite = label.getParent();
				Control[] parentChildren = parentComposite.getChildren();
				// Relies on the title label being the header's second child.
				Control textControl = parentChildren[1];
				text = ((Label) textControl).getText();
			}

			if (text != null) {
				Composite headerComposite = headersTable.get(text);
				if (!headerComposite.isEnabled())
					return;

				headerComposite.setFocus();

				Object object = controlsTable.get(text);
				if (object != null) {
					setCompositeVisible(object, label.getParent(), text.equals(layoutParentText));
					return;
				}
			}
		}
	}

	/**
	 * Splits the bar's height among the visible contents. With n pairs it removes n headers of 22
	 * pixels and n-1 gaps of 4, then 4 more per visible content. For a height of 400 with three
	 * sections, two open: 400 - 66 - 8 = 326, minus 8 is 318, so each open content gets a
	 * heightHint of 159.
	 */
	public void updateLayout(boolean visible) {
		Control[] children2 = itemsComposite.getChildren();

		boolean expand;
		int height = this.getSize().y;
		// Before the bar is first laid out its size is 0, so the parent's height is used instead.
		if (height == 0)
			height = this.getParent().getSize().y;
		height = height - (children2.length/2)*22 - (children2.length/2-1)*4;

		GridData gd;
		int vCount = 0;
		for (int i = 0; i < children2.length/2; i++) {
			if (children2[2*i+1].isVisible()) {
				vCount += 1;
				height -= 4;
			}
		}
		if (vCount > 0) {
			int vHeight = height/vCount;
			for (int i = 0; i < children2.length/2; i++) {
				gd = (GridData)children2[2*i+1].getLayoutData();
				if (!(children2[2*i+1].isVisible())) {
					gd.exclude = true;
				}
				else {
					gd.heightHint = vHeight;
				}
			}
		}

		if (layoutParents) {

			// visible is the content's state after the toggle, so expand is true when the content
			// is now hidden, which sets the offsets to -22; when it is shown they become -160.
			expand = !visible;

			int index = 1; // only the first form-laid-out parent gets its offsets adjusted

			Composite thisParent = this.getParent();

			// Each ancestor is laid out again; index reaches 2 at the first ancestor with
			// FormData, so only that one gets its top offset set, together with the bottom offset
			// of the first Composite child of its parent that has FormData, which may be that same
			// ancestor.
			while (thisParent != null) {
				thisParent.layout(true);
				Object parentLayoutData = thisParent.getLayoutData();
				if ( !(parentLayoutData instanceof FormData) || (++index != 2)) {
					thisParent = thisParent.getParent();
					continue;
				} else {

					FormData formData = (FormData) parentLayoutData;
					FormAttachment top = formData.top;
					if (expand)
						top.offset = -22;
					else
						top.offset = -160;

					// The top was done so find the bottom of the form and layout form is complete
					Composite thisParentParent = thisParent.getParent();
					Control[] parentChildren = thisParentParent.getChildren();
					Control childControl;
					for (int i = 0; i < parentChildren.length; i++) {

						childControl = parentChildren[i];
						if ( !(childControl instanceof Composite))
							continue;

						Composite editorComposite = (Composite) childControl;
						Object lData = editorComposite.getLayoutData();
						if (lData instanceof FormData) {

							formData = (FormData) lData;
							FormAttachment bottom = formData.bottom;
							if (expand)
								bottom.offset = -22;
							else
								bottom.offset = -160;

							break;
						}
					}
					thisParent = thisParent.getParent();
				}
			}
		}

		this.layout(true, true);
	}


	/**
	 * Toggles the content: the arrow is chosen from the state before the toggle, so a hidden
	 * content gets openImage as it opens. A disposed content returns before any change or event;
	 * every other call ends by firing an event whose source is the content.
	 */
	public void setCompositeVisible(Object object, Composite composite, boolean layoutParent) {
		Composite compositeControl = (Composite) object;
		// A disposed content can be neither shown nor handed to the listeners.
		if (compositeControl.isDisposed())
			return;
		Control[] children = composite.getChildren();

		boolean isDisposed = compositeControl.isDisposed();

		if (isDisposed) {
			compositeControl.setVisible(true);
			Label arrowLabel = (Label) children[0];
			arrowLabel.setImage(openImage);
		} else {

			boolean visible = compositeControl.isVisible();

			Label arrowLabel = (Label) children[0];
			arrowLabel.setImage((!visible ? openImage : closeImage));

			// layoutParents is raised only around this call, so direct calls to setControlVisible
			// never move ancestor offsets.
			layoutParents = layoutParent;
			setControlVisible(compositeControl, !visible);
			layoutParents = false;

			itemsComposite.layout(true, true);
			itemsComposite.getChildren();
		}

		IPExpandBarEvent event = new IPExpandBarEvent(this, compositeControl);
		fireIPExpandBarEvent(event);
	}

	public void mouseUp(MouseEvent e) {
		return;
	}

	public void mouseMove(MouseEvent e) {
		return;
	}

	public void mouseEnter(MouseEvent e) {
		Cursor cursor = getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		this.setCursor(cursor);
	}

	public void mouseExit(MouseEvent e) {
		Cursor cursor = getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
		this.setCursor(cursor);
	}

	public void mouseHover(MouseEvent e) {
		Object source = e.getSource();

		if (source instanceof Composite) {
			Control[] children = ((Composite) source).getChildren();

			Control control;
			Label label;
			String text;
			for (int i = 0; i < children.length; i++) {
				control = children[i];

				if (!(control instanceof Label))
					continue;

				label = (Label) control;
				text = label.getText();

				Object object = controlsTable.get(text);
				if (object != null) {
					Cursor cursor = getDisplay().getSystemCursor(SWT.CURSOR_HAND);
					this.setCursor(cursor);
					return;
				}
			}
		}
	}


	/**
	 * Synchronized on the bar so the Vector is created once; a listener already added is not added
	 * twice.
	 */
	public synchronized void addIPExpandBarListener(IPExpandBarListener l) {
		if(listeners == null)
			listeners = new Vector<IPExpandBarListener>();
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeIPExpandBarListener(IPExpandBarListener l) {

		if (listeners != null) {
			synchronized (listeners) {
				listeners.remove(l);
			}
		}
	}


	/**
	 * Calls listeners in the order they were added, holding the Vector's lock so add and remove
	 * calls from other threads wait until all have run.
	 */
	public void fireIPExpandBarEvent(IPExpandBarEvent evt) {
		if(listeners == null)
			return;
		IPExpandBarListener listener;
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				listener = listeners.elementAt(i);
				listener.expandBarStateChanged(evt);
			}
		}
	}

	public Hashtable<String, Composite> getExpandControls() {
		return this.controlsTable;
	}

	public DefaultExpandComposite consistencyCheckComposite;

	public void dispose() {
		super.dispose();
	}
}
