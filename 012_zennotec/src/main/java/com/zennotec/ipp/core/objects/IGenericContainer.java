package com.zennotec.ipp.core.objects;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;

/**
 * <p>This is a handy interface for classes which contain logical groups
 * of screens/containers/operations etc.
 */
public interface IGenericContainer extends IObject
{
    /**
     * <p>Used to determine the kind of object that can (or cannot) be dropped in the
     * target generic holder.
     */
    public enum OperationType
    {
        /**
         * Passed to canAdd as the reason for the check, so a container can accept an object moved
         * or copied in by drag and drop but refuse the same object pasted as a cross reference, or
         * the other way round.
         */
        DROP_MOVE, DROP_COPY, PASTE_CROSSREF
    }

    /**
     * <p>Adds the specified object to the children beneath this container.
     *
     * @param child the object to add.
     *
     * @throws IPPObjectOperationException If there was an error in the operation of
     *      adding this object.
     */
    public void add(IObject child) throws IPPObjectOperationException;

    /**
     * <p>Adds the specified object to the specified index within the children beneath
     * this container.
     *
     * @param child the object to add.
     * @param indx the index beneath the container to add the object.
     *
     * @throws IPPObjectOperationException If there was an error in the operation of
     *      adding this object.
     */
    public void add(IObject child,
                    int indx) throws IPPObjectOperationException;

    /**
     * <p>Places the specified child object relative to the target.
     *
     * @param child the object to add.
     * @param target the target object.
     * @param indx the index beneath the container to add the object.
     *
     * @throws IPPObjectOperationException If there was an error in the operation of
     *      adding this object.
     */
    public void add(IObject child, IObject target,
                    int indx) throws IPPObjectOperationException;

    /**
     * <p>Removes the object beneath this container at the specified index.
     *
     * @param indx the index of the object to remove.
     *
     * @param upateProperties If this flag is set, then this container will update
     *      its properties after removing the child.
     *
     * @return the object removed or null if an object wasn't found at the
     *      specified location.
     */
    public IObject remove(int indx, boolean upateProperties);

    /**
     * <p>Removes the specified object from beneath this container.
     *
     * @param child the object to remove.
     *
     * @param upateProperties If this flag is set, then this container will update
     *      its properties after removing the child.
     *
     * @return true if the object was removed, else false.
     */
    public boolean remove(IObject child, boolean upateProperties);

    /**
     * <p>Gets the current children of this container. If this container is a page
     * then only the objects that are on the visible page are returned.
     *
     * @return the current children under this container
     */
    public Vector<IObject> getCurrentPageChildren();

    /**
     * <p>Checks whether the child can be added to the specified target.
     *
     * @param child the child being dropped.
     * @param target the target that the child is about to be dropped on.
     * @param operationKind the reason why this is being checked.
     *
     * @return an OK status if this object can add it, else a status with the
     *      reason why the add failed.
     */
    public IStatus canAdd(IObject child, IObject target,
                          OperationType operationKind);

}
