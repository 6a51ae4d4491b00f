package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.text.CharBuffer;
import com.zalnoren.mgui.text.PPasswordField;
import com.zalnoren.mgui.text.Text;
import com.zalnoren.mgui.ui.ComponentUI;

/**
 *  This class is used as delegate which renders PPasswordField components.
 *  <code>EditorUIImpl</code> implementation for <code>Editor</code> is substituted
 *  by overriding paint() method.
 *<br><br>
 * This class layouts and draw echo characters when text is not empty or
 * <code>emptyText</code> String, if <code>Editor</code> text is empty.
 *
 * {@see com.zalnoren.mgui.text.Editor}
 */
public class PasswordFieldUIImpl extends EditorUIImpl {

    /**
     * This cache of echo characters is per instance, which is why createUI builds a new UI for
     * each field.
     */
    private CharBuffer echoString = new CharBuffer();
    
    /**
     * Creates and returns a <code>ComponentUI</code> implementation
     * for this component. A new object is created for each component.
     *
     * @param c this is the component for which UI
     *        implementation is requested.
     *
     * @return an implementation of the <code>ComponentUI</code>
     *         for this component.
     */
    public static ComponentUI createUI(PComponent c) 
    {
        return new PasswordFieldUIImpl();
    }

    /**
     * Installs this <code>PasswordFieldUIImpl</code> object and
     * <code>Editor</code> component.
     *
     * @param component the component to be initialized.
     */
    public void installUI(PComponent component) 
    {
        super.installUI(component);
    }

    /**
     * Uninstalls previously installed default properties listeners and other
     * objects related with this <code>PasswordFieldUIImpl</code> object.
     *
     * @param component the component which shoul be uninstalled
     */
    public void uninstallUI(PComponent component) 
    {
        super.uninstallUI(component);
    }

    /**
     * Paints the password field. If the text is not masked, the default
     * <code>Editor</code> painting is used; otherwise the text is rendered
     * as echo characters.
     *
     * @param g the graphics which will be painted.
     * @param component the <code>PasswordField</code> component which will be rendered.
     */
    public void paint(Graphics g, PComponent component) 
    {
        PPasswordField pf = ((PPasswordField) component);

        // An unmasked field paints exactly like a plain Editor.
        if (!pf.isTextMasked()) {
            super.paint(g, pf);

            return;
        }

        Text textList = pf.getTextList();
        // The placeholder text is shown only when the text list is empty and emptyText is
        // non-empty.
        String emptyText = textList.isEmpty()? pf.getEmptyText() : null;
        boolean useEmptyText = (emptyText != null)&&(emptyText.length() > 0);
        Color emptyTextColor = useEmptyText ? pf.getEmptyTextColor() : null;
        Insets insets = pf.getInsets();
        Font fm = pf.getFont();
        int lineHeight = fm.getHeight();
        int lineAscent = fm.getAscent();
        int tabWidth = pf.tabWidth();
        Color selectionColor = pf.getSelection();
        Color selectionForeground = pf.getSelectionForeground();
        Color foreground = null;
        boolean isRTL = pf.isRightToLeft();
        int componentWidth = pf.getWidth();
        
        int startOffset = 0;
        // The foreground is picked only for real text. The placeholder is drawn in emptyTextColor.
        if ((!useEmptyText)) {
            foreground = pf.isEnabled()
                            ? (pf.isEditable()
                                ? pf.getEditableForeground()
                                : pf.getNonEditableForeground())
                            : pf.getDisabledForeground();
        }

        boolean drawSelection = (!useEmptyText)&&(pf.isSelecting());

        g.translate(insets.left, insets.top);
        int startX = pf.getXOffset();

        // In right-to-left mode with no scroll offset, the start is shifted by the horizontal
        // insets.
        if (isRTL && (startX == 0)) {
            startX = insets.left + insets.right;
        }

        g.translate(-startX, Math.min(-pf.getYOffset(), 0));

        // This centers one line vertically. For example, a height of 30, insets of 2 and 2, and a
        // line height of 16 give y = 5.
        int y = ((pf.getHeight() - (insets.top + insets.bottom + lineHeight)) / 2);
        // Only line 0 is painted. Echo characters replace the text one for one, so the widths and
        // offsets follow the echo string.
        char[] lineChars = useEmptyText? emptyText.toCharArray() : constructEchoString(textList.getLineChars(0), pf.getEchoChar());

        if (drawSelection) {
            
            //first { start, end } then char offsets
            int startPos = textList.getSelectionStartOffset();

            int endPos = textList.getSelectionEndOffset();

            // endIndex holds the selection's start character and beginIndex its end character.
            int beginIndex = textList.getSelectionCharEndOffset();
            int endIndex = textList.getSelectionCharStartOffset();

            // A backward selection is normalized. The pixel pair and the character pair are
            // swapped together so that they stay matched.
            if (startPos > endPos) {
                int temp = startPos;
                startPos = endPos;
                endPos = temp;
                
                temp = beginIndex;
                beginIndex = endIndex;
                endIndex = temp;
            }

            //draw layers of the selectionColor
            g.setColor(selectionColor);
            // The selection background is filled before any text so that the characters draw over
            // it.
            g.fillRect(startPos, y,
                 (endPos - startPos), lineHeight);

            //draw first unselected part of the text
            g.setColor(foreground);
            drawChars(Text.subchars(lineChars, 0, endIndex),
                isRTL? (componentWidth - textList.getTabbedTextWidth(lineChars, lineChars.length)) : 0,
                (y + lineAscent), g, tabWidth);

            //draw second unselected part of the text
            drawChars(Text.subchars(lineChars, beginIndex,
                    (lineChars.length - beginIndex)), endPos, (y + lineAscent),
                g, tabWidth);

            //draw selected part of the text with differently colored background.
            g.setColor(selectionForeground);
            // The selected characters are drawn last, in the selection foreground, starting at the
            // selection's left pixel.
            drawChars(Text.subchars(lineChars, endIndex,
                    (beginIndex - endIndex)), startPos, (y + lineAscent), g, tabWidth);
        } else {
            g.setColor(useEmptyText? emptyTextColor : foreground);
            
            drawChars(lineChars, isRTL? (componentWidth - textList.getTabbedTextWidth(lineChars, lineChars.length)) : 0,
                (y + lineAscent), g, pf.tabWidth());
        }

        if (pf.hasFocus()) {
            // In right-to-left mode, the cursor sits one pixel to the left.
            int x = pf.getCursorX() + (isRTL ? (-1) : 0);
            int y1 = y;
            g.setColor(pf.getCursorColor());
            // The end point is inclusive, so the line spans exactly lineHeight pixels.
            g.drawLine(x, y1, x, (y1 + lineHeight - 1));
        }

        g.translate(startX, pf.getYOffset());
        // This undoes the insets translation from the start of paint.
        g.translate(-insets.left, -insets.top);
        Recycler.recycle(insets);
    }
    
    /**
     * Builds an array of echo characters as long as the given line chars.
     * The cached echo buffer is reset when the echo character changes.
     * 
     * @param lineChars is the line chars of the current text.
     * @param echoChar the character used to mask the text.
     * @return a char[] which contain echoChar elements.
     */
    private char[] constructEchoString(char[] lineChars, char echoChar) {
        // The buffer holds a single repeated character, so checking its first character is enough
        // to detect a changed echo character.
        if (echoString.length() > 0) {
            if (echoChar != echoString.charAt(0)) {
                echoString.delete(0, echoString.length());
            }
        }

        int lineCharsLength = lineChars.length;
        int echoStringLength = echoString.length();
        
        // The buffer only grows and is never trimmed; shorter lines take a prefix. For example,
        // with 8 cached characters, a line of 5 returns the first 5, and a line of 12 appends 4.
        for(int i = echoStringLength; i < lineCharsLength; i++) {
            echoString.insert(i, echoChar);
        }
        
        return echoString.charsubstring(0, lineCharsLength);
    }
}
