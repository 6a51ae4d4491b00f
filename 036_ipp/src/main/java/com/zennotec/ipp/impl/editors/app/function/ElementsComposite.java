/*
 * Builds a scrollable palette of function-block element types, arranged in eight titled groups:
 * inputs and outputs, Boolean operators, comparators, algebraic, extended mathematical, signal
 * control, signal generation, and time and date. Each group gets its own child composite and two
 * parallel lists, one of icons and one of the element classes. These lists, with the application
 * object, go into an ObjectTreeItemE. A white content composite stacks the groups inside a
 * ScrolledComposite, and its computeSize override adds up the trees' own sizes so the scroll range
 * matches them. A resize event measures the content again, and dispose releases every tree and
 * drops the held references.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.editors.app.function.model.ABSElement;
import com.zennotec.ipp.impl.editors.app.function.model.ADDERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ANDElement;
import com.zennotec.ipp.impl.editors.app.function.model.CONSTElement;
import com.zennotec.ipp.impl.editors.app.function.model.COSINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.COUNTElement;
import com.zennotec.ipp.impl.editors.app.function.model.DATEElement;
import com.zennotec.ipp.impl.editors.app.function.model.DELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.DEMULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.DIVIDEElement;
import com.zennotec.ipp.impl.editors.app.function.model.EQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.EXPElement;
import com.zennotec.ipp.impl.editors.app.function.model.FILTERElement;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH2Element;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH4Element;
import com.zennotec.ipp.impl.editors.app.function.model.GREATEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.GREATERElement;
import com.zennotec.ipp.impl.editors.app.function.model.HOURSElement;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.INRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.LNElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOCKElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOGElement;
import com.zennotec.ipp.impl.editors.app.function.model.MAXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MEANElement;
import com.zennotec.ipp.impl.editors.app.function.model.MINElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLYElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTEQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.NUMBERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ONOFFDELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ORElement;
import com.zennotec.ipp.impl.editors.app.function.model.OSCElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.POWERElement;
import com.zennotec.ipp.impl.editors.app.function.model.RANDOMElement;
import com.zennotec.ipp.impl.editors.app.function.model.ROOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.RSElement;
import com.zennotec.ipp.impl.editors.app.function.model.SINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLERElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMATCHERElement;
import com.zennotec.ipp.impl.editors.app.function.model.STAIRElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUBTRACTElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUNElement;
import com.zennotec.ipp.impl.editors.app.function.model.TGENElement;
import com.zennotec.ipp.impl.editors.app.function.model.THRESHOLDElement;
import com.zennotec.ipp.impl.editors.app.function.model.TOKENIZERElement;
import com.zennotec.ipp.impl.editors.app.function.model.XORElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Implements DragSourceListener with empty callbacks; of the ControlListener callbacks, only
 * controlResized does any work.
 */
public class ElementsComposite extends DefaultExpandComposite implements DragSourceListener,ControlListener
{
	/**
	 * Scroller that shows tab1Composite; each arrow step moves 20 pixels and a vertical page step
	 * moves 180.
	 */
	private ScrolledComposite scrolled1Comp;
	/**
	 * Content composite that holds one child composite per group. Its size is set explicitly from
	 * the overridden computeSize, because the scroller shows its content at the size it is given.
	 */
	private Composite tab1Composite;
	/**
	 * One tree per group, in creation order; computeSize reads it for measuring, and dispose reads
	 * it for cleanup before setting it to null.
	 */
	private Vector<ObjectTreeItemE> elementsTrees;
	/**
	 * Application object handed unchanged to every group's tree.
	 */
	private IObject application;
	
	/**
	 * Stores the application before initGUI runs, because every tree built there receives it.
	 */
	public ElementsComposite(Composite parent,IObject obj)
	{
		super(parent);
		application = obj;
		initGUI();
	}
	
	private void initGUI()
	{
		// expandComposite comes from DefaultExpandComposite and is the parent that the scroller
		// fills.
		scrolled1Comp = new ScrolledComposite(expandComposite,SWT.H_SCROLL | SWT.V_SCROLL);
		scrolled1Comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolled1Comp.getVerticalBar().setIncrement(20);
		scrolled1Comp.getHorizontalBar().setIncrement(20);
		scrolled1Comp.getVerticalBar().setPageIncrement(180);
		scrolled1Comp.setBackground(scrolled1Comp.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Ignores the height hint. Height is the sum of every tree's preferred height plus 20
		// pixels; width is that of the widest tree, but never less than the grid layout's own
		// width. With trees of 300x120 and 180x260 and a layout width of 250, the result is 300 by
		// 400.
		tab1Composite = new Composite(scrolled1Comp,SWT.NONE){
			@Override
			public Point computeSize(int wHint,int hHint)
			{
				Point	p = new Point(0,0);
				
				for(int i=0;i < elementsTrees.size();i++)
				{
					Point pc = elementsTrees.elementAt(i).computeSize();
													
					p.y	+= pc.y;
					p.x = Math.max(p.x, pc.x);
				}
				
				p.y +=	20;
				
				// The base size comes from the GridLayout, so the width never falls below what the
				// group composites need.
				p.x = Math.max(p.x, super.computeSize(wHint, hHint).x);
				
				return p;
			}
		};
		// A default GridLayout has one column, so the groups appear from top to bottom in the
		// order they are added.
		tab1Composite.setLayout(new GridLayout());
		tab1Composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		tab1Composite.setBackground(tab1Composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		// Created after tab1Composite but before anything asks for its size, so the content
		// measurement at the end of this method finds a filled vector.
		elementsTrees = new Vector<ObjectTreeItemE>();
		// Every group follows the same pattern: a new parent composite that fills horizontally,
		// the icon and class lists filled in step, then a tree built from them and added to
		// elementsTrees.
		Composite treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());
		// Index i of icons belongs to index i of classes. Both lists are reused for every group:
		// they are cleared after each tree is built and refilled for the next one.
		List<Image> icons = new ArrayList<Image>();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		
		icons.add(INElement.ICON);
		classes.add(INElement.class);		
		icons.add(OUTElement.ICON);
		classes.add(OUTElement.class);
		icons.add(IPINElement.ICON);
		classes.add(IPINElement.class);		
		icons.add(IPOUTElement.ICON);
		classes.add(IPOUTElement.class);		
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("IO_elements")));		
		// This parent is created before the lists are refilled, unlike the later groups, but every
		// tree still gets a composite of its own.
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());
		icons.clear();
		classes.clear();
		
		icons.add(ANDElement.ICON);
		classes.add(ANDElement.class);
		icons.add(ORElement.ICON);
		classes.add(ORElement.class);
		icons.add(XORElement.ICON);
		classes.add(XORElement.class);
		icons.add(NOTElement.ICON);
		classes.add(NOTElement.class);		
		
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Boolean_operators")));
		icons.clear();
		classes.clear();
		
		icons.add(EQUALElement.ICON);
		classes.add(EQUALElement.class);
		icons.add(NOTEQUALElement.ICON);
		classes.add(NOTEQUALElement.class);
		icons.add(GREATERElement.ICON);
		classes.add(GREATERElement.class);
		icons.add(GREATEREQUALElement.ICON);
		classes.add(GREATEREQUALElement.class);
		icons.add(SMALLERElement.ICON);
		classes.add(SMALLERElement.class);
		icons.add(SMALLEREQUALElement.ICON);
		classes.add(SMALLEREQUALElement.class);
		icons.add(INRANGEElement.ICON);
		classes.add(INRANGEElement.class);
		icons.add(OUTRANGEElement.ICON);
		classes.add(OUTRANGEElement.class);
		icons.add(THRESHOLDElement.ICON);
		classes.add(THRESHOLDElement.class);
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Comparators")));
		icons.clear();
		classes.clear();
		
		icons.add(ADDERElement.ICON);
		classes.add(ADDERElement.class);
		icons.add(SUBTRACTElement.ICON);
		classes.add(SUBTRACTElement.class);
		icons.add(MULTIPLYElement.ICON);
		classes.add(MULTIPLYElement.class);
		icons.add(DIVIDEElement.ICON);
		classes.add(DIVIDEElement.class);
		icons.add(SINEElement.ICON);
		classes.add(SINEElement.class);
		icons.add(COSINEElement.ICON);
		classes.add(COSINEElement.class);
		icons.add(ROOTElement.ICON);
		classes.add(ROOTElement.class);
		icons.add(POWERElement.ICON);
		classes.add(POWERElement.class);
		icons.add(LOGElement.ICON);
		classes.add(LOGElement.class);
		icons.add(LNElement.ICON);
		classes.add(LNElement.class);
		icons.add(EXPElement.ICON);
		classes.add(EXPElement.class);
		
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());	
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Algebraic")));
							       
		icons.clear();
		classes.clear();
		
		icons.add(GRAPH2Element.ICON);
		classes.add(GRAPH2Element.class);
		icons.add(GRAPH4Element.ICON);
		classes.add(GRAPH4Element.class);
		icons.add(MINElement.ICON);
		classes.add(MINElement.class);
		icons.add(MAXElement.ICON);
		classes.add(MAXElement.class);
		icons.add(ABSElement.ICON);
		classes.add(ABSElement.class);
		icons.add(RANDOMElement.ICON);
		classes.add(RANDOMElement.class);
		icons.add(MEANElement.ICON);
		classes.add(MEANElement.class);
		icons.add(COUNTElement.ICON);
		classes.add(COUNTElement.class);
		
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());	
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Extended_mathematical")));
							       							       
		icons.clear();
		classes.clear();
		
		icons.add(DELAYERElement.ICON);
		classes.add(DELAYERElement.class);
		icons.add(ONOFFDELAYERElement.ICON);
		classes.add(ONOFFDELAYERElement.class);
		icons.add(STAIRElement.ICON);
		classes.add(STAIRElement.class);
		icons.add(LOCKElement.ICON);
		classes.add(LOCKElement.class);
		icons.add(FILTERElement.ICON);
		classes.add(FILTERElement.class);
		icons.add(TOKENIZERElement.ICON);
		classes.add(TOKENIZERElement.class);
		icons.add(SMATCHERElement.ICON);
		classes.add(SMATCHERElement.class);
		icons.add(DEMULTIPLEXElement.ICON);
		classes.add(DEMULTIPLEXElement.class);
		icons.add(MULTIPLEXElement.ICON);
		classes.add(MULTIPLEXElement.class);
		icons.add(NUMBERElement.ICON);
		classes.add(NUMBERElement.class);
		icons.add(RSElement.ICON);
		classes.add(RSElement.class);
		
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());	
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Signal_control")));
							       
		icons.clear();
		classes.clear();
		
		icons.add(CONSTElement.ICON);
		classes.add(CONSTElement.class);		
		icons.add(OSCElement.ICON);
		classes.add(OSCElement.class);
		icons.add(TGENElement.ICON);
		classes.add(TGENElement.class);		
		
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());	
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Signal_generation")));

							       
		icons.clear();
		classes.clear();
		
		icons.add(HOURSElement.ICON);
		classes.add(HOURSElement.class);		
		icons.add(SUNElement.ICON);
		classes.add(SUNElement.class);
		icons.add(DATEElement.ICON);
		classes.add(DATEElement.class);		
		
		treeElementsComposite = new Composite(tab1Composite, SWT.NONE);
		treeElementsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		treeElementsComposite.setLayout(new GridLayout());	
		elementsTrees.addElement(new ObjectTreeItemE(treeElementsComposite, null, application, false, icons, classes,
							       Resources.getString("Time_and_date")));	


		// Sizes the content once all eight trees exist, since the scroller shows content only at
		// its set size. layout(true, true) then lays out every descendant and flushes cached
		// sizes.
		tab1Composite.setSize(tab1Composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolled1Comp.setContent(tab1Composite);
		scrolled1Comp.layout(true,true);
		
	}
	
	/**
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragFinished(DragSourceEvent event)
	{
	}

	/**
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event)
	{
	}

	/**
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event)
	{
	}

	/**
	 * @see org.eclipse.swt.events.ControlListener#controlMoved(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlMoved(ControlEvent e)
	{
	}

	/**
	 * @see org.eclipse.swt.events.ControlListener#controlResized(org.eclipse.swt.events.ControlEvent)
	 */
	public void controlResized(ControlEvent e)
	{
		// Measures again through the overridden computeSize, so the scroll range follows any tree
		// whose size changed, then lays out the direct children again.
		tab1Composite.setSize(tab1Composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		tab1Composite.layout(true);
	}
	
	@Override
	public void dispose()
	{
		// The base widgets are disposed first. Each tree is then disposed through its own dispose,
		// and the vector is emptied.
		super.dispose();
		for(ObjectTreeItemE item : elementsTrees)
			item.dispose();
		elementsTrees.removeAllElements();
		// Nulling both fields drops this object's references to the trees and to the application.
		elementsTrees = null;
		application = null;
	}
}
