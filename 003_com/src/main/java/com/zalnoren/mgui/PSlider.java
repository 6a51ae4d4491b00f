package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.SliderUI;

/**
 * Range state lives in the BoundaryModel. This class keeps the painting and layout properties and
 * fires a property change for each setter.
 */
public class PSlider extends PComponent implements RangedControl
{	
	/** Indicates whether the track is painted.*/
	protected boolean paintTrack = true;

	/** Indicates whether the labels are painted.*/
	protected boolean paintLabel = true;
	
	/** Indicates whether the ticks are painted.*/
	protected boolean paintTick = true;
	
	/** Indicates whether the slider direction is inverted.*/
	protected boolean inverted = false;
	
	/** Indicates whether PSlider's value can be changed only
	 * at specific ticks.*/
	protected boolean snapToTick = true;
	
	/** Indicates the number of ticks.*/
	protected int tickNumber = 6;
		
	/** Indicates the orientation of the PSlider.*/
	protected int orientation = 0;
	
	/** The BoundaryModel*/
	protected BoundaryModel slideModel;
	
	/** Property name fired by PSlider.setTickPainted.*/
	public static final String TICK_PAINTED = "tickPainted";

	/** Property name fired by PSlider.setLabelPainted.*/
	public static final String LABEL_PAINTED = "labelPainted";
	
	/** Property name fired by PSlider.setSnapToTick.*/
	public static final String SNAP_TO_TICK = "snapToTick";
	
	/** Property name fired by PSlider.setOrientation.*/
	public static final String ORIENTATION = "orientation";
	
	/** Property name fired by PSlider.setThumbSize.*/
	public static final String THUMB_SIZE = "thumbSize";
	
	/** Property name fired by PSlider.setInverted.*/
	public static final String INVERTED = "inverted";
	
	/** Property name fired by PSlider.setTrackPainted.*/
	public static final String TRACK_PAINTED = "trackPainted";
	
	/** Property name fired by PSlider.setTickNumber.*/
	public static final String TICK_NUMBER = "tickNumber";
	
	/** Property name fired by PSlider.setValueIsAdjusting.*/
	public static final String VALUE_IS_ADJUSTING = "valueIsAdjusting";
	
	/** Property name fired by PSlider.setTickSize.*/
	public static final String TICK_SIZE = "tickSize";
	
	/** Property name fired by PSlider.setTrackSize.*/
	public static final String TRACK_SIZE = "trackWidth";
	
	/** Property name fired by PSlider.setThumbImage.*/
	public static final String THUMB_IMAGE_CHANGED = "thumbImageChanged";
	
	/** Property name fired by PSlider.setTrackImage.*/
	public static final String TRACK_IMAGE_CHANGED = "trackImageChanged";
	
   /** The thumb image*/
    protected Image thumbImage;
    
   /** The track image*/
    protected Image trackImage;
	
	/** The track thicness or length*/
	protected int trackSize = 0x0C;
	
	/** The thumb size*/
	protected int thumbSize = 4;	
	
	/** The thicness of the tick*/
	protected int tickSize = 0x0C;
		
	/** The default boundary model is created if this flag is true*/
	private boolean defaultSetNeeded = true;	
			
	/** Creates a slider using the given orientation
	 * with the specified minimum, maximum, and initial values.
	 * @param orientation the orientation of the slider
	 * @param min the minimum value of the slider
	 * @param max the maximum value of the slider
	 * @param value the initial value of the slider
	 * @param flag the snapToTick property	 */
	public PSlider(int orientation, int min, int max, int value, boolean flag)
	{		
		// Checked first, so a bad orientation fails before any state is set.
		checkOrientation(orientation);
		setFlag(FOCUS_TRAVERSABLE, true);		
		setFlag(REQUEST_FOCUS_ENABLED, true);
        setFlag(IS_MANAGING_FOCUS, true);	
		this.orientation = orientation;
		// Overrides the field default of true, so the shorter constructors create sliders without
		// snapping.
		this.snapToTick = flag;
		
		this.slideModel = new BoundaryModelImpl(value, 0, min, max);
		
		// Called last so the UI sees the orientation and model already set.
		updateUI();
	}
	
	/** Class constructor*/
	public PSlider()
	{
		// Orientation 0, range 0..100, value 50 and snapping off.
		this(0, 0, 100, 50, false);
	}
	
	/** Class constructor
	 * @param orientation the orientation of the slider    */
	public PSlider(int orientation)
	{
		this(orientation, 0, 100, 50, false);
	}
	
	/** Sets the LookAndFeel*/
	public void updateUI()
    {
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));        
    }	
	
	/** Gets the UIKey value*/
    public String getUIKey()
    {
        final String key;
        // Set to "SliderUI" on the first call and returned from then on.
        if(this.uiKey == null)
            key = this.uiKey = "SliderUI";
        else
            key = this.uiKey;
        return key;
    }
	
	/** Checks the validity of the orientation
	 * @param orientation the orientation to check	 */
	private void checkOrientation(int orientation)
	{
		// Only 0 and 1 are accepted.
		switch(orientation)
		{
			case 1:
			case 0:
				return;
			default:
				throw new IllegalArgumentException("Orientation must be: HORIZONTAL or VERTICAL");
		}
	}
	
	/** Gets the orientation of the slider
	 * @return the orientation of the slider	 */
	public int getOrientation()
	{	
        return this.orientation;
	}

	/** Sets the PSlider orientation
	 * @param orientation the new orientation	 */
	public void setOrientation(int orientation)
	{
		checkOrientation(orientation);
		if(this.orientation != orientation)	
        {
            int oldValue = this.orientation;
            this.orientation = orientation;
            firePropertyChange(ORIENTATION, oldValue, orientation);
            revalidate();
            repaint();
        }
	}
	
    /** Gets the BoundaryModel of this slider
     * @return the BoundaryModel of this slider
     * @see BoundaryModel   */
    public BoundaryModel getModel()
    {
        return this.slideModel;
    }

    /** Sets the BoundaryModel for this slider.
     * @param model the boundary model
     * @see BoundaryModel   */
    public void setModel(BoundaryModel model)
    {
        // Passing the current model again fires nothing.
        if(this.slideModel == model)
            return;

        BoundaryModel old = this.getModel();
        this.slideModel = model;

        this.firePropertyChange("model", old, model);
    }
	
	/** Returns the model's minimum
	 * @return the model minimum	 */
	public int getMinimum()
	{
		// The range delegates need a model. With none set they throw NullPointerException.
		return getModel().getMin();
	}

	/** Sets the model's minimum
	 * @param minimum should be smaller then the maximum */
	public void setMinimum(int minimum)
	{
		int oldValue = getModel().getMin();
		getModel().setMin(minimum);
		// Reports the requested minimum rather than reading it back from the model.
		firePropertyChange("minimum", oldValue, minimum);
	}

	/** Returns the model's maximum
	 * @return the model maximum	 */
	public int getMaximum()
	{
		return getModel().getMax();
	}

	/** Sets the model's maximum
	 * @param maximum should be larger then the minimum	 */
	public void setMaximum(int maximum)
	{
		int oldValue = getModel().getMax();
		getModel().setMax(maximum);
		firePropertyChange("maximum", oldValue, maximum);		
	}

	/** Returns the model's current value
	 * @return the model current value	 */
	public int getValue()
	{
		return getModel().getValue();
	}

	/** Sets the model's current value
	 * @param value the new value. should be between
	 * the minimum and maximum values	 */
	public void setValue(int value)
	{
		BoundaryModel model = this.getModel();
        int old = model.getValue();
        model.setValue(value);        
        // Reports the argument as the new value rather than reading it back from the model.
        firePropertyChange("value", old, value);
	}
	
	/** Sets the number of ticks
	 * @param ticks the new value*/
	public void setTickNumber(int ticks)
	{
		// Only fires the change. Unlike the other view setters, it does not revalidate or repaint.
		if (ticks != this.tickNumber)
		{		
		    int oldValue = this.tickNumber;
			this.tickNumber = ticks;
			firePropertyChange(TICK_NUMBER, oldValue, ticks);
		}
	}
	
	/** Returns the number of ticks
	 * @return the number of ticks	 */
	public int getTickNumber()
	{
		return this.tickNumber;
	}
	
	/** Returns the value of the paintTrack property
	 * @return the value of the paintTrack property */
	public boolean isTrackPainted()
	{	
		return this.paintTrack;
	}

	/** Sets the value of the paintTrack property
	 * @param paintTrack the new value of the paintTrack property */
	public void setTrackPainted(boolean paintTrack)
	{
		// Like the setters below, this acts only on a real change, and then fires, relays out and
		// repaints.
		if(paintTrack != this.paintTrack)	
        {
            boolean oldValue = this.paintTrack;
            this.paintTrack = paintTrack;
            firePropertyChange(TRACK_PAINTED, oldValue, paintTrack);
            revalidate();
            repaint();
        }
	}

	/** Returns the value of the paintTick property
	 * @return the value of the paintTick property	 */
	public boolean isTickPainted()
	{
		return this.paintTick;
	}

	/** Sets the value of the paintTick property
	 * @param paintTick the new value of the paintTick property	 */
	public void setTickPainted(boolean paintTick)
	{
		if(paintTick != this.paintTick)	
        {
            boolean oldValue = this.paintTick;
            this.paintTick = paintTick;
            firePropertyChange(TICK_PAINTED, oldValue, paintTick);
            revalidate();
            repaint();
        }
	}
	
	/** Returns the value of the paintLabel property
	 * @return the value of the paintLabel property	 */
	public boolean isLabelPainted()
	{
		return this.paintLabel;
	}

	/** Sets the value of the paintLabel property
	 * @param paintLabel the new value of the paintLabel property	 */
	public void setLabelPainted(boolean paintLabel)
	{
		if(paintLabel != this.paintLabel)	
        {
            boolean oldValue = this.paintLabel;
            this.paintLabel = paintLabel;
            firePropertyChange(LABEL_PAINTED, oldValue, paintLabel);
            revalidate();
            repaint();
        }
	}
	
	/** Returns the value of the inverted property
	 * @return the value of the inverted property */
	public boolean isInverted()
	{
		return this.inverted;
	}

	/** Sets the value of the inverted property
	 * @param inverted the new value of the inverted property	 */
	public void setInverted(boolean inverted)
	{
		if(inverted != this.inverted)	
        {
            boolean oldValue = this.inverted;
            this.inverted = inverted;
            firePropertyChange(INVERTED, oldValue, inverted);
            revalidate();
            repaint();
        }
	}
		
	/** Gets the valueIsAdjusting property for the model
	 * @return the valueIsAdjusting property for the model	 */
	public boolean getValueIsAdjusting()
	{
		return getModel().isAdjusting();
	}

	/** Sets the valueIsAdjusting property for the model
	 * @param b the new valueIsAdjusting property value	 */
	public void setValueIsAdjusting(boolean b)
	{
		BoundaryModel model = getModel();
		boolean oldValue = model.isAdjusting();
		// Passes the current value, extent, minimum and maximum back in, so only the adjusting
		// flag changes.
		model.setRangeProperties(model.getValue(), model.getExtent(), model.getMin(), model.getMax(), b);
		firePropertyChange(VALUE_IS_ADJUSTING, oldValue, b);
	}	
	
	/** Gets the snapToTick property
	 * @return the snapToTick property	 */
	public boolean isSnapToTick()
	{
		return this.snapToTick;
	}
	
	/** Sets the thumbs movement
	 * @param b when the movement is by ticks	 */
	public void setSnapToTick(boolean b)
	{	
		if(b != this.snapToTick)	
        {
            boolean oldValue = this.snapToTick;
            this.snapToTick = b;
            firePropertyChange(SNAP_TO_TICK, oldValue, b);
            // Only repaints here. No relayout is done.
            repaint();
        }
	}

	/** Gets the thumbSize
	 * @return thumbSize	 */
	public int getThumbSize()
	{
		return this.thumbSize;
	}
	
	/** Sets the Thumb size
	 * @param thumbSize the new thumb size	 */
	public void setThumbSize(int thumbSize)
	{		
		if(thumbSize != this.thumbSize)	
        {
            int oldValue = this.thumbSize;
            this.thumbSize = thumbSize;
            firePropertyChange(THUMB_SIZE, oldValue, thumbSize);
            revalidate();
            repaint();
        }
	}
		
    /** Gets the tickSize
     * @return thickSize    */
	public int getTickSize()
	{
		return this.tickSize;
	}

	/** Sets the Tick size
	 * @param thickSize the new width of the thick	 */
	public void setTickSize(int thickSize)
	{
		if(this.tickSize != thickSize)	
        {
            int oldValue = this.tickSize;
            this.tickSize = thickSize;
            firePropertyChange(TICK_SIZE, oldValue, thickSize);
            revalidate();
            repaint();
        }
	}
	
	/** Gets the track size
	 * @return the track size	 */
	public int getTrackSize()
	{
		return this.trackSize;
	}

	/** Sets the trackSize
	 * @param trackSize the new size
	 */
	public void setTrackSize(int trackSize)
	{
		if(this.trackSize != trackSize)	
        {
            int oldValue = this.trackSize;
            this.trackSize = trackSize;
            firePropertyChange(TRACK_SIZE, oldValue, trackSize);
            revalidate();
            repaint();
        }
	}
	
	/**
	 * returns if the model is used or
	 * the user must set a model to the component	 */
	public boolean isDefaultSetNeeded()
	{
		return this.defaultSetNeeded;
	}

	/** Sets if the default boundaryModel must be created
	 * @param setNeeded whether the default model must be created
	 */
	public void setDefaultSetNeeded(boolean setNeeded)
	{
		// Only stored here.
		this.defaultSetNeeded = setNeeded;
	}		
	
	/** Moves the slider
	 * @param position the position order
	 * @param more if there are more positions	 */
	public void moveSlider(int position, boolean more)
	{
		// Does nothing while no UI is installed. Any installed UI must be a SliderUI, or the cast
		// throws ClassCastException.
		SliderUI ui = (SliderUI) getUI();
		if (ui != null)
			ui.moveSlider(position, more);
	}

   /** Gets the thumb image
     * @return the thumb image  */
    public Image getThumbImage()
    {
        return this.thumbImage;
    }
    
    /** Sets the thumb image
     * @param image the image to set as a thumb  */
     public void setThumbImage(final Image image)
    {
        if(this.thumbImage != image)
        {
            final Image old = this.thumbImage;
            // The observer moves from the old image to the new one, so only the current image
            // keeps this slider registered.
            PGUIUtilities.removeObserver(this, old);
            this.thumbImage = image;
            PGUIUtilities.addObserver(this, this.thumbImage);

            firePropertyChange(THUMB_IMAGE_CHANGED, old, image);
            revalidate();
            repaint();
        }
    } 
    
    /** Gets the track image
     * @return the track image */
    public Image getTrackImage()
    {
        return this.trackImage;
    }
    
    /** Sets the track image    
     * @param image the image to set as a track  */
    public void setTrackImage(final Image image)
    {
        if(this.trackImage != image)
        {
            final Image old = this.trackImage;
            // Same observer hand-over as for the thumb image.
            PGUIUtilities.removeObserver(this, old);
            this.trackImage = image;
            PGUIUtilities.addObserver(this, this.trackImage);

            firePropertyChange(TRACK_IMAGE_CHANGED, old, image);
            revalidate();
            repaint();
        }
    }
}
