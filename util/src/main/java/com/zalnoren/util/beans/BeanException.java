package com.zalnoren.util.beans;

/**
 * A property of a bean could not be set.
 */
public class BeanException extends Exception {

  private final Class beanClass;
  private final String property;

  public BeanException(Class beanClass, String property, String message) {
    super(message);
    this.beanClass = beanClass;
    this.property = property;
  }

  public Class getBeanClass() {
    return beanClass;
  }

  public String getProperty() {
    return property;
  }
}
