/*
 * Shows a scrollable column of clickable labels: general settings, validation intervals and three
 * timers. Clicking a label highlights it and reports its text to the editor through selectLabel.
 * The selection is tracked only by label text, in prevSelected. Both mouseDown and setPrevSelected
 * find the matching widget by comparing that text with each label's current text. Highlighting
 * swaps the library background and text colours. setPrevSelected clears the old highlight before
 * it marks the new one.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.editors.core.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;

public class OverviewArea1 extends DefaultExpandComposite implements ControlListener, MouseListener
{
	Composite overviewComposite;
	ScrolledComposite scrolledComp;
	protected Label generalSettings;
	protected Label validationIntervals;
	protected Label timer1;
	protected Label timer2;
	protected Label timer3;
	/**
	 * Text of the highlighted label. It is null until the first selection, and it identifies the
	 * label by text rather than by widget.
	 */
	private String prevSelected = null;
	WeeklyTimerEditor editor;
	
	public OverviewArea1(Composite parent, WeeklyTimerEditor editor)
	{
		super(parent);
		this.editor = editor;
	}

	@Override
	protected void init()
	{
		// super.init() runs first. The scroll area below is then parented to the inherited
		// expandComposite.
		super.init();
		
		scrolledComp = new ScrolledComposite(expandComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		scrolledComp.setLayout(layout);
		scrolledComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		
		overviewComposite = new Composite(scrolledComp, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		overviewComposite.setLayout(layout);
		overviewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		
		// Each label except the separator registers this object as its mouse listener, and
		// mouseDown routes the clicks.
		generalSettings = new Label(overviewComposite, SWT.NONE);
		generalSettings.setText(Messages.getString("editors.weekly.generalSettings"));
		generalSettings.setFont(FontsHolder.BASIC_GROUP_FONT);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		generalSettings.setLayoutData(gd);
		generalSettings.setBackground(ColorHolder.libraryBackgroundColor);
		generalSettings.addMouseListener(this);
		
		validationIntervals = new Label(overviewComposite, SWT.NONE);
		validationIntervals.setText(Messages.getString("editors.weekly.validationIntervals"));
		validationIntervals.setFont(FontsHolder.BASIC_GROUP_FONT);		
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		validationIntervals.setLayoutData(gd);
		validationIntervals.setBackground(ColorHolder.libraryBackgroundColor);
		validationIntervals.addMouseListener(this);
		
		Label separator = new Label(overviewComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		separator.setLayoutData(gd);
		separator.setBackground(ColorHolder.libraryBackgroundColor);
		
		timer1 = new Label(overviewComposite, SWT.NONE);
		// A trailing space is appended to each timer text. Matching compares full text, so a
		// caller of setPrevSelected must include the space to highlight a timer.
		timer1.setText(Messages.getString("editors.weekly.timer1") + " ");
		timer1.setFont(FontsHolder.BASIC_GROUP_FONT);	
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		timer1.setLayoutData(gd);
		timer1.setBackground(ColorHolder.libraryBackgroundColor);
		timer1.addMouseListener(this);
		
		timer2 = new Label(overviewComposite, SWT.NONE);
		timer2.setText(Messages.getString("editors.weekly.timer2") + " ");
		timer2.setFont(FontsHolder.BASIC_GROUP_FONT);	
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		timer2.setLayoutData(gd);
		timer2.setBackground(ColorHolder.libraryBackgroundColor);
		timer2.addMouseListener(this);		
		
		timer3 = new Label(overviewComposite, SWT.NONE);
		timer3.setText(Messages.getString("editors.weekly.timer3") + " ");
		timer3.setFont(FontsHolder.BASIC_GROUP_FONT);	
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		timer3.setLayoutData(gd);
		timer3.setBackground(ColorHolder.libraryBackgroundColor);
		timer3.addMouseListener(this);
		
		// The content is set first, and then the minimum size is taken from its preferred size.
		// With both expand flags on, the content stretches to fill the viewport. Scroll bars
		// appear only once the viewport is smaller than that minimum. The minimum is computed only
		// here, so later text changes do not update it.
		scrolledComp.setContent(overviewComposite);
		scrolledComp.setMinSize(overviewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);		
		scrolledComp.addControlListener(this);		
	}
	
	@Override
	public void controlMoved(ControlEvent e)
	{
	}

	/**
	 * Sets the page increment to the visible size, so paging moves by one screen. For example, a
	 * client area 300 pixels high makes one vertical page step 300 pixels. Either bar may be null,
	 * which is why both are checked.
	 */
	@Override
	public void controlResized(ControlEvent e)
	{
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				verticalBar.setPageIncrement(clientArea.height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(clientArea.width);
			}
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		
	}

	/**
	 * Finds the clicked label by comparing texts, branch by branch. If two labels share a text,
	 * the first branch wins. A click on the label that is already selected is ignored, so
	 * selectLabel is not called again for the same choice.
	 */
	@Override
	public void mouseDown(MouseEvent e)
	{
		if(e.getSource() instanceof Label){
			Label label = (Label) e.widget;
			
			if(label.getText().equals(generalSettings.getText())){
				if(!label.getText().equals(prevSelected)){
					setPrevSelected(label.getText());
					// The editor receives the new text, which setPrevSelected has just stored and
					// highlighted.
					editor.selectLabel(prevSelected);
				}
			}else if(label.getText().equals(validationIntervals.getText())){
				if(!label.getText().equals(prevSelected)){
					setPrevSelected(label.getText());
					editor.selectLabel(prevSelected);
				}
			}else if(label.getText().equals(timer1.getText())){
				if(!label.getText().equals(prevSelected)){
					setPrevSelected(label.getText());
					editor.selectLabel(prevSelected);
				}
			}else if(label.getText().equals(timer2.getText())){
				if(!label.getText().equals(prevSelected)){
					setPrevSelected(label.getText());
					editor.selectLabel(prevSelected);
				}
			}else if(label.getText().equals(timer3.getText())){
				if(!label.getText().equals(prevSelected)){
					setPrevSelected(label.getText());
					editor.selectLabel(prevSelected);
				}
			}
		}
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		
	}

	public Label getGeneralSettings()
	{
		return generalSettings;
	}


	public Label getValidationIntervals()
	{
		return validationIntervals;
	}

	public String getPrevSelected() {
		return prevSelected;
	}
	/**
	 * Never calls the editor, so it can move the highlight without triggering selectLabel. The
	 * argument must not be null, because it is dereferenced. A text that matches no label is still
	 * stored; the old label loses its highlight and no label gains one.
	 */
	public void setPrevSelected(String prevSelected) {
		if(this.prevSelected != null){
			if(this.prevSelected.equals(generalSettings.getText())){
				generalSettings.setBackground(ColorHolder.libraryBackgroundColor);
				generalSettings.setForeground(ColorHolder.textColor);
			}else if(this.prevSelected.equals(validationIntervals.getText())){
				validationIntervals.setBackground(ColorHolder.libraryBackgroundColor);
				validationIntervals.setForeground(ColorHolder.textColor);
			}else if(this.prevSelected.equals(timer1.getText())){
				timer1.setBackground(ColorHolder.libraryBackgroundColor);
				timer1.setForeground(ColorHolder.textColor);
			}else if(this.prevSelected.equals(timer2.getText())){
				timer2.setBackground(ColorHolder.libraryBackgroundColor);
				timer2.setForeground(ColorHolder.textColor);
			}else if(this.prevSelected.equals(timer3.getText())){
				timer3.setBackground(ColorHolder.libraryBackgroundColor);
				timer3.setForeground(ColorHolder.textColor);
			}
		}
		
		this.prevSelected = prevSelected;
		
		// The new selection is shown by inverting the colours: text colour as background, library
		// background as foreground.
		if(prevSelected.equals(generalSettings.getText())){
			generalSettings.setBackground(ColorHolder.textColor);
			generalSettings.setForeground(ColorHolder.libraryBackgroundColor);
		}else if(prevSelected.equals(validationIntervals.getText())){
			validationIntervals.setBackground(ColorHolder.textColor);
			validationIntervals.setForeground(ColorHolder.libraryBackgroundColor);
		}else if(prevSelected.equals(timer1.getText())){
			timer1.setBackground(ColorHolder.textColor);
			timer1.setForeground(ColorHolder.libraryBackgroundColor);
		}else if(prevSelected.equals(timer2.getText())){
			timer2.setBackground(ColorHolder.textColor);
			timer2.setForeground(ColorHolder.libraryBackgroundColor);
		}else if(prevSelected.equals(timer3.getText())){
			timer3.setBackground(ColorHolder.textColor);
			timer3.setForeground(ColorHolder.libraryBackgroundColor);
		}
	}
	public Label getTimer1() {
		return timer1;
	}
	public Label getTimer2() {
		return timer2;
	}
	public Label getTimer3() {
		return timer3;
	}

	
}
