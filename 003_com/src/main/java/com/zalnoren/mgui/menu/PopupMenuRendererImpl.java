package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.DisabledFilter;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.list.ListCellRendererImpl;
import com.zalnoren.mgui.list.PList;

/**
 * Simple Popup Menu Renderer implementation.
 */
public class PopupMenuRendererImpl extends ListCellRendererImpl {
	
    /** Icon to be painted for enabled menu. */
    protected Image enbIcon;

    /** Icon to be painted for disabled menu. */
    protected Image disIcon;

    /** Icon to be painted for selected menu. */
    protected Image selIcon;
    
	/** Icon to paint. */
	protected Image 	arrowIcon;
    
	/** Is element menu. */
	protected boolean	isMenu = false;

	/** Keeps the icon gap. */
	protected int arrowIconGap = 5;
    
	/** Keeps information whether current element represents separator. */
	protected boolean isSeparator = false;
	
	/**
	 * Creates a new PopupMenuRendererImpl instance.
	 */
	public PopupMenuRendererImpl(){
		// The three arrow icons are looked up once per renderer from the look and feel and may be
		// null; getInsets widens a sub-menu element only when enbIcon is non-null.
		super();
		// Without a shared focus border, fall back to the no-focus border
		if (FocusManager.getShared().getFocusBorder() == null) {
			_focusBorder = _noFocusBorder;
		}

		enbIcon = LookAndFeel.getLFImage("Menu.Arrow", null); 
		disIcon = LookAndFeel.getLFImage("Menu.Disabled.Arrow", null); 
		selIcon = LookAndFeel.getLFImage("Menu.Selected.Arrow", null); 
	}

	/**
	 * Implementation of the ListCellRenderer interface method. Presentation
	 * of each list's element is made by two images (optional) and
	 * one label.
	 */
	public PComponent getListCellRendererComponent(PList list,
			Object value, int index, boolean isSelected, 
			boolean hasFocus) {
		Object v = value;
		// Note, super should be called first!
		super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
		if (v instanceof MenuElement) {		
			MenuElement elem = (MenuElement)v;
            boolean isEnabled = elem.isEnabled();
			// display a sub-menu image if menu has subelements
			isMenu = elem.isMenu();
			if (isMenu) {
				// A disabled state takes priority over selection, so a disabled, selected sub-menu
				// gets disIcon.
				arrowIcon = !elem.isEnabled() ? disIcon : (isSelected ? selIcon : enbIcon);
			}
            PGUIUtilities.addObserver(list, arrowIcon);
            
            isSeparator = elem.isSeparator();

			if (elem instanceof PMenuItem && !((PMenuItem)elem).getIconPainted()) {
				setIcon(null);
			} else {
				// get the icon from the Action associated with this Menu Element
				Action a = ((PMenuItem)elem).getAction();
				Image img = null;
				// An enabled item uses Action.icon. A disabled item uses Action.disabledIcon, or
				// else a filtered copy of Action.smallIcon made against the current background and
				// stored back on the action.
				if (isEnabled){
                    img = (Image) a.getValue("Action.icon");
                } else {
                    img = (Image) a.getValue("Action.disabledIcon");
                    if(img == null) {
                        img = DisabledFilter.createDisabledImage((Image) a.getValue("Action.smallIcon"), getBackground());
                        a.putValue("Action.disabledSmallIcon", img);
                    }
                }
				if (isEnabled) {
					setIcon(img);
				} else {
					setDisabledIcon(img);
				}
			}
			setEnabled(isEnabled);
		}
		
		// The border is set on every call, since the shared renderer keeps the previous cell's
		// border otherwise.
		setBorder(hasFocus ? _focusBorder : _noFocusBorder);

		return this;
	}

	/**
	 * Gets the insets of this renderer. It is needed for the correct matching of 
	 * the internal painting by the outer bounds of the popup menu (depend on look 
	 * and feel of course).
	 * @return an insets of this renderer
	 */
	public Insets getInsets() {
		if (isMenu) {
			Insets i = super.getInsets();
			// The right inset grows by the arrow width plus the 2 px that paintComponent leaves at
			// the right edge, so the label does not run under the arrow.
			if (enbIcon != null) i.right += enbIcon.getWidth() + 2;
			return i;
		} 

		return super.getInsets();
	}

	/**
	 * Fills the insets of this renderer instead of creating a new one.
	 * @param toFill an insets instance to fill
	 * @return an insets of this renderer
	 */
	public Insets getInsets(Insets toFill) {
		if (isMenu) {
			// This applies the same widening as getInsets(), but to the caller's instance.
			Insets i = super.getInsets(toFill);

			if (enbIcon != null) i.right += enbIcon.getWidth() + 2;
			return i;
		} 

		return super.getInsets(toFill);
	}

	/**
	 * Override this method in order to make the modifications
	 * for sub-menu components.
	 * @return the PreferredSize of sub-menu component
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if ( (isMenu &&	arrowIcon != null)) {
			// For example, an 8 px arrow with the default gap of 5 adds 13 px to the width.
			d.width += arrowIcon.getWidth()	+ getArrowIconGap();
		}
		if (isSeparator) {
			Insets in = getInsets();
			// A separator ignores its text size and becomes insets plus 2 px for its two lines.
			// With insets of 2 on every side it is 6 x 6.
			d.width = in.left + in.right + 2; /* 2 means y1 & y2 */
			d.height = (in.top + in.bottom) + 2; /* 2 means y1 & y2 */
			Recycler.recycle(in);
		}
		return d;
	}
    
	protected void paintComponent(Graphics g) {
		if (isSeparator) {
			Insets in = getInsets();
			Dimension size = getSize();
			Color bg = getBackground();
			// The two lines sit at py-1 (darker) and py (brighter). With a top inset of 2 and a
			// height of 10, py is 7 and the lines fall on rows 6 and 7.
			int py = (in.top + (size.height >> 1));
			Color c = bg.darker();
			g.setColor(c);
			g.drawLine(in.left, py - 1, size.width - in.left - in.right, py - 1);
			Recycler.recycle(c);
			c = bg.brighter();
			g.setColor(c);
			Recycler.recycle(c);
			g.drawLine(in.left, py, size.width - in.left - in.right, py);
			
			Recycler.recycle(size);
			Recycler.recycle(in);
		} else {
			super.paintComponent(g);
			// add the sub menu arrow image
			if (isMenu && arrowIcon != null) {
				Dimension s = getSize();
				// The arrow ends 2 px from the right edge and is centred vertically. With a height
				// of 20 and an 8 px icon, y is 6.
				int x = (s.width - arrowIcon.getWidth() - 2);
				int y = (s.height - arrowIcon.getHeight()) >> 1;
				g.drawImage(arrowIcon, x, y);
				Recycler.recycle(s);
			} 
		}
	}

	/**
	 * Sets the gap between icon and menu cell.
	 * @param g the gap between icon and menu cell
	 */
	public void setArrowIconGap(int g) {
		// The gap affects only the preferred width, not where the arrow is painted.
		this.arrowIconGap = g;
	}
	
	/**
	 * Gets the gap between icon and menu cell.
	 * @return an icon gap
	 */
	public int getArrowIconGap() {
		return this.arrowIconGap;
	}

}
