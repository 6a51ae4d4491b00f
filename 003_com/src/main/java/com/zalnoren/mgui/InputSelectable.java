package com.zalnoren.mgui;

/**
 * A selectable can be used as argument for an
 * {@link InputProvider} implementation for user input.
 * @see InputProvider#showInput
 * @see InputProvider#hideInput
 */
public interface InputSelectable {
	/** Unknown value for the input mode. */
	public final static int INPUT_UNKNOWN = -1;
	
    /**  Value for the default input behavior */
    public static final int INPUT_DEFAULT = 0;
	
	/** Value for the text input behavior */
	public static final int INPUT_TEXT = 1;
	
	/** Value for the digit input behavior */
	public static final int INPUT_DIGIT = 2;
	
	/** Value for the date input behavior */
	public static final int INPUT_DATE = 3;
	
	/** Value for the time input behavior */
	public static final int INPUT_TIME = 4;
	
	/** Value for the date-time input behavior */
	public static final int INPUT_DATE_TIME = 5;
	
	/** Value for the color input behavior */
	public static final int INPUT_COLOR = 6;
	
	/** Value for the font input behavior */
	public static final int INPUT_FONT = 7;
    
    /** Value for the extended text editor behavior */
    public static final int INPUT_MULTILINE_TEXT = 8;
    
	/**
	 * Gets the mode that will be used for the next input session.
	 * This mode will be directly passed to {@link InputProvider#showInput}.
	 * @return the input mode.
	 */
	public int getInputSelectableMode();
	/**
	 * Sets the mode that will be used for the next input session.
	 * This mode will be directly passed to {@link InputProvider#showInput}.
	 * @param mode the input mode.
	 */
	public void setInputSelectableMode(int mode);
	
	/**
	 * Gets the current value of the selectable.
	 * The <code>value</code> provides additional information for the
	 * input behavior.
	 * @return the current value.
	 */
	public Object getInputSelectableValue();
	
	/**
	 * Sets the current value of the selectable.
	 * @param value the current value.
	 */
	public void setInputSelectableValue(Object value);
	
	/**
	 * Returns the {@link PComponent} that visualizes this selectable.
	 * @return the visualizer.
	 */
	public PComponent getInputSelectableComponent(); 
}
