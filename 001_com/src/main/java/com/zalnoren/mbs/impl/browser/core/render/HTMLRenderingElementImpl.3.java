package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.ImageObserver;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl extends HTMLElementImpl 
	implements HTMLRenderingElement, HTMLImageLoader, ImageObserver {

	/** Position of the element's top left corner. */
	private int elementLeft = 0;
	private int elementTop = 0;

	/** Lays out this element and its children as a block container inside the parent geometry. */
	protected void layoutStaticContainer(ContainerGeometry cgParent, boolean isTableCell) {
		boolean lcRemoveTopBottom = false;
		if (this instanceof HTMLOListElementImpl) {
			lcRemoveTopBottom = ((HTMLOListElementImpl)this).getRemoveTopBottom();
		}

		HTMLDocumentImpl owner = (HTMLDocumentImpl)getOwnerDocument();

		/** Width of the parent's row without the left and right idents. */
		int indexX = cgParent.getContainerWidthWithoutIdents();

		/// BEG PARSING CLEAR
		int clearType = 0; // none
		// PENDING: handle "inherit" value
		String clearStr = getCSSPropertyValue(17968130);

		if(clearStr.length() != 0) {
			if(clearStr == "left") 
				clearType = 1; // left
			else if(clearStr == "right") 
				clearType = 2; // right
			else if(clearStr == "all") 
				clearType = 3; // both sides
			else if(clearStr == "both") 
				clearType = 3; // both sides
		}
		/// END PARSING CLEAR

		// ---- properties initialization ----------------------------------
		// -30000 marks an unknown dimension
		int lcMarginLeft = -30000;
		int lcMarginRight = -30000;
		int lcMarginTop = -30000;
		int lcMarginBottom = -30000;

		/// BEG margin
		if (!isTableCell) {
			// percentages are taken from the width of the containing block
			int percentSize = cgParent.getContainerWidth();
			lcMarginLeft = ParserTools.toPointParam(getCSSPropertyValue(20366464), percentSize, this);
			if(lcMarginLeft == -30000) 
				lcMarginLeft = 0; // ignore it
			else 
				lcMarginLeft = useScaleFactorOn(lcMarginLeft);

			percentSize = cgParent.getContainerWidth();
			lcMarginRight = ParserTools.toPointParam(getCSSPropertyValue(20715712), percentSize, this);
			if(lcMarginRight == -30000) 
				lcMarginRight = 0; // ignore it
			else 
				lcMarginRight = useScaleFactorOn(lcMarginRight);

			// On vertical direction is calculated relative to the width of the containing block!!
			percentSize = cgParent.getContainerWidth();
			lcMarginTop = ParserTools.toPointParam(getCSSPropertyValue(16172640), percentSize, this);
			
			if(lcMarginTop == -30000) 
				lcMarginTop = 0; // ignore it
			else 
				lcMarginTop = useScaleFactorOn(lcMarginTop);
			
			// Ordered lists flagged this way drop their vertical margins.
			if (lcRemoveTopBottom) {
				lcMarginTop = 0;
			}
			
			// On vertical direction is calculated relative to the width of the containing block!!
			percentSize = cgParent.getContainerWidth();
			lcMarginBottom = ParserTools.toPointParam(getCSSPropertyValue(13376096), percentSize, this);

			if(lcMarginBottom == -30000) 
				lcMarginBottom = 0; // ignore it
			else 
				lcMarginBottom = useScaleFactorOn(lcMarginBottom);

			if (lcRemoveTopBottom) {
				lcMarginBottom = 0;
			}
		}
		/// END margin

		/// BEG width
		// For floated container we use CG's full width
		int containerWidth = isFloat() ? cgParent.getContainerWidth() : indexX; 
		// Floats size against the parent's full width, other elements against the row left between
		// the idents.
		int cssWidth = ParserTools.toPointParam(getCSSPropertyValue(7447158), containerWidth, this);

		if(cssWidth != -30000) {
			cssWidth = useScaleFactorOn(cssWidth);
		}

		int elementWidth = cssWidth;
		if (elementWidth == -30000) {
			// With no CSS width the element fills the parent's width minus its horizontal margins,
			// for example 600-20-20 = 560.
			elementWidth = cgParent.getContainerWidth() - lcMarginLeft - lcMarginRight;
		}
		else if (cgParent.isFixedWidth()) {
			// scale down to containers width if in need
			int containerMaxWidth = cgParent.getContainerWidth();
			// A fixed-width parent clamps an explicit width to its own width.
			if (elementWidth > containerMaxWidth)
				elementWidth = containerMaxWidth;
		}
		/// END width

		/// BEG height
		int elementHeight = ParserTools.toPointParam(getCSSPropertyValue(20123879), cgParent.getContainerHeight(), this);
		if(elementHeight != -30000) {
			elementHeight = useScaleFactorOn(elementHeight);
		} else {
			// unknown height: the content decides it
			elementHeight = 0;
		}

		/** Read padding. */

		int lcPaddingLeft = ParserTools.toPointParam(getCSSPropertyValue(20122752), elementWidth, this);
		if(lcPaddingLeft == -30000) {
			lcPaddingLeft = 0; // ignore it
		} else {
			lcPaddingLeft = useScaleFactorOn(lcPaddingLeft);
		}

		int lcPaddingRight = ParserTools.toPointParam(getCSSPropertyValue(20122880), elementWidth, this);
		if(lcPaddingRight == -30000) {
			lcPaddingRight = 0; // ignore it
		} else {
			lcPaddingRight = useScaleFactorOn(lcPaddingRight);
		}

		int lcPaddingTop = ParserTools.toPointParam(getCSSPropertyValue(16158304), elementWidth, this);
		if(lcPaddingTop == -30000) {
			lcPaddingTop = 0; // ignore it
		} else {
			lcPaddingTop = useScaleFactorOn(lcPaddingTop);
		}

		int lcPaddingBottom = ParserTools.toPointParam(getCSSPropertyValue(13373024), elementWidth, this);
		if(lcPaddingBottom == -30000) {
			lcPaddingBottom = 0; // ignore it
		} else {
			lcPaddingBottom = useScaleFactorOn(lcPaddingBottom);
		}

		// ---- border initialization ----------------------------------
		/// Read border style
		int lcBorderLeft = 0;
		String currentBorderStyle = getCSSPropertyValue(4330065);
		int borderStyle = getBorderStyleAsInt(currentBorderStyle);
		boolean isVisible = isBorderVisible(borderStyle);

		// only visible borders take space
		if(isVisible) {
			// Border width counts only for a visible style. A missing width defaults to 4 before
			// scaling.
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderLeft = useScaleFactorOn(4);
			} else {
				lcBorderLeft = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4395601);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderRight = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderRight = useScaleFactorOn(4);
			} else {
				lcBorderRight = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4657777);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderTop = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderTop = useScaleFactorOn(4);
			} else {
				lcBorderTop = useScaleFactorOn(tmpBorder);
			}
		}

		currentBorderStyle = getCSSPropertyValue(4821585);
		borderStyle = getBorderStyleAsInt(currentBorderStyle);
		isVisible = isBorderVisible(borderStyle);

		int lcBorderBottom = 0;
		if(isVisible) {
			int tmpBorder = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
			if(tmpBorder == -30000) {
				// Default value is 4
				lcBorderBottom = useScaleFactorOn(4);
			} else {
				lcBorderBottom = useScaleFactorOn(tmpBorder);
			}
		}


		/** Calculate content width. */

		int contentWidth = elementWidth - lcBorderLeft - lcPaddingLeft - lcPaddingRight - lcBorderRight;
		// A negative content width means borders and padding overflow the element. For example, a
		// width of 100 with borders of 4 and paddings of 50 gives 100-4-50-50-4 = -8. The document
		// is then asked for 8 more pixels, and the method returns without placing anything. An
		// explicit CSS width, min/max measuring, floating or a missing owner instead clamps it to
		// 0.
		if (contentWidth < 0) {
			// The surrounding element is too small for the content. Unless the width is fixed,
			// the element floats or min/max is measured, ask the document for more pixels.
			if (cssWidth != -30000 || cgParent.isInMinMax() || isFloat() || owner == null) {
				contentWidth = 0;
			} else {
				owner.setNeedMorePixels(-contentWidth);
				return;
			}
		}

		/** Calculate content height. */
		int contentHeight = elementHeight - lcBorderTop - lcPaddingTop - lcPaddingBottom - lcBorderBottom;
		// A fixed height smaller than borders plus padding leaves no content height.
		if (contentHeight < 0) contentHeight = 0;

		int lastNonStaticOffsetX = 0;
		int lastNonStaticOffsetY = 0;
		if(getPositionType() == 2) { // relative position
			// read left and top offsets
			int offsetValue = ParserTools.toPointParam(getCSSPropertyValue(20091499), indexX, this);
			if(offsetValue == -30000) {
				lastNonStaticOffsetX = 0;
			} else {
				lastNonStaticOffsetX = useScaleFactorOn(offsetValue);
			}

			offsetValue = ParserTools.toPointParam(getCSSPropertyValue(16207347), cgParent.getContainerHeight(), this);
			if(offsetValue == -30000) {
				lastNonStaticOffsetY = 0;
			} else {
				lastNonStaticOffsetY = useScaleFactorOn(offsetValue);
			}
		}

		/// BEG CLEAR (takes care of margins)
		boolean hasJustCleared = false;
		switch(clearType) {
		// With no clear the element still starts a new row in the parent.
		case 0:
			cgParent.goToNextRow(0, this); // on clear="none"
			break;
		case 1:
			hasJustCleared = cgParent.restoreFullLeftIdent();
			break;
		case 2:
			hasJustCleared = cgParent.restoreFullRightIdent();
			break;
		case 3:
			// Both sides are always restored. The right call is not skipped when the left one
			// already reports a clear.
			hasJustCleared = cgParent.restoreFullLeftIdent();
			if(cgParent.restoreFullRightIdent()) hasJustCleared = true;
			break;
		default: break; // NOP
		}
		/// END CLEAR

		cgParent.rowFirstNode = this;
		cgParent.rowLastNode = this;

		int lcContainerY = 0;
		if(isFloat()) 
			// if float is set starting from current y
			lcContainerY = cgParent.getCurrentY() + lcMarginTop + lcBorderTop + lcPaddingTop;
		else {
			// ------ starting from container's y
			if(!hasJustCleared && lcMarginTop > 0) {
				cgParent.doVerticalMargin(lcMarginTop);
			}
			lcContainerY = cgParent.getCurrentY() + lcBorderTop + lcPaddingTop;
		}

		int lcContainerX = 0;
		if(isFloat()) {
			// if float is set starting from current x
			lcContainerX = cgParent.getCurrentX() + lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		}
		else {
			// ------ starting from container's x
			lcContainerX = cgParent.getContainerX() + lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		}

		/** Prepare idents. */

		int identSpaceLeft = lcMarginLeft + lcBorderLeft + lcPaddingLeft;
		int identSpaceRight = lcPaddingRight + lcBorderRight + lcMarginRight;

		// The geometry comes from a pool. Every exit from here on must hand it back through
		// recycleCG.
		ContainerGeometry cg = PoolManager.getCG();

		// Runs once unless a child's pixel request widens the content. Each pass resets the pooled
		// geometry and starts again from the first child.
		for (boolean recalculatingNeeded = true; recalculatingNeeded; ) {

			recalculatingNeeded = false;

			// ------ CG PLACING ----------------
			cg.reset();
			cg.init(contentWidth, contentHeight, lcContainerX, lcContainerY, lcContainerX, lcContainerY);

			// Float status passes down, so nested content is laid out as float content too.
			if(isFloat() || cgParent.isFloatCG()) {
				cg.setFloatCG(true);
			}

			if(!isFloat()){
				// the child geometry takes over the parent's idents
				importIdentsFromParentToChild(cgParent, cg, identSpaceLeft, identSpaceRight);
				cg.goToNextRow(0, null);
			}

			/**
			// In case of relative position the origin is this element (offset by left/top),
			// otherwise we take the values set by the last container.
			 */ 
			if (getPositionType() == 2) { // relative position
				// For relative positioning the origin is this element's border-box corner moved by
				// the left/top offsets.
				cg.setLastNonStaticX(lcContainerX - lcBorderLeft - lcPaddingLeft + lastNonStaticOffsetX);	
				cg.setLastNonStaticY(lcContainerY - lcBorderTop - lcPaddingTop + lastNonStaticOffsetY);
			}
			else {
				cg.setLastNonStaticX(cgParent.getLastNonStaticX());	
				cg.setLastNonStaticY(cgParent.getLastNonStaticY());				
			}


			/** 
			 * Inherits params from it's parent.
			 */
			cg.setFixedWidth(cgParent.isFixedWidth());

			cg.setInMin(cgParent.isInMin());
			cg.setInMax(cgParent.isInMax());

			cg.layoutContainer = this;

			cg.rowFirstNode = getFirstChild();
			cg.rowLastNode = getFirstChild();
			cg.currentNode = getFirstChild();

			/** In any cases of layout interrupt stop it immediate. */

			try {
				// Children that are not rendering elements go to handleLayoutClassCastException,
				// and the walk continues.
				while(cg.currentNode != null) {	
					try {
						((HTMLRenderingElement)cg.currentNode).layoutElement(cg);
					}
					catch (ClassCastException ex) {
						handleLayoutClassCastException(cg.currentNode, ex);
					}

					if(owner != null) {
						// Stops without touching the parent geometry, so this element is left
						// unplaced.
						if (owner.getShouldLayoutStop()) {
							// recycle created CG
							PoolManager.recycleCG(cg);
							return;
						}

						// A child asked for more pixels. With no CSS width the request stays set,
						// so the enclosing container sees it after this return. With a CSS width
						// this element absorbs it: the request is cleared so it is not handled
						// twice, the content widens, and all children are laid out again.
						if (owner.getNeedMorePixels() != 0) {
							if (cssWidth == -30000) {
								// the request is passed on to the outer container
								PoolManager.recycleCG(cg);
								return;
							}

							// recalculate
							int addedPixels = owner.getNeedMorePixels();
							owner.setNeedMorePixels(0);
							contentWidth += addedPixels;
							recalculatingNeeded = true;
							break;
						}
					}

					cg.currentNode = cg.currentNode.getNextSibling();
				} // END WHILE(used for traveling through node list)

				// A partially filled last row is aligned. If the row is empty, only a pending text
				// node is aligned.
				if (cg.rowFirstNode != cg.currentNode) {
					alignLastRow(null, cg);
				} else if (cg.lastRowTextNode != null) {
					alignLastRow(cg.lastRowTextNode, cg);
				}
				cg.goToNextRow(0, null);
			} catch (Exception ex) {
				handleLayoutException(ex, this, cg, owner);
			}
		}
		// ------ CG PLACING END ----------------

		/** Calculates container's content dimensions. */

		int contentX = cg.getContainerX();
		int contentY = cg.getContainerY();

		// Max X is the last used pixel, hence +1. A container at X 10 with static max X 109 has
		// 100 pixels of content.
		int realContentWidth = cg.getStaticMaxX() - contentX + 1;
		if (realContentWidth < 0) realContentWidth = 0;

		// Float elements may be very long. Take it into account when calculating realContentWidth
		int tmpMaxContWidth = cg.getFloatMaxX() - contentX;
		if (realContentWidth < tmpMaxContWidth)
			realContentWidth = tmpMaxContWidth;

		int realContentHeight = cg.getStaticMaxY() - contentY + 1;
		if (realContentHeight < 0) realContentHeight = 0;

		int tmpVert = cg.getVerticalMargin();

		// PENDING: countered the influence only of container's margins  
		if(tmpVert > 0 && tmpVert < realContentHeight) {
			realContentHeight -= tmpVert;
		}
		
		/** In case that content is smaller than calculated it is scaled up to the calculated size. */
		int verticalShift = 0;
		// While measuring min/max the real content size is kept, so stretching to the computed
		// size happens only in normal layout.
		if (!cg.isInMinMax()) {
			if (realContentWidth < contentWidth) {
				// With no CSS width, float content keeps its real width. Other content is
				// stretched to the computed width.
				if (cssWidth == -30000) {
					// with unknown CSS width floated content keeps its real width
					if (!isFloat() && !cgParent.isFloatCG())
						realContentWidth = contentWidth;	
				}
				else {
					realContentWidth = contentWidth;	
				}

			}

			if (realContentHeight < contentHeight) {
				// align content vertically
				int vAlign = getVerAlign();
				// The shift fills the unused height. With contentHeight 100 and real height 40,
				// bottom shifts by 60 and center by 30. Empty content is never shifted.
				if(vAlign != 0 && realContentHeight > 0 && contentHeight > 0) { // not top
					if(vAlign == 1) { // bottom
						verticalShift = contentHeight - realContentHeight;
					}
					else if(vAlign == 2) { // center
						verticalShift = (contentHeight - realContentHeight) / 2;
					}

					if(verticalShift > 0) {
						// move the children down by the shift
						for(Node tmpChild = getFirstChild(); tmpChild != null; tmpChild = tmpChild.getNextSibling()) {
							if(tmpChild instanceof HTMLRenderingElement) {
								((HTMLRenderingElement)tmpChild).moveElementStaticOrRelative(0, verticalShift);
							}
						}
					}
				}

				// Advances the child geometry by the unused height so it accounts for the full
				// content height.
				cg.goToNextRow(contentHeight - realContentHeight, null);
				realContentHeight = contentHeight;
			}
		}

		/** Sets element bounds. */

		int tmpBaseIndentX, tmpBaseIndentY;

		// Set element's sizes and manipulate with cg idents
		boolean isChanged = false;
		switch(getFloatType()) {

		case 0: { // not floated

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			// ------  update idents -------------
			cgParent.goRight(lcMarginLeft + realElementWidth + lcMarginRight);
			cgParent.updateRowHeight(null, realElementHeight);
			cgParent.goToNextRow(0, null);

			// Max values are inclusive last pixels, hence -1, and they include the trailing
			// margin.
			cgParent.updateStaticMaxX(realElementX + realElementWidth - 1 + lcMarginRight);
			cgParent.updateStaticMaxY(realElementY + realElementHeight - 1 + lcMarginBottom);

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);

			// The bottom margin is skipped after a clear, matching the top margin above.
			if (!hasJustCleared && (lcMarginBottom > 0))
				cgParent.doVerticalMargin(lcMarginBottom);

			// Export cg's new idents from internal to external.(level above)
			exportIdentsFromChildToParent(cgParent, cg, identSpaceLeft, identSpaceRight);
			cgParent.goToNextRow(0, null);
			break;
		}
		case 1: { // floated left
			cgParent.goToNextRow(0, this);

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);		

			// go down until the element fits in the row
			while((cgParent.outOfRowWith(lcMarginLeft+realElementWidth+lcMarginRight)
					&& (cgParent.getLeftIdentOffset()>0 || cgParent.getRightIdentOffset()>0))) {

				int nextIdentHeight = 0;
				int leftIdent = cgParent.getLeftIdentHeight();
				int rightIdent = cgParent.getRightIdentHeight();

				if (leftIdent > 0 && rightIdent > 0) {
					nextIdentHeight = BrowserUtils.min(leftIdent, rightIdent);	
				}
				else if (leftIdent > 0) {
					nextIdentHeight = leftIdent;	
				}
				else if (rightIdent > 0) {
					nextIdentHeight = rightIdent;	
				}

				cgParent.goToNextRow(nextIdentHeight, this);
				isChanged = true;
			}

			if(isChanged) {
				// The shift runs from the stored elementLeft/elementTop to the start of the row
				// that now has room, plus the margins.
				tmpBaseIndentX = cgParent.getCurrentX() - elementLeft;
				tmpBaseIndentY = cgParent.getCurrentY() - elementTop;
				moveElementStaticOrRelative(tmpBaseIndentX + lcMarginLeft, tmpBaseIndentY + lcMarginTop);
			}

			// Make ident for new left floated element in parent's cg
			cgParent.setLeftIdent(lcMarginLeft + realElementWidth + lcMarginRight, lcMarginTop + realElementHeight + lcMarginBottom, 0);

			// Update the float extent in parent's cg
			cgParent.updateFloatMaxX(getElementLeft() + getElementWidth() + lcMarginRight);
			cgParent.updateFloatMaxY(getElementTop() + getElementHeight() + lcMarginBottom);

			cgParent.goRight(lcMarginLeft + realElementWidth + lcMarginRight);
			break;
		}
		case 2: { // floated right
			cgParent.goToNextRow(0, this);

			// First calculate top left corner of element
			int realElementX = contentX - lcPaddingLeft - lcBorderLeft;
			int realElementY = contentY - lcPaddingTop - lcBorderTop;

			// Calculate element size
			int realElementWidth = lcBorderLeft + lcPaddingLeft + realContentWidth + lcPaddingRight + lcBorderRight;
			int realElementHeight = lcBorderTop + lcPaddingTop + realContentHeight + lcPaddingBottom + lcBorderBottom;

			setElementBounds(realElementX, realElementY, realElementWidth, realElementHeight);

			// go down until the element fits in the row
			while((cgParent.outOfRowWith(lcMarginLeft+realElementWidth+lcMarginRight)&&(cgParent.getLeftIdentOffset()>0||cgParent.getRightIdentOffset()>0))) {

				int nextIdentHeight = 0;
				int leftIdent = cgParent.getLeftIdentHeight();
				int rightIdent = cgParent.getRightIdentHeight();

				if (leftIdent > 0 && rightIdent > 0) {
					nextIdentHeight = BrowserUtils.min(leftIdent, rightIdent);	
				}
				else if (leftIdent > 0) {
					nextIdentHeight = leftIdent;	
				}
				else if (rightIdent > 0) {
					nextIdentHeight = rightIdent;	
				}

				cgParent.goToNextRow(nextIdentHeight, this);
				isChanged = true;
			}

			// move the element to the right edge of the row
			tmpBaseIndentX = cgParent.getContainerWidthWithoutIdents() - realElementWidth;
			tmpBaseIndentY = 0;
			if( isChanged) {
				tmpBaseIndentX = cgParent.getCurrentX() - elementLeft + cgParent.getContainerWidthWithoutIdents() - realElementWidth;
				tmpBaseIndentY = cgParent.getCurrentY() - elementTop;
			}
			moveElementStaticOrRelative(tmpBaseIndentX, tmpBaseIndentY);

			// Make ident for new right floated element in parent's cg
			cgParent.setRightIdent(lcMarginLeft + getElementWidth()+ lcMarginRight, lcMarginTop + getElementHeight() + lcMarginBottom, 0);

			// Update the float extent in parent's cg
			cgParent.updateFloatMaxX(getElementLeft() + getElementWidth() + lcMarginRight);
			cgParent.updateFloatMaxY(getElementTop() + getElementHeight() + lcMarginBottom);
			break;
		}
		default : break;

		}

		// Folds the child geometry's float extent into the parent for every float type.
		updateFloatMaxXY(cgParent, cg);
		// The parent's next row starts with the following sibling.
		cgParent.rowFirstNode = getNextSibling();
		cgParent.rowLastNode = getNextSibling();

		// recycle created CG
		PoolManager.recycleCG(cg);
	}

}
