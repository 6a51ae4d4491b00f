package com.zalnoren.mgui.utils.filechooser;

/**
 * This exception is thrown when a file chooser operation,
 * such as listing a directory, fails.
 */

public class FileChooserException extends Exception {


    /**
     * Constructs an instance of <code>FileChooserException</code> with
     * null string explanation of the occured situation.
     */
    public FileChooserException() {
        // The message stays null.
        super();
    }


    /**
     * Constructs an instance of <code>FileChooserException</code> with
     * an explanation of the occured situation.
     * 
     * @param message
     *            the corresponding text exception message.
     */
    public FileChooserException(String message) {
        // The message is kept as given and returned by getMessage.
        super(message);
    }

}
