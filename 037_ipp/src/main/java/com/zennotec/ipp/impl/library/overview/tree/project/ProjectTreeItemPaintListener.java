/*
 * Owner-draws project tree items through SWT's MeasureItem and PaintItem events so that panel
 * nodes can show a second text line. getText supplies the label and adds the extra line for PANEL
 * nodes. MeasureItem widens and heightens the row to fit it, and PaintItem draws the image and
 * text itself before the switch exits and clears the FOREGROUND detail bit, turning off the
 * default drawing.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public class ProjectTreeItemPaintListener implements Listener {
	public void handleEvent(Event event) {
		switch (event.type) {
			case SWT.EraseItem: {
					// Erase events keep the default erase but still reach the statement that
					// clears the FOREGROUND bit.
					break;
				}
			case SWT.MeasureItem: {
					TreeItem item = (TreeItem)event.item;
					
					Object data = item.getData();
					if(data instanceof ProjectElement) {
						ProjectElement element = (ProjectElement)data;
						if(element.getProjectKind() == ProjectElement.PANEL) {
							String text = getText(item);
							Point size = event.gc.textExtent(text);
							// Only grows the item: the two-line extent can raise the width and
							// height but never lower them.
							event.width = Math.max (event.width, size.x);
							event.height = Math.max (event.height, size.y);
						}
					}
					// Returns before the detail bit is cleared.
					return;
				}
			case SWT.PaintItem: {
					TreeItem item = (TreeItem)event.item;
					
					Object data = item.getData();
					// With the foreground suppressed the image is not drawn either, and on GTK event.x
					// is not where the text goes: the item's own image and text bounds are used.
					Image image = item.getImage();
					if (image != null) {
						Rectangle imageBounds = item.getImageBounds(0);
						event.gc.drawImage(image, imageBounds.x, imageBounds.y + (imageBounds.height - image.getBounds().height) / 2);
					}
					int x = item.getBounds().x;
					
					if(data instanceof ProjectElementFolder) {
						ProjectElementFolder folder = (ProjectElementFolder)data;
						
						if(folder.getProjectKind() == ProjectElement.PANEL_LEVEL) {
							event.gc.drawText(folder.getName(), x, event.y, true);
							break;
						} else if(folder.getProjectKind() == ProjectElement.PANEL) {
							Color oldColor = event.gc.getForeground();
							event.gc.setForeground(oldColor);
							event.gc.drawText(getText(item), x, event.y, true);
							break;
						} else {
							// Draws the project name in the background colour first, then restores
							// the colour and draws the label at the same spot.
							Color oldColor = event.gc.getForeground();
							event.gc.setForeground(event.gc.getBackground());
							event.gc.drawText(folder.getProject(), x, event.y, true);
							event.gc.setForeground(oldColor);
							event.gc.drawText(getText(item), x, event.y, true);
							break;
						}
					}

					// Items that are not folders, including plain ProjectElementImpl panels, are
					// drawn with their label text, which for the PANEL kind holds two lines.
					event.gc.drawText(getText(item), x, event.y, true);
					break;
				}
			default:
				return;
		}
		// suppress the default foreground drawing of the item
		event.detail &= ~SWT.FOREGROUND;
	}
	
	String getText(TreeItem item) {
		String text = item.getText();
		
		Object data = item.getData();
		if(data instanceof ProjectElement) {
			ProjectElement prjEl = (ProjectElement)data;
			if(prjEl.getProjectKind() == ProjectElement.PANEL) {
				text += "\nInstallation";
			}
		}
		
		return text;
	}
}
