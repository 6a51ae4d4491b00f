package com.zalnoren.mbs.impl.browser.core.render;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.ImageObserver;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl extends HTMLElementImpl implements
		HTMLRenderingElement, HTMLImageLoader, ImageObserver {

	/**
	 * Copies the float idents of a child container into the parent container,
	 * shifting them by the given left and right offsets. The first stack entry
	 * and entries of type 1 are skipped.
	 */
	public void exportIdentsFromChildToParent(final ContainerGeometry parent,
			final ContainerGeometry child, final int leftOffset, final int rightOffset) {
		if (parent != null && child != null) {
			final IdentStack leftIdents = child.getLeftIdents();
			final int leftCount = leftIdents.size();
			for (int idx = 1; idx < leftCount; idx++) {
				// Only idents with positive height are copied, each imported with 0 as its last
				// argument.
				if (leftIdents.getHeight(idx) > 0 && leftIdents.getType(idx) != 1) {
					parent.importLeftIdent(leftIdents.getOffset(idx) + leftOffset,
							leftIdents.getHeight(idx), 0);
				}
			}

			final IdentStack rightIdents = child.getRightIdents();
			final int rightCount = rightIdents.size();
			for (int idx = 1; idx < rightCount; idx++) {
				if (rightIdents.getHeight(idx) > 0 && rightIdents.getType(idx) != 1) {
					parent.importRightIdent(rightIdents.getOffset(idx) + rightOffset,
							rightIdents.getHeight(idx), 0);
				}
			}
		}
	}

	private void updateFloatMaxXY(final ContainerGeometry parent, final ContainerGeometry child) {
		if (parent != null && child != null) {
			parent.updateFloatMaxX(child.getFloatMaxX());
			parent.updateFloatMaxY(child.getFloatMaxY());
		}
	}

	// align: 0 = top, 1 = middle, 2 = bottom
	private int calcInitialVerticalOffset(final int align, final int containerHeight,
			final int contentHeight) {
		switch (align) {
		case 0:
			return 0;
		case 1:
			// Integer division truncates toward zero, so container 11 and content 4 give 3, and
			// content taller than its container gives a negative offset (container 4, content 10
			// gives -3).
			return (containerHeight - contentHeight) / 2;
		case 2:
			// This goes negative when the content is taller than the container.
			return containerHeight - contentHeight;
		default:
			return 0;
		}
	}

	protected void layoutStaticInlineContainer(final ContainerGeometry cg) {

		final int contWidth = cg.getContainerWidthWithoutIdents();

		// 0 = none, 1 = left, 2 = right, 3 = both
		int floatMode = 0;
		String floatStr = getCSSPropertyValue(17968130);

		if (floatStr.length() != 0) {
			if (floatStr == "left") {
				floatMode = 1;
			} else if (floatStr == "right") {
				floatMode = 2;
			} else if (floatStr == "all") {
				floatMode = 3;
			} else if (floatStr == "both") {
				floatMode = 3;
			}
		}

		// -30000 marks a value that could not be parsed
		int elementLeftMargin = ParserTools.toPointParam(getCSSPropertyValue(
				20366464), contWidth, this);
		// An unparsed value becomes 0, so scaling applies only to parsed values.
		if (elementLeftMargin == -30000) {
			elementLeftMargin = 0;
		} else {
			elementLeftMargin = useScaleFactorOn(elementLeftMargin);
		}

		int elementRightMargin = ParserTools.toPointParam(getCSSPropertyValue(
				20715712), contWidth, this);
		if (elementRightMargin == -30000) {
			elementRightMargin = 0;
		} else {
			elementRightMargin = useScaleFactorOn(elementRightMargin);
		}

		int elementLeftOffset = ParserTools.toPointParam(getCSSPropertyValue(
				20122752), contWidth, this);
		if (elementLeftOffset == -30000) {
			elementLeftOffset = 0;
		} else {
			elementLeftOffset = useScaleFactorOn(elementLeftOffset);
		}
		// Only a positive offset is written back, and zero or negative offsets are not.
		if (elementLeftOffset > 0) {
			setCSSPropertyValue(
					19941585,
					"" + elementLeftOffset, false);
		}

		int elementRightOffset = ParserTools.toPointParam(getCSSPropertyValue(
				20122880), contWidth, this);
		if (elementRightOffset == -30000) {
			elementRightOffset = 0;
		} else {
			elementRightOffset = useScaleFactorOn(elementRightOffset);
		}
		if (elementRightOffset > 0) {
			setCSSPropertyValue(
					20040465,
					"" + elementRightOffset, false);
		}

		// The float value names the sides to restore only when the element itself does not float.
		if (!isFloat()) {
			switch (floatMode) {
			case 1:
				cg.restoreFullLeftIdent();
				break;

			case 2:
				cg.restoreFullRightIdent();
				break;

			case 3:
				cg.restoreFullLeftIdent();
				cg.restoreFullRightIdent();
				break;
			}
		}

		// Left margin then left offset go before the children, and right offset then right margin
		// after, mirroring each other. Each moves to a new row first if it does not fit the
		// current one.
		if (elementLeftMargin != 0) {
			if (cg.outOfRowWith(elementLeftMargin)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementLeftMargin);
		}

		if (elementLeftOffset != 0) {
			if (cg.outOfRowWith(elementLeftOffset)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementLeftOffset);
		}

		final HTMLDocumentImpl ownerDocument = (HTMLDocumentImpl) getOwnerDocument();

		Node currentChild = getFirstChild();
		try {
			while (currentChild != null) {
				// A child that is not an HTMLRenderingElement is reported and skipped, and its
				// later siblings are still laid out.
				try {
					((HTMLRenderingElement) currentChild)
							.layoutElement(cg);
				} catch (final ClassCastException cce) {
					handleLayoutClassCastException(cg.currentNode, cce);
				}

				if (ownerDocument != null) {
					// Stopping here skips the bounds recalculation, the right offset and margin,
					// the max updates and the rowLastNode assignment.
					if (ownerDocument.getShouldLayoutStop()
							|| ownerDocument.getNeedMorePixels() != 0) {
						return;
					}
				}

				currentChild = currentChild.getNextSibling();
			}
		} catch (final Exception re) {
			handleLayoutException(re, this, cg, ownerDocument);
		}

		recalculateElementBoundsWithStaticChilds(cg);

		if (elementRightOffset != 0) {
			if (cg.outOfRowWith(elementRightOffset)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementRightOffset);
		}

		if (elementRightMargin != 0) {
			if (cg.outOfRowWith(elementRightMargin)) {
				cg.goToNextRow(0, null);
			}
			cg.goRight(elementRightMargin);
		}

		// The X extent includes the right margin, but the Y extent adds no margin.
		cg.updateStaticMaxX(getElementLeft()
				+ getElementWidth() + elementRightMargin);
		cg.updateStaticMaxY(getElementTop()
				+ getElementHeight());
		cg.rowLastNode = this;
	}

	public void layoutElement(final ContainerGeometry cg) {
		// The CSS update and pseudo-after setup run before the display check, so hidden elements
		// get them too.
		if (!getUpdatedFromCSS()) {
			updateFromCSS(cg);
		}

		if (!isPseudoAfterInited()) {
			setPseudoAfterInited(true);
			postInitPseudoAfter();
		}

		if (!getDisplayType()) {
			return;
		}

		// 0 = static, 1 = absolute, 2 = relative, 3 = laid out as static
		switch (getPositionType()) {
		case 0:
			if (isDisplayInline()) {
				if (isFloat()) {
					layoutStaticContainer ( cg, false );
				} else {
					layoutStaticInlineContainer(cg);
				}
			} else {
				if (isFloat()) {
					layoutStaticContainer ( cg, false );
				} else {
					layoutStaticContainer ( cg, false );
				}
			}
			break;

		case 1:
			layoutAbsoluteContainer(cg);
			break;

		case 2:
			if (isDisplayInline()) {
				if (isFloat()) {
					layoutRelativeContainer(cg);
				} else {
					layoutRelativeInlineContainer(cg);
				}
			} else {
				layoutRelativeContainer(cg);
			}
			break;

		case 3:
			if (isDisplayInline()) {
				layoutStaticInlineContainer(cg);
			} else {
				layoutStaticContainer(cg, false);
			}
			break;

		// Unknown position types lay out nothing.
		default:
			break;
		}
	}
}
