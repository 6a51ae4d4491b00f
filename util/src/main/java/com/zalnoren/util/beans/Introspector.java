/*
 * Sets one named property on a bean through the JDK's bean introspection, turning the given value
 * into the property's type. setProperty splits an optional trailing [index] off the name, looks up
 * the property descriptor with find, then picks one of three paths: the plain setter, the indexed
 * setter, or reading an array property, changing one element and writing the array back. convert
 * and fromString do the type conversion, and invoke turns reflective failures into BeanException.
 * The class keeps no state of its own, so the one shared instance serves every caller.
 */
package com.zalnoren.util.beans;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets bean properties by name, converting String values (and String arrays) to the type of the
 * property. A name of the form <code>name[i]</code> sets element i of an indexed or array
 * property.
 */
public class Introspector {

  /**
   * The class has no instance fields, so all callers share this single object.
   */
  private static final Introspector INSTANCE = new Introspector();

  private Introspector() {
  }

  public static Introspector getInstance() {
    return INSTANCE;
  }

  /**
   * Sets the property of the bean.
   *
   * @throws NoSuchPropertyException if the bean has no such writable property
   * @throws BeanException if the value cannot be converted or the setter fails
   */
  public void setProperty(String name, Object value, Object bean) throws BeanException {
    Class beanClass = bean.getClass();
    int index = -1;
    String propName = name;
    // The index must have at least one character of name before it. For example, "items[3]" gives
    // open 5, index 3 and propName "items", while "[3]" is looked up as a plain name. A negative
    // index such as "a[-1]" leaves index at -1, so the value goes to the plain setter of "a".
    int open = name.indexOf('[');
    if (open > 0 && name.endsWith("]")) {
      try {
        index = Integer.parseInt(name.substring(open + 1, name.length() - 1));
      } catch (NumberFormatException e) {
        // A non-numeric index such as "a[x]" is reported as a missing property.
        throw new NoSuchPropertyException(beanClass, name);
      }
      propName = name.substring(0, open);
    }
    // The lookup uses the name without its index, but every error below reports the full name as
    // given.
    PropertyDescriptor pd = find(beanClass, propName);
    if (pd == null) {
      throw new NoSuchPropertyException(beanClass, name);
    }
    if (index < 0) {
      if (pd.getWriteMethod() == null) {
        throw new NoSuchPropertyException(beanClass, name);
      }
      invoke(pd.getWriteMethod(), bean, new Object[] {convert(value, pd.getPropertyType(), beanClass, name)},
          name);
    } else if (pd instanceof IndexedPropertyDescriptor
        && ((IndexedPropertyDescriptor) pd).getIndexedWriteMethod() != null) {
      // A real indexed setter is used in preference to rewriting an array property.
      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor) pd;
      invoke(ipd.getIndexedWriteMethod(), bean, new Object[] {Integer.valueOf(index),
          convert(value, ipd.getIndexedPropertyType(), beanClass, name)}, name);
    } else if (pd.getPropertyType() != null && pd.getPropertyType().isArray()
        && pd.getReadMethod() != null && pd.getWriteMethod() != null) {
      // the array grows to hold the index
      Class type = pd.getPropertyType().getComponentType();
      // This is a read-modify-write: the whole array is read through the getter, and the setter
      // below is always called, even when the array did not grow. For example, with a length of 2
      // and index 4, a new array of 5 is made and the 2 old elements are copied. Slots 2 and 3
      // keep the component default, null or 0.
      Object array = invoke(pd.getReadMethod(), bean, new Object[0], name);
      int length = array == null ? 0 : Array.getLength(array);
      if (index >= length) {
        Object bigger = Array.newInstance(type, index + 1);
        if (array != null) {
          System.arraycopy(array, 0, bigger, 0, length);
        }
        array = bigger;
      }
      Array.set(array, index, convert(value, type, beanClass, name));
      invoke(pd.getWriteMethod(), bean, new Object[] {array}, name);
    } else {
      throw new NoSuchPropertyException(beanClass, name);
    }
  }

  /**
   * This calls the JDK's java.beans.Introspector, named in full because this class has the same
   * simple name. It returns null when no descriptor has the name.
   */
  private static PropertyDescriptor find(Class beanClass, String name) throws BeanException {
    BeanInfo info;
    try {
      info = java.beans.Introspector.getBeanInfo(beanClass);
    } catch (IntrospectionException e) {
      throw new BeanException(beanClass, name, e.getMessage());
    }
    PropertyDescriptor[] pds = info.getPropertyDescriptors();
    for (int i = 0; i < pds.length; i++) {
      if (pds[i].getName().equals(name)) {
        return pds[i];
      }
    }
    return null;
  }

  private static Object invoke(Method m, Object bean, Object[] args, String name)
      throws BeanException {
    try {
      return m.invoke(bean, args);
    } catch (InvocationTargetException e) {
      // The setter's own exception is unwrapped. Its message is used, or its toString when the
      // message is null.
      Throwable t = e.getTargetException();
      throw new BeanException(bean.getClass(), name, t.getMessage() != null ? t.getMessage() : t.toString());
    } catch (IllegalAccessException e) {
      throw new BeanException(bean.getClass(), name, e.getMessage());
    }
  }

  private static Object convert(Object value, Class type, Class beanClass, String name)
      throws BeanException {
    // A primitive type takes only a non-null instance of its wrapper, because null cannot be
    // passed for a primitive. A reference type takes null or any instance of itself. For example,
    // Integer 5 goes straight to an int property, while "5" is parsed below.
    if (type.isPrimitive() ? value != null && wrapper(type).isInstance(value)
        : value == null || type.isInstance(value)) {
      return value;
    }
    if (value instanceof String) {
      return fromString((String) value, type, beanClass, name);
    }
    // Each string is converted on its own. For example, {"1","2"} for an int[] property becomes an
    // int array 1, 2, because Array.set unwraps the Integers.
    if (value instanceof String[] && type.isArray()) {
      String[] values = (String[]) value;
      Object array = Array.newInstance(type.getComponentType(), values.length);
      for (int i = 0; i < values.length; i++) {
        Array.set(array, i, fromString(values[i], type.getComponentType(), beanClass, name));
      }
      return array;
    }
    // Other combinations are refused without widening. For example, an Integer for a long property
    // fails here.
    throw new BeanException(beanClass, name, "Cannot set " + (value == null ? "null" : value.getClass().getName())
        + " as " + type.getName());
  }

  private static Object fromString(String s, Class type, Class beanClass, String name)
      throws BeanException {
    // Numeric and boolean text is trimmed first, but String and Object targets get the text
    // unchanged. Boolean.valueOf never fails: anything but "true", ignoring case, gives false. A
    // char target needs exactly one character, or it falls through to the error after the try.
    Class t = type.isPrimitive() ? wrapper(type) : type;
    try {
      if (t == String.class || t == Object.class) {
        return s;
      } else if (t == Integer.class) {
        return Integer.valueOf(s.trim());
      } else if (t == Long.class) {
        return Long.valueOf(s.trim());
      } else if (t == Boolean.class) {
        return Boolean.valueOf(s.trim());
      } else if (t == Double.class) {
        return Double.valueOf(s.trim());
      } else if (t == Float.class) {
        return Float.valueOf(s.trim());
      } else if (t == Short.class) {
        return Short.valueOf(s.trim());
      } else if (t == Byte.class) {
        return Byte.valueOf(s.trim());
      } else if (t == Character.class && s.length() == 1) {
        return Character.valueOf(s.charAt(0));
      }
    } catch (NumberFormatException e) {
      throw new BeanException(beanClass, name, "Invalid value " + s + " for " + type.getName());
    }
    throw new BeanException(beanClass, name, "Cannot set a String as " + type.getName());
  }

  /**
   * Both callers pass only primitive types, so after the seven checks the remaining case is
   * treated as char.
   */
  private static Class wrapper(Class primitive) {
    if (primitive == Integer.TYPE) return Integer.class;
    if (primitive == Long.TYPE) return Long.class;
    if (primitive == Boolean.TYPE) return Boolean.class;
    if (primitive == Double.TYPE) return Double.class;
    if (primitive == Float.TYPE) return Float.class;
    if (primitive == Short.TYPE) return Short.class;
    if (primitive == Byte.TYPE) return Byte.class;
    return Character.class;
  }
}
