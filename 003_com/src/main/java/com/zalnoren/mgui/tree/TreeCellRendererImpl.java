package com.zalnoren.mgui.tree;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * Default renderer of the PTree's nodes.
 */

public class TreeCellRendererImpl extends PLabel implements TreeCellRenderer {
  /**
   * Whether the item is selected.
   */
  protected boolean selected;

  /**
   * Image of the closed node.
   */
  protected Image closedIcon;

  /**
   * Image of the leaf node.
   */
  protected Image leafIcon;

  /**
   * Image of the opened state of the node.
   */
  protected Image openIcon;

  /**
   * Color of text in not selected items.
   */
  protected Color textNonSelectionColor;

  /**
   * Color of item background in selected items.
   */
  protected Color backgroundSelectionColor;

  /**
   * Color of item background in not selected items.
   */
  protected Color backgroundNonSelectionColor;

  /**
   * The tree.
   */
  protected PTree tree;

  /**
   * The row of the item.
   */
  protected int row;

  /**
   * Whether the node is focused.
   */
  protected boolean hasFocus;

  /**
   * The color used for text of the selected nodes and for the focus rectangle.
   */
  protected Color selectionForeground;

  /**
   * Refreshes the UI.
   */
  public void updateUI() {
    setFlag(AVOID_REVALIDATE, true);
    super.updateUI();

    setLeafIcon(LookAndFeel.getLFImage("PTree", "Leaf icon"));
    setClosedIcon(LookAndFeel.getLFImage("PTree", "Closed icon"));
    setOpenIcon(LookAndFeel.getLFImage("PTree", "Opened icon"));

    backgroundSelectionColor = (LookAndFeel.getLFColor("Defaults", "Selection background"));
    textNonSelectionColor = (LookAndFeel.getLFColor("Defaults", "Foreground"));
    selectionForeground = LookAndFeel.getLFColor("Defaults", "Selection foreground");
    // Not opaque, so only the rectangles drawn in paint() cover the tree background.
    setOpaque(false);
  }

  /**
   * Set the icon used to represent open nodes.
   * 
   * @param newIcon
   *            The new open node icon.
   */
  public void setOpenIcon(Image newIcon) {
    openIcon = newIcon;
  }

  /**
   * Returns the icon used to represent open nodes.
   * 
   * @return The image of opened state
   */
  public Image getOpenIcon() {
    return openIcon;
  }

  /**
   * Sets the icon used to represent closed nodes.
   * 
   * @param newIcon
   *            The image used to represent closed nodes.
   */
  public void setClosedIcon(Image newIcon) {
    closedIcon = newIcon;
  }

  /**
   * Returns the icon used to represent closed nodes.
   * 
   * @return The icon for closed node.
   */
  public Image getClosedIcon() {
    return closedIcon;
  }

  /**
   * Sets the icon used to represent leaf nodes.
   * 
   * @param newIcon
   *            The image used for leaf nodes.
   */
  public void setLeafIcon(Image newIcon) {
    leafIcon = newIcon;
  }

  /**
   * Returns the icon used to represent leaf nodes.
   * 
   * @return The icon used for leaf state.
   */
  public Image getLeafIcon() {
    return leafIcon;
  }

  /**
   * Returns the component used for drawing the specified node. This method sets the properties of
   * the label (the renderer) with the appropriate text and icon.
   * 
   * @param tree
   *            the tree.
   * @param value
   *            string to be labeled.
   * @param row
   *            the row of the current node.
   * @param hasFocus
   *            whether the node is focused.
   * @return The renderer.
   * @see com.zalnoren.mgui.tree.TreeCellRenderer#
   * getTreeCellRendererComponent(PTree, Object,
   * boolean, boolean, boolean, int, boolean)
   */
  public PComponent getTreeCellRendererComponent(PTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // One label is reconfigured and returned for every node. Every property set here overwrites
    // what the previous node left behind.
    this.tree = tree;
    this.row = row;
    // A null value is shown as empty text.
    String stringValue = (value != null) ? value.toString() : "";
    this.hasFocus = hasFocus;
    setText(stringValue);
    setForeground(selected ? selectionForeground : textNonSelectionColor);

    Image icon;
    // Icon priority is expanded, then leaf, then closed. When the tree is disabled only the
    // disabled icon is set, and the normal icon keeps its previous value.
    boolean enabled = tree.isEnabled();
    setEnabled(enabled);
    if (!enabled) {
      if (expanded) {
        icon = getOpenIcon();
        setDisabledIcon(icon);
      } else if (leaf) {
        icon = getLeafIcon();
        setDisabledIcon(icon);
      } else {
        icon = getClosedIcon();
        setDisabledIcon(icon);
      }
    } else if (expanded) {
      icon = getOpenIcon();
      setIcon(icon);
    } else if (leaf) {
      icon = getLeafIcon();
      setIcon(icon);
    } else {
      icon = getClosedIcon();
      setIcon(icon);
    }
    PGUIUtilities.addObserver(tree, icon);
    setFont(tree.getFont());
    this.selected = selected;
    return this;
  }

  /**
   * Paints the item.
   * 
   * @param g
   *            the <code>Graphics</code> object
   *            to paint with.
   */
  public void paint(Graphics g) {
    // The fill and the focus rectangle start after the icon, so they cover only the text area. For
    // example, with icon 16, gap 4 and width 100: offset = 16 + 3 = 19 and w = 100 - 1 - 19 = 80.
    // x is 19 left-to-right, or 1 right-to-left.
    if (selected || hasFocus) {
      int offset = getTextOffset();
      int w = getWidth() - 1 - offset;
      int x = isRightToLeft() ? 1 : offset;
      if (selected) {
        g.setColor(backgroundSelectionColor);
        g.fillRect(x, 0, w, getHeight());
      }
      if (hasFocus) {
        g.setColor(selectionForeground);
        PGUIUtilities.drawDashedRect(g, x, 0, w, getHeight());
      }
    }
    super.paint(g);
  }

  /**
   * Returns the offset of the text.
   * 
   * @return The offset.
   */
  public int getTextOffset() {
    int offset = 0;
    Image icon = getIcon();
    if (icon != null) {
      offset += icon.getWidth();

      String text = getText();
      if ((text != null) && (text.length() > 0)) {
        // The gap counts only when there is text beside the icon; a gap of 0 or less adds nothing.
        offset += Math.max(0, getIconTextGap() - 1);
      }
    }
    return offset;
  }

  /**
   * Returns the preferred size of the label.
   * 
   * @return Preferred size of the label.
   */
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    if (d != null) {
      // Widens PLabel's preferred size by 3 pixels; a null size is passed through unchanged.
      d.width += 3;
    }
    return d;
  }

  /**
   * Checks whether the tree is right to left oriented.
   * 
   * @return The orientation of the tree.
   * @see com.zalnoren.mgui.PComponent#isRightToLeft()
   * PComponent.isRightToLeft()
   */
  public boolean isRightToLeft() {
    // tree is null until getTreeCellRendererComponent has run, so this must not be called before
    // then.
    return tree.isRightToLeft();
  }

  /**
   *  Disposes of the renderer object. 
   * @see com.zalnoren.mgui.tree.TreeCellRenderer#dispose()
   */
  public void dispose() {
    // Only colors that are not look-and-feel dependent are recycled; look-and-feel colors are left
    // alone.
    if (textNonSelectionColor != null && !textNonSelectionColor.isLFDependent()) {
      Recycler.recycle(textNonSelectionColor);
    }
    if (backgroundSelectionColor != null && !backgroundSelectionColor.isLFDependent()) {
      Recycler.recycle(backgroundSelectionColor);
    }
    if (backgroundNonSelectionColor != null && !backgroundNonSelectionColor.isLFDependent()) {
      Recycler.recycle(backgroundNonSelectionColor);
    }
    super.dispose();
  }
}
