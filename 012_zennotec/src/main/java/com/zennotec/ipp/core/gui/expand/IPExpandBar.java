/*
 * Builds a vertical stack of clickable header strips, each paired with a content composite that
 * the header shows or hides. Headers and contents are both keyed by title, so a content added with
 * addTitleControl belongs to the header of the same title. The layout code expects the header and
 * its content to be added in turn as children of itemsComposite. Header mouse events go through
 * mouseDown into setCompositeVisible, which swaps the arrow image, toggles the content and
 * notifies the registered IPExpandBarListener objects. updateLayout1 then shares the spare height
 * evenly among the visible contents.
 */
package com.zennotec.ipp.core.gui.expand;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Custom multi-selection Expand Bar for use in IPP. 
 */
public class IPExpandBar extends Composite implements PaintListener, MouseListener, MouseMoveListener, MouseTrackListener {

	/**
	 * Header strips keyed by title; a repeated title replaces the earlier header.
	 */
	Hashtable<String, Composite> headersTable = new Hashtable<String, Composite>();
	/**
	 * Content composites keyed by the same titles as headersTable; clicks only toggle headers
	 * whose title has an entry here.
	 */
	Hashtable<String, Composite> controlsTable = new Hashtable<String, Composite>();
	/**
	 * Holds every header and content; updateLayout1 reads its children in pairs, header at 2i and
	 * content at 2i+1.
	 */
	Composite itemsComposite;
	/**
	 * Compared with header titles in mouseDown to choose whether ancestor containers are relaid; a
	 * non-empty value also switches the background to the parameters color.
	 */
	String layoutParentText;
	Vector<IPExpandBarListener> listeners;
	private Image closeImage;
	private Image openImage;
	/**
	 * True only while setCompositeVisible runs, so that updateLayout1 changes ancestor FormData
	 * offsets only for clicks on the layoutParentText header.
	 */
	private boolean layoutParents=false;  
	public DefaultExpandComposite consistencyCheckComposite;
	public DefaultExpandComposite myNotesComposite;
	/**
	 * The bar creates this cursor itself and releases it when the bar is disposed.
	 */
	Cursor cursor = new Cursor(null,SWT.CURSOR_HAND);
	
	public IPExpandBar(Composite parent, int style) {
		super(parent, IPExpandBar.checkStyle(SWT.NONE));
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);
		this.setBackground(ColorHolder.libraryBackgroundColor);
		
		// Vertical spacing of 4 must match the spacing that updateLayout1 subtracts.
		itemsComposite = new Composite(this, SWT.NONE);
		GridLayout layout1 = new GridLayout(1,false);
		layout1.marginHeight = 0;
		layout1.marginWidth = 0;
		layout1.marginTop = 0;
		layout1.marginBottom = 0;
		layout1.marginLeft = 0;
		layout1.marginRight = 0;
		layout1.verticalSpacing = 4;
		itemsComposite.setLayout(layout1);
		GridData gd = new GridData(GridData.FILL_BOTH);
		itemsComposite.setLayoutData(gd);
		itemsComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		itemsComposite.layout(true);
		
		// The arrow shows openImage while a content is expanded and closeImage while it is
		// collapsed.
		closeImage = ResourceManager.getImage("IP_header_open_13.png",null);
		openImage = ResourceManager.getImage("IP_header_close_13.png",null);
		layoutParentText ="";
		// Releases the hand cursor together with the bar.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				cursor.dispose();
			}
		});
	}

	/**
	 * Removes horizontal scrolling and adds NO_BACKGROUND to whatever style is passed.
	 */
	static int checkStyle(int style) {
		style = style & ~SWT.H_SCROLL;
		return style | SWT.NO_BACKGROUND;
	}

	public Composite createHeaderComposite(String title, boolean isExpanded) {
		return createHeaderComposite(title, isExpanded, true);
	}

	/**
	 * With hasIcons false the header has one column, no arrow and no mouse listeners, so it cannot
	 * be clicked to toggle anything.
	 */
	public Composite createHeaderComposite(String title, boolean isExpanded, boolean hasIcons) {
		Composite headerComposite = new Composite(itemsComposite,SWT.NONE);
		GridLayout layout = new GridLayout();
		if (hasIcons) {
			layout.numColumns = 2;	
		}
		
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 2;
		layout.marginTop = 1;
		headerComposite.setLayout(layout);
		GridData headerData = new GridData(GridData.FILL_HORIZONTAL);
		// The 22-pixel height must match the header height assumed in updateLayout1.
		int itemHeight = 22;
		headerData.heightHint =  itemHeight;
		headerComposite.setLayoutData(headerData);
		headerComposite.setBackground(ColorHolder.expandItemHeaderColor);
		headerComposite.setForeground(ColorHolder.expandItemTitleHeaderColor);
		headerComposite.addPaintListener(this);
		
		//arrow label.
		if (hasIcons) {
			Label arrowLabel = new Label(headerComposite, SWT.NONE);
			GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
			arrowLabel.setLayoutData(gridData);
			arrowLabel.setBackground(ColorHolder.expandItemHeaderColor);
			arrowLabel.setForeground(ColorHolder.expandItemTitleHeaderColor);		
			arrowLabel.setImage((isExpanded?openImage:closeImage));		
			arrowLabel.addMouseListener(this);  
			arrowLabel.addMouseMoveListener(this);
			arrowLabel.addMouseTrackListener(this);
		}
		//text label.
		Label label = new Label(headerComposite, SWT.NONE);		
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(gridData);
		label.setFont(FontsHolder.BOLD_EXPAND_HEADER_FONT);
		label.setBackground(ColorHolder.expandItemHeaderColor);
		label.setForeground(ColorHolder.expandItemTitleHeaderColor);
		label.setText(title);
		if (hasIcons) {
			label.addMouseListener(this);
			label.addMouseMoveListener(this);
			label.addMouseTrackListener(this);
		}
		// Register the matching content with addTitleControl under the same title, or clicks on
		// this header are ignored.
		headersTable.put(title, headerComposite);
		if (hasIcons) {
			headerComposite.addMouseListener(this);
			headerComposite.addMouseMoveListener(this);
			headerComposite.addMouseTrackListener(this);
		}
		return headerComposite;
	}
	
	public Composite addTitleControl(String title,Composite control){
		// Returns the composite previously registered under this title, or null.
		return controlsTable.put(title, control);
	}
	
	public void setControlVisible(Composite control, boolean isVisible) {
		setControlVisible(control, isVisible, true);
	}
	
	public void setControlVisible(Composite control, boolean isVisible, boolean layout) {

		// The content must carry GridData; exclude removes a hidden content from the grid so that
		// it takes up no space.
		control.setVisible(isVisible);
		((GridData)control.getLayoutData()).exclude=!isVisible;
		// Passes isVisible after the change, which is false whenever an ancestor is hidden.
		updateLayout1(control.isVisible(), layout);
	}

	/**
	 * Expects the title in both tables and an arrow label as the header's first child, that is, a
	 * header created with hasIcons true.
	 */
	public void changeHeaderIcons(String title) {
		Composite control = controlsTable.get(title);
		Composite headerComp = headersTable.get(title);
		boolean visible = control.isVisible();
		Control[] children = headerComp.getChildren();
		Label arrowLabel = (Label)children[0];
		arrowLabel.setImage((visible?openImage:closeImage));	
		itemsComposite.layout(true, true);
		itemsComposite.redraw();
		itemsComposite.update();
	}
	
	public Composite getControlComposite(){
		return itemsComposite;
	}

	public void setLayoutParentText(String text) {
		layoutParentText = text;
		Color color = ColorHolder.libraryBackgroundColor;
		// Same background rule as drawWidget, which keeps painted corners matching the bar.
		if (!layoutParentText.equals(""))
			color = ColorHolder.parametersBackgroundColor;
			
		setBackground(color);
		itemsComposite.setBackground(color);	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
	 */
	public void paintControl(PaintEvent e) {
		if (e.getSource() instanceof Composite)
			drawWidget(e.gc,(Composite)e.getSource());
	}
	
	//============ Widget Render =====================
	private void drawWidget(GC gc, Composite comp) {   
		// Cuts the header's bottom-right corner: for bounds 0,0,100,22 the triangle
		// (95,22),(100,22),(100,17) is filled with the bar background, then single pixels along
		// the diagonal give a shaded rounded look.
		Rectangle bounds= comp.getClientArea();
		// Draw the composite.
		Color color = ColorHolder.libraryBackgroundColor;
		
		if (!layoutParentText.equals(""))
			color = ColorHolder.parametersBackgroundColor;
		gc.setBackground(color);
		int[] poly = new int[] { 
				bounds.x + bounds.width - 5, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height - 5 };
		gc.fillPolygon(poly);
		
		gc.setForeground(ColorHolder.expandBarHeadingGrayShadowColor);
		gc.drawPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 3);
		gc.drawPoint(bounds.x + bounds.width - 2, bounds.y + bounds.height - 2);
		gc.drawPoint(bounds.x + bounds.width - 3, bounds.y + bounds.height - 1);
		gc.setForeground(ColorHolder.expandBarHeadingDarkGrayShadowColor);		
		gc.drawPoint(bounds.x + bounds.width - 4, bounds.y + bounds.height - 1);
				
		gc.setForeground(ColorHolder.expandBarHeadingBlueThirdColor);
		gc.drawPoint(bounds.x + bounds.width - 3, bounds.y + bounds.height - 2);
		gc.setForeground(ColorHolder.expandBarHeadingBlueSecondColor);
		gc.drawPoint(bounds.x + bounds.width - 2, bounds.y + bounds.height - 3);
		gc.setForeground(ColorHolder.expandBarHeadingBlueFirstColor);
		gc.drawPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 4);
	}
	
	public void setHeaderEnabled(String title, boolean enabled) {
		
		Composite headerComp = headersTable.get(title);
		// Disabling the header also makes mouseDown ignore clicks on it.
		headerComp.setEnabled(enabled);
		
		Color bgColor = ColorHolder.expandItemHeaderColor;
		Color fgColor = ColorHolder.expandItemTitleHeaderColor;
		
		if (!enabled){
			bgColor = ColorHolder.disabledHeaderColor;
			fgColor = ColorHolder.disabledTitleHeaderColor;
		}	
		headerComp.setBackground(bgColor);
		
		Control[] headerChildren = headerComp.getChildren();
		
		for (int i = 0; i < headerChildren.length; i++) {
			Control control = headerChildren[i];
			
			if (control instanceof Label){
				Label label = (Label) control;
															
				label.setBackground(bgColor);
				
				String labelText = label.getText();
				
				// Labels with text get the disabled text color, while the empty-text arrow label
				// is disabled so that its image appears greyed.
				if (!labelText.equals(""))
					label.setForeground(fgColor);
				else {
					label.setEnabled(enabled);
				}
			}
		}
		//apply the state to the control
		Composite controlComp = controlsTable.get(title);
		// Expects a content registered under the title; it is enabled or disabled together with
		// its header.
		controlComp.setEnabled(enabled);
	}

	public boolean isHeaderEnabled(String title){
		Composite headerComp = headersTable.get(title);
		return headerComp.isEnabled();
	}
	
	/**
	 * Sent when a mouse button is double-clicked.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		//do nothing.
	}

	/**
	 * Sent when a mouse button is pressed.
	 */
	public void mouseDown(MouseEvent e) {
		// A click can come from the header composite itself or from one of its labels.
		Object source = e.getSource();
		if (source instanceof Composite) {
			Control[] children = ((Composite)source).getChildren();
			for (int i = 0; i < children.length; i++){
				Control control = children[i];
				// The arrow label has empty text and normally has no content entry, so the loop
				// goes on to the title label.
				if (control instanceof Label){
					String title = ((Label)control).getText();
					Object compositeControl = controlsTable.get(title);
					if (compositeControl == null)
						continue;
					
					Composite headerComp = headersTable.get(title);
										
					if (headerComp.isEnabled()){
						headerComp.setFocus();
						
						// Ancestor containers are relaid only for the header whose title equals
						// layoutParentText.
						setCompositeVisible(compositeControl, (Composite)source, title.equals(layoutParentText));						
					}
					
					break;
				}
			}
		}
		else if (source instanceof Label) {
			Label label = (Label) source;
			String title = label.getText();
			// An empty text marks the arrow label, so the title is read from the header's second
			// child.
			if (title == null || title.equals(""))
			 {
				Composite parent = label.getParent();
				Control[] headerControl = parent.getChildren();
				Control labelControl = headerControl[1];
				title = ((Label)labelControl).getText();
			}
			
			if (title != null) {
				Composite headerComp = headersTable.get(title);
				
				if (headerComp.isEnabled()){
					headerComp.setFocus();
					
					Object compositeControl = controlsTable.get(title);
					if (compositeControl != null){
						setCompositeVisible(compositeControl, label.getParent(), title.equals(layoutParentText));
					}	
				}
					
			}
		}
	}
	
	public void updateLayout(boolean visible) {
		updateLayout1(visible, true);	
	}
		
	/**
	 * Worked example: bar height 400 with 3 pairs gives headers 66 plus spacing 8, so rest is 326;
	 * with 2 visible contents rest drops by 4 each to 318 and each gets a heightHint of 159.
	 */
	public void updateLayout1(boolean visible, boolean layout) {
		Control[] children = itemsComposite.getChildren();
		Point p = getSize();

		int length = p.y; 
		// A bar that has not been sized yet reports 0, so its parent's height is used instead.
		if (length == 0)
			length = getParent().getSize().y; //not sized yet, use the parent's height.
		
		int headerLength = (children.length/2)*(22);
		int spacing = ((children.length/2)-1)*4; //spacing is used in between items only
		int usedLength = headerLength+spacing; //size used up.
		
		int rest = length-usedLength;
		
		int availableCells=0;
		
		for (int i = 0; i < children.length/2; i++) {
			// Visible contents are counted, and each one takes 4 extra pixels off the remaining
			// space.
			if (children[(2*i)+1].isVisible()){
				availableCells++;
				rest = rest - 4;
			}
		}
		
		if (availableCells > 0){
			int height = rest/availableCells;
			for (int i = 0; i < children.length/2; i++) {
				Control control = children[(2*i)+1];
				GridData gd = (GridData)control.getLayoutData();
				// Hidden contents are excluded and keep their previous heightHint; with no visible
				// content no hint changes.
				if (!control.isVisible())
					gd.exclude=true;
				else
					gd.heightHint = height;
			}
		}
		
		if (layoutParents) {
			// After the flip, a content that has just been hidden yields offset -22 and a shown
			// one yields -160.
			visible = !visible;//reverse for below.
			boolean topSet=false;//only update the top section of the first form-attached container.
			Composite thisParent = getParent();
			
			while (thisParent != null){
				// Every ancestor up to the shell is relaid, but only the first one carrying
				// FormData has its offsets changed.
				thisParent.layout(true);
				
				Object layData = thisParent.getLayoutData();
				if (layData instanceof FormData && !topSet){
					topSet=true;													
					FormData ftParent = (FormData)layData;
					FormAttachment top = ftParent.top;
					
					if (visible){
						top.offset = -22;
					}
					else {
						top.offset = -160;
					}		
					// Among that ancestor's siblings, only the first Composite carrying FormData
					// gets its bottom offset set to the same value.
					Control[] parentChildren = thisParent.getParent().getChildren();
					for (int i = 0; i < parentChildren.length; i++) {
						Control control = parentChildren[i];
						if (control instanceof Composite){
							Object lData = control.getLayoutData();
							if (lData instanceof FormData){
								FormData formData = (FormData)lData;
								FormAttachment bottom = formData.bottom;
								
								if (visible){
									bottom.offset = -22;
								}
								else {
									bottom.offset = -160;
								}									
								break;
							}
						}
					}
				} 
				thisParent = thisParent.getParent();
			}
		}
		
		// Callers batching several changes can pass false and lay out once at the end.
		if (layout)
			layout(true, true);
	}

	/**
	 * The composite passed in is the header; its first child must be the arrow label.
	 */
	public void setCompositeVisible(Object compositeControl, Composite composite, boolean createParentsLayout) {
		Composite control = (Composite)compositeControl;
		// A disposed content can be neither shown nor handed to the listeners.
		if (control.isDisposed())
			return;
		Control[] children = composite.getChildren();
		boolean disposed = control.isDisposed();
		
		if (disposed){
			control.setVisible(true);
			Label arrowLabel = (Label)children[0];
			arrowLabel.setImage(openImage);
		}
		else {
			boolean visible = control.isVisible();
			Label arrowLabel = (Label)children[0];
			// The arrow is set from the state before the toggle: a content that is now hidden gets
			// openImage because it is about to be shown.
			arrowLabel.setImage((!visible?openImage:closeImage));

			// Turned on only for this call so that updateLayout1 shifts ancestors just for this
			// toggle.
			this.layoutParents=createParentsLayout;
			setControlVisible(control, !visible);
			this.layoutParents=false;
			//layout composite.
			itemsComposite.layout(true, true);
		}
		
		// Listeners are told after each toggle, with the content composite as the event source.
		IPExpandBarEvent event = new IPExpandBarEvent(this, control);
		fireIPExpandBarEvent(event);
	}
	
	/**
	 * Sent when a mouse button is released.
	 */
	public void mouseUp(MouseEvent e) {
		//do nothing.
	}
	
	/**
	 * Sent when the mouse moves.
	 */
	public void mouseMove(MouseEvent e) {
		//do nothing.
	}
	
	/**
	 * Sent when the mouse pointer enters the trim area of a control.
	 */
	public void mouseEnter(MouseEvent e) {
		// Sets the hand cursor on the bar itself when the pointer enters a header or one of its
		// labels.
		this.setCursor(cursor);
	}
	
	/**
	 * Sent when the mouse pointer exits the trim area of a control. 
	 */
	public void mouseExit(MouseEvent e) {
		this.setCursor(null);
	}

	/**
	 * Sent when the mouse pointer hovers (that is, stops moving for an
	 * (operating system specified period of time) over a control.
	 */
	public void mouseHover(MouseEvent e) {
		// Shows the hand only over headers that have a label whose text is registered in
		// controlsTable.
		Object source = e.getSource();
		if (source instanceof Composite) {
			Control[] children = ((Composite)source).getChildren();
			for (int i = 0; i < children.length; i++){
				Control control = children[i];
				if (control instanceof Label){
					String title = ((Label)control).getText();
					Object compositeControl = controlsTable.get(title);
					if (compositeControl == null)
						continue;					
					else{
						this.setCursor(cursor);
						break;
					}
				}
			}
		}
	}

	/**
	 * Adding the same listener twice has no effect; the Vector is created on the first add.
	 */
	public synchronized void addIPExpandBarListener(IPExpandBarListener l) {
		if (listeners == null){
			listeners = new Vector<IPExpandBarListener>();	
		}
		
		if (!listeners.contains(l))
			listeners.add(l);		
	}
	
	public void removeIPExpandBarListener(IPExpandBarListener l) {
		if (listeners != null){
			synchronized (listeners) {
				listeners.remove(l);	
			}
		}				
	}
	
	/**
	 * Notifies all the listeners about the given event.
	 * 
	 * @param evt the event to be send.
	 */
	public void fireIPExpandBarEvent(IPExpandBarEvent evt){
		if (listeners != null){
			// Listeners are called in the order they were added, while the list is locked.
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++){
					IPExpandBarListener listener = listeners.elementAt(i);
					listener.expandBarStateChanged(evt);
				}			
			}
		}

	}

	/**
	 * @return Returns the controlsTable.
	 */
	public Hashtable<String, Composite> getExpandControls() {
		// Returns the live table, so changes made by callers affect the bar.
		return controlsTable;
	}

	
}
