/*
 * Keeps a single help window with an embedded Browser and loads URLs into it. open() builds the
 * window on the help display if none exists and otherwise just loads the stored URL. Every widget
 * call goes to the help display's thread through asyncExec or syncExec, because SWT widgets may
 * only be touched from the thread of their Display. Closing the window disposes it and, on
 * Windows, stops the help thread, so the next getHelpDisplay call starts a new thread and Display.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.core.Activator;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Help window that shows URLs in a Browser. On Windows it runs on its own Display, owned by a
 * daemon thread separate from the application's UI thread.
 */
public class HelpDialog implements ShellListener
{
	/**
	 * Static, so there is one help window per program. open() rebuilds it when it is null or
	 * disposed.
	 */
	protected static Shell shell;
	
	protected static HelpDialog instance;

	protected static Color backgroundBottom = null;
	
	protected String title;
	
	protected boolean drawHeading = true;
	
	protected Browser browser;
	
	private URL url;
    /**
     * Owns the help Display on Windows. It stays null on other platforms and is cleared again by
     * close.
     */
    private UIThread uiThread;

	public HelpDialog() {
		title = Messages.getString("help.title");
	}
	
	/**
	 * Lazily created shared instance.
	 */
	public static HelpDialog getInstance() {
		if (instance == null)
			instance = new HelpDialog();
		return instance;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setURL(URL url) {
		this.url = url;
	}
	
	/**
	 * Runs inside open()'s runnable on the help display's thread, so openLink takes its direct
	 * branch here.
	 */
	protected void initContent(Composite parent)
	{
		    browser = new Browser(parent, SWT.NONE);

			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			browser.setLayoutData(gd);

            openLink(url);
	}
	
	public void openLink(final URL url) {
            // On the help thread the page is set at once. From any other thread, syncExec blocks
            // the caller until displayURL has run there.
            if (Display.getCurrent() == getHelpDisplay())
                displayURL(url);
            else {
                getHelpDisplay().syncExec(
                                new Runnable() {
                                    public void run() {
                                        displayURL(url);
                                    }
                                });
              }
	}
        
        private void displayURL(URL url) {
            try {
                // FileLocator.toFileURL turns bundle-relative URLs into file URLs the browser can
                // load (a page of a jar bundle is extracted first). Any failure here is logged,
                // never thrown to the caller.
                browser.setUrl(FileLocator.toFileURL(url).toString());
                // Reused windows are brought forward: restored if minimised, activated, and raised
                // to the top of the window order.
                if (shell.getMinimized())
                    shell.setMinimized(false);
                shell.forceActive();
                shell.moveAbove(null);
            } catch (Exception ex) {
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot open url " + url,ex));
            }
        }
	
	public void open() {
            // The build is posted with asyncExec, so the caller does not wait for the window. The
            // page of an existing window is simply replaced with the current url.
            if (shell == null || shell.isDisposed()) {
                final Display d = getHelpDisplay();
                d.asyncExec(new Runnable() {
                    public void run() {
			shell = new Shell(d, 	SWT.MIN | SWT.MAX | SWT.RESIZE);
			shell.addShellListener(HelpDialog.this);
			shell.setSize(new Point(1024, 768));
			
			// The shell's layout has to be set before initContent adds the browser with its
			// GridData.
			initMainComposite();
			initContent(shell);			

			shell.open();	
			shell.setFocus();
			shell.setActive();
                    }
                });
            } else
                openLink(url);
	}	
	
	protected void initMainComposite() {

		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginBottom = 0;
		mainLayout.marginHeight = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginLeft = 0;
		mainLayout.marginWidth = 0;
		mainLayout.marginRight = 0;
		mainLayout.verticalSpacing = 0;
		mainLayout.horizontalSpacing = 0;
		
		shell.setLayout(mainLayout);
		shell.setBackground(ColorHolder.footerProjectDialogColor);
		shell.setText(title);
	}	

    /**
     * Thread that creates a Display and runs its event loop until dispose is called.
     */
    class UIThread extends Thread {

        volatile Display d;
        volatile boolean runEventLoop = true;

        public UIThread() {
            super();
            // Daemon, so the help thread does not keep the JVM running.
            setDaemon(true);
            setName("Help Dialog UI");
        }

        public void run() {
            // Creating the Display here makes this thread its UI thread, so all help widgets
            // belong to it.
            d = new Display();
            // The flag is checked each time readAndDispatch or sleep returns. When the loop ends,
            // the Display is disposed along with any remaining widgets.
            while (runEventLoop) {
                if (!d.readAndDispatch())
                    d.sleep();
            }
            
            d.dispose();
        }

        // Waits until the UI thread has created its display
        public Display getDisplay() {
            // Polls every 40 ms and ignores interrupts. It returns null if the thread has died
            // before creating its Display.
            while (d == null && isAlive())
                try {
                    sleep(40);
                } catch (InterruptedException ie) {
                }
            return d;
        }
        
        public void dispose() {
            runEventLoop = false;
        }
    }
    
    public void shellActivated(ShellEvent e) {
        
    }

    public void shellClosed(ShellEvent e) {
            System.out.println("Shell closed");
            // The close event arrives on the help thread, where syncExec runs the runnable at
            // once.
            closeBrowser();
        
    }
    
   private synchronized void closeBrowser() {
        getHelpDisplay().syncExec(
                new Runnable() {
                    public void run() {
                        close();
                    }
                });
    }
    
    public void shellDeactivated(ShellEvent e) {
        
    }

    public void shellDeiconified(ShellEvent e) {
        
    }

    public void shellIconified(ShellEvent e) {
        
    }
    
    private void close() {
            // Disposes the window and stops the help thread. Clearing uiThread makes the next
            // getHelpDisplay start a new one.
            if (shell != null && !shell.isDisposed())
                shell.dispose();
            if (uiThread != null) {
                uiThread.dispose();
                uiThread = null;
            }
    }

    public Display getHelpDisplay() {
        // SWT holds more than one Display per program on Windows only; elsewhere the help window
        // shares the application's.
        if (!"win32".equals(SWT.getPlatform()))
            return Display.getDefault();
        // The first Windows call starts the thread and then waits in getDisplay until its Display
        // exists.
        if (uiThread == null) {
            uiThread = new UIThread();
            uiThread.start();
        }
        return uiThread.getDisplay();
    }
    
}
