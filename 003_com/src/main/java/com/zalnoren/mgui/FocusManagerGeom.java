/*
 * Moves keyboard focus between components by screen position. Arrow presses on a component that
 * has temporary focus, or that does not manage focus, go to focusDirection, which picks the
 * nearest child of the focus cycle root in that direction. Enter and Escape switch a
 * focus-managing component between temporary and permanent focus. lastID and lastMods let a
 * consumed press also swallow the next event. When the mgui.fm.blink system property is true, a
 * Timer flips focusPainted and repaints the focused component. Next/previous traversal does
 * nothing here.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * FocusManagerGeom moves the focus using the component geometry alone.
 */
public class FocusManagerGeom extends FocusManager {

	/**
	 * The focus border for all focused components.
	 */
	protected AbstractBorder focusBorder;

	/**
	 * <code>true</code> when the focus is currently painted.
	 */
	protected boolean focusPainted;

	/**
	 * A {@link Timer} instance used for the focus blinking.
	 */
	protected Timer blinker;

	/** Creates a new FocusManager and assigns the border */
	public FocusManagerGeom() {
		focusBorder = new LineBorder(LookAndFeel.getLFColor("Defaults", "Focus"), 2); //$NON-NLS-1$ //$NON-NLS-2$
		focusPainted = true;

		// Boolean.getBoolean is true only when the system property is set to "true", so blinking
		// is off by default.
		if(Boolean.getBoolean("mgui.fm.blink")) { //$NON-NLS-1$
			int delay = 0;
			delay = LookAndFeel.getInt(System.getProperty("mgui.fm.blink.delay"), 500); //$NON-NLS-1$
			// Any delay below 1 becomes 500 ms, so "0" or "-20" both blink every 500 ms.
			if(delay < 1)
				delay = 500;

			// This manager is the timer's listener, so actionPerformed must tell blinker ticks
			// apart from other action sources.
			blinker = new Timer(delay, 0, true, this, -1,
								(EventQueue) Env.getShared().getEventQueueController().getEventQueueObject());
			blinker.start();
		}
	}

	public int getMappedKeyCode(int keyCode) {
		// Enter is reported as Space, so components see the Space code when Enter is pressed.
		if(keyCode == KeyEvent.M_VK_ENTER)
			keyCode = KeyEvent.M_VK_SPACE;
		return keyCode;
	}

	public AbstractBorder getFocusBorder() {
		return focusBorder;
	}

	public int getFocusThickness() {
		return 2;
	}

	public boolean isFocusPainted() {
		return focusPainted;
	}

	/**
	 * These hold the ID and modifiers of the last consumed event, and are updated only when
	 * something is consumed.
	 */
	int lastID = -1;
	int lastMods = -1;

	public void processKeyEvent(Focusable source, KeyEvent event) {
		if(source == null)
			return;

		if(!focusManagerEnabled)
			return;

		int keyCode = event.getKeyCode();
		boolean enter = keyCode == KeyEvent.M_VK_ENTER;
		boolean esc = keyCode == KeyEvent.M_VK_ESCAPE;
		// Only Enter, Escape and the four arrows pass this check; any other key is left to the
		// component.
		if(!enter && !esc
			&& keyCode != KeyEvent.M_VK_UP	&& keyCode != KeyEvent.M_VK_DOWN
			&& keyCode != KeyEvent.M_VK_LEFT && keyCode != KeyEvent .M_VK_RIGHT)
			return;

		int id = event.getID();
		int mods = event.getModifiers();

		boolean isMgr = source.isManagingFocus();

		switch(id) {
			case KeyEvent.KEY_PRESSED: {
				if(enter || esc) {
					if(source instanceof PComponent) {
						boolean tmp;
						tmp = ((PComponent) source).hasTemporaryFocus();

						if(enter) {
							// Exit the temporary focus
							if(tmp && isMgr) {
								// A focus-managing component holding temporary focus takes
								// permanent focus on Enter.
								source.requestFocus(false);
								if(DEBUG)
									System.out.println("FM Debug: Consuming Enter on a temporarily focused component..."); //$NON-NLS-1$
								event.consume();
							}
						}
						else {	// esc
							if(!tmp && isMgr) {
								// Escape does the reverse, moving a permanently focused component
								// that manages focus back to temporary focus.
								source.requestFocus(true);
								if(DEBUG)
									System.out.println("FM Debug: Consuming Escape on a permanently focused component..."); //$NON-NLS-1$
								event.consume();
							}
						}
					}
				}
				else if((source instanceof PComponent)
					&& (((PComponent) source).hasTemporaryFocus() || !isMgr)) {
					// For Key arrows
					if(focusDirection(source, true, keyCode)) {
						// The arrow is consumed only when a neighbour actually took focus;
						// otherwise the component still receives it.
						if(DEBUG)
							System.out.println("FM Debug: Consuming key arrows on a temporarily or non-managing component..."); //$NON-NLS-1$
						event.consume();
					}
				}
			}
			break;

			default: {
				// A non-press event with the same modifiers as a consumed press is consumed as
				// well. That sets lastID to its own ID, so after press then typed, a following
				// release with the same modifiers is not consumed.
				if((mods == lastMods) && (lastID == KeyEvent.KEY_PRESSED)) {
					if(DEBUG)
						System.out.println("FM Debug: Consuming after a key press..."); //$NON-NLS-1$
					event.consume();
				}
			}
			break;
		}

		if(event.isConsumed()) {
			lastID = id;
			lastMods = mods;
		}
	}

	/**
	 * The search starts at the parent, so comp is never its own root; it returns null when no
	 * ancestor is a cycle root.
	 */
	protected static Focusable getFocusCycleRoot(Focusable comp) {
		Focusable root = null;
		comp = comp.getFocusableParent();
		while(comp != null) {
			if(comp.isFocusCycleRoot()) {
				root = comp;
				break;
			}
			comp = comp.getFocusableParent();
		}

		return root;
	}

	protected boolean focusDirection(Focusable comp, boolean temporary, int keyCode) {
		Rectangle r = com.zalnoren.mgui.gfx.Rectangle.getRectangle
			(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());

		Rectangle visRect = null;
		// Inside a PViewport only the visible part counts, and translate moves getVisibleRect from
		// comp's space into its parent's space.
		if((comp instanceof PComponent) && (((PComponent) comp).getParent() instanceof PViewport)) {
			visRect = ((PComponent) comp).getVisibleRect();
			visRect.translate(comp.getX(), comp.getY());
		}
		else
			visRect = com.zalnoren.mgui.gfx.Rectangle.getRectangle
				(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());

		// A component that is scrolled fully out of view or has zero size moves no focus.
		if(visRect.isEmpty()) {
			Recycler.recycle(visRect);
			return false;
		}

		boolean hasArrows = false;
		// With no cycle root nothing is searched, and false is returned.
		Focusable root = getFocusCycleRoot(comp);
		if(root != null) {
			Rectangle newVisRect = com.zalnoren.mgui.gfx.Rectangle.getRectangle
				(visRect.x, visRect.y, visRect.width, visRect.height);
			// The rectangle is mapped from comp's parent into the root's space so it can be
			// compared with the child bounds the root returns.
			Rectangle convVisRect = PGUIUtilities.convertRectangle
				(comp.getFocusableParent(), newVisRect, root);
			Recycler.recycle(newVisRect);
			convVisRect.data = comp;
			Rectangle[] children = null;
			try {
				// Each child rectangle's data holds its Focusable. The focusX method that runs
				// recycles the array's rectangles itself.
				children = root.getFocusableChildrenAndBounds();
				switch(keyCode) {
					case KeyEvent.M_VK_LEFT:
						hasArrows = focusLeft(convVisRect, children, temporary);
					break;

					case KeyEvent.M_VK_RIGHT:
						hasArrows = focusRight(convVisRect, children, temporary);
					break;

					case KeyEvent.M_VK_DOWN:
						hasArrows = focusDown(convVisRect, children, temporary);
					break;

					case KeyEvent.M_VK_UP:
						hasArrows = focusUp(convVisRect, children, temporary);
					break;
				}
			}
			catch(Throwable t) {
				// If a failure occurs, the children are recycled here with data cleared so the
				// pool keeps no component references.
				if(children != null)
					for(int i = children.length - 1; i >= 0; --i) {
						LFObject obj = (LFObject) children[i];
						if(obj != null) {
							obj.data = null;
							Recycler.recycle(obj);
						}
					}

				if(DEBUG)
					t.printStackTrace();
			}
			// data is cleared before recycling so the pooled rectangle no longer refers to comp.
			convVisRect.data = null;
			Recycler.recycle(convVisRect);
		}

		return hasArrows;
	}

	/**
	 * While this is false, the cone filter in the four direction methods is skipped.
	 */
	boolean CHECK_ANGLE = false;

	/**
	 * The reference point is the middle of r's left edge. Because dy is already squared, the score
	 * is dx² + 2·dy². For r=(100,50,40,20), px=100 and py=60. A child at (20,40,60,20) has x=80
	 * and y=50, so d=400+100+100=600.
	 */
	protected boolean focusLeft(Rectangle r, Rectangle[] others, boolean temporary) {
		Focusable focus = null;
		if(others != null) {
			Focusable tempFocus = null;
			int px = r.x;
			int py = r.y + r.height / 2;
			Rectangle pr;
			int d;
			long min = Long.MAX_VALUE;
			int x, y, dx, dy;
			for(int i = 0; i < others.length; ++i) {
				pr = others[i];
				if((pr == null) || pr.equals(r))
					continue;

					x = pr.x + pr.width;
					// The 10-pixel slack lets a neighbour that slightly overlaps still count as
					// being to the left.
					if(x > px + 10)	// OFFSET
						continue;

					y = pr.y + pr.height / 2;
					if(CHECK_ANGLE && Math.abs(x - px) < 0.75 * Math.abs(y - py))
						continue;

					dx = px - x;
					dx *= dx;

					dy = py - y;
					dy *= dy;

					d = dx;

					d += dy + (dy < 0 ? -dy : dy);

					// The strict comparison means that on a tie the earlier child in the array
					// wins.
					if(d < min) {
						min = d;
						tempFocus = (Focusable) pr.data;
					}
			}

			// The focus target was already taken from data, so every rectangle, the winner's
			// included, can go back to the pool.
			for(int i = 0; i < others.length; ++i)
				Recycler.recycle(others[i]);

			others = null;

			focus = tempFocus;
			tempFocus = null;
		}

		if(focus != null)
			focus.requestFocus(temporary);

		return focus != null;
	}

	protected boolean focusUp(Rectangle r, Rectangle[] others, boolean temporary) {
		Focusable focus = null;

		if(others != null) {
			Focusable tempFocus = null;
			// The reference point is the middle of the top edge, and the score is 2·dx² + dy²,
			// favouring vertical alignment. For r=(100,100,40,20), px=120 and py=100. A child at
			// (110,60,40,20) gives x=130 and y=80, so d=100+400+100=600.
			int px = r.x + r.width / 2;
			int py = r.y;
			Rectangle pr;
			int d;
			long min = Long.MAX_VALUE;
			int x, y, dx, dy;
			for(int i = 0; i < others.length; ++i) {
				pr = others[i];
				if((pr == null) || pr.equals(r))
					continue;

					y = pr.y + pr.height;
					// Children whose bottom edge lies more than 10 px below r's top are skipped.
					if(y > py + 10)	// OFFSET
						continue;

					x = pr.x + pr.width / 2;
					if(CHECK_ANGLE && Math.abs(x - px) * 0.75D > Math.abs(y - py))
						continue;

					dx = px - x;
					dx *= dx;

					dy = py - y;

					d = dx;

					d += dy*dy + (dx < 0 ? -dx : dx);

					if(d < min) {
						min = d;
						tempFocus = (Focusable) pr.data;
					}
			}

			for(int i = 0; i < others.length; ++i)
				Recycler.recycle(others[i]);

			others = null;

			focus = tempFocus;
			tempFocus = null;
		}

		if(focus != null)
			focus.requestFocus(temporary);

		return focus != null;
	}

	protected boolean focusRight(Rectangle r, Rectangle[] others, boolean temporary) {
		// The reference point is the middle of the right edge; children whose left edge is more
		// than 10 px left of it are skipped. The score is dx² + 2·dy², as in focusLeft.
		int px = r.x + r.width;
		int py = r.y + r.height / 2;
		long min = Long.MAX_VALUE;
		Focusable tempFocus = null;

		Rectangle pr;
		int x, y, dx, dy;
		int d;

		if(others != null) {
			for(int i = 0; i < others.length; ++i) {
				pr = others[i];
				if((pr == null) || pr.equals(r))
					continue;

					x = pr.x;
					if(x < px - 10)	// OFFSET
						continue;

					y = pr.y + pr.height / 2;
					if(CHECK_ANGLE && Math.abs(x - px) < 0.75 * Math.abs(y - py))
						continue;

					dx = px - x;
					dx *=  dx;

					dy = py - y;
					dy *= dy;

					d = dx;

					d += dy + (dy < 0 ? -dy : dy);

					if(d < min) {
						min = d;
						tempFocus = (Focusable) pr.data;
					}
			}

			for(int i = 0; i < others.length; ++i)
				Recycler.recycle(others[i]);

			others = null;
		}

		if(tempFocus != null)
			tempFocus.requestFocus(temporary);

		return tempFocus != null;
	}

	protected boolean focusDown(Rectangle r, Rectangle[] others, boolean temporary) {
		Focusable focus = null;

		if(others != null) {
			Focusable tempFocus = null;
			// The reference point is the middle of the bottom edge; children whose top is more
			// than 10 px above it are skipped. The score is 2·dx² + dy², as in focusUp.
			int px = r.x + r.width / 2;
			int py = r.y + r.height;
			Rectangle pr;
			int d;
			long min = Long.MAX_VALUE;
			int x, y, dx, dy;

			for(int i = 0; i < others.length; ++i) {
				pr = others[i];
				if((pr == null) || pr.equals(r))
					continue;

					y = pr.y;
					if(y < py - 10)	// OFFSET
						continue;

					x = pr.x + pr.width / 2;
					if(CHECK_ANGLE && Math.abs(x - px) * 0.75D > Math.abs(y - py))
						continue;

					dx = px - x;
					dx *= dx;

					dy = py - y;

					d = dx;

					d += dy*dy + (dx < 0 ? -dx : dx);

					if(d < min) {
						min = d;
						tempFocus = (Focusable) pr.data;
					}
			}

			for(int i = 0; i < others.length; ++i)
				Recycler.recycle(others[i]);

			others = null;

			focus = tempFocus;
			tempFocus = null;
		}

		if(focus != null)
			focus.requestFocus(temporary);

		return focus != null;
	}

	public void focusComponent(Focusable cmp, boolean temporary) {
		if(!focusManagerEnabled)
			return;

		// Refocusing the component that already has focus does nothing.
		if(focusedComponent == cmp)
			return;

		if(cmp != null) {
			// A non-null target is asked to take focus only if canReceiveFocus allows it;
			// otherwise nothing changes.
			if(cmp.canReceiveFocus())
				cmp.requestFocus(temporary);
		}
		else {
			// A null target clears focus: FOCUS_LOST goes to the old owner and key events move to
			// the desktop.
			if(focusedComponent != null) {
				fireFocusEvent(focusedComponent, false, temporary);
				focusedComponent = null;
			}

			PComponent desktop = Env.getShared().getCurrentDesktop();
			if(desktop == null) {
				PComponent comp;
				// When there is no desktop, a single empty PComponent is created once and reused
				// as the key event source.
				if(focusDummy == null)
					focusDummy = comp = new PComponent() {};
				else
					comp = focusDummy;
				desktop = comp;
			}

			((EventQueue) Env.getShared().getEventQueueController().getEventQueueObject())
				.setKeyEventsSource(desktop);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == blinker) {
			// Each tick flips focusPainted, so the border shows and hides on alternate ticks.
			focusPainted = !focusPainted;
			Focusable comp = focusedComponent;
			if(comp != null)
				repaintFocus(comp);
		}
		else
			super.actionPerformed(e);
	}

	/**
	 * Repaints the focused component. This method is invoked on blinking.
	 * <BR><STRONG>Clients subclassing {@link FocusManager} should always
	 * override properly this method if they rely on focus blinking.</STRONG>
	 * @param c	the component to be repainted
	 */
	protected void repaintFocus(Focusable c) {
		// Focusables that are not PComponents are not repainted on a blink.
		if(c instanceof PComponent)
			((PComponent) c).repaint();
	}

	// <-- nop for the geometrical focus management
	public void focusNextComponent(Focusable c, boolean temporary) {}
	public void focusPreviousComponent(Focusable c, boolean temporary) {}
	// nop -->
	public void setFocusedComponent(Focusable cmp, boolean temporary) {
		// FOCUS_LOST is sent to the old owner before FOCUS_GAINED reaches the new one, and each
		// event names the other as its opposite. With a null cmp only the lost event is sent.
		Focusable prev = focusedComponent;
		if(prev != null) {
			prev.dispatchEvent(new FocusEvent(prev, cmp, FocusEvent.FOCUS_LOST, temporary));
		}

		if(cmp != null) {
			Focusable comp = cmp;
			comp.dispatchEvent(new FocusEvent(comp, prev, FocusEvent.FOCUS_GAINED, temporary));

			((EventQueue) Env.getShared().getEventQueueController().getEventQueueObject()).setKeyEventsSource(cmp);
		}
	}
}
