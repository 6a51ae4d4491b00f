package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.LogicFunctionEditor;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

// Used to show tool tip for different logical elements and their properties when mouse is hovering over them.
public class FigureToolTip extends Figure implements MouseMotionListener {
	
	private ElementFigure parent;
	private Rectangle rect;
	private String text;
	
	/**
	 * Measures the default name once, so rect holds a real size before mouseMoved first compares
	 * shell sizes against it.
	 */
	public FigureToolTip(ElementFigure parent) {
		
		this.parent = parent;
		
		// Start with the default logic element name.
		text = Constants.FUNCTION_NAME.get(parent.element.getClass().getName());
		
		if (text == null) {
			
			text = "";
		}
		
		GC gc = new GC(Display.getCurrent());
		Point p = gc.textExtent(text);
		gc.dispose();
		
		rect = new Rectangle(0, 0, p.x, p.y);
		
		// Need to track user's mouse movement for showing tool tips on mouse hovering.
		parent.addMouseMotionListener(this);
	}
	
	/**
	 * Recomputes the text on every call from the cursor position, so the tip changes as the mouse
	 * moves between anchors and the body; it also replaces rect.
	 */
	@Override
	public Rectangle getBounds() {
		
		// Find mouse cursor position.
		org.eclipse.swt.graphics.Point mouseLocation = Display.getCurrent().getCursorLocation();
		
		// Find editor element location on screen.
		org.eclipse.swt.graphics.Point elementLocation = LogicEditorApplication.editor.graphicalComposite.getGraphicalViewer().getControl().toDisplay(parent.element.getLocation().getSWTPoint());
		
		// Get offset caused by scrolling.
		org.eclipse.draw2d.geometry.Point viewPoint = ((FigureCanvas)LogicEditorApplication.editor.graphicalComposite.getGraphicalViewer().getControl()).getViewport().getViewLocation();
		
		// Get mouse cursor relative position to currently selected element.
		int x = mouseLocation.x + viewPoint.x - elementLocation.x;
		int y = mouseLocation.y + viewPoint.y - elementLocation.y;
		
		try {

			// Input anchors lie in the left band from -2 to 9 px; the height limit assumes 20 px
			// per anchor, so two inputs cover y below 60.
			if (x >= -2 && x < 10 && parent.getInputsCount() > 0 && y < 20 * (parent.getInputsCount() + 1)) {										
			
				// Check if user hovers mouse over input anchor.
				int anchor = LogicFunctionEditor.getAnchorIndex(y, parent.element, true);
				text = parent.element.getInputToolTipText(anchor);
			} 
			else if (x <= parent.getSize().width && x > parent.getSize().width - 10 && parent.getOutputsCount() > 0 && y < 20 * (parent.getOutputsCount() + 1)) {
				
				// Check if user hovers mouse over output anchor.
				int anchor = LogicFunctionEditor.getAnchorIndex(y, parent.element, false);
				text = parent.element.getOutputToolTipText(anchor);
			}
			else {
				
				// User hovers mouse over logical element, not over any anchor.
				
				// Check if element tool tip text is set.
				text = parent.element.getToolTipText();
				
				if (text == null) {
					
					// Tool tip for element is not set, get default one.
					text = Constants.FUNCTION_NAME.get(parent.element.getClass().getName());
				}
				
				// Also display element's name property, if set.
				Object name = parent.element.getNode().getProperty("NAME");
				
				// Comment elements never get a name line, and an empty name adds nothing.
				if (name != null && !"".equals(name) && !(parent.element instanceof CommentElement)) {					
					
					text += Constants.LINE_SEPARATOR + name;
				}
			}
		} catch (Throwable t){
			
			// A failure is only logged; the text measured below is whatever was last assigned.
			LogUtil.logError(this.getClass(), "Error in getBounds()", t);
		}
		
		if (text == null) {
			
			text = "";
		}
		
		// Calculate tool tip text block size.
		GC gc = new GC(Display.getCurrent());
		Point p = gc.textExtent(text);
		gc.dispose();
		
		rect = new Rectangle(0, 0, p.x, p.y);
		
		return rect;
	}

	protected void paintFigure(Graphics g) {

		// Resizes the tip shell before drawing; passing null skips the repaint, so painting does
		// not trigger itself again.
		mouseMoved(null);
				
		// Just draw text.
		g.drawText(text, new org.eclipse.draw2d.geometry.Point(0, 0));
	}

	public void mouseDragged(MouseEvent me) {}

	public void mouseEntered(MouseEvent me) {}

	public void mouseExited(MouseEvent me) {}

	public void mouseHover(MouseEvent me) {}

	public void mouseMoved(MouseEvent me) {
		
		/*
		 * The tool tip is drawn in a separate Shell. Find that shell and
		 * resize and move it on mouse move so it follows the cursor and
		 * fits the current tool tip text.
		 */
		
		// Get all shells from current display.
		Shell[] sh = Display.getCurrent().getShells();
		
		// Shells are matched by the size from the previous measurement, so rect must still hold it
		// here; getBounds below replaces it.
		for (int i = 0; i < sh.length; i++) {
			
			// Look for a shell with the last calculated size and the tool tip style bits.
			if (sh[i].getSize().x == rect.width + sh[i].getBorderWidth() * 2 
				&& sh[i].getSize().y == rect.height + sh[i].getBorderWidth() * 2
				&& (sh[i].getStyle() & (SWT.ON_TOP | SWT.TOOL)) > 0) {
				
				// Calculate tool tip text block size.
				Rectangle rectangle = getBounds();
				
				sh[i].setSize(rectangle.width + sh[i].getBorderWidth() * 2, rectangle.height + sh[i].getBorderWidth() * 2);
				
				// Position tool tip below mouse cursor.
				org.eclipse.swt.graphics.Point p = Display.getCurrent().getCursorLocation();
				// Placing the tip 25 px below the cursor keeps it from sitting under the pointer.
				sh[i].setLocation(p.x, p.y + 25);
			}
		}
		
		if (me != null) {
			
			repaint();
		}		
	}
}
