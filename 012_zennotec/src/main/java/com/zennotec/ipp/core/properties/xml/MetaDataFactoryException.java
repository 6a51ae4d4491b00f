package com.zennotec.ipp.core.properties.xml;

/**
 * Thrown when there is a problem creating a {@link com.zennotec.ipp.core.properties.MetaDataDescriptor}
 */
public class MetaDataFactoryException extends Exception
{
    /**
     * A fixed value keeps serialized instances compatible while the class shape stays compatible.
     */
    private static final long serialVersionUID = 7300139710504916086L;
    /**
     * Constructs a new {@link MetaDataFactoryException}
     */
    public MetaDataFactoryException()
    {
        super();
    }
    /**
     * Constructs a new {@link MetaDataFactoryException}
     * 
     * @param message
     *            the reason for the exception
     */
    public MetaDataFactoryException(String message)
    {
        super(message);
    }
    /**
     * Constructs a new {@link MetaDataFactoryException}
     * 
     * @param cause
     *            the cause of the exception
     */
    public MetaDataFactoryException(Throwable cause)
    {
        // Throwable takes the detail message from cause.toString(), or null when cause is null.
        super(cause);
    }
    /**
     * Constructs a new {@link MetaDataFactoryException}
     * 
     * @param message
     *            the reason for the exception
     * @param cause
     *            the cause of the exception
     */
    public MetaDataFactoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
