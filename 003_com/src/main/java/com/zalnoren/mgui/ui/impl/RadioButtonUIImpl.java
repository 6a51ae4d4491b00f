package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.RadioButtonUI;

/**
 * A Base component implementation of {@link com.zalnoren.mgui.ui.RadioButtonUI RadioButtonUI}.
 *
 */
public class RadioButtonUIImpl extends ToggleButtonUIImpl implements RadioButtonUI {
  
  /**
   * Constructs new <code>ComponentUI</code> for <code>component</code>.
   * 
   * @param component the component for which to create the <code>ComponentUI</code>
   * @return a new <code>ComponentUI</code> created 
   */  
  public static ComponentUI createUI(PComponent component) {
    return new RadioButtonUIImpl();
  }
  
  public boolean isBackgroundImageUsed() {
    return true;
  }
  
	/**
	 * Initializes {@link com.zalnoren.mgui.AbstractButton AbstractButton} defaults that needed. This 
   * method will also initialize properties such as background, foreground,
   * font and icon.
	 * 	
	 * @param component the component for which the defaults should be installed
	 */  
  protected void installDefaults(PComponent component) {		
		AbstractButton button = (AbstractButton)component;
		boolean defaultSetNeeded = button.isDefaultSetNeeded();

		if(defaultSetNeeded) {
			//Get text and icon gap
	    defaultTextIconGap = LookAndFeel.getLFInt("PRadioButton", "Default Text Icon Gap");
			
			//Set RadioButton defaults 
	    button.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
	    button.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
	    button.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
	    button.setFocusBorder(FocusManager.getShared().getFocusBorder());
	    
			//Get default RadioButton icons
			LFObject icon = button.getIcon();			
			// Only null or look-and-feel dependent icons are replaced, so icons set explicitly on
			// the button survive.
			if(icon == null || icon.isLFDependent()) {
				button.setIcon(getDefaultIcon());
			}
			
			LFObject selectedIcon = button.getSelectedIcon();			
			if(selectedIcon == null || selectedIcon.isLFDependent()) {
				button.setSelectedIcon(LookAndFeel.getLFImage("PRadioButton.Selected"));
			}
			
			LFObject disabledIcon = button.getDisabledIcon();
			if(disabledIcon == null || disabledIcon.isLFDependent()) {				
				//Setup icons for different disabled states
				Image disabledUnselectedImage = LookAndFeel.getLFImage("PRadioButton.Unselected.Disabled");
				button.setDisabledIcon(disabledUnselectedImage);
				
				Image disabledSelectedImage = LookAndFeel.getLFImage("PRadioButton.Selected.Disabled");
				if(disabledSelectedImage == null) {
					// With no dedicated disabled-selected image, a disabled button shows the same
					// image whether selected or not.
					disabledSelectedImage = disabledUnselectedImage;
        }
				button.setDisabledSelectedIcon(disabledSelectedImage);
			}
	    
	    //Set text icon gap
			button.setTextIconGap(defaultTextIconGap);
			button.setOpaque(false);
		} else {
		  button.setDefaultSetNeeded(true);
		}
		
		//Set default icon text shift pixel offset
		defaultTextShiftOffset = 1;
        
    defaultFocus = LookAndFeel.getLFColor("Defaults", "Focus");

		// The border is also set whenever the button has none.
		if(defaultSetNeeded || button.getBorder() == null) {
			button.setBorder(new EmptyBorder(2,2,2,2));
		}
  }
  
  protected void uninstallDefaults(PComponent component) {
    AbstractButton button = (AbstractButton)component;

    // Look-and-feel dependent icons are cleared so that the next installDefaults loads the new
    // look and feel's images.
    super.uninstallDefaults(button);
    
    LFObject icon = button.getIcon();			
    if(icon != null && icon.isLFDependent()) {
      button.setIcon(null);
    }
    
    icon = button.getSelectedIcon();			
    if(icon != null && icon.isLFDependent()) {
      button.setSelectedIcon(null);
    }
  }  
      
  /**
   * Returns the default icon for RadioButton
   */
	public Image getDefaultIcon() {
    return LookAndFeel.getLFImage("PRadioButton.Unselected");
	}
  
  /**
   * Renders the RadioButton for the specifed component.
   * 
   * @param g the Graphics used for drawing
   * @param component the component to render
   */
  public void paint(Graphics g, PComponent component) {
	  AbstractButton button = (AbstractButton) component;
		ButtonModel model = button.getModel();
		Insets viewInsets = button.getInsets();

		//Layout text
		String text = button.isTextPainted() ? button.getText() : null;
		Font font = component.getFont();
		g.setFont(font);
		Dimension size = button.getSize();
		Rectangle viewRect = Rectangle.getRectangle(viewInsets.left, viewInsets.top, button.getWidth() -
		    (viewInsets.right + viewInsets.left), button.getHeight() -
		    (viewInsets.bottom + viewInsets.top));
		Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
		
		Image icon = button.getIcon();

		// The gap applies only between icon and text, so it is 0 when no text is painted. A
		// negative gap falls back to defaultTextIconGap.
		if(text == null)
		  textIconGap = 0;
		else {
			textIconGap = button.getTextIconGap();
			if (textIconGap < 0) {
				textIconGap = defaultTextIconGap;
			}
		}
		
		if(icon == null) {
		  //Use the default icon
		  icon = getDefaultIcon();
    }
		
		//Flip horizontal alignment of the text
		boolean rightToLeft = button.isRightToLeft();
		// Despite its name, this local holds the horizontal alignment, which is what gets flipped
		// for right-to-left.
		int verticalAligment = button.getHorizontalAlignment();
		int horizontalTextPosition = button.getHorizontalTextPosition();
		
		if (rightToLeft) {
			//Flip aligment of horizontalAlignment (2/10 -> 11, 4/11 -> 10)
			if (verticalAligment == 2 || verticalAligment == 10) {
        verticalAligment = 11;
      }
			else if (verticalAligment == 4 || verticalAligment == 11) {
        verticalAligment = 10;
      }
			
			//Flip aligment of textHorizontalPosition
			if (horizontalTextPosition == 2 || horizontalTextPosition == 10) {
        horizontalTextPosition = 11;
      }
			else if (horizontalTextPosition == 4 || horizontalTextPosition == 11) {
        horizontalTextPosition = 10;
      }
		}
		
		String clippedText = PGUIUtilities.layoutCompoundLabel(font, text, icon, button.getVerticalAlignment(),
		    verticalAligment, button.getVerticalTextPosition(), horizontalTextPosition,
		    viewRect, iconRect, textRect, textIconGap, false);
		
			//Adjust the size of the text
			textRect.width += (textRect.width != 0)? 1 : 0;
			textRect.height += (textRect.height != 0)? 1 : 0;
			
			//Adjust the size of the icon
			iconRect.width += (iconRect.width != 0)? 1 : 0;
			iconRect.height += (iconRect.height != 0)? 1 : 0;

		//Adjust the icon 
		if ( icon != null) {			
			// Disabled state takes precedence over pressed and selected. While pressed and armed
			// without a pressed icon, the opposite state's icon previews the toggle.
			if ( !model.isEnabled() ) {
			   //Use apropriate disabled icons according to the state.
			   if(!model.isSelected()) {
				   icon = button.getDisabledIcon();
			   } else {
         	icon = button.getDisabledSelectedIcon();
				 }
			} else if ( model.isPressed() && model.isArmed() ) {
				icon = button.getPressedIcon();
                
				if ( icon == null ) {
          //Show the icon of the opposite state while pressed.
          icon = model.isSelected() ? button.getIcon() : button.getSelectedIcon();
        }
			} else if ( model.isSelected() ) {
				icon = button.getSelectedIcon();
			}

			if ( icon == null ) {
        icon = button.getIcon();
      }

			if ( icon == null ) {
        icon = getDefaultIcon();
			}
		} else {
		  //The icon is null
		  icon = getDefaultIcon();
		}
			
		//Paint the icon
		if ( icon != null ) {
			g.drawImage(icon, iconRect.x, iconRect.y);
		}

		// The shift comes after the icon is drawn, so it moves only the painted text and the focus
		// rectangles.
		if (model.isArmed() && model.isPressed()) {
			//Shift the text and icon while pressed
			textRect.x++;
			textRect.y++;
			
			iconRect.x++;
			iconRect.y++;
		}
		
		//Paint the text
		if (clippedText != null && clippedText.length() > 0) {
			paintText(g, component, textRect, clippedText);
		}

		//Paint the focus border
		if (button.hasFocus() && button.isFocusPainted() && button.getFocusBorder() == null) {
			paintFocus(g, button, viewRect, textRect, iconRect);
		}
		Recycler.recycle(viewInsets);
		Recycler.recycle(size);
		Recycler.recycle(textRect);
		Recycler.recycle(iconRect);
		Recycler.recycle(viewRect);
	}  

  /**
   * Returns the preferred size of PRadioButton.
   * The method should be only be called for the due UI delegate was {@link #installUI(PComponent) installed}
   * on the specified <code>component</code>
   * @param component the component whose preferred size we want to return.
   * @return the preferred size for <code>PRadioButton</code>
   */
  public Dimension getPreferredSize(PComponent component) {
  	AbstractButton button = (AbstractButton) component;

		//Get the icon & the icon gap
		String text = button.isTextPainted() ? button.getText() : null;
		Image icon = button.getIcon();
		Font font = button.getFont();

		if (icon == null) {
      icon = getDefaultIcon();
    }
		
		// A 32767 square leaves the layout effectively unconstrained, so the rectangles reflect
		// natural size rather than clipping.
		Rectangle viewRect = Rectangle.getRectangle(0, 0, 32767, 32767);
		Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);

		if(text == null) {
			// textIconGap is a shared field also written by paint. Each call sets it before use.
			textIconGap = 0;
		} else {
			textIconGap = button.getTextIconGap();
			if (textIconGap < 0) {
        textIconGap = defaultTextIconGap;
      }
		}

		boolean rightToLeft = button.isRightToLeft();
		int verticalAligment = button.getHorizontalAlignment();
		int horizontalTextPosition = button.getHorizontalTextPosition();

		if(rightToLeft) {
		//Flip aligment of horizontalAlignment (2/10 -> 11, 4/11 -> 10)
		  if (verticalAligment == 2 || verticalAligment == 10) {
        verticalAligment = 11;
      }
		  else if (verticalAligment == 4 || verticalAligment == 11) {
        verticalAligment = 10;
      }

		//Flip aligment of textHorizontalPosition
		  if (horizontalTextPosition == 2 || horizontalTextPosition == 10) {
        horizontalTextPosition = 11;
      }
		  else if (horizontalTextPosition == 4 || horizontalTextPosition == 11) {
        horizontalTextPosition = 10;
      }
		}

		PGUIUtilities.layoutCompoundLabel(font, text, icon, button.getVerticalAlignment(),
			  verticalAligment, button.getVerticalTextPosition(), horizontalTextPosition, viewRect,
		    iconRect, textRect, textIconGap, false);

		//Get Insets and return dimensions
		Rectangle r = iconRect.union(textRect);
		int width = r.width;
		int height = r.height;

		Insets insets = button.getInsets();

		width += (insets.left + insets.right);
		height += (insets.top + insets.bottom);

		Recycler.recycle(insets);
		Recycler.recycle(textRect);
		Recycler.recycle(iconRect);
		Recycler.recycle(viewRect);
		Recycler.recycle(r);

		return Dimension.getDimension(width, height);
  }
}
