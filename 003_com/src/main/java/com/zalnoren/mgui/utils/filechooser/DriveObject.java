package com.zalnoren.mgui.utils.filechooser;

/**
 * The <code>DriveObject</code> class represents a system drive. It provides
 * the drive name as a String object and its type. The possible drive types
 * are applied as final constants in this class.
 * 
 */
public class DriveObject {

    /**
     * <code>REMOVABLE</code> type denotes that this drive can be disk
     * removed from the drive.
     */
    public static final int REMOVABLE = 1;

    /**
     * <code>NON_REMOVABLE</code> type denotes that the disk of this drive
     * can not be removed. This drive is permanent.
     */
    public static final int NON_REMOVABLE = 2;


    /** The object's drive name. */
    protected String drvName;

    /** The object's drive type value. */
    protected int drvType;


    /**
     * Constructs a <code>DriveObject</code> instance with the specified string
     * drive name and the specified type.
     * 
     * @param drvName
     *            the drive's name.
     * 
     * @param drvType
     *            the type of the drive. <code>REMOVABLE</code> type denotes
     *            that the disk can be removed from this drive or <code>NON_REMOVABLE</code>
     *            if this drive is permanent or the disk from it can not be taken.
     */
    public DriveObject(String drvName, int drvType) {
        // Both values are stored as given. The type is not checked against REMOVABLE or
        // NON_REMOVABLE, and the name may be null.
        this.drvName = drvName;
        this.drvType = drvType;
    }


    /**
     * Explicitly gets the name of the OS-specific drive in this object.
     * 
     * @return the name of the drive in this object.
     */
    public String getName() {
        return drvName;
    }


    /**
     * Gets the specified type of the drive in this object.
     * The returned value is important to identify if the
     * drive is permanent or removable disks can be put in it.
     * 
     * @return the type of the drive in this object.
     */
    public int getType() {
        return drvType;
    }


    /**
     * Returns the name of the drive in this object.
     * 
     * @return the name of the drive.
     */
    public String toString() {
        // The name is used as the text form, so a drive converted to a string shows as its name
        // alone.
        return drvName;
    }

}
