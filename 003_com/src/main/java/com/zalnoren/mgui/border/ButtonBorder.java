package com.zalnoren.mgui.border;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * Buttons have specific rules for background/foreground/border rendering. 
 * This object implements all needed functionality for the correct rendering of 
 * the border for a button.
 */
public class ButtonBorder extends AbstractBorder {
    /**
     * Thickness in pixels of the highlight and shadow rings; it is also used as the inset on every
     * side.
     */
    protected int width;
    
    /** 
     *  if true, the border is always painted as pressed
     *  without calling isPressed()
     */
    protected boolean forcePressed 			= false;
    
    /**
     * When false, isPressed always returns false and the default-button line is never drawn.
     */
    protected boolean buttonCheck			= true;
    protected Color highlightColor;
    protected Color shadowColor;
    
    /**
     * Create a ButtonBorder object.
     */
    public ButtonBorder() {
        this(1);
    }
    
    public ButtonBorder(int w) {
        this(w, true);
    }
    
    public ButtonBorder(int w, boolean buttonCheck) {
    	this(w, buttonCheck, false);
    }

    /**
     * Create a ButtonBorder object.
     * @param w The width of the highlight/shadow.
     * @param buttonCheck If true then the border is checking for AbstractButton.
     * @param forcePressed If true then the border is always painted as pressed.
     */
    public ButtonBorder(int w, boolean buttonCheck, boolean forcePressed) {
        width = w;
        this.buttonCheck = buttonCheck;
        this.forcePressed = forcePressed;
		// The colors are read from the LookAndFeel now. Calling updateBorderUI again refreshes
		// them after a look-and-feel change; the component argument is ignored.
		updateBorderUI(null);
    }
    
	public void updateBorderUI(PComponent c) {
		shadowColor = LookAndFeel.getLFColor("Defaults", "Dark shadow");
        highlightColor = LookAndFeel.getLFColor("Defaults", "Highlight");
	}
    
    /**
     * Returns an Insets object: (width, width, width, width).
     */
    public Insets getBorderInsets(PComponent c) {
        return Insets.getInsets(width, width, width, width);
    }

	public Insets getBorderInsets(PComponent c, Insets insets) {
		if (insets == null) {
			insets = Insets.getInsets(width, width, width, width);
		} else {
			insets.left = insets.top = insets.right = insets.bottom = width;
		}

		return insets;
	}
    
	protected boolean isPressed(PComponent c) {
		boolean pressed = false;
		if (buttonCheck) {
			if (c instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) c;
				// A button paints pressed while it is armed and held down, or while it is
				// selected.
				if ((b.getModel().isArmed() && b.getModel().isPressed()) || b.isSelected()) {
					pressed = true;
				}
			}
		}

		return pressed;
	}
    
    /**
     * Paints the border using the component's pressed state and colors.
     */
    public void paint(PComponent c, Graphics g, int x, int y, int w, int h) {
    	// forcePressed skips isPressed entirely.
    	paint(c, g, x, y, w, h, forcePressed ? true : isPressed(c),
    			c.getForeground(), c.getBackground());
    }
    
    /**
     * Paints the border in the pressed or the released state.
     */
    public void paint(PComponent c, Graphics g, int x, int y, int w, int h, 
    		boolean pressed, Color foreground, Color background) {
    	
    	int lw = width;
    	
        if(!pressed) {
            // Each pass draws one ring, i pixels inward. With width 2, rings sit at offsets 0 and
            // 1. The left line starts at y+1+i so the corner pixel is not drawn twice.
            for(int i = 0; i < lw; i++) {
                g.setColor(highlightColor);
                g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
                g.drawLine(x + i, y + 1 + i, x + i, y + h - 1 - i);
            }
            for(int i = 0; i < lw; i++) {
                g.setColor(shadowColor);
                g.drawLine(x + 1 + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
                g.drawLine(x + w - 1 - i, y + h - 1 - 1 - i, x + w - 1 - i, y + 1 + i);
            }
        } else {
            for(int i = 0; i < lw; i++) {
                g.setColor(shadowColor);
                g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
                g.drawLine(x + i, y + 1 + i, x + i, y + h - 1 - i);
            }
            for(int i = 0; i < lw; i++) {
                g.setColor(highlightColor);
                g.drawLine(x + 1 + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
                g.drawLine(x + w - 1 - i, y + h - 1 - 1 - i, x + w - 1 - i, y + 1 + i);
            }
        }
        
        if (buttonCheck) {
			if ((c instanceof AbstractButton) && 
					(((AbstractButton) c).isDefaultButton())) {
				// Default buttons get an extra shadow line at offset 1, bottom and right when
				// released and top and left when pressed. This offset does not depend on width.
				g.setColor(shadowColor);
				if (!pressed) {
					g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
					g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
				} else {
					g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
					g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
				}
			}
        }
    }
}
