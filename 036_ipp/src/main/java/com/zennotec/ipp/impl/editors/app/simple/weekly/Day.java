/*
 * Holds one integer of flags for a day, starting at zero, with plain get and set access.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

public class Day
{
    private int flags;

    public Day()
    {
        flags = 0x00;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
    
}
