package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.objects.IPanel;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * GUI utility class.
 * 
 */
public class GuiUtil {

  /**
   * Cursors are cached per SWT style and reused. A cached cursor is replaced only once it has been
   * disposed.
   */
  private static Hashtable<Integer, Cursor> cursorsHash = new Hashtable<Integer, Cursor>();
  /** Reference to the current workbench window. */
  public static IWorkbenchWindow window = null;
  
  private static final String FONT = ".\\cp_preview\\resources\\font\\bje6.ttf"; //$NON-NLS-1$
  private static final int CONTROL_FRAME_SIZE_WIDTH_9 = 191;
  private static final int CONTROL_FRAME_SIZE_WIDTH_12 = 244;
  
  private static final int FRAME_HORIZONTAL_GAP_9 = 8;
  private static final int FRAME_HORIZONTAL_GAP_12 = 10;
  
  /**
   * Sets to the current workbench a specified cursor.
   * 
   * @param style cursor's style. Must be one of {@link SWT} constants, specifying the new cursor-object.
   */
  public static void setCursor(final int style) {
    // SWT widgets may only be touched on the display thread. From any other thread the change is
    // queued with asyncExec and happens after this method returns. window must be set in both
    // cases.
    if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
      setCursor0(style);
    } else {
      window.getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          setCursor0(style);
        }
      });
    }
  }
  
  private static void setCursor0(int style) {
    Integer key = new Integer(style);
    Cursor cursor = cursorsHash.get(key);
    if (cursor == null || cursor.isDisposed()) {
      cursor = new Cursor(window.getShell().getDisplay(), style);
      cursorsHash.put(key, cursor);
    }
    // The cursor goes to every child shell of the workbench shell and to the workbench shell
    // itself.
    Shell[] shells = window.getShell().getShells();
    // SWT.CURSOR_ARROW clears the cursor, so the shells fall back to their default.
    if (style == SWT.CURSOR_ARROW) {
      cursor = null;
    }
    for (int i = 0; i < shells.length; i++) {
      shells[i].setCursor(cursor);
    }
    window.getShell().setCursor(cursor);
  }
  
  /**
   * Splits a string into lines of at most 75 characters, preferably at line breaks, spaces or tabs
   */
  public static String separateInLines(String string) {
    // Break rules per 75-character window. A newline in the window wins and is kept. With no space
    // or tab the text is cut hard at 75. Otherwise the break follows whichever of the last space
    // or the last tab comes later. Example: 80 letters with no whitespace give 75 letters, a
    // newline, then 5 letters. A null string throws NullPointerException.
    String res = "";
    // define max line length
    int length = 75;
    String tmp;
    int spaceInd, tabInd;
    while(string.length() > length) {
      tmp = string.substring(0, length);
      spaceInd = tmp.lastIndexOf(" ");
      tabInd = tmp.lastIndexOf("\t");

      int lineInd = tmp.lastIndexOf("\n");
      if(lineInd != -1) {
        res += string.substring(0, lineInd+1);
        string = string.substring(lineInd+1);
      } else if(spaceInd == -1 && tabInd == -1){
        res += tmp + "\n";
        string = string.substring(length);
      } else {
        if(spaceInd > tabInd ) {
          // Divide by whitespace
          if(spaceInd < length) {
            res += tmp.substring(0, spaceInd + 1) + "\n";
            string = string.substring(spaceInd +1);
          } else {
            res += tmp + "\n";
            string = string.substring(length);
          }
        } else if(tabInd > spaceInd ){
          // Divide by tabulator
          if(tabInd < length - 1) {
            // A tab break keeps the tab and the next character on the current line before the
            // inserted newline. A tab at index 74 falls back to a hard cut.
            res += tmp.substring(0, tabInd + 2) + "\n";
            string = string.substring(tabInd + 2);
          } else {
            res += tmp + "\n";
            string = string.substring(length);
          }
        } 
      }
    }
    res += string;
    return res;
  }
  
  
  /**
   *  Verification whether the control is a child of the composite
   */
  public static boolean isChildOf(Composite parent, Control child) {
    // A control counts as a child of itself. A null child gives false.
    while (child != null) {
      if(child == parent) {
        return true;
      }
      child = child.getParent();
    }
    return false;
  }
  
  /**
   * Calculates the width of the space on control frame for text label
   */
  private static double getControlFrameWidth(IPanel.Types panelType, int columns) {
    // Any type other than P9 uses the P12 sizes. Example: P9 with 2 columns is 2*191 + 1*8 = 390
    // px.
    return panelType == IPanel.Types.P9 ? 
        columns * CONTROL_FRAME_SIZE_WIDTH_9 + (columns - 1) * FRAME_HORIZONTAL_GAP_9 :   
        columns * CONTROL_FRAME_SIZE_WIDTH_12 + (columns - 1) * FRAME_HORIZONTAL_GAP_12;
  }
  
  /**
   * Checks the correctness of text label length for control frame
   */
  private static boolean checkControlFrameTextWidth(IPanel.Types panelType, String text, boolean isRocker, final int columns, double coeff, GC gc) {
    int hgap = panelType == IPanel.Types.P12 ? 10 : 6;
    Point pt = gc.stringExtent(text);
    // Adds 2 px between each pair of characters and the gap on both sides. Example: 10 characters
    // on P12 add 18 + 10 + 10 = 38 px to the measured extent.
    double textWidth = pt.x + (text.length() - 1) * 2 + hgap + hgap;
    double controlFrameWidth = getControlFrameWidth(panelType, columns);
    if(isRocker) {
      // A rocker gets half the frame less 2 px, so a 390 px frame leaves 194 px.
      controlFrameWidth = (controlFrameWidth - 2) / 2;
    }
    return textWidth <= controlFrameWidth;
  }
  
  /**
   * Checks the correctness of text label length for bubble
   */
  private static boolean checkBubbleTextWidth(IPanel.Types panelType, String text, boolean isRocker, double coeff, GC gc) {
    int hgap = panelType == IPanel.Types.P12 ? 10 : 8;
    Point pt = gc.stringExtent(text);
    double textWidth = pt.x + (text.length() - 1) * 2 + hgap + hgap;
    // Fixed bubble widths: on P12, 246 px, or 122 px for a rocker; otherwise 143 px, or 72 px for
    // a rocker.
    double bubbleWidth =  panelType == IPanel.Types.P12 ? (isRocker ? 122 : 246) : (isRocker ? 72 : 143);
    return textWidth <= bubbleWidth;
  }
  
  /**
   * Checks whether the text fits into the width of a control frame or of a bubble
   */
  public static boolean calcWidth(IPanel.Types panelType, boolean isCF, String text, boolean isRocker, int columns) {
    double coeff = panelType == IPanel.Types.P12 ? 1.27 : 1.25;

    // Display.getCurrent() is null off the display thread, so this must run on it. The font file
    // path is relative to the working directory and is loaded on every call.
    Display display = Display.getCurrent();
    display.loadFont(FONT);
    GC gc = new GC(display);
    int size = panelType == IPanel.Types.P12 ? 14 : 11;
    // The GC and font are created per call and disposed after measuring.
    Font font = new Font(display, "FreeSans", size, SWT.NORMAL); //$NON-NLS-1$
    gc.setFont(font);
    
    boolean fits = isCF ? checkControlFrameTextWidth(panelType, text, isRocker, columns, coeff, gc) : checkBubbleTextWidth(panelType, text, isRocker, coeff, gc);
    gc.dispose();
    font.dispose();
    return fits;
  }
}
