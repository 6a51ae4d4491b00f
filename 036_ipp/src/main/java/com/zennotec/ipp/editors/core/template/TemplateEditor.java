/*
 * Shows one IObject in a two-tab editor. The first tab holds a title, a preview area and a finish
 * button. The second tab holds a fixed-size scrolling panel with an ObjectTreeItem built for the
 * object. The constructor builds both tabs once; setData then swaps the object listener to the new
 * object, disposes the old preview, rebuilds the whole second tab through layoutObjects and puts a
 * ControlFrameView or an image label into the first tab. Both titles end with the crossCount
 * suffix, which updateCrossCount recomputes on each object event. A finish button saves a template
 * to its file and returns to the editor stored under "oldEditor".
 */
package com.zennotec.ipp.editors.core.template;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.IEditorChanger;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.Editor;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import com.zennotec.ipp.editors.core.screen.ControlFrameView;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;
import com.zennotec.ipp.editors.core.screen.PageEditor;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The editor is its own listener for three things: resizes of the objects scroller and its first
 * panel, the two finish buttons, and change events from the object it currently shows.
 */
public class TemplateEditor extends Editor implements ControlListener, SelectionListener, IObjectListener {

    /**
     * These colors and fonts are shared by every instance. The first constructor creates them on
     * its display, and tabsBackground being null is the guard that decides whether they still need
     * creating.
     */
    static Color tabsBackground = null;
    static Color tabsSelectionBackground = null;
    static Color tabsAbsoluteBackground = null;
    static Color tabContentsBackground = null;
    static Font tabFont = null;
    static Font headLineFont = null;
    static Color neutral = null;
    static Color rtcColor = null;

    /**
     * Holds only the first panel of the objects tab. The object tree is created inside inners[0],
     * and clear() disposes that panel's first child.
     */
    Composite[] inners;
    /**
     * Preview area of the first tab. It sits below the title, and setData places either a
     * ControlFrameView or an image label into it.
     */
    Composite inner;
    Composite parent = null;

    CTabFolder tabFolder = null;

    Composite controlElements = null;

    Composite objects = null;

    ControlFrameView controlFrame = null;

    CLabel title;
    Button finish = null;
    CLabel objectsTitle;

    /**
     * Fixed-size scroller of the objects tab. A new one replaces it each time layoutObjects runs,
     * and controlResized lays out whichever one is current.
     */
    ScrolledComposite scrolled = null;

    private ObjectTreeItem objectTree;

    Label picture;
    /**
     * The start value is replaced in the constructor by the real vertical scroll bar width. It is
     * then used as the width of the right-hand white spacers so they line up with the scroll bar.
     */
    private int scrollWidth = 16;

    /**
     * Builds the tab folder inside a scroller, then fills both tabs. layoutObjects receives
     * whatever data is set at this point; when none is set, the objects title reads "No Data" and
     * no tree is built.
     */
    public TemplateEditor(Composite parent, int style) {
        super(parent, style);

        // Colors allocated here belong to the display and are kept in static fields, so only the
        // first editor creates them.
        if (tabsBackground == null) {
            tabsBackground = new Color(getDisplay(), 176, 181, 184);
            tabsSelectionBackground = new Color(getDisplay(), 122, 131, 136);
            tabsAbsoluteBackground = new Color(getDisplay(), 255, 255, 255);
            tabContentsBackground = new Color(getDisplay(), 241, 241, 241);
            neutral = new Color(getDisplay(), 153, 153, 153);
            tabFont = FontsHolder.ARIAL_9_BOLD;
            headLineFont = FontsHolder.ARIAL_18_NONE;
        }

        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginLeft = 0;
        gl.marginRight = 23;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        this.setLayout(gl);
        this.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // INHERIT_FORCE makes children draw this white background unless they set their own color,
        // which the tabs below do.
        this.setBackgroundMode(SWT.INHERIT_FORCE);

        GridData gd = new GridData(GridData.FILL_BOTH);
        ScrolledComposite scrolled = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
        scrolled.setLayoutData(gd);
        tabFolder = new CTabFolder(scrolled, SWT.NONE);
        scrolled.setContent(tabFolder);
        scrolled.getVerticalBar().setIncrement(20);
        scrolled.getHorizontalBar().setIncrement(20);
        scrolled.setMinSize(756 + scrolled.getVerticalBar().getSize().x, 371);
        this.scrollWidth = scrolled.getVerticalBar().getSize().x;
        tabFolder.setSimple(true);
        tabFolder.setBorderVisible(false);
        tabFolder.setTabHeight(27);
        tabFolder.setForeground(getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        tabFolder.setSelectionForeground(getDisplay().getSystemColor(
                SWT.COLOR_WHITE));

        tabFolder.setFont(tabFont);

        // A two-stop gradient of one color at 100 percent draws a flat tab strip. The plain
        // background set next colors the folder body behind the tabs.
        tabFolder.setBackground(new Color[] { tabsBackground, tabsBackground },
                new int[] { 100 }, true);
        tabFolder.setBackground(tabsAbsoluteBackground);
        tabFolder.setSelectionBackground(tabsSelectionBackground);
        tabFolder.marginWidth = 0;
        tabFolder.setBounds(0, 0, 756 + scrolled.getVerticalBar().getSize().x,
                371);

        CTabItem controlElementsItem = new CTabItem(tabFolder, SWT.NONE);
        controlElementsItem
                .setText(Messages.getString("editors.common.controlElementsItem")); //$NON-NLS-1$

        CTabItem objectsItem = new CTabItem(tabFolder, SWT.NONE);
        objectsItem.setText(Messages
                .getString("editors.common.objectsItem")); //$NON-NLS-1$

        // Both tab bodies are children of the folder itself, as CTabItem.setControl requires.
        controlElements = new Composite(tabFolder, SWT.NONE);

        objects = new Composite(tabFolder, SWT.NONE);

        controlElementsItem.setControl(controlElements);

        objectsItem.setControl(objects);

        tabFolder.setSelection(0);

        layoutControlFrame();
        layoutObjects(getData());
        this.layout(true);
    }

    /**
     * Asks the tree to refresh by passing a null property change. Does nothing until setData or
     * the constructor has built a tree.
     */
    public void refreshObjectTree() {
        if (objectTree != null)
            objectTree.propertyChange(null);
    }

    /**
     * Fixed height of the objects scroller. The scroller overrides and the first panel's minimum
     * height read this value, and setData resets it to 296 for objects that are neither templates
     * nor cross references.
     */
    int heightScolled = 296;
    Button finish2;
    Label whiteSpace00;
    Label bottom;

    /**
     * Lays out a two-column grid. The title, the preview area, the finish button and a 5-pixel
     * bottom strip stack down the left column. One white spacer fills the right column across all
     * four rows with a width of scrollWidth plus a 6-pixel indent.
     */
    private void layoutControlFrame() {

        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.marginTop = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 6;
        gl.marginRight = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        controlElements.setLayout(gl);
        controlElements.setBackground(tabsSelectionBackground);

        title = new CLabel(controlElements, SWT.NONE);
        title.setBottomMargin(13);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        gd.heightHint = 42;
        gd.horizontalSpan = 1;

        title.setBackground(tabsSelectionBackground);

        title.setLayoutData(gd);
        title.setForeground(getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        title.setFont(headLineFont);
        // crossCount is still empty at construction, so the title only gains a suffix after
        // setData.
        title.setText(Messages
                .getString("editors.template.TemplateEditor.title") + crossCount); //$NON-NLS-1$

        Label whiteSpace = new Label(controlElements, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        gd.verticalSpan = 4;
        gd.widthHint = scrollWidth;
        gd.horizontalIndent = 6;
        whiteSpace.setLayoutData(gd);
        whiteSpace.setBackground(tabsAbsoluteBackground);

        // Location values 0 and 0 are stored on the preview area under the keys "x" and "y", next
        // to its layout.
        inner = new Composite(controlElements, SWT.NONE);
        inner.setLayout(new GridLayout(1, false));
        gd = new GridData(GridData.FILL_BOTH);
        gd.verticalIndent = 0;
        inner.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        inner.setLayoutData(gd);
        inner.setData("x", 0); //$NON-NLS-1$
        inner.setData("y", 0); //$NON-NLS-1$

        finish = new Button(controlElements, SWT.NONE);
        finish.setText(Messages
                .getString("editors.template.TemplateEditor.finish"));
        gd = new GridData();
        gd.verticalIndent = 5;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.BEGINNING;
        // Centers the button within the 756-pixel content width. For example, a button 80 pixels
        // wide gets an indent of 378 - 40 = 338.
        gd.horizontalIndent = (756 / 2)
                - (finish.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2);
        gd.heightHint = 20;

        finish.setLayoutData(gd);
        finish.addSelectionListener(this);
        finish.setData("finish", true);

        //bound label
        bottom = new Label(controlElements, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 5;
        bottom.setLayoutData(gd);

        controlElements.layout(true);
    }

    /**
     * Suffix such as " [3 <text>]" appended to both titles. It is empty unless the current object
     * is a cross reference with a non-null reference list.
     */
    String crossCount = "";

    /**
     * Builds the objects tab as a two-column grid. The first row holds the title and a 24x42 white
     * spacer. Below it a fixed-size scroller spans both columns. Template and cross-reference
     * objects then get a second finish button with a 17-pixel spacer. Two 5-pixel strips close the
     * tab, one 750 wide and one scrollWidth wide.
     */
    private void layoutObjects(Object data) {

        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginLeft = 6;
        layout.marginRight = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        objects.setLayout(layout);
        objects.setBackground(tabsSelectionBackground);

        objectsTitle = new CLabel(objects, SWT.NONE);
        objectsTitle.setBackground(tabsSelectionBackground);
        // A null argument shows "No Data"; any other value must be an IObject, whose name is shown
        // followed by crossCount.
        objectsTitle.setText("" + (data == null ? "No Data" : ((IObject)data).getName()) + crossCount); //$NON-NLS-1$ //$NON-NLS-2$
        objectsTitle.setFont(headLineFont);

        objectsTitle.setForeground(tabsAbsoluteBackground);
        objectsTitle.setBottomMargin(13);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 42;
        gridData.horizontalSpan = 1;
        gridData.verticalAlignment = SWT.BEGINNING;
        objectsTitle.setLayoutData(gridData);

        Label whiteSpace1 = new Label(objects, SWT.NONE);
        whiteSpace1.setBackground(tabsAbsoluteBackground);
        gridData = new GridData();
        gridData.heightHint = 42;
        gridData.widthHint = 24;
        whiteSpace1.setLayoutData(gridData);

        // keeps a fixed size whatever the layout asks for
        scrolled = new ScrolledComposite(objects, SWT.V_SCROLL) {

            // Whatever bounds the layout offers, this ignores the width and height and uses 767 by
            // heightScolled. It also resizes the whole tab folder to its preferred size less 7
            // pixels, so every layout pass over the objects tab resizes the folder as well.
            @Override
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, 767, heightScolled);
                Point tfs = tabFolder.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                tfs.x -= 7;
                tabFolder.setSize(tfs);

            }

            @Override
            public void setBounds(Rectangle rect) {

                // Adds the vertical bar width only while the bar is visible. With a visible
                // 17-pixel bar the scroller becomes 784 wide; with no bar it stays 767.
                super.setBounds(new Rectangle(rect.x, rect.y, 767
                        + (this.getVerticalBar().isVisible() ? this
                                .getVerticalBar().getSize().x : 0),
                        heightScolled));
            }

            @Override
            public void setSize(int width, int height) {
                // The same fixed size applies to direct resizing, so no caller can change the
                // scroller's size.
                super.setSize(
                        767
                                + (this.getVerticalBar().isVisible() ? this
                                        .getVerticalBar().getSize().x : 0),
                        heightScolled);
            }

            @Override
            public void setSize(Point size) {
                super.setSize(
                        new Point(
                                767
                                        + (this.getVerticalBar().isVisible() ? this
                                                .getVerticalBar().getSize().x
                                                : 0), heightScolled));

            }
        };
        scrolled.setData("template", "template");
        gridData = new GridData(GridData.FILL_VERTICAL);
        gridData.horizontalSpan = 2;
        gridData.minimumWidth = 751;
        gridData.widthHint = 751;
        gridData.heightHint = heightScolled;
        scrolled.setLayoutData(gridData);
        scrolled.setBackground(tabsAbsoluteBackground);
        // Every resize of the scroller comes back to controlResized, which lays the scroller out
        // again.
        scrolled.addControlListener(this);

        final Composite innerComposite = new Composite(scrolled, SWT.NONE);
        innerComposite.setBackground(tabsSelectionBackground);
        scrolled.setContent(innerComposite);
        scrolled.getVerticalBar().setIncrement(20);
        scrolled.layout(true, true);

        // Five equal-width columns with 8-pixel gaps hold the white tree panel and the narrow
        // white strip that sits under the scroll bar.
        layout = new GridLayout(5, true);
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 8;
        innerComposite.setLayout(layout);
        innerComposite.setData("template", "template");

        Composite first;

        // The tree panel never reports a height below heightScolled, so its white background fills
        // the visible scroller even when the tree is short.
        first = new Composite(innerComposite, SWT.NONE) {
            @Override
            public Point computeSize(int hint, int hint2) {
                Point res = super.computeSize(hint, hint2);
                res.y = Math.max(res.y, heightScolled);
                return res;
            }

            @Override
            public Point computeSize(int hint, int hint2, boolean changed) {
                Point res = super.computeSize(hint, hint2, changed);
                res.y = Math.max(res.y, heightScolled);

                return res;
            }

            // narrow width hints are ignored
            @Override
            public void setLayoutData(Object layoutData) {
                if (layoutData != null
                        && (((GridData) layoutData).widthHint < 700 && ((GridData) layoutData).widthHint > 0))
                    return;
                super.setLayoutData(layoutData);
            }

        };
        first.setBackground(tabsAbsoluteBackground);
        setInnerLayout(first);

        inners = new Composite[] { first };
        first.addControlListener(this);
        Composite whiteToScroll = new Composite(innerComposite, SWT.NONE);
        whiteToScroll.setBackground(tabsAbsoluteBackground); //RGB (255,255,255)
        GridData gd = new GridData(GridData.FILL_VERTICAL);
        gd.widthHint = 20;
        gd.horizontalIndent = -2;
        whiteToScroll.setLayoutData(gd);

        // First sizing pass, before the tree exists. If the content is at least heightScolled tall
        // it keeps its preferred size; otherwise it is forced to 751 by heightScolled so the
        // scroller has no empty gap.
        Point p = innerComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        if (p.y >= heightScolled) {
            innerComposite.setSize(p);
            gridData = new GridData(180, p.y);
        } else {
            gridData = new GridData(180, heightScolled + 3);
            innerComposite.setSize(751, heightScolled);
        }

        innerComposite.layout();

        scrolled.setContent(innerComposite);

        // Only templates and cross references get a finish button on this tab. It sits in the left
        // column, and a 17-pixel white spacer fills the right column beside it.
        if (getData() != null && (((IObject) getData()).isTemplate() ||(((IObject) getData()).isCrossReference()))) {
            finish2 = new Button(objects, SWT.NONE);
            finish2.setText(Messages
                    .getString("editors.template.TemplateEditor.finish"));
            gd = new GridData();
            gd.verticalIndent = 5;
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.BEGINNING;
            // Centered within 756 pixels the same way as the first finish button.
            gd.horizontalIndent = (756 / 2)
                    - (finish2.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 2);
            gd.heightHint = 20;

            finish2.setLayoutData(gd);
            finish2.setData("finish", true);
            finish2.addSelectionListener(this);
            Label whiteSpace00 = new Label(objects, SWT.NONE);
            gridData = new GridData(GridData.FILL_VERTICAL);
            gridData.widthHint = 17;
            whiteSpace00.setLayoutData(gridData);
            whiteSpace00.setBackground(tabsAbsoluteBackground);
        }

        //bound label
        Label whiteSpace2 = new Label(objects, SWT.NONE);
        gridData = new GridData(750, 5);
        whiteSpace2.setLayoutData(gridData);
        whiteSpace2.setBackground(tabsSelectionBackground);

        Label whiteSpace3 = new Label(objects, SWT.NONE);
        // White in the right column so the strip under the scroll bar continues to the bottom of
        // the tab.
        gridData = new GridData(scrollWidth, 5);
        whiteSpace3.setLayoutData(gridData);
        whiteSpace3.setBackground(tabsAbsoluteBackground);

        // Any error while building the tree or sizing the panel is logged together with the data,
        // and the tab is still laid out after the catch.
        try {
            IObject control = (IObject) getData();
            if (control != null) {
                if(control != null && control.getNode().getName().equals("CP-RTC")) {
                    // CP-RTC nodes get the RTC color
                    objectTree = new ObjectTreeItem(inners[0],
                            PageEditor.RTC, control);
                }else {
                    objectTree = new ObjectTreeItem(inners[0],
                            ColorHolder.neutralFunctionlineColor, control);
                }
            }

            // Second sizing pass, now with the tree in place. Content at least 293 tall keeps its
            // preferred size; otherwise it is set to 744 by heightScolled + 10. For example, a
            // preferred height of 250 gives 744 by 306. Either way the panel gets a width hint of
            // 744, which its filter accepts.
            p = innerComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);

            if (p.y >= 293) {
                innerComposite.setSize(p);
                gridData = new GridData(744, SWT.DEFAULT);
            } else {
                gridData = new GridData(744, SWT.DEFAULT);
                innerComposite.setSize(744, heightScolled + 10);
            }

            first.setLayoutData(gridData);
            innerComposite.layout(true, true);

            scrolled.layout(true);
        } catch (Throwable t) {
            LogUtil.logError(this.getClass(), "layoutObjects() " + data, t); //$NON-NLS-1$ 
        }
        // Lays out the tab and then its parent folder so the folder picks up the rebuilt contents.
        objects.layout(true);
        objects.getParent().layout(true);

    }

    /**
     * One column with no margins or spacing, so the tree fills its panel edge to edge.
     */
    private void setInnerLayout(Composite inner) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;

        inner.setLayout(layout);
    }

    /**
     * Fixed identifier string that this editor reports.
     */
    public String getID() {
        return "template.editor"; //$NON-NLS-1$
    }

    // ------------------------------------------------------------------------------------------
    //
    // From Editor:
    //
    // ------------------------------------------------------------------------------------------

    // Editor
    public boolean supportsScratchArea() {
        return true;
    }

    // Editor
    public void setData(Object data) {
        if (!(data instanceof IObject))
            return;

        if (getData() instanceof IObject)
            ((IObject) getData()).removeIObjectChangeListener(this);
        super.setData(data);

        tabFolder.setSelection(0);

        clear();
        updateCrossCount((IObject)data);

        if (data == null) {
            title.setText(Messages
                    .getString("editors.template.TemplateEditor.title")); //$NON-NLS-1$
            objectsTitle
                    .setText(Messages
                            .getString("editors.template.TemplateEditor.objectsTitle")); //$NON-NLS-1$
            return;
        } else {
            ((IObject) data).addIObjectChangeListener(this);
            // rebuild the objects tab
            Control[] children = objects.getChildren();
            // Disposing every child also disposes the old scroller and tree. layoutObjects then
            // recreates them for the new object.
            for (Control child : children)
                child.dispose();
            layoutObjects(data);

            GridData gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.grabExcessVerticalSpace = true;

            if (data instanceof IGridElement) {
                // Grid elements are sized from their cell counts. Height is capped at three rows
                // of 80 less 5, and width is 188 per column less 8. For example, a 2-wide, 5-high
                // element gets 3*80-5 = 235 by 2*188-8 = 368.
                gd.heightHint = Math.min(3, ((IGridElement) data).getHeight())
                        * 80 - 5;
                gd.widthHint = ((IGridElement) data).getWidth()
                        * 188 - 8;
            } else {
                gd.heightHint = SWT.DEFAULT;
                gd.widthHint = SWT.DEFAULT;
            }
            gd.horizontalAlignment = GridData.CENTER;
            gd.verticalAlignment = GridData.CENTER;

            // Templates and cross references get a live ControlFrameView when they are grid
            // elements, with this editor stored under "template_editor". Otherwise they get a
            // 128x128 icon. The finish button is shown and included in the layout.
            if (((IObject) data).isTemplate() || ((IObject) data).isCrossReference()) {
                if (data instanceof IGridElement) {

                    controlFrame = new ControlFrameView(inner, SWT.NONE, null);
                    controlFrame.setLayoutData(gd);
                    controlFrame.setData(data);

                    controlFrame.setData("template_editor", this);
                } else {
                    picture = new Label(inner, SWT.NONE);
                    picture.setLayoutData(gd);
                    picture.setData(data);
                    picture.setImage(ResourceManager.getImage(
                            "/icons/IP_APP_icons/128x128.ico", null));
                }

                finish.setVisible(true);
                ((GridData) finish.getLayoutData()).exclude = false;
            } else {
                // All other objects get the icon at its natural size. The finish button is hidden
                // and excluded, so the grid gives it no space. heightScolled goes back to 296.
                if (data instanceof IGridElement) {
                    gd.heightHint = SWT.DEFAULT;
                    gd.widthHint = SWT.DEFAULT;
                    picture = new Label(inner, SWT.NONE);
                    picture.setLayoutData(gd);
                    picture.setData(data);
                    picture.setImage(ResourceManager.getImage(
                            "/icons/IP_APP_icons/128x128.ico", null));
                    finish.setVisible(false);
                    ((GridData) finish.getLayoutData()).exclude = true;
                    this.heightScolled = 296;
                } else {
                    picture = new Label(inner, SWT.NONE);
                    picture.setLayoutData(gd);
                    picture.setData(data);
                    picture.setImage(ResourceManager.getImage(
                            "/icons/IP_APP_icons/128x128.ico", null));
                    finish.setVisible(false);
                    ((GridData) finish.getLayoutData()).exclude = true;
                    this.heightScolled = 296;
                }

            }

            // reset the title with the new data's name
            title.setText(""
                    + ((IObject) data).getName() + crossCount); //$NON-NLS-1$
        }

        // Lays out the whole editor first, then the rebuilt objects tab.
        this.layout(true, true);
        objects.layout(true, true);

        // Turning redraw off and on again forces a repaint of the rebuilt contents.
        setRedraw(false);
        setRedraw(true);

        // Passes tab item 0 to ActionRegistry as the last keyboard-navigated control, matching the
        // selection made above.
        ActionRegistry.setLastKeyBoardNavigated(tabFolder.getItem(0));
        // re-layout the tree once pending events are processed
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                // The editor may have been disposed before this runnable runs, so the check avoids
                // touching a disposed tree.
                if (objectTree != null && !isDisposed())
                    objectTree.reLayoutTree();
            }
        });

    }

    /**
     * Expects getData() to be an IObject, because it casts it to remove this listener. Disposes
     * the frame and picture previews. When a tree was built, it disposes the first child of the
     * tree panel and returns early if the panel is already empty.
     */
    public void clear() {
        ((IObject) getData()).removeIObjectChangeListener(this);
        if (controlFrame != null) {
            controlFrame.dispose();
            controlFrame = null;
        }

        if (picture != null) {
            picture.dispose();
            controlFrame = null;
        }
        if (objectTree != null) {
            Composite sc = inners[0];
            if (sc.getChildren().length == 0)
                return;
            sc.getChildren()[0].dispose();
        }
    }

    public void controlMoved(ControlEvent e) {
    }

    /**
     * Both the scroller and its first panel report here. Any resize lays out the current scroller
     * together with all its descendants.
     */
    public void controlResized(ControlEvent e) {
        e.getSource();
        scrolled.layout(true, true);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    // finish: save a template and go back to the previous editor
    public void widgetSelected(SelectionEvent e) {
        // Only the two finish buttons act; other selection sources are ignored.
        if (e.getSource() == finish || e.getSource() == finish2) {
            IObject data = (IObject) getData();
            if (data.isTemplate()) {
                // save the template to its file
                File file = TemplateFilesHolder.getInstance().getFile(data);
                // Only a template is saved. The file comes from TemplateFilesHolder for this
                // object, and true is passed as the second argument to saveAsTemplate.
                data.saveAsTemplate(file, true);
            }
            // "oldObject" and "oldEditor" are stored on this editor by whoever opened it, and name
            // the editor to return to.
            IObject old = (IObject) getData("oldObject"); //$NON-NLS-1$
            // a template without a file: go back to the panels editor
            if (old.isTemplate()
                    && TemplateFilesHolder.getInstance().getFile(old) == null) {
                // Opens "panels.editor" on the active project instead of the stored editor, then
                // returns.
                EditorArea.setActiveEditor("panels.editor", Project
                        .getActiveProject());
                return;
            }
            // In every other case, the stored editor id is reactivated with the stored object.
            EditorArea.setActiveEditor((String) getData("oldEditor"), old); //$NON-NLS-1$
        }
    }

    /**
     * TAB_TOGGLE toggles between the two tabs (0 becomes 1, 1 becomes 0), which assumes there are
     * exactly two.
     */
    public void setActiveTab(int tab) {
        if (tab == IEditorChanger.TAB_TOGGLE)
            tabFolder.setSelection(1 - tabFolder.getSelectionIndex());
        else
            tabFolder.setSelection(tab);
    }

    /**
     * A REPLACED_TEMPLATE event while a template is shown rebuilds the editor around the event's
     * element. The cross-count suffix is recomputed for every event. Titles are rewritten only on
     * a name change, using the event element's name and the fresh suffix.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        if (evt.getType() == IObjectEvent.Type.REPLACED_TEMPLATE
                && ((IObject) getData()).isTemplate()) {
            setData(evt.getElement());
        }
        updateCrossCount((IObject)getData());
        if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
            title.setText(evt.getElement().getName() + crossCount);
            objectsTitle.setText(evt.getElement().getName() + crossCount);
            setRedraw(false);
            setRedraw(true);
        }
    }

    /**
     * Counts the project's cross references of the same type and drops those not placed deep
     * enough. Example: of three references, one has no parent, so the count is 2 and the suffix is
     * " [2 <text>]". A null list or a non-cross-reference object gives an empty suffix.
     */
    private void updateCrossCount(IObject data) {
        if(data != null && data.isCrossReference()) {
            List<IObject> all = Project.getActiveProject().getAllCrossReferencesByType(data);
            if(all != null) {
                int count = all.size();                
                                
                // references that are not attached deep enough in the tree are not counted
                for(IObject child : all){
                    // One placement still counts: an operation whose parent is a cross reference
                    // and whose grandparent exists, even with no great-grandparent. A
                    // non-operation with a parent but no grandparent is always dropped.
                    if ((child.getParent() == null 
                                || child.getParent().getParent() == null
                                || child instanceof IOperation 
                                        && child.getParent().getParent().getParent() == null)
                            && (!(child instanceof IOperation)
                                || child.getParent() == null
                                || !child.getParent().isCrossReference()
                                || child.getParent().getParent() == null))
                        count--;
                    
                }
                
                crossCount = " ["
                        + count
                        + " "
                        + Messages.getString("editors.cross.count") + "]";
            } else {
                crossCount = "";
            }
        } else
            crossCount = "";
    }
    
    /**
     * Always returns a single-element vector holding the current data.
     */
    public Vector<IObject> getCurrentSelection() {
        Vector<IObject> sel = new Vector<IObject>(1);
        sel.add((IObject)getData());
        return sel;
    }
    
    /**
     * Outside selections are ignored; the selection is always the edited object.
     */
    public void setSelection(Vector<IObject> selection) {
    }
    
}
