package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSParser;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.CSSSelector;
import com.zalnoren.mbs.impl.browser.core.css.CSSStyleRuleImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.css.Lexer;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.css.Token;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.RenderView;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import java.io.StringReader;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Internal implementation of the HTMLBodyElement js interface.
 * This element is the root of the rendered page. Includes methods and fields
 * associated with the rendering engine
 *
 */
public class HTMLBodyElementImpl extends HTMLRenderingElementImpl
                                 implements HTMLContainer, HTMLElementInBody {

  /* Enables diagnostic output when painting a child element fails. */
  public static final boolean DUMP =
    Boolean.getBoolean("browser.render.paint.exceptions");

  private Color htmlColor = null;

  private Color bodyColor = null;

  private boolean isBackgroundWhite = true;

  /** States that the background image should scroll with the content. */
  private boolean bgImageScroll = true;

  /** To automatically resize the body element because of absolutely positioned elements. */
  private int absoluteRelativeMaxX = 0;
  private int absoluteRelativeMaxY = 0;

  /** Body margins, applied to the background image bounds. */
  private int bodyMarginLeft = 0;
  private int bodyMarginRight = 0;
  private int bodyMarginTop = 0;
  private int bodyMarginBottom = 0;

  /** Height of the content, not stretched to the container height. */
  private int smallHeight = -30000;

  public Node previousInsideNode = null;

  /** The JavaScript object simple class name. */
  public static String className = "HTMLBodyElement";

  /* constructors and clear internal data */

  /**
   * Constructor for DOM tree processing
   */
  public static Node getInstance() {
    return new HTMLBodyElementImpl();
  }

  /**
   * Called when it is removed from the dom tree for GC
   */
  public void destroyed(){
    // Drops the node reference before the superclass cleanup.
    previousInsideNode = null;
    super.destroyed();
  }

  /**
   * Called when returned to the pool for reuse
   */
  public void resetObject() {
  }

  /**
   * Called when connected to the dom tree
   */
  public void init() {
    // Make sure the parent has been inited first
    if (getParentNode() instanceof HTMLHtmlElementImpl) {
      ((HTMLHtmlElementImpl)getParentNode()).init();
    }
    super.init();
    updateBG();
    // Set last; layoutElement and paintElement do nothing until this flag is true.
    setInited(true);
  }

  private void updateBG() {
    //update the background color
    RenderView renderView = null;
    Render render =
            ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender();
    if(render != null){
      renderView = (RenderView)render.getRenderView();
    }
    //HTML element color
    htmlColor = null;
    Node parent = getParentNode();
    if (parent instanceof HTMLHtmlElementImpl) {
      String value =
        ((HTMLHtmlElementImpl)parent).getCSSPropertyValue(18258370);
      if (value.length() != 0)
        htmlColor = BrowserUtils.getColor(value);
    }
    //BODY element color
    bodyColor = null;
    String value = getCSSPropertyValue(18258370);
    if (value.length() != 0) {
      bodyColor = BrowserUtils.getColor(value);
    }
    // Background colour precedence is the BODY colour, then the HTML element colour, then the
    // configured default. Only an exact 255,255,255 counts as white.
    if (bodyColor != null) {
      if (bodyColor.getRed() == 255 && bodyColor.getGreen() == 255 &&
          bodyColor.getBlue() == 255)
      {
        isBackgroundWhite = true;
      }
      else {
        isBackgroundWhite = false;
      }
    }
    else if (htmlColor != null) {
      if (htmlColor.getRed() == 255 && htmlColor.getGreen() == 255 &&
          htmlColor.getBlue() == 255)
      {
        isBackgroundWhite = true;
      }
      else {
        isBackgroundWhite = false;
      }
    }
    else {
      Color bgColor = ColorPanel.getBG_COLOR(getViewContext());
      if (bgColor.getRed() == 255 && bgColor.getGreen() == 255 &&
          bgColor.getBlue() == 255)
      {
        isBackgroundWhite = true;
      }
      else {
        isBackgroundWhite = false;
      }
    }
    // With a doctype, the HTML element colour wins for the frame background. Without one, it is
    // used only when BODY has no colour of its own. When neither colour is set, the frame
    // background is left as it was.
    if (((HTMLDocumentImpl) getOwnerDocument()).getDoctype() != null) {
      if (htmlColor != null) {
        //we have HTML element background color
        if (renderView != null) {
          //set the BackgroundColor in the Frame
          renderView.setFrameBackground(htmlColor);
        }
        // This is the only place that sets scrolling back to true. It overrides a fixed attachment
        // from updateFromCSS when a doctype and both colours are present.
        if (bodyColor != null) {
          //if there is a BODY background color the background image scrolls
          bgImageScroll = true;
        }
      }
      else {
        if (bodyColor != null) {
          //we have BODY element background color and no HTML element background color
          if (renderView != null) {
            renderView.setFrameBackground(bodyColor);
          }
        }
      }
    }
    else {
      //there is no doctype declaration set and the html element backgound color has
      //priority
      if (htmlColor != null && bodyColor == null) {
        if (renderView != null) {
          renderView.setFrameBackground(htmlColor);
        }
      }
      else {
        if (bodyColor != null) {
          if (renderView != null) {
            renderView.setFrameBackground(bodyColor);
          }
        }
      }
    }
    if(render != null){
      // The render gets the current scroll flag on every background update.
      render.setSmallClip(bgImageScroll);
    }
  }

  /**
   * Expose for the layouting process
   * @return true if the background color is white.
   */
  public boolean isBackgroundWhite() {
    return isBackgroundWhite;
  }

  /* non-standart HTML attribute accessors */

  /**
   * Returns the value of the bgcolor HTML attribute
   */
  public String getBgColor()
  {
    return getAttributeByID(18291137);
  }

  /**
   * Sets the value of the bgcolor HTML attribute
   */
  public void setBgColor(String value)
  {
    setAttributeByID(18291137, value);
  }

  /**
   * Returns the value of the background HTML attribute
   */
  public String getBackground()
  {
    return getAttributeByID(3705472);
  }

  /**
   * Sets the value of the background HTML attribute
   */
  public void setBackground(String value)
  {
    setAttributeByID(3705472, value);
  }

  /**
   * Returns the value of the text HTML attribute
   */
  public String getText()
  {
    return getAttributeByID(20681331);
  }

  /**
   * Sets the value of the text HTML attribute
   */
  public void setText(String value)
  {
    setAttributeByID(20681331, value);
  }

  /**
   * Returns the value of the link HTML attribute
   */
  public String getLink()
  {
    return getAttributeByID(10920267);
  }

  /**
   * Sets the value of the link HTML attribute
   */
  public void setLink(String value)
  {
    setAttributeByID(10920267, value);
  }

  /**
   * Returns the value of the alink HTML attribute
   */
  public String getALink()
  {
    return getAttributeByID(10759584);
  }

  /**
   * Sets the value of the alink HTML attribute
   */
  public void setALink(String value)
  {
    setAttributeByID(10759584, value);
  }

  /**
   * Returns the value of the vlink HTML attribute
   */
  public String getVLink()
  {
    return getAttributeByID(10759605);
  }

  /**
   * Sets the value of the vlink HTML attribute
   */
  public void setVLink(String value)
  {
    setAttributeByID(10759605, value);
  }

  /**
   * Set the values for the body margins.
   * The default values are 0 (zero).
   */
  public void setBodyMargins(int marginLeft, int marginRight,
                             int marginTop, int marginBottom) {
    bodyMarginLeft = marginLeft;
    bodyMarginRight = marginRight;
    bodyMarginTop = marginTop;
    bodyMarginBottom = marginBottom;
  }

  public int getBodyMarginLeft() {
    return bodyMarginLeft;
  }

  public int getBodyMarginRight() {
    return bodyMarginRight;
  }

  public int getBodyMarginTop() {
    return bodyMarginTop;
  }

  public int getBodyMarginBottom() {
    return bodyMarginBottom;
  }

  public void updateAbsoluteRelativeMaxX(int value) {
    // Keeps the maximum of all reported values; layoutElement resets it at the start of each pass.
    if (absoluteRelativeMaxX < value) {
      absoluteRelativeMaxX = value;
    }
  }

  public void updateAbsoluteRelativeMaxY(int value) {
    if (absoluteRelativeMaxY < value) {
      absoluteRelativeMaxY = value;
    }
  }

  public void layoutElement(ContainerGeometry geometry)
  {
    if (!isInited()) {
      return;
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();

    //fix for tables and pages that are too wide
    if(doc != null){
      // Clears any request left from an earlier layout, so a stale value does not widen this one.
      doc.setNeedMorePixels(0);
    }

    /* if we need more pixels in the page, just resize the document body */
    boolean moreParcing = true;
    try {
      // Relayout loop. A child can ask the document for more pixels. The container is then widened
      // by that amount and the whole body is laid out again from the first child. The loop ends
      // after a pass that finishes with no new request.
      while(doc != null && moreParcing) {
        moreParcing = false;
        if(doc.getNeedMorePixels() != 0) {
          // For example, a container width of 800 and a request of 120 gives 920 for the next
          // pass. Requests add up over passes, so the width only grows.
          geometry.setContainerWidth(geometry.getContainerWidth()+doc.getNeedMorePixels());
          // Cleared so that the next pass widens only by requests made during that pass.
          doc.setNeedMorePixels(0);
        }
        /* The body is always the root!! */
        geometry.getLeftIdents().resetTo(0);
        geometry.getRightIdents().resetTo(0);
        geometry.setCurrentX(geometry.getContainerX());
        geometry.setCurrentY(geometry.getContainerY());

        geometry.layoutContainer = this;
        geometry.rowFirstNode = getFirstChild();
        geometry.rowLastNode = getFirstChild();
        geometry.currentNode = getFirstChild();
        // body dimensions
        absoluteRelativeMaxX = 0;
        absoluteRelativeMaxY = 0;
        while (geometry.currentNode != null) {
          try{
            ((HTMLRenderingElement)geometry.currentNode).layoutElement(geometry);
          } catch(ClassCastException cce) {
            handleLayoutClassCastException(geometry.currentNode,cce);
          }
          // If the document asks layout to stop, the method returns at once. Element bounds are
          // not set and setLayouted is not called, so the body keeps its previous bounds.
          if(doc == null){
            geometry.currentNode = geometry.currentNode.
              getNextSibling();
          } else if (doc.getShouldLayoutStop()) {
            /* the document asked the layout to stop */
            return;
          } else if (doc.getNeedMorePixels() != 0) {
            moreParcing = true;
            break;
          } else {
            geometry.currentNode = geometry.currentNode.
              getNextSibling();
          }
        }
        /* Align the last row when no relayout is needed */
        if (!moreParcing) {
          if (geometry.rowFirstNode != geometry.currentNode) {
            alignLastRow(null, geometry);
          } else if (geometry.lastRowTextNode!=null) {
            // we could have just a paragraph
            alignLastRow(geometry.lastRowTextNode, geometry);
          }
        }
      }
    } catch(Exception ex) {
      // An exception from any pass is handed on here. The bounds below are still computed from
      // whatever the geometry holds at that point.
      handleLayoutException(ex,this,geometry,doc);
    }
    // The extent is the largest of the static, float and absolute/relative maxima, taken relative
    // to the container origin. For example, containerX 10, staticMaxX 500, floatMaxX 620 and
    // absolute 0 give maxX 610.
    int maxX = geometry.getStaticMaxX();
    if (maxX < geometry.getFloatMaxX()) {
      maxX = geometry.getFloatMaxX();
    }
    if (maxX < absoluteRelativeMaxX) {
      maxX = absoluteRelativeMaxX;
    }
    maxX -= geometry.getContainerX();

    int maxY = geometry.getStaticMaxY();
    if (maxY < geometry.getFloatMaxY()) {
      maxY = geometry.getFloatMaxY();
    }
    if (maxY < absoluteRelativeMaxY) {
      maxY = absoluteRelativeMaxY;
    }
    maxY -= geometry.getContainerY();
    // Element height, cutted
    smallHeight = maxY;

    // The body is never smaller than its container in either direction.
    if (maxX < geometry.getContainerWidth()) {
      maxX = geometry.getContainerWidth();
    }
    if (maxY < geometry.getContainerHeight()) {
      maxY = geometry.getContainerHeight();
    }
    setElementBounds(
      geometry.getContainerX(),
      geometry.getContainerY(),
      maxX,
      maxY
    );
    setLayouted(true);
  }

  public void paintElement(Graphics g, Rectangle clip) {
    if (!isInited()) {
      return;
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();

    /* With a doctype and both HTML and BODY colors set -
     * fill body only up to the short height value! */
    if (doc.getDoctype() != null &&
        htmlColor != null && bodyColor != null)
    {
      g.setColor(bodyColor);
      g.fillRect(getElementLeft(), getElementTop(),
                 getElementWidth(), smallHeight);
    }
    if (backgroundImage != null) {
      if (bgImageScroll) {
        Rectangle intersection = PoolManager.getRectangle();
        Rectangle bounds = PoolManager.getRectangle();
        getElementBounds(bounds);
        /* With a doctype and both HTML and BODY colors set
         * the body margins are not added */
        if (doc.getDoctype() != null &&
            htmlColor != null && bodyColor != null)
        {
        }
        else {
          /* Extend the image bounds by the body margins */
          bounds.x -= bodyMarginLeft;
          bounds.y -= bodyMarginTop;
          bounds.width += bodyMarginLeft + bodyMarginRight;
          bounds.height += bodyMarginTop + bodyMarginBottom;
        }
        if (BrowserUtils.createIntersection(bounds.x, bounds.y, bounds.width,
                                            bounds.height, clip, intersection))
        {
          g.setClip(intersection.x, intersection.y, intersection.width,
                    intersection.height);
          drawBackgroundImage(g, backgroundImage, intersection, bounds);
          // Puts back the caller's clip after the narrower one used for drawing.
          g.setClip(clip.x, clip.y, clip.width, clip.height);
        }
        // Pooled rectangles go back on every path, including when nothing intersects.
        PoolManager.recycleRectangle(bounds);
        PoolManager.recycleRectangle(intersection);
      }
      else {
        /* Fixed background: the image is positioned on the visible viewport */
        PScrollPane scrollPane =
          (PScrollPane)((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().
            getRender().getRenderContainer();
        PComponent viewport = scrollPane.getViewport();
        PComponent view = scrollPane.getViewportView();
        // A fixed background is placed on the visible viewport, moved by the negative view offset.
        // The clip test still uses the element bounds widened by the margins. This rectangle does
        // not come from PoolManager, so it is not recycled.
        Rectangle bounds = viewport.getVisibleRect();
        bounds.x = -view.getX();
        bounds.y = -view.getY();
        Rectangle intersection = PoolManager.getRectangle();
        Rectangle imageBounds = PoolManager.getRectangle();
        getElementBounds(imageBounds);
        /* Extend the image bounds by the body margins */
        imageBounds.x -= bodyMarginLeft;
        imageBounds.y -= bodyMarginTop;
        imageBounds.width += bodyMarginLeft + bodyMarginRight;
        imageBounds.height += bodyMarginTop + bodyMarginBottom;

        if (BrowserUtils.createIntersection(imageBounds.x, imageBounds.y,
                                            imageBounds.width, imageBounds.height,
                                            clip, intersection))
        {
          g.setClip(intersection.x, intersection.y, intersection.width,
                    intersection.height);
          drawBackgroundImage(g, backgroundImage, intersection, bounds);
          g.setClip(clip.x, clip.y, clip.width, clip.height);
        }
        PoolManager.recycleRectangle(imageBounds);
        PoolManager.recycleRectangle(intersection);
      }
    }

    /* Paint the non-static elements with a negative z index first */
    RenderView rd = (RenderView)
     ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().
        getRenderView();
    // Negative z-index elements are painted before the static children, so the children draw on
    // top of them.
    if (rd != null) {
      rd.paintNonStaticsNegative(g, clip);
    }
    // A system property that skips painting the static children; it is read on every paint.
    if(Boolean.getBoolean("browser.render.paint.ingore.static")){
      return;
    }

    Node sibling = getFirstChild();
    while(sibling != null){
      try {
        HTMLRenderingElement currentNode = (HTMLRenderingElement) sibling;
        // Only static (position type 0), non-floating children that intersect the clip are painted
        // in this loop.
        if(currentNode.isElementIntersecting(clip) &&
           currentNode.getPositionType() == 0 &&
           !currentNode.isFloat())
        {
          currentNode.paintElement(g, clip);
        }
      } catch(ClassCastException ex){
        // Children that are not rendering elements are skipped. Details are printed only when DUMP
        // is set.
        if (DUMP) {
          System.out.println("Paint ClassCastException in "+ this);
          System.out.println("The element was " + sibling);
        }
      }
      sibling = sibling.getNextSibling();
    }
  }

  /**
   * Draws a background image.
   * @param g         - graphics
   * @param image     - background image
   * @param clip      - the clipping path to compute intersection between image and clip
   * @param imageRect - the image bounds
   */
  protected void drawBackgroundImage(Graphics g, Image image,
                                     Rectangle clip, Rectangle imageRect)
  {
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    boolean photoOnView = true;
    /* With a doctype and an HTML color set -
     * draw body image only up to short value! */
    if (doc.getDoctype() != null && htmlColor != null)
    {
      imageRect.height = smallHeight;
      Rectangle intersection = PoolManager.getRectangle();
      photoOnView =
        BrowserUtils
          .createIntersection(imageRect.x, imageRect.y, imageRect.width,
            imageRect.height, clip, intersection);
      // If the cut image lies outside the clip, nothing is drawn and the clip is left unchanged.
      if(photoOnView){
        g.setClip(intersection);
      }
      PoolManager.recycleRectangle(intersection);
    }

    if(photoOnView)
    {
      String repeat = getCSSPropertyValue(20355202);
      String position = getCSSPropertyValue(13736194);

      // Any non-empty repeat value other than "repeat" is passed to the tiled drawing along with
      // that value.
      if (repeat.length() != 0 && !repeat.equals("repeat")) {
        Rectangle repaintClipping = PoolManager.getRectangle();
        g.getClipBounds(repaintClipping);
        BrowserUtils.drawTiledImage(g, image, repaintClipping, imageRect, repeat,
                                    position,
                                    getScaleFactor());
        PoolManager.recycleRectangle(repaintClipping);
      }
      else if(position.length() != 0 && repeat.equals("no-repeat")){
        BrowserUtils.drawImage(g, image, imageRect, position, getScaleFactor());
      } else {
          // An empty value or "repeat" is tiled without a repeat value.
          Rectangle repaintClipping = PoolManager.getRectangle();
          g.getClipBounds(repaintClipping);
          BrowserUtils.drawTiledImage(g, image, repaintClipping, imageRect,
                                      position,
                                      getScaleFactor());
          PoolManager.recycleRectangle(repaintClipping);
      }
    }
    /* Restore the clip that was narrowed above */
    if (doc.getDoctype() != null && htmlColor != null
        && photoOnView)
    {
      g.setClip(clip);
    }

  }

  /* Element specifik information */

  public String getTagName(){
    return "BODY";
  }

  /**
   * Returns a constant integer value representing the tag name of the element.
   */
  public int getTagNameCode() {
    return 4984257;
  }

  public boolean equalsEndTag(int tagNameCode){
    return (tagNameCode == 6043707);
  }

  /* attribute value changes */


  public CSSProperties getCSSPropertiesFromAttributes()
  {
    CSSProperties props = super.getCSSPropertiesFromAttributes();

    HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    if (doc != null) {
      WindowImpl info = ((DocumentImpl)doc).getFrameInfo();
      // Margins from the frame info are put before the element's own attributes are read.
      if (info.marginWidth != null && info.marginWidth.length() != 0) {
        // Created lazily; props stays whatever the superclass returned if nothing is added.
        if (props == null) {
          props = new CSSProperties();
        }
        props.put(20366464, info.marginWidth, null, false);
        props.put(20715712, info.marginWidth, null, false);
      }
      if (info.marginHeight != null && info.marginHeight.length() != 0) {
        if (props == null) {
          props = new CSSProperties();
        }
        props.put(16172640, info.marginHeight, null, false);
        props.put(13376096, info.marginHeight, null, false);
      }
    }


    CSSStyleSheetImpl bodyPseudoElements = null;

    AttrImpl att = firstAttribute;
    while(att != null){
      int code = att.getIntName();
      String value = att.getValue();
      switch(code){
        case 7783520:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(20366464, value, null, false);
            props.put(20715712, value, null, false);
          }
          break;
        case 20158656:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
                }
            props.put(16172640, value, null, false);
            props.put(13376096, value, null, false);
          }
          break;

        case 13636804:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(20366464, value, null, false);
          }
          break;
       case 14031048:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(20715712, value, null, false);
          }
          break;
        case 13647054:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(16172640, value, null, false);
          }
          break;
        case 14044366:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(13376096, value, null, false);
          }
          break;
        case 3705472:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(4626818, value, null, false);
          }
          break;
        case 18291137:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(18258370, value, null, false);
          }
          break;
        case 19023110:
          // mapped to the background attachment property
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(20726850, value, null, false);
          }
          break;
        case 20681331:
          if(value.length() != 0){
            if(props == null){
              props = new CSSProperties();
            }
            props.put(18201026, value, null, false);
          }
          break;
        // link, vlink and alink each become a one-rule style sheet with a pseudo-class selector
        // that sets only the colour property. All of them share one sheet per call.
        case 10920267:
          if(value.length() != 0){
            if(bodyPseudoElements == null){
              bodyPseudoElements = new CSSStyleSheetImpl(null);
            }
            CSSProperties props2 = new CSSProperties(1);
            props2.put(18201026, value, null, false);
            CSSSelector bodyPseudoSelector = new CSSSelector();
            bodyPseudoSelector.selectorPseudo  = new String[] {Token.CACHED_IDENT_LINK.text};
            CSSStyleRuleImpl pseudoRule = new CSSStyleRuleImpl(props2);
            pseudoRule.selectors = new CSSSelector[]{bodyPseudoSelector};
            bodyPseudoElements.setTagInRulesSelectors(1078144, true);
            bodyPseudoElements.addRule(pseudoRule);
        }
          break;
        case 10759605:
          if(value.length() != 0){
            if(bodyPseudoElements == null){
              bodyPseudoElements = new CSSStyleSheetImpl(null);
            }
            CSSProperties props2 = new CSSProperties(1);
            props2.put(18201026, value, null, false);
            CSSSelector bodyPseudoSelector = new CSSSelector();
            bodyPseudoSelector.selectorPseudo  = new String[] {Token.CACHED_IDENT_VISITED.text};
            CSSStyleRuleImpl pseudoRule = new CSSStyleRuleImpl(props2);
            pseudoRule.selectors = new CSSSelector[]{bodyPseudoSelector};
            bodyPseudoElements.setTagInRulesSelectors(1078144, true);
            bodyPseudoElements.addRule(pseudoRule);
          }
          break;
        case 10759584:
          if(value.length() != 0){
            if(bodyPseudoElements == null){
              bodyPseudoElements = new CSSStyleSheetImpl(null);
            }
            CSSProperties props2 = new CSSProperties(1);
            props2.put(18201026, value, null, false);
            CSSSelector bodyPseudoSelector = new CSSSelector();
            bodyPseudoSelector.selectorPseudo  = new String[] {Token.CACHED_IDENT_ACTIVE.text};
            CSSStyleRuleImpl pseudoRule = new CSSStyleRuleImpl(props2);
            pseudoRule.selectors = new CSSSelector[]{bodyPseudoSelector};
            bodyPseudoElements.setTagInRulesSelectors(1078144, true);
            bodyPseudoElements.addRule(pseudoRule);
          }
          break;
      }
      att = att.getNextAttr();
    }

    if(bodyPseudoElements != null && doc != null) {
      Vector styleSheets = doc.getStyleSheets();
      if(styleSheets != null) {
        // Inserted at index 0, ahead of the document's other sheets. Each call that finds one of
        // these attributes inserts another sheet.
        styleSheets.insertElementAt(bodyPseudoElements, 0);
      }
    }

    return props;
  }

  /**
   * Adds the default style table of the body element.
   */
  public void addDefaultTable(StyleCoupleList list) {
    list.addElement(CSSDefaultTables.bodyTable);
  }

  public void updateBackgroundColor() {
    updateBG();
  }

  public void updateFromCSS(ContainerGeometry geometry) {
    super.updateFromCSS(geometry);
    String backAttach = getCSSPropertyValue(20726850);
    // Only "fixed" changes the flag; any other value leaves it as it was.
    if (backAttach.equals("fixed")) {
      bgImageScroll = false;
    }
  }

  /**
   * This method is called when there are two body elements on one page.
   * This is an error, so the second body attributes are added to the first.
   * The inline style of the second body is added too and the style is recomputed.
   */
  public void addBodyStyle(HTMLBodyElementImpl body) {
    if (HTMLParser.DOM_TREE_FIX_DEBUG) {
      System.out.println("2 bodies, join attributes of the second body to first");
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();

    AttrImpl newAttr = body.firstAttribute;
    AttrImpl currentAttr = firstAttribute;
    AttrImpl lastAttr = null;
    // Walks to the tail of this element's attribute chain.
    while (currentAttr != null) {
      lastAttr = currentAttr;
      currentAttr = currentAttr.getNextAttr();
    }
    if (lastAttr == null) {
      firstAttribute = newAttr;
    } else {
      // The second body's attribute chain is linked on as it is, not copied. Attributes with the
      // same name are not merged.
      lastAttr.setNextAttr(newAttr);
    }

    //add all properties from body second to this first
    String value = body.getAttributeByID(5000562);
    if (value.length() != 0) {
      // A leading brace is taken to mean a wrapping pair, so the last character is dropped as
      // well. For example, "{color:red}" becomes "color:red".
      if (value.charAt(0) == '{') {
        value = value.substring(1, value.length()- 1);
      }
      StringReader stylePropReader = new StringReader(value);
      try {
        Lexer styleLexer = new Lexer(stylePropReader);
        CSSProperties cssProperties = new CSSParser(styleLexer, null, (HTMLDocumentImpl)getOwnerDocument()).parseInlineStyle();

        if (cssProperties != null) {
          // The background image is loaded only when image loading is enabled.
          if(AdvancedPanel.isLoadImageEnable(getViewContext())) {
            Object bgAttr = cssProperties.get(4626818);
            String bg = bgAttr != null ? bgAttr.toString() : "";
            if (bg.length() != 0) {
              WindowImpl info = ((DocumentImpl)doc).getFrameInfo();
              try {
                ParseURL baseURL = info.getParsedURL();
                ParseURL imgSrc = ParseURL.resolveURLForParse(baseURL, bg);
                info.loadImage(this, imgSrc.toString(), imgSrc.getScheme());
              } catch(Exception ex) {
                // URL errors are printed only when image error output is enabled; otherwise they
                // are ignored.
                if (HTMLImageElementImpl.IMAGES_ERRORS)
                {
                  System.out.println("image URL error " +
                    info.getURL() + " ---- " + bg);
                  ex.printStackTrace();
                }
              }
            }
          }
          addCSSPropeties(cssProperties);
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
    // Cleared before the style is computed again for this element.
    cssPropertiesLow = null;
    doc.computeStyle(this, null, true);
    // Called with a null geometry.
    updateFromCSS(null);
  }

  public void setAttributeByID(int id, String value) throws DOMException {
    String name = ParserConstants.cssGetKeyByValue(id);
    // onload and onunload, in any letter case, are also stored on the window. A null value is not
    // forwarded to the window but is still set on the element.
    if (isEventForWindow(name)) {
      WindowImpl window = getWindow();
      if (value != null)
        window.put(name, window, value);
    }
    super.setAttributeByID(id, value);
  }

  public static boolean isEventForWindow(String name) {
    return (name != null && (
        name.equalsIgnoreCase("onload") || name.equalsIgnoreCase("onunload") ));
  }

  public void put(String name, Scriptable start, Object value) {
    // These two event names go only to the window and are not stored on the element.
    if (isEventForWindow(name)) {
      WindowImpl window = getWindow();
      window.put(name, window, value);
    }
    else {
      super.put(name, start, value);
    }
  }

  public int getSmallHeight() {
    return smallHeight;
  }

  
  /**
   * Client size and scroll offsets come from the window, not from the body's own bounds.
   */
  public int getClientWidth(){
	return getWindow().getInnerWidth();
  }
  
  public int getClientHeight(){
	return getWindow().getInnerHeight();
  }
  
  public int getScrollLeft(){
	return getWindow().getScrollX();
  }
  
  public int getScrollTop(){
	return getWindow().getScrollY();
  }
  
  public String getClassName(){
    return className;
  }
}
