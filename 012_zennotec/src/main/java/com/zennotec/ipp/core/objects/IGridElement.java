package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.util.List;

import org.eclipse.swt.events.ControlListener;

/**
 * <p>Identifies any object that has a physical presence in the grid.
 * <p>This is used to identify an object the selection box can use, resize, and so on.
 */
public interface IGridElement
{
    /**
     * <p>Returns the current width of the underlying object of this wrapper.
     *
     * @return the current width of the underlying object.
     */
    public int getWidth();

    /**
     * <p>Returns the current height of the underlying object of this wrapper.
     *
     * @return the current height of the underlying object.
     */
    public int getHeight();

    /**
     * <p>Returns the current horizontal location of the underlying object of this wrapper.
     *
     * @return the current x location of the underlying object.
     */
    public int getX();

    /**
     * <p>Returns the current vertical location of the underlying object of this wrapper.
     *
     * @return the current y location of the underlying object.
     */
    public int getY();

    /**
     * Sets the current X location of this wrapper.
     *
     * @param x the new x location of the object
     */
    public void setX(int x);

    /**
     * Sets the current Y location of this wrapper.
     *
     * @param y the new y location of the object
     */
    public void setY(int y);

    /**
     * Indicates if this object can be resized.
     *
     * @return true if this object can be resized, else false
     */
    public boolean canBeResized();

    /**
     * <p>Adds the specified ControlListener to the list of control listeners assigned to this grid element.
     *
     * @param l the listener to add
     */
    public void addControlListener(ControlListener l);

    /**
     * <p>Removes the specified ControlListener from the list of control listeners assigned to this grid element.
     *
     * @param l the listener to remove
     */
    public void removeControlListener(ControlListener l);

    /**
     * <p>Returns a list of size mutators that can be used to manipulate the underlying
     * object.
     *
     * @return the list of mutators.
     */
    public List<PropertyDescriptor> getSizeMutators();

}
