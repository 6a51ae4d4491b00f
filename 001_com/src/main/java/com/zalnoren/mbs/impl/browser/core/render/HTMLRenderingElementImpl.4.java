package com.zalnoren.mbs.impl.browser.core.render;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.ImageObserver;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement,
    HTMLImageLoader, ImageObserver {
  protected void layoutAbsoluteContainer(ContainerGeometry cg) {
    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    int left       = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                                     cg.getContainerWidth(),
                                                     this); //from left border
    int top        = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                                     cg.getContainerHeight(),
                                                     this); //from top border
    int right      = ParserTools.toPointParam(getCSSPropertyValue( 20127985 ),
                                                     cg.getContainerWidth(),
                                                     this); //from right border
    int bottom     = ParserTools.toPointParam(getCSSPropertyValue( 13220289 ),
                                                     cg.getContainerHeight(),
                                                     this); //from bottom border
    int marginLeft = ParserTools.toPointParam(getCSSPropertyValue( 20366464 ),
                                              cg.getContainerWidth(), this);
    // toPointParam returns -30000 when no usable value is given. Such margins, paddings and
    // heights count as 0, and the scale factor is applied only to values that were given.
    if (marginLeft == -30000)
      marginLeft = 0;
    else
      marginLeft = useScaleFactorOn(marginLeft);
    int marginTop = ParserTools.toPointParam(getCSSPropertyValue( 16172640 ),
                                             cg.getContainerWidth(), this);
    if (marginTop == -30000)
      marginTop = 0;
    else
      marginTop = useScaleFactorOn(marginTop);
    int width = ParserTools.toPointParam(getCSSPropertyValue( 7447158 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS, this);
    if (width != -30000)
      width = useScaleFactorOn(width);
    int twidth = width;
    // With no width, or a width larger than a fixed-width container, the box takes the container
    // width minus the left offset. Negative results are clamped to 0.
    if (twidth == -30000 ||
        cg.isFixedWidth() &&
        twidth > cg.getContainerWidth())
      twidth = cg.getContainerWidth() - left;
    if (twidth < 0)
      twidth = 0;

    int height = ParserTools.toPointParam(getCSSPropertyValue( 20123879 ),
                                          cg.getContainerHeight(), this);
    if (height != -30000)
      height = useScaleFactorOn(height);
    int theight = height;
    if (theight == -30000)
      theight = 0;


    // All four paddings, including top and bottom, are resolved against the box width twidth, not
    // the container.
    int paddingLeft  =
        ParserTools.toPointParam(getCSSPropertyValue( 20122752 ),
                                 twidth, this);
    if (paddingLeft == -30000)
      paddingLeft = 0;
    else
      paddingLeft = useScaleFactorOn(paddingLeft);

    int paddingRight =
        ParserTools.toPointParam(getCSSPropertyValue( 20122880 ),
                                 twidth, this);
    if (paddingRight == -30000)
      paddingRight = 0;
    else
      paddingRight = useScaleFactorOn(paddingRight);

    int paddingTop =
        ParserTools.toPointParam(getCSSPropertyValue( 16158304 ),
                                 twidth, this);
    if (paddingTop == -30000)
      paddingTop = 0;
    else
      paddingTop = useScaleFactorOn(paddingTop);

    int paddingBottom =
        ParserTools.toPointParam(getCSSPropertyValue( 13373024 ),
                                 twidth, this);
    if (paddingBottom == -30000)
      paddingBottom = 0;
    else
      paddingBottom = useScaleFactorOn(paddingBottom);
    int borderLeft = 0;
    // A border adds width only when its style is visible.
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4330065 )))) {
      borderLeft = ParserTools.filterBorderWidth(getCSSPropertyValue( 7475921 ),
                                                 this);
      if (borderLeft == -30000)
        borderLeft = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderLeft = useScaleFactorOn(borderLeft);
    }
    int borderRight = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4395601 )))) {
      borderRight = ParserTools.filterBorderWidth(getCSSPropertyValue( 7541457 ),
                                                  this);
      if (borderRight == -30000)
        borderRight = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderRight = useScaleFactorOn(borderRight);
    }
    int borderTop = 0;

    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4657777 )))) {
      borderTop = ParserTools.filterBorderWidth(getCSSPropertyValue( 7803153 ),
                                                this);
      if (borderTop == -30000)
        borderTop = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderTop = useScaleFactorOn(borderTop);
    }
    int borderBottom = 0;
    if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue( 4821585 )))) {
      borderBottom = ParserTools.filterBorderWidth(getCSSPropertyValue( 7967441 ),
          this);
      if (borderBottom == -30000)
        borderBottom = useScaleFactorOn(4); // no usable width given: fall back to a default
      else
        borderBottom = useScaleFactorOn(borderBottom);
    }
    // Clamped at 0 so that large borders or padding never hand children a negative width.
    int innerTwidth = twidth - borderLeft - paddingLeft - paddingRight - borderRight;
    if (innerTwidth < 0)
      innerTwidth = 0;
    int innerTheight = theight - borderTop - paddingTop - paddingBottom - borderBottom;
    if (innerTheight < 0)
      innerTheight = 0;

    int startX = 0;
    // The left offset wins. With only a right offset the box starts at 0 and is moved by
    // horizontalShift later. With neither, it stays at the current flow position.
    if (left != -30000)
      startX = useScaleFactorOn(left);
    else
      if (right != -30000)
        startX = 0; // actually -unknown
      else
        startX = cg.getCurrentX();

    startX += marginLeft + borderLeft + paddingLeft;

    int startY = 0;
    if (top != -30000)
      startY = useScaleFactorOn(top);
    else
      if (bottom != -30000)
        startY = 0; // actually -unknown
      else
        startY = cg.getCurrentY();
    startY += marginTop + borderTop + paddingTop;

    //move startX and Y relatively to last non-static element origin
    startX += cg.getLastNonStaticX();
    startY += cg.getLastNonStaticY();

    // Lay out the contents, again with more width while the document asks for more pixels
    ContainerGeometry extCG = PoolManager.getCG();
    boolean layoutAgain = true;
    // Children are laid out again from the first child whenever one of them leaves a nonzero
    // need-more-pixels request on the document. The inner width grows by that amount each pass,
    // and the loop ends after a pass with no request.
    while (layoutAgain) {
      layoutAgain = false;

      // The same pooled geometry is reused for every pass, so it is reset before init to drop
      // state from the abandoned pass.
      extCG.reset();
      extCG.init(innerTwidth, innerTheight, startX, startY, startX, startY);
      extCG.setLastNonStaticX(startX);
      extCG.setLastNonStaticY(startY);
      extCG.setInMin(cg.isInMin());
      extCG.setInMax(cg.isInMax());
      extCG.setFixedWidth(cg.isFixedWidth());

      extCG.layoutContainer = this;
      extCG.rowFirstNode = getFirstChild();
      extCG.rowLastNode = getFirstChild();
      extCG.currentNode = getFirstChild();
      try {
        while (extCG.currentNode != null) {
          // A child that is not a rendering element is reported and skipped, and the loop
          // continues with its sibling.
          try {
            ((HTMLRenderingElement) extCG.currentNode).layoutElement(extCG);
          } catch (ClassCastException cce) {
            handleLayoutClassCastException(extCG.currentNode, cce);
          }

          // A stop request abandons layout here. The pooled geometry is returned, but no bounds
          // are set, body extents are not updated and cg.rowFirstNode is left unchanged.
          if (doc != null && doc.getShouldLayoutStop()) {
            PoolManager.recycleCG(extCG);
            return;
          }
          if (doc == null ||
              doc.getNeedMorePixels() == 0) {
            extCG.currentNode = extCG.currentNode.getNextSibling();
          } else {
            layoutAgain = true;
            // Example: innerTwidth 300 and a request of 40 give a next pass at 340. Clearing the
            // request is what lets a later pass run to the end.
            innerTwidth += doc.getNeedMorePixels();
            doc.setNeedMorePixels(0);
            break;
          }
        }
        // An unfinished row is aligned. Otherwise only a pending last-row text node, if any, is
        // aligned.
        if (extCG.rowFirstNode != extCG.currentNode) {
          alignLastRow(null, extCG);
        } else {
          if (extCG.lastRowTextNode != null) {
            alignLastRow(extCG.lastRowTextNode, extCG);
          }
        }
      } catch (Exception e) {
        // Any other failure ends the pass. It is reported only when DUMP is set.
        handleLayoutException(e, this, extCG, doc);
      }
    }

    // Content width is the furthest static or floating X, taken relative to startX, plus
    // horizontal borders and padding. Example: startX 50, max X 250, borders 2 each, padding 5
    // each gives 214. A specified width acts as a minimum.
    int extTwidth = extCG.getStaticMaxX();
    if (extTwidth < extCG.getFloatMaxX())
      extTwidth = extCG.getFloatMaxX();
    extTwidth = extTwidth - startX + borderLeft + paddingLeft +
                paddingRight + borderRight;

    if (extTwidth < width)
      extTwidth = width;

    int extTheight = extCG.getStaticMaxY();
    if (extTheight < extCG.getFloatMaxY())
      extTheight = extCG.getFloatMaxY();
    extTheight = extTheight - startY + borderTop + paddingTop +
                 paddingBottom + borderBottom;
    // Keeps the content-derived height from before the specified height applies. verAlign 1 shifts
    // contents by the full gap and 2 by half; with content 60 and height 100 that is 40 or 20.
    int extTheightForStaticElement = extTheight;
    if (extTheight < height) {
      extTheight = height;
    }
    int horizontalShift = 0;
    int verticalShift = 0;
    int verAlign = getVerAlign();
    if (verAlign != 0 &&
        extTheightForStaticElement > 0 && extTheight > 0 &&
        extTheightForStaticElement < extTheight) {

      if (verAlign == 1)
        verticalShift = extTheight - extTheightForStaticElement;
      else if (verAlign == 2)
        verticalShift = (extTheight - extTheightForStaticElement) / 2;

      if (verticalShift < 0)
        verticalShift = 0;
      moveElementStaticOrRelative(0, verticalShift);
      // The alignment shift is already applied, so it is cleared to keep the final moveElement
      // from repeating it.
      verticalShift = 0;
    }
    // startX and startY include margin, border and padding, so removing padding and border puts
    // the origin at the border edge.
    setElementBounds( startX - paddingLeft - borderLeft,
                      startY - paddingTop - borderTop,
                      extTwidth, extTheight);

    // The right offset is used only when left is absent. Example: container 800, body margins 16,
    // element width 200, no margins, right 10 gives a shift of 606.
    if (right != -30000 &&
        left == -30000) {
      right = useScaleFactorOn(right);
      int rightMargin =
          ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                   PARENT_WIDTH_INDEPENDENT_OF_CONTENTS, this);
      if (rightMargin == -30000)
        rightMargin = 0;
      else
        rightMargin = useScaleFactorOn(rightMargin);
      // move absolute box to left
      horizontalShift = cg.getContainerWidth() + cg.getBodyHorizontalMargins() -
                        getElementWidth() - marginLeft - rightMargin - right;
    }

    if (bottom != -30000 &&
        top == -30000) {
      bottom = useScaleFactorOn(bottom);
      int bottomMargin =
          ParserTools.toPointParam(getCSSPropertyValue( 13376096 ),
                                   cg.getContainerHeight(), this);
      if (bottomMargin == -30000)
        bottomMargin = 0;
      else
        bottomMargin = useScaleFactorOn(bottomMargin);
      // move absolute box up
      verticalShift = cg.getContainerHeight() + cg.getBodyVerticalMargins() -
                      getElementHeight() - marginTop - bottomMargin - bottom;
    }
    moveElement( horizontalShift, verticalShift);


    // extend the body's absolute/relative extent
    HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
    body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());

    PoolManager.recycleCG(extCG);
    // Row handling in the caller resumes at the next sibling, so this element is not part of the
    // caller's current row.
    cg.rowFirstNode = getNextSibling();
  }

  /**
   * Lays out in flow first, then moves the box by left and top. Missing values count as 0. The
   * right margin widens the body extent.
   */
  protected void layoutRelativeInlineContainer(ContainerGeometry cg) {
    layoutStaticInlineContainer(cg);
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    int rightMargin = ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                         this);
    if (rightMargin != -30000)
      rightMargin = useScaleFactorOn(rightMargin);
    else
      rightMargin = 0;
    int left = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                        PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                        this);
    if (left != -30000)
      left = useScaleFactorOn(left);
    else
      left = 0;
    int top = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                       cg.getContainerHeight(), this);
    if (top != -30000)
      top = useScaleFactorOn(top);
    else
      top = 0;

    moveElementStaticOrRelative(left, top);

    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    final HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    body.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth() + rightMargin);
    body.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
  }

  /**
   * Same as the inline case, but the bottom margin also extends the body height unless an ordered
   * list reports getRemoveTopBottom.
   */
  protected void layoutRelativeContainer(ContainerGeometry cg) {
    layoutStaticContainer(cg, false);

    boolean skipCorrection = false;
    if (this instanceof HTMLOListElementImpl) {
      skipCorrection = ((HTMLOListElementImpl)this).getRemoveTopBottom();
    }
    final int PARENT_WIDTH_INDEPENDENT_OF_CONTENTS =
      cg.getContainerWidthWithoutIdents();

    int left = ParserTools.toPointParam(getCSSPropertyValue( 20091499 ),
                                        PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                        this);
    if (left != -30000)
      left = useScaleFactorOn(left);
    else
      left = 0;
    int top = ParserTools.toPointParam(getCSSPropertyValue( 16207347 ),
                                       cg.getContainerHeight(), this);
    if (top != -30000)
      top = useScaleFactorOn(top);
    else
      top = 0;
    int rightMargin = ParserTools.toPointParam(getCSSPropertyValue( 20715712 ),
                                         PARENT_WIDTH_INDEPENDENT_OF_CONTENTS,
                                         this);
    if (rightMargin != -30000)
      rightMargin = useScaleFactorOn(rightMargin);
    else
      rightMargin = 0;
    int bottomMargin = ParserTools.toPointParam(getCSSPropertyValue( 13376096 ),
                                          cg.getContainerHeight(), this);
    if (bottomMargin != -30000)
      bottomMargin = useScaleFactorOn(bottomMargin);
    else
      bottomMargin = 0;

    if (skipCorrection)
      bottomMargin = 0;

    moveElementStaticOrRelative(left, top);

    final HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
    final HTMLBodyElementImpl body = (HTMLBodyElementImpl) doc.getBody();
    body.updateAbsoluteRelativeMaxX(getElementLeft() +
                                    getElementWidth() + rightMargin);
    body.updateAbsoluteRelativeMaxY(getElementTop() +
                                    getElementHeight() + bottomMargin);
  }

  /**
   * Read once when the class loads; changing the system property later has no effect.
   */
  public static final boolean DUMP = Boolean.getBoolean("browser.render.paint.exceptions");

  protected void handleLayoutException(Exception e, HTMLElementImpl el, ContainerGeometry cg, HTMLDocumentImpl doc) {
    // Diagnostics need frame info. Without DUMP, layout exceptions are silently dropped.
    if (DUMP && doc != null && ((DocumentImpl) doc).getFrameInfo() != null) {
      System.out.println("cannot layout current element " + cg.currentNode);
      Node el1 = el;
      while (el1 instanceof HTMLElementImpl) {
        System.out.println("  parent element " + el1);
        el1 = el1.getParentNode();
      }
      System.out.println("at " + ((DocumentImpl)doc).getFrameInfo());
      System.out.println("children:");
      el.dump("  ");
      e.printStackTrace();
    }
  }

  protected void handleLayoutClassCastException(Node part, Exception e) {
    if (DUMP) {
      System.out.println("Layout ClassCastException in " + this);
      System.out.println("The element was " + part);
      e.printStackTrace();
    }
  }

  /**
   * Re-lays out this block container inside its current bounds. It returns this when the contents
   * fit, otherwise the result from the nearest rendering ancestor, or null when there is none.
   * Inline elements, the body and non-containers give null.
   */
  public Node tryLayoutInSameSize() {
    if (!(this instanceof HTMLContainer)) return null;
    if (isDisplayInline()) return null;
    if (this instanceof HTMLBodyElementImpl) return null;

    // Rows, sections and captions are not laid out alone; the nearest rendering ancestor is tried
    // instead.
    if (this instanceof HTMLTableRowElementImpl ||
        this instanceof HTMLTableSectionElementImpl ||
        this instanceof HTMLTableCaptionElementImpl) {
      for (Node p = getParentNode(); p != null; p = p.getParentNode()) {
        if (p instanceof HTMLRenderingElement)
          return ((HTMLRenderingElement) p).tryLayoutInSameSize();
      }
      return null;
    }

    final int startX = getElementLeft();
    final int startY = getElementTop();
    final int boundsWidth = getElementWidth();
    final int boundsHeight = getElementHeight();
    ContainerGeometry extCG = PoolManager.getCG();
    extCG.init(boundsWidth, boundsHeight, startX, startY, startX, startY);

    extCG.layoutContainer = this;
    extCG.rowFirstNode = getFirstChild();
    extCG.rowLastNode = getFirstChild();
    extCG.currentNode = getFirstChild();

    // Tables go through their own layoutElement, and other containers through static layout.
    if (this instanceof HTMLTableElementImpl) {
      layoutElement(extCG);
    } else {
      layoutStaticContainer(extCG, true);
    }
    PoolManager.recycleCG(extCG);

    if (getElementWidth() <= boundsWidth &&
        getElementHeight() <= boundsHeight) {
      // The contents fit, so the original bounds are restored even if the new layout came out
      // smaller.
      setElementBounds( startX, startY, boundsWidth, boundsHeight);
      return this;
    }

    for (Node p = getParentNode(); p != null; p = p.getParentNode()) {
      if (p instanceof HTMLRenderingElement)
        return ((HTMLRenderingElement) p).tryLayoutInSameSize();
    }
    return null;
  }

  private int elementLeft = 0;
  private int elementTop = 0;
  private int elementWidth = 0;
  private int elementHeight = 0;

}
