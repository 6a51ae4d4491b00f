/*
 * Supplies the template tree's labels: a node's name as its text and a kind-based icon from
 * ResourceManager. The viewer reference is held until dispose clears it.
 */
package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.resources.ResourceManager;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * LabelProvider class for tree and table viewers. The class
 * implements ILabelProviderListener so it is notified of changes.
 * 
 * There are icons for TemplateElement objects.
 */
public class TemplatesLabelProvider extends LabelProvider implements
		ILabelProviderListener {
	
    private StructuredViewer sViewer;
    
    public TemplatesLabelProvider(StructuredViewer viewer) {    
    	sViewer = viewer;
    }
		
    /**
     * Dispose the graphics resources used by this provider.
     */
	public void dispose() {
		if (sViewer!=null){			
		    sViewer = null;
		}
		super.dispose();
	}
		
	public void labelProviderChanged(LabelProviderChangedEvent event) 	{	
		
	}

	@Override
	public String getText(Object o) {
		if (o instanceof TemplateElement) {
			return ((TemplateElement) o).getName();
		}		 
		// Objects that are not TemplateElements all get this fixed text.
		return "TEST";
	}

	@Override
	public Image getImage(Object o) {	
		if (o==null) return null;		
		
		Image img=null;
		// A non-null object that is not a TemplateElement throws ClassCastException here.
		TemplateElement te = (TemplateElement) o;		
		int kind = te.getTemplateKind();
		
		// TEMPLATE and the four folder kinds fall through into default, as do LOGIC and any
		// unknown kind, so all of them get the file icon. Only FUNCTION, APPLICATION and CONTROL
		// have their own icons; a case placed after default still matches its own value.
		switch (kind) {
		 case (TemplateElement.TEMPLATE):
			 
		 case (TemplateElement.FUNCTION_FOLDER):			 
		 case (TemplateElement.APPLICATION_FOLDER):			 	
		 case (TemplateElement.CONTROL_FOLDER):			 
		 case (TemplateElement.LOGIC_FOLDER):			 
			 
		 default:
			 img = ResourceManager.getImage("IP_LIB_file.png", null);
			 break;
		 case (TemplateElement.FUNCTION):
			 img = ResourceManager.getImage("IP_LIB_control-screen.png", null);
			 break;
		 case (TemplateElement.APPLICATION):
			 img = ResourceManager.getImage("IP_LIB_app-screen.png", null);
			 break;
		 case (TemplateElement.CONTROL):
			 img = ResourceManager.getImage("IP_LIB_controlframel.png", null);
			 break;
			 
		}
				
	 
	 	
		return img;
	}

	

}
