package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;

/**
 * <code>PProgressBar</code> is a <code>com.zalnoren.mgui.PComponent</code> that informs the user
 * on the progress of a lengthy operation.<br>
 * The progress-related information can be obtained via the {@link #getModel() model} of the progress bar.
 * The model is an instance of <code>com.zalnoren.mgui.BoundaryModel</code>.
 */
public class PProgressBar extends PComponent implements RangedControl, ChangeListener {
	
	/**
	 * This event is triggered when the string is changed, i.e. the percentage.
	 */
	public static final String STRING_CHANGED			= "string";
	
	/**
	 * This event is triggered when the presence of the string is changed, i.e. the percentage is shown or not.
	 */
	public static final String STRING_PAINTED_CHANGED	= "stringPainted";
	
	/**
	 * This event is triggered when the orientation of the PProgressBar is changed.
	 */
	public static final String ORIENTATION_CHANGED		= "orientation";

	/**
	 * This event is triggered when the cell length of the PProgressBar is changed.
	 */
	public static final String CELL_LENGTH_CHANGED		= "cellLength";
	
	/**
	 * This event is triggered when the progress bar becomes indeterminated or not.
	 */
	public static final String INDETERMINATED_CHANGED	= "indeterminated";
	
	/**
	 * The default minimum progress bar value.
	 */
	private static final int defaultMinimum 	= 0;
	
	/**
	 * The default maximum progress bar value.
	 */
	private static final int defaultMaximum 	= 100;
	
	/**
	 * The default orientation.
	 */
	private static final int defaultOrientation = 0;

	/**
	 * The current orientation, 0 for horizontal or 1 for vertical.
	 */
	protected int orientation;
	
	/**
	 * Keeps the progress data: value, min, max and extent.
	 */
	protected BoundaryModel model;
	
	/**
	 * The string that will be displayed in the center of the progress bar
	 * indicating the progress of the operation.
	 * 
	 * @see #paintString
	 */
	protected String progressString;
	
	/**
	 * Controls the visibility of the percentage string. This is true if the
	 * progress bar draws its string, and false if it doesn't.
	 * 
	 * @see #progressString
	 */
	protected boolean paintString;
	
	/**
	 * The optional event that will be fired on a model change. Is instantiated on the first fire call.
	 */
	protected transient ChangeEvent changeEvent = null;
	
	/**
	 * This will specify the length of a single square (i.e. cell) of which
	 * the progress bar's representation consists. If set to zero - no cells
	 * are drawn and the progress bar will be drawn as a single filled bar.
	 * The default is zero.
	 */
	protected int cellLength = 0;

	/**
	 * Specifies if the progress bar is in indeterminated state.
	 */
	protected boolean indeterminated = false;

	/** Defines whether the PProgressBar should be assigned any default LayoutManager. */
	private boolean defaultSetNeeded = true;
	/** A flag indicating whether the instance has been already created. */
	protected boolean isCreated		= false;

	/** Cached class of the change listeners, used as listener list key. */
	static Class changeListenerClass;

	/**
	 * Constructs a horizontal <code>PProgressBar</code>.
	 */
	public PProgressBar(){
		this(0);
	}

	/**
	 * Constructs a <code>PProgressBar</code> using the specified orientation.
	 *
	 * @param orient an integer specifying the orientation.
	 */
	public PProgressBar(int orient) {
		this(orient, defaultMinimum, defaultMaximum);
	}

	/**
	 * Constructs a <code>PProgressBar</code> by specifying the orientation,
	 * the <code>min</code> and the <code>max</code> boundary settings.
	 * 
	 * @param orient the orientation of the progress bar.
	 * @param min the minimum bondary of the progress bar.
	 * @param max the maximum boundary of the progress bar.
	 */
	public PProgressBar(int orient, int min, int max) {
		setModel(new BoundaryModelImpl(min, 0, min, max));
		setOrientation(orient);
		setStringPainted(false);
		setString(null);
	    updateUI();
	    isCreated = true;
	}

	/**
	 * Returns the progress string.
	 * 
	 * @return the progress string.
	 */
	public String getString() {
		return progressString;
	}

	/**
	 * Sets the value of the progress string.
	 * 
	 * @param s the string to be displayed in the progress bar.
	 * @see #getString
	 */
	public void setString(String s) {
		String oldValue = progressString;
		progressString = s;
		// isCreated stays false during construction, so the constructor's setters fire no property
		// events. setValue, setMinimum, setMaximum, setCellLength and setIndeterminated fire
		// regardless of it.
		if(isCreated){
			firePropertyChange(STRING_CHANGED, oldValue, progressString);
		}
	}

	/**
	 * Returns the value of the <code>stringPainted</code> property.
	 * 
	 * @return the value of the <code>stringPainted</code> property.
	 * @see #setStringPainted
	 */
	public boolean isStringPainted() {
		return paintString;
	}

	/**
	 * Determines whether the progress bar's string (inficating the progress)
	 * should be rendered or not.
	 * 
	 * @param b if true - the string is rendered, otherwise it is not rendered.
	 */
	public void setStringPainted(boolean b) {
		if(paintString != b){
			boolean oldValue = paintString;
			paintString = b;
			if(isCreated){
				firePropertyChange(STRING_PAINTED_CHANGED, oldValue, paintString);
			}
		}
	}
	
	/**
	 * Returns the value of the progress bar's model.
	 * 
	 * @return the value of the model.
	 * @see #setValue
	 * @see #getModel
	 */
	public int getValue() {
		return getModel().getValue();
	}
	
	/**
	 * Sets the value of the progress bar's model.
	 * 
	 * @param n the new value of the model.
	 * @see #getValue
	 * @see #setModel
	 */
	public void setValue(int n) {
		BoundaryModel m = getModel();
		int oldValue = m.getValue();
		// The event fires only on a real change. The model's own change also reaches listeners
		// through stateChanged.
		if (n != oldValue) {
			m.setValue(n);
			firePropertyChange("value", oldValue, n);
		}
	}

	/**
	 * Returns the orientation of this progress bar, 0 for horizontal
	 * or 1 for vertical.
	 * 
	 * @return the orientation of this progress bar.
	 */
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * Specifies the orientation of this progress bar. 0 (horizontal)
	 * or 1 (vertical) is the acceptable paremeter value.
	 * 
	 * @param newOrientation the orientation of the progress bar.
	 */
	public void setOrientation(int newOrientation) {
		if(orientation != newOrientation){
			// Only 0 and 1 are accepted. An unchanged value returns before this check.
			if ((newOrientation != 1) && (newOrientation != 0)) {
				throw new IllegalArgumentException(newOrientation + " is not a valid orientation");
			}
			int oldOrientation = orientation;
			orientation =  newOrientation;
			if(isCreated){
				firePropertyChange(ORIENTATION_CHANGED, oldOrientation, newOrientation);
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Returns the complete percentage of the operation.
	 * 
	 * @return the complete percentage of the operation 
	 */	
	public int getPercentComplete() {
		int p = 0;
		// This works in PGUIUtilities fixed point. When min equals max the range is zero, and 0 is
		// returned without dividing. Example: min 0, max 200 and value 50 give val/range of 0.25,
		// which times 100 is about 25.
		int range = PGUIUtilities.intToFp(model.getMax()-model.getMin());
		if(range != 0){
			int val = PGUIUtilities.intToFp(model.getValue()-model.getMin());
			p = PGUIUtilities.fpToInt(PGUIUtilities.mulFp(PGUIUtilities.intToFp(100), PGUIUtilities.divFp(val, range)+5));
		}
		return p;
	}

	/**
	 * Returns the model of this progress bar.
	 * 
	 * @return the model.
	 * @see #setModel
	 */
	public BoundaryModel getModel() {
		return model;
	}
	
	/**
	 * Sets the model to store the progress data of this progress bar.
	 * 
	 * @param newModel the model that will be used along the validation.
	 * @see #getModel
	 */
	public void setModel(BoundaryModel newModel) {
		BoundaryModel oldModel = getModel();
		if(newModel != oldModel){
			// The old model stops notifying this bar; the new one forwards its changes through
			// stateChanged.
			if (oldModel != null) {
				oldModel.removeChangeListener(this);
			}
			model = newModel;
			if (model != null) {
				model.addChangeListener(this);
			}
			// The extent is forced to 0 on every newly set model.
			model.setExtent(0);
			if(isCreated){
				firePropertyChange("model", oldModel, model);
				repaint();
			}
		}
	}

	/**
	 * Adds a change listener to the progress bar. The listeners are
	 * notified when the model state changes and on {@link #updateState()}
	 * in indeterminated mode.
	 * 
	 * @param l the listener to add
	 */
	public void addChangeListener(ChangeListener l) {
		// The listener key class is resolved once by name and cached in a static field shared by
		// all progress bars.
		listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}
	
	/**
	 * Removes a ChangeListener from the progress bar's listener list.
	 * 
	 * @param l the <code>ChangeListener</code> to remove.
	 * @see #addChangeListener
	 */
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}
	
	/**
	 * Sets the progress bar's UI delegate to {@link LookAndFeel}'s class default progress bar ui delegate.
	 */
	public void updateUI() {
		super.updateUI();
		setUI(LookAndFeel.getLFUI(this));
	}

	/**
	 * Returns the mapping key for the UI delegate of this component.
	 * 
	 * @return a mapping key for the delegate class used for rendering.
	 */
	public String getUIKey(){
		return uiKey==null ? uiKey = "ProgressBarUI" : uiKey;
	}

	/**
	 * Returns the minimum value of the model associated with this progress bar.
	 * 
	 * @return the minimum value of the model.
	 */
	public int getMinimum() {
		return getModel().getMin();
	}

	/**
	 * Sets the minimum boundary of the model.
	 * 
	 * @param minimum the minimum boundary of the model.
	 */	
	public void setMinimum(int minimum) {
		int oldValue = getModel().getMin();
		getModel().setMin(minimum);
		firePropertyChange("minimum", oldValue, minimum);
	}
	
	/**
	 * Returns the maximum value of the model associated with this progress bar.
	 * 
	 * @return the maximum boundary.
	 */
	public int getMaximum() {
		return getModel().getMax();
	}
	
	/**
	 * Sets the maximum boundary of the model.
	 */
	public void setMaximum(int maximum) {
		int oldValue = getModel().getMax();
		getModel().setMax(maximum);
		firePropertyChange("maximum", oldValue, maximum);
	}

	/**
	 * Gets the length of a single square that this progress bar consists
	 * of. If it is zero, then this progress bar does not have square
	 * representation of it progress - instead it draws itself as a 
	 * continuous filled region.
	 * 
	 * @return the length of a single cell
	 */
	public int getCellLength() {
		return cellLength;
	}
	
	/**
	 * Sets the length of a single cell for drawing this progress bar
	 * as a collection of cells of equal square size. If this parameter
	 * is zero, the progress bar is drawn as non-split region.
	 * 
	 * @param cellLength the length of a single cell on the screen
	 */
	public void setCellLength(int cellLength) {
		if(this.cellLength != cellLength){
			int oldLength = this.cellLength;
			this.cellLength = cellLength;
			firePropertyChange(CELL_LENGTH_CHANGED, oldLength, cellLength);
		}
	}
	
	/**
	 * Invoked by the attached model when its state changes.
	 */
	public void stateChanged(ChangeEvent e) {
		fireStateChanged();
	}
	
	/**
	 * Notifies the listeners for the change in the state of this progress bar.
	 */
	protected void fireStateChanged() {
		// One event object is created lazily and reused for every notification.
		changeEvent = changeEvent == null ? new ChangeEvent(this) : changeEvent;
		Object listeners[] = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The listener list holds pairs of key and listener, so the loop steps back two at a
			// time: listeners[i] is the key and listeners[i + 1] is the listener.
			if (listeners[i] != null && listeners[i] == (changeListenerClass == null  ?  (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)) {
				// A throwing listener does not stop the others from being notified. The error is
				// logged only when Env.DEBUG is set.
				try{
					((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
				} catch(Throwable tr) {
					if(Env.DEBUG){
						PGUIUtilities.log(1, "", tr);
					}
				}
			}
		}
	}

	/**
	 * Returns whether the default set is needed for this progress bar.
	 */
	public boolean isDefaultSetNeeded() {
		return defaultSetNeeded;
	}
	
	public void setDefaultSetNeeded(boolean defaultSetNeeded){
		this.defaultSetNeeded=defaultSetNeeded;
	}

	/**
	 * Returns the status of the indeterminated mode if enabled.
	 */
	public boolean isIndeterminated() {
		return indeterminated;
	}

	/**
	 * Enables indeterminated mode of this progress bar, which is suuited
	 * for the cases when the elapsed time of the operation is not of critical
	 * importance for the user, but rather there is certainty that there is
	 * a lengthy operation in progress.
	 * 
	 * @param indeterminated this parameter shows if the progress bar
	 * should switch to identerminated mode
	 */
	public void setIndeterminated(boolean indeterminated) {
		if(this.indeterminated != indeterminated){
			this.indeterminated = indeterminated;
			// The old value is passed as the negation because this branch runs only on a change.
			firePropertyChange(INDETERMINATED_CHANGED, !indeterminated, indeterminated);
			repaint();
		}
	}

	/**
	 * Notifies the listeners of a state change while in indeterminated mode.
	 */
	public void updateState(){
		// Outside indeterminated mode this does nothing.
		if(isIndeterminated()){
			fireStateChanged();
		}
	}
	
	/**
	 * Returns true if this progress bar is currently painted with 
	 * horizontal orientation.
	 */
	public boolean isHorizontal(){
		return getOrientation() == 0;
	}

	/**
	 * Looks up a class by name.
	 */
	static Class classForName(String className) {
		try{
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as NoClassDefFoundError, an Error rather than a checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
