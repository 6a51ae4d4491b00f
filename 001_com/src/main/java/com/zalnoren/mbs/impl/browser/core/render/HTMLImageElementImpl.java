/*
 * Models an image element in the browser's document tree. It loads its picture through the owning
 * window when it is initialised or when its source attribute changes, and receives the result in
 * setImage, acting as both image loader and image observer. The cached cssWidth and cssHeight,
 * filled by updateFromCSS, drive layoutElement, which sizes the box from CSS, from the image's own
 * size or from a 20-point placeholder, and then places it in the container geometry. paintElement
 * draws the image, a border, a cross or the alt text inside those bounds. Objects built by the
 * scripting constructor are marked fromJS: they take their window and base URL from Rhino
 * thread-locals and queue preloads through ImageQueue instead of the document; get, put and has
 * route script property names to the accessors.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mbs.impl.browser.core.ImageQueue;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;

/**
 *	HTMLImageElementImpl can load images from its 'src' attribute.
 *
 *<p>
 *  the object is registered in imageobserver for case previously loaded image
 *  changes size. (when bad width/height is specified, or one of dimensions not specified at all
 *</p>
 */

public class HTMLImageElementImpl extends HTMLRenderingElementImpl implements HTMLImageLoader,  HTMLElementInBody, ImageObserver {
  /**
   * Boolean.getBoolean reads a system property once, at class load, and is true only when the
   * property is set to "true", ignoring case; it gates stack traces from failed loads, URL
   * resolution and painting.
   */
  public static final boolean IMAGES_ERRORS  = Boolean.getBoolean("browser.images.errors");
  /**
   * Read the same way; when true, setSrc prints its preload decisions and resolved base URL.
   */
  public static final boolean PRELOAD_DEBUG  = Boolean.getBoolean("browser.images.preload.debug");

  /**
   * Set only by setImage and cleared by destroyed; this element stays registered as an observer of
   * whatever image is held here, and is removed from the old one whenever it is replaced.
   */
  protected Image theImage = null;// image from request
  /**
   * The value -30000 means no CSS width; layoutElement reads a positive value as points and a
   * negative one as a percentage of the container, so -50 gives half the container.
   */
  private int cssWidth = -30000;
  private int cssHeight = -30000;
  /**
   * Index into the areas of the map named by the usemap value; paintElement outlines that area in
   * the focus color, and -1 means no area is outlined.
   */
  protected int markedArea = -1;
  private boolean inTable;

  /**
   * Factory that returns a new, uninitialised element with both CSS sizes unset.
   */
  public static Node getInstance(){
    return new HTMLImageElementImpl();
  }

  /**
   * Unhooks the observer before dropping the image, so later notifications from a shared image do
   * not reach this element, and leaves the document's image list before the superclass teardown
   * runs.
   */
  public void destroyed(){
    if (theImage != null){
      theImage.removeObserver(this);
      theImage = null;
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    if (doc != null){
      doc.removeImage(this);
    }
    super.destroyed();
  }

  /**
   * Puts both sizes back to the unset value, so the next layout uses the image's own size unless
   * updateFromCSS finds new values.
   */
  public void resetObject(){
    cssWidth  = -30000;
    cssHeight = -30000;
  }

  /**
   * Walks up from the parent and stops at whichever comes first: a table cell, or an anchor that
   * is not a named anchor. For an image inside an anchor inside a cell, only the anchor is found,
   * so inAnchor is set and inTable stays false. Named anchors are passed over and the walk goes on
   * above them.
   */
  public void init(){
    setInTable(false);
    setInAnchor(false);
    setAnchorVisited(false);
    Node parentNode  = this.getParentNode();
    while (parentNode != null){
      if (parentNode instanceof HTMLTableCellElementImpl){
        setInTable(true);
        break;
      }
      if (parentNode instanceof HTMLAnchorElementImpl){
        HTMLAnchorElementImpl anchor = (HTMLAnchorElementImpl)parentNode;
        if (!anchor.isNamedAnchor()){ // anchor with name should not be <a> style
          setInAnchor(true);
          if (anchor.isVisited()){
            setAnchorVisited(true);
          }
          break;
        }
      }
      parentNode = parentNode.getParentNode();
    }
    // The flags found by the walk above stay set for super.init and for later layout and
    // restyling, until the next init walks again.
    super.init();
    // When image loading is off for this view nothing is requested, and layout falls back to the
    // placeholder size while paint draws a cross.
    if (AdvancedPanel.isLoadImageEnable(getViewContext())){ // check for settings
      loadImageSource(false);
    }

    // Marked inited last, because layoutElement and paintElement return at once until this flag is
    // set.
    setInited(true);
  }

  /**
   * Registers the element in the window's named elements under its id and also under the value
   * getName returns, so a script can find it by either; when both are set it is registered twice.
   */
  protected void addNameInScope(){
    String id = getAttributeID();
    if (id != null && id != ""){
      ((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(id, this);
    }
    id = getAttributeByID(4587661);
    if (id != ""){
      ((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(id, this);
    }
  }

  /**
   * Resolves the source attribute first against the document's base href, when there is one, and
   * then against the window's parsed URL, and asks the window to load it with this element as the
   * receiver. An empty attribute requests nothing. Any exception from resolving or loading is
   * swallowed, and is printed only when IMAGES_ERRORS is set.
   */
  protected void loadImageSource(boolean checkSrc){
    String url = getAttributeByID(2672722);
    if (url.length() > 0) {
      WindowImpl wnd = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
      String base = ((HTMLDocumentImpl)getOwnerDocument()).getBaseHref();
      try {
        if (base !=  null){
          url = BrowserUtils.combineURLtoString(base, url);
        }
        // A relative source such as "a.png" with no base href is resolved here against the page
        // URL.
        ParseURL imgURL  = ParseURL.resolveURLForParse(wnd.getParsedURL(), url);
        wnd.loadImage(this, imgURL.toString(), imgURL.getScheme());
      }catch (Exception e){
        if (IMAGES_ERRORS){
          e.printStackTrace();
        }
      }
    }
  }

  // interface HTMLImageLoader
  public void setImage(Image a_img){
    // Script-created images and detached elements ignore loader callbacks; their image stays null.
    if (getOwnerDocument() == null || fromJS) return;
    try{
      WindowImpl wf = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
      if (wf == null)
        return;

      // The window is told the load finished before the render check, so the image counts as
      // loaded even when there is no render to redraw.
      wf.imageLoaded(this);
      Render render = wf.getRender();
      if (render == null) return;

      Image oldImage = theImage;
      theImage = a_img;
      // A null result means there is no image: the old one, if any, is unobserved and its area
      // repainted, and progress is still advanced so the page's progress count stays consistent.
      if (theImage == null){
        if (oldImage != null){
          oldImage.removeObserver(this);
          oldImage = null;
          render.repaintNode(this);
        }
        wf.getBrowserView().incProgress();
        return;
      }
      // While the window is being destroyed, only the old observer is removed; there is no redraw
      // and no progress step.
      if (wf.isDestroying()){
        if (oldImage != null) oldImage.removeObserver(this);
        return;
      }
      // register for async loading
      theImage.addObserver(this);
      // Only a change of image triggers a redraw. A plain repaint is enough when the element
      // already has a positive laid-out size and the new image matches the old one's dimensions,
      // or when both CSS sizes are fixed, because the box cannot change. Otherwise updateImage is
      // asked to handle the node. With no previous image, oldWidth stays -30000, which no loaded
      // image matches, so a first image always reaches the CSS check.
      if (oldImage != theImage){
        int oldWidth = -30000;
        int oldHeight = -30000;
        if (oldImage != null){
          oldWidth = oldImage.getWidth();
          oldHeight = oldImage.getHeight();
          oldImage.removeObserver(this);
          oldImage = null;
        }
        if ((getElementWidth() > 0 && getElementHeight() > 0) && (oldWidth == theImage.getWidth() && oldHeight == theImage.getHeight())){
          render.repaintNode(this);
        }else{
          if (cssWidth != -30000 && cssHeight != -30000){
            render.repaintNode(this);
          }else{
            render.updateImage(this);
          }
        }
      }
    // Progress advances once for each non-null image that gets this far, even when the same image
    // object is delivered again.
    wf.getBrowserView().incProgress();
    }catch (Exception e){
      // Failures are swallowed and printed only with DUMP on and with a document and window still
      // present.
      if (HTMLRenderingElementImpl.DUMP  && getOwnerDocument() != null && ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo() != null ) {
        System.out.println("exception in loaded image " + this);
        e.printStackTrace();
      }
    }
  }

  public Image getImage(){
    return theImage;
  }

  /**
   * Maps the vertical-align value to 0 for top, 1 for center or middle, and 2 for bottom; empty or
   * any other text returns -30000. The codes are the same ones updateInlineVerticalAlign puts in
   * the geometry.
   */
  public int getInlineVerticalAlign(){
    int verticalAlign = -30000;
    String vAlign = getCSSPropertyValue(14011748).length() > 0 ? getCSSPropertyValue(14011748) : null;
    if (vAlign != null){
      if (vAlign.equals("top")){
        verticalAlign = 0;
      }
      else if (vAlign.equals("center") || vAlign.equals("middle")){
        verticalAlign = 1;
      }
      else if (vAlign.equals("bottom")){
        verticalAlign = 2;
      }
    }
    return verticalAlign;
  }

  /**
   * Called right before setElementBounds in the inline and floating cases, so the row geometry
   * knows how to align this box within the current row.
   */
  private void updateInlineVerticalAlign(ContainerGeometry cg){
    // Only top, center, middle and bottom change the row alignment, and no value at all sets 2.
    // Any other value leaves whatever the geometry already had.
    boolean vAlign = getCSSPropertyValue(14011748).length() > 0 ? true : false;
    if (vAlign){
      String vAlignValue = getCSSPropertyValue(14011748);
      if (vAlignValue.equals("top")){
        cg.setInlineVerticalAlign(0);
      }else if (vAlignValue.equals("center") || vAlignValue.equals("middle")){
        cg.setInlineVerticalAlign(1);
      }else if (vAlignValue.equals("bottom")){
        cg.setInlineVerticalAlign(2);
      }
    }else{
      cg.setInlineVerticalAlign(2);
    }
  }

  /**
   * Computes an outer size that includes margins and a box size that includes borders. It then
   * handles a box wider than the container or a negative width, lays out any image map's areas,
   * and finally places the box according to position type and float type. Margins and borders are
   * read again on every call, while the sizes come from the cssWidth and cssHeight cached by
   * updateFromCSS.
   */
  public void layoutElement(ContainerGeometry a_cg){
    if (!isInited()) return; // element was not appended to render tree yet
    // updateFromCSS runs once until something calls resetUpdateFromCSS, as setAlign, setBorder,
    // setHspace and setVspace do.
    if (!getUpdatedFromCSS()){
      updateFromCSS(a_cg);
    }
    if (!getDisplayType()){
      return;
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    // The scale factor is reset from the document on every layout, because the overflow branch
    // below may have lowered it on an earlier pass.
    setScaleFactor(((HTMLDocumentImpl)getOwnerDocument()).scaleFactorValue);
    int containerWidth = a_cg.getContainerWidthWithoutIdents();

    int width = 0;      // margins included
    int height = 0;     // margins included
    int boxWidth = 0;   // borders included, margins excluded
    int boxHeight = 0;  // borders included, margins excluded

    // resolve margins
    int marginLeft = ParserTools.toPointParam(getCSSPropertyValue(20366464), -100, this);
    if (marginLeft < 0){
      marginLeft = 0;
    }
    int marginRight = ParserTools.toPointParam(getCSSPropertyValue(20715712), -100, this);
    if (marginRight < 0){
      marginRight = 0;
    }
    int marginTop = ParserTools.toPointParam(getCSSPropertyValue(16172640), -100, this);
    if (marginTop < 0){
      marginTop = 0;
    }
    int marginBottom = ParserTools.toPointParam(getCSSPropertyValue(13376096), -100, this);
    if (marginBottom < 0){
      marginBottom = 0;
    }

    // resolve borders
    int left_border_width = 0;
    // A border counts only when its style is visible; a width that cannot be resolved (-30000)
    // defaults to 4 before scaling, so a visible solid border with no width adds 4 scaled points
    // to that side.
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065)))){
      left_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
      if (left_border_width==-30000){
        left_border_width = 4;
      }
        left_border_width = useScaleFactorOn(left_border_width);
    }

    int right_border_width = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))){
      right_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
      if (right_border_width==-30000){
        right_border_width = 4;
      }
        right_border_width = useScaleFactorOn(right_border_width);
    }

    int top_border_width = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4657777)))){
      top_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
      if (top_border_width==-30000){
        top_border_width = 4;
      }
        top_border_width = useScaleFactorOn(top_border_width);
    }

    int bottom_border_width = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4821585)))){
      bottom_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
      if (bottom_border_width==-30000){
        bottom_border_width = 4;
      }
        bottom_border_width = useScaleFactorOn(bottom_border_width);
    }

    // resolve element dimensions
    int specified_width = cssWidth;
    int specified_height = cssHeight;
    int last_begin_x = 0;
    int last_begin_y = 0;
    // When an image is present and loading is on, the size comes from the image and the CSS
    // values. Otherwise the else branch uses placeholder sizes.
    if (AdvancedPanel.isLoadImageEnable(getViewContext()) && theImage != null){
      // With no CSS sizes, the image's own size is scaled and the borders and margins are added. A
      // 40x30 image with 1-point borders and 2-point margins gives a 42x32 box and a 46x36 outer
      // size when scaling leaves values unchanged.
      if (specified_width == -30000 && specified_height == -30000){ // use the image's own size
        boxWidth = useScaleFactorOn(theImage.getWidth()) + left_border_width + right_border_width;
        width = boxWidth + marginLeft + marginRight;
        boxHeight = useScaleFactorOn(theImage.getHeight()) + top_border_width + bottom_border_width;
        height = boxHeight + marginTop + marginBottom;
      } else if (specified_width == -30000){ // keep the image proportions
        if (specified_height < 0){
          specified_height = a_cg.getContainerHeight() * (- specified_height) / 100;
          specified_height = specified_height - marginTop - marginBottom - top_border_width - bottom_border_width;
          if (specified_height < 0) specified_height = 0;
        }
        float coef = (float)specified_height/theImage.getHeight();
        boxHeight = useScaleFactorOn(specified_height) + top_border_width + bottom_border_width;
        height = boxHeight + marginTop + marginBottom;
        boxWidth = useScaleFactorOn((int)(coef*theImage.getWidth())) + left_border_width + right_border_width;
        width = boxWidth + marginLeft + marginRight;
      } else if (specified_height == -30000){ // keep the image proportions
        if (specified_width < 0){
          specified_width = containerWidth*(-specified_width)/100;
          specified_width = specified_width - marginLeft - marginRight - left_border_width - right_border_width;
          if (specified_width < 0) specified_width = 0;
        }
        float coef = (float)specified_width/theImage.getWidth();
        boxWidth = useScaleFactorOn(specified_width) + left_border_width + right_border_width;
        width = boxWidth + marginLeft + marginRight;
        boxHeight = useScaleFactorOn((int)(coef*theImage.getHeight())) + top_border_width + bottom_border_width;
        height = boxHeight + marginTop + marginBottom;
      } else {
        if (specified_width < 0){
          specified_width = containerWidth*(-specified_width)/100;
          specified_width = specified_width - marginLeft - marginRight - left_border_width - right_border_width;
          if (specified_width < 0) specified_width = 0;
        }
        boxWidth = useScaleFactorOn(specified_width) + left_border_width + right_border_width;
        width = boxWidth + marginLeft + marginRight;

        if (specified_height < 0){
          specified_height = a_cg.getContainerHeight()*(-specified_height)/100;
          specified_height = specified_height - marginTop - marginBottom - top_border_width - bottom_border_width;
          if (specified_height < 0) specified_height = 0;
        }
        boxHeight = useScaleFactorOn(specified_height) + top_border_width  +bottom_border_width;
        height = boxHeight + marginTop + marginBottom;
      }
    } else {
      if (specified_width == -30000){ // width isn't specified
        boxWidth = useScaleFactorOn(20) + left_border_width + right_border_width;
        width = boxWidth + marginLeft + marginRight;
      }else if (specified_width < 0){
        width = containerWidth*(-specified_width)/100;
        boxWidth = width - marginLeft - marginRight;
      }else{
        boxWidth = useScaleFactorOn(specified_width);
        width = boxWidth + marginLeft + marginRight;
      }

      if (specified_height == -30000){ // height isn't specified
        boxHeight = useScaleFactorOn(20) + top_border_width + bottom_border_width;
        height = boxHeight + marginTop + marginBottom;
      }else if (specified_height < 0){
        height = a_cg.getContainerHeight()*(-specified_height)/100;
        boxHeight = height - marginTop - marginBottom;
      }else{
        boxHeight = useScaleFactorOn(specified_height);
        height = boxHeight + marginTop + marginBottom;
      }
    }


    // In a fixed-width container the scale factor shrinks so the element fits. A container of 200
    // and a width of 400 give a factor of 50, applied to both outer sizes, and the box sizes are
    // recomputed from them. Otherwise the document is told how many more pixels it needs and
    // layout stops here.
    if (width > a_cg.getContainerWidth()){  // element is wider than container?
      if (a_cg.isFixedWidth()){
        setScaleFactor((int)(100*((float)a_cg.getContainerWidth() / width)));
        width = useScaleFactorOn(width);
        boxWidth = width - marginLeft - marginRight;
        height = useScaleFactorOn(height);
        boxHeight = height - marginTop - marginBottom;
      } else {
        if (doc != null){
          doc.setNeedMorePixels(width - a_cg.getContainerWidth());
          return;
        }
      }
    }

    // A negative box width happens when margins exceed a percentage width. In a min/max pass the
    // element starts a new row, unless it must begin on the current row inside a table; otherwise
    // the missing pixels are requested and layout stops, provided a document exists.
    if (boxWidth < 0){
      if (a_cg.isInMinMax()){
        if (! getBeginAtCurrentRow() || ! isInTable()){
          a_cg.goToNextRow(0, this);
          a_cg.rowFirstNode = this;
        }
      }else{
        if (doc != null){
          doc.setNeedMorePixels(-boxWidth);
          return;
        }
      }
    }
    // does element have map?
    HTMLMapElementImpl m = getMap();
    if (m != null){
      HTMLCollectionImpl am = m.getAreas();
      int scalefactor = getScaleFactor();
      for (int j = 0, q = am.getLength(); j < q; j++){
        ((HTMLAreaElementImpl)am.item(j)).setScaleFactor(scalefactor);
        ((HTMLAreaElementImpl)am.item(j)).layoutElement(a_cg);
      }
    }

    // adjust geometry
    int element_x = 0;
    int element_y = 0;

    // Position type 0 flows the element; 1 places it at coordinates from two CSS properties,
    // resolved against container width and height, with the pen position as fallback; 2 flows it
    // first and then moves it by those coordinates.
    switch(getPositionType()){
      case 0:
        // The box goes to a new row only if it does not fit what is left of the row, does fit the
        // container at all, wrapping is allowed (or the width is fixed), and it is not tied to the
        // current row inside a table.
        if (a_cg.outOfRowWith(width) && a_cg.getContainerWidth() >= width && (! getNoWrap() || a_cg.isFixedWidth()) && (!getBeginAtCurrentRow() || !isInTable()) ){
          a_cg.goToNextRow(0, this);
          a_cg.rowFirstNode = this;
        }
        // Float types 0 and 3 stay inline; 1 and 2 float to the left and right sides, as the case
        // comments state.
        switch (getFloatType()){
          case 0:
          case 3:
            // resolve image vertical align inside row and line container geometry
            updateInlineVerticalAlign(a_cg);
            setElementBounds(a_cg.getCurrentX() + marginLeft, a_cg.getCurrentY() + marginTop, boxWidth, boxHeight);
            // The pen advances by the outer width, the row grows to the outer height, and the
            // static extents are pushed out to include the right and bottom margins.
            a_cg.goRight(width);
            a_cg.updateRowHeight(null, height);
            a_cg.updateStaticMaxX(getElementLeft() + getElementWidth() + marginRight);
            a_cg.updateStaticMaxY(getElementTop() + getElementHeight() + marginBottom);
            a_cg.rowLastNode = this;
            break;
          case 1:
            // place image at the left side of container
            a_cg.goToNextRow(0, this);
            // Moves down past existing floats until the box fits or no indents are left; each step
            // drops by the smaller positive float height. Left 50 and right 30 drop 30 first, and
            // only left 50 drops 50.
            while(a_cg.outOfRowWith(width) && (a_cg.getLeftIdentOffset() > 0 || a_cg.getRightIdentOffset() > 0)){
              int currentHeight = 0;
              int leftHeight = a_cg.getLeftIdentHeight();
              int rightHeight = a_cg.getRightIdentHeight();
              if (leftHeight > 0 && rightHeight > 0)
                currentHeight = BrowserUtils.min(leftHeight, rightHeight);
              else if (leftHeight > 0)
                currentHeight = leftHeight;
              else if (rightHeight > 0)
                currentHeight = rightHeight;
              a_cg.goToNextRow(currentHeight, this);
            }
            updateInlineVerticalAlign(a_cg);
            setElementBounds(a_cg.getCurrentX() + marginLeft, a_cg.getCurrentY() + marginTop, boxWidth, boxHeight);
            a_cg.goRight(width);
            // Reserves a left indent of the outer width and height, so content laid out later
            // flows to the right of the image.
            a_cg.setLeftIdent(width, height, 0);
            a_cg.updateFloatMaxX(getElementLeft() + getElementWidth() + marginRight);
            a_cg.updateFloatMaxY(getElementTop() + getElementHeight() + marginBottom);
            a_cg.rowLastNode = this;
            break;
          case 2:
            // place image at the right side of container
            a_cg.goToNextRow(0, this);
            while(a_cg.outOfRowWith(width) && (a_cg.getLeftIdentOffset() > 0 || a_cg.getRightIdentOffset() > 0)){
              int currentHeight = 0;
              int leftHeight = a_cg.getLeftIdentHeight();
              int rightHeight = a_cg.getRightIdentHeight();
              if (leftHeight > 0 && rightHeight > 0)
                currentHeight = BrowserUtils.min(leftHeight, rightHeight);
              else if (leftHeight > 0)
                currentHeight = leftHeight;
              else if (rightHeight > 0)
                currentHeight = rightHeight;
              a_cg.goToNextRow(currentHeight, this);
            }
            updateInlineVerticalAlign(a_cg);
            setElementBounds(a_cg.getCurrentX() + marginLeft, a_cg.getCurrentY() + marginTop, boxWidth, boxHeight);
            // The offset passed to moveElement is the container width without indents minus the
            // outer width, which puts the box against the right side; setRightIdent then reserves
            // that space.
            moveElement(a_cg.getContainerWidthWithoutIdents() - width, 0);
            a_cg.setRightIdent(width, height, 0);
            // In a min/max pass the float extent is added on top of the current float maximum
            // rather than measured from the element's position.
            if (a_cg.isInMinMax()){
              a_cg.updateFloatMaxX(a_cg.getFloatMaxX() + getElementWidth() + marginRight);
            }else{
              a_cg.updateFloatMaxX(getElementLeft() + getElementWidth() + marginRight);
            }
            a_cg.updateFloatMaxY(getElementTop() + getElementHeight() + marginBottom);
            a_cg.rowLastNode = this;
            break;
        }
        break;
      case 1:
        element_x = ParserTools.toPointParam(getCSSPropertyValue(20091499), containerWidth, this);
        if (element_x == -30000) element_x = a_cg.getCurrentX();
        element_y = ParserTools.toPointParam(getCSSPropertyValue(16207347), a_cg.getContainerHeight(), this);
        if (element_y == -30000) element_y = a_cg.getCurrentY();
        setElementBounds(element_x + marginLeft, element_y + marginTop, boxWidth, boxHeight);
        // Both positioned cases push the body's extents out, so the page area covers the box
        // including its right and bottom margins.
        HTMLBodyElementImpl body = (HTMLBodyElementImpl)doc.getBody();
        body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth() + marginRight);
        body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight() + marginBottom);
        break;
      case 2:
        if ((! getNoWrap() || a_cg.isFixedWidth()) && a_cg.outOfRowWith(boxWidth) && a_cg.getContainerWidth() >= width){
          a_cg.goToNextRow(0, this);
          a_cg.rowFirstNode = this;
        }
        setElementBounds(a_cg.getCurrentX() + marginLeft, a_cg.getCurrentY() + marginTop, boxWidth, boxHeight);
        a_cg.goRight(width);
        a_cg.updateRowHeight(null, height);
        element_x = ParserTools.toPointParam(getCSSPropertyValue(20091499), containerWidth, this);
        if (element_x == -30000) element_x = a_cg.getCurrentX();
        element_y = ParserTools.toPointParam(getCSSPropertyValue(16207347), a_cg.getContainerHeight(), this);
        if (element_y == -30000) element_y = a_cg.getCurrentY();
        moveElement(element_x, element_y);
        body = (HTMLBodyElementImpl)doc.getBody();
        body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth() + marginRight);
        body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight() + marginBottom);
        break;
    }
    // Every position type ends with this element as the last node of the current row.
    a_cg.rowLastNode = this;
  }

  /**
   * Border widths are resolved exactly as in layoutElement and used as insets, so the image is
   * drawn inside the borders that layout added to the box.
   */
  public void paintElement(Graphics a_ctx, Rectangle a_clipRect){
    if (!isInited()) return; // element was not appended to render tree yet
    if (!getDisplayType()){
      return;
    }
    if (!getVisibilityType()) return;
    // resolve different styles

    // resolve margins
    int marginLeft = ParserTools.toPointParam(getCSSPropertyValue(20366464), -100, this);
    if (marginLeft < 0){
      marginLeft = 0;
    }
    int marginRight = ParserTools.toPointParam(getCSSPropertyValue(20715712), -100, this);
    if (marginRight < 0){
      marginRight = 0;
    }
    int marginTop = ParserTools.toPointParam(getCSSPropertyValue(16172640), -100, this);
    if (marginTop < 0){
      marginTop = 0;
    }
    int marginBottom = ParserTools.toPointParam(getCSSPropertyValue(13376096), -100, this);
    if (marginBottom < 0){
      marginBottom = 0;
    }

    // resolve borders
    int imgOffsetLeft = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065)))){
      int left_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
      if (left_border_width==-30000){
        left_border_width = 4;
      }
        imgOffsetLeft = useScaleFactorOn(left_border_width);
    }

    int imgOffsetRight = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))){
      int right_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
      if (right_border_width==-30000){
        right_border_width = 4;
      }
      imgOffsetRight = useScaleFactorOn(right_border_width);
    }

    int imgOffsetTop = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4657777)))){
      int top_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
      if (top_border_width==-30000){
        top_border_width = 4;
      }
      imgOffsetTop = useScaleFactorOn(top_border_width);
    }

    int imgOffsetBottom = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4821585)))){
      int bottom_border_width = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
      if (bottom_border_width==-30000){
        bottom_border_width = 4;
      }
      imgOffsetBottom = useScaleFactorOn(bottom_border_width);
    }

    // do paint
    if (theImage != null && AdvancedPanel.isLoadImageEnable(getViewContext()) ){
      drawElementBorder(a_ctx, getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
      try{
        // Drawing errors are swallowed; the trace is printed only when IMAGES_ERRORS is set and
        // the element is not yet destroyed.
        a_ctx.drawImage(theImage, getElementLeft() + imgOffsetLeft, getElementTop() + imgOffsetTop, getElementWidth() - imgOffsetLeft - imgOffsetRight, getElementHeight() - imgOffsetTop - imgOffsetBottom);
      }catch(Exception e){
        if (IMAGES_ERRORS && ! isDestroyed()){ // don't print stack trace in those cases when page is already unloaded
          e.printStackTrace();
        }
      }

    }else{// image is not available
      // With no image, a visible CSS border is drawn when there is one. Otherwise a gray outline
      // appears only when the source attribute is not empty, marking an image that was requested
      // but is not shown.
      if (imgOffsetLeft > 0 || imgOffsetRight > 0 || imgOffsetTop > 0 || imgOffsetBottom > 0){
        drawElementBorder(a_ctx, getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
      }else{ // look for default border
        String src = getAttributeByID(2672722); //!! do not use getSrc()
        if (src.length() > 0){ // attribute is present but the image could not be loaded
          a_ctx.setColor(Color.gray);
          a_ctx.drawRect(getElementLeft(), getElementTop(), getElementWidth() , getElementHeight());
        }
      }
      // Images disabled: two diagonals are drawn across the area inside the borders. A 20x20 box
      // at (10,10) with no borders gives lines from (10,10) to (29,29) and from (10,29) to
      // (29,10).
      if (!AdvancedPanel.isLoadImageEnable(getViewContext())){ // images are disabled -- draw cross
        int x = getElementLeft() + imgOffsetLeft;
        int y = getElementTop() + imgOffsetTop;
        int w = getElementLeft() + getElementWidth() - imgOffsetRight - 1;
        int h = getElementTop() + getElementHeight() - imgOffsetBottom - 1;
        a_ctx.drawLine(x, y, w, h);
        a_ctx.drawLine(x, h, w, y);
      }
      // Alt text is painted in both no-image cases, over the cross or outline.
      paintAltText(a_ctx);
    }
    // The map is looked up again by the fragment after '#', and the marked area's shape is
    // outlined from the image's top-left corner in the focus color.
    if (markedArea != -1){
      int ind = getUseMap().indexOf('#');
       if (ind != -1){
          String name = getUseMap().substring(ind + 1);
          HTMLMapElementImpl map = ((HTMLDocumentImpl)getOwnerDocument()).getMap(name);
          if (map != null){
            HTMLAreaElementImpl area = (HTMLAreaElementImpl)map.getAreas().item(markedArea);
            AreaShape shape = area.getAreaShape();
            a_ctx.setColor(HTMLFocusManager.focusColor);
            shape.drawBorder(getElementLeft(), getElementTop(), a_ctx);
        }
      }
    }
  }


  /**
   * Does nothing for missing or empty alt text. It clips to the box grown by one point at the top
   * and left, draws the text 2 points in with its baseline one ascent lower, and then restores the
   * old clip. When the context has no font, a 10-point plain Arial font is set on it first.
   */
  private void paintAltText(Graphics a_ctx){
  	String alt = getAlt();
    if(alt == null  || alt.length() == 0){
    	return;
    }

    a_ctx.setColor(Color.black);
    // A pooled rectangle holds the old clip; it is recycled only after the clip has been restored
    // from it.
    Rectangle oldClip = PoolManager.getRectangle();
    a_ctx.getClipBounds(oldClip);
    a_ctx.clipRect(getElementLeft() - 1, getElementTop() - 1, getElementWidth() + 1, getElementHeight() + 1 );
    Font font = a_ctx.getFont();
    if (font == null){
      font = BrowserUtils.getFont("Arial", Font.PLAIN, 10);
      a_ctx.setFont(font);
    }
    int charHeight = font.getAscent();
    a_ctx.drawString(alt, getElementLeft() + 2, getElementTop() + 2 + charHeight);
    a_ctx.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
    PoolManager.recycleRectangle(oldClip);
  }

  /**
   * Always returns null, and setLowSrc ignores its argument.
   */
  public String getLowSrc(){
    return null;
  }

  public void setLowSrc(String a_data){
  }

  public String getName(){
    return getAttributeByID(4587661);
  }

  public void setName(String a_data){
    setAttributeByID(4587661, a_data);
  }

  public String getAlign(){
    return getAttributeByID(13905088);
  }

  /**
   * Stores the attribute, mirrors it into a CSS property and resets the CSS flag so the next
   * layout reads it again, then asks the window's render to update this image; both the window and
   * its render must exist.
   */
  public void setAlign(String a_value){
    setAttributeByID(13905088, a_value);
    setCSSPropertyValue(20392965, a_value, false);
    resetUpdateFromCSS();
    getWindow().getRender().updateImage(this);
  }

  public String getAlt(){
    return getAttributeByID(20284000);
  }

  /**
   * With bitmap fonts the text is converted to ASCII first, so paintAltText draws only characters
   * those fonts can show.
   */
  public void setAlt(String value){
    if (BrowserUtils.isBitmapFont()){
      value = PGUIUtilities.toASCIIString(value);
    }
    
    setAttributeByID(20284000, value);
  }

  public String getBorder(){
    return getAttributeByID(17938561);
  }

  /**
   * Like setAlign: the attribute is mirrored into CSS, the next layout rereads it and the render
   * updates the image.
   */
  public void setBorder(String a_value){
    setAttributeByID(17938561, a_value);
    setCSSPropertyValue(8129646, a_value, false);
    resetUpdateFromCSS();
    getWindow().getRender().updateImage(this);
  }

  /**
   * Width and height are read and written as CSS properties, not as attributes;
   * getCSSPropertiesFromAttributes is what turns the attributes into these properties.
   */
  public String getHeight(){
    return getCSSPropertyValue(20123879);
  }

  public void setHeight(String value){
    setCSSPropertyValue(20123879, value, true);
  }

  /**
   * Keeps the map's image origin equal to this element's position, so area shapes line up with the
   * image after each placement.
   */
  public void setElementBounds(int a_x, int a_y, int a_width, int a_height){
    super.setElementBounds(a_x, a_y, a_width, a_height);
    HTMLMapElementImpl map = getMap();
    if (map != null){
      map.imageLeft = getElementLeft();
      map.imageTop = getElementTop();
    }
  }

  public String getHspace(){
    return getAttributeByID(4212807);
  }

  /**
   * One hspace value becomes both the left and the right margin in CSS, and the change goes
   * through the same re-layout path as setAlign.
   */
  public void setHspace(String a_value){
    setAttributeByID(4212807, a_value);
    setCSSPropertyValue(20366464, a_value, false);
    setCSSPropertyValue(20715712, a_value, false);
    resetUpdateFromCSS();
    getWindow().getRender().updateImage(this);
  }

  /**
   * Always false, and setIsMap ignores its argument.
   */
  public boolean getIsMap(){
    return false;
  }

  public void setIsMap(boolean a_data){
  }

  public String getLongDesc(){
    return getAttributeByID(2209358);
  }

  public void setLongDesc(String a_data){
    setAttributeByID(2209358, a_data);
  }

  /**
   * Elements with a document resolve the source against the frame URL; script-created ones, which
   * have no document, use the thread-local base URL. With no base, or an empty one, the raw
   * attribute is returned.
   */
  public String getSrc(){
    String base = null;
    if (getOwnerDocument() != null){
      base = getFrameURL().toString();
    }else{ //fromJS
      base = getBaseURLFromJS();
    }

    if (base != null && base.length() > 0){
      return ParseURL.resolveURL(base, getAttributeByID(2672722));
    }
    return getAttributeByID(2672722);
  }

  /**
   * A script image reads the load setting through its thread's window; with no window, loading is
   * refused and the stack is dumped only when IMAGES_ERRORS is set.
   */
  private boolean imagesAllowed(){
    BrowserContext ctxt;
    if (fromJS){
      WindowImpl wf = getWindowFromJS();
      if (wf == null){
        if (IMAGES_ERRORS){
          System.out.println("no window for JS image " + getAttributeByID(2672722));
          Thread.dumpStack();
        }
        return false;
      }
      ctxt = wf.getBrowserView().getContext();
    } else
      ctxt = getViewContext();

    return AdvancedPanel.isLoadImageEnable(ctxt);
  }

  /**
   * The attribute is stored even when loading is refused. A script image resolves its source
   * against the base URL, registers that URL with the window when there is one, and is always
   * added to ImageQueue; a document image is reloaded through loadImageSource.
   */
  public void setSrc(String a_data){
    setAttributeByID(2672722, a_data);
    if (!imagesAllowed()){
      if (PRELOAD_DEBUG){
        System.out.println("ignore JS preloading image " + a_data);
      }
      return;
    }
    if (fromJS){
      String base = getBaseURLFromJS();
      if (PRELOAD_DEBUG){
        System.out.println("Preload from base url " + base);
      }
      ParseURL imgURL  = ParseURL.resolveURLForParse(base, a_data);

      if (PRELOAD_DEBUG){
        System.out.println("[JS preload] image.setSRC " + a_data + " to " + this.hashCode());
      }
      WindowImpl wf = getWindowFromJS();
      if (wf != null){
        wf.registerFor(imgURL.toString(), imgURL.getScheme());
      }else{
        if (IMAGES_ERRORS){
          System.out.println("no window for JS image " + imgURL);
          Thread.dumpStack();
        }
      }
      ImageQueue.addImage(this, imgURL.toString());
    }else{
      loadImageSource(true);
    }
  }

  /**
   * Enters the current thread's Rhino Context just long enough to read the "window" thread-local;
   * each enter is matched by an exit.
   */
  private WindowImpl getWindowFromJS(){
    Context ctx = Context.enter();
    Object window = ctx.getThreadLocal("window");
    Context.exit();
    return (WindowImpl)window;
  }

  /**
   * A script image with no document reports its thread's window ID, or -1 when there is no window.
   */
  public int getFrameID() {
      if (getOwnerDocument() == null){
          WindowImpl wnd = getWindowFromJS();
          return wnd != null ? wnd.getID() : -1;
      }
      return super.getFrameID();
  }
  public String getUseMap(){
    return getAttributeByID(16140308);
  }

  public void setUseMap(String a_value){
    setAttributeByID(16140308, a_value);
  }

  public String getVspace(){
    return getAttributeByID(4212821);
  }

  public void setVspace(String a_value){
    setAttributeByID(4212821, a_value);
    setCSSPropertyValue(16172640, a_value, false);
    setCSSPropertyValue(13376096, a_value, false);
    resetUpdateFromCSS();
    getWindow().getRender().updateImage(this);
  }

  public String getWidth(){
    return getCSSPropertyValue(7447158);
  }

  public void setWidth(String value){
    setCSSPropertyValue(7447158, value, true);
  }

  public String getTagName(){
    return "IMG";
  }

  // non-DOM method
  public int getTagNameCode(){
    return 3348872;
  }


  /**
   * Returns the document's map named by the text after the first '#', so "#nav" looks up "nav"; a
   * value with no '#' gives null. getAssignedMap does the same.
   */
  public HTMLMapElementImpl getMap(){
    String map_name = getUseMap();
    int poundPos = map_name.indexOf('#');
    if (poundPos != -1){
      map_name = map_name.substring(poundPos + 1);
     return ((HTMLDocumentImpl)getOwnerDocument()).getMap(map_name);
    }else{
      return null;
    }
  }

  /**
   * Shows the raw source attribute rather than the resolved getSrc value, together with the CSS
   * width, CSS height and the current image.
   */
  public String toString(){
    return super.toString().concat(" src:\"").concat(getAttributeByID(2672722)).concat("\"")
       .concat(" width=").concat(getWidth())
       .concat(" height=").concat(getHeight()) + ", image=" + theImage;
  }

  /**
   * Turns presentational attributes into CSS properties. The properties object is created only
   * when something is added, and empty values are skipped except for border. An align of left or
   * right sets a float-style property; top, center, middle and bottom set the property
   * getInlineVerticalAlign reads; any other align value is ignored.
   */
  public CSSProperties getCSSPropertiesFromAttributes(){
    CSSProperties properties = super.getCSSPropertiesFromAttributes();
    for (AttrImpl attr = firstAttribute; attr != null; attr = attr.getNextAttr()){
      switch (attr.getIntName()){
        case 7447158:
          String value = attr.getValue();
          if (value.length() != 0){
            if (properties == null){
              properties = new CSSProperties();
            }
            properties.put(7447158, value, null, false);
          }
          break;
        case 20123879:
          value = attr.getValue();
          if (value.length() != 0){
            if (properties == null){
              properties = new CSSProperties();
            }
            properties.put(20123879, value, null, false);
          }
          break;
        // hspace and vspace each fill two margin properties, the same pairs setHspace and
        // setVspace write.
        case 4212807:
          value = attr.getValue();
          if (value.length() != 0){
            if (properties == null){
              properties = new CSSProperties();
            }
            properties.put(20366464, value, null, false);
            properties.put(20715712, value, null, false);
          }
          break;
        case 4212821:
          value = attr.getValue();
          if (value.length() != 0){
            if (properties == null){
              properties = new CSSProperties();
            }
            properties.put(16172640, value, null, false);
            properties.put(13376096, value, null, false);
          }
          break;
        case 13905088:
          value = attr.getValue();
          if (value.length() != 0){
            if (value.equals("left") || value.equals("right")){
              if (properties == null){
                properties = new CSSProperties();
              }
              properties.put(20392965, value, null, false);
            }else if (value.equals("top")){
              if (properties == null){
                properties = new CSSProperties();
              }
              properties.put(14011748, value, null, false);
            }else if (value.equals("center") || value.equals("middle")){
              if (properties == null){
                properties = new CSSProperties();
              }
              properties.put(14011748, value, null, false);
            }else if (value.equals("bottom")){
              if (properties == null){
                properties = new CSSProperties();
              }
              properties.put(14011748, value, null, false);
            }
          }
          break;
        // With no empty check here, even an empty border attribute copies its value into all four
        // border widths and sets all four border styles to solid, which makes layoutElement count
        // each side.
        case 17938561:
          if (properties == null){
            properties = new CSSProperties();
          }
          String borderWidth = getAttributeByID(17938561);
          properties.put(7803153, borderWidth, null, false);
          properties.put(7967441, borderWidth, null, false);
          properties.put(7475921, borderWidth, null, false);
          properties.put(7541457, borderWidth, null, false);
          properties.put(4657777, "solid", null, false);
          properties.put(4821585, "solid", null, false);
          properties.put(4330065, "solid", null, false);
          properties.put(4395601, "solid", null, false);
          break;
      }
    }
    return properties;
  }

  /**
   * The in-anchor default style table is added only when init found a linking ancestor.
   */
  public void addDefaultTable(StyleCoupleList a_table){
    if (isInAnchor())
      a_table.addElement(CSSDefaultTables.imgInAnchorTable);
  }

  /**
   * After the superclass update, each size is overwritten only when its CSS value is non-empty; an
   * empty value keeps the earlier cached size, which only resetObject clears.
   */
  public void updateFromCSS(ContainerGeometry a_cg){
    super.updateFromCSS(a_cg);

    // resolve size
    String rawWidth = getCSSPropertyValue(7447158);
    if (rawWidth.length() != 0){
      cssWidth = ParserTools.toPointParam(rawWidth, -100, this);
    }
    String rawHeight = getCSSPropertyValue(20123879);
    if (rawHeight.length() != 0){
      cssHeight = ParserTools.toPointParam(rawHeight, -100, this);
    }
  }

  /**
   * Resolves the source the same way loadImageSource does and offers a view-image action for it,
   * except when the window is itself an image viewer; errors are swallowed.
   */
  public void mouseRightButtonClicked(MouseEvent event){
    String rawUrl = getAttributeByID(2672722);
    if (rawUrl.length() > 0) {
      WindowImpl wnd = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
      if (!wnd.isImageViewer()) {
        String base = ((HTMLDocumentImpl)getOwnerDocument()).getBaseHref();
        try {
          if (base != null){
            rawUrl = BrowserUtils.combineURLtoString(base, rawUrl);
          }
          String imageURL  = ParseURL.resolveURLForParse(wnd.getParsedURL(), rawUrl).toString();
          wnd.getBrowserView().enableViewImage(imageURL);
        }catch (Exception e){
          if (IMAGES_ERRORS){
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Same lookup as getMap: the fragment after the first '#' names the map, and no '#' gives null.
   */
  protected HTMLMapElementImpl getAssignedMap(){
    String map_name = getUseMap();
    int poundPos = map_name.indexOf('#');
    if (poundPos == -1){
        return null;
    }else{
      map_name = map_name.substring(poundPos + 1);
      return ((HTMLDocumentImpl)getOwnerDocument()).getMap(map_name);
    }
  }

  /**
   * No extra script methods are declared; className is the script class name that getClassName
   * returns.
   */
  public static int[] jsaMethods = new int[]{};
  public static String className = "Image";

  /**
   * True only for objects from the scripting constructor. It makes setImage ignore callbacks, and
   * it makes getSrc, imagesAllowed and setSrc use the thread-local window and base URL.
   */
  private boolean fromJS = false;
  public HTMLImageElementImpl() {
  }

  /**
   * Script constructor. The arguments are ignored, and the owner document comes from the thread's
   * window, or stays null when there is none.
   */
  public HTMLImageElementImpl(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
    WindowImpl wnd = getWindowFromJS();
    setOwnerDocument(wnd != null ? wnd.getDocument() : null);
    fromJS = true;
  }

  /**
   * Reads the "baseURL" thread-local the same way getWindowFromJS reads the window; null when it
   * was never set.
   */
  private String getBaseURLFromJS(){
    Context ctx = Context.enter();
    Object baseURL = ctx.getThreadLocal("baseURL");
    Context.exit();
    return (String)baseURL;
  }

  public String getClassName(){ return className; }
  /**
   * Each hashed name returns the value of the accessor its case calls, with isMap wrapped by
   * BrowserUtils; other names fall through to the superclass.
   */
  public Object get(String name, Scriptable start){
    switch(JSConstants.jsHash(name)){
      case -1383304148: return getBorder();
      case -1221029593: return getHeight();
      case -836065707: return getUseMap();
      case -1096879632: return getLowSrc();
      case 96681: return getAlt();
      case 114148: return getSrc();
      case -2074895571: return getLongDesc();
      case -1207897698: return getHspace();
      case 113126854: return getWidth();
      case -807089584: return getVspace();
      case 92903173: return getAlign();
      case 3373707: return getName();
      case 100472786: return BrowserUtils.getBooleanValueOf(getIsMap());
    }
    return super.get(name, start);
  }
  /**
   * Each hashed name goes to the matching setter, so side effects such as loading from setSrc
   * happen on script assignment. Border, hspace and vspace pass through String.valueOf so numbers
   * are accepted, and isMap is cast to Boolean; other names go to the superclass.
   */
  public void put(String name, Scriptable start, Object value){
    switch(JSConstants.jsHash(name)){
      case -1383304148: setBorder(String.valueOf(value));break;
      case -1221029593: setHeight(value.toString());break;
      case -836065707: setUseMap(value.toString());break;
      case -1096879632: setLowSrc(value.toString());break;
      case 96681: setAlt(value.toString());break;
      case 114148: setSrc(value.toString());break;
      case -2074895571: setLongDesc(value.toString());break;
      case -1207897698: setHspace(String.valueOf(value));break;
      case 113126854: setWidth(value.toString());break;
      case -807089584: setVspace(String.valueOf(value));break;
      case 92903173: setAlign(value.toString());break;
      case 3373707: setName(value.toString());break;
      case 100472786: setIsMap((Boolean)value);break;
      default: super.put(name, start, value);
    }
  }
  /**
   * Claims exactly the names that get and put handle here, so a script sees them as present before
   * the superclass is asked.
   */
  public boolean has(String name, Scriptable start){
    switch(JSConstants.jsHash(name)){
      case -1383304148: return true;
      case -1221029593: return true;
      case -836065707: return true;
      case -1096879632: return true;
      case 96681: return true;
      case 114148: return true;
      case -2074895571: return true;
      case -1207897698: return true;
      case 113126854: return true;
      case -807089584: return true;
      case 92903173: return true;
      case 3373707: return true;
      case 100472786: return true;
    }
    return super.has(name, start);
  }
}
