/*
 * Models one clickable area of an image map. init registers the element with its owner document,
 * either as a link or as an area without href, and resolves a relative href against the base href.
 * layoutElement parses the shape and coords attributes into an AreaShape in map-relative
 * coordinates, and the geometry getters offset that shape by the parent map's image position.
 * Click, over and out events are routed through executeEvent to handlers that set the cursor, run
 * script handlers, and then navigate or show the link in the browser view. markIt and unmarkIt
 * move the focus mark on the image that uses the parent map.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.CoordsList;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mbs.impl.handler.base.Utils;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLAreaElementImpl extends HTMLRenderingElementImpl
{

  private AreaShape areaShape;
  /**
   * Read once when the class loads. The value "DOT" selects the dot cursor on click and on leaving
   * the area; any other value selects the default cursor.
   */
  private static String defaultCursor = System.getProperty("browser.cursor.default", "");

  public static Node getInstance()
  {
    return new HTMLAreaElementImpl();
  }

  public AreaShape getAreaShape()
  {
    return areaShape;
  }

  /**
   * Drops the shape, so every geometry getter returns 0 afterwards. It then removes this element
   * from both document lists that init may have added it to, before the superclass teardown runs.
   */
  public void destroyed()
  {
    areaShape = null;

    final HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
    if (document != null)
    {
      document.removeLink(this);
      document.removeAreaNoHref(this);
    }

    super.destroyed();
  }

  /**
   * Needs an owner document, which is cast and used without a null check. Depending on the href
   * attribute value, the area goes either into the document's links or into its list of areas
   * without href.
   */
  public void init()
  {
    final String str = getAttributeByID(5391527);
    if (str != "")
    {
      final HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
      document.addLinks(this);
    }
    else
    {
      final HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
      document.addAreaNoHref(this);
    }

    final HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
    final String baseHref = document.getBaseHref();
    // Relative hrefs are resolved against the document's base href
    if (baseHref != null
        && !str.startsWith("javascript:")
        && !str.startsWith("http:")
        && !str.startsWith("https:")
        && !str.startsWith("//"))
    {
      // The combined URL replaces the href attribute, so getHref and the mouse handlers see the
      // resolved form. A null base href leaves the attribute as written.
      final String s = BrowserUtils.combineURLtoString(baseHref,
                                                       str);
      setHref(s);
    }
  }

  /**
   * Scale factor the shape was last built for. The start value makes the first layout proceed
   * unless getScaleFactor returns -30000; later layouts return early until the scale changes.
   */
  private int oldScale = -30000;
  /**
   * Rebuilds areaShape from the shape and coords attributes; an empty shape means RECT and an
   * empty target means _self. It returns without a shape or bounds when coords is empty or has too
   * few items (4 for rectangles, 3 for circles). A shape name not listed below keeps the previous
   * areaShape but still sets the bounds.
   */
  public void layoutElement(ContainerGeometry container)
  {

    if(oldScale == getScaleFactor())
    {
      return;
    }
    oldScale = getScaleFactor();

    final String href = getAttributeByID(5391527);
    String shape = getShape();
    if (shape.length() == 0)
    {
      shape = "RECT";
    }
    String target = getTarget();
    if (target.length() == 0)
    {
      target = "_self";
    }
    String coords = getCoords();
    if (coords.length() == 0)
    {
      return;
    }
    shape = shape.toUpperCase();
    // Percent values are stored negated, pixel values are scaled
    if (shape.equals("RECT") || shape.equals("RECTANGLE")
        || shape.equals("DEFAULT"))
    {
      // DEFAULT is treated exactly like RECT and also needs four items. An item of type 1 with
      // value 10 is stored as -10, while a pixel item of 5 is stored as useScaleFactorOn(5).
      final CoordsList coordsList = new CoordsList(coords);
      if (coordsList.size() < 4)
      {
        return;
      }
      int left   = coordsList.getItemValue(0);
      if(coordsList.getItemType(0) == 1)
      {
        left = -left;
      }
      else
      {
        left = useScaleFactorOn(left);
      }
      int top    = coordsList.getItemValue(1);
      if(coordsList.getItemType(1) == 1)
      {
        top = -top;
      }
      else
      {
        top = useScaleFactorOn(top);
      }
      int right  = coordsList.getItemValue(2);
      if(coordsList.getItemType(2) == 1)
      {
        right = -right;
      }
      else
      {
        right = useScaleFactorOn(right);
      }
      int bottom = coordsList.getItemValue(3);
      if(coordsList.getItemType(3) == 1)
      {
        bottom = -bottom;
      }
      else
      {
        bottom = useScaleFactorOn(bottom);
      }
      areaShape = new AreaRect(left, top, right, bottom, href, target);
    }
    else if (shape.equals("CIRC") || shape.equals("CIRCLE"))
    {
      final CoordsList coordsList = new CoordsList(coords);
      if (coordsList.size() < 3)
      {
        return;
      }

      // Centre and radius follow the same negate-or-scale rule; any items after the third are
      // ignored.
      int buffx = coordsList.getItemValue(0);
      int x0;
      if(coordsList.getItemType(0) == 1)
      {
        x0 = - buffx;
      } else
      {
        x0 = useScaleFactorOn(buffx);
      }

      int buffy = coordsList.getItemValue(1);
      int y0;
      if(coordsList.getItemType(1) == 1)
      {
        y0 = - buffy;
      } else
      {
        y0 = useScaleFactorOn(buffy);
      }

      int buffr = coordsList.getItemValue(2);
      int r;
      if(coordsList.getItemType(2) == 1)
      {
        r = - buffr;
      } else
      {
        r = useScaleFactorOn(buffr);
      }

      areaShape = new AreaCircle(x0, y0, r, href, target);
    }
    else if (shape.equalsIgnoreCase("POLY") || shape.equalsIgnoreCase("POLYGON"))
    {
      // Vertices are read as x,y pairs and scaled. For 7 items the loop runs i = 0, 2, 4, giving
      // three vertices and dropping the trailing item. An empty list gives a polygon with no
      // vertices.
      final CoordsList coordsList = new CoordsList(coords);
      areaShape = new AreaPoly(href, target);
      for (int i = 0; i < coordsList.size() - 1; i += 2)
      {
        final int x = useScaleFactorOn(coordsList.getItemValue(i));
        final int y = useScaleFactorOn(coordsList.getItemValue(i + 1));
        ((AreaPoly) areaShape).addVertex(x, y);
      }
    }

    // You set element's position here.
    setElementBounds(container.getCurrentX(), container.getCurrentY(), 0, 0);
  }

  public String getAccessKey()
  {
    return getAttributeByID(25758018);
  }

  public void setAccessKey(final String accessKey)
  {
    setAttributeByID(25758018, accessKey);
  }

  public String getAlt()
  {
    return getAttributeByID(20284000);
  }

  public void setAlt(final String alt)
  {
    setAttributeByID(20284000, alt);
  }

  public String getCoords()
  {
    return getAttributeByID(19445858);
  }

  public void setCoords(final String coords)
  {
    setAttributeByID(19445858, coords);
  }

  public String getHref()
  {
    return getAttributeByID(5391527);
  }

  public void setHref(final String href)
  {
    setAttributeByID(5391527, href);
  }

  /**
   * True while the attribute exists, whatever its value; setNoHref(true) stores a fixed value.
   */
  public boolean getNoHref()
  {
    return hasAttribute(5814413);
  }

  public void setNoHref(final boolean noHref)
  {
    if (noHref)
    {
      setAttributeByID(5814413, "noHref");
    }
    else
    {
      removeAttributeByID(5814413);
    }
  }

  public String getShape()
  {
    return getAttributeByID(4201970);
  }

  public void setShape(final String shape)
  {
    setAttributeByID(4201970, shape);
  }

  /**
   * Integer.parseInt throws NumberFormatException when the attribute value is not a decimal
   * integer, including when it is empty.
   */
  public int getTabIndex()
  {
    return Integer.parseInt(getAttributeByID(24544384));
  }

  public void setTabIndex(final int tabIndex)
  {
    setAttributeByID(24544384, "" + tabIndex);
  }

  /**
   * Does nothing when the no-href attribute is present. Otherwise it resets the cursor, then needs
   * a document, a window and a browser view. A script handler returning Boolean false cancels
   * navigation; any other result navigates to the href in the target frame.
   */
  public void mouseClick(JSEvent event)
  {
    if (hasAttribute(5814413))
    {
      return;
    }

    if (defaultCursor.equals("DOT"))
    {
      Env.getShared().setCursor(Env.DOT_CURSOR);
    } else
    {
      Env.getShared().setCursor(Env.DEFAULT_CURSOR);
    }

    final HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
    if (document == null)
    {
      return;
    }

    final WindowImpl f = document.getFrameInfo();
    if (f == null)
    {
      return;
    }
    else if (f.getBrowserView() == null)
    {
      return;
    }

    // Calls the superclass directly, because this class's executeEvent would route the click back
    // into mouseClick.
    final Object o = super.executeEvent(event);

    if (o instanceof Boolean && ((Boolean) o).booleanValue() == false)
    {
      return;
    }

    f.getBrowserView().setURLString(getHref(), getTarget());
  }

  public void mouseOver(JSEvent event)
  {
    final String hr = getHref();

    if (hr != "")
    {
      Env.getShared().setCursor(Env.HAND_CURSOR);
    }

    boolean executeDefaultAction = false;
    final Object o = super.executeEvent(event);
    if (o instanceof Boolean)
    {
      executeDefaultAction = ((Boolean) o).booleanValue();
    }

    if (!executeDefaultAction)
    {
      ParseURL pu = null;

      if (!hr.startsWith("http://") && !hr.startsWith("https://"))
      {
        String hr3 = Utils.convertString(hr);

        pu = ParseURL.resolveURLForParse(((HTMLDocumentImpl)
                getOwnerDocument())
                .getFrameInfo().getParsedURL(),
                                         hr3);
      }

      String url = pu != null ? pu.toString() : hr;
      ((HTMLDocumentImpl) getOwnerDocument()).
      getFrameInfo().getBrowserView().setLink(url);
    }
  }

  /**
   * Runs the handlers first and restores the cursor only for linked areas. It always clears the
   * link shown in the browser view, so it assumes a document with a frame and a browser view.
   */
  public void mouseOut(JSEvent event)
  {
    super.executeEvent(event);

    if (getHref() != "")
    {
      if (defaultCursor.equals("DOT"))
      {
        Env.getShared().setCursor(Env.DOT_CURSOR);
      } else
      {
        Env.getShared().setCursor(Env.DEFAULT_CURSOR);
      }
    }
    ((HTMLDocumentImpl) getOwnerDocument()).
    getFrameInfo().getBrowserView().clearLink();
  }

  /**
   * The click, out and over cases call this class's handlers, which return nothing, so those cases
   * yield null. Every other event goes to the superclass, and its result is returned.
   */
  public Object executeEvent(JSEvent event)
  {
    Object result = null;

    switch (event.getCssEventNumber() )
    {
      case 10859598:
        mouseClick(event);
        break;
      case 20525517:
        mouseOut(event);
        break;
      case 18428589:
        mouseOver(event);
        break;
      default:
        result = super.executeEvent(event);
    }

    return result;
  }

  public String getTagName()
  {
    return "AREA";
  }

  public int getTagNameCode()
  {
    return 4198944;
  }

  public String toString()
  {
    return super.toString() +
           "areaShape " + areaShape;
  }


  /**
   * Width and height are the spans of the shape's bounding box; for example, mostLeft 10 and
   * mostRight 40 give 30. Both are 0 before layout builds a shape.
   */
  public int getElementWidth()
  {
    if (areaShape != null)
    {
      return areaShape.getMostRight() - areaShape.getMostLeft();
    }
    else
    {
      return 0;
    }
  }

  public int getElementHeight()
  {
    if (areaShape != null)
    {
      return areaShape.getMostBottom() - areaShape.getMostTop();
    }
    else
    {
      return 0;
    }
  }

  /**
   * Fills the rectangle with the map-offset left and top and the box size; a null rectangle is
   * ignored.
   */
  public void getElementBounds(final Rectangle rectangle)
  {
    if (rectangle != null)
    {
      rectangle.x = getElementLeft();
      rectangle.y = getElementTop();
      rectangle.width = getElementWidth();
      rectangle.height = getElementHeight();
    }
  }

  /**
   * Finds this area's index among the parent map's areas, stores it as the marked area on the
   * image that uses the map, then focuses that image. Nothing happens when the parent is not a
   * map, and the index stays -1 if this area is not in the collection.
   */
  public void markIt(final boolean visible)
  {
    final Node parent = getParentNode();
    final HTMLMapElementImpl map = parent instanceof HTMLMapElementImpl ? (HTMLMapElementImpl) parent : null;
    int index = -1;
    if (map != null)
    {
      final HTMLCollectionImpl col = map.getAreas();
      for (int i = 0, size = col.getLength(); i < size; i++)
      {
        if (this == col.item(i))
        {
          index = i;
          break;
        }
      }
      final HTMLImageElementImpl img = getImageForThisMap();
      if (img != null)
      {
        img.markedArea = index;
        img.setFocused(true, visible);
      }
    }
  }

  /**
   * Expects the parent node to be a map element, since it is cast directly. Returns the first
   * document image whose map is that node, or null when none matches or the document has no image
   * collection.
   */
  private HTMLImageElementImpl getImageForThisMap()
  {
    final HTMLMapElementImpl map = (HTMLMapElementImpl) getParentNode();

    final HTMLCollectionImpl coll = ((HTMLDocumentImpl) getOwnerDocument()).
                                    getImages();
    if (coll != null)
    {
      for (int i = 0, size = coll.getLength(); i < size; i++)
      {
        final HTMLImageElementImpl img = (HTMLImageElementImpl) coll.item(i);
        if (img.getMap() == map)
        {
          return img;
        }
      }
    }

    return null;
  }

  /**
   * Clears the mark and the focus on the image for this map, if there is one.
   */
  public void unmarkIt()
  {
    final HTMLImageElementImpl img = getImageForThisMap();
    if (img != null)
    {
      img.markedArea = -1;
      img.setFocused(false, false);
    }
  }

  /**
   * The edge getters add the map's image position to the shape's extreme coordinates; for example,
   * imageLeft 100 and mostLeft 10 give 110. They return 0 when there is no shape.
   */
  public int getElementLeft()
  {
    if (areaShape != null)
    {
      return getParentLeft() + areaShape.getMostLeft();
    }
    else
    {
      return 0;
    }
  }

  public int getElementTop()
  {
    if (areaShape != null)
    {
      return getParentTop() + areaShape.getMostTop();
    }
    else
    {
      return 0;
    }
  }

  public int getElementMostRight()
  {
    if (areaShape != null)
    {
      return getParentLeft() + areaShape.getMostRight();
    }
    else
    {
      return 0;
    }
  }

  public int getElementMostBottom()
  {
    if (areaShape != null)
    {
      return getParentTop() + areaShape.getMostBottom();
    }
    else
    {
      return 0;
    }
  }

  /**
   * Outside a map element the offset is 0, so the shape is read in its own coordinates.
   */
  protected int getParentLeft()
  {
    final Node parentNode = getParentNode();
    if (parentNode != null && parentNode instanceof HTMLMapElementImpl)
    {
      return ((HTMLMapElementImpl) (parentNode)).imageLeft;
    }
    return 0;
  }

  protected int getParentTop()
  {
    final Node parentNode = getParentNode();
    if (parentNode != null && parentNode instanceof HTMLMapElementImpl)
    {
      return ((HTMLMapElementImpl) (parentNode)).imageTop;
    }
    return 0;
  }

  public boolean canReceiveFocus()
  {
    return true;
  }

  protected boolean lastInside1 = false;

  /**
   * Resolves the href against the window's parsed URL, falling back to the raw href when that
   * gives null. It then reports the result to the browser view as the URL under the pointer.
   */
  public void mouseRightButtonClicked(MouseEvent e)
  {
    final WindowImpl wi = ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo();
    final ParseURL pu = ParseURL.resolveURLForParse(wi.getParsedURL(), getHref());
    final String link = pu != null ? pu.toString() : getHref();
    wi.getBrowserView().setOverURL(link);
  }

  /**
   * Moves the point into map-relative coordinates before testing. The same point is passed for
   * both coordinate pairs of isInside.
   */
  public boolean isElementInside(int pos_x, int pos_y)
  {
    if (areaShape != null)
    {
      pos_x = pos_x - getParentLeft();
      pos_y = pos_y - getParentTop();
      return areaShape.isInside(pos_x, pos_y, pos_x, pos_y);
    }
    else
    {
      return false;
    }
  }

}
