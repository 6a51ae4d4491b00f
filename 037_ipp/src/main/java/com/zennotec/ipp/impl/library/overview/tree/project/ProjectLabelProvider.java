/*
 * Supplies text and icons for project tree nodes. The text is the node's getProject value, and the
 * icon is chosen by its kind, with panels and containers refined by the state of their backing
 * object. Holds the viewer passed in until dispose.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ResourceManager;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class ProjectLabelProvider extends LabelProvider implements ILabelProviderListener {

	private StructuredViewer sViewer;
	
	public ProjectLabelProvider(StructuredViewer viewer) {
		this.sViewer = viewer;
	}

	public void dispose() {
		if(sViewer != null) {
			sViewer = null;
		}
		super.dispose();
	}

	public String getText(Object o) {
		
		// Any other input gets the literal text TEST.
		if(o instanceof ProjectElement)
			return ((ProjectElement)o).getProject();
		
		return "TEST";
	}
	
	public Image getImage(Object o) {
		Image img = null;

		ProjectElement prj = (ProjectElement)o;
		
		if(prj == null)
			return null;
		
		if(o instanceof ProjectElement) {
			ProjectElement folder = (ProjectElement)o;
			
			int kind = folder.getProjectKind();
			
			// Panels start with the IP_LIB_panel_9 icon and switch to IP_LIB_panel_12 when the
			// backing panel's type is P12; a missing or non-panel object keeps the default.
			if(kind == ProjectElement.PANEL) {
				img = ResourceManager.getImage("IP_LIB_panel_9.png", null);
				IObject prjObject = folder.getProjectObject();
				if(prjObject instanceof IPanel) {
					IPanel panel = (IPanel)prjObject;
					if(panel.getPanelType() == IPanel.Types.P12)
						img = ResourceManager.getImage("IP_LIB_panel_12.png", null);
				}
				
			} else if(kind == ProjectElement.PANEL_LEVEL) {
				img = ResourceManager.getImage("IP_LIB_file.png", null);
			} else if(kind == ProjectElement.SCREEN) {
				img = ResourceManager.getImage("IP_LIB_control-screen.png", null);
			} else if(kind == ProjectElement.CONTAINER) {
				// Containers show the filled icon only when their backing container has a group.
				img = ResourceManager.getImage("IP_LIB_container_empty.png", null);
				IObject prjObject = folder.getProjectObject();
				if(prjObject instanceof IContainer) {
					IContainer container = (IContainer)prjObject;
					if(container.getGroup() != null)
						img = ResourceManager.getImage("IP_LIB_container.png", null);
				}
			} else if(kind == ProjectElement.APPLICATION) {
				img = ResourceManager.getImage("IP_LIB_app-screen.png", null);
			} else if(kind == ProjectElement.CONTROL) {
				img = ResourceManager.getImage("IP_LIB_controlframel.png", null);
			} else if(kind == ProjectElement.FUNCTION) {
				img = ResourceManager.getImage("IP_LIB_control-screen.png", null);
			} else {
				// PANEL_LEVEL and every kind not listed above, such as the folders, fall back to
				// the file icon; SCREEN and FUNCTION share one icon.
				img = ResourceManager.getImage("IP_LIB_file.png", null);
			}
		}
		
		return img;
	}

	/**
	 * Change notifications are accepted and ignored.
	 */
	public void labelProviderChanged(LabelProviderChangedEvent event) {
	}
}
