package org.welnetra.services.webfw.introspector;

import com.zalnoren.util.beans.BeanException;

/**
 * Describes a mapping error.
 */
public class MappingException extends BeanException {
	private Object value; 
	private Throwable cause;

	MappingException(Class target, String property, Object value) {		
        this(target, property, value, null);
	}

	MappingException(Class target, String property, Object value, Throwable cause) {		
        // The cause's message becomes the BeanException message. It is null when there is no
        // cause.
        super(target, property, cause != null ? cause.getMessage() : null);
        this.value = value;
        this.cause = cause;
	}
		
	/** 
	 * Returns the name of the bean that fails.
	 */
	public String getBeanName() {
		Class beanClass = getBeanClass();
		return beanClass != null ? beanClass.getName() : null;
	}
		
	/** 
	 * Returns the value that could not be mapped. 
	 */
	public Object getValue() {
		return value;
	}
	
	/** 
	 * Returns the error key in the form of bean.attribute.
	 */
	public String getKey() {
		// For example, class a.B and property "name" give "a.B.name". The result is null when
		// either part is missing.
		if (getBeanClass() != null && getProperty() != null) {
			return getBeanName() + '.' + getProperty();
		}
		return null;
	}
    
    /**
     * Returns the cause given to the constructor.
     */
    public Throwable getCause() {
    	return cause;
    }	
}
