/*
 * Builds a view whose top canvas holds a two-column grid: the path row across both columns, the
 * scratch area beside a logo column, a separator, and the editor area filling the rest. One paint
 * handler is attached to the canvas and to most of its descendants. Each widget paints a
 * gray-to-white gradient down to the editor area's top, white below it, and the logo, all shifted
 * into its own coordinates so the background looks continuous. Widgets live in static fields that
 * createControl sets, a later call replaces and dispose clears, so the static methods need
 * createControl to have run.
 */
package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.widgets.custom.CLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * View holding the path area, the scratch area, the logo and the editor area,
 * painted on a single gradient background.
 */
public class EditorView
implements IView, ControlListener, PaintListener, DisposeListener
{

    public static PathArea pathArea;
    public static ScratchArea scratchArea;
    static EditorArea editorArea;

    static Canvas viewComposite;
    static Composite iconComposite;

    Label icon = null;


    static boolean isVista = true;


    @Override
	public void createControl(Composite parent)
    {
        // create a parent viewComposite for the lot
        viewComposite = new Canvas(parent,SWT.NONE);
        // The dispose handler nulls every static widget reference once the canvas goes away.
        viewComposite.addDisposeListener(this);

        viewComposite.setBackground(viewComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        viewComposite.addPaintListener(this);

        FillLayout fl = new FillLayout();
        fl.marginHeight = 0;
        fl.marginWidth = 0;
        fl.spacing = 0;
        // The parent's own layout is replaced so the single canvas fills it with no margin.
        parent.setLayout(fl);
        parent.layout(true);

        GridLayout gl = new GridLayout(2,false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 0;
        gl.marginRight = 10;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        viewComposite.setLayout(gl);

        // create the path area
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        data.verticalIndent = 0;
        data.horizontalIndent = 10;
        data.heightHint = 31;
        data.verticalAlignment = GridData.FILL;

        // The path row spans both columns with a fixed 31-pixel height hint.
        pathArea = new PathArea(viewComposite);
        pathArea.setPath((IObject)null);
        pathArea.setLayoutData(data);

        // create the scratchpad on the right
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalIndent = 0;
        data.horizontalIndent = 10;
        data.verticalAlignment = GridData.FILL;
        // FILL_HORIZONTAL also grabs space, so the scratch area takes all extra width and the logo
        // column gets only its preferred width or the hint set in controlResized.
        scratchArea = new ScratchArea(viewComposite);
        scratchArea.setLayoutData(data);

        // create the icon
        data = new GridData();
        data.verticalAlignment = GridData.FILL;
        iconComposite = new Composite(viewComposite, SWT.NONE);
        iconComposite.setLayoutData(data);
        GridLayout gl2 = new GridLayout(1,false);
        gl2.horizontalSpacing = 0;
        gl2.marginWidth = 0;
        gl2.marginLeft = 14;
        gl2.marginRight = 1;
        gl2.marginHeight = 0;
        gl2.marginTop = 10;
        iconComposite.setLayout(gl2);
        icon = new Label(iconComposite, SWT.NONE);
        // The label stays hidden and only reserves the logo's size and position; paint() draws the
        // image at that spot.
        icon.setVisible(false);

        // fixed image at the moment
        String manufacturer = System.getProperty("IPP.manufacturer");
        // Comparing the literal against the property stays correct when the property is unset,
        // which selects the second logo.
        if("ABB".equals(manufacturer)) {
            icon.setImage(ResourceManager.getImage("IP_ABB_logo.png", null));
        }
        else {
            icon.setImage(ResourceManager.getImage("IP_BJE_logo.png", null));
        }
        data = new GridData();
        data.horizontalAlignment  = GridData.BEGINNING;
        data.verticalAlignment  = GridData.BEGINNING;
        icon.setLayoutData(data);


        // create a separator
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.heightHint = 1;
		data.verticalIndent = 0;
		data.horizontalIndent = 10;
		data.verticalAlignment = GridData.FILL;
		Label separator = new Label(viewComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(data);

        // create the EditorArea
		data = new GridData(GridData.GRAB_HORIZONTAL|GridData.FILL_HORIZONTAL|
				GridData.GRAB_VERTICAL|GridData.FILL_VERTICAL);
		data.horizontalSpan = 2;
		data.minimumHeight = 30;
		data.verticalIndent = 0;
		data.horizontalIndent = 10;
		data.verticalIndent = 11;
		data.verticalAlignment = GridData.FILL;
        // The editor area gets its paint listener directly, because addPaintToChildren skips it
        // and its whole subtree.
        editorArea = new EditorArea(viewComposite, this);
        editorArea.setLayoutData(data);
        editorArea.addPaintListener(this);

        // Registered only after every child exists, since controlResized reads scratchArea and
        // iconComposite.
        viewComposite.addControlListener(this);

        // paint single child controls of parent.
        addPaintToChildren(viewComposite);
    }

    /**
     * Recursively attaches the background painter, stopping at the editor area, at direct children
     * of the scratch area, and at Label and CLabel widgets. Their subtrees are skipped too, while
     * the scratch area itself is still painted.
     */
    private void addPaintToChildren(Control parent)
    {
        // Don't do it for editor area
        if (parent == editorArea)
        {
            return;
        }

        // Don't do it for the scratchArea elements
        if (parent.getParent() == scratchArea)
        {
            return;
        }

        // Don't do it for labels
        if (parent instanceof Label)
        {
            return;
        }

        // Don't do it for CLabels either
        if (parent instanceof CLabel)
        {
            return;
        }

        parent.addPaintListener(this);

        if (parent instanceof Composite)
        {
            Control [] children = ((Composite) parent).getChildren();

            for (int i = 0; i < children.length; i++)
            {
                addPaintToChildren(children[i]);
            }
        }
    }

    @Override
	public void controlMoved(ControlEvent e)
    {
    }

    /**
     * The static method holds the resize logic.
     */
    @Override
	public void controlResized(ControlEvent e)
    {
    	// not an instance, so make it static and call it from here.
    	controlResized();
    }

    /**
     * Counts the first two resizes; after the second one, firstWidth stays fixed.
     */
    private static int firstResize = 0;
    private static int firstWidth = 0;
    static void controlResized() {
        int width = scratchArea.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        width = Math.max(width, firstWidth);
        int iconWidth = iconComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        int clientWidth = viewComposite.getClientArea().width;
        // On the first call firstWidth is computed and then reset to 0. On the second call it
        // keeps clientWidth minus iconWidth, e.g. 800 - 120 = 680.
        if (firstResize<2) {
            firstWidth = clientWidth - iconWidth;
            firstResize++;
        	if (firstResize==1) {
        		firstWidth=0;
        	}
        }
        GridData data = (GridData) iconComposite.getLayoutData();
        // Narrows the logo column when the window gets smaller than that recorded width. With
        // firstWidth 680 and icon 120, a client width of 750 gives 800 > 750, so the hint is 70. A
        // client width of 900 restores the default.
        if(firstWidth + iconWidth > clientWidth) {
            data.widthHint = Math.max(0, clientWidth - firstWidth);
        }
        else {
            data.widthHint = SWT.DEFAULT;
        }
        // Every shell on the display is laid out, redrawn and updated right away so the new hint
        // takes effect.
        for(int i = 0; i <iconComposite.getDisplay().getShells().length ; i++) {
        	iconComposite.getDisplay().getShells()[i].layout(true,true);
        	iconComposite.getDisplay().getShells()[i].redraw();
        	iconComposite.getDisplay().getShells()[i].update();
        }
    }

    /**
     * @param visible
     */
    public static void setScratchAreaVisible(boolean visible)
    {
        scratchArea.setVisible(visible);
    }

    @Override
	public void openView()
    {
    }

    @Override
	public void closeView()
    {
    }


    @Override
	public void paintControl(PaintEvent e)
    {
        try {
            // The canvas origin in the painted widget's coordinates. For a child placed at (10,31)
            // in the canvas this gives (-10,-31), so each widget paints its slice of one shared
            // background.
            int cx = ((Control) e.widget).toControl(viewComposite.toDisplay(0,0)).x;
            int cy = ((Control) e.widget).toControl(viewComposite.toDisplay(0,0)).y;

            paint(e.gc, cx, cy);
        } catch (RuntimeException e1) {
            // Painting after the static fields are cleared raises a NullPointerException; it is
            // logged here instead of being thrown back into the paint loop.
            LogUtil.logError(getClass(), "paintControl() "+e, e1);
        }
    }

    private void paint(GC gcOld, int cx, int cy) {
        GC gc = gcOld;
        int x = cx;
        int y = cy;
        int width = viewComposite.getSize().x;
        int height = viewComposite.getSize().y;
        Color oldBackground = gc.getBackground();
        Color oldForeground = gc.getForeground();
        // The gradient runs vertically from gray at the top to white at the editor area's top
        // edge. Everything below is filled plain white.
        int grady = editorArea.getLocation().y;
        gc.setForeground(viewComposite.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        gc.setBackground(viewComposite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillGradientRectangle(x,y,width,grady,true);

        gc.fillRectangle(x,y+grady,width,height-grady);

        // paint the Logo
        x+=viewComposite.toControl(icon.toDisplay(0,0)).x;
        y+=viewComposite.toControl(icon.toDisplay(0,0)).y;
        Image image = icon.getImage();
        gc.drawImage(image,x,y);
        // The GC belongs to the paint event, so its original colors are put back.
        gc.setBackground(oldBackground);
        gc.setForeground(oldForeground);
    }

    @Override
	public void widgetDisposed(DisposeEvent e)
    {
        // Clears the statics so the disposed widgets are no longer referenced; any static method
        // called after this fails until createControl runs again.
        iconComposite = null;
        pathArea = null;
        scratchArea = null;
        viewComposite = null;
        editorArea = null;
    }

}
