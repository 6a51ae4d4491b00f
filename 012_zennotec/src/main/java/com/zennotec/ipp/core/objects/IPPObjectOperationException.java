/*
 * Checked exception carrying a Status that describes why an IObject operation failed; the message
 * is optional.
 */
package com.zennotec.ipp.core.objects;

public class IPPObjectOperationException extends Exception
{
    private static final long serialVersionUID = -4775854236024889209L;
    private Status status;

    /**
     * No message is passed to the superclass, so getMessage returns null for this form.
     */
    public IPPObjectOperationException(Status s)
    {
        status = s;
    }

    public IPPObjectOperationException(String msg,Status status)
    {
        super(msg);
        this.status = status;
    }

    public Status getStatus()
    {
        return status;
    }
}
