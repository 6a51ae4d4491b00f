/*
 * Provides a vertical list of collapsible sections. Each section is a header row (arrow label plus
 * title label) added to itemsComposite, followed by a content composite the caller creates there
 * and registers under the same title. Both tables are keyed by title, and a click on a header, its
 * arrow or its title looks the title up and toggles that section's content. Hidden content is
 * excluded from the grid layout so it takes no space. Header rows are also painted with a cut
 * bottom-right corner in the library background color.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class IPExpandBarImpl extends Composite implements PaintListener, MouseListener {

	/**
	 * Maps a title to its header composite, filled by createHeaderComposite; a repeated title
	 * replaces the earlier header.
	 */
	Hashtable headersTable = new Hashtable();
	/**
	 * Maps a title to its content composite, filled by addTitleControl; mouse handling toggles
	 * only titles found here.
	 */
	Hashtable controlsTable = new Hashtable();
	/**
	 * Holds every header and content composite, in the order they were created.
	 */
	Composite itemsComposite;

	private Image closeImage;
	private Image openImage;

	public IPExpandBarImpl(Composite parent, Shell shell, int style) {
		super(parent, checkStyle(SWT.NONE));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		setLayout(layout);
		setBackground(ColorHolder.libraryBackgroundColor);
		itemsComposite = new Composite(this, SWT.NONE);
		GridLayout itemsLayout = new GridLayout(1, false);
		itemsLayout.marginHeight = 0;
		itemsLayout.marginWidth = 0;
		itemsLayout.marginTop = 0;
		itemsLayout.marginBottom = 0;
		itemsLayout.marginLeft = 0;
		itemsLayout.marginRight = 0;
		itemsLayout.verticalSpacing = 0;
		itemsComposite.setLayout(itemsLayout);
		itemsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		itemsComposite.setBackground(ColorHolder.libraryBackgroundColor);
		itemsComposite.layout(true);

		closeImage = ResourceManager.getImage("IP_header_open_13.png", null);
		openImage = ResourceManager.getImage("IP_header_close_13.png", null);

	}

	/**
	 * Clears SWT.H_SCROLL and sets SWT.NO_BACKGROUND. For example, 0 becomes SWT.NO_BACKGROUND.
	 */
	static int checkStyle(int style) {
		int mask = SWT.H_SCROLL;
		style = style & ~mask;
		style = style | SWT.NO_BACKGROUND;
		return style;
	}

	/**
	 * Child order matters: the arrow label at index 0 and the title label at index 1, which both
	 * mouseDown and setCompositeVisible rely on. The mouse listener is attached to the row and
	 * both labels, so a click anywhere on the header reaches mouseDown.
	 */
	public Composite createHeaderComposite(String title, boolean isExpanded) {
		Composite headerComposite = new Composite(itemsComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.numColumns = 2;
		headerComposite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 22;
		headerComposite.setLayoutData(gd);
		headerComposite.setBackground(ColorHolder.expandItemHeaderColor);
		headerComposite.setForeground(ColorHolder.expandItemTitleHeaderColor);
		headerComposite.addPaintListener(this);
		Label arrowLabel = new Label(headerComposite, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent = 2;
		arrowLabel.setLayoutData(gd);
		arrowLabel.setBackground(ColorHolder.expandItemHeaderColor);
		arrowLabel.setForeground(ColorHolder.expandItemTitleHeaderColor);
		arrowLabel.setImage(isExpanded ? openImage : closeImage);
		arrowLabel.addMouseListener(this);
		Label titleLabel = new Label(headerComposite, SWT.NONE);
		titleLabel.setFont(FontsHolder.ARIAL_12_BOLD);
		titleLabel.setBackground(ColorHolder.expandItemHeaderColor);
		titleLabel.setForeground(ColorHolder.expandItemTitleHeaderColor);
		titleLabel.setText(title);
		titleLabel.addMouseListener(this);
		headersTable.put(title, headerComposite);
		headerComposite.addMouseListener(this);

		return headerComposite;
	}

	public void addTitleControl(String title, Composite compositeControl) {
		controlsTable.put(title, compositeControl);
	}

	/**
	 * Expects the composite's layout data to be a GridData; setting exclude makes the hidden
	 * composite take no space when its parent is laid out again.
	 */
	public void setControlVisible(Composite composite, boolean isVisible) {
		composite.setVisible(isVisible);
		((GridData) (composite.getLayoutData())).exclude = !isVisible;
		composite.getParent().layout(true);
	}

	public Composite getControlComposite() {
		return itemsComposite;
	}

	public void paintControl(PaintEvent e) {
		if (e.getSource() instanceof Composite) {
			drawWidget(e.gc, ((Composite) e.getSource()));
		}
	}

	/**
	 * Fills a 5-pixel triangle in the bottom-right corner and sets two edge pixels in the same
	 * color. For client area 0,0,100,22 the triangle is (95,22),(100,22),(100,17) and the points
	 * are (99,17) and (95,21).
	 */
	private void drawWidget(GC gc, Composite comp) {
		Rectangle bounds = comp.getClientArea();

		gc.setBackground(ColorHolder.libraryBackgroundColor);
		int[] poly = { bounds.x + bounds.width - 5, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height - 5, };
		gc.fillPolygon(poly);

		gc.setForeground(ColorHolder.libraryBackgroundColor);
		gc.drawPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 5);
		gc.drawPoint(bounds.x + bounds.width - 5, bounds.y + bounds.height - 1);
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {

		Object source = e.getSource();
		if (source instanceof Composite) {
			// A click on the row itself finds the first label whose text is a registered title;
			// the image-only arrow label has empty text and is passed over.
			Control[] children = ((Composite) source).getChildren();
			for (int i = 0; i < children.length; i++) {
				Control control = children[i];
				if (control instanceof Label) {
					String text = ((Label) control).getText();
					Object object = controlsTable.get(text);
					if (object != null) {
						Composite headerComposite = (Composite) headersTable.get(text);
						if (headerComposite.isEnabled()) {
							setCompositeVisible(object, (Composite) source);
						}
						// Returns after the first match even when the header is disabled, so a
						// disabled section is not toggled.
						return;
					}
				}
			}
		} else if (source instanceof Label) {
			Label label = (Label) source;
			String text = label.getText();
			// The arrow label shows only an image, so its title is read from the sibling title
			// label at index 1.
			if (text == null || text.equals("")) {
				Composite parentComposite = label.getParent();
				Control textControl = parentComposite.getChildren()[1];
				text = ((Label) textControl).getText();
			}
			if (text != null) {
				// Assumes every clicked title has a header entry; the enabled check stops clicks
				// on disabled sections.
				Composite headerComposite = (Composite) headersTable.get(text);
				if (headerComposite.isEnabled()) {
					Object object = controlsTable.get(text);
					if (object != null) {
						setCompositeVisible(object, label.getParent());
					}
				}
			}

		}

	}

	public void setCompositeVisible(Object object, Composite composite) {
		Composite compositeControl = (Composite) object;
		Control[] children = composite.getChildren();
		boolean isDisposed = compositeControl.isDisposed();
		// A disposed content composite cannot be shown, so only the arrow image is reset.
		if (isDisposed) {

			Label arrowLabel = (Label) children[0];
			arrowLabel.setImage(openImage);
		} else {
			boolean visible = compositeControl.isVisible();
			Label arrowLabel = (Label) children[0];
			// The arrow reflects the new state: hiding a visible section sets closeImage and
			// showing a hidden one sets openImage.
			arrowLabel.setImage(visible ? closeImage : openImage);
			setControlVisible(compositeControl, !visible);
			compositeControl.layout(true);

			itemsComposite.layout(true, true);
			Control[] children2 = itemsComposite.getChildren();
			// Treats the children as header/content pairs, so odd indices are content composites.
			// With three sections there are six children and indices 1, 3 and 5 are checked; a
			// leftover odd child at the end is skipped. Each visible content composite gets new
			// GridData filling both directions with a 1-pixel height hint, replacing its previous
			// data, including any exclude flag.
			for (int i = 0; i < children2.length / 2; i++) {

				if (children2[2 * i + 1].isVisible()) {
					GridData gd = new GridData(GridData.FILL_BOTH);
					gd.heightHint = 1;
					gd.minimumHeight = 1;
					children2[2 * i + 1].setLayoutData(gd);
				}
			}
			itemsComposite.redraw();
			itemsComposite.update();
		}
	}

	public void mouseUp(MouseEvent e) {
	}
}
