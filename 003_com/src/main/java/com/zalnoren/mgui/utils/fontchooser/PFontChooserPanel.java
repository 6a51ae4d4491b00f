/*
 * Builds a font selection panel from a family list, style and size combo boxes and a preview text
 * area, keeping the chosen font in `value`. Picking a family reloads both combos from that
 * family's FontInfo and rebuilds `value`, keeping the old size and style where the family offers
 * them; a combo change rebuilds `value` with the other property kept. After a user change,
 * registered ChangeListeners are notified through fireChangeEvent. The `skipEvent` field and the
 * low bit of `flag` let programmatic updates move the selections without rebuilding `value` or
 * notifying listeners.
 */
package com.zalnoren.mgui.utils.fontchooser;

import com.zalnoren.mgui.CellEditorImpl;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.border.EtchedBorder;
import com.zalnoren.mgui.border.TitledBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.FontInfo;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.TabLayout;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.ListModelImpl;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.menu.PComboBox;
import com.zalnoren.mgui.text.PTextArea;

import java.util.Enumeration;

/**
 * PFontChooserPanel is an easy to use font chooser panel.
 */
public class PFontChooserPanel extends PPanel
implements ListSelectionListener, ItemListener
{
	protected Font value;
	protected PTextArea preview;
	protected PList fontList;
	protected PComboBox styleCombo;
	protected PComboBox sizeCombo;

	protected FontInfo currentFontInfo;
	protected ChangeEvent changeEvent;

	protected boolean skipEvent = false;

//bit 0x01 - suppresses change events from valueChanged and itemStateChanged;
//bit 0x02 - set from the start, so fireChangeEvent notifies listeners on every change
	private byte flag = 0x02;

/**
 * Constructs a new PFontChooserPanel.
 */
	public PFontChooserPanel()
	{
		// All child components are created here, so every other method depends on this call.
		initPanel();
	}

	protected void initPanel()
	{
		PComponent topPanel = new PPanel();

		preview = new PTextArea(false, 5, 1);
		preview.setText("aAbBcCdDeEfFgGhH");
		PScrollPane previewScroll = new PScrollPane(preview, 0, 1);
		PComponent previewPanel = new PPanel();
		previewPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Preview:"));
		previewPanel.add(previewScroll);
		PComponent listPanel = new PPanel();
		listPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Font list:"));

		PComponent stylePanel = new PPanel();
		stylePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Style:"));
		PComponent sizePanel = new PPanel();
		sizePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Size:"));

		sizeCombo = new PComboBox();
		((CellEditorImpl)sizeCombo.getEditor()).setColumns(3);
		sizeCombo.addItemListener(this);
		sizeCombo.setEditable(false);
		styleCombo = new PComboBox();
		((CellEditorImpl)styleCombo.getEditor()).setColumns(6);
		styleCombo.addItemListener(this);
		styleCombo.setEditable(false);
		stylePanel.add(styleCombo, "North");
		sizePanel.add(sizeCombo);

		fontList = new PList();
		fontList.setSelectionMode(0);
		fontList.setVisibleRowCount(6);
		fontList.setFitToVisibleRows(true);

		// The list's preferred viewport is sized from its font height: for a height of 12 it is
		// 120 wide and 80 tall, about five rows.
		int fstHeight = fontList.getFont().getHeight();
		fontList.setPreferredScrollableViewportSize(
			Dimension.getDimension(fstHeight * 10, fstHeight * 5 + 20)
		);
		listPanel.add(
			new PScrollPane(
				fontList,
				1,
				1
				)
				);

		setLayout(new BorderLayout());
		topPanel.add(listPanel, "Center");
		PComponent comboPanel =	new PPanel(new TabLayout(0, 0, 1, true));
		comboPanel.add(stylePanel);
		comboPanel.add(sizePanel);
		topPanel.add(comboPanel, "East");
		add(topPanel, "North");
		add(previewPanel);
		// The family list is filled and its first row selected before this panel becomes a
		// selection listener, because valueChanged reads `value.getStyle()` and `value` is still
		// null until the lines below set it.
		updateFontList();
		fontList.addListSelectionListener(this);

        // The starting font is the selected family at size 9 and style 0.
        value = Env.getShared().getFont(
            (String)fontList.getSelectedValue(), 9,
            0);
		setPreviewFont(value);
	}

 
	protected void setPreviewFont(Font f)
	{
		// skipEvent makes itemStateChanged ignore the combo updates below, so the preview font
		// does not rebuild `value`.
		skipEvent = true;
		// The old flag is restored afterwards rather than cleared, so a caller that had already
		// set the suppress bit keeps it.
		byte oldFlag = flag;
		flag |= 0x01;
		preview.setFont(f);
		int size = f.getSize();
		int pos = getSizeIndex(size);
		sizeCombo.setSelectedItemIndex(pos);
		pos = getStyleIndex(f.getStyle());
		styleCombo.setSelectedItemIndex(pos);
		flag = oldFlag;
		skipEvent = false;
		
	}

/**
 * Gets the selected font.
 */
	public Font getSelectedFont()
	{
		return value;
	}

	/**
	 * Matches the family name without regard to case and uses the first match; a null font or an
	 * unknown family leaves every selection unchanged.
	 */
	public void setSelectedFont(Font font)
	{
		if(font != null)
		{
			ListModelImpl model = (ListModelImpl)fontList.getModel();
			String name = font.getName();
			for(Enumeration e = model.elements(); e.hasMoreElements();)
			{
				String item;
				if((item = (String)e.nextElement()).equalsIgnoreCase(name))
				{
					// The suppress bit is held while the selection calls below run, so they
					// fire no change events.
					flag |= 0x01;
					int idx = model.indexOf(item);
					fontList.setSelectedIndex(idx);
					fontList.scrollRowToVisible(idx);
					sizeCombo.setSelectedItemIndex(getSizeIndex(font.getSize()));
					styleCombo.setSelectedItemIndex(getStyleIndex(font.getStyle()));
					flag &= ~0x01;
					return;
				}
			}        
		}
	}


/**
 * Gets the maximum allowed <code>int</code> font size.
 */
	public int getMaximumFontSize()
	{
		int maximum = -1;
		try
		{
			// Returns -1 when the size combo is empty or its last entry is not a number, because
			// every Throwable is caught.
			maximum = Integer.parseInt(
				(String)sizeCombo.getModel().lastElement()
			);
		}
		catch(Throwable t)
		{
		}
		return maximum;
	}

/**
 * Gets the minimum allowed <code>int</code> font value.
 */
	public int getMinimumFontSize()
	{
		int minimum = -1;
		try
		{
			minimum = Integer.parseInt(
				(String)sizeCombo.getModel().firstElement()
			);
		}
		catch(Throwable t)
		{
		}
		return minimum;
	}

/**
 * Returns the selected <code>int</code> font size.
 */
	public int getSelectedFontSize()
	{
		int value = -1;
		try
		{
			// A null or non-numeric editor value makes parseInt throw NumberFormatException, so
			// the result is then -1.
			value = Integer.parseInt((String)sizeCombo.getEditor().getValue());    
		}
		catch(NumberFormatException t)
		{
		}
		return value;
	}

/**
 * Gets the text that is previewed in the dialog.
 */
	public String getPreviewText()
	{
		return preview.getText();
	}

/**
 * Sets text that has to be previewed in the dialog.
 */
	public void setPreviewText(String s)
	{
		preview.setText(s);
	}

/**
 * Handles the list events - this updates the preview and style, size combos.
 */
	public void valueChanged(ListSelectionEvent e)
	{
		String name = (String)fontList.getSelectedValue();
		if(name == null) return;

		// The size is read from the size editor before updateFontInfo clears and refills the size
		// combo.
		int size = getSelectedFontSize();
		int style = value.getStyle();
		updateFontInfo(name);
		// Fallbacks apply only when the family reports at least one size and one style; otherwise
		// the old values go to getFont unchanged.
		if(currentFontInfo != null && currentFontInfo.sizes.length > 0  && currentFontInfo.styles.length > 0)
		{
			// If the family lacks the old size, its first size is used: with old size 11 and sizes
			// {8, 10, 12}, the new font gets size 8.
			if(getSizeIndex(size) == -1)
			{
				size = currentFontInfo.sizes[0];
			}
			if(getStyleIndex(style) == -1)
			{
				style = currentFontInfo.styles[0];
			}
		}
		value = Env.getShared().getFont(name, size, style);
		sizeCombo.setSelectedItemIndex(getSizeIndex(value.getSize()));
		styleCombo.setSelectedItemIndex(getStyleIndex(value.getStyle()));
		setPreviewFont(value);

		if((flag & 0x01) == 0x00)
			fireChangeEvent();
	}

/**
 * Handles combo box events updating the preview and selection.
 */
	public void itemStateChanged(ItemEvent e)
	{
   		// Set while setPreviewFont moves the combos, so those moves do not rebuild `value`.
   		if(skipEvent)
			return;
		Object obj = e.getSource();

		if(obj == sizeCombo)
		{                         
			// A size change keeps the current style of `value`.
			String name = (String)fontList.getSelectedValue();
			value = Env.getShared().getFont(name, getSelectedFontSize(),
				value.getStyle());
			preview.setFont(value);

			if((flag & 0x01) == 0x00)
				fireChangeEvent();
		}
		else if(obj == styleCombo)
		{
			String name = (String)fontList.getSelectedValue();
			// A style change turns the shown style name back into a style value and keeps the size
			// from the size editor.
			value = Env.getShared().getFont(name, getSelectedFontSize(),
				Font.getStyleByName((String)styleCombo.getEditor().getValue()));
			preview.setFont(value);
			if((flag & 0x01) == 0x00)
				fireChangeEvent();
		}
	}

//cached ChangeListener class
	static Class changeListenerClass = null;

	public void removeChangeListener(ChangeListener listener)
	{
		// The ChangeListener Class is looked up once and cached, so add, remove and
		// fireChangeEvent all use the same key in listenerList.
		listenerList.remove(changeListenerClass == null?
			(changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")):changeListenerClass, listener);
	}

	public void addChangeListener(ChangeListener listener)
	{

		listenerList.add(changeListenerClass == null?
			(changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")):changeListenerClass, listener);
	}


	protected void fireChangeEvent()
	{

		// Bit 0x02 starts set, so listeners hear from the first change on.
		if ((flag & 0x02) == 0x00) {
			flag |= 0x02;
			return;
		}
		// The listener list holds pairs of class and listener, so the loop steps back two places
		// from the end and checks each pair's class entry.
		Object listeners[] = listenerList.getListenerList();
		ChangeEvent e = changeEvent == null? (changeEvent =  new ChangeEvent(this)) : changeEvent;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == null) continue;
			if(!(listeners[i] == (changeListenerClass == null?
				(changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")):changeListenerClass)))
				continue;


		
			// A listener that throws is caught so the remaining listeners still run; the error is
			// logged only when Env.DEBUG is set.
			try {
				((ChangeListener)listeners[i + 1]).stateChanged(e);
					} catch (Throwable t)
						{
							if (Env.DEBUG)
							PGUIUtilities.log(1, "",t);
						}
		}
	}

	protected void updateFontInfo(String fontName)
	{
		// Both combos are emptied even when no FontInfo exists for the name, leaving them empty in
		// that case.
		currentFontInfo = Env.getShared().getFontInfo(fontName);
		ListModel model;
		model = sizeCombo.getModel();

		model.removeAllElements();
		if(currentFontInfo != null)
		{
			for(int i = 0; i < currentFontInfo.sizes.length; i++)
				model.addElement(String.valueOf(currentFontInfo.sizes[i]));
		}
		model = styleCombo.getModel();
		model.removeAllElements();
		if(currentFontInfo != null)
		{
			for(int i = 0; i < currentFontInfo.styles.length; i++)
				model.addElement(Font.getStyleName(currentFontInfo.styles[i]));
		}
	}

	/**
	 * Returns the position of the size in the current family's size list, or -1 if absent or no
	 * family info is loaded: for sizes {8, 10, 12}, size 12 gives 2.
	 */
	protected int getSizeIndex(int size)
	{
		int pos = -1;
		if(currentFontInfo != null)
		{
			for(int i = 0; i < currentFontInfo.sizes.length; i++)
			{
				if(currentFontInfo.sizes[i] == size)
				{
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

	/**
	 * Works like getSizeIndex over the family's style list, giving -1 when the style is not
	 * offered.
	 */
	protected int getStyleIndex(int style)
	{
		int pos = -1;
		if(currentFontInfo != null)
		{
			for(int i = 0; i < currentFontInfo.styles.length; i++)
			{
				if(currentFontInfo.styles[i] == style)
				{
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

/**
 * Updates the font families list so that the new installed families are displayed.
 */
	public void updateFontList()
	{
		String[] fonts = Env.getShared().getFontList();
    	ListModel model = fontList.getModel();
		model.removeAllElements();
		for (int i = 0; i < fonts.length; i++) {
        	model.addElement(fonts[i]);
    	}
    	// The combos are loaded for the first family before it is selected, so they match the
    	// initial selection.
    	updateFontInfo((String)model.firstElement());
    	fontList.setSelectedIndex(0);
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so the lookup can be used inside
	 * expressions.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
