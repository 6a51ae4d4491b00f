/*
 * Lays out a line break. init reads the clear value into a side code. layoutElement starts a new
 * row of a fixed scaled height, records this element as both the first and last node of that row,
 * and restores the left indent, the right indent or both, as clear requires.
 * getCSSPropertiesFromAttributes turns a clear attribute into a CSS property, which init then
 * reads back through the CSS lookup.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLBRElementImpl
  extends HTMLRenderingElementImpl
  implements HTMLElementInBody
{

  /**
   * Unscaled height of the row a break starts; useScaleFactorOn converts it on every layout.
   */
  private static final int emptyRowValue = 20;

  /**
   * 0 means no clear, and the other codes select which indents layoutElement restores.
   * Unrecognised clear values leave it at 0.
   */
  private int clearValue = 0;

  private static final int LEFT = 1;
  private static final int RIGHT = 2;
  private static final int ALL = 3;

  public static Node getInstance()
  {
    return new HTMLBRElementImpl();
  }

  public HTMLBRElementImpl()
  {}


  /**
   * Puts the clear code back to 0 so a reset object does not keep an earlier side.
   */
  public void resetObject()
  {
    clearValue = 0;
  }

  public void init()
  {
    super.init();

    final String clear = getCSSPropertyValue(17968130);
    if(clear.length() != 0)
    {
      if(clear.equals("left"))
      {
        clearValue = LEFT;
      } else if(clear.equals("right"))
      {
        clearValue = RIGHT;
      } else if(clear.equals("all"))
      {
        clearValue = ALL;
      }
    }
    setInited(true);
  }

  public String getClear()
  {
    return getAttributeByID(17968130);
  }

  public void setClear(final String clear)
  {
    setAttributeByID(17968130, clear);
  }

  /**
   * Skips layout until init has run. CSS is applied before the row break, and the bounds are set
   * at the container position after the break, with zero size.
   */
  public void layoutElement(ContainerGeometry container)
  {
    if(!isInited())
    {
      return;
    }

    if (!getUpdatedFromCSS())
    {
      updateFromCSS(container);
    }
    container.goToNextRow(useScaleFactorOn(emptyRowValue), this);
    container.rowFirstNode = this;
    container.rowLastNode = this;

    // You set element's position here.
    setElementBounds(container.getCurrentX(), container.getCurrentY(), 0, 0);
    switch(clearValue)
    {
      case LEFT:
        container.restoreFullLeftIdent();
        break;
      case RIGHT:
        container.restoreFullRightIdent();
        break;
      case ALL:
        container.restoreFullLeftIdent();
        container.restoreFullRightIdent();
        break;
    }
    // Raises the container's static maximum Y to the current row position, after any clear has
    // been applied.
    container.updateStaticMaxY(container.getCurrentY());
  }

  public void paintElement(Graphics dest, final Rectangle descendantCleanRect)
  {}

  public String getTagName()
  {
    return "BR";
  }

  public int getTagNameCode()
  {
    return 2683425;
  }

  public CSSProperties getCSSPropertiesFromAttributes()
  {
    CSSProperties properties = super.getCSSPropertiesFromAttributes();

    AttrImpl attr = firstAttribute;

    while (attr != null)
    {
      final int key = attr.getIntName();
      final String value = attr.getValue() ;

      switch (key)
      {
        // The value is lower-cased and trimmed, so "LEFT " matches init's "left". An empty value
        // adds nothing, and the properties object is created only when needed.
        case 17968130:
          if( value.length() != 0)
          {
            if (properties == null)
            {
              properties = new CSSProperties();
            }

            properties.put(17968130, // key
                           value.toLowerCase().trim(), // value
                           null,
                           false);
          }
      }

      attr = attr.getNextAttr();
    }

    return properties;
  }
}
