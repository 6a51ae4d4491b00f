/*
 * Configures and paints a text editor component: installDefaults copies look-and-feel colors,
 * font, border and focus border onto the Editor, and update fills the clipped background, draws
 * any background image and then calls paint. paint moves the graphics origin by the insets and,
 * outside a viewport, by the editor's own scroll offsets, then takes one of three paths: single
 * line, multi-line without wrapping, or word wrap. Each path paints the selection first (highlight
 * plus selected text), then the unselected lines in the state's foreground color, then the cursor.
 * createUI hands the same instance to every editor, so painting reads its state from the Editor
 * and its Text on each call.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.Editor;
import com.zalnoren.mgui.text.Text;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.EditorUI;

public class EditorUIImpl extends ComponentUIImpl implements EditorUI {
	
	/**
	 * Single shared delegate returned by createUI for every editor; nothing in the painting path
	 * stores per-editor state in it.
	 */
	private static EditorUIImpl editorUI = new EditorUIImpl();

	boolean DEBUG = false;
	
	public EditorUIImpl() {
	}
	
	/**
	 * @undocumented
	 */
	public static ComponentUI createUI(PComponent c) {
		// The component argument is ignored; all editors get the same delegate.
		return editorUI;
	}
	
	/**
	 * Both steps cast to Editor, so installing this delegate on any other component type fails
	 * with a ClassCastException.
	 */
	public void installUI(PComponent c) {
		installDefaults((Editor)c);
		installKeyboardActions((Editor)c);
	}
	
	protected void installDefaults(PComponent c) {
		Editor editor = (Editor)c;
		
		// Colors come from the "Defaults" section and the font from the "Editor" section; the
		// cursor color reuses the editable foreground.
		editor.setSelection(LookAndFeel.getLFColor("Defaults", "Selection background"));
		editor.setSelectionForeground(LookAndFeel.getLFColor("Defaults", "Selection foreground"));
		editor.setCursorColor(LookAndFeel.getLFColor("Defaults", "Editable foreground"));
		editor.setFont(LookAndFeel.getLFFont("Editor",  "Font"));
		editor.setDisabledForeground(LookAndFeel.getLFColor("Defaults", "Disabled foreground"));
		editor.setDisabledBackground(LookAndFeel.getLFColor("Defaults", "Disabled background"));
		editor.setEditableForeground(LookAndFeel.getLFColor("Defaults", "Editable foreground"));
		editor.setEditableBackground(LookAndFeel.getLFColor("Defaults", "Editable background"));
		editor.setNonEditableForeground(LookAndFeel.getLFColor("Defaults", "Noneditable foreground"));
		editor.setNonEditableBackground(LookAndFeel.getLFColor("Defaults", "Noneditable background"));	

		// Only single-line editors get the shared focus border; multi-line editors get none.
		editor.setFocusBorder(editor.isSingleLine() ? FocusManager.getShared().getFocusBorder() : null);
		
		// The shadow color serves both as the placeholder text color and as part of the 3D border.
		Color shadow = LookAndFeel.getLFColor("Defaults", "Shadow");
		editor.setEmptyTextColor(shadow);
		
		boolean use3D = LookAndFeel.getLFBoolean("Defaults", "3DEnabled");
		if(use3D) {
			Color hilite = LookAndFeel.getLFColor("Defaults", "Light highlight");
			// Multi-line editors get no border in either style; single-line ones get a border
			// built from the shadow and highlight colors.
			editor.setBorder(editor.isSingleLine() ? new ColorBorder(shadow, shadow, hilite, hilite) : null);
		} else {
			editor.setBorder(editor.isSingleLine() ? new LineBorder(Color.black, 1) : null);
		}
		
		// Opaque makes update fill the clip with the state background before painting text.
		editor.setOpaque(true);
	}
	
	protected void installKeyboardActions(PComponent c) {}
	
	protected void uninstallDefaults(PComponent c) {}
	
	protected void uninstallKeyboardActions(PComponent c) {}	

	public void uninstallUI(PComponent c) {
		// Removal runs in the reverse order of installUI.
		uninstallKeyboardActions((Editor)c);
		uninstallDefaults((Editor)c);
	}	

	
	public void paint(Graphics g, PComponent c) {
	
		Editor editor = (Editor)c;
		Text text = editor.getTextList();
		
		// The placeholder is used only when the text is empty and the placeholder string is
		// non-empty; a null or empty placeholder paints nothing.
		final String emptyText = text.isEmpty() ? editor.getEmptyText() : null;
		final boolean isEmptyShowed = emptyText != null && emptyText.length() > 0;

		final Color emptyTextColor = isEmptyShowed ? editor.getEmptyTextColor() : null;

		final Insets insets = editor.getInsets();
		final Font f = editor.getFont();
		
		final int height = c.getHeight();
		// Clamped between 1 and the component height so the line-number divisions below never
		// divide by zero; a 16px font in a 10px-high editor gives lineHeight 10.
		final int lineHeight = Math.max(1, Math.min(f.getHeight(), height));
		final int width = c.getWidth();

		final boolean rtl = editor.isRightToLeft();
		final int tabw = editor.tabWidth();
		
		final int ascent = f.getAscent();
		final int descent = f.getDescent();
		
		int firstLine = 0;
		int lastLine = 0;
		
		int ly = 0;
		
		Color fg = null;
		int x0 = 0;
		
		// Disabled wins over editable: a disabled editor always uses the disabled foreground.
		if(editor.isEnabled()) {
			fg = editor.isEditable() ? editor.getEditableForeground() : editor.getNonEditableForeground();
		} else {
			fg = editor.getDisabledForeground();
		}

		// From here on, coordinates are relative to the content area inside the insets; the same
		// translation is undone at the end.
		g.translate(insets.left, insets.top);
		g.clipRect(0, 0, width, height);

		char[] chars = null;
		

		// While the placeholder is shown, selection painting is suppressed even if the Text
		// reports a selection.
		boolean isSelected = !isEmptyShowed ? text.isSelecting() : false;
		
		Rectangle clip = g.getClipBounds();
		// Without a clip, a pooled rectangle covering the whole component stands in; either way vr
		// is recycled at the end of paint.
		Rectangle vr = clip == null ? Rectangle.getRectangle(0, 0, width, height) : clip;
		int vrx = vr.x;
		int offst = 0;
		// vrw is the right edge of the visible range, not its width; drawChars compares pen
		// positions against vrx and vrw.
		int vrw = vr.x + vr.width;
		
		int xOffset = 0;
		// When not inside a viewport the editor scrolls itself, using its x and y offsets to shift
		// the graphics context.
		if(!editor.isInViewport()) {
			
			// translate graphics context to show part of the editor from vertical offset 		
			xOffset = editor.getXOffset();
			// In right-to-left mode with no horizontal scroll, the shift is the sum of the left
			// and right insets; insets of 2 and 2 give a shift of 4.
			offst = rtl && xOffset == 0 ? insets.left + insets.right : xOffset;
			// Word wrap never scrolls horizontally; the vertical shift is -yOffset capped at 0, so
			// a negative y offset never pushes text down.
			g.translate(editor.isWordwrap() ? 0 : -offst, Math.min(-editor.getYOffset(), 0));
	
			// first visible line, derived from the vertical offset
			firstLine = Math.max(editor.getYOffset() / lineHeight, 0);
			// lastLine starts at the scroll line so the clip-based range added below is measured
			// from it; yOffset 40 with lineHeight 16 gives firstLine 2.
			lastLine = firstLine;
			
			// The visible horizontal range moves with the scroll shift so it matches the
			// untranslated pen positions inside drawChars.
			vrx += offst;
			vrw += offst;
		}

		if(!editor.isSingleLine()) {

			if(editor.isWordwrap()) {

				// paintWordwrap also paints its own cursor, which is why the cursor block below
				// skips word-wrapped editors.
				paintWordwrap(g, editor, f, vr, lineHeight, text);

			} else {

				// get last line-number, that can be whole visible on screen
				final int lineCount = text.getNumberOfLines();
				// With vr.y 0, vr.height 50 and lineHeight 16, lastLine grows by 50/16+1 = 4 (one
				// extra for a partly visible line), then is clamped to the line count; lastLine is
				// exclusive in the loop.
				firstLine += vr.y / lineHeight;	
				lastLine += (vr.height + vr.y) / lineHeight + 1;
				lastLine = lastLine > lineCount ? lineCount : lastLine;
			
				if(isSelected) {
					paintSelection(g, editor, firstLine, lastLine, lineHeight, ascent, descent, 0, text,
						vrx, vrw);
				
				}
			
				g.setColor(fg);

				// Selection start and end are compared with line indexes in the loop, and are
				// swapped so a selection made backwards still forms a range from low to high.
				int selectionStart = editor.getSelectionStart();				
				int selectionEnd = editor.getSelectionEnd();
				
				if(selectionStart > selectionEnd) {
					
					int temp = selectionStart;
					selectionStart = selectionEnd;
					selectionEnd = temp;
				}
									
				chars = null;
									
				for(int i = firstLine; i < lastLine; i++) {
					
					// selected lines were already painted by paintSelection
					if(!(i >= selectionStart && i <= selectionEnd && isSelected)) {
						chars = text.getLineChars(i);
	
						// Right-to-left lines are right-aligned by subtracting the line's pixel
						// length from the width.
						x0 = rtl ? width - editor.getLineLength(i) : 0;
						
						drawChars(chars, x0, (i + 1) * lineHeight - descent, g, tabw, vrx, vrw);
					}
				}
			}
			
		} else {
		
			// for singleline components we paint only 1 line
			g.setColor(isEmptyShowed ? emptyTextColor : fg);
								
			// Centers the single line vertically in the content area: height 24, insets 2 and 2,
			// lineHeight 16 gives ly 2.
			ly = (height - (insets.top + insets.bottom + lineHeight)) / 2;
			if(isSelected) {
		
				paintSelection(g, editor, 0, 0, lineHeight, ascent, descent, ly, text, vrx, vrw);
			} else {
				x0 = rtl ? width - (isEmptyShowed ? text.getTabbedTextWidth(emptyText.toCharArray(), emptyText.length()) : text.getLineLength(0)) : 0;
			
				drawChars(isEmptyShowed ? emptyText.toCharArray() : text.getLineChars(0), x0, ly + ascent, g, tabw);
			}
		}
		

		boolean hasFocus = editor.hasFocus();
		// The cursor shows on editable editors, and on non-editable ones only when the
		// non-editable cursor is enabled.
		boolean mutable = editor.isEditable() || (!editor.isEditable() && editor.isNonEditableCursorVisible());
		boolean enabled = editor.isEnabled();
		boolean wordWrap = editor.isWordwrap();
		
		// A temporary focus does not show the cursor; word-wrapped editors are excluded because
		// paintWordwrap already drew theirs.
		if(hasFocus && !editor.hasTemporaryFocus() && mutable && enabled && !wordWrap) {

			int currentLine = text.getCurrentLineNumber();
			
			// repainting cursor only if it is located in the visible lines
			if((currentLine >= firstLine && currentLine <= lastLine) || editor.isSingleLine()) {	
				// Single-line editors put the cursor at the centered offset ly; multi-line ones at
				// the top of the current line.
				paintCursor(g, editor, editor.getCursorX(), editor.isSingleLine() ? ly : currentLine * lineHeight, lineHeight);
			}
		}

		
		// Reverses the scroll translation from above using the same expressions, so both must
		// change together.
		if(!editor.isInViewport()) g.translate(editor.isWordwrap() ? 0 : offst, -Math.min(-editor.getYOffset(), 0));

		g.translate(-insets.left, -insets.top);
		
		// Both rectangles go back to the Recycler pool and must not be touched after this point.
		Recycler.recycle(insets);
		Recycler.recycle(vr);
	}
	
	/**
	 * x1 and x2 are selection line indexes, x1c and x2c pixel offsets within those lines, and cx1c
	 * and cx2c character offsets; each selected line gets its highlight fill, then unselected text
	 * in the foreground color, then selected text in the selection foreground.
	 */
	private void paintSelection(Graphics g, Editor editor, int from, int to, int lineHeight, int ascent, int descent, int ly, Text text, int vrx, int vrw) {
		int x1 = text.getSelectionStart();
		int x1c = text.getSelectionStartOffset();
		int x2 = text.getSelectionEnd();
		int x2c = text.getSelectionEndOffset();
		
		int cx2c = text.getSelectionCharEndOffset();
		int cx1c = text.getSelectionCharStartOffset();
		
		final int tabw = editor.tabWidth();
		
		final boolean rtl = editor.isRightToLeft();
		
		int width = editor.getWidth();
		
		int tmp = 0;
		
		final Color sbg = editor.getSelection();
		final Color sfg = editor.getSelectionForeground();
		Color fg = null;
		
		if(editor.isEnabled()) {
			fg = editor.isEditable() ? editor.getEditableForeground() : editor.getNonEditableForeground();
		} else {
			fg = editor.getDisabledForeground();
		}
			
			
		// All three pairs are swapped together so x1 is the earlier line while each pixel offset
		// still matches its char offset.
		if(x2 < x1) {
			
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			
			tmp = x1c;
			x1c = x2c;
			x2c = tmp;
			
			tmp = cx2c;
			cx2c = cx1c;
			cx1c = tmp;
		}

		g.setColor(sbg);
		char[] chars = null;
		int x0 = 0;
		
		/* selection begins and ends in the same line */
		if(x1 == x2) {
			
			if(x1 > from-2 && x1 < to+1) {
			
				// For a selection that starts and ends on one line, a right-to-left drag leaves
				// the offsets reversed, so both the pixel and char pairs are put in order.
				if(x1c > x2c) {
				
					tmp = x1c;
					x1c = x2c;
					x2c = tmp;
					
					tmp = cx1c;
					cx1c = cx2c;
					cx2c = tmp;
				}
										
				final boolean single = editor.isSingleLine();
				// The highlight is filled before any text so the glyphs drawn next appear on top
				// of it.
				g.fillRect(x1c, single ? ly : x1 * lineHeight, x2c - x1c, lineHeight);
						
				g.setColor(fg);
				
				int y = (x1 + 1) * lineHeight - descent;
				chars = text.getLineChars(x1);
			
				if(single) {
					x0 = rtl ? width - text.getLineLength(x1) : 0;
						
					drawChars(Text.subchars(chars, 0, cx1c), x0, ly + ascent, g, tabw);
					// The unselected suffix starts at pixel x2c, or in right-to-left mode at the
					// width minus the tabbed width measured by getRTabbedTextWidth up to cx2c.
					x0 = rtl ? width - text.getRTabbedTextWidth(chars, cx2c) : x2c;

					drawChars(Text.subchars(chars, cx2c, chars.length - cx2c), x0, ly + ascent, g, tabw);
				} else {
					x0 = rtl ? width - text.getLineLength(x1) : 0;
					
					drawChars(Text.subchars(chars, 0, cx1c), x0, y, g, tabw, vrx, vrw);
					x0 = rtl ? width - text.getRTabbedTextWidth(chars, cx2c) : x2c;

					drawChars(Text.subchars(chars, cx2c, chars.length - cx2c), x0, y, g, tabw, vrx, vrw);
				}
				
				g.setColor(sfg);
				x0 = rtl ? width - text.getRTabbedTextWidth(chars, cx1c) : x1c;
							
				if(single) drawChars(Text.subchars(chars, cx1c, cx2c - cx1c), x0, ly + ascent, g, tabw);
				else drawChars(Text.subchars(chars, cx1c, cx2c - cx1c), x0, y, g, tabw, vrx, vrw);
				
				g.setColor(sbg);
			}
		} else {
		
			if(x1 > from-2 && x1 < to+1) {
				
				chars = null;
				
				// Each line's painting checks isSelecting again and abandons the remaining lines
				// once the selection is gone.
				if(!text.isSelecting()) return;

				// The first line of a multi-line selection is filled from x1c to the line end, or
				// to the full width in right-to-left mode.
				g.fillRect(x1c, x1 * lineHeight, (rtl ? width : text.getLineLength(x1)) - x1c, lineHeight);
			
				chars = text.getLineChars(x1);

				if(chars != null) {
					if(chars.length == 0) {
					
						// An empty selected line gets a 2px marker at its start edge so the
						// selection stays visible across it.
						g.fillRect(rtl ? width - 2 : 0, x1 * lineHeight, 2, lineHeight);
					} else {
				
						g.setColor(fg);
						
						x0 = rtl ? width - text.getLineLength(x1) : 0;
						
						drawChars(Text.subchars(chars, 0, cx1c), x0, (x1 + 1) * lineHeight - descent, g, tabw, vrx, vrw);
						
						g.setColor(sfg);
						x0 = rtl ? width - text.getRTabbedTextWidth(chars, cx1c) : x1c;
						
						drawChars(Text.subchars(chars, cx1c, chars.length - cx1c), x0, (x1+1) * lineHeight - descent, g, tabw, vrx, vrw);
					
						g.setColor(sbg);
					}
				}
			}
			
			// Lines strictly between the first and last selected lines are filled across their
			// whole pixel length.
			for(int i = x1+1; i < x2; i++) {
				
				if(i > from-2 && i < to+1) {
				
					if(!text.isSelecting()) return;
	
					int len = text.getLineLength(i);
				
					g.fillRect(rtl ? width - len : 0, i * lineHeight, len, lineHeight);
					
					chars = text.getLineChars(i);
					if(chars == null || chars.length == 0) {
						 
						g.fillRect(rtl ? width - 2 : 0, i * lineHeight, 2, lineHeight);
					} else {
					
						g.setColor(sfg);
					
						drawChars(chars, (rtl ? width - len : 0), (i + 1) * lineHeight - descent, g, tabw, vrx, vrw);
					
						g.setColor(sbg);
					}
				}
			}
		
			if(x2 > from-2 && x2 < to+1) {
			
				if(!text.isSelecting()) return;
			
				chars = text.getLineChars(x2);
				
				int w = text.getLineLength(x2);
			
				
				// The last line is filled from its start edge up to x2c; in right-to-left mode the
				// width is x2c - width + w.
				g.fillRect(rtl ? width - w : 0, x2 * lineHeight, rtl ? x2c - width + w : x2c, lineHeight);
					
				if(chars != null && chars.length != 0) {
			
					g.setColor(sfg);
							
					x0 = rtl ? width - w : 0;
							
					drawChars(Text.subchars(chars, 0, cx2c), x0, (x2 + 1) * lineHeight - descent, g, tabw, vrx, vrw);
										
					g.setColor(fg);
							
					// Text after cx2c starts at the selection's end pixel x2c and uses the normal
					// foreground.
					drawChars(Text.subchars(chars, cx2c, chars.length - cx2c), x2c, (x2+1) * lineHeight - descent, g, tabw, vrx, vrw);
			
				} else g.fillRect(rtl ? width - 2 : 0, x2 * lineHeight, 2, lineHeight);
			}
		}
	}


	/** Draws chars to graphics and replace all tab-characters in it with distance */
	protected void drawChars(final char[] chars, int x, int y, Graphics g, final int tab) {
		
		final Font f = g.getFont();

		// Each run of text between tabs is drawn in one call at x, while dx tracks the pen
		// position.
		int i, fromIndex = 0;
		// running pen position; x stays at the start of the current segment
		int dx = x;

		if(chars == null || chars.length == 0) return;
	
		for(i = 0; i < chars.length; i++) {
			
			if(chars[i] == '\t') {
			
				final int length = i - fromIndex;
				if(length > 0) {
				
					g.drawChars(chars, fromIndex, length, x, y);
				}
				
				fromIndex = i + 1;
				// A tab advances by a fixed width rather than to a tab stop: "ab\tc" with a=5, b=6
				// and tab 20 draws "ab" at x and "c" at x+31.
				dx += tab;
				x = dx;
			} else {
			
				dx += f.getCharWidth(chars[i]);
			}
		}
		
		if(i - fromIndex > 0) {
		
			g.drawChars(chars, fromIndex, i - fromIndex, x, y);
		}		
	}

	/**
	 * Clipped variant: characters ending left of vrx are dropped from the front of the current run
	 * and x moves past them, and scanning stops once the pen passes vrw.
	 */
	protected void drawChars(final char[] chars, int x, int y, Graphics g, final int tab, final int vrx, final int vrw) {
		
		final Font f = g.getFont();

		int count = 0, fromIndex = 0;
		// running pen position; x stays at the start of the current segment
		int dx = x;

		if(chars == null || chars.length == 0) return;
	
		final int maxc = chars.length;
		
		for(int i = 0; i < maxc; i++) {
			
			if(chars[i] == '\t') {
			
				if(count > 0) {
				
					g.drawChars(chars, fromIndex, count, x, y);
					count = 0;
				}
				
				fromIndex = i + 1;
				dx += tab;
				x = dx;
			} else {
			
				// count holds the characters of the current run still to draw; it resets to zero
				// after each tab.
				count++;
				
				final int cw = f.getCharWidth(chars[i]);
			
				dx += cw;
			
				// skip characters left of the visible area
				if(dx < vrx) {
				
					fromIndex++;
					count--;
					
					x += cw;
				}
			
				// The glyph that crosses vrw stays counted, so the partly visible last glyph is
				// still drawn.
				if(dx > vrw) break;
			}
		}
		
		if(count > 0) {
		
			g.drawChars(chars, fromIndex, count, x, y);
		}				
	}
	
	
	/**
	 * Rows of wrapped text are counted in vl starting at 1; each real line adds one row per wrap
	 * segment, and only rows strictly between first and last are drawn, with the row's bottom at
	 * vl*lineHeight.
	 */
	protected void paintWordwrap(Graphics g, Editor editor, Font f, Rectangle vr, int lineHeight, Text ret) {
		
		final int maxc = ret.getNumberOfLines();
			
		final int descent = f.getDescent();
		
		final int twidth = editor.tabWidth();
			
		int vl = 1;
		int fakeOffset = 0;
		int ffakeOffset = 0;
		
		int selectionStart = ret.getSelectionStart();
		int selectionEnd = ret.getSelectionEnd();
		
		final boolean selection = ret.isSelecting();
		
		final boolean rtl = editor.isRightToLeft();
		
		final Insets in = editor.getInsets();
		// Right-to-left rows are right-aligned to this content width; the insets are recycled as
		// soon as it is computed.
		int maxWidth = editor.getWidth() - in.left - in.right;
		Recycler.recycle(in);
		
		int x0 = 0;

		Color fg = null;
			
		if(editor.isEnabled()) {
			fg = editor.isEditable() ? editor.getEditableForeground() : editor.getNonEditableForeground();
		} else {
			fg = editor.getDisabledForeground();
		}

		
		if(!editor.isInViewport()) {
			
			// get viewrect's first visible row number
			fakeOffset = Math.max(editor.getYOffset() / lineHeight, 0);
			ffakeOffset = fakeOffset;
		}

		// first and last are wrapped-row numbers; yOffset 0, vr.y 0, height 50 and lineHeight 16
		// give first 0 and last 5, two rows past the visible area as margin.
		int first = fakeOffset + vr.y / lineHeight;
		int last = ffakeOffset + ((vr.height + vr.y) / lineHeight + 2);
		
		// actual line numbers subtracted from fake
		int lfrom = ret.getRealLine(first);
		// The row range is mapped to real line indexes so whole lines outside it can be skipped in
		// one step.
		int lto = ret.getRealLine(last);
				
		if(selectionStart > selectionEnd) {
					
			int temp = selectionStart;
			selectionStart = selectionEnd;
			selectionEnd = temp;
		}	
		
		// Selected lines are painted entirely by paintWordwrapedSelection and skipped in the loop
		// below.
		if(selection) paintWordwrapedSelection(g, editor, first, last, f, lineHeight, ret);
		
		
		g.setColor(fg);

		for(int i = 0; i < maxc; i++) {
			
			if(i >= lfrom && i <= lto) {
			
				if(!(i >= selectionStart && i <= selectionEnd && selection)) {
					
					// spl holds the character indexes where the line's wrap segments begin and
					// end, so spl.length-1 is its row count; in right-to-left mode they are in
					// descending order.
					int[] spl = ret.getWordwrapIndexesAt(i);

					char[] schars = ret.getLineChars(i);
					// An empty line still takes one row, so vl advances by one for it.
					if(schars.length > 0) {

						if(rtl) {
												
								// write these symbols from right to left	
								for(int k = 0; k < spl.length-1; k++) {
								
									if(vl > first && vl < last) {
								
										final char[] sch = Text.subchars(schars, spl[k+1], spl[k] - spl[k+1]);
										// Each right-to-left segment is right-aligned to the
										// content width by its tabbed pixel width.
										drawChars(sch, maxWidth - ret.getTabbedTextWidth(sch, sch.length), vl*lineHeight-descent, g, twidth);
									}
									
									vl++;
								}
							
						} else {
								
							for(int k = 0; k < spl.length-1; k++) {
							
								if(vl > first && vl < last) {
							
									drawChars(Text.subchars(schars, spl[k], spl[k+1] - spl[k]), 0, vl*lineHeight-descent, g, twidth);
								}
								vl++;
							
							}
						}
					} else vl++;
					
				} else {
				
					// Lines that are skipped still advance vl by their row count so rows below
					// keep their positions.
					vl += ret.getWordwrapSplitAt(i);
				}
			} else {
			
				vl += ret.getWordwrapSplitAt(i);
			}
		}

		final boolean hasFocus = editor.hasFocus();
		final boolean mutable = editor.isEditable() || (!editor.isEditable() && editor.isNonEditableCursorVisible());
		final boolean enabled = editor.isEnabled();
			
		// Same cursor conditions as in paint, without the word-wrap exclusion.
		if(hasFocus&&!editor.hasTemporaryFocus()&&mutable&&enabled) {
		
			int l = ret.getCurrentLineNumber();
			// repainting cursor only if it is located in the visible lines
			if(l >= lfrom && l <= lto) {	
			
				// The editor's cursor x is measured along the whole real line, so it is shifted
				// back by the width of the text before the wrapped row holding the cursor.
				x0 = editor.getCursorX();
				int coff = ret.getCursorOffset();
				
				fakeOffset = ret.getFakeLine(l);
				// flfrom is a 1-based row number, starting at the row just after the real line's
				// first row index.
				int flfrom = fakeOffset+1;

				int[] warr = ret.getWordwrapIndexesAt(l);
				if(warr != null) {
					
					// Lines with a single wrapped row need no adjustment.
					if(warr.length > 2) {
						
						int k;
						
						if(rtl) {
							for(k = 0; k < warr.length; k++) {
								
								if(coff >= warr[k]) {
									
									break;
								} else {
								
									flfrom++;
								}
							}
							
							if(k == warr.length) {
								
								k--;
								flfrom--;
							}
						} else {
							// With breaks {0,10,20} and cursor offset 15, the loop stops at k 2
							// with flfrom raised by 2; the check below lowers it by 1 and k
							// becomes 1, so the cursor lands on the second row and x drops by the
							// width of the first 10 chars.
							for(k = 0; k < warr.length; k++) {
								
								if(coff <= warr[k]) {
									break;
								} else {
								
									flfrom++;
									if(k + 1 >= warr.length) {
									
										flfrom--;
										break;
									}
								}
							}
						
						}
						
						// handle situations like when coff == warr[0]
						if(coff != warr[0]) {
							flfrom--;
						}
						
						k -= 1;
						k = Math.max(0, k);
						
						// Right-to-left adds the width measured by getRTabbedTextWidth;
						// left-to-right subtracts the tabbed width.
						x0 -= rtl ? -ret.getRTabbedTextWidth(ret.getCurrentLineChars(), warr[k])  : ret.getTabbedTextWidth(ret.getCurrentLineChars(), warr[k]);
					}
				}
							
				// The 1-based row number is turned into that row's top edge.
				paintCursor(g, editor, x0, flfrom*lineHeight-lineHeight, lineHeight);
			}
		}
	}
	
	protected void paintCursor(Graphics g, Editor editor, int x, int y, int height) {
		g.setColor(editor.getCursorColor());

		final int thick = FocusManager.getShared().getFocusThickness();

		// Thin cursors are a 1px line, nudged left by the thickness in right-to-left mode; thicker
		// ones are filled rectangles of that width.
		if(thick < 2) {
	
			x -= editor.isRightToLeft() ? thick : 0;
			g.drawLine(x, y, x, y + height - 1);
		} else {
			x -= 0;

			g.fillRect(x, y, thick, height);	
		}
	}
	
	/**
	 * from and to are wrapped-row numbers turned into pixel limits; y tracks the bottom of the
	 * current row, and rows outside the limits only advance y, stopping once y passes the bottom
	 * limit.
	 */
	protected void paintWordwrapedSelection(Graphics g, Editor editor, int from, int to, Font f, int lineHeight, Text ret) {
	
		int x1 = ret.getSelectionStart();
		int x2 = ret.getSelectionEnd();
		
		int cx2c = ret.getSelectionCharEndOffset();
		int cx1c = ret.getSelectionCharStartOffset();
		
		int tabWidth = editor.tabWidth();
		
		final int descent = f.getDescent();
		
		int so = 0;
		int q = 0;
		
		final boolean rtl = editor.isRightToLeft();
		
		final int width = editor.getWidth();
		
		Color fg = null;
			
		if(editor.isEnabled()) {
			fg = editor.isEditable() ? editor.getEditableForeground() : editor.getNonEditableForeground();
		} else {
			fg = editor.getDisabledForeground();
		}
		
		final Color sfg = editor.getSelectionForeground();
		final Color sbg = editor.getSelection();
			
		// Line order is normalized together with the char offsets; pixel offsets are not used in
		// this method.
		if(x2 < x1) {int temp;
				
			temp = x1;
			x1 = x2;
			x2 = temp;
			
			temp = cx2c;
			cx2c = cx1c;
			cx1c = temp;
		}
		
		// using logical offsets
		if(x1 == x2&&cx1c>cx2c) {
			
			int temp = cx1c;
			cx1c = cx2c;
			cx2c = temp;
		}
		
		final int lastLine = ret.getNumberOfLines()-1;
		
		// In right-to-left mode, a selection covering all of a multi-line text from the first char
		// to the last line's end has its char offsets replaced by the first line's length and 0.
		if(rtl&&lastLine != 0&&x1 == 0&&x2 == lastLine&&cx1c == 0&&cx2c==ret.getLineChars(lastLine).length) {
		
			cx1c = ret.getLineChars(0).length;
			cx2c = 0;
		}
		
		
		int tx = 0;
		
		final int bounds = to * lineHeight;
		final int top = from * lineHeight;
					
		// selection in some wordwrapped line
		if(x1 == x2) {

			// selection on same line
			int y = (ret.getFakeLine(x1) + 1) * lineHeight;
			
			int[] warr = ret.getWordwrapIndexesAt(x1);
			
			char[] chars = ret.getLineChars(x1);

			if(rtl) {
						
				for(int i = 0; i < warr.length-1; i++) {
				
					if(y >= top && y <= bounds) {
				
						// write these symbols from right to left	
						final char[] sch = Text.subchars(chars, warr[i+1], warr[i] - warr[i+1]);
						
						// tx and so bound the selected part within the segment; a segment outside
						// the selection gets both equal to its length, which paints it unselected.
						if(cx1c >= warr[i] || cx2c <= warr[i+1]) {
								
							tx = sch.length;
							so = sch.length; 
							
						} else if(cx1c <= warr[i+1] && cx2c >= warr[i]) {
							
							tx = 0;
							so = sch.length; 
			
						} else if(cx1c >= warr[i+1] && cx2c >= warr[i]) {
						
							tx = cx1c - warr[i+1];
							so = sch.length; 
							
						} else if(cx1c < warr[i+1] && cx2c <= warr[i]) {
						
							tx = 0;
							so = cx2c - warr[i+1];
						} else {
						
							tx = cx1c - warr[i+1];
							so = cx2c - warr[i+1];
						}
									
						y = paintSWLine(sch, width - ret.getTabbedTextWidth(sch, sch.length), y, g, editor, ret, tx, so, f, lineHeight);
					} else {
						
						y += lineHeight;
						if(y > bounds) break;
					}
				}
			} else {
				
								
				for(int i = 0; i < warr.length-1; i++) {
				
					if(y >= top && y <= bounds) {
				
						final char[] sch = Text.subchars(chars, warr[i], warr[i+1] - warr[i]);
						
						// With breaks {0,10,20}, cx1c 4 and cx2c 14, row 0 gets tx 4 and so 10,
						// and row 1 gets tx 0 and so 4.
						if(cx1c >= warr[i+1] || cx2c <= warr[i]) {
								
							tx = sch.length;
							so = sch.length; 
							
						} else if(cx1c <= warr[i] && cx2c >= warr[i+1]) {
							
							tx = 0;
							so = sch.length; 
			
						} else if(cx1c >= warr[i] && cx2c >= warr[i+1]) {
						
							tx = cx1c - warr[i];
							so = sch.length; 
							
						} else if(cx1c < warr[i] && cx2c <= warr[i+1]) {
						
							tx = 0;
							so = cx2c - warr[i];
						} else {
						
							tx = cx1c - warr[i];
							so = cx2c - warr[i];
						}
									
						y = paintSWLine(sch, 0, y, g, editor, ret, tx, so, f, lineHeight);
					} else {
					
						y += lineHeight;
						if(y > bounds) break;
					}
				}							
			}
			
		} else {
		
			// several lines were selected
			// painting from first wrapped line of given tokenNumber
			int y = (ret.getFakeLine(x1) + 1) * lineHeight;
	
			int[] warr = ret.getWordwrapIndexesAt(x1);
	
			char[] chars = ret.getLineChars(x1);
	
			// The first selected line is selected from cx1c to its end; earlier segments are drawn
			// unselected.
			for(int i = 0; i < warr.length-1; i++) {
				
				int tto = 0;
				int x = 0;
				char[] sch = null;
								
				if(y >= top && y <= bounds) {
					
					if(rtl) {	
						sch = Text.subchars(chars, warr[i+1], warr[i] - warr[i+1]);
						
						if(cx1c <= warr[i+1]) {
						
							tx = sch.length;
							tto = tx;
							
						} else if(cx1c > warr[i]) {
						
							tx = 0;
							tto = sch.length;
						} else {
							
							tx = 0;
							tto = cx1c - warr[i+1]; 
						}
					
						x = width - ret.getTabbedTextWidth(sch, sch.length);
					
					} else {
					
						sch = Text.subchars(chars, warr[i], warr[i+1] - warr[i]);
						
						if(cx1c >= warr[i+1]) {
							
							tx = sch.length;
							tto = tx;
						} else if(cx1c < warr[i]) {
						
							tx = 0;
							tto = sch.length;
						} else {
						
							tx = cx1c - warr[i]; 
							tto = sch.length;
						}
						
						x = 0;
					}
				
					y = paintSWLine(sch, x, y, g, editor, ret, tx, tto, f, lineHeight);
				} else {
				
					y += lineHeight;
					if(y > bounds) return;
				}
			}
			
			// middle wrapped lines were selected (between x1 and x2)

			for(int i = x1+1; i < x2; i++) {
				
				final int[] tspl = ret.getWordwrapIndexesAt(i);
				final char[] tch = ret.getLineChars(i);								

				for(q = 0; q < tspl.length-1; q++) {
				
					if(y >= top && y <= bounds) {
				
						if(rtl) {
						
							// write these symbols from right to left	
							final char[] sch = Text.subchars(tch, tspl[q+1], tspl[q] - tspl[q+1]);
							
							y = paintSWLine(sch, width - ret.getTabbedTextWidth(sch, sch.length), y, g, editor, ret, 0, sch.length, f, lineHeight);
							
						} else {
						
							final char[] sch = Text.subchars(tch, tspl[q], tspl[q+1] - tspl[q]);
							
					
							y = paintSWLine(sch, 0, y, g, editor, ret, 0, sch.length, f, lineHeight);
						}
					} else {
					
						y += lineHeight;
						if(y > bounds) return;
					}
				}
			}
		
			final int[] tspl = ret.getWordwrapIndexesAt(x2);
			final char[] tch = ret.getLineChars(x2);

			for(int i = 0; i < tspl.length-1; i++) {


				int tto = 0, x = 0;
				char[] sch = null;

				if(y >= top && y <= bounds) {
				
					if(rtl) {
							// write these symbols from right to left	
							sch = Text.subchars(tch, tspl[i+1], tspl[i] - tspl[i+1]);
							if(cx2c >= tspl[i]) {
								
								tx = sch.length;
								tto = sch.length;
							} else if(cx2c < tspl[i+1]) {
							
								tx = 0;
								tto = sch.length;
							} else {
							
								tx = cx2c - tspl[i+1];
								tto = sch.length;
							}
						
							x = width - ret.getTabbedTextWidth(sch, sch.length);
							
					} else {
						sch = Text.subchars(tch, tspl[i], tspl[i+1] - tspl[i]);
						// On the last selected line, rows ending at or before cx2c are fully
						// selected, the row holding cx2c is selected up to it, and rows after are
						// unselected.
						if(cx2c >= tspl[i+1]) {
						
							tx = 0;
							tto = sch.length;
						} else if(cx2c >= tspl[i]) {
							tx = 0;
							tto = cx2c - tspl[i];
						} else {
						
							tx = sch.length;
							tto = sch.length;
						}					
						x = 0;
					}
					y = paintSWLine(sch, x, y, g, editor, ret, tx, tto, f, lineHeight);
				} else {
				
					y += lineHeight;
					if(y > bounds) return;
				}
						
			}
		}
	}
	
	
	/**
	 * Paints one wrapped row whose bottom is y in three parts, [0,tx) in the foreground, [tx,tto)
	 * on the selection fill in the selection foreground and [tto,length) in the foreground, and
	 * returns the next row's bottom.
	 */
	private int paintSWLine(char[] sch, int x, int y, Graphics g, Editor editor, Text ret, int tx, int tto, Font f, int lineHeight) {
		
		final Color sbg = editor.getSelection();		
		final Color sfg = editor.getSelectionForeground();
		
		Color fg = null;
			
		if(editor.isEnabled()) {
			fg = editor.isEditable() ? editor.getEditableForeground() : editor.getNonEditableForeground();
		} else {
			fg = editor.getDisabledForeground();
		}
		


		final int tabWidth = editor.tabWidth();
		final boolean rtl = editor.isRightToLeft();
		final int width = editor.getWidth();
		
		final int descent = f.getDescent();
		
		char[] chars = null;
			
		int cx = x;
		
		// An empty segment gets only a 2px selection marker at its start edge.
		if(sch.length == 0) {
			g.setColor(sbg);
			g.fillRect(rtl ? width - 2 : 0, y - lineHeight, 2, lineHeight);
			
			return y + lineHeight;
		}
		
		if(tx > 0) {
		
			chars = Text.subchars(sch, 0, tx);

			g.setColor(fg);
					
			drawChars(chars, x, y-descent, g, tabWidth);
							
			cx += ret.getTabbedTextWidth(chars, chars.length);
		}
					
		if(tx < sch.length) {
		
			// When the whole segment is selected it is drawn as is without making a subarray.
			chars = tx == 0 && tto == sch.length ? sch : Text.subchars(sch, tx, tto - tx);

			g.setColor(sbg);
						
			g.fillRect(cx, y - lineHeight, ret.getTabbedTextWidth(chars, chars.length), lineHeight);
			g.setColor(sfg);
								
			drawChars(chars, cx, y-descent, g, tabWidth);
			g.setColor(fg);
		}

		if(tto < sch.length) {
		
			// cx advances past the selected run drawn above before the unselected tail is drawn.
			cx += ret.getTabbedTextWidth(chars, chars.length);
			drawChars(Text.subchars(sch, tto, sch.length - tto), cx, y-descent, g, tabWidth);
		}
		
		return y +=  lineHeight;	
	
	}
	
	/**
	 * Sizing is taken from the component itself; minimum and maximum both equal the preferred
	 * size.
	 */
	public Dimension getPreferredSize(PComponent c) {
		return c.getPreferredSize();
	}
	
	public Dimension getMinimumSize(PComponent c) {
		return getPreferredSize(c);
	}
	
	public Dimension getMaximumSize(PComponent c) {
		return getPreferredSize(c);
	}
	
	public void update(Graphics g, PComponent c) {
		
		Rectangle r = g.getClipBounds();
		
		final int width = c.getWidth();
		final int height = c.getHeight();
		if(c.isOpaque()) {
			Editor e = (Editor)c;
			// Disabled takes priority, then editable versus non-editable, matching the foreground
			// choice in paint.
			g.setColor(e.isEnabled() ? e.isEditable() ? e.getEditableBackground() : e.getNonEditableBackground() : e.getDisabledBackground());
			
			if(r == null) r = Rectangle.getRectangle(0, 0, width, height);

			g.fillRect(r.x, r.y, r.width, r.height);
		}
		
		drawBackgroundImage(g, c, c.getBackgroundImage(), c.getBackgroundImageDrawStyle(), 0, 0, width, height);
		
		paint(g, c);
					
		g.setClip(r);
		
		if(r != null) Recycler.recycle(r);
	}
	
	/**
	 * Scratch array that grows to the longest string copied so far.
	 */
	private char[] buffer = new char[40];
	
	/**
	 * Returns the shared buffer, which can be longer than s and is overwritten by the next call,
	 * so only the first s.length() chars are meaningful.
	 */
	private final char[] stringToChars(String s) {
		final int length = s.length();
		if(length > buffer.length) {
			
			buffer = new char[length];
		}
		s.getChars(0, length, buffer, 0);
		return buffer;
	}
}// end EditorUIImpl class
