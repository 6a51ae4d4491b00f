/*
 * Lays out and paints an HTML table and answers DOM and script requests on it. layoutElement
 * places every cell of every row of every section into a grid, leaving placeholder entries where
 * spans reach. It then derives per-column minimal and preferred widths and per-row heights, fits
 * them to the table's own width or the available container width, and lays out each cell at its
 * slot. Finally it positions the whole table in the caller's ContainerGeometry by position and
 * float type. Sizes from min and max passes are cached in the minWidth/maxWidth fields and reused
 * until resetMinMaxWidth clears them. Caption, head, foot, body and row helpers, attribute-to-CSS
 * mapping, and name-hash dispatch for script get, put and has complete the element.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DOMExceptionImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The caches and the column and row arrays below belong to each table instance and are overwritten
 * by each full layout, so two layouts of the same table must not overlap.
 */
public class HTMLTableElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLImageLoader, HTMLElementInBody {
	/**
	 * Shared marker stored in grid positions that a neighbouring cell covers through colspan or
	 * rowspan. Its colSpan and rowSpan are set to zero, so passes that test getColSpan() != 0,
	 * getColSpan() > 0 or getRowSpan() != 0 skip it as a real cell.
	 */
	private static HTMLTableCellElementImpl spanCell = null;
	static {
		// If building the marker throws, the trace is printed and spanCell stays null, so span
		// positions would then be written as null entries.
		try {
			spanCell = new HTMLTableCellElementImpl();
			spanCell.setColSpan(0);
			spanCell.setRowSpan(0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
    /**
     * Returns a new, uninitialized table on each call; init must run before layoutElement or
     * paintElement will do anything.
     */
    public static Node  getInstance()
    {
        return new HTMLTableElementImpl();
    }
    /**
     * Defaults used whenever the parsed attribute is missing or negative; they feed every spacing
     * and padding sum in layout.
     */
    private int     iCellSpacing = 2;
    private int     iCellPadding = 1;
    /**
     * Set to 1 by getCSSPropertiesFromAttributes when the border attribute produces a border; only
     * read through getBorderWidthForCells here.
     */
    private int     borderWidthForCells = 0;
    
    /**
     * Per-column preferred widths, indexed by grid column; reused across layouts when the column
     * count is unchanged and zeroed first, otherwise reallocated.
     */
    private int[]   columnsWidth;
    /**
     * Per-column minimal widths, the lower bound every shrinking step below respects.
     */
    private int[]   columnsMinWidth;
    // column width types: 0 - auto, 1 - fixed, 2 - percent
    private int[]   columnsWidthType;
    /**
     * Per-row heights and their type codes, using the same 0, 1 and 2 codes as columnsWidthType: 1
     * for a pixel height spec, 2 for a percent spec.
     */
    private int[]   rowsHeight;
    private int[]   rowsHeightType;
    /**
     * -30000 is the "not yet computed" sentinel. minWidth/minHeight hold the result of the last
     * min pass (cg.isInMin()), maxWidth/maxHeight the last max pass, and both pairs short-circuit
     * later passes of the same kind.
     */
    private int     minWidth = -30000;
    private int     minHeight = -30000;
    private int     maxWidth = -30000;
    private int     maxHeight = -30000;
    
    /**
     * Clears both cached size pairs so the next min or max pass recomputes the full grid instead
     * of reusing stale sizes.
     */
    public void resetMinMaxWidth() {
    	minWidth = -30000;
    	minHeight = -30000;
    	maxWidth = -30000;
    	maxHeight = -30000;
    }
	public int getBorderWidthForCells() {
		return borderWidthForCells;
	}
    /**
     * Reads the spacing and padding attributes, the same IDs setCellSpacing and setCellPadding
     * write. Any negative parse result, such as the -30000 "not set" value or a negative
     * percentage encoding, falls back to 2 and 1.
     */
    public void    init()
    {
        super.init();
        iCellSpacing = ParserTools.toPointParam(getAttributeByID(6794500), -100, this);
        if (iCellSpacing < 0) {
        	iCellSpacing = 2;
        }
        iCellPadding = ParserTools.toPointParam(getAttributeByID(6302980), -100, this);
        if (iCellPadding < 0) {
        	iCellPadding = 1;
        }
        // Layout and paint return at once until this flag is set, so init must finish before the
        // table is laid out.
        setInited( true);
    }
    
    /**
     * Restores only spacing and padding to their defaults; borderWidthForCells, the cached sizes
     * and the arrays keep their values.
     */
    public void resetObject(){
		iCellSpacing = 2;
        iCellPadding = 1;
	}
    public void    destroyed()
    {
        super.destroyed();
    }

    /**
     * Computes column widths and row heights, lays out each cell, then places the table in cg. The
     * result depends on the pass: a min or max pass may reuse cached sizes, and a normal pass also
     * asks each section to compute its own bounds.
     */
    public void layoutElement(ContainerGeometry cg) 
    {
        if (!isInited()) {
            return;
        }
        if (!getDisplayType()) {
        	return;
        }

        try {
	        int marginLeft = 0;
	        int marginRight = 0;
	        int marginTop = 0;
	        int marginBottom = 0;
	        int paddingLeft = 0;
	        int paddingRight = 0;
	        int paddingTop = 0;
	        int paddingBottom = 0;
	        int minWidth;
	        int minHeight;
	        // Three paths. A min pass with a cached min size reuses it. A normal pass, or a max
	        // pass without a cache, runs the full computation. A max pass with a cached max size
	        // takes the final else branch. On both cached paths the margins stay 0.
	        if( cg.isInMin() && this.minWidth != -30000) {
	        	minWidth = this.minWidth;
	        	minHeight = this.minHeight;
	        } else if( !cg.isInMax() || maxWidth == -30000) {
				// CSS is resolved once and reused until resetUpdateFromCSS clears the flag, as
				// setAlign does.
				if( !getUpdatedFromCSS()) {
					updateFromCSS( cg);
				}
				// The value read into marginLeft goes through toPointParam with -100. Any negative
				// result, percent or unset, becomes 0, and a positive one is scaled, so a 10
				// becomes useScaleFactorOn(10). The other three margins follow the same rule.
				int result = ParserTools.toPointParam( getCSSPropertyValue( 20366464), -100, this);
				if (result < 0) {
					marginLeft = 0;
				} else {
					marginLeft = useScaleFactorOn( result);
				}
				result = ParserTools.toPointParam( getCSSPropertyValue( 20715712), -100, this);
				if (result < 0) {
				    marginRight = 0;
				} else {
				    marginRight = useScaleFactorOn( result);
				}
				result = ParserTools.toPointParam( getCSSPropertyValue( 16172640), -100, this);
				if (result < 0) {
					marginTop = 0;
				} else {
					marginTop = useScaleFactorOn( result);
				}
				result = ParserTools.toPointParam( getCSSPropertyValue( 13376096), -100, this);
				if (result < 0) {
					marginBottom = 0;
				} else {
					marginBottom = useScaleFactorOn( result);
				}
		        
				// A side's border width counts only when its style is visible. A width that
				// filterBorderWidth cannot parse (-30000) falls back to 4 pixels, and an invisible
				// style gives 0 whatever the width says.
				int borderLeft = 0;
				if (isBorderVisible( getBorderStyleAsInt( getCSSPropertyValue( 4330065)))) {
					borderLeft = ParserTools.filterBorderWidth( getCSSPropertyValue( 7475921), this);
					if (borderLeft == -30000) {
						borderLeft = 4;
					}
				}
				int borderRight = 0;
				if (isBorderVisible( getBorderStyleAsInt( getCSSPropertyValue( 4395601)))) {
				    borderRight = ParserTools.filterBorderWidth( getCSSPropertyValue( 7541457), this);
					if (borderRight == -30000) {
						borderRight = 4;
					}
				}
				int borderTop = 0;
				if (isBorderVisible( getBorderStyleAsInt( getCSSPropertyValue( 4657777)))) {
					borderTop = ParserTools.filterBorderWidth( getCSSPropertyValue( 7803153), this);
					if (borderTop == -30000) {
						borderTop = 4;
					}
				}
				int borderBottom = 0;
				if (isBorderVisible( getBorderStyleAsInt( getCSSPropertyValue( 4821585)))) {
					borderBottom = ParserTools.filterBorderWidth( getCSSPropertyValue( 7967441), this);
					if (borderBottom == -30000) {
						borderBottom = 4;
					}
				}
		        
				// negative values are percentages, -30000 means "not set"
				int width = ParserTools.toPointParam( getCSSPropertyValue( 7447158), -100, this);
				// Only positive pixel widths are scaled. Zero stays zero, and negative values keep
				// the percentage encoding, so 50% stays -50 until resolved below.
				if (width > 0) {
					width = useScaleFactorOn( width);
				}
				int availableWidth = cg.getContainerWidthWithoutIdents();
				// In a fixed-width container an explicit pixel width is clamped to the room
				// available. A percent width is negative and never clamped here.
				if( cg.isFixedWidth() && width > availableWidth) {
					width = availableWidth;
				}
				
		        // Height uses the same encoding as width: positive pixels are scaled, negatives
		        // are percentages, and -30000 is unset.
		        int height = ParserTools.toPointParam( getCSSPropertyValue( 20123879), -100, this);
		        if (height > 0) {
		            height = useScaleFactorOn( height);
		        }
		        // Only the -30000 "not set" result maps to 0 for the paddings. Every other result,
		        // negative or not, is passed to useScaleFactorOn unlike the margins above.
		        int zresult = ParserTools.toPointParam( getCSSPropertyValue( 20122752), 0, this);
		        if (zresult == -30000) {
		            paddingLeft = 0;
		        } else {
		            paddingLeft = useScaleFactorOn( zresult);
		        }
		        zresult = ParserTools.toPointParam( getCSSPropertyValue( 20122880), 0, this);
		        if (zresult == -30000) {
		            paddingRight = 0;
		        } else {
		            paddingRight = useScaleFactorOn( zresult);
		        }
		        zresult = ParserTools.toPointParam( getCSSPropertyValue( 16158304), 0, this);
		        if (zresult == -30000) {
		            paddingTop = 0;
		        } else {
		            paddingTop = useScaleFactorOn( zresult);
		        }
		        zresult = ParserTools.toPointParam( getCSSPropertyValue( 13373024), 0, this);
		        if (zresult == -30000) {
		            paddingBottom = 0;
		        } else {
		            paddingBottom = useScaleFactorOn( zresult);
		        }
		        
		        int colIndex = 0;
		        int rowIndex = 0;
		        // Reused by the span passes below to hold the total width of the columns a cell
		        // covers, including the spacing between them.
		        int spannedWidth = 0;
		        
		        // Borrowed from the pool and recycled after the cell placement pass, or at once if
		        // the grid turns out empty.
		        ContainerGeometry cgPool = PoolManager.getCG();
		        XArray grid = PoolManager.getXArray();
		        
		        // place the cells into the grid, marking the spanned positions
		        Node child = getFirstChild();
		        Node child1 = null;
		        HTMLTableCellElementImpl particularCell = null;
		        // Builds the grid by walking sections, then rows, then cells. Non-section children
		        // of the table, such as a caption, and non-row children of a section are skipped.
		        // Every child of a row is cast to a cell.
		        while (child != null) {
		            if (child instanceof HTMLTableSectionElementImpl) {
		                child1 = child.getFirstChild();
		                while (child1 != null) {
		                    if (child1 instanceof HTMLTableRowElementImpl) {
		                        particularCell = (HTMLTableCellElementImpl)child1.getFirstChild();
		                        while (particularCell != null) {
		                            // Skips slots already filled by span markers from earlier
		                            // rows. If the cell at (0,0) has rowspan 2, slot (0,1) holds
		                            // spanCell, so the first cell of row 1 lands in column 1.
		                            while (grid.getObject( colIndex, rowIndex) != null) {
		                                colIndex++;
		                            }
		                            grid.setObject( particularCell, colIndex, rowIndex);
		                            int colSpan = particularCell.getColSpan();
		                            int rowSpan = particularCell.getRowSpan();
		                            // Marks the extra columns of a colspan in the current row. A
		                            // cell at column 1 with colspan 3 marks columns 2 and 3.
		                            if (colSpan > 1) {
		                                for (int i = 1; i < colSpan; i++) {
		                                    grid.setObject( spanCell, colIndex + i, rowIndex);
		                                }
		                            }
		                            // Marks every covered column in each later row of a rowspan.
		                            // colSpan 2 and rowSpan 2 at (1,0) mark (2,0), (1,1) and
		                            // (2,1).
		                            if (rowSpan > 1) {
		                                for (int i = 1; i < rowSpan; i++) {
		                                    for (int k = 0; k < colSpan; k++) {
		                                        grid.setObject( spanCell, colIndex + k, rowIndex + i);
		                                    }
		                                }
		                            }
		
		                            // calcMinMaxWidth fills the cell's minimal and maximal widths
		                            // read by every later pass; cgPool carries only the
		                            // fixed-width flag here.
		                            cgPool.setFixedWidth( cg.isFixedWidth());
		                            particularCell.calcMinMaxWidth( cgPool);
		
		                            // Advances past the cell and its colspan so the next cell
		                            // starts after the covered columns.
		                            colIndex += colSpan;
		                            particularCell = (HTMLTableCellElementImpl)particularCell.getNextSibling();
		                        }
		                        // Only row elements move to the next grid row, and each new row
		                        // starts again at column 0.
		                        rowIndex++;
		                        colIndex = 0;
		                    }
		                    child1 = child1.getNextSibling();
		                }
		            }
		            child = child.getNextSibling();
		        }
		
		        // The grid's used extent gives the column and row counts for every array below.
		        int widthCount = grid.getUsedWidth();
		        int heightCount = grid.getUsedHeight();
		        
		        // With no columns or rows the pooled objects are returned and the method ends. No
		        // bounds are set and no cache is updated.
		        if (widthCount == 0 || heightCount == 0) {
		            PoolManager.recycleXArray( grid);
		            PoolManager.recycleCG( cgPool);
		            return;
		        }
		        
		        // Reuses the per-column arrays when the column count matches, clearing the stale
		        // values; otherwise new zeroed arrays are made.
		        if (columnsWidth != null && columnsWidth.length == widthCount) {
		            for (int i = 0; i < widthCount; i++) {
		                columnsWidth[i] = 0;
		            }
		        } else {
		            columnsWidth = new int[widthCount];
		        }
		        if (columnsMinWidth != null && columnsMinWidth.length == widthCount) {
		            for (int i = 0; i < widthCount; i++) {
		                columnsMinWidth[i] = 0;
		            }
		        } else {
		            columnsMinWidth = new int[widthCount];
		        }
		        if (columnsWidthType != null && columnsWidthType.length == widthCount) {
		            for (int i = 0; i < widthCount; i++) {
		                columnsWidthType[i] = 0;
		            }
		        } else {
		            columnsWidthType = new int[widthCount];
		        }
		        
		        boolean colSpanExists = false;
		        boolean percentWidths = false;
		        HTMLTableCellElementImpl cell = null;
		        int cellWidth = 0;
		        // First width pass: only cells that span a single column set column values here.
		        // Spanning cells are just flagged, because distributing their width needs the
		        // single-column results first.
		        for (int row = 0; row < heightCount; row++) {
		            for (int col = 0; col < widthCount; col++) {
		                cell = grid.getObject( col, row);
		                if (cell != null && cell.getColSpan() != 0) {
		                    if (cell.getColSpan() == 1) {
		                        // A column's minimal width is the largest minimal width among its
		                        // single-column cells.
		                        int minimalWidth = cell.getMinimalWidth();
		                        if (columnsMinWidth[col] < minimalWidth) {
		                            columnsMinWidth[col] = minimalWidth;
		                        }
		                        // The width spec is positive for pixels, negative for percent and
		                        // -30000 for unset. A pixel spec marks an auto column as fixed
		                        // (type 1) but never demotes a percent column, and the width is
		                        // raised to at least the cell's minimal width.
		                        cellWidth = cell.getWidthWithNegativePercents();
		                        if (cellWidth > 0) {
		                            cellWidth = useScaleFactorOn( cellWidth);
		                        }
		                        if (cellWidth >= 0) {
		                            if (columnsWidthType[col] == 0) {
		                                columnsWidthType[col] = 1;
		                            }
		                            if (cellWidth < cell.getMinimalWidth()) {
		                                cellWidth = cell.getMinimalWidth();
		                            }
		                        } else if (cellWidth == -30000) {
		                            cellWidth = cell.getMaximalWidth();
		                        } else {
		                            percentWidths = true;
		                            columnsWidthType[col] = 2;
		                            if (width >= 0) {
		                                cellWidth = -cellWidth*width/100;
		                                if (cellWidth < cell.getMinimalWidth()) {
		                                    cellWidth = cell.getMinimalWidth();
		                                }
		                            } else if (width != -30000) {
		                                // During a min or max pass a percent-wide table has no
		                                // fixed base, so the cell's maximal width is used instead
		                                // of a percentage of a percentage.
		                                if (cg.isInMinMax()) {
		                                    cellWidth = cell.getMaximalWidth();
		                                } else {
		                                    cellWidth = -cellWidth*(-width*availableWidth/100)/100;
		                                    if (cellWidth < cell.getMinimalWidth()) {
		                                        cellWidth = cell.getMinimalWidth();
		                                    }
		                                }
		                            } else {
		                                cellWidth = cell.getMaximalWidth();
		                            }
		                        }
		                        // The column's preferred width is the largest preferred width of
		                        // its single-column cells.
		                        if (columnsWidth[col] < cellWidth) {
		                            columnsWidth[col] = cellWidth;
		                        }
		                    } else {
		                        colSpanExists = true;
		                    }
		                }
		            }
		        }
		        
		        // Second pass, run only when spanning cells or percent widths exist; it works row
		        // by row. percentSum adds up the percentages in a row, fixedWidthSum the widths of
		        // the columns under non-percent cells, and cellCount the non-null slots.
		        if (colSpanExists || percentWidths) {
		            for (int row = 0; row < heightCount; row++) {
		                int percentSum = 0;
		                int fixedWidthSum = 0;
		                int cellCount = 0;
		                HTMLTableCellElementImpl percentCell = null;
		                for (int col = 0; col < widthCount; col++) {
		                    cell = grid.getObject( col, row);
		                    if (cell != null) {
		                        // Span markers are non-null, so they are counted here as well, and
		                        // their own width spec goes through the branches below.
		                        cellCount++;
		                        cellWidth = cell.getWidthWithNegativePercents();
		                    	// For a spanning cell, sums over the covered columns are gathered
		                    	// by type, stopping at the grid edge, and used to spread any
		                    	// shortfall.
		                    	if (cell.getColSpan() > 1) {
		                    	    int defaultCount = 0;
		                    	    int defaultSum = 0;
		                    	    int defaultMinSum = 0;
		                    	    int percentCount = 0;
		                    	    int percentWidthSum = 0;
		                    	    int percentMinSum = 0;
		                    	    int spanWidth = 0;
		                    	    int spanMinWidth = 0;
		                    	    int spanLimit = col + cell.getColSpan();
		                    	    int m;
		                            for (m = col; m < spanLimit && m != widthCount; m++) {
		                                spanWidth += columnsWidth[m];
		                                spanMinWidth += columnsMinWidth[m];
			                            if (columnsWidthType[m] == 0) {
			                                defaultCount++;
			                                defaultSum += columnsWidth[m];
			                                defaultMinSum += columnsMinWidth[m];
			                            } else if (columnsWidthType[m] == 2) {
			                                percentCount++;
			                                percentWidthSum += columnsWidth[m];
			                                percentMinSum += columnsMinWidth[m];
			                            }
		                            }
		                            int spanCount = m - col;
		                            // Internal spacing counts once between each pair of covered
		                            // columns. Columns of 50, 60 and 70 with spacing 2 give 180 +
		                            // 2*2 = 184.
		                            spannedWidth = spanWidth + (spanCount - 1) * iCellSpacing;
		                            int spannedMinWidth = spanMinWidth + (spanCount - 1) * iCellSpacing;
		                            int spanEnd = col + spanCount;
	                                
	                            	// If the cell's minimal width exceeds the combined minimums,
	                            	// the difference is spread over the columns' minimal widths.
	                            	// Preferred widths are then raised to at least those minimums,
	                            	// and the sums are rebuilt so the preferred-width step below
	                            	// sees the new values.
	                            	if (cell.getMinimalWidth() > spannedMinWidth) {
	                                    expandColumns( columnsMinWidth, columnsWidthType, col, spanEnd, defaultCount, defaultMinSum, percentCount, percentMinSum, spanMinWidth, cell.getMinimalWidth() - spannedMinWidth, columnsWidth, spanWidth);
	                                    spanWidth = 0;
	                                    spanMinWidth = 0;
	                        		    defaultCount = 0;
	                        		    defaultSum = 0;
	                        		    percentCount = 0;
	                        		    percentWidthSum = 0;
	                                    for (int n = col; n < spanEnd; n++) {
	                                        if (columnsWidth[n] < columnsMinWidth[n]) {
	                                        	columnsWidth[n] = columnsMinWidth[n];
	                                        }
	                                    	spanWidth += columnsWidth[n];
	                                    	spanMinWidth += columnsMinWidth[n];
	                                    	if (columnsWidthType[n] == 0) {
	                                    		defaultCount++;
	                                    		defaultSum += columnsWidth[n];
	                                    	} else if (columnsWidthType[n] == 2) {
	                                    		percentCount++;
	                                    		percentWidthSum += columnsWidth[n];
	                                    	}
	                                    }
	                                    spannedWidth = spanWidth + (spanCount - 1) * iCellSpacing;
	                                    spannedMinWidth = spanMinWidth + (spanCount - 1) * iCellSpacing;
		                            }
		                            
	                                // The spanning cell's preferred width is resolved exactly as
	                                // in the single-column pass, but the resulting type is applied
	                                // to every covered column.
	                                if (cellWidth > 0) {
	                                	cellWidth = useScaleFactorOn(cellWidth);
	                                }

			                        if (cellWidth >= 0) {
		                    		    for (int n = col; n < spanEnd; n++) {
		                                    if (columnsWidthType[n] == 0) {
		                                        columnsWidthType[n] = 1;
		                                    }
		                                }
			                            if (cellWidth < cell.getMinimalWidth()) {
			                                cellWidth = cell.getMinimalWidth();
			                            }
			                        } else if (cellWidth != -30000) {
		                			    for (int n = col; n < spanEnd; n++) {
		                                    columnsWidthType[n] = 2;
		                                }

		                            	if (width >= 0) {
                                            cellWidth = -cellWidth*width/100;
                                            if (cellWidth < cell.getMinimalWidth()) {
                                                cellWidth = cell.getMinimalWidth();
                                            }
		                            	} else if (width != -30000) {
		                                    if (cg.isInMinMax()) {
		                                        cellWidth = cell.getMaximalWidth();
		                                    } else {
		                                        cellWidth = -cellWidth*(-width*availableWidth/100)/100;
		                                        if (cellWidth < cell.getMinimalWidth()) {
		                                            cellWidth = cell.getMinimalWidth();
		                                        }
		                                    }
		                            	} else {
                                            cellWidth = cell.getMaximalWidth();
		                            	}
			                        } else {
			                            cellWidth = cell.getMaximalWidth();
			                        }
	                                
	                                // If the spanning cell wants more than the covered columns
	                                // give, the shortfall is spread over them by expandColumns,
	                                // using the auto-first order described there.
	                                if (cellWidth > spannedWidth) {
                        		        expandColumns( columnsWidth, columnsWidthType, col, spanEnd, defaultCount, defaultSum, percentCount, percentWidthSum, spanWidth, cellWidth - spannedWidth, columnsWidth, spanWidth);
	                                }

	                                // The raw spec is reloaded because cellWidth now holds a pixel
	                                // value and the percent bookkeeping below needs the signed
	                                // spec.
	                                cellWidth = cell.getWidthWithNegativePercents();
		                        }
		                        
		                        // A pixel or unset cell adds its covered columns to fixedWidthSum.
		                        // A percent cell adds its percentage, and percentCell ends up as
		                        // the cell with the smallest percentage in the row: a current -50
		                        // is replaced by a later -20.
		                        if (cellWidth >= 0 || cellWidth == -30000) {
		                    	    int spanLimit = col + cell.getColSpan();
		                            for (int m = col; m < spanLimit && m != widthCount; m++) {
		                                fixedWidthSum += columnsWidth[m];
		                            }
		                        } else {
                        			percentSum += -cellWidth;
                        			if (percentCell == null
                        				|| percentCell.getWidthWithNegativePercents() < cellWidth) {
                        				percentCell = cell;
                        			}
		                        }
		                    }
		                }

		                // Resolves the table's pixel width for this row's percent cells. A percent
		                // table width becomes a share of the available width, or 0 during a min or
		                // max pass, and -30000 stays as "no table width".
		                if (percentSum > 0) {
		        			int tableWidth = width;
		        			if (tableWidth < 0
		    					&& tableWidth != -30000) {
		    					if (cg.isInMinMax()) {
		    						tableWidth = 0;
		    					} else {
    								tableWidth = -tableWidth*availableWidth/100;
		    					}
		    				}
	        				// When the row's percentages reach 100 or more, emptyPercent is the
	        				// container width left after margins, borders, paddings, fixed columns
	        				// and (cellCount + 1) spacings. Percent cells then share that
	        				// leftover.
	        				int emptyPercent = -30000;
		                    if (percentSum >= 100) {
		        				emptyPercent = cg.getContainerWidthWithoutIdents() - marginLeft - borderLeft - paddingLeft - paddingRight - borderRight - marginRight - fixedWidthSum - (cellCount + 1) * iCellSpacing;
		                    }
		                    for (int col = 0; col < widthCount; col++) {
		                        cell = grid.getObject( col, row);
		                        if (cell != null && cell.getColSpan() > 0) {
		                            cellWidth = cell.getWidthWithNegativePercents();
		                            if (cellWidth < 0
		                            	&& cellWidth != -30000) {
		                                int newWidth;
		                                // With no table width, fixed columns set the scale. With
		                                // 300 px fixed and 25% in percent cells, a 25% cell gets
		                                // 25*300/75 = 100. Without fixed columns, the
		                                // smallest-percent cell is the reference: if 20% has
		                                // maximal width 80, a 40% cell gets 40*80/20 = 160.
		                                if (tableWidth == -30000) {
		                                    if (fixedWidthSum > 0) {
		                                        if (percentSum >= 100) {
		                                        	newWidth = -cellWidth*emptyPercent/100;
		                            			} else {
		                                        	newWidth = -cellWidth*fixedWidthSum/(100 - percentSum);
		                                        }
		                                    } else {
		                                        newWidth = -cellWidth*percentCell.getMaximalWidth()/-percentCell.getWidthWithNegativePercents();
		                                    }
		                                } else {
		                                     // With a resolved table width the cell simply gets
		                                     // its share. In a min or max pass tableWidth may be 0
		                                     // here, leaving the cell at its minimal width.
		                                     newWidth = -cellWidth*tableWidth/100;
		                                }
		                                if (newWidth < cell.getMinimalWidth()) {
		                                    newWidth = cell.getMinimalWidth();
		                                }
		                                // A spanning percent cell widens its covered columns only
		                                // when its share exceeds their current total. Spacing is
		                                // counted only for the covered columns that exist in the
		                                // grid.
		                                if (cell.getColSpan() != 1) {
		                            		int spanLimit = col + cell.getColSpan();
		                            		int spanWidth = 0;
		                                    int defaultCount = 0;
		                                    int defaultSum = 0;
		                                    int percentCount = 0;
		                                    int percentWidthSum = 0;
		                            		for (int m = col; m < spanLimit && m != widthCount; m++) {
			                                    if (columnsWidthType[m] == 0) {
	                                                defaultCount++;
	                                                defaultSum += columnsWidth[m];
			                                    } else if (columnsWidthType[m] == 2) {
	                                                percentCount++;
	                                                percentWidthSum += columnsWidth[m];
			                                    }
			                                    spanWidth += columnsWidth[m];
		                                    }
		                                    spannedWidth = spanWidth + (BrowserUtils.min(spanLimit, widthCount) - col - 1) * iCellSpacing;
	                                        if (newWidth > spannedWidth) {
		                            		    expandColumns( columnsWidth, columnsWidthType, col, spanLimit, defaultCount, defaultSum, percentCount, percentWidthSum, spanWidth, newWidth - spannedWidth, columnsWidth, spanWidth);
			                            	}
		                                } else {
		                                	// A single-column percent cell can only raise its
		                                	// column, never narrow it.
		                                	if (columnsWidth[col] < newWidth) {
		                                		columnsWidth[col] = newWidth;
		                                	}
		                                }
		                            }
		                        }
		                    }
		                }
		            }
		        }

		        // A negative available width is treated as zero room when fitting the table.
		        int availWidth = availableWidth;
		        if (availWidth < 0) {
		        	availWidth = 0;
		        }
		        // In a min or max pass a percent table width is treated as unset. Otherwise it is
		        // resolved now, so 50% of 800 becomes 400.
		        if( cg.isInMinMax()) {
		        	if( width != -30000 && width < 0) {
		        		width = -30000;
		        	}
		        } else if( width != -30000 && width < 0) {
		        	width = availWidth*(-width)/100;
		        }
		        
		        // frameWidth is the non-column part of the table: side borders, paddings and
		        // (widthCount + 1) spacings. The table's minimal and preferred widths add the
		        // column minimums or preferred widths to it.
		        int frameWidth = borderLeft + borderRight + paddingLeft + paddingRight + (widthCount + 1)*iCellSpacing;
		        int tableMinWidth = frameWidth;
		        for (int i = 0; i < widthCount; i++) {
		            tableMinWidth += columnsMinWidth[i];
		        }
		        int tableMaxWidth = frameWidth;
		        for (int i = 0; i < widthCount; i++) {
		            tableMaxWidth += columnsWidth[i];
		        }
		        // Auto-width table: shrink only if the preferred width overflows. If the minimum
		        // fits, the excess is what makes it exactly the available width; otherwise the
		        // table shrinks to its minimum. Max 900, min 500, room 800 gives excess 100; min
		        // 850 gives excess 50.
		        if (width == -30000) {
		        	if( tableMaxWidth > availWidth) {
		        		int excess;
		        		if( tableMinWidth <= availWidth) {
		        			excess = tableMaxWidth - availWidth;
		        		} else {
		        			excess = tableMaxWidth - tableMinWidth;
		        		}
		        		// Shrinking takes from auto columns first, then percent columns, then all
		        		// columns. Fixed columns are narrowed only in that last step, and no
		        		// column goes below its minimal width.
		        		int defaultCount = 0;
		        		int defaultSum = 0;
		        		int percentCount = 0;
		        		int percentSum = 0;
		        		int totalSum = 0;
				        for (int i = 0; i < widthCount; i++) {
				        	if (columnsWidthType[i] == 0) {
		                        defaultCount++;
		                        defaultSum += columnsWidth[i];
		                    } else if (columnsWidthType[i] == 2) {
		                        percentCount++;
		                        percentSum += columnsWidth[i];
		                    }
		                    totalSum += columnsWidth[i];
		                }
		                if (defaultCount > 0) {
		                    // A single auto column absorbs as much of the excess as it can down to
		                    // its minimum; any remainder passes on to the percent stage.
		                    if (defaultCount == 1) {
		                    	for (int k = 0; k < widthCount; k++) {
		                            if (columnsWidthType[k] == 0) {
			                            if (columnsWidth[k] - excess >= columnsMinWidth[k]) {
			                                columnsWidth[k] -= excess;
			                                excess = 0;
			                                break;
			                            }
			                            if (columnsWidth[k] > columnsMinWidth[k]) {
			                                excess -= (columnsWidth[k] - columnsMinWidth[k]);
			                                columnsWidth[k] = columnsMinWidth[k];
			                            }
	                                    break;
	                                }
		                        }
		                    } else {
		                    	// Several auto columns shrink in proportion to their widths:
		                    	// widths 100 and 300 with excess 40 lose 10 and 30. A column that
		                    	// would drop below its minimum stops there, and what is left,
		                    	// including integer rounding, is taken from the first auto columns
		                    	// that still have room.
		                    	int rest = excess;
		                        for (int k = 0; k < widthCount; k++) {
		                            if (columnsWidthType[k] == 0) {
		                            	int part;
		                                if (defaultSum == 0) {
		                                	part = excess/defaultCount;
		                                } else {
		                                    part = columnsWidth[k]*excess/defaultSum;
		                                }
		                                if (part > 0) {
		                                    if (columnsWidth[k] - part >= columnsMinWidth[k]) {
		                                        columnsWidth[k] -= part;
		                            		    rest -= part;
		                                    } else if (columnsWidth[k] > columnsMinWidth[k]) {
		                                        rest -= (columnsWidth[k] - columnsMinWidth[k]);
		                                        columnsWidth[k] = columnsMinWidth[k];
                		            		}
		                        		}
		                            }
		                        }
		                        if (rest > 0) {
		                            for (int k = 0; k < widthCount; k++) {
		                                if (columnsWidthType[k] == 0 && columnsWidth[k] > columnsMinWidth[k]) {
	                                        if (columnsWidth[k] - rest >= columnsMinWidth[k]) {
	                                            columnsWidth[k] -= rest;
				                        		rest = 0;
	                                            break;
	                                        }
                                            rest -= (columnsWidth[k] - columnsMinWidth[k]);
	                                        columnsWidth[k] = columnsMinWidth[k];
		                                }
		                            }
		                        }
		                        excess = rest;
		                    }
		                }
		                // Excess left after the auto columns is taken from the percent columns in
		                // the same way.
		                if (excess > 0 && percentCount > 0) {
	                        if (percentCount == 1) {
	                            for (int k = 0; k < widthCount; k++) {
	                                if (columnsWidthType[k] == 2) {
	                                    if (columnsWidth[k] - excess >= columnsMinWidth[k]) {
	                                        columnsWidth[k] -= excess;
	                                        excess = 0;
	                                        break;
	                            		}
	                                    if (columnsWidth[k] > columnsMinWidth[k]) {
	                                        excess -= (columnsWidth[k] - columnsMinWidth[k]);
		                                    columnsWidth[k] = columnsMinWidth[k];
	                                    }
	                                    break;
	                                }
	                            }
	                        } else {
	                        	int rest = excess;
	                    	    for (int k = 0; k < widthCount; k++) {
	                                if (columnsWidthType[k] == 2) {
	                                	int part;
	                                    if (percentSum == 0) {
	                                    	part = excess/percentCount;
	                                    } else {
	                                        part = columnsWidth[k]*excess/percentSum;
	                                    }
	                                    if (part > 0) {
	                                        if (columnsWidth[k] - part >= columnsMinWidth[k]) {
	                                            columnsWidth[k] -= part;
	                                		    rest -= part;
                            			    } else if (columnsWidth[k] > columnsMinWidth[k]) {
	                                            rest -= (columnsWidth[k] - columnsMinWidth[k]);
		                                        columnsWidth[k] = columnsMinWidth[k];
	                                        }
                                        }
	                        		}
	                            }
	                            if (rest > 0) {
	                                for (int k = 0; k < widthCount; k++) {
	                                    if (columnsWidthType[k] == 2 && columnsWidth[k] > columnsMinWidth[k]) {
	                                        if (columnsWidth[k] - rest >= columnsMinWidth[k]) {
	                                            columnsWidth[k] -= rest;
	                                            rest = 0;
	                                            break;
	                                        }
	                                        rest -= (columnsWidth[k] - columnsMinWidth[k]);
	                                        columnsWidth[k] = columnsMinWidth[k];
	                                    }
	                                }
	                            }
	                            excess = rest;
	                        }
		                }
		                // Anything still left is taken from all columns in proportion to their
		                // widths, again never below a column's minimum.
		                if (excess > 0) {
		                    if (widthCount == 1) {
		                        if (columnsWidth[0] - excess >= columnsMinWidth[0]) {
	                                columnsWidth[0] -= excess;
		                            excess = 0;
	                            } else if (columnsWidth[0] > columnsMinWidth[0]) {
                                    excess -= (columnsWidth[0] - columnsMinWidth[0]);
                                    columnsWidth[0] = columnsMinWidth[0];
	                            }
	                        } else {
	                        	int rest = excess;
		                        for (int k = 0; k < widthCount; k++) {
		                            int part;
			                        if (totalSum == 0) {
	                                	part = excess/widthCount;
	                                } else {
	                                    part = columnsWidth[k]*excess/totalSum;
	                                }
	                                if (part > 0) {
		                                if (columnsWidth[k] - part >= columnsMinWidth[k]) {
		                                    columnsWidth[k] -= part;
	                            		    rest -= part;
		                                } else if (columnsWidth[k] > columnsMinWidth[k]) {
	                                        rest -= (columnsWidth[k] - columnsMinWidth[k]);
	                                        columnsWidth[k] = columnsMinWidth[k];
	                    		        }
	                            	}
	                            }
	                            if (rest > 0) {
	                                for (int k = 0; k < widthCount; k++) {
	                                    if (columnsWidth[k] > columnsMinWidth[k]) {
	                                        if (columnsWidth[k] - rest >= columnsMinWidth[k]) {
	                                            columnsWidth[k] -= rest;
	                                            rest = 0;
	                                            break;
	                                        }
	                                        rest -= (columnsWidth[k] - columnsMinWidth[k]);
	                                        columnsWidth[k] = columnsMinWidth[k];
	                                    }
	                                }
	                            }
	                        }
	                    }
		        	}
		        } else if( tableMaxWidth < width) {
		            int extra = width - tableMaxWidth;
		    		int defaultCount = 0;
		    		int defaultSum = 0;
		    		int percentCount = 0;
		    		int percentSum = 0;
		    		int totalSum = 0;
			        for (int i = 0; i < widthCount; i++) {
			        	if (columnsWidthType[i] == 0) {
	                        defaultCount++;
	                        defaultSum += columnsWidth[i];
	                    } else if (columnsWidthType[i] == 2) {
	                        percentCount++;
	                        percentSum += columnsWidth[i];
	                    }
	                    totalSum += columnsWidth[i];
	                }
	                if (defaultCount > 0) {
	                    if (defaultCount == 1) {
	                    	for (int k = 0; k < widthCount; k++) {
	                            if (columnsWidthType[k] == 0) {
	                            	columnsWidth[k] += extra;
	                            	break;
	                        	}
	                        }
	                    } else {
	                    	int rest = extra;
	                        for (int k = 0; k < widthCount; k++) {
	                            if (columnsWidthType[k] == 0) {
		                            int part;
	                                if (defaultSum == 0) {
	                                	part = extra/defaultCount;
	                                } else {
		                                part = columnsWidth[k]*extra/defaultSum;
	                                }
	                                if (part > 0) {
	                            	    columnsWidth[k] += part;
		                    		    rest -= part;
	                        		}
	                            }
	                        }
	                        if (rest > 0) {
	                            for (int k = 0; k < widthCount; k++) {
	                                if (columnsWidthType[k] == 0) {
                                        columnsWidth[k] += rest;
	                                    break;
                                    }
	                            }
	                        }
	                    }
	                } else if (percentCount > 0) {
	                    if (percentCount == 1) {
	                        for (int k = 0; k < widthCount; k++) {
	                            if (columnsWidthType[k] == 2) {
                                    columnsWidth[k] += extra;
                                    break;
	                            }
	                        }
	                    } else {
	                    	int rest = extra;
	                        for (int k = 0; k < widthCount; k++) {
	                            if (columnsWidthType[k] == 2) {
		                            int part;
	                                if (percentSum == 0) {
	                                	part = extra/percentCount;
	                                } else {
		                                part = columnsWidth[k]*extra/percentSum;
	                                }
	                                if (part > 0) {
	                            	    columnsWidth[k] += part;
		                    		    rest -= part;
	                        		}
	                            }
	                        }
	                        if (rest > 0) {
	                            for (int k = 0; k < widthCount; k++) {
	                                if (columnsWidthType[k] == 2) {
                                        columnsWidth[k] += rest;
	                                    break;
                                    }
	                            }
	                        }
	                    }
		        	} else if (widthCount == 1) {
                        columnsWidth[0] += extra;
                	} else {
                    	int rest = extra;
                        for (int k = 0; k < widthCount; k++) {
                            int part;
                            if (totalSum == 0) {
                            	part = extra/widthCount;
                            } else {
	                            part = columnsWidth[k]*extra/totalSum;
                            }
                            if (part > 0) {
                        	    columnsWidth[k] += part;
                    		    rest -= part;
                    		}
                        }
                        if (rest > 0) {
                            columnsWidth[0] += rest;
                        }
	                }
		        } else if( tableMaxWidth > width && tableMinWidth < tableMaxWidth) {
		        	int excess;
		        	if( tableMinWidth <= width) {
		        		excess = tableMaxWidth - width;
		        	} else {
		        		excess = tableMaxWidth - tableMinWidth;
		        	}
		    		int defaultCount = 0;
		    		int defaultSum = 0;
		    		int percentCount = 0;
		    		int percentSum = 0;
		    		int totalSum = 0;
			        for (int i = 0; i < widthCount; i++) {
			        	if (columnsWidthType[i] == 0) {
	                        defaultCount++;
	                        defaultSum += columnsWidth[i];
	                    } else if (columnsWidthType[i] == 2) {
	                        percentCount++;
	                        percentSum += columnsWidth[i];
	                    }
	                    totalSum += columnsWidth[i];
	                }
	                if (defaultCount > 0) {
	                    if (defaultCount == 1) {
	                    	for (int k = 0; k < widthCount; k++) {
	                            // Unlike the auto-width branch, only columns still above their
	                            // minimum are considered, so the single-column case picks the
	                            // first auto column that can actually give width.
	                            if (columnsWidthType[k] == 0 && columnsWidth[k] > columnsMinWidth[k]) {
		                            if (columnsWidth[k] - excess >= columnsMinWidth[k]) {
		                                columnsWidth[k] -= excess;
		                                excess = 0;
		                                break;
		                            }
	                                excess -= (columnsWidth[k] - columnsMinWidth[k]);
	                                columnsWidth[k] = columnsMinWidth[k];
                                    break;
                                }
	                        }
	                    } else {
	                    	int rest = excess;
	                        for (int k = 0; k < widthCount; k++) {
	                            if (columnsWidthType[k] == 0 && columnsWidth[k] > columnsMinWidth[k]) {
	                            	int part;
	                                if (defaultSum == 0) {
	                                	part = excess/defaultCount;
	                                } else {
	                                    part = columnsWidth[k]*excess/defaultSum;
	                                }
	                                if (part > 0) {
	                                    if (columnsWidth[k] - part >= columnsMinWidth[k]) {
	                                        columnsWidth[k] -= part;
	                            		    rest -= part;
	                                    } else {
                                            rest -= (columnsWidth[k] - columnsMinWidth[k]);
                                            columnsWidth[k] = columnsMinWidth[k];
            		            		}
	                        		}
	                            }
	                        }
	                        if (rest > 0) {
	                            for (int k = 0; k < widthCount; k++) {
	                                if (columnsWidthType[k] == 0 && columnsWidth[k] > columnsMinWidth[k]) {
                                        if (columnsWidth[k] - rest >= columnsMinWidth[k]) {
                                            columnsWidth[k] -= rest;
			                        		rest = 0;
                                            break;
                                        }
                                        rest -= (columnsWidth[k] - columnsMinWidth[k]);
                                        columnsWidth[k] = columnsMinWidth[k];
	                                }
	                            }
	                        }
	                        excess = rest;
	                    }
	                }
	                if (excess > 0 && percentCount > 0) {
                        if (percentCount == 1) {
                            for (int k = 0; k < widthCount; k++) {
                                if (columnsWidthType[k] == 2 && columnsWidth[k] > columnsMinWidth[k]) {
                                    if (columnsWidth[k] - excess >= columnsMinWidth[k]) {
                                        columnsWidth[k] -= excess;
                                        excess = 0;
                                        break;
                            		}
                                    excess -= (columnsWidth[k] - columnsMinWidth[k]);
                                    columnsWidth[k] = columnsMinWidth[k];
                                    break;
                                }
                            }
                        } else {
                        	// Several percent columns shrink in repeated passes. Each pass spreads
                        	// the excess left at its start (passRest) in proportion to width over
                        	// percentSum, which is taken before any shrinking. Passes stop when
                        	// nothing is left or a pass changes no column.
                        	int rest = excess;
                        	boolean changed = true;
                            while (rest > 0 && changed) {
                                changed = false;
                                int passRest = rest;
                        	    for (int k = 0; k < widthCount; k++) {
                                    if (columnsWidthType[k] == 2 && columnsWidth[k] > columnsMinWidth[k]) {
                                    	int part;
                                        if (percentSum == 0) {
                                        	part = passRest/percentCount;
                                        } else {
                                            part = columnsWidth[k]*passRest/percentSum;
                                        }
                                        if (part > 0) {
                                            if (columnsWidth[k] - part >= columnsMinWidth[k]) {
                                                columnsWidth[k] -= part;
                                    		    rest -= part;
                                                changed = true;
                            			    } else {
                                                rest -= (columnsWidth[k] - columnsMinWidth[k]);
                                                columnsWidth[k] = columnsMinWidth[k];
                                                changed = true;
                                            }
                                        }
        		            		}
                                }
                            }
                            excess = rest;
                        }
	                }
	                // Final stage across all columns. There is no part > 0 guard, so a zero share
	                // is a no-op, and any remainder comes from the first columns that still have
	                // room.
	                if (excess > 0) {
                    	int rest = excess;
                        for (int k = 0; k < widthCount; k++) {
                            int part;
	                        if (totalSum == 0) {
                            	part = excess/widthCount;
                            } else {
                                part = columnsWidth[k]*excess/totalSum;
                            }
                            if (columnsWidth[k] - part >= columnsMinWidth[k]) {
                                columnsWidth[k] -= part;
                    		    rest -= part;
                            } else if (columnsWidth[k] > columnsMinWidth[k]) {
                                rest -= (columnsWidth[k] - columnsMinWidth[k]);
                                columnsWidth[k] = columnsMinWidth[k];
            		        }
                        }
                        if (rest > 0) {
                            for (int k = 0; k < widthCount; k++) {
                                if (columnsWidth[k] > columnsMinWidth[k]) {
                                    if (columnsWidth[k] - rest >= columnsMinWidth[k]) {
                                        columnsWidth[k] -= rest;
                                        rest = 0;
                                        break;
                                    }
                                    rest -= (columnsWidth[k] - columnsMinWidth[k]);
                                    columnsWidth[k] = columnsMinWidth[k];
                                }
                            }
                        }
                    }
		        }
		        
		        // Row arrays are reused or reallocated the same way as the column arrays.
		        if (rowsHeight != null && rowsHeight.length == heightCount) {
		            for (int i = 0; i < heightCount; i++) {
		                rowsHeight[i] = 0;
		            }
		        } else {
		            rowsHeight = new int[heightCount];
		        }
		        if (rowsHeightType != null && rowsHeightType.length == heightCount) {
		            for (int i = 0; i < heightCount; i++) {
		                rowsHeightType[i] = 0;
		            }
		        } else {
		            rowsHeightType = new int[heightCount];
		        }
		        
		        boolean rowSpanExists = false;
		        int cellHeight = 0;
		        int heightSpec = 0;
		        int widthSpec = 0;
		        
		        // First height pass, for cells spanning one row. The cell's slot width is the sum
		        // of its covered columns plus the internal spacing. Its height is the larger of
		        // static and float extents below the container top after calcHeight in a fresh
		        // cgPool.
		        for (int row = 0; row < heightCount; row++) {
		            for (int col = 0; col < widthCount; col++) {
		                cell = grid.getObject( col, row);
		                if (cell != null && cell.getRowSpan() != 0) {
		                    if (cell.getRowSpan() == 1) {
		                        cellWidth = 0;
		                        int spanLimit = col + cell.getColSpan();
		                        int m;
		                        for (m = col; m < spanLimit && m != widthCount; m++) {
		                            cellWidth += columnsWidth[m];
		                        }
			                    cellWidth += ((m - col - 1)*iCellSpacing);
			                    cgPool.reset();
			                    cgPool.setInMin( cg.isInMin());
			                    cgPool.setInMax( cg.isInMax());
			                    widthSpec = cell.getWidthWithNegativePercents();
			                    // The cell's own pixel width is used for its height layout only
			                    // when it is positive, narrower than the slot and at least the
			                    // cell's minimum; otherwise the full slot width is used.
			                    if (widthSpec > 0 && widthSpec < cellWidth && widthSpec >= cell.getMinimalWidth()) {
			                        cgPool.setContainerWidth( widthSpec);
			                    } else {
			                        cgPool.setContainerWidth( cellWidth);
			                    }
			                    cgPool.setFixedWidth( cg.isFixedWidth());
			                    cgPool.layoutContainer = cell;
			                    cell.calcHeight( cgPool);
			                    if (cgPool.getStaticMaxY() < cgPool.getFloatMaxY()) {
			                        cellHeight = cgPool.getFloatMaxY();
			                    } else {
			                        cellHeight = cgPool.getStaticMaxY();
			                    }
			                    cellHeight = cellHeight - cgPool.getContainerY();
			                    
		                        // A pixel height spec marks an auto row as fixed and raises the
		                        // cell to that height. A percent spec marks the row type 2 without
		                        // changing any height, and unset leaves the row untouched.
		                        heightSpec = cell.getHeightWithNegativePercents();
		                        if (heightSpec >= 0) {
		                            heightSpec = useScaleFactorOn( heightSpec);
		                            if (rowsHeightType[row] == 0) {
		                                rowsHeightType[row] = 1;
		                            }
		                            if (cellHeight < heightSpec) {
		                                cellHeight = heightSpec;
		                            }
		                        } else if (heightSpec != -30000) {
		                            rowsHeightType[row] = 2;
		                        }
		                        
		                        // A row's height is the tallest of its single-row cells.
		                        if (rowsHeight[row] < cellHeight) {
		                            rowsHeight[row] = cellHeight;
		                        }
	                        } else {
	                            rowSpanExists = true;
	                        }
		                }
		            }
		        }

		        // Second height pass for rowspans, run after all single-row heights are known.
		        // spanHeight adds up the covered rows up to the grid edge. Spacing counts only
		        // between rows of nonzero height: rows 20, 0 and 30 with spacing 2 give 50 + 2 =
		        // 52 over 2 counted rows.
		        if (rowSpanExists) {
		            for (int row = 0; row < heightCount; row++) {
		                for (int col = 0; col < widthCount; col++) {
		                    cell = grid.getObject( col, row);
		                    if (cell != null && cell.getRowSpan() > 1) {
	                            cellWidth = 0;
	                            int spanLimit = col + cell.getColSpan();
	                            int m;
	                            for (m = col; m < spanLimit && m != widthCount; m++) {
	                                cellWidth += columnsWidth[m];
	                            }
		                        cellWidth += ((m - col - 1)*iCellSpacing);
		                        int spanHeight = 0;
		                        int spannedRows = 0;
	                            int rowLimit = row + cell.getRowSpan();
		                        for (int r = row; r < rowLimit && r != heightCount; r++) {
		                            spanHeight += rowsHeight[r];
		                            if (rowsHeight[r] > 0) {
		                                spannedRows++;
		                            }
		                        }
		                        // If every covered row is still empty, one row is counted so the
		                        // extra height below has somewhere to go.
		                        if (spannedRows == 0) {
		                            spannedRows = 1;
		                        } else if (spannedRows > 1) {
		                            spanHeight += ((spannedRows - 1)*iCellSpacing);
		                        }
		                        cgPool.reset();
		                        cgPool.setInMin( cg.isInMin());
		                        cgPool.setInMax( cg.isInMax());
		                        widthSpec = cell.getWidthWithNegativePercents();
		                        if (widthSpec > 0 && widthSpec < cellWidth && widthSpec >= cell.getMinimalWidth()) {
		                            cgPool.setContainerWidth( widthSpec);
		                        } else {
		                            cgPool.setContainerWidth( cellWidth);
		                        }
		                        cgPool.setFixedWidth( cg.isFixedWidth());
			                    cgPool.setContainerHeight( spanHeight);
		                        cgPool.layoutContainer = cell;
		                        cell.calcHeight( cgPool);
		                        if (cgPool.getStaticMaxY() < cgPool.getFloatMaxY()) {
		                            cellHeight = cgPool.getFloatMaxY();
		                        } else {
		                            cellHeight = cgPool.getStaticMaxY();
		                        }
		                        cellHeight = cellHeight - cgPool.getContainerY();
			                    heightSpec = cell.getHeightWithNegativePercents();
			                    if (heightSpec >= 0) {
				                    heightSpec = useScaleFactorOn( heightSpec);
				                    // Height types are applied to the first spannedRows
				                    // consecutive rows starting at this row, the same range the
				                    // extra height is spread over.
				                    int typeLimit = row + spannedRows;
	                                for (int k = row; k < typeLimit && k < rowsHeightType.length; k++) {
	            		                if (rowsHeightType[k] == 0) {
	            		                    rowsHeightType[k] = 1;
	            		                }
	                            	}
			                    } else if (heightSpec != -30000) {
				                    int typeLimit = row + spannedRows;
	                                for (int k = row; k < typeLimit && k < rowsHeightType.length; k++) {
	            			            rowsHeightType[k] = 2;
	                            	}
			                    }
		                        if (cellHeight < heightSpec) {
		                            cellHeight = heightSpec;
		                        }
		                        // A spanning cell taller than its rows grows them in proportion to
		                        // their heights. Rows 20 and 30 (spanHeight 52) and a 102 px cell
		                        // give extra 50, parts 19 and 28, and the 3 left over go to the
		                        // first row. Empty rows share evenly.
		                        if (cellHeight > spanHeight) {
		                        	int extra = cellHeight - spanHeight;
		                        	if (spannedRows == 1) {
		                                rowsHeight[row] += extra;
		                        	} else {
		                        		int rest = extra;
		                        		int rowEnd = row + spannedRows;
		                        		for (int r = row; r < rowEnd; r++) {
		                        			int part;
		                        			if (spanHeight == 0) {
		                        				part = extra/spannedRows;
		                        			} else {
		                        				part = rowsHeight[r]*extra/spanHeight;
		                        			}
		                        			rowsHeight[r] += part;
		                        			rest -= part;
		                        		}
		                                if (rest > 0) {
		                                    rowsHeight[row] += rest;
		                                }
		                        	}
		                        }
		                    }
		                }
		            }
		        }
		        
		        // A percent table height is taken of the container height, so 50% of 600 becomes
		        // 300.
		        if( height != -30000 && height < 0) {
		        	height = cg.getContainerHeight() * ( -height) / 100;
		        }
		        // An explicit table height can only add height. Extra goes to auto rows, else
		        // percent rows, else all rows, in proportion to their heights with leftovers to
		        // the first row of the group. Nothing happens if the table already meets the
		        // height or has no computed height.
		        if( height != -30000) {
		        	int tableMaxHeight = borderTop + borderBottom + paddingTop + paddingBottom + ( heightCount + 1) * iCellSpacing;
		        	for( int i = 0; i < heightCount; i++) {
		               	tableMaxHeight += rowsHeight[ i];
		            }
			        if (tableMaxHeight > 0 && height > tableMaxHeight) {
			        	int extra = height - tableMaxHeight;
			    		int defaultCount = 0;
			    		int defaultSum = 0;
			    		int percentCount = 0;
			    		int percentSum = 0;
			    		int totalSum = 0;
				        for (int i = 0; i < heightCount; i++) {
				        	if (rowsHeightType[i] == 0) {
	                            defaultCount++;
	                            defaultSum += rowsHeight[i];
	                        } else if (rowsHeightType[i] == 2) {
	                        	percentCount++;
	                        	percentSum += rowsHeight[i];
	                        }
	                        totalSum += rowsHeight[i];
	                    }
	                    if (defaultCount > 0) {
	                        if (defaultCount == 1) {
	                        	for (int k = 0; k < heightCount; k++) {
	                                if (rowsHeightType[k] == 0) {
	                                	rowsHeight[k] += extra;
	                                	break;
		                            }
                                }
                            } else {
                            	int rest = extra;
	                            for (int k = 0; k < heightCount; k++) {
	                                if (rowsHeightType[k] == 0) {
	                                	int part;
	                                    if (defaultSum == 0) {
	                                    	part = extra/defaultCount;
	                                    } else {
	                                        part = rowsHeight[k]*extra/defaultSum;
	                                    }
	                                    rowsHeight[k] += part;
	                        		    rest -= part;
	                                }
	                            }
	                            if (rest > 0) {
	                                for (int k = 0; k < heightCount; k++) {
	                                    if (rowsHeightType[k] == 0) {
	                                        rowsHeight[k] += rest;
	                                        break;
                                        }
                                    }
                                }
                            }
                        } else if (percentCount > 0) {
	                        if (percentCount == 1) {
	                            for (int k = 0; k < heightCount; k++) {
	                                if (rowsHeightType[k] == 2) {
	                                	rowsHeight[k] += extra;
	                                	break;
		                            }
	                            }
	                        } else {
	                        	int rest = extra;
	                            for (int k = 0; k < heightCount; k++) {
	                                if (rowsHeightType[k] == 2) {
	                                	int part;
	                                    if (percentSum == 0) {
	                                    	part = extra/percentCount;
	                                    } else {
	                                        part = rowsHeight[k]*extra/percentSum;
	                                    }
	                                    rowsHeight[k] += part;
	                    		    	rest -= part;
	                                }
	                            }
	                            if (rest > 0) {
	                                for (int k = 0; k < heightCount; k++) {
	                                    if (rowsHeightType[k] == 2) {
	                                        rowsHeight[k] += rest;
	                                        break;
                                        }
                                    }
                                }
                            }
	                    } else if (heightCount == 1) {
	                        rowsHeight[0] += extra;
                        } else {
                        	int rest = extra;
                            for (int k = 0; k < heightCount; k++) {
                                int part;
                            	if (totalSum == 0) {
                            		part = extra/heightCount;
	                            } else {
	                            	part = rowsHeight[k]*extra/totalSum;
	                            }
                                rowsHeight[k] += part;
	                		    rest -= part;
                            }
                            if (rest > 0) {
	                            rowsHeight[0] += rest;
                            }
                        }
                    }
		        }
		        
		        // For position type 0 the container moves to a new row before the table's origin
		        // is taken from cg.
		        switch( getPositionType()) {
	            case 0:
	            	cg.goToNextRow( 0, this);
	            	break;
	            default:
	            	break;
	            }
		        
		        // Cells are placed from the content corner: current position plus margin, border,
		        // padding and one spacing. cellX restarts for every row, and cellY advances once
		        // per row.
		        int cellX = 0;
		        int cellY = cg.getCurrentY() + marginTop + borderTop + paddingTop + iCellSpacing;
		        int countOfAdditionalColumns = 0;
		        int containerWidth = 0;
		        for (int row = 0; row < heightCount; row++) {
		            cellX = cg.getCurrentX() + marginLeft + borderLeft + paddingLeft + iCellSpacing;
		            countOfAdditionalColumns = 0;
		            for (int col = 0; col < widthCount; col++) {
		                cell = grid.getObject(col, row);
		                // An empty slot or a span marker advances cellX by its column plus
		                // spacing, unless a spanning cell earlier in this row has already covered
		                // it. In that case one pending covered column is consumed instead.
		                if (cell == null || cell.getColSpan() == 0) {
		                    if (countOfAdditionalColumns == 0) {
		                        cellX += (columnsWidth[col] + iCellSpacing);
		                    } else if (countOfAdditionalColumns > 0) {
		                        countOfAdditionalColumns--;
		                    }
		                } else {
			                // A spanning cell's width is its covered columns with a spacing before
			                // each nonzero extra column. Widths 50, 0 and 70 with spacing 2 give
			                // 50 + 0 + 70 + 2 = 122.
			                containerWidth = columnsWidth[col];
			                if (cell.getColSpan() > 1) {
				                int colSpan = cell.getColSpan();
			                    countOfAdditionalColumns += (colSpan - 1);
				                int spanLimit = col + colSpan;
			                    for (int n = col + 1; n < spanLimit && n != widthCount; n++) {
				                    containerWidth += columnsWidth[n];
				                    if (columnsWidth[n] != 0) {
				                        containerWidth += iCellSpacing;
				                    }
			                    }
			                }
			                // A rowspan cell's height adds the covered rows with a spacing before
			                // each nonzero extra row, matching how cellY skips empty rows.
			                cellHeight = rowsHeight[row];
			                if (cell.getRowSpan() > 1) {
			                    int rowLimit = row + cell.getRowSpan();
			                    for (int n = row + 1; n < rowLimit && n != heightCount; n++) {
				                    cellHeight += rowsHeight[n];
			                    	if (rowsHeight[n] != 0) {
			                    		cellHeight += iCellSpacing;
			                    	}
			                    }
			                }
			                cgPool.reset();
			                cgPool.setInMin( cg.isInMin());
			                cgPool.setInMax( cg.isInMax());
			                widthSpec = cell.getWidthWithNegativePercents();
			                if (widthSpec > 0 && widthSpec < containerWidth && widthSpec >= cell.getMinimalWidth()) {
			                    cgPool.setContainerWidth( widthSpec);
			                } else {
			                    cgPool.setContainerWidth( containerWidth);
			                }
			                cgPool.setFixedWidth( cg.isFixedWidth());
			                cgPool.setContainerHeight( cellHeight);
			                cgPool.layoutContainer = cell;
				            cgPool.setContainerX(cellX);
				            cgPool.setContainerY(cellY);
				            cgPool.setCurrentX(cellX);
				            cgPool.setCurrentY(cellY);
			                // The cell is laid out at its slot and then given the full slot size,
			                // so backgrounds and borders fill the whole slot whatever its content
			                // needs.
			                cell.layoutElement( cgPool);
			                cell.setElementSize( containerWidth, cellHeight);
					        cellX += (containerWidth + iCellSpacing);
		                }
		            }
		            // Rows of zero height add no spacing, the same rule used when adding up
		            // spanned rows.
		            if (rowsHeight[row] > 0) {
				        cellY += (rowsHeight[row] + iCellSpacing);
		            }
		        }
                    
		        PoolManager.recycleXArray( grid);
		        PoolManager.recycleCG( cgPool);

		        // Table size is borders, paddings and one leading spacing, plus each nonzero
		        // column and its trailing spacing. Borders 1, paddings 1, spacing 2 and columns
		        // 100 and 50 give 6 + 102 + 52 = 160. These locals shadow the cached fields.
		        minWidth = borderLeft + paddingLeft + iCellSpacing + paddingRight + borderRight;
		        for( int i = 0; i < widthCount; i++) {
		            minWidth += columnsWidth[ i];
		            if( columnsWidth[ i] != 0) {
		                minWidth += iCellSpacing;
		            }
		        }
		        minHeight = borderTop + paddingTop + iCellSpacing + paddingBottom + borderBottom;
		        for( int i = 0; i < heightCount; i++) {
		            minHeight += rowsHeight[ i];
		            if( rowsHeight[ i] != 0) {
		                minHeight += iCellSpacing;
		            }
		        }
	        } else {
	        	// Cached max-pass result used as the table size without recomputing anything.
	        	minWidth = maxWidth;
	        	minHeight = maxHeight;
	        }
	        // The table's box starts at the container's current position offset by its margins,
	        // before any float or caption move.
	        setElementBounds( cg.getCurrentX() + marginLeft, cg.getCurrentY() + marginTop, minWidth, minHeight);
	        // Stores the size in the cache for the current pass. A normal pass instead lets each
	        // section work out its own bounds from the cells just laid out.
	        if( cg.isInMin()) {
	        	this.minWidth = minWidth;
	        	this.minHeight = minHeight;
	        } else if( ! cg.isInMax()) {
	    		for( Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
	                if( child instanceof HTMLTableSectionElementImpl) {
	    	            ((HTMLTableSectionElementImpl)child).calcSelfBounds();
	                }
	    		}
	        } else {
	        	this.maxWidth = minWidth;
	        	this.maxHeight = minHeight;
	        }
	        
			// The caption is given the table's width and laid out in the same container, with the
			// row links cleared so it starts its own row. The table and its sections are then
			// pushed down by the caption's height, putting the caption above.
			HTMLTableCaptionElementImpl caption = getCaption();
			if (caption != null) {
				caption.setCSSPropertyValue( 7447158, "" + minWidth, false);
				cg.rowFirstNode = null;
				cg.currentNode = null;
	            caption.layoutElement( cg);
				cg.rowFirstNode = this;
				cg.currentNode = this;
				moveElementAndSections( 0, caption.getElementHeight());
			}
			
	        // Offsets used for position types 1 and 2, resolved against the container's width and
	        // height, with positive pixel values scaled.
	        int docWidth = ParserTools.toPointParam( getCSSPropertyValue( 20091499), cg.getContainerWidth(), this);
	        if (docWidth > 0) {
	        	docWidth = useScaleFactorOn( docWidth);
	        }
	        int docHeight = ParserTools.toPointParam( getCSSPropertyValue( 16207347), cg.getContainerHeight(), this);
	        if (docHeight > 0) {
	        	docHeight = useScaleFactorOn( docHeight);
	        }
	        HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
	        HTMLBodyElementImpl doc_body = (HTMLBodyElementImpl)doc.getBody();
	        int containerX = 0;
			// Placement depends on position type and, for type 0, on float type. Each branch moves
			// the table and updates the container's extents and row links so later siblings flow
			// around or after it.
			switch( getPositionType()) {
	        case 0:
	        	switch( getFloatType()) {
	            case 0:
	    	    	cg.rowFirstNode = this;
	    	    	cg.rowLastNode = this;
	            	// Float type 0 is in normal flow: the table takes the whole row, static
	            	// extents grow to include it and its far margins, and the next sibling starts
	            	// a new row.
	            	cg.goRight( getElementWidth());
    	        	cg.updateRowHeight( this, 0);
     	        	cg.updateStaticMaxX( getElementLeft() + getElementWidth() - 1 + marginRight);
     	        	cg.updateStaticMaxY( getElementTop() + getElementHeight() - 1 + marginBottom);
	            	cg.goToNextRow( 0, this);
	            	cg.rowFirstNode = this.getNextSibling();
	            	cg.rowLastNode = this.getNextSibling();
	            	break;
	            case 1:
	            	cg.goToNextRow( 0, this);
	            	// Float type 1: moves down past the tallest blocking ident band one step at a
	            	// time, using the shorter band when both sides have one. It stops when the
	            	// table fits or no idents remain, then the table becomes a new left ident.
	            	while (cg.outOfRowWith( marginLeft + getElementWidth() + marginRight)
	            		&& (cg.getLeftIdentOffset() > 0
	            		|| cg.getRightIdentOffset() > 0)) {
	            		int step = 0;
	            		int leftIdentHeight = cg.getLeftIdentHeight();
	            		int rightIdentHeight = cg.getRightIdentHeight();
	            		if (leftIdentHeight > 0
	            			&& rightIdentHeight > 0) {
	            			step = BrowserUtils.min(leftIdentHeight, rightIdentHeight);
	            		} else if (leftIdentHeight > 0) {
	            			step = leftIdentHeight;
	            		} else if (rightIdentHeight > 0) {
	            			step = rightIdentHeight;
	            		}
	            		cg.goToNextRow( step, this);
	            	}
	            	cg.goRight( marginLeft + getElementWidth() + marginRight);
	            	cg.setLeftIdent( marginLeft + getElementWidth() + marginRight, marginTop + getElementHeight() + marginBottom, 0);
	        	    cg.updateFloatMaxX( getElementLeft() + getElementWidth() - 1 + marginRight);
	    	    	cg.updateFloatMaxY( getElementTop() + getElementHeight() - 1 + marginBottom);
		            break;
	            case 2:
	    	    	cg.rowFirstNode = this;
	    	    	cg.rowLastNode = this;
		            // Float type 2: outside a min or max pass, a table too wide for the row tells
		            // the document how many pixels it lacks and returns, skipping the
		            // caption-below adjustment.
		            if( ! cg.isInMinMax() && cg.outOfRowWith( marginLeft + getElementWidth() + marginRight) && doc != null) {
	                	doc.setNeedMorePixels( marginLeft + getElementWidth() + marginRight - cg.getContainerWidthWithoutIdents());
		                return;
		            }
	            	// Right-aligned table: moved right by the leftover row width, clamped at 0.
	            	// The caption moves with it, and the table then becomes a right ident.
	            	containerX = cg.getContainerWidthWithoutIdents() - getElementWidth() - marginLeft - marginRight;
	                if (containerX < 0) {
	                    containerX = 0;
	                }
	            	if (caption != null) {
	            		caption.moveElement( containerX, 0);
	            	}
	            	moveElementAndSections( containerX, 0);
					cg.setRightIdent( marginLeft + getElementWidth() + marginRight, marginTop + getElementHeight() + marginBottom, 0);
 	        		if( cg.isInMinMax()) {
 	        			cg.updateFloatMaxX( cg.getFloatMaxX() + marginLeft + getElementWidth() - 1 + marginRight);
 	        		} else {
 	        			cg.updateFloatMaxX( getElementLeft() + marginLeft + getElementWidth() - 1 + marginRight);
 	        		}
	        	    cg.updateFloatMaxY( getElementTop() + getElementHeight());
		            break;
	            case 3:
	    	    	cg.rowFirstNode = this;
	    	    	cg.rowLastNode = this;
	            	// Float type 3 centres the table: (800 - 400)/2 = 200 px for a 400 px table
	            	// with no margins in an 800 px row, clamped at 0 when it does not fit.
	            	containerX = (cg.getContainerWidthWithoutIdents() - marginLeft - getElementWidth() - marginRight)/2;
	                if (containerX < 0) {
	                    containerX = 0;
	                }
	            	if (caption != null) {
	            		caption.moveElement( containerX, 0);
	            	}
	            	moveElementAndSections( containerX, 0);
	            	cg.updateRowHeight( this, 0);
	            	cg.updateStaticMaxX( getElementLeft() + marginLeft + getElementWidth() - 1 + marginRight);
	            	cg.updateStaticMaxY( getElementTop() + marginTop + getElementHeight() - 1 + marginBottom);
	            	cg.goToNextRow( 0, null);
	            	cg.rowFirstNode = this.getNextSibling();
	            	cg.rowLastNode = this.getNextSibling();
	            	break;
	            default:
	            	break;
	            }
	            break;
	        case 1:
	        	// Position type 1 leaves the flow untouched. The table moves by the offsets and
	        	// only the body's absolute and relative extents grow.
	        	moveElementAndSections( docWidth, docHeight);
	        	doc_body.updateAbsoluteRelativeMaxX( getElementLeft() + marginLeft + getElementWidth() - 1);
	        	doc_body.updateAbsoluteRelativeMaxY( getElementTop() + marginTop + getElementHeight() - 1);
	            break;
	        case 2:
	        	// Position type 2 is first placed and counted in normal flow, then shifted by the
	        	// offsets, so the flow extents reflect the unshifted box while the body's absolute
	        	// and relative extents reflect the shifted one.
	        	cg.goToNextRow( 0, this);
    	    	cg.rowFirstNode = this;
    	    	cg.rowLastNode = this;
	        	cg.updateStaticMaxX( getElementLeft() + marginLeft + getElementWidth() - 1);
	        	cg.updateStaticMaxY( getElementTop() + marginTop + getElementHeight() - 1);
	            moveElementAndSections( docWidth, docHeight);
	            cg.goRight( marginLeft + getElementWidth() + marginRight);
	        	cg.updateRowHeight( this, 0);
            	cg.goToNextRow( 0, this);
            	cg.rowFirstNode = this.getNextSibling();
            	cg.rowLastNode = this.getNextSibling();
	        	doc_body.updateAbsoluteRelativeMaxX( getElementLeft() + marginLeft + getElementWidth() - 1);
	        	doc_body.updateAbsoluteRelativeMaxY( getElementTop() + marginTop + getElementHeight() - 1);
	            break;
	        default:
	        	break;
	        }
			// A caption with align type 1 goes below: the table moves back up by the caption
			// height and the caption moves down by the table height.
			if (caption != null
				&& caption.getAlignType() == 1) {
				moveElementAndSections( 0, - caption.getElementHeight());
				caption.moveElement( 0, getElementHeight());
			}
        } catch (Exception e) {
        	// Any exception during layout goes to handleLayoutException with the parent, container
        	// and document.
        	handleLayoutException( e, getParentElement(), cg, (HTMLDocumentImpl)getOwnerDocument());
        }
    }
    
    /**
     * Adds value to values over [startIndex, endIndex). One column takes it all. Otherwise auto
     * columns take it first, proportional to their values over defaultSum, then percent columns
     * over percentSum, then all columns over weights/weightsSum. Rounding leftovers go to the
     * first column of the chosen group.
     */
    private void expandColumns( int[] values, int[] types, int startIndex, int endIndex, int defaultCount, int defaultSum, int percentCount, int percentSum, int totalSum, int value, int[] weights, int weightsSum) {
        int span = endIndex - startIndex;
        if (span == 1) {
            values[startIndex] += value;
            return;
        }
        int rest = value;
        if (defaultCount > 0) {
            if (defaultCount == 1) {
                for (int k = startIndex; k < endIndex; k++) {
                    if (types[k] == 0) {
                        values[k] += rest;
                        return;
                    }
                }
                return;
            }
            for (int k = startIndex; k < endIndex; k++) {
                if (types[k] == 0) {
                    int part;
                    // When either sum is zero, each auto column gets value/span, where span counts
                    // all covered columns. Value 30 over 3 columns with two auto columns gives 10
                    // each, and the remaining 10 goes to the first auto column.
                    if (totalSum != 0 && defaultSum != 0) {
                        part = values[k]*value/defaultSum;
                    } else {
                        part = value/span;
                    }
                    values[k] += part;
                    rest -= part;
                }
            }
            if (rest > 0) {
                for (int k = startIndex; k < endIndex; k++) {
                    if (types[k] == 0) {
                        values[k] += rest;
                        return;
                    }
                }
            }
            return;
        }
        if (percentCount > 0) {
            if (percentCount == 1) {
                for (int k = startIndex; k < endIndex; k++) {
                    if (types[k] == 2) {
                        values[k] += rest;
                        return;
                    }
                }
                return;
            }
            for (int k = startIndex; k < endIndex; k++) {
                if (types[k] == 2) {
                    int part;
                    if (totalSum != 0 && percentSum != 0) {
                        part = values[k]*value/percentSum;
                    } else {
                        part = value/span;
                    }
                    values[k] += part;
                    rest -= part;
                }
            }
            if (rest > 0) {
                for (int k = startIndex; k < endIndex; k++) {
                    if (types[k] == 2) {
                        values[k] += rest;
                        return;
                    }
                }
            }
            return;
        }
        // With no auto or percent columns, all columns share by weights, which may differ from
        // values. The min-width call passes preferred widths as weights, so minimums grow in the
        // shape of preferred widths.
        for (int k = startIndex; k < endIndex; k++) {
            int part;
            if (totalSum == 0) {
                part = value/span;
            } else {
                part = weights[k]*value/weightsSum;
            }
            values[k] += part;
            rest -= part;
        }
        if (rest > 0) {
            values[startIndex] += rest;
        }
    }

    /**
     * Paints the caption, then the table background and border if visible, then only the cells
     * whose row and cell boxes meet the clip, in section, row and cell order.
     */
    public void		paintElement( Graphics g, Rectangle clip)
    {
    	if( ! isInited()) {
            return;
        }
        if (!getDisplayType()) {
        	return;
        }
		HTMLRenderingElementImpl caption = getCaption();
		if (caption != null) {
			caption.paintElement( g, clip);
		}
    	if( getVisibilityType()) {
            String bgcolor = getCSSPropertyValue( 18258370);
            // An empty background value or an unparseable color skips the fill.
            if (bgcolor.length() != 0) {
            	Color color = BrowserUtils.getColor( bgcolor);
            	if (color != null) {
            		g.setColor( color);
                    g.fillRect( getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
            	}
            }
            Rectangle rectsec = null;
            // The tiled background image is drawn with the clip narrowed to where the table meets
            // the requested clip. The previous clip is restored and all pooled rectangles are
            // returned.
            if (backgroundImage != null) {
                rectsec = PoolManager.getRectangle();
            	if (BrowserUtils.createIntersection( getElementLeft(), getElementTop(), getElementWidth(), getElementHeight(), clip, rectsec)) {
            	    Rectangle aClipBounds = PoolManager.getRectangle();
            		g.getClipBounds( aClipBounds);
                    g.setClip( rectsec.x, rectsec.y, rectsec.width, rectsec.height);
            	    Rectangle backg = PoolManager.getRectangle();
            	    getElementBounds(backg);
	                BrowserUtils.drawTiledImage( g, backgroundImage, rectsec, backg, "", getScaleFactor());
	                PoolManager.recycleRectangle( backg);
                    g.setClip( aClipBounds.x, aClipBounds.y, aClipBounds.width, aClipBounds.height);
                    PoolManager.recycleRectangle( aClipBounds);
            	}
            	PoolManager.recycleRectangle( rectsec);
            }
        	drawElementBorder( g, getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
        }
        
        if (HTMLRenderingElementImpl.BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE) {
            g.setColor(HTMLRenderingElementImpl.BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR);
            g.drawRect(getElementLeft(), getElementTop(), getElementWidth(), getElementHeight());
        }

		Node child = getFirstChild();
		Node child1 = null;
		HTMLTableCellElementImpl cell = null;
		while( child != null) {
    	    if( child instanceof HTMLTableSectionElementImpl) {
    	    	child1 = child.getFirstChild();
				while( child1 != null) {
					if (child1 instanceof HTMLTableRowElementImpl) {
						if (((HTMLTableRowElementImpl)child1).isElementIntersecting(clip)) {
							cell = (HTMLTableCellElementImpl)child1.getFirstChild();
							while (cell != null) {
								if (cell.isElementIntersecting(clip)) {
		    	            		((HTMLRenderingElementImpl)cell).paintElement( g, clip);
								}
								cell = (HTMLTableCellElementImpl)cell.getNextSibling();
							}
						}
					}
					child1 = child1.getNextSibling();
				}
    	    }
    	    child = child.getNextSibling();
		}
    }
    /**
     * Shifts the table and every rendering child, caption included, by the same offset; a zero
     * offset does nothing.
     */
    public void    moveElement( int dx, int dy)
    {
        if (dx == 0
            && dy == 0) {
            return;
        }
        setElementBounds( getElementLeft() + dx, getElementTop() + dy, getElementWidth(), getElementHeight());
        Node child = getFirstChild();
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                ((HTMLRenderingElement)child).moveElement( dx, dy);
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Only position types 0 and 2 move with their container; other types keep their place, and so
     * do their children.
     */
    public void moveElementStaticOrRelative(int dx, int dy) {
        if (dx == 0
            && dy == 0) {
            return;
        }
        switch( getPositionType()) {
        case 0:
        case 2:
	        setElementBounds( getElementLeft() + dx, getElementTop() + dy, getElementWidth(), getElementHeight());
	        Node child = getFirstChild();
	        while (child != null) {
	            if (child instanceof HTMLRenderingElement) {
	                ((HTMLRenderingElement)child).moveElementStaticOrRelative( dx, dy);
	            }
	            child = child.getNextSibling();
	        }
	        break;
        default:
        	break;
        }
    }
    /**
     * Shifts the table and its sections but not the caption, which layout and float placement move
     * separately.
     */
    private void	moveElementAndSections( int dx, int dy)
    {
        if (dx == 0
            && dy == 0) {
            return;
        }
        setElementBounds( getElementLeft() + dx, getElementTop() + dy, getElementWidth(), getElementHeight());
        Node child = getFirstChild();
        while (child != null) {
    	    if( child instanceof HTMLTableSectionElementImpl) {
                ((HTMLRenderingElement)child).moveElement( dx, dy);
    	    }
    	    child = child.getNextSibling();
        }
    }

    // HTMLTableElement
    public HTMLTableCaptionElementImpl  getCaption()
    {
    	Node child = getFirstChild();
    	while( child != null) {
    	    if (child instanceof HTMLTableCaptionElementImpl) {
				return (HTMLTableCaptionElementImpl)child;
    	    }
    	    child = child.getNextSibling();
    	}
        return null;
    }
    /**
     * Same result as getCaption.
     */
    public HTMLTableCaptionElementImpl	caption()
    {
    	return getCaption(); 
    }
	/**
	 * Removes the current caption, inserts the new one as first child and asks the renderer for a
	 * full update.
	 */
	public void setCaption( HTMLTableCaptionElementImpl caption)
    {
		HTMLTableCaptionElementImpl cap = getCaption();
        if( cap != null) {
            removeChild( cap);
        }
        insertBefore( caption, getFirstChild());
        ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
    }
    /**
     * Same result as getTHead.
     */
    public HTMLTableSectionElementImpl	gettHead()
    {
    	return getTHead();
    }
    /**
     * Returns the first section of type 0, the type createTHead and deleteTHead look for.
     */
    public HTMLTableSectionElementImpl  getTHead()
    {
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl) {
    			if( ((HTMLTableSectionElementImpl)child).getSectionType() == 0) {
    				return (HTMLTableSectionElementImpl)child;
    			}
    		}
    		child = child.getNextSibling();
    	}
        return null;
    }
    public void settHead( HTMLTableSectionElementImpl thead) {
    	setTHead( thead);
    }
    /**
     * Replaces existing type-0 sections with the given one and requests an update. A null
     * argument, or a table with no type-0 section, leaves the table unchanged.
     */
    public void		setTHead( HTMLTableSectionElementImpl thead)
    {
    	if( thead != null) {
	    	Node child = getFirstChild();
	    	while( child != null) {
	    		if( child instanceof HTMLTableSectionElementImpl) {
	    			if( ((HTMLTableSectionElementImpl)child).getSectionType() == 0) {
	    				replaceChild( thead, child);
	    				((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
	    			}
	    		}
	    		child = child.getNextSibling();
	    	}
    	}
    }
    public HTMLTableSectionElementImpl	gettFoot()
    {
    	return getTFoot();
    }
    public HTMLTableSectionElementImpl  getTFoot()
    {
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl) {
    			if( ((HTMLTableSectionElementImpl)child).getSectionType() == 2) {
    				return (HTMLTableSectionElementImpl)child;
    			}
    		}
    		child = child.getNextSibling();
    	}
        return null;
    }
    public void settFoot( HTMLTableSectionElementImpl tfoot) {
    	setTFoot( tfoot);
    }
    /**
     * Replaces only the first type-2 section found, then returns; if there is none nothing is
     * inserted.
     */
    public void		setTFoot( HTMLTableSectionElementImpl tfoot)
    {
    	if( tfoot != null) {
	    	Node child = getFirstChild();
	    	while( child != null) {
	    		if( child instanceof HTMLTableSectionElementImpl) {
	    			if( ((HTMLTableSectionElementImpl)child).getSectionType() == 2) {
	    				replaceChild( tfoot, child);
	    				((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
	    				return;
	    			}
	    		}
	    		child = child.getNextSibling();
	    	}
    	}
    }
    /**
     * Builds a new collection on each call, holding the rows of every section in document order.
     * Rows directly under the table are not included.
     */
    public HTMLCollectionImpl getRows()
    {
    	HTMLCollectionImpl rows = new HTMLCollectionImpl();
		Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl) {
	    		for( Node child1 = child.getFirstChild(); child1 != null; child1 = child1.getNextSibling()) {
	    			if( child1 instanceof HTMLTableRowElementImpl) {
	    				rows.addNode( child1);
	    			}
	    		}
    		}
    		child = child.getNextSibling();
    	}
    	return rows;
    }
    public HTMLCollectionImpl	getTBodies()
    {
    	return (HTMLCollectionImpl)gettBodies();
    }
    /**
     * Builds a new collection of the type-1 sections, in document order.
     */
    public Object		gettBodies()
    {
    	HTMLCollectionImpl bodies = new HTMLCollectionImpl();
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl) {
    			if( ((HTMLTableSectionElementImpl)child).getSectionType() == 1) {
    				bodies.addNode( child);
    			}
    		}
    		child = child.getNextSibling();
    	}
    	return bodies;
    }
    public String	getAlign()
    {
    	return getAttributeByID(13905088);
    }
    /**
     * Updates both the attribute and the matching CSS value, and clears the CSS-resolved flag so
     * the next layout rereads it before the element is redrawn.
     */
    public void		setAlign( String align)
    {
    	setAttributeByID( 13905088, align);
    	setCSSPropertyValue( 20392965, align, false);
    	resetUpdateFromCSS();
    	getWindow().getRender().needUpdate( this);
    }
    public String	getBgColor()
    {
    	return getAttributeByID( 18291137);
    }
    /**
     * Changes only the attribute; its CSS effect comes through getCSSPropertiesFromAttributes.
     */
    public void		setBgColor( String cl)
    {
    	setAttributeByID( 18291137, cl);
   	}
    public String	getBorder()
    {
    	return getAttributeByID( 17938561);
    }
    public void		setBorder( String border)
    {
    	setAttributeByID( 17938561, border);
    }
    public String	getCellPadding()
    {
    	return getAttributeByID( 6302980);
    }
    /**
     * Parsed spacing and padding used by layout, as opposed to the raw attribute strings returned
     * by the getters.
     */
    public int		getICellPadding() {
    	return iCellPadding;
    }
    /**
     * Stores the string and parses it the same way init does. A negative result, such as a
     * percentage or an unparseable value, falls back to 1; setCellSpacing falls back to 2.
     */
    public void		setCellPadding( String cellPadding)
    {
    	setAttributeByID( 6302980, cellPadding);
    	iCellPadding = ParserTools.toPointParam( cellPadding, -100, this);
        if (iCellPadding < 0) {
        	iCellPadding = 1;
        }
    }
    public String	getCellSpacing()
    {
    	return getAttributeByID( 6794500);
    }
    public int		getICellSpacing() {
    	return iCellSpacing;
    }
    public void		setCellSpacing( String cellSpacing)
    {
    	setAttributeByID( 6794500, cellSpacing);
    	iCellSpacing = ParserTools.toPointParam( cellSpacing, -100, this);
        if (iCellSpacing < 0) {
        	iCellSpacing = 2;
        }
    }
    public String	getFrame()
    {
    	return getAttributeByID( 4212101);
    }
    public void		setFrame( String frame)
    {
    	setAttributeByID( 4212101, frame);
    }
    public String	getRules()
    {
    	return getAttributeByID( 19255441);
    }
    public void		setRules( String rules)
    {
    	setAttributeByID( 19255441, rules);
   	}
	public String	getSummary()
	{
		return getAttributeByID( 25580082);
	}
    public void		setSummary( String summary)
	{
		setAttributeByID( 25580082, summary);
	}
    public String	getWidth()
    {
    	return getAttributeByID( 7447158);
    }
    public void		setWidth( String width)
    {
    	setAttributeByID( 7447158, width);
	}
    
    /**
     * Returns the existing type-0 section, the last one if there are several. Otherwise it creates
     * one, marks it as created here, inserts it as first child and requests an update.
     */
    public HTMLElementImpl createTHead()
	{
    	HTMLElementImpl thead = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl
    				&& ((HTMLTableSectionElementImpl)child).getSectionType() == 0) {
    			thead = (HTMLElementImpl)child;
    		}
	    	child = child.getNextSibling();
	    }
    	if( thead != null) {
    		return thead;
    	}
    	HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		thead = (HTMLElementImpl)doc.createElementByTagID(5345523);
		((HTMLRenderingElementImpl)thead).setCreatedByUs(true);
		insertBefore( thead, getFirstChild());
		doc.getFrameInfo().getRender().needUpdate();
		return thead;
	}
	/**
	 * Removes the last type-0 section, if any, and requests an update.
	 */
	public void deleteTHead()
	{
		HTMLElementImpl thead = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl
    				&& ((HTMLTableSectionElementImpl)child).getSectionType() == 0) {
    			thead = (HTMLElementImpl)child;
    		}
	    	child = child.getNextSibling();
	    }
    	if( thead != null) {
    		removeChild( thead);
    		((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
    	}
	}
	/**
	 * Like createTHead, but a new foot section is appended after all other children.
	 */
	public HTMLElementImpl	createTFoot()
	{
    	HTMLElementImpl tfoot = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl
    				&& ((HTMLTableSectionElementImpl)child).getSectionType() == 2) {
    			tfoot = (HTMLElementImpl)child;
    		}
	    	child = child.getNextSibling();
	    }
    	if( tfoot != null) {
    		return tfoot;
    	}
    	HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		tfoot = (HTMLElementImpl)doc.createElementByTagID(5879987);
		((HTMLRenderingElementImpl)tfoot).setCreatedByUs(true);
		appendChild( tfoot);
		doc.getFrameInfo().getRender().needUpdate();
		return tfoot;
	}
	public void deleteTFoot()
	{
		HTMLElementImpl tfoot = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl
    				&& ((HTMLTableSectionElementImpl)child).getSectionType() == 2) {
    			tfoot = (HTMLElementImpl)child;
    		}
	    	child = child.getNextSibling();
	    }
    	if( tfoot != null) {
    		removeChild( tfoot);
    		((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
    	}
	}
	/**
	 * Returns the first caption if present; otherwise a new caption becomes the first child.
	 */
	public HTMLElementImpl	createCaption()
	{
		HTMLElementImpl caption = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableCaptionElementImpl) {
    			return (HTMLElementImpl)child;
    		}
	    	child = child.getNextSibling();
	    }
    	HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
		caption = (HTMLElementImpl)doc.createElementByTagID(7781378);
		((HTMLRenderingElementImpl)caption).setCreatedByUs(true);
		insertBefore( caption, getFirstChild());
		doc.getFrameInfo().getRender().needUpdate();
		return caption;
	}
	public void deleteCaption()
	{
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableCaptionElementImpl) {
        		removeChild( child);
        		((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
    			return;
    		}
	    	child = child.getNextSibling();
	    }
	}
	/**
	 * index counts rows across all sections in document order, and the matching section inserts at
	 * its own local position. Asking for index 3 with sections of 2 and 4 rows inserts at row 1 of
	 * the second section.
	 */
	public HTMLElementImpl insertRow(int index) throws DOMException
	{
		int rowIndex = 0;
		int sectionRow = 0;
		int sectionNumber = 0;
    	Node child = getFirstChild();
		while (child != null) {
			if (child instanceof HTMLTableSectionElementImpl) {
				sectionRow = 0;
				Node child1 = child.getFirstChild();
				while (child1 != null) {
					if (child1 instanceof HTMLTableRowElementImpl) {
						if (index == rowIndex) {
							return ((HTMLTableSectionElementImpl)child).insertRow( sectionRow);
						}
						rowIndex++;
						sectionRow++;
					}
					child1 = child1.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		// index equal to the total row count appends a new row to the table's last child, whatever
		// its type.
		if (index == rowIndex) {
	    	child = getFirstChild();
	    	Node child1 = null;
	    	if (child != null) {
		    	while (child.getNextSibling() != null) {
			    	child = child.getNextSibling();
		    	}
    	        HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
				child1 = doc.createElementByTagID( 2683443);
		        ((HTMLRenderingElementImpl)child1).setCreatedByUs(true);
		        child.appendChild(child1);
		        doc.getFrameInfo().getRender().needUpdate();
				return (HTMLElementImpl)child1;
	    	}
		}
		// Reached only when the table has no children at all: the new row goes through this
		// class's appendChild, which wraps it in a new body section.
		if (index == rowIndex
			&& rowIndex == 0) {
	        HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
			child = doc.createElementByTagID( 2683443);
	        appendChild( child);
	        doc.getFrameInfo().getRender().needUpdate();
	        return (HTMLElementImpl)child;
		}
		// Negative indexes and indexes beyond the row count raise NOT_FOUND_ERR.
		throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified index not found : " + index);
	}
	/**
	 * Finds the section holding the global row index, deletes its local row and requests an
	 * update; otherwise it raises NOT_FOUND_ERR.
	 */
	public void deleteRow(int index) throws DOMException
	{
		int rowIndex = 0;
		int sectionRow = 0;
		int sectionNumber = 0;
    	Node child = getFirstChild();
		while (child != null) {
			if (child instanceof HTMLTableSectionElementImpl) {
				sectionRow = 0;
				Node child1 = child.getFirstChild();
				while (child1 != null) {
					if (child1 instanceof HTMLTableRowElementImpl) {
						if (index == rowIndex) {
							((HTMLTableSectionElementImpl)child).deleteRow( sectionRow);
							((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().needUpdate();
					        return;
						}
						rowIndex++;
						sectionRow++;
					}
					child1 = child1.getNextSibling();
				}
			}
			child = child.getNextSibling();
		}
		throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified index not found : " + index);
	}
	public Node appendChild(Node child) throws DOMException
    {
        // A form is initialized and made the parser's current container but not attached to the
        // table, so null is returned.
        if (child instanceof HTMLFormElementImpl) {
        	((HTMLFormElementImpl)child).init();
            ((HTMLParser)((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getParser()).setLastContainer(this);
            return null;
        } else  if (!(child instanceof HTMLTableRowElementImpl)
                && !(child instanceof HTMLTableCellElementImpl)) {
            return super.appendChild(child);
        }
        // Rows and cells go into the last type-1 section. If none exists, one is created, appended
        // and made the parser's current container, so later content goes into it.
        Node tbody = null;
    	Node child1 = getFirstChild();
       	while( child1 != null) {
       		if( child1 instanceof HTMLTableSectionElementImpl) {
       			if( ((HTMLTableSectionElementImpl)child1).getSectionType() == 1) {
       				tbody = child1;
       			}
       		}
       		child1 = child1.getNextSibling();
    	}
		if( tbody == null) {
	        WindowImpl frameInfo = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
	        HTMLDocumentImpl doc = (HTMLDocumentImpl)frameInfo.getDocument();
			tbody = doc.createElementByTagID( 6043699);
		    ((HTMLRenderingElementImpl)tbody).setCreatedByUs(true);
			super.appendChild( tbody);
            HTMLParser parser = (HTMLParser)frameInfo.getParser();
            if (parser != null) {
    		    parser.setLastContainer( (ElementImpl)tbody);
            }
		    return tbody.appendChild( child);
        }
	    return tbody.appendChild( child);
    }
    
    /**
     * Normalizes the children. Sections repair themselves, captions stay, and every other child is
     * moved out before the table in its parent. Sections are then reordered so heads come before
     * bodies and bodies before foots.
     */
    public void	fixTableStructure() {
    	Node parent = getParentNode();
    	HTMLTableSectionElementImpl tbody = null;
    	HTMLTableSectionElementImpl tfoot = null;
    	Node child = getFirstChild();
    	while( child != null) {
    		if( child instanceof HTMLTableSectionElementImpl) {
    			((HTMLTableSectionElementImpl)child).fixTableStructure();
    			child = child.getNextSibling();
    		} else if( child instanceof HTMLTableCaptionElementImpl) {
    	        child = child.getNextSibling();
    		} else {
    			Node temp = child;
    			child = child.getNextSibling();
    			removeChild( temp);
    			parent.insertBefore( temp, this);
    		}
    	}
    	Node section = null;
    	child = getFirstChild();
    	while( child != null) {
    	       section = null;
        	// A head is moved in front of the first body seen earlier, or else the first foot; a
        	// body is moved in front of an earlier foot. section keeps the moved node's old next
        	// sibling so the walk resumes where it was.
        	if( child instanceof HTMLTableSectionElementImpl) {
        		if( ((HTMLTableSectionElementImpl)child).getSectionType() == 0) {
        			if( tbody != null) {
        				section = child.getNextSibling();
        				removeChild( child);
        				insertBefore( child, tbody);
        			} else if( tfoot != null) {
        				section = child.getNextSibling();
        				removeChild( child);
        				insertBefore( child, tfoot);
        			}
        		} else if( ((HTMLTableSectionElementImpl)child).getSectionType() == 1) {
        			if( tfoot != null) {
        				section = child.getNextSibling();
        				removeChild( child);
        				insertBefore( child, tfoot);
        			}
        			if( tbody == null) {
        				tbody = (HTMLTableSectionElementImpl)child;
        			}
        		} else if( ((HTMLTableSectionElementImpl)child).getSectionType() == 2) {
        			if( tfoot == null) {
        				tfoot = (HTMLTableSectionElementImpl)child;
        			}
        		}
        	}
        	if( section != null) {
        		child = section;
        	} else {
        		child = child.getNextSibling();
        	}
    	}
    }

	public String getTagName()
    {
        return "TABLE";
    }

    public int    getTagNameCode()
    {
        return 5374995;
    }

    public boolean  equalsEndTag( int tagcode)
    {
        return tagcode == 6423163;
    }

    /**
     * For one property the table uses its own non-inherited value, then the body's, then an empty
     * string. This keeps the table from inheriting the value from the elements in between.
     */
    public String    getCSSPropertyValue( int property_tag_code)
    {
    	switch( property_tag_code) {
    	case 18201026:
            String result = getCSSPropertyValueNoInherit( property_tag_code);
            if (result == null) {
                result = ((HTMLDocumentImpl)getOwnerDocument()).getBody().getCSSPropertyValue( property_tag_code);
                if (result == null) {
                    result = "";
                }
            }
            return result;
    	default:
    		return super.getCSSPropertyValue( property_tag_code);
    	}
    }

    /**
     * Adds the table's presentational attributes to the CSS set from the superclass, creating the
     * set only when a non-empty value needs it. Width and height keep their own property IDs, the
     * ones read during layout.
     */
    public CSSProperties    getCSSPropertiesFromAttributes()
    {
        CSSProperties cel = super.getCSSPropertiesFromAttributes();
        AttrImpl attr = firstAttribute;
        String val = null;
        while( attr != null) {
            switch( attr.getIntName()) {
            case 3705472:
            	val = attr.getValue();
            	if( val.length() != 0) {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
            		cel.put( 4626818, val, null, false);
            	}
            	break;
            case 7447158:
            	val = attr.getValue();
            	if( val.length() != 0) {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
            		cel.put( 7447158, val, null, false);
            	}
            	break;
            case 13893845:
            	val = attr.getValue();
            	if( val.length() != 0) {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
            		cel.put( 14011748, val, null, false);
            	}
            	break;
            case 20123879:
            	val = attr.getValue();
            	if( val.length() != 0) {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
            		cel.put( 20123879, val, null, false);
            	}
            	break;
            case 13905088:
            	val = attr.getValue();
            	if( val.length() != 0) {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
            		cel.put( 20392965, val, null, false);
            	}
            	break;
            case 18291137:
            	val = attr.getValue();
            	if( val.length() != 0) {
                	if( cel == null) {
                    	cel = new CSSProperties();
                	}
					cel.put( 18258370, val, null, false);
            	}
            	break;
            // An empty border attribute, or the word "border", gives 1 px on all four sides with
            // style "table". A numeric width above 0 uses that width. A zero or unparseable width
            // adds nothing. In both adding cases cells are told to draw borders.
            case 17938561:
            	val = attr.getValue();
		        if (val.length() != 0
		        	&& ! val.equalsIgnoreCase("border")) {
			        if (ParserTools.filterBorderWidth(val, this) > 0) {
		                if( cel == null) {
		                    cel = new CSSProperties();
		                }
				        cel.put( 7475921, val, null, false);
					    cel.put( 7541457, val, null, false);
					    cel.put( 7803153, val, null, false);
					    cel.put( 7967441, val, null, false);
					    cel.put( 4330065, "table", null, false);
					    cel.put( 4395601, "table", null, false);
					    cel.put( 4657777, "table", null, false);
					    cel.put( 4821585, "table", null, false);
					    borderWidthForCells = 1;
			        }
		        } else {
                    if( cel == null) {
                        cel = new CSSProperties();
                    }
			        cel.put( 7475921, "1", null, false);
				    cel.put( 7541457, "1", null, false);
				    cel.put( 7803153, "1", null, false);
				    cel.put( 7967441, "1", null, false);
				    cel.put( 4330065, "table", null, false);
				    cel.put( 4395601, "table", null, false);
				    cel.put( 4657777, "table", null, false);
				    cel.put( 4821585, "table", null, false);
					    borderWidthForCells = 1;
		        }
        	    break;
            case 18400622:
				// One attribute value is copied to four properties at once.
				val = attr.getValue();
				if( val.length() != 0) {
					if( cel == null) {
						cel = new CSSProperties();
					}
					cel.put( 17961041, val, null, false);
					cel.put( 18026577, val, null, false);
					cel.put( 18289105, val, null, false);
					cel.put( 18452561, val, null, false);
				}
            	break;
            default:
            	break;
            }
            attr = attr.getNextAttr();
        }
        return cel;
    }
    /**
     * Adds the shared default table style to the list.
     */
    public void   addDefaultTable( StyleCoupleList scl)
    {
        scl.addElement( CSSDefaultTables.tableTable);
    }

    
    /**
     * True if the caption meets the clip. Otherwise a zero-sized table never does, and the box
     * test is inclusive: left 10 and width 5 covers x 10 to 14, so a clip starting at x 14 still
     * intersects.
     */
    public boolean isElementIntersecting(Rectangle clip) {
    	if (clip == null) {
    		return false;
    	}
		HTMLRenderingElementImpl caption = getCaption();
		if (caption != null
			&& caption.isElementIntersecting(clip)) {
			return true;
		}
    	
    	if (getElementWidth() == 0
    		|| getElementHeight() == 0) {
    		return false;
    	}
    	if (getElementLeft() + getElementWidth() - 1 >= clip.x
    		&& getElementTop() + getElementHeight() - 1 >= clip.y
    		&& getElementLeft() <= clip.x + clip.width - 1
			&& getElementTop() <= clip.y + clip.height - 1) {
    		return true;
    	}
    	return false;
    }


    /**
     * With a caption below the table (align type 1), the right edge is the further of the
     * caption's and the table's; otherwise only the table's.
     */
    public int	getElementMostRight() {
		HTMLTableCaptionElementImpl caption = getCaption();
		if (caption != null) {
			if (caption.getAlignType() == 1) {
				int mostRight = ((HTMLRenderingElementImpl)caption).getElementMostRight();
				if (mostRight > super.getElementMostRight()) {
					return mostRight;
				}
				return super.getElementMostRight();
			}
			return super.getElementMostRight();
		}
    	return super.getElementMostRight();
    }
    
    /**
     * A caption below the table is the lowest part after layout, so its bottom is returned;
     * otherwise the table's.
     */
    public int	getElementMostBottom() {
		HTMLTableCaptionElementImpl caption = getCaption();
		if (caption != null) {
			if (caption.getAlignType() == 1) {
				return ((HTMLRenderingElementImpl)caption).getElementMostBottom();
			}
			return super.getElementMostBottom();
		}
		return super.getElementMostBottom();
	}

	/**
	 * Reads only the table's own font size. Absent or unparseable (-30000) values fall back to the
	 * default size rather than an inherited one.
	 */
	public int getCSSPropertyValueOfFontSize() {
		String fontSize = getCSSPropertyValueNoInherit(4994318);
		if (fontSize == null) {
			return FontPanel.DEFAULT_FONT_SIZE;
		}
		int convertedFontSize = ParserTools.toFontSizeParam(fontSize, FontPanel.DEFAULT_FONT_SIZE);
		if (convertedFontSize == -30000) {
			return FontPanel.DEFAULT_FONT_SIZE;
		}
		return convertedFontSize;
	}

	public String getClassName() {
		return className;
	}

	public static String className = "HTMLTable"; 
	
	/**
	 * Dispatches on the hash of the property name. Each known hash returns the getter in its case,
	 * two of them return computed CSS values directly, and other names go to the superclass.
	 */
	public Object get(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case 552573414:
			return getCaption();
		case 109324034:
			return getTFoot();
		case 109373556:
			return getTHead();
		case -1383304148:
			return getBorder();
		case 92903173:
			return getAlign();
		case -1332194002:
            return getCSSPropertyValue(4626818);
		case -204859874:
            return getCSSPropertyValue(18258370);
		case 3506649:
			return getRows();
		case 113126854:
			return getWidth();
		case 1083310209:
			return getCellSpacing();
		case -2005837745:
			return getCellPadding();
		case 97692013:
			return getFrame();
		case 108873975:
			return getRules();
		case 1866329940:
			return getTBodies();
		case -1857640538:
			return getSummary();
		default:
			return super.get(name, start);
		}
	}

    public void put(String name, Scriptable start, Object value) {
    	// Numbers become integer strings before dispatch, so 3.7 is stored as "3". Cases that cast
    	// to String throw ClassCastException for other non-number objects.
    	if (value instanceof Number) {
			value = String.valueOf(((Number)value).intValue());
        }
        switch (JSConstants.jsHash(name)) {
        case -1383304148:
            setBorder(optimizeNumber(value));
            break;
        case -1332194002:
			setCSSPropertyValue(4626818, (String)value, true);
            break;
        case -204859874:
			setCSSPropertyValue(18258370, (String)value, true);
            break;
        case 92903173:
            setAlign((String)value);
            break;
        case 113126854:
            // Width, border, spacing and padding pass through optimizeNumber; spacing and padding
            // are then parsed again, so layout sees the new values.
            setWidth(optimizeNumber(value));
            break;
        case 1083310209:
            setCellSpacing(optimizeNumber(value));
            break;
        case -2005837745:
            setCellPadding(optimizeNumber(value));
            break;
        case 97692013:
            setFrame((String)value);
            break;
        case 108873975:
        	setRules( (String)value);
        	break;
        case -1857640538:
        	setSummary( (String)value);
        	break;
        default:
            super.put(name, start, value);
        }
    }

    public static int[] jsaMethods = {
    	-384477087,
    	-358721489
    };

    /**
     * Answers true for the same fifteen name hashes that get handles and defers every other name
     * to the superclass.
     */
    public boolean has(String name, Scriptable start) {
        int hc = JSConstants.jsHash(name);
        if (hc != -1383304148 && hc != 552573414 && hc != -2005837745 && hc != 1083310209
        		&& hc != 97692013 && hc != 3506649 && hc != 108873975 && hc != -1857640538
        		&& hc != 1866329940 && hc != 109324034 && hc != 109373556 && hc != 113126854
        		&& hc != 92903173 && hc != -1332194002 && hc != -204859874) {
            return super.has(name, start);
        }
        return true;
    }

}
