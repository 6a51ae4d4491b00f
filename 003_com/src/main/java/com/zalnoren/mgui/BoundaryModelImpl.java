package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.EventListenerList;

/**
 * The bounded range model of scroll bars, sliders and progress bars. It keeps
 * <code>min &lt;= value &lt;= value + extent &lt;= max</code> and tells its change
 * listeners whenever a property changes.
 */
public class BoundaryModelImpl implements BoundaryModel {

	/**
	 * Created on the first notification and reused for all later ones.
	 */
	protected transient ChangeEvent changeEvent = null;

	protected EventListenerList listenerList = new EventListenerList();

	private int value;

	private int extent;

	private int min;

	private int max;

	private boolean adjusting;

	/**
	 * Creates the model. The values are brought into order as setRangeProperties does.
	 */
	public BoundaryModelImpl(int value, int extent, int min, int max) {
		this.min = min;
		this.max = Math.max(min, max);
		this.extent = Math.max(0, Math.min(extent, this.max - min));
		this.value = Math.max(min, Math.min(value, this.max - this.extent));
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		setRangeProperties(value, extent, min, Math.max(min, max), adjusting);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		setRangeProperties(value, extent, Math.min(min, max), max, adjusting);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		setRangeProperties(value, extent, min, max, adjusting);
	}

	public int getExtent() {
		return extent;
	}

	public void setExtent(int extent) {
		setRangeProperties(value, extent, min, max, adjusting);
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	/**
	 * Sets all properties at once: the extent is cut to fit between min and max, then the
	 * value is kept between min and max - extent. Listeners are told once if anything changed.
	 */
	public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax,
			boolean adjusting) {
		if (newMax < newMin) {
			newMax = newMin;
		}
		newExtent = Math.max(0, Math.min(newExtent, newMax - newMin));
		newValue = Math.max(newMin, Math.min(newValue, newMax - newExtent));
		boolean changed = newValue != value || newExtent != extent || newMin != min
			|| newMax != max || adjusting != this.adjusting;
		value = newValue;
		extent = newExtent;
		min = newMin;
		max = newMax;
		this.adjusting = adjusting;
		if (changed) {
			fireStateChanged();
		}
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Notifies the listeners, last added first. A failing listener does not stop the others.
	 */
	protected void fireStateChanged() {
		changeEvent = (changeEvent == null) ? new ChangeEvent(this) : changeEvent;
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				try {
					((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
				} catch (Throwable th) {
					if (Env.DEBUG) {
						PGUIUtilities.log(1, "", th);
					}
				}
			}
		}
	}

	public String toString() {
		return getClass().getName() + "[value=" + value + ",extent=" + extent + ",min=" + min
			+ ",max=" + max + ",adjusting=" + adjusting + "]";
	}
}
