/*
 * Scene is a SceneElement that holds child elements, either nested Scene objects or plain
 * elements, each built from the SceneData and delay lists at the same index. draw creates the SWT
 * canvas, registers it for copy, cut, delete and paste, fills two time fields from the delay, and
 * then creates and draws each child. paintControl draws the start-time label, the delay bar, the
 * body, the name and the group address, plus a focus frame around the focused control. copy, cut
 * and delete first pass the call to the editor's selected element when that element's data is not
 * this scene's data. They then record state on the editor through its marked and selected element
 * setters.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class Scene extends SceneElement {
	/**
	 * Child elements in display order; delete relies on their order matching the data's element
	 * list.
	 */
	private Vector<SceneElement> elements;
	private DPTime delayTime;
	String title;
	
	public Scene(SceneData sd, DPTime d, SceneEditor ed) {
		super(sd, d, ed);
		editor = ed;
		// The delay is also kept here because draw and paintControl read its hours, minutes and
		// seconds.
		delayTime = d;
		elements = new Vector<SceneElement>();
	}
	
	/**
	 * @return current name of the Scene
	 */
	public String getName() {
		return data.getName();
	}
	
	/**
	 * Sets name of the Scene
	 */
	public void setName(String n) {
		data.setName(n);
	}
	
	/**
	 * @return number of the Scene
	 */
	public int getNumber() {
		return data.getNumber();
	}
	
	/**
	 * Sets the number of the Scene
	 */
	public void setNumber(int n) {
		data.setNumber(n);
	}
	
	public SceneElement getSceneElement(int i) {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside
		// 0..elements.size()-1.
		return elements.elementAt(i);
	}

	public void addSceneElement(SceneElement se) {
		se.setParentScene(this);
		elements.add(se);
	}
	
	public int size() {
		// Counted from the data's element list, not from the elements vector, so it already
		// reflects children before draw has built them.
		return data.getElementsData().size();
	}
	
	public int removeElement(SceneElement se) {
		// The index is read before removal, so delete can remove the data entry at the same
		// position; it is -1 when the element is absent.
		int i = elements.indexOf(se);
		elements.remove(se);
		return i;
	}
	
	public void draw(Composite c) {
		main = new Canvas(c, SWT.NONE);
		// Two columns with every margin and spacing set to zero, so the time fields and children
		// sit flush against the painted areas.
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		main.setLayout(gl);
		GridData gd = new GridData();
		gd.widthHint = 655;
		gd.horizontalSpan = 6;
		// A scene without children gets a fixed height of 42, the same as the delay bar
		// paintControl draws.
		if (size() == 0) {
			gd.heightHint = 42;
		}
		main.setLayoutData(gd);
		
		// Routes the workbench copy, cut, delete and paste commands to this scene while its canvas
		// is active.
		ActionRegistry.registerAction(main, this, ICopyAction.class);
		ActionRegistry.registerAction(main, this, ICutAction.class);
		ActionRegistry.registerAction(main, this, IDeleteAction.class);
		ActionRegistry.registerAction(main, this, IPasteAction.class);
		
		main.addPaintListener(this);
		
		timeAtext = new CTextField(main, SWT.RIGHT);
		gd = new GridData(25, 20);
		gd.horizontalIndent = 78;
		gd.verticalIndent = 11;
		timeAtext.setLayoutData(gd);
		timeAtext.setBackground(main.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		timeAtext.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		timeAtext.addFocusListener(this);
		timeAtext.addKeyListener(this);
		// In hours:minutes mode field A shows the hours; otherwise it shows the total minutes,
		// e.g. 1 h 5 min gives "65" and 0 h 7 min gives "07". A single digit gets a leading zero.
		timeAtext.setText(SceneEditor.getInstance().isRadioHMselected() ? 
				(delayTime.getHours() < 10 ? "0" + delayTime.getHours() : delayTime.getHours() + "") :
				(delayTime.getHours() * 60 + delayTime.getMinutes() < 10 ? "0" + delayTime.getMinutes() : 
					(delayTime.getHours() * 60 + delayTime.getMinutes()) + ""));
		
		timeBtext = new CTextField(main, SWT.RIGHT);
		gd = new GridData(25, 20);
		gd.horizontalIndent = 8;
		gd.verticalIndent = 11;
		timeBtext.setLayoutData(gd);
		timeBtext.setBackground(main.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		timeBtext.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		timeBtext.addFocusListener(this);
		timeBtext.addKeyListener(this);
		// Field B shows the minutes in hours:minutes mode and the seconds otherwise, padded the
		// same way, e.g. 3 s gives "03".
		timeBtext.setText(SceneEditor.getInstance().isRadioHMselected() ? 
				(delayTime.getMinutes() < 10 ? "0" + delayTime.getMinutes() : delayTime.getMinutes() + "") :
				(delayTime.getSeconds() < 10 ? "0" + delayTime.getSeconds() : delayTime.getSeconds() + ""));
		
		// A zero delay leaves the stored time empty; any other value is stored as "A:B", e.g.
		// "01:05".
		if (timeAtext.getText().equals("00") && (timeBtext.getText().equals("00"))) {
			data.setTime("");
		} else {
			data.setTime(timeAtext.getText() + ":" + timeBtext.getText());
		}
		
		for (int i=0; i<size(); i++) {
			SceneData sd = data.getElementsData().get(i);
			SceneElement elem = null;
			if (sd.isScene()) {
				// Children that are scenes become Scene objects, so nested scenes get this class's
				// drawing and editing behavior.
				elem = new Scene(sd, data.getDelayElements().get(i), editor);
			} else {
				elem = new SceneElement(data.getElementsData().get(i), data.getDelayElements().get(i), editor);
			}

			elements.add(elem);
			elem.setParentScene(this);
			elem.drawAsSet(main);
		}
		
		// Turning redraw off and back on makes the canvas repaint once the children are added.
		main.setRedraw(false);
		main.setRedraw(true);
		
		// Lays out the parent and all of its descendants, so the new canvas and children get their
		// sizes.
		c.layout(true, true);
		//adds drag listener as well
		addDragListener(main, sources);
	}
	
	public void dragStart(DragSourceEvent event) {
		// Records the canvas and this scene on the editor, which uses them to locate the moved
		// element.
		editor.setDragFrom(main);
		editor.setMovedElement(this);
	}
	
	public void focusGained(FocusEvent e) {
		// A null event bypasses the selection logic and goes straight to the superclass.
		if (e == null) {
			super.focusGained(e);
			return;
		}
		
		try {	
			if (editor.getSelectedElement() != null) {
				editor.getSelectedElement().unselect();
			}

			// The editor's combos are enabled and filled with this scene's type, behavior, store
			// and start mode.
			editor.enableCombos(true);
			editor.setCombosValues(data.getSceneType(), data.getBehavior(),
					data.getStore(), data.getStartMode());
			focused = true;

			if (e != null) {
				// The workbench key filter stays off while the scene has focus; focusLost turns it
				// back on.
				PlatformUI.getWorkbench().getContextSupport().setKeyFilterEnabled(false);
			}		
			main.setRedraw(false);
			main.setRedraw(true);

			// The editor's selected composite and element are updated last, after the previous
			// selection has been unselected.
			editor.setSelectedComposite(main);
			editor.setSelectedElement(this);
		} catch (RuntimeException e1) {
			LogUtil.logError(getClass(), "focusGained() " + e, e1);
		}
	}
	
	public void paintControl(PaintEvent e) {
		GC gc = e.gc;		
		Control comp = getFocused();
		Control current = (Control)e.getSource();
		
		// Translating the control's own origin to the display and back gives its local origin, the
		// reference point for every shape below.
		Point p = current.toDisplay(0, 0);
		p = current.toControl(p);
		
		if (!drawNormal) {
			super.paintControl(e);
		} else {
			// Formats the starting time with the same mode rules as the time fields, e.g. start
			// 0:07:03 in minutes:seconds mode gives "07:03". It is drawn only when the delay is
			// not zero.
			String time = (SceneEditor.getInstance().isRadioHMselected() ? 
					(startingHour < 10 ? "0" + startingHour : startingHour + "") :
					(startingHour * 60 + startingMinute < 10 ? "0" + startingMinute : 
						(startingHour * 60 + startingMinute) + "")) + 
					":" + (SceneEditor.getInstance().isRadioHMselected() ? 
					(startingMinute < 10 ? "0" + startingMinute : startingMinute + "") : 
						(startingSecond < 10 ? "0" + startingSecond : startingSecond + ""));
			if ((this.delayTime.getHours() != 0) || (this.delayTime.getMinutes() != 0) || (this.delayTime.getSeconds() != 0)) {
				gc.drawText(time, p.x, p.y);
			}
			
			gc.setBackground(this.delayColor);
			// The delay bar is 9x42 at x+38; the body is 601x32 at x+54, y+5, and spans to the 655
			// width hint.
			gc.fillRectangle(p.x + 38, p.y, 9, 42);
			gc.setBackground(this.elementsColor);
			gc.fillRectangle(p.x + 54, p.y + 5, 601, 32);
			
			// Fake data shows the missing-scene message followed by the 1-based number, e.g.
			// number 2 prints "... 3"; otherwise the scene name is drawn.
			gc.drawText(data.isFake() ? Messages.getString("consistency.check.error.default.scene.missing") + " " + (data.getNumber() + 1) : getName(),
					p.x + 165, p.y + 13);
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			gc.drawText(":", p.x + 111, p.y + 14);
			if (data.getGA() != null) {
				gc.drawText(data.getGA().getAddressAsString() + " " + data.getGA().getName(), p.x + 189, p.y + 13);
			}
		}
		
		// The focus frame is three nested rectangles, two dark blue and one white. For an empty
		// 655x42 control this gives x=54, y=5, width 601 and height 37, so the boxes are 600x34,
		// 598x32 and 596x30.
		if (comp != null) {
			Point pt = comp.toDisplay(0, 0);
			pt = current.toControl(pt);
			int x = pt.x + 54;
			int y = pt.y + 5;
			int width = comp.getSize().x - 54;
			int height = (this instanceof Scene) ? (comp.getSize().y - 5) : (comp.getSize().y - 10);
			gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			gc.drawRectangle(x, y, width - 1, size() == 0 ? height - 3 : height + 4);
			gc.drawRectangle(x + 1, y + 1, width - 3, size() == 0 ? height - 5 : height + 2);
			gc.setForeground(comp.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.drawRectangle(x + 2, y + 2, width - 5, size() == 0 ? height - 7 : height);
		}
	}
	
	public void focusLost(FocusEvent e) {
		// The lost-focus event is kept in a field before the key filter is turned back on.
		this.e = e;
		PlatformUI.getWorkbench().getContextSupport()
				.setKeyFilterEnabled(true);

		try {
			super.focusLost(e);
			focused = false;
			
			main.setRedraw(false);
			main.setRedraw(true);
		} catch (Exception e1) {
			LogUtil.logError(getClass(), "focusLost() " + e, e1);
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		// The clone gets the same data and delay objects and a new, empty element list; no widgets
		// are created until it is drawn.
		Scene cloned = new Scene(data, delayTime, editor);
		cloned.setActive(data.isActive());
		return cloned;
	}

	public void copy(Control c) {
		// When another element's data is selected the call goes to that element, so the command
		// acts on the real selection.
		if (editor.getSelectedElement() != null 
				&& this.data != editor.getSelectedElement().getData()) {
			editor.getSelectedElement().copy(c);
			return;
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		
		// When a static block is selected nothing is marked and the previous mark is cleared.
		if (!editor.isStaticBlockSelected()) {
			try {
				editor.setMarkedComposite(main);
				editor.setMarkedElement(data);
				editor.setMarkedTime(delayTime);
				// A scene without a parent is attached to the editor's current scene so the
				// repaint has a target.
				if (parentScene == null) {
					setParentScene(editor.getCurrentScene());
				}
				editor.repaint(parentScene);
			} catch (RuntimeException e) {
				LogUtil.logError(getClass(), "copy() " + c, e);
			}
		} else {
			editor.setMarkedElement(null);
		}
	}
	
	public void cut(Control c) {
		if (editor.getSelectedElement() != null 
				&& this.data != editor.getSelectedElement().getData()) {
			editor.getSelectedElement().cut(c);
			return;
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		
		if (!editor.isStaticBlockSelected()) {
			try {
				// Marks this scene's data and delay for a later paste and then removes the scene
				// through delete.
				editor.setMarkedElement(data);
				editor.setMarkedTime(delayTime);
				delete(c);
			} catch (RuntimeException e) {
				LogUtil.logError(getClass(), "cut() " + c, e);
			}
		} else {
			editor.setMarkedElement(null);
		}
	}
	
	public void delete(Control c) {
		if (editor.getSelectedElement() != null 
				&& this.data != editor.getSelectedElement().getData()) {
			editor.getSelectedElement().delete(c);
			return;
		}
		if (editor.getSelectedElement() == null) {
			return;
		}
		
		if (!editor.isStaticBlockSelected()) {
			try {
				// The grandparent is captured before the canvas is disposed and main is set to
				// null, since it is still needed for resizing and layout.
				Composite parent1 = main.getParent();
				Composite parent2 = parent1.getParent();
				main.addDisposeListener(this);
				main.dispose();
				main = null;
				
				if (parentScene == null) {
					setParentScene(editor.getCurrentScene());
				}
				// Removes this element from the parent's vector and the parent's data at the same
				// index.
				getParentSceneData().getElementsData().remove(parentScene.removeElement(this));				
				
				// When the last child is removed the editor is told to exclude its content; paste
				// turns that off again.
				if (parentScene.size() == 0) {
					editor.excludeContent(true);
				}
				
				// The grandparent is resized to its preferred size.
				parent2.setSize(parent2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				// The timing is recalculated and the parent repainted after removal so later
				// elements move up in time.
				editor.calculateTime(parentScene);
				editor.repaint(parentScene);
				parent2.layout(true, true);
			} catch (Exception e) {
				LogUtil.logError(getClass(), "delete() " + c, e);
			}
		}
	}
	
	public void paste(Control c) {
		try {
			// Content is included again before the editor pastes the marked element.
			editor.excludeContent(false);
			editor.pasteAction();
		} catch (RuntimeException e) {
			LogUtil.logError(getClass(), "paste() " + c, e);
		}
	}
	
	protected void unselect() {
        if ((main==null) || (main.isDisposed())) {
            return;
        }  
    }

	public boolean isActive() {
		return data.isActive();
	}
	
	public void setActive(boolean b) {
		data.setActive(b);
	}
	
	public Vector<SceneElement> getElements() {
		// Returns the live vector, so changes by callers affect this scene directly.
		return elements;
	}
	
	public void setElements(Vector<SceneElement> elements) {
		this.elements = elements;
	}
}
