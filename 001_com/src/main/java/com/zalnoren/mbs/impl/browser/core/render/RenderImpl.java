package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.RenderView;
import com.zalnoren.mbs.impl.browser.core.settings.WindowsPanel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

/**
 * This class implements the <code>Render</code> interface.
 */
public class RenderImpl implements Render {
  /**
   * Both flags are read once, when the class loads, from system properties. They are true only if
   * the property is "true" (case ignored), and changing the property later has no effect.
   */
  private static final boolean HOR_SB_DISABLED = Boolean.getBoolean("browser.render.horizontal.disabled");
  private static final boolean NO_FOCUS_BORDER = Boolean.getBoolean("browser.render.border.disabled");

  /**
   * Selection starting Node.
   */
  public static Node selectionStartNode = null;
  /**
   * Selection ending Node.
   */
  public static Node selectionEndNode = null;
  /**
   * Selection rectangle.
   */
  public Rectangle selectionRect = new Rectangle();

  /**
   * Selection mode indicator.
   */
  private boolean inSelectionMode = false;
  private boolean compsHidden = false;

  private WindowImpl frameInfo = null;
  private PScrollPane renderContainer = null;
  private RenderView renderView = null;
  /**
   * -1 means nothing is saved. Any other value is the visibility to restore on that scrollbar once
   * scrollbars are enabled again.
   */
  private int savedHorizontalVisibility = -1;
  private int savedVerticalVisibility = -1;

  /**
   * Create a render with the specified frame Info
   * 
   * @param frameInfo
   *          the frame to render
   * @param scrollBarsModel
   *          the model of the vertical/horizontal scrollbars
   */
  public RenderImpl(WindowImpl frameInfo, int scrollBarsModel) {
    // save params
    this.frameInfo = frameInfo;

    // The document must be an HTMLDocumentImpl whose body is an HTMLRenderingElementImpl, or the
    // casts throw. Appending "" turns the URL into a string, so a null URL gives "null".
    renderView = new RenderViewImpl(this.frameInfo.getURL() + "", this, ((HTMLRenderingElementImpl) (((HTMLDocumentImpl) this.frameInfo
        .getDocument()).getBody())));

    /*
     * The render container serves as the lower level of the render and holds
     * the viewport and the scrollbars.
     */
    renderContainer = ScrollPool.getScrollPane(this);
    renderContainer.setFlag(PComponent.AVOID_REVALIDATE, true);

    /*
     * The view port is under the renderView and provides the porthole through
     * which scrollbars move the renderViewContainer.
     */
    RenderViewport viewport = new RenderViewport();
    renderContainer.setViewport(null);
    renderContainer.setViewport(viewport);
    // Events from the viewport's position timer go to the browser application's event queue, so
    // the browser app must be an AbstractApp.
    viewport.setTimerThread(((AbstractApp) this.frameInfo.getBrowserApp())
        .getEventQueue());

    // add listeners for scrollbars (index 1 - vertical, index 0 - horizontal)
    renderContainer.getScrollBar(1).addChangeListener(
        this.frameInfo);
    // destroyed() removes both listeners again, so keep the two lists in step.
    renderContainer.getScrollBar(0).addChangeListener(
        this.frameInfo);

    // Visibility codes used here: 0 hidden, 1 always shown, 2 shown as needed.
    switch (scrollBarsModel) {
    case 0: // scroll bars are always visible
      if (WindowsPanel.SCROLLBARS_ENABLED) {
        renderContainer.setScrollBarVisibility(1, 1);
        if (HOR_SB_DISABLED) {
          renderContainer.setScrollBarVisibility(0, 0);
        } else {
          renderContainer.setScrollBarVisibility(0, 1);
        }
      } else {
        // With scrollbars turned off globally, both are hidden now. The visibility this mode wants
        // is kept in the saved fields so updateAdjustablesVisibility can restore it when
        // scrollbars are enabled.
        renderContainer.setScrollBarVisibility(1, 0);
        renderContainer.setScrollBarVisibility(0, 0);
        savedVerticalVisibility = 1;
        if (HOR_SB_DISABLED) {
          savedHorizontalVisibility = 0;
        } else {
          savedHorizontalVisibility = 1;
        }
      }
      break;
      
    case 1: // scroll bars are optional
      if (WindowsPanel.SCROLLBARS_ENABLED) {
        renderContainer.setScrollBarVisibility(1, 2);
        if (HOR_SB_DISABLED) {
          renderContainer.setScrollBarVisibility(0, 0);
        } else {
          renderContainer.setScrollBarVisibility(0, 2);
        }

      } else {
        renderContainer.setScrollBarVisibility(1, 0);
        renderContainer.setScrollBarVisibility(0, 0);
        savedVerticalVisibility = 2;
        if (HOR_SB_DISABLED) {
          savedHorizontalVisibility = 0;
        } else {
          savedHorizontalVisibility = 2;
        }
      }
      break;
      
    case 2: // scroll bars are never displayed
      renderContainer.setScrollBarVisibility(1, 0);
      renderContainer.setScrollBarVisibility(0, 0);
      // Saving 0 keeps the saved fields off -1. The disabled path of updateAdjustablesVisibility
      // then leaves them alone, and enabling scrollbars later restores them as hidden.
      if (!WindowsPanel.SCROLLBARS_ENABLED) {
        savedHorizontalVisibility = 0;
        savedVerticalVisibility = 0;
      }
      break;

    // An unknown model keeps the pane's default visibility and saves nothing.
    default:
      break;
    }

    // if the render container is not null - set to it the renderView
    if (renderContainer != null) {
      renderContainer.setFlag(PComponent.AVOID_REPAINT, true);

      renderContainer.setViewportView((PComponent) renderView);

      renderContainer.setFlag(PComponent.AVOID_REPAINT, false);
      
      // Focus borders are removed from all three layers (view, pane and viewport) together.
      if (NO_FOCUS_BORDER) {
        ((PComponent) renderView).setFocusBorder(null);
        ((PComponent) renderView).setFocusBorderPainted(false);
        renderContainer.setFocusBorder(null);
        renderContainer.setFocusBorderPainted(false);
        viewport.setFocusBorder(null);
        viewport.setFocusBorderPainted(false);
      }
    }
  }

  /**
   * set the max width - calls through to render view
   * 
   * @param MaxWidth -
   *          int
   */
  public void setMaxWidth(int MaxWidth) {
    renderView.setMaxWidth(MaxWidth);
  }

  /**
   * get the max width - calls through to render view
   * 
   * @return Returns int
   */
  public int getMaxWidth() {
    return renderView.getMaxWidth();
  }

  /**
   * Update the Scroll Bar Increments
   */
  public void updateScrollBarsIncrement() {
    // Horizontal steps move 30 pixels and vertical steps 20. A block scroll is 30 pixels less than
    // the visible size, so part of the previous page stays in view; for example, a 240-pixel-wide
    // pane gives a horizontal block of 210. The sizes are read now, so call this again after a
    // resize.
    renderContainer.getScrollBar(0).setUnitIncrement(30); // Left
                                                          // or
                                                          // Right
    renderContainer.getScrollBar(0).setBlockIncrement(
        renderContainer.getSize().width - 30); // Left or Right by Block
    renderContainer.getScrollBar(1).setUnitIncrement(20); // Up
                                                          // or
                                                          // Down
    renderContainer.getScrollBar(1).setBlockIncrement(
        renderContainer.getSize().height - 30); // Up or Down by Block
  }

  /**
   * Used to tell the render that it has been destroyed. It in turn will tell
   * the render view.
   */
  private void destroyed() {
    ((PComponent) renderView).dispose();
    ((RenderViewImpl) renderView).destroyed();

    // The pooled pane is released before its listeners are removed. After this method renderView,
    // renderContainer and frameInfo are null, and most methods of this render would throw.
    ScrollPool.freeScroll(renderContainer);
    renderView = null;
    if (renderContainer != null) {
      PScrollBar pscrollbarV = renderContainer
          .getScrollBar(1);
      PScrollBar pscrollbarH = renderContainer
          .getScrollBar(0);
      if (pscrollbarV != null) {
        renderContainer.getScrollBar(1).removeChangeListener(
            frameInfo);
      }
      if (pscrollbarH != null) {
        renderContainer.getScrollBar(0)
            .removeChangeListener(frameInfo);
      }
      renderContainer = null;
    }

    frameInfo = null;

    // The selection nodes are static and shared by every render, so destroying any render clears
    // the selection for all of them.
    selectionStartNode = null;
    selectionEndNode = null;
  }

  /**
   * Set scrollbar value.
   */
  public void setHorizontalAdjustableValue(int value) {
    renderContainer.getScrollBar(0).setValue(value);
  }

  /**
   * Get scrollbar value.
   */
  public int getHorizontalAdjustableValue() {
    return renderContainer.getScrollBar(0).getValue();
  }

  /**
   * Check the visibility of the horizontal scroll bar.
   * 
   * @return - the visibility of the horizontal scroll bar
   */
  public boolean isHorizontalScrollable() {
    return (renderContainer.getScrollBar(0).isVisible());

  }

  /**
   * Set scrollbar value.
   * 
   * @param value
   *          the value to set
   */
  public void setVerticalAdjustableValue(int value) {
    renderContainer.getScrollBar(1).setValue(value);
  }

  /**
   * Get scrollbar value.
   * 
   * @return int - the value
   */
  public int getVerticalAdjustableValue() {

    return renderContainer.getScrollBar(1).getValue();
  }

  /**
   * Check the visibility of the vertical scroll bar.
   * 
   * @return - the visibility of the vertical scroll bar
   */
  public boolean isVerticalScrollable() {
    return (renderContainer.getScrollBar(1).isVisible());
  }

  /**
   * updates the visibility of the scroll bars
   */
  public void updateAdjustablesVisibility(boolean skipReset) {
    boolean differs = false;
    // The max width is -1 when fitting to width and -30000 otherwise. A change in either counts as
    // a difference.
    if (WindowsPanel.FIT_TO_WIDTH_ENABLED) {
      if (getMaxWidth() != -1) {
        differs = true;
      }
      setMaxWidth(-1);
    } else {
      if (getMaxWidth() != -30000) {
        differs = true;
      }
      setMaxWidth(-30000);
    }
    if (WindowsPanel.SCROLLBARS_ENABLED) {
      // When enabled, each saved visibility is restored and then reset to -1, so it is restored
      // only once.
      if (savedHorizontalVisibility != -1) {
        renderContainer.setScrollBarVisibility(0,
            savedHorizontalVisibility);
        savedHorizontalVisibility = -1;
        differs = true;
      }
      if (savedVerticalVisibility != -1) {
        renderContainer.setScrollBarVisibility(1,
            savedVerticalVisibility);
        savedVerticalVisibility = -1;
        differs = true;
      }
    } else {
      // When disabled, the current visibility is saved only if nothing is saved yet. A second call
      // therefore cannot overwrite the saved value with the hidden state.
      if (savedHorizontalVisibility == -1) {
        savedHorizontalVisibility = renderContainer
            .getScrollBarVisibility(0);
        renderContainer.setScrollBarVisibility(0, 0);
        differs = true;
      }
      if (savedVerticalVisibility == -1) {
        savedVerticalVisibility = renderContainer
            .getScrollBarVisibility(1);
        renderContainer.setScrollBarVisibility(1, 0);
        differs = true;
      }
    }

    if (differs) {
      boolean scaleImage = false;
      Rectangle rect = PoolManager.getRectangle();
      // The pane's current bounds are applied again, unchanged, after the settings change. The
      // pooled rectangle must be recycled.
      renderContainer.getBounds(rect);
      renderContainer.setBounds(rect);
      PoolManager.recycleRectangle(rect);
      // Callers that pass true skip the width reset and the update request.
      if (!skipReset) {
        resetAllMinMaxWidth();
        needUpdate();
      }
    }
  }

  /**
   * @see Render.addNode(Node node)
   */
  public void addNode(Node node) {
    // Nodes with a non-zero position type are also registered as non-static with the document.
    // removeNode undoes this the same way, so keep the two tests identical.
    if ((node instanceof HTMLRenderingElement)
        && ((HTMLRenderingElement) node).getPositionType() != 0) {
      ((HTMLDocumentImpl) frameInfo.getDocument()).addNonStatic(node);
    }
    renderView.addNode(node);
  }

  /**
   * @see Render.removeNode(Node node)
   */
  public void removeNode(Node node) {
    if ((node instanceof HTMLRenderingElement)
        && ((HTMLRenderingElement) node).getPositionType() != 0) {
      ((HTMLDocumentImpl) frameInfo.getDocument()).removeNonStatic(node);
    }
    renderView.removeNode(node);
  }
  
  /**
   * Method updating one or more images.
   * 
   * @param image
   *          the image to update
   */
  public void updateImage(HTMLImageElementImpl image) {
    // Images with position type 1 or 2 go through needUpdate(element) rather than the image-only
    // update.
    if (((HTMLRenderingElementImpl)image).getPositionType() != 1 &&
        ((HTMLRenderingElementImpl)image).getPositionType() != 2) {
      renderView.updateImage(image);
    }
    else {
      renderView.needUpdate(image);
    }
  }

  /**
   * @see Render.needUpdate()
   */
  public void needUpdate() {
    renderView.needUpdate();
  }

  public void needUpdate(HTMLRenderingElement absoluteNode) {
    renderView.needUpdate(absoluteNode);
  }
  
  public void checkForUpdate() {
    renderView.checkForUpdate();
  }
  
  /**
   * @see Render.repaintNode(Node node)
   */
  public void repaintNode(Node node) {
    // A null node means the whole body. Any other node must be an HTMLRenderingElement.
    if (node == null) {
      node = ((HTMLDocumentImpl) frameInfo.getDocument()).getBody();
    }
    Rectangle bounds = PoolManager.getRectangle();
    ((HTMLRenderingElement) node).getElementBounds(bounds);
    // After destroyed() renderView is null and no repaint is requested. The pooled rectangle is
    // still recycled.
    if (renderView != null) {
      renderView.needRepaint(bounds);
    }
    PoolManager.recycleRectangle(bounds);
  }

  /**
   * @see Render.repaintRectangle(Rectangle rect)
   */
  public void repaintRectangle(Rectangle rect) {
    // A null rectangle repaints the bounds of the whole body.
    if (rect == null) {
      Rectangle newRect = PoolManager.getRectangle();
      ((HTMLRenderingElement) ((HTMLDocumentImpl) frameInfo.getDocument())
          .getBody()).getElementBounds(newRect);
      renderView.needRepaint(newRect);
      PoolManager.recycleRectangle(newRect);
    } else {
      renderView.needRepaint(rect);
    }
  }

  /**
   * @see Render.removeAllNodes()
   */
  public void removeAllNodes() {
    // The repaint thread stops first, so nothing paints during teardown. The view is detached and
    // the pane removed from its parent only if the pane is not already disposed.
    renderView.stopRepaintThread();

    if (!renderContainer.isDisposed()) {
      renderContainer.setViewportView(null);
      if (frameInfo.getBrowserView() != null) {
        PComponent parent = frameInfo.getBrowserView().getComponent();
        if (parent != null) {
          parent.remove(renderContainer);
        }
      }
    }
    destroyed();
  }

  /**
   * @see Render.isLayoutAwaited()
   */
  public boolean isLayoutAwaited() {
    return renderView.isLayoutAwaited();
  }

  /**
   * @see Render.clearSelection()
   */
  public void clearSelection() {
    // These nodes are static, so this clears the selection held for every render.
    selectionStartNode = null;
    selectionEndNode = null;
    HTMLElementImpl body = ((HTMLDocumentImpl) frameInfo
        .getDocument()).getBody();

    if (body instanceof HTMLRenderingElement) {
      ((HTMLRenderingElement) body).clearSelection();
    }
  }

  /**
   * @see Render.setSelectionBounds
   */
  public void setSelectionBounds(int startX, int startY, int endX, int endY) {
    HTMLElementImpl body = ((HTMLDocumentImpl) frameInfo
        .getDocument()).getBody();
    // The shared start and end nodes are cleared before the body sets its bounds. makeSelection
    // then works only from what that call leaves in them.
    selectionStartNode = null;
    selectionEndNode = null;
    if (body instanceof HTMLRenderingElement) {
      ((HTMLRenderingElement) body).setSelectionBounds(startX, startY, endX,
          endY);
    }
    makeSelection((Node) body);
  }

  /**
   * Makes selection by nodes.
   * 
   * @param node -
   *          the Node to start from.
   */
  private void makeSelection(Node node) {
    // Walks the siblings and descends into containers. Leaves between the start and end nodes are
    // fully selected and all other leaves are cleared. The start and end nodes themselves are
    // skipped, so they keep their own partial selection. inSelectionMode carries across recursion
    // levels, so a selection can span nested containers.
    while (node != null) {
      // If the start and end nodes are the same, the node is treated as the end and selection mode
      // is turned off.
      if (node == selectionStartNode && node != selectionEndNode) { // start
                                                                    // selection
                                                                    // mode
        inSelectionMode = true;
        node = node.getNextSibling(); // go to the next selected node
        continue;
      } else if (node == selectionEndNode) { // end selection mode
        inSelectionMode = false;
        node = node.getNextSibling();
        continue;
      }

      if (node instanceof HTMLContainer) {
        makeSelection(node.getFirstChild());
      } else if (node instanceof HTMLRenderingElement) {
        if (inSelectionMode) {
          ((HTMLRenderingElement) node).setSelectionAll();
        } else {
          ((HTMLRenderingElement) node).clearSelection();
        }
      }

      node = node.getNextSibling();
    }
  }

  /**
   * selects all document
   */
  public void setSelectionAll() {
    HTMLElementImpl body = ((HTMLDocumentImpl) frameInfo
        .getDocument()).getBody();

    if (body instanceof HTMLRenderingElement) {
      ((HTMLRenderingElement) body).setSelectionAll();
    }
  }

  /**
   * @see Render.updateSelection()
   */
  public void updateSelection() {
    checkUpdateSelection(((HTMLDocumentImpl) frameInfo.getDocument()).getBody());
  }

  /**
   * Checks and updates selections of the child nodes.
   * 
   * @param firstNode
   *          the first node
   */
  private void checkUpdateSelection(Node firstNode) {
    while (firstNode != null) {
      // An element flagged for a selection update is repainted as a whole and not descended into.
      // Otherwise its children are checked. Nodes that are not rendering elements are neither
      // repainted nor searched.
      if (firstNode instanceof HTMLRenderingElement) {
        if (((HTMLRenderingElement) firstNode).getNeedUpdateSelection()) {
          Rectangle rect = PoolManager.getRectangle();
          ((HTMLRenderingElement) firstNode).getElementBounds(rect);
          renderView.needRepaint(rect);
          PoolManager.recycleRectangle(rect);
        } else {
          checkUpdateSelection(firstNode.getFirstChild());
        }
      }

      if (firstNode != null) {
        firstNode = firstNode.getNextSibling();
      }
    }
  }

  /**
   * Gets the selection position
   */
  public int getSelectionPositionY() {
    // Returns -1 when there is no selection. The start node must be an HTMLRenderingElement.
    return selectionStartNode != null ? ((HTMLRenderingElement) selectionStartNode)
        .getElementTop()
        : -1;
  }

  /**
   * Scroll to selected text.
   * 
   * @param node
   *          the node containing the text to scroll to
   */
  public void scrollToNode(Node node) {
    if (node == null || !(node instanceof HTMLRenderingElement)) {
      return;
    }
    Rectangle nodeBounds = PoolManager.getRectangle();
    ((HTMLRenderingElement) node).getElementBounds(nodeBounds);

    if (node instanceof HTMLText) {
      if (((HTMLText) node).hasSelection()) {
        int start = ((HTMLText) node).getSelectionStartIndex();
        int end = ((HTMLText) node).getSelectionEndIndex();
        // A selection end of 0 is treated as the end of the text. An end equal to the length is
        // moved back to the last character index before looking up its location.
        if( end == 0 ) {
          end = ((HTMLText)node).getLength() - 1;
        } // if
        if( end == ((HTMLText)node).getLength() ) {
          end--;
        } // if
        Point p1 = PGUIUtilities.getPoint(0, 0);
        Point p2 = PGUIUtilities.getPoint(0, 0);

        // Only x and width are narrowed to the selected span, and y stays the element's top. For
        // example, p1.x = 40 and p2.x = 10 give x = 10 and width = 40 - 10 + 1 = 31. If either
        // lookup fails, the whole element's bounds are used.
        if (((HTMLText) node).getLocationOfIndex(start, p1)
            && ((HTMLText) node).getLocationOfIndex(end, p2)) {
          nodeBounds.x = p1.x < p2.x ? p1.x : p2.x;
          nodeBounds.width = p1.x > p2.x ? p1.x : p2.x;
          nodeBounds.width = nodeBounds.width - nodeBounds.x + 1;
        }

        Recycler.recycle(p1);
        Recycler.recycle(p2);

      }
    }

    Rectangle portLocation = PoolManager.getRectangle();

    renderContainer.getViewport().getBounds(portLocation);

    Rectangle bounds = PoolManager.getRectangle();

    renderView.getRenderViewContainer().getBounds(bounds);

    // The viewport keeps its width and height, but its origin becomes the negated offset of the
    // view container. For example, a container at y = -120 means y = 120 is at the top of the
    // viewport.
    portLocation.x = -bounds.x;
    portLocation.y = -bounds.y;
    // Vertically the node's top is always brought to the viewport's top, whichever direction that
    // needs.
    if (nodeBounds.y < portLocation.y) {
      int dy = portLocation.y - nodeBounds.y;
      setVerticalAdjustableValue(getVerticalAdjustableValue() - dy);
    } else if (nodeBounds.y > portLocation.y) {
      int dy = nodeBounds.y - portLocation.y;
      setVerticalAdjustableValue(getVerticalAdjustableValue() + dy);
    }

    // Horizontally the render scrolls only when the node sticks out. In both cases the node's left
    // edge is aligned with the viewport's left edge.
    if (nodeBounds.x < portLocation.x) {
      int dx = portLocation.x - nodeBounds.x;
      setHorizontalAdjustableValue(getHorizontalAdjustableValue() - dx);
    } else if (nodeBounds.x + nodeBounds.width > portLocation.x
        + portLocation.width) {
      int dx = nodeBounds.x - portLocation.x;
      setHorizontalAdjustableValue(getHorizontalAdjustableValue() + dx);
    }

    // All three pooled rectangles must go back to the pool on every path past the early return.
    PoolManager.recycleRectangle(bounds);
    PoolManager.recycleRectangle(portLocation);
    PoolManager.recycleRectangle(nodeBounds);
  }

  /**
   * Set the size of the outer container.
   * 
   * @param width
   *          ,height the new dimensions
   */
  public void setRenderContainerSize(int width, int height) {
    renderContainer.setSize(width, height);
  }

  /**
   * get the RenderContainer
   * 
   * @return returns PComponent
   */
  public PComponent getRenderContainer() {
    return renderContainer;
  }

  /**
   * get the Clip
   * 
   * @return returns PComponent
   */
  public PComponent getRenderClip() {
    return renderContainer.getViewport();
  }

  /**
   * get the RenderView
   * 
   * @return returns PComponent
   */
  public PComponent getRenderView() {
    return renderView.getRenderViewContainer();
  }

  /**
   * set the Clip
   * 
   * @param isSmall
   *          - boolean
   */
  public void setSmallClip(boolean isSmall) {
    renderView.setSmallClip(isSmall);
  }

  /**
   * @see Render.getFrameInfo()
   */
  public WindowImpl getFrameInfo() {
    return frameInfo;
  }

  /**
   * @see Render.getBody()
   */
  public HTMLElementImpl getBody() {
    return ((HTMLDocumentImpl) frameInfo.getDocument()).getBody();
  }

  /**
   * @see Render.getNonStatics()
   */
  public PaintNode getNonStatics() {
    if( frameInfo == null ) {
      return null;
    } // if
    HTMLDocumentImpl doc = (HTMLDocumentImpl) frameInfo.getDocument();
    if( doc == null ) {
      return null;
    } // if
    return doc.getNonStatics();
  }
  
  /**
   * @see com.zalnoren.mbs.impl.browser.core.render.interfaces.Render#scaleImage(boolean)
   */
  public void scaleImage(boolean isSmall) {
    renderView.scaleImage(isSmall);
  }

  /**
   * Outputs the page as string (to see what was parsed and see what will be
   * visualized).
   * 
   * @return String - containing the page
   */
  public String getFrameAsString() {
    StringBuffer sb = new StringBuffer();
    getFrameAsString2(sb, getBody());
    return sb.toString();
  }

  /**
   * @param sb
   *          -
   * @param node
   *          -
   */
  private void getFrameAsString2(StringBuffer sb, Node node) {
    while (node != null) {
      // Text inside select and button elements is left out. Only text and line breaks produce
      // output, and other leaf elements add nothing.
      if (node instanceof HTMLContainer && !(node instanceof HTMLSelectElementImpl)
          && !(node instanceof HTMLButtonElementImpl)) {
        getFrameAsString2(sb, node.getFirstChild());
      } else if (node instanceof HTMLText) {
        char[] chars = ((HTMLText) node).getCharArray();
        if (chars != null) {
          sb.append(chars);
        }
      } else if (node instanceof HTMLBRElementImpl) {
        sb.append('\n');
      }
      node = node.getNextSibling();
    }
  }

  /**
   * class to find the selection. Should only be instanciated from the
   * setSelectionBetweenIndexes method
   */
  class FindSelection {
    // indexes
    public int start = 0;
    public int end = 0;
    // current total lenght
    public int theLength = -1;
    // is set start or not
    public boolean startSet = false;
    // is set end or not
    public boolean endSet = false;
    public Node firstNode = null;
  }

  /**
   * @param start -
   * @param end -
   * @param clearSelection -
   * @return Node
   */
  public Node setSelectionBetweenIndexes(int start, int end,
      boolean clearSelection) {
    // The walk fills fs, and fs.firstNode is the first text that takes the start, or null if start
    // lies beyond all text.
    FindSelection fs = new FindSelection();
    fs.start = start;
    fs.end = end;
    if (clearSelection) {
      clearSelection();
    }
    setSelectionBetweenIndexes2(getBody(), fs);
    if (fs.firstNode != null) {
      scrollToNode(fs.firstNode);
    }
    updateSelection();

    if (fs.firstNode != null) {
      // firstNode is set only in the HTMLText branch, so this cast holds.
      selectionRect.x = ((HTMLText) fs.firstNode).getElementLeft();
      selectionRect.y = ((HTMLText) fs.firstNode).getElementTop();
    } else {
      selectionRect.x = 0;
      selectionRect.y = 0;
      selectionRect.width = 0;
      selectionRect.height = 0;
    }

    return fs.firstNode;
  }

  /**
   * set the selection node between indexes
   * 
   * @param firstNode
   *          -
   * @param fs
   *          -
   */
  private void setSelectionBetweenIndexes2(Node firstNode, FindSelection fs) {
    while (firstNode != null) {
      if (firstNode instanceof HTMLContainer && !(firstNode instanceof HTMLSelectElementImpl)
          && !(firstNode instanceof HTMLButtonElementImpl)) {
        // A break counts as one character. A text adds its full length before the start and end
        // are tested against the running total.
        setSelectionBetweenIndexes2(firstNode.getFirstChild(), fs);
      } else if (firstNode instanceof HTMLBRElementImpl) {
        fs.theLength += 1;
      } else if (firstNode instanceof HTMLText) {
        int len = ((HTMLText) firstNode).getLength();
        fs.theLength += len;
        if (!fs.startSet) {
          // The local index is the global index minus the characters before this text. For
          // example, with theLength 4 after a 5-character first text, start 2 becomes 2 - (4 - 5)
          // = 3.
          if (fs.start < fs.theLength) {
            ((HTMLText) firstNode).setSelectionStartIndex(fs.start
                - (fs.theLength - len));
            ((HTMLText) firstNode).setSelectionEndIndex(len);
            fs.startSet = true;
            if (fs.firstNode == null) {
              fs.firstNode = firstNode;
            }
          }
          if (fs.end <= fs.theLength) {
            ((HTMLText) firstNode).setSelectionEndIndex(fs.end
                - (fs.theLength - len));
            fs.endSet = true;
          }
        } else {
          // Once the start is placed, each following text is selected whole until the end falls
          // within one of them.
          if (fs.end <= fs.theLength) {
            ((HTMLText) firstNode).setSelectionStartIndex(0);
            ((HTMLText) firstNode).setSelectionEndIndex(fs.end
                - (fs.theLength - len));
            fs.endSet = true;
          } else {
            ((HTMLText) firstNode).setSelectionAll();
          }
        }
      }
      // This check also runs after a container's recursive call returns, so once both ends are
      // placed every level of the walk stops.
      if (fs.startSet && fs.endSet) {
        return;
      }
      if (firstNode != null) {
        firstNode = firstNode.getNextSibling();
      }
    }
  }

  public void resetAllMinMaxWidth() {
    if (renderView != null) {
      renderView.resetAllMinMaxWidth();
    }
  }
}
