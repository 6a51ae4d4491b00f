/*
 * Draws the strip beside each partial view: an arrow label, a filler label and an end label in a
 * three-column grid. Clicking the arrow expands or collapses all containers in that view, while
 * clicking the strip itself opens the panels editor. Images and colours are loaded once into
 * static fields by the first instance and shared by all later ones. updateData picks the images
 * from the view's filled count, its previous and next links and the expanded state; start views
 * keep no images.
 */
package com.zennotec.ipp.editors.core.navigation;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.EditorArea;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

class NavigationFlyout extends Composite implements PaintListener, MouseListener {
	private static Image arrowExpanded = null;
	private static Image arrowCollapsed = null;
	private static Image arrowCollapsedDisabled = null;
	private static Image beginningNoPreviousCollapsed = null;
	private static Image beginningNoPreviousCollapsedDisabled = null;
	private static Image beginningNoPreviousExpanded = null;
	
	private static Image arrowEnd = null;
	private static Image arrowEndDisabled = null;
	private static Image endNoNext = null;
	private static Image endNoNextDisabled = null;
	
	static Color colorInside = null;
	static Color colorOutside = null;
	static Color colorStartInside = null;

	Label back = null;
	PartialView parent = null;
	Label arrow = null; 
	Label inner = null;
	
	boolean expanded = false;
	
	public NavigationFlyout(PartialView parent) {
		super(parent, SWT.NONE);
		this.parent = parent;
		// Guarded by arrowExpanded so resources are loaded only on the first construction.
		if (arrowExpanded == null) {
			arrowExpanded = ResourceManager.getImage("IP_NB_start2-4-close_def.png", null);      //$NON-NLS-1$
			arrowCollapsed = ResourceManager.getImage("IP_NB_start2-4-open_def.png", null);   //$NON-NLS-1$
			arrowCollapsedDisabled = ResourceManager.getImage("IP_NB_start2-4-open_dis.png", null);

			beginningNoPreviousCollapsed = ResourceManager.getImage("IP_NB_start1-open_def.png", null);  //$NON-NLS-1$
			beginningNoPreviousExpanded = ResourceManager.getImage("IP_NB_close1-open_def.png", null);
			beginningNoPreviousCollapsedDisabled = ResourceManager.getImage("IP_NB_start1-open_dis.png", null);
			
			arrowEnd = ResourceManager.getImage("IP_NB_end1-3_def.png", null);   //$NON-NLS-1$
			arrowEndDisabled = ResourceManager.getImage("IP_NB_end1-3_dis.png", null);  //$NON-NLS-1$

			endNoNext = ResourceManager.getImage("IP_NB_end4_def.png", null);    //$NON-NLS-1$
			endNoNextDisabled = ResourceManager.getImage("IP_NB_end4_dis.png", null);  //$NON-NLS-1$
			
			arrowExpanded = ResourceManager.getImage("IP_NB_start2-4-close_def.png", null);      //$NON-NLS-1$
			arrowExpanded = ResourceManager.getImage("IP_NB_start2-4-close_def.png", null);      //$NON-NLS-1$

			colorInside = new Color(getDisplay(), 122, 131, 136);
			colorOutside = new Color(getDisplay(), 122, 131, 136);
			colorStartInside = new Color(getDisplay(), 176, 181, 184);
		}
		addMouseListener(this);
		GridLayout gl = new GridLayout(3, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
		setBackground(colorOutside);
		addPaintListener(this);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		setBackgroundMode(SWT.NONE);

		arrow = new Label(this, SWT.NONE);
		arrow.addMouseListener(this);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		// The arrow column is given a fixed height hint of 82 pixels.
		gd.heightHint = 82;
		gd.horizontalIndent = 0;
		gd.horizontalAlignment = SWT.BEGINNING;

		arrow.setLayoutData(gd);
		
		inner = new Label(this, SWT.NONE);
		this.setBackground(colorOutside);
		gd = new GridData(GridData.FILL_BOTH);
		inner.setLayoutData(gd);
		
		back = new Label(this, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		back.setLayoutData(gd);
		updateData();
	}
	
	public void updateData() {
		// Start views keep their labels without images.
		if (parent.start) {
			return;
		}
		// An empty view is collapsed first; toggleExpanded calls back into this method, but
		// expanded is then false, so the recursion stops after one step.
		if (parent.filled == 0) {
			if (expanded) {
				toggleExpanded();
			}
			// A view without a next view gets the closing end image, and one without a previous
			// view gets the beginning image.
			if (parent.next != null) {
				back.setImage(arrowEndDisabled);
			} else {
				back.setImage(endNoNextDisabled);
			}
			if (parent.previous != null) {
				arrow.setImage(arrowCollapsedDisabled);
			} else {
				arrow.setImage(beginningNoPreviousCollapsedDisabled);
			}
		} else {
			if (parent.next != null) {
				back.setImage(arrowEnd);
			} else {
				back.setImage(endNoNext);
			}
			if (parent.previous != null) {
				arrow.setImage(expanded?arrowExpanded:arrowCollapsed);
			} else {
				arrow.setImage(expanded ? beginningNoPreviousExpanded : beginningNoPreviousCollapsed);
			}
		}
	}
	
	 
	 
	public void drawBackground(GC gc, int x, int y, int width, int height) {
	}
	
	
	public void paintControl(PaintEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		// Only the strip and the arrow label have this listener; the source tells a strip click,
		// which opens the panels editor, from an arrow click, which toggles.
		if (e.getSource() == this) {
			EditorArea.setActiveEditor("panels.editor", ((IObject)parent.editor.getData()).getParent());
			return;
		}
		toggleExpanded();
	}

	/**
	 * The new state is applied to every container in the view, the view's top margin becomes 7
	 * pixels when expanded and 0 otherwise, and the view's parent, the editor's scrolled content,
	 * is laid out again so the scroll range follows.
	 */
	public void toggleExpanded() {
		expanded = !expanded;
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof NavigationContainer) {
				((NavigationContainer)children[i]).setExpanded(expanded);
			}
		}
		((GridLayout)parent.getLayout()).marginTop = (expanded?7:0);
		updateData();
		parent.getParent().layout(true);
	}

	
	public void mouseUp(MouseEvent e) {
	}
	
	public void mouseDoubleClick(MouseEvent e) {
	}
}
