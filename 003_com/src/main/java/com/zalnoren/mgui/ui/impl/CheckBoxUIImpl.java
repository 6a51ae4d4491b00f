package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.CheckBoxUI;
import com.zalnoren.mgui.ui.ComponentUI;

public class CheckBoxUIImpl extends RadioButtonUIImpl implements CheckBoxUI {

  /**
   * Creates the UI delegate for a {@link com.zalnoren.mgui.AbstractButton}. The
   * UI delegate for this component is always the same. Therefore, all instances
   * returned by this method are the same.
   * 
   * @param c
   *          the component.
   * @return the UI delegate for the specified component.
   */
  public static ComponentUI createUI(final PComponent c) {
    return checkboxUI;
  }

  /**
   * Check boxes use no background images; installDefaults skips them.
   */
  public boolean isBackgroundImageUsed() {
    return false;
  }

  /**
   * Installs default renderers of the button.
   * 
   * @param c
   *          the button component to paint.
   */
  protected void installDefaults(PComponent c) {
    AbstractButton b = (AbstractButton) c;
    boolean defaultSetNeeded = b.isDefaultSetNeeded();

    if (b.isDefaultSetNeeded()) {
      defaultTextIconGap = LookAndFeel.getLFInt("PCheckBox",
          "Default Text Icon Gap");
      b.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
      b.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
      b.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
  
      b.setFocusBorder(FocusManager.getShared().getFocusBorder());
      
      LFObject o = b.getIcon();
      if (o == null || o.isLFDependent()) {
        b.setIcon(getDefaultIcon());
      }
      o = b.getSelectedIcon();
      if (o == null || o.isLFDependent()) {
        b.setSelectedIcon(LookAndFeel.getLFImage("PCheckBox.Selected"));
      }
      o = b.getDisabledIcon();
      if (o == null || o.isLFDependent()) {
        // The disabled-selected image is replaced together with the disabled image and depends on
        // that image's state. With no selected-disabled image, the unselected one is reused.
        Image unSelectedDisabledImage = LookAndFeel.getLFImage("PCheckBox.Unselected.Disabled");
        b.setDisabledIcon(unSelectedDisabledImage);
        Image selectedDisableImage = LookAndFeel.getLFImage("PCheckBox.Selected.Disabled");
        Image disabledSelectedImage = selectedDisableImage == null ? unSelectedDisabledImage : selectedDisableImage;
        b.setDisabledSelectedIcon(disabledSelectedImage);
      }
      b.setTextIconGap(defaultTextIconGap);
      b.setOpaque(false);
    } else {
      b.setDefaultSetNeeded(true);
    }

    defaultTextShiftOffset = 1;
    defaultFocus = LookAndFeel.getLFColor("Defaults", "Focus");

    // An empty 2 px border is set when defaults are wanted or no border is present.
    if (defaultSetNeeded || b.getBorder() == null) {
      b.setBorder(new EmptyBorder(2, 2, 2, 2));
    }
  }

  /**
   * Removes the UI delegate default values.
   * 
   * @param com
   *          the component.
   */
  protected void uninstallDefaults(PComponent com) {
    AbstractButton b = (AbstractButton) com;
    super.uninstallDefaults(b);

    // Only icons that came from the look and feel are cleared; application icons and the disabled
    // icons are left as they are.
    LFObject o = b.getIcon();
    if (o != null && o.isLFDependent()) {
      b.setIcon(null);
    }
    o = b.getSelectedIcon();
    if (o != null && o.isLFDependent()) {
      b.setSelectedIcon(null);
    }
  }
  
  /**
   * Default button icon.
   * @return Returns the default image icon, or null if there is no such icon.
   */
  public Image getDefaultIcon() {
    return LookAndFeel.getLFImage("PCheckBox.Unselected");
  }

  private static CheckBoxUIImpl checkboxUI = new CheckBoxUIImpl();
}
