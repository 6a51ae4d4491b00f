package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeListener;

/**
 * This interface defines a bounded range model.
 * 
 */
public interface BoundaryModel {
    
    /**
     * Returns the value of the <code>min</code> property of the model.
     * 
     * @return the value of the <code>min</code> property of the model.
     */
    int getMin();
    
    /**
     * Sets the value of the <code>min</code> property of the model to the
     * specified value.
     * 
     * @param min the new value of the model.
     */
    void setMin(int min);

    /**
     * Returns the value of the <code>max</code> property of the model.
     * 
     * @return the value of the <code>max</code> property of the model.
     */
    int getMax();
    
    /**
     * Sets the value of the <code>max</code> property of the model to the
     * specified value.
     * 
     * @param max the new value of the model.
     */
    void setMax(int max);    
    
    /**
     * Returns the value of the <code>value</code> property of the model.
     * 
     * @return the value of the <code>value</code> property of the model.
     */
    int getValue();

    /**
     * Sets the value of the <code>value</code> property of the model to
     * the specified value.
     * 
     * @param value the new value of the model.
     */
    void setValue(int value);   
    
    /**
     * Returns the value of the <code>extent</code> property of the model.
     * 
     * @return the value of the <code>extent</code> property of the model.
     */
    int getExtent();
    
    /**
     * Sets the value of the <code>extent</code> property of the model to
     * the specified value.
     * 
     * @param extent the new value of the model.
     */
    void setExtent(int extent);
    
    /**
     * Sets all of the <code>BoundaryModel</code> properties atomically.
     * <p>
     * The following example shows how this method might be used to change the  
     * <code>Min</code> and the <code>Max</code> properties while preserving
     * the relative position of the <code>value</code> property:
     * 
     * <pre>
     * int newMin = 0;
     * int newMax = 1000;
     * double range= (double)newMax - newMin;
     * double relativeValue = (oldValue - model.getMin()) / 
     *                    ((double)model.getMax() - model.getMin());
     * int newValue = (int)((range * relativeValue) + newMin);
     * 
     * model.setRangeProperties(newValue, model.getExtent(),
     *                            newMin, newMax, false);
     * </pre>
     * 
     * @param newValue the model's new <code>value</code> property.
     * @param newExtent the model's new <code>extent</code> property.
     * @param newMin the model's new <code>min</code> property.
     * @param newMax the model's new <code>max</code> property.
     * @param adjusting whether the model is still being adjusted.
     */
    void setRangeProperties(int newValue, final int newExtent, final int newMin, final int newMax, boolean adjusting);
    
    /**
     * Causes the specified <code>ChangeListener</code> to listen to 
     * state changes in the model.
     * 
     * @param l a <code>ChangeListener</code> object.
     */
    void addChangeListener(ChangeListener l);
    
    /**
     * Removes a <code>ChangeListener</code> from the model's listener list.
     * 
     * @param l the <code>ChangeListener</code> to remove.
     */
    void removeChangeListener(ChangeListener l);
    
    /**
     * Returns <code>true</code> if the model is changing by increments 
     * and not done yet.
     * 
     * @return <code>true</code> if the model is changing by increments 
     *        and not done yet; <code>false</code> otherwise.
     */
    
    boolean isAdjusting();
}
