/*
 * Turns GUI action commands into calls on the Browser singleton's active BrowserView: the
 * navigation commands go to the view, and the rest print diagnostics to standard output. The
 * recursive helpers walk child views, child components or paint layers. Each view they visit is
 * cast to BrowserViewImpl, and each nested level adds two spaces of indent.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.PaintNode;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

import java.util.Vector;

public class BrowserActionListener implements ActionListener {

	public void actionPerformed(ActionEvent event) {
		// equals is called on the command, so it must be non-null; a command that matches none of
		// the strings is ignored.
		String command = event.getActionCommand();

		if (command.equals("BackAction")) { 
			Browser.getInstance().getActiveBrowserView().goBack();                   
		}else if (command.equals("HomeAction")) {                                          
			Browser.getInstance().getActiveBrowserView().home();
		}else if (command.equals("ForwardAction")) {                                 
			Browser.getInstance().getActiveBrowserView().goForward();
		}else if (command.equals("StopAction")) {
			Browser.getInstance().getActiveBrowserView().stopLoading();
		}else if (command.equals("RefreshAction")) {
			// RefreshAction and FullRefreshAction differ only in the flag passed to reloadURL.
			Browser.getInstance().getActiveBrowserView().reloadURL (false);
		}else if (command.equals("FullRefreshAction")) {
			Browser.getInstance().getActiveBrowserView().reloadURL(true);
		}

		// for debugging only
		else if (command.equals("Debug")) {                                               
			// The active view must be a BrowserViewImpl, or this cast throws. The view tree is
			// printed first, then the component tree under it.
			BrowserViewImpl bv = (BrowserViewImpl)Browser.getInstance().getActiveBrowserView();
			System.out.println("Browser Views: ");
			dump (bv, "");
			System.out.println("PComponents: ");
			dump (bv.getComponent(), "");
		}else if (command.equals("DebugDOMTree")) {
			dumpDOM(Browser.getInstance().getActiveBrowserView(), "");                                                        
		}else if (command.equals("DebugNonStatic")) {
			dumpNonStatic(Browser.getInstance().getActiveBrowserView(), "");
		}else if (command.equals("Memory_Dump")) {   
			// Used memory is total minus free, shown in kilobytes by integer division; total
			// 8388608 and free 3145728 print 5120 K.
			long fmem = Runtime.getRuntime().freeMemory();
			long memory = Runtime.getRuntime().totalMemory ();
			System.out.println("memory usage: " + (memory - fmem)/1024  + " K");
			System.out.println("memory total: " + memory/1024  + " K");
		}else if (command.equals("History_Dump")) {
			System.out.println ("[History dump]\n" + ((BrowserViewImpl)Browser.getInstance().getActiveBrowserView()).getBrowserApp().getHistory());
		}else if (command.equals("ProgressState")) {
			BrowserViewImpl bv = (BrowserViewImpl)Browser.getInstance().getActiveBrowserView();
			System.out.println ("PROGRESS: " + bv.getProgress());
			progress(bv, "");
		}
	}


	private void dumpDOM(BrowserView view, String indent) {
		System.out.println("DOM Tree of " + view);
		// Any Throwable, such as a failed cast, is printed instead of being passed on. Each
		// recursive call has its own try, so an error inside one child's dump does not stop its
		// siblings.
		try {
			DocumentImpl doc = (DocumentImpl)view.getDocument();
			if (doc != null) {
				doc.dump(indent);
			}
			Vector children = view.getChildren();
			if (children != null) {
				int nmch = children.size();
				for (int i = 0; i < nmch; i++) {
					BrowserViewImpl bv = (BrowserViewImpl)children.elementAt(i);
					dumpDOM (bv, "  " + indent);
				}
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void dumpNonStatic(BrowserView view, String indent) {
		System.out.println("DOM Layers of " + view);
		try {
			HTMLDocumentImpl doc = (HTMLDocumentImpl)view.getDocument();
			if (doc != null) {
				// The layer tree always starts at an empty indent, whatever the view's depth.
				dumpLayer (doc.getNonStatics(), "");
			}
			Vector children = view.getChildren();
			if (children != null) {
				int nmch = children.size();
				for (int i = 0; i < nmch; i++) {
					BrowserViewImpl bv = (BrowserViewImpl)children.elementAt(i);
					dumpNonStatic (bv, "  " + indent);
				}
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The node must be non-null; recursion ends at nodes whose getChilds returns null.
	 */
	private void dumpLayer (PaintNode node, String indent) {
		System.out.println (indent + "layer: " + node.getElement());
		Vector childs = node.getChilds();
		if (childs != null) {
			String ind = indent + "  ";
			for (int i = 0; i < childs.size(); i++) {
				dumpLayer((PaintNode)childs.elementAt(i), ind);
			}
		}
	}

	/**
	 * There is no try here, so a failed cast propagates out of actionPerformed. A view with 2 of 3
	 * children counted prints children loaded 2/3.
	 */
	private void progress (BrowserViewImpl view, String indent) {
		System.out.println (indent + view.getProgressImpl() + " from " + view);
		Vector children = view.getChildren();
		if (children != null) {
			int nmch = children.size();
			System.out.println ("children loaded " + view.loadedChildren + "/" + nmch);
			for (int i = 0; i < nmch; i++) {
				BrowserViewImpl bv = (BrowserViewImpl)children.elementAt(i);
				progress (bv, "  " + indent);
			}
		}
	}

	/**
	 * A null component is printed as null, and recursion stops because it yields no children.
	 */
	private void dump (PComponent comp, String indent) {
		System.out.println (indent + comp + (comp != null ? (
				(comp.isValid() ? ", valid, " : ", NOT VALID, ") +
				(comp.isVisible() ? ", visible, " : ", NOT VISIBLE, ") +
				comp.getBounds()) : ""));
		PComponent[] children = comp != null ? comp.getComponents() : null;
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				dump (children[i], "  " + indent);
			}
		}
	}

	/**
	 * This overload is chosen for BrowserViewImpl arguments; it prints each view with its window
	 * and then recurses into the child views.
	 */
	private void dump (BrowserViewImpl bv, String indent) {
		System.out.println (indent + bv + ", " + bv.getWindow());
		Vector children = bv.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				BrowserViewImpl c = (BrowserViewImpl)children.elementAt(i);
				dump (c, "  " + indent);
			}
		}
	}

}
