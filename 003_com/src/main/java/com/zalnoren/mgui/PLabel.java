package com.zalnoren.mgui;

import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.LabelUI;

/**
 * A display area for a string of text, an image, or both.
 */
public class PLabel extends PComponent implements PropertyChangeListener {

	/** Label property name for text alignment. */
	public static final String JUSTIFICATION = "justification";
	public static final String WORDWRAP = "wordwrap";
	public static final String LINE_INTERLEAVE = "lineInterleave";
	/** Label property name for text. */
	public static final String TEXT = "text";
	/** Label property name for label icon. */
	public static final String ICON = "icon";
	/** Label property name for the icon to be painted when disabled. */
	public static final String DISABLED_ICON = "disabledIcon";
	/** Label property name for horizontal component alignment. */
	public static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
	/** Label property name for vertical component alignment. */
	public static final String VERTICAL_ALIGNMENT = "verticalAlignment";
	/** Label property name for horizontal text position. */	
	public static final String HORIZONTAL_TEXT_POSITION = "horizontalTextPosition";
	/** Label property name for vertical text position. */
	public static final String VERTICAL_TEXT_POSITION = "verticalTextPosition";
	/** Label property name for the gap between the text and the icon. */
	public static final String ICON_TEXT_GAP = "iconTextGap";

	protected int justification = 2;

	protected int lineInterleave = 0;

	/** Holding the text displayed by this Label. */
	protected String text = "";

	/** Holding the icon displayed by this Label. */
	protected Image labelIcon = null;

	/** Holding the disabledIcon displayed by this Label. */
	protected Image disabledIcon = null;

	/** Whether a disabled icon has been set explicitly. */
	protected boolean isIconDisabled = false;

	/** The label's icon and its text will be drawn on a bounding
	 * rectangle's edges. The width and the height of the bounding rectangle
	 * are the sum of the with of icon + gap + width of the text and the maximal
	 * value between the high of the icon and the height of the text respectively. */
	protected int iconTextGap = 3; // icon to text gap

	/** Holding the vertical alignment. */
	protected int vertAlignment = 0;

	/** Holding the horizontal alignment. */
	protected int horAlignment = 10;

	/** Holding the vertical alignment of the text. */
	protected int vertTextPosition = 0;

	/** Holding the horizontal alignment of the text. */
	protected int horTextPosition = 11;

	protected boolean clipText = false;

	protected boolean wordwrap;

	/**
	 * This is a cached size derived from the text, icon, gap and interleave, and it is cleared
	 * whenever one of them changes. While it is set, it overrides the minimum and preferred sizes.
	 */
	protected Dimension wordwrapSize;

	protected int mnemonic;

	private boolean defaultSetNeeded = true;

	Image disabledCachedIcon;

	protected Action linkedAction;
	
	/**
	 * Setters that check this flag fire no events and do no relayout while the constructor is
	 * still running. It becomes true only after the UI is installed.
	 */
	protected boolean isCreated = false;

	/**
	 * Constructs a PLabel, displaying nothing, with the default horizontal alignment.
	 */
	public PLabel() {
		// This uses empty text, no icon and horizontal alignment 10, the same default as the
		// single-argument constructors.
		this("", null, 10);
	}

	/**
	 * Constructs a PLabel with a given <code>Image</code> object.
	 * 
	 * @param labelIcon an Image to display in the label
	 */
	public PLabel(Image labelIcon) {
		this("", labelIcon, 10);
	}

	/**
	 * Constructs a PLabel with the given string and default alignment.
	 * 
	 * @param text the text to display in the label
	 */
	public PLabel(String text) {
		this(text, null, 10);
	}

	/**
	 * Constructs a PLabel that displays the text and image and uses a given alignment.
	 * 
	 * @param text the text to display in the label
	 * @param labelIcon the image to display in the label
	 * @param horAlignment	an int specifying the horizontal alignment of the text and image 
	 * 						within the drawing area of the label.
	 */
	public PLabel(String text, Image labelIcon, int horAlignment) {
		// These setters run with isCreated false, so they only store values. setVerticalAlignment
		// and the other setters that do not check the flag would fire even here.
		setText(text);
		setIcon(labelIcon);
		setHorizontalAlignment(horAlignment);
		this.updateUI();
		// Whatever the UI install did to defaultSetNeeded, a new label leaves the constructor with
		// it set to true.
		if (!defaultSetNeeded)
			defaultSetNeeded = true;
		isCreated = true;
	}

	/**
	 * Gets the horizontal alignment of the Label.
	 * 
	 * @return An int specifying the horizontal alignment.
	 */
	public int getHorizontalAlignment() {
		return horAlignment;
	}

	/**
	 * Sets the horizontal alignment of the Label.
	 * 
	 * @param alignment  an int specifying the horizontal alignment.
	 */
	public void setHorizontalAlignment(int alignment) {
		if (alignment != horAlignment) {
			int old = horAlignment;
			horAlignment = alignment;
		    if (isCreated) {
		        firePropertyChange(HORIZONTAL_ALIGNMENT, old, horAlignment);
		        repaint();
		    }
		}
	}

	/**
	 * Gets the vertical alignment of the Label.
	 * 
	 * @return An int specifying the vertical alignment.
	 */
	public int getVerticalAlignment() {
		return vertAlignment;
	}

	/**
	 * Sets the vertical alignment of the Label.
	 * 
	 * @param alignment an int specifying the vertical alignment.
	 */
	public void setVerticalAlignment(int alignment) {
		if (alignment != vertAlignment) {
			int old = vertAlignment;
			vertAlignment = alignment;
			firePropertyChange(VERTICAL_ALIGNMENT, old, vertAlignment);
			repaint();
		}
	}

	/**
	 * Returns the horizontal alignment of the text relative to the icon.
	 * 
	 * @return An int specifying the text horizontal alignment.
	 */
	public int getHorizontalTextPosition() {
		return horTextPosition;
	}

	/**
	 * Sets what's the text alignment with respect to the icon.
	 * 
	 * @param alignment an int specifying the text horizontal alignment.
	 */
	public void setHorizontalTextPosition(int alignment) {
		if (alignment != horTextPosition) {
			int old = horTextPosition;
			horTextPosition = alignment;
			firePropertyChange(HORIZONTAL_TEXT_POSITION, old, horTextPosition);
			repaint();
		}
	}

	/**
	 * Returns the vertical position of the text relative to the icon.
	 * 
	 * @return An int specifying the text vertical alignment.
	 */
	public int getVerticalTextPosition() {
		return vertTextPosition;
	}

	/**
	 * Sets the vertical position of the text relative to the icon.
	 * 
	 * @param alignment an int specifying the vertical alignment.
	 */
	public void setVerticalTextPosition(int alignment) {
		if (alignment != vertTextPosition) {
			int old = vertTextPosition;
			vertTextPosition = alignment;
			firePropertyChange(VERTICAL_TEXT_POSITION, old, vertTextPosition);
			repaint();
		}
	}

	public int getLineInterleave() {
		return lineInterleave;
	}

	public void setLineInterleave(int lineInterleave) {
		if (this.lineInterleave != lineInterleave) {
			int old = this.lineInterleave;
			this.lineInterleave = lineInterleave;
			wordwrapSize = null;
			firePropertyChange(LINE_INTERLEAVE, old, this.lineInterleave);
			revalidate();
		}
	}

	public int getJustification() {
		return justification;
	}

	public void setJustification(int justification) {
		if (this.justification != justification) {
			int old = this.justification;
			this.justification = justification;
			firePropertyChange(JUSTIFICATION, old, this.justification);
			revalidate();
		}
	}

	/**
	 * Returns the Image this component displays.
	 * 
	 * @return An Image object of this label.
	 */
	public Image getIcon() {
		return labelIcon;
	}

	/**
	 * Defines the single Image this component displays.
	 * 
	 * @param labelIcon the Image to display as the icon
	 */
	public void setIcon(Image labelIcon) {
		if (labelIcon != this.labelIcon) {
	        // The derived disabled image was built from the old icon, so it is disposed here.
	        // getDisabledIcon rebuilds it lazily.
	        if (disabledCachedIcon != null) {
	            disabledCachedIcon.dispose();
	            disabledCachedIcon = null;
	        }
	    
			
			// save the current state
			Image old = this.labelIcon;
			// The observer registration moves from the old image to the new one.
			PGUIUtilities.removeObserver(this, this.labelIcon);

			// set the new icon
			this.labelIcon = labelIcon;
			PGUIUtilities.addObserver(this, this.labelIcon);
			wordwrapSize = null;
			
			// Only a change in icon size, or a change to or from null, revalidates. A same-size
			// swap just repaints.
			if (isCreated) {
				// fire a property change event
				firePropertyChange(ICON, old, labelIcon);

				// relayout only if the icon size may have changed
				if (old == null || labelIcon == null || old.getWidth() != labelIcon.getWidth()
						|| old.getHeight() != labelIcon.getHeight())
					revalidate();

				repaint();
			}
		}
	}

	/**
	 * Returns the gap between the text and the icon.
	 * 
	 * @return returns an int equal to the number of pixels between the text and the icon.
	 */
	public int getIconTextGap() {
		return iconTextGap;
	}

	/**
	 * Defines the space between the text and the icon.
	 * 
	 * @param iconTextGap the gap between the text and the icon.
	 */
	public void setIconTextGap(int iconTextGap) {
		if (iconTextGap != this.iconTextGap) {
			int old = this.iconTextGap;
			this.iconTextGap = iconTextGap;
			wordwrapSize = null;
			firePropertyChange(ICON_TEXT_GAP, old, this.iconTextGap);
			revalidate();
			repaint();
		}
	}

	/**
	 * Returns the text displayed by the component.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Defines the text this component will display.
	 * 
	 * @param text the text the label will display
	 */
	public void setText(String text) {
		// Strings are compared by reference, so an equal but distinct string still fires TEXT and
		// triggers a relayout. A null is stored as is.
		if (text != this.text) {
			String old = this.text;
			this.text = text;
			wordwrapSize = null;
			if (isCreated) {
				firePropertyChange(TEXT, old, this.text);
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Returns the Image this component displays when it's disabled.
	 * If none was set, a disabled image derived from the icon is returned.
	 * 
	 * @return an image
	 */
	public Image getDisabledIcon() {
		// An explicitly set disabled icon wins. Otherwise one is derived once from the icon and
		// background and cached. With no icon the result is null.
		if (disabledIcon == null) {
	        if (disabledCachedIcon == null) {
	            if (labelIcon != null) {
	                disabledCachedIcon = DisabledFilter.createDisabledImage(labelIcon, getBackground());
	            }
	        }
	        return disabledCachedIcon;
	    }
	    return disabledIcon;
	}

	/**
	 * Defines the Image this component displays when disabled.
	 * 
	 * @param disabledIcon the icon to be painted when the component is disabled
	 */
	public void setDisabledIcon(Image disabledIcon) {
	    if (disabledIcon != this.disabledIcon) {
	        // save the current state
	        Image old = this.disabledIcon;
	        PGUIUtilities.removeObserver(this, this.disabledIcon);

	        // set the new disabled icon
	        this.disabledIcon = disabledIcon;
	        PGUIUtilities.addObserver(this, this.disabledIcon);
	        // isIconDisabled stays true even when the disabled icon is set back to null.
	        isIconDisabled = true;
	        wordwrapSize = null;
	        
	        // fire a property change event
	        firePropertyChange(DISABLED_ICON, old, disabledIcon);

	        revalidate();

	        repaint();
	    }
	}

	public Rectangle getIconRect() {
		// get the icon rectangle 
		LabelUI ui = (LabelUI)getUI();
		// Without a UI, an empty rectangle at the origin is returned.
		return ui != null ? ui.getIconRect(this) : Rectangle.getRectangle(0,0,0,0);
	}

	public Rectangle getTextRect() {
		// get the text rectangle
		LabelUI ui = (LabelUI)getUI();
		return ui != null ? ui.getTextRect(this) : Rectangle.getRectangle(0,0,0,0);
	}

	public Rectangle getTextIconRect() {
		LabelUI ui = (LabelUI)getUI();
		return ui != null ? ui.getTextIconRect(this) : Rectangle.getRectangle(0,0,0,0);
	}
	
	public boolean isDefaultSetNeeded() {
		return defaultSetNeeded;
	}

	public void setDefaultSetNeeded(boolean defaultSetNeeded) {
		if (defaultSetNeeded == this.defaultSetNeeded)
			return;

		this.defaultSetNeeded = defaultSetNeeded;
	}

	public void updateUI() {
		super.updateUI();
		setUI(LookAndFeel.getLFUI(this));
	}

	public String getUIKey() {
		// The key defaults to "LabelUI" unless one was set.
		if (uiKey == null)
			return uiKey = "LabelUI";
		return uiKey;
	}

	public String toString() {
		StringBuffer res = new StringBuffer(getClass().getName());

		res.append("[Text: ").append(getText()).append(']');

		return res.toString();
	}

    public void setBackground(Color clr) {
        Color oldBg = getBackground();
        // The derived disabled image depends on the background, so a different non-null colour
        // drops it. A null colour keeps the cache.
        if (clr != null && !clr.equals(oldBg)) {
            if (disabledCachedIcon != null)
                disabledCachedIcon.dispose();
            disabledCachedIcon = null;
	    }
	    super.setBackground(clr);
	}
	
	public boolean isWordwrap() {
		return wordwrap;
	}

	public void setWordwrap(boolean wordwrap) {
		if (wordwrap != this.wordwrap) {
			boolean old = this.wordwrap;
			this.wordwrap = wordwrap;
			wordwrapSize = null;
			firePropertyChange(WORDWRAP, old, wordwrap);
			revalidate();
			repaint();
		}
	}

	public boolean getClipText() {
		return clipText;
	}

	public void setClipText(boolean clipText) {
		if (this.clipText != clipText) {
			// No property change event is fired for this property.
			this.clipText = clipText;
			revalidate();
			repaint();
		}
	}

	public Dimension getWordwrapSize() {
		// Callers get a copy, so changing it does not alter the cached size.
		return wordwrapSize == null ? null : Dimension.getDimension(wordwrapSize.width, wordwrapSize.height);
	}

	public Dimension getPreferredWordwrapSize(int prefWidth) {
		LabelUI ui = (LabelUI)getUI();
		return ui != null ? ui.getPreferredWordwrapSize(this, prefWidth) : null;
	}
	
	public void setWordwrapSize(Dimension size) {
		// A copy is stored. dispose recycles this copy, never the caller's object.
		this.wordwrapSize = size == null ? null : Dimension.getDimension(size.width, size.height);
		revalidate();
	}

	public Dimension getMinimumSize() {
		return wordwrapSize == null
		? super.getMinimumSize() : Dimension.getDimension(wordwrapSize.width,
				wordwrapSize.height);
	}

	public Dimension getPreferredSize() {
		return wordwrapSize == null
		? super.getPreferredSize() : Dimension.getDimension(wordwrapSize.width,
				wordwrapSize.height);
	}

	public int getMnemonic() {
		return mnemonic;
	}

	public void setMnemonic(char keyCode) {
		// Lower-case 'a'..'z' (97..122) is stored as upper case, for example 'q' (113) becomes 81.
		// Codes 32..90 are stored unchanged. Any other character leaves the mnemonic as it was.
		int beforeCapitalize = (int)keyCode;
		// lower-case letters are stored as upper-case
		if ((beforeCapitalize >= 97) && (beforeCapitalize <= 122)) {
			setMnemonic((beforeCapitalize - 32));
		} else if ((beforeCapitalize >= 32) && (beforeCapitalize <= 90)) {
			setMnemonic((beforeCapitalize));
		}
	}

	/**
	 * There is no range check here; any int is stored as is.
	 */
	public void setMnemonic(int mnemonic) {
		if (this.mnemonic == mnemonic) 
			return;
		this.mnemonic = mnemonic;
		repaint();
	}
	
	public Rectangle getImageBounds(Image icon) {
		Rectangle iconRect = null;
	    // The label icon gets bounds only while the label is enabled, and the disabled icon only
	    // while it is disabled; otherwise the result is null. The derived disabled image falls
	    // through to the superclass.
	    if (icon == labelIcon) {
	        if (isEnabled()) {
	        	LabelUI ui = (LabelUI)getUI();
	        	if (ui != null)
	        		iconRect =  ui.getIconRect(this);
	        }
	    } else if (icon == disabledIcon) {
	        if (! isEnabled()) {
		    	LabelUI ui = (LabelUI)getUI();
	        	if (ui != null)
	        		iconRect =  ui.getIconRect(this);
	        }
	    } else {
	        iconRect =  super.getImageBounds(icon);
	    }
	    return iconRect;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the four Action properties below are mapped, and other names are ignored. The casts
		// require a String, a Boolean or an Image as the new value.
		String prop = evt.getPropertyName();
		if (prop.equals("Action.text"))
			setText((String)evt.getNewValue());
		else if (prop.equals("Action.enabled"))
			setEnabled(((Boolean)evt.getNewValue()).booleanValue());
		else if (prop.equals("Action.icon"))
			setIcon((Image)evt.getNewValue());
		else if (prop.equals("Action.visible"))
			setVisible(((Boolean)evt.getNewValue()).booleanValue());
	}

	public void setLinkedAction(Action action) {
		if (linkedAction == action)
			return;
		// The old action stops notifying this label before the new one is adopted.
		if (linkedAction != null)
			linkedAction.removePropertyChangeListener(this);
		
		linkedAction = action;
		
		if (linkedAction != null) {
			// State is copied from the action before listening starts. Clearing the action keeps
			// the label's current state.
			setEnabled(linkedAction.isEnabled());
			setIcon(linkedAction.getIcon());
			setText(linkedAction.getText());
			setVisible(linkedAction.isVisible());
			linkedAction.addPropertyChangeListener(this);
		}
	}

	public Action getLinkedAction() {
		return linkedAction;
	}
	
	/**
	 * Disposes this widget and all Component information related to it.
	 */
	public void dispose() {
		// Both objects are owned by this label: wordwrapSize is a private copy, and the cached
		// image was created by getDisabledIcon.
		setLinkedAction(null);
		if (wordwrapSize != null) {
			Recycler.recycle(wordwrapSize);
			wordwrapSize = null;
		}
		if (disabledCachedIcon != null) {
            disabledCachedIcon.dispose();
            disabledCachedIcon = null;
        }
		super.dispose();
	}
}
