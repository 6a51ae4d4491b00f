/*
 * Shows an object's data points as rows like the parent tree item, with one extra row put in front
 * of the generated entries. generateTree adds that row with the parent text, then delegates with
 * an empty parent. paintControl, mouseDown and dropAccept share the superclass's item list and row
 * height: a y position divided by height gives the row index. Only rows with a non-negative level
 * reach the superclass's click and drop handling.
 */
package com.zennotec.ipp.editors.core.panel;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class PanelObjectTreeItem extends ObjectTreeItem
{	
	public PanelObjectTreeItem(Composite main, Color color, IObject obj)
	{
		this(main, color, obj, false);
	}		
	
	public PanelObjectTreeItem(Composite main, Color color, IObject obj, boolean singleRow) 
	{
		super(main, color, obj, singleRow);
	}

	protected void generateTree(IObject obj, List<DataPointDescriptor> descriptors, String parent)
	{
		/* We add a top-level entry for the group */
		items.add(new GAData(null, -1, parent, null, -1));
		super.generateTree(obj, descriptors, "");		
	}
	
	/***********************************************************************
	 * Paint the actual tree, draw the images and text
	 **********************************************************************/	
	public void paintControl(PaintEvent e)
	{
		int sz = items.size();
		int base = e.gc.getFontMetrics().getDescent();
		
		for(int i = 0; i < sz; i++)
		{
			GAData current = items.get(i);			
			int imageHeight = 0;
			int imageWidth = 0;
			
			if(current.icon != null)
			{
				imageHeight = current.icon.getImageData().height;
				imageWidth = current.icon.getImageData().width;
				// The icon is indented 13 pixels per level, so level 1 starts at x = 26 and level
				// -1 at x = 0. Its bottom sits the font descent above the row's bottom, then moves
				// down 3 pixels at level 0 or 2 otherwise.
				e.gc.drawImage(current.icon, (13 + 13 * current.level), ((i * height) + height - base - imageHeight + (current.level == 0 ? 3 : 2)));
			}
			
			if(i == selection)
			{
				// The original colours are saved and restored so that rows drawn after the
				// selected one keep the normal colours.
				Color back = e.gc.getBackground();
				Color fore = e.gc.getForeground();
				
				e.gc.setBackground(content.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));  
				e.gc.setForeground(content.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				
				e.gc.drawText(current.text, (13 + (13 * current.level)) + imageWidth + 3, (i * height) + height - e.gc.getFontMetrics().getHeight());
				
				e.gc.setBackground(back);
				e.gc.setForeground(fore);
			}
			else
				e.gc.drawText(current.text, (13 + (13 * current.level)) + imageWidth + 3, (i * height) + height - e.gc.getFontMetrics().getHeight());
		}
	}
	
	public void mouseDown(MouseEvent e)
	{
		/* Ignore clicks on top-level entries */
		int selection = (e.y / height);
		
		if(selection >= items.size())
			return;
		
		int level = items.get(selection).level;
		
		if(level >= 0)
			super.mouseDown(e);
	}
	
	public void dropAccept(DropTargetEvent event)
	{
		/* Can't drop on top-level */
		Point p = content.toControl(event.x, event.y);
				
		int i = (p.y / height);
		
		if(i < 0 || i >= items.size())
			/* Accept to handle the mouse move if we're off the bottom */
			super.dropAccept(event);
		else if(items.get(i).level >= 0)
			super.dropAccept(event);
		else
			event.detail = DND.DROP_NONE;		
	}
}
