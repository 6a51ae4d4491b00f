package com.zalnoren.util.beans;

/**
 * The bean has no writable property of the name.
 */
public class NoSuchPropertyException extends BeanException {

  public NoSuchPropertyException(Class beanClass, String property) {
    super(beanClass, property, "No property " + property + " in " + beanClass.getName());
  }
}
