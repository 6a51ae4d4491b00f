/*
 * Carries one change notification about an IObject: the kind of change, the element, sometimes its
 * parent, and whichever old/new pair suits that kind (index, point, subtype and micro type, or
 * value). Each constructor fills one such pair, and the rest stay null or 0.
 * IObjectEventDispatcher either passes these straight to listeners or holds them until a batch
 * ends.
 */
package com.zennotec.ipp.core.objects;

import org.eclipse.swt.graphics.Point;

/**
 * Equals and hashCode are not overridden, so the dispatcher's batch map keys events by identity,
 * and two look-alike events are both kept.
 */
public class IObjectEvent
{
    private IObject parent;
    private IObject element;
    private Type type;
    private int oldIndex;
    private int newIndex;
    private Point oldPoint;
    private Point newPoint;
    private Object oldSubType;
    private Object newSubType;
    private Object oldMicroType;
    private Object newMicroType;
    private Object oldValue;
    private Object currentValue;
    /**
     * Extra payload set only through setAdditionalData; no constructor fills it.
     */
    private Object data;

    public enum Type
    {
         IOBJECT_ADD,
         IOBJECT_REMOVE,
         IOBJECT_REPOSTION,
         IOBJECT_SUBTYPE_CHANGE,
         IOBJECT_UPDATE_STARTED,
         IOBJECT_CONFIGURATION_UPDATED,
         IOBJECT_NAME_CHANGE,
         CF_SIZE_CHANGE,
         // Notifies the UI when a small image for a room gets changed
         IOBJECT_SMALL_ROOM_IMAGE_CHANGE,

         SUB_PAGE_ADD,
         SUB_PAGE_REMOVE,
         SUB_PAGE_REPOSITION,

        TEMPLATE,
        EDIT_TEMPLATE,
        REPLACED_TEMPLATE,

        // Flags if an event is a consequence of making an
        // object cross referencable.
        CROSS_REFERENCE,
        APPLICATION_ENABLED,
        APPLICATION_DISABLED,

        /**
         * When a batch ends, only the first CF_SIZE_CHANGE or CF_REPAINT_REQUEST per element is
         * fired. The two kinds share one per-element check, so a size change followed by a repaint
         * of the same element fires once.
         */
        CF_REPAINT_REQUEST
        
    }

    /**
     * Sets only newIndex, so getOldIndex returns 0: an add at index 3 reads old 0, new 3.
     */
    public IObjectEvent(IObject parent, IObject element, Type type,int index)
    {
        this.parent = parent;
        this.element = element;
        this.type = type;
        this.newIndex = index;
    }

    public IObjectEvent(IObject parent, IObject element, Type type,int oldIndex,int newIndex)
    {
        this.parent = parent;
        this.element = element;
        this.type = type;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    /**
     * Parent stays null here; the caller chooses the type.
     */
    public IObjectEvent(IObject element,Type type,Object oldValue,Object currentValue)
    {
        this.element = element;
        this.type = type;
        this.oldValue = oldValue;
        this.currentValue = currentValue;
    }

    public IObjectEvent(IObject parent,IObject element, Type type,Point oldPoint,Point newPoint)
    {
        this.parent = parent;
        this.element = element;
        this.type = type;
        this.oldPoint = oldPoint;
        this.newPoint = newPoint;
    }

    /**
     * Type is fixed to IOBJECT_SUBTYPE_CHANGE and parent stays null.
     */
    public IObjectEvent(IObject element, Object oldSubType,Object newSubType,Object oldMicroType,Object newMicroType)
    {
        this.element = element;
        this.type = Type.IOBJECT_SUBTYPE_CHANGE;
        this.oldSubType = oldSubType;
        this.newSubType = newSubType;
        this.oldMicroType = oldMicroType;
        this.newMicroType = newMicroType;
    }

    public IObject getParent()
    {
        return parent;
    }

    public IObject getElement()
    {
        return element;
    }

    public void setElement(IObject obj)
    {
        this.element = obj;
    }

    public void setParent(IObject obj)
    {
        this.parent = obj;
    }

    public void setAdditionalData(Object data)
    {
        this.data = data;
    }

    public Object getAdditionalData()
    {
        return this.data;
    }

    public Type getType()
    {
        return type;
    }

    public int getOldIndex()
    {
        return oldIndex;
    }

    public int getNewIndex()
    {
        return newIndex;
    }

    public Point getOldPoint()
    {
        return oldPoint;
    }

    public Point getNewPoint()
    {
        return newPoint;
    }

    public Object getOldSubType()
    {
        return oldSubType;
    }

    public Object getNewSubType()
    {
        return newSubType;
    }

    public Object getOldMicroType()
    {
        return oldMicroType;
    }

    public Object getNewMicroType()
    {
        return newMicroType;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getCurrentValue()
    {
        return currentValue;
    }

    @Override
    public String toString()
    {
        // Gives for example "IOBJECT_ADD src: null" when no element was set.
        return type + " src: " + element;
    }
}
