/*
 * Renders the workbench status line: panel name, page name, an online/offline icon with text, and
 * counts of panels of type P9 and of all other types, shown as 9" and 12". It also listens for
 * comfort panel tracker events, updates the connection flag and per-type counts, and asks the
 * status line manager to refresh. fill rebuilds every widget from the current fields each time it
 * runs, so the setters only change state, which shows on the next fill. The constructor stores
 * itself and the manager in static fields, so getStatusLine and update refer to the most recently
 * constructed instance and its manager.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.ComfortPanelTracker;
import com.zennotec.ipp.impl.core.IComfortPanelListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class StatusLine extends ContributionItem implements IComfortPanelListener {

    /**
     * Prefix for the panel label; the trailing space separates it from the name.
     */
    private String panelString = Messages.getString("statusline.panel") + ' ';

    private String panelName = "";

    private String pageString = Messages.getString("statusline.page") + ' ';

    private String pageName = "";

    private String stateOnlineString = Messages.getString("statusline.online");

    private String stateOfflineString = Messages.getString("statusline.offline");

    private boolean isOnline;

    private Image onlineImage;

    private Image offlineImage;

    /**
     * Appended after the counts, so it starts with a space.
     */
    private String foundPanelsString = ' ' + Messages.getString("statusline.found_panels_number");

    private String noPanelsFound = Messages.getString("statusline.no_compatible_panels_number");
    
    private int p9Number;
    
    /**
     * IP addresses of registered P9 boards, used to count each address once. On tracker events
     * p9Number moves in step with this list.
     */
    private List<String> p9IPs = new LinkedList<String>();
    
    private int p12Number;
    
    /**
     * Same role for boards of every type other than P9.
     */
    private List<String> p12IPs = new LinkedList<String>();

    /**
     * Static, so update works through whichever manager the last constructed StatusLine received.
     */
    private static IStatusLineManager man;

    private static StatusLine statusLine;

    /**
     * Taken from the constructing thread, then replaced in fill by the display that owns the
     * status line widgets.
     */
    private Display display = Display.getCurrent();

    public StatusLine(IStatusLineManager statusLineManager) {
        man = statusLineManager;
        statusLine = this;
        // load state icons
        ImageLoader il = new ImageLoader();
        // Both images are created once here and released in dispose.
        onlineImage = new Image(display, loadFirstFrame(il,
                "/icons/IP_SB_icons/IP_SB_online.png"));
        offlineImage = new Image(display, loadFirstFrame(il,
                "/icons/IP_SB_icons/IP_SB_offline.png"));
    }

    private ImageData loadFirstFrame(ImageLoader il, String path) {
        InputStream in = getClass().getResourceAsStream(path);
        try {
            // Only the first frame of the image file is used. The stream is closed in all cases,
            // and a failing close is ignored.
            ImageData[] idata = il.load(in);
            return idata[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    public void dispose() {
        super.dispose();
        // The disposal checks make a second dispose call harmless.
        if (onlineImage != null && !onlineImage.isDisposed()) {
            onlineImage.dispose();
        }
        if (offlineImage != null && !offlineImage.isDisposed()) {
            offlineImage.dispose();
        }
    }

    public void fill(Composite parent) {

        display = parent.getDisplay();

        // Existing children are disposed first, so a repeated fill replaces the widgets rather
        // than adding to them.
        Control[] c = parent.getChildren();
        for (int i = 0; i < c.length; i++) {
            c[i].dispose();
        }

        GridLayout gl = new GridLayout();
        // Five columns: panel, page, a filler that grabs spare width to push the rest right,
        // state, and the found-panels count.
        gl.numColumns = 5;
        gl.marginHeight = 0;
        parent.setLayout(gl);
        // panel label

        createLabel(panelString + panelName, parent);
        createLabel(pageString + pageName, parent);
        Label emptyLabel = new Label(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        emptyLabel.setLayoutData(gd);

        CComposite stateComposite = new CComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        gd = new GridData();
        // The state cell is fixed at 18 pixels high.
        gd.heightHint = 18;
        layout.marginHeight = 0;
        stateComposite.setLayoutData(gd);
        stateComposite.setLayout(layout);
        createStateComposite(stateComposite);
        
        String labelText = generateFoundPanelsString();
        
        createLabel(labelText, parent);
    }

    public void setPanelName(String panelName) {
        // Names over 50 characters are cut: a 60-character name becomes its first 50 characters
        // plus "...", 53 in all. The name must be non-null, since its length is read directly.
        if (panelName.length() > 50) {
            panelName = panelName.substring(0, 50) + "...";
        }
        this.panelName = panelName;
    }

    /**
     * sets the new page name
     */
    public void setPageName(String pageName) {
        // Same 50-character cut as in setPanelName; the name must be non-null.
        if (pageName.length() > 50) {
            pageName = pageName.substring(0, 50) + "...";
        }
        this.pageName = pageName;
    }

    /**
     * sets the connection state
     * 
     * @param isOnline
     */
    public void setIsOnline(boolean isOnline) {
        // Only stores the flag; the icon and text change when fill next runs.
        this.isOnline = isOnline;
    }

    public void setFoundP9Number(int number) {
        this.p9Number = number;
    }
    
    public void setFoundP12Number(int number) {
        this.p12Number = number;
    }
    
    public static StatusLine getStatusLine() {
        return statusLine;
    }

    /**
     * Updates the status line
     * 
     */
    public void update() {
        // Forces a refresh through the manager; the widgets themselves are rebuilt only by fill.
        man.update(true);
    }

    private void createLabel(String text, Composite parent) {
        // Each text sits in its own bordered CComposite cell, centred vertically.
        CComposite comp = new CComposite(parent, SWT.NONE);

        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginHeight = 2;
        gl.marginBottom = 1;
        comp.setLayout(gl);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessVerticalSpace = true;
        comp.setLayoutData(gd);

        Label label = new Label(comp, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        label.setLayoutData(gd);

        label.setText(text);
    }

    private void createStateComposite(Composite parent) {
        Label icon = new Label(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessVerticalSpace = true;
        icon.setLayoutData(gd);

        Label label = new Label(parent, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        label.setLayoutData(gd);

        // Reads isOnline at fill time, so a later state change needs another fill to show.
        if (isOnline) {
            label.setText(stateOnlineString);
            icon.setImage(onlineImage);
        } else {
            label.setText(stateOfflineString);
            icon.setImage(offlineImage);
        }
    }

    /**
     * Composite that paints a 1-pixel border in borderContainerColor just inside its bounds on
     * every repaint; used for every cell of the status line.
     */
    private class CComposite extends Composite implements PaintListener {

        public CComposite(Composite parent, int style) {
            super(parent, style);
            addPaintListener(this);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.swt.widgets.Widget#checkSubclass()
         */
        public void checkSubclass() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
         */
        public void paintControl(PaintEvent e) {
            e.gc.setForeground(ColorHolder.borderContainerColor);
            // Subtracting 1 from the size keeps the rectangle inside the drawable area.
            e.gc.drawRectangle(0, 0, getSize().x - 1, getSize().y - 1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.impl.core.IComfortPanelListener#comfortPanelChanged(com.zennotec.ipp.impl.core.BJEBoard, int)
     */
    public void comfortPanelChanged(BJEBoard board, int eventType) {
        // Events that arrive without a usable display, or after it is disposed, are dropped and no
        // refresh is requested.
        if (display == null || display.isDisposed()) {
            return;
        }
        if (board == null) {
            // Without a board, only LAN_CONNECTED and LAN_DISCONNECTED (counts reset) have an
            // effect.
            if (eventType == ComfortPanelTracker.LAN_CONNECTED) {
                isOnline = true;
            } else if (eventType == ComfortPanelTracker.LAN_DISCONNECTED) {
                isOnline = false;
                p9Number = 0;
                p9IPs.clear();
                p12IPs.clear();
                p12Number = 0;
            }
        } else {
            switch (eventType) {
            case ComfortPanelTracker.REGISTERED:
                if (board.getPType() == IPanel.Types.P9) {
                    // Each address is counted once per type: a P9 board that registers twice from
                    // the same IP leaves p9Number at 1.
                    if (!p9IPs.contains(board.IP_ADDRESS)) {
                        p9Number++;
                        p9IPs.add(board.IP_ADDRESS);
                    }
                } else {
                    // Every type other than P9 is counted as a 12" panel.
                    if (!p12IPs.contains(board.IP_ADDRESS)) {
                        p12Number++;
                        p12IPs.add(board.IP_ADDRESS);
                    }
                }
                break;
            case ComfortPanelTracker.UNREGISTERED:
                if (board.getPType() == IPanel.Types.P9) {
                    // Decrements only when the address was actually listed, so unregistering an
                    // unknown board changes nothing. The check below keeps the count from going
                    // negative.
                    if (p9IPs.remove(board.IP_ADDRESS)) {
                        p9Number--;
                    }
                    if (p9Number < 0) {
                        p9Number = 0;
                        p9IPs.clear();
                    }
                } else {
                    if (p12IPs.remove(board.IP_ADDRESS)) {
                        p12Number--;
                    }
                    if (p12Number < 0) {
                        p12Number = 0;
                        p12IPs.clear();
                    }

                }
                break;
            case ComfortPanelTracker.LAN_DISCONNECTED:
                // With a board present, disconnecting also clears both counts and both address
                // lists, just as the branch without a board does.
                isOnline = false;
                p9Number = 0;
                p9IPs.clear();
                p12IPs.clear();
                p12Number = 0;
                break;
            case ComfortPanelTracker.LAN_CONNECTED:
                isOnline = true;
                break;
            default:
                break;
            }
        }
        // Whichever branch ran, the counts are stored through the setters and a refresh is
        // requested, even for events that changed nothing.
        setFoundP9Number(p9Number);
        setFoundP12Number(p12Number);
        update();

    }
    
    private String generateFoundPanelsString() {
        StringBuffer sb = new StringBuffer();
        // With 2 P9 panels and 1 other panel this yields 2 x 9"; 1 x 12" followed by the
        // found-panels text.
        sb.append(p9Number + " x 9\"; ");
        sb.append(p12Number + " x 12\"");
        sb.append(foundPanelsString);
        return sb.toString();
    }

}
