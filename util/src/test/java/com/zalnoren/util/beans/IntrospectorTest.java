/*
 * Checks that Introspector.setProperty converts string values to a property's type and sets single
 * array elements by index. It also checks that a missing property raises NoSuchPropertyException
 * naming the property, and that an unconvertible value raises BeanException naming the bean class.
 */
package com.zalnoren.util.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntrospectorTest {

  public static class Bean {
    private int count;
    private String[] names;

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public String[] getNames() {
      return names;
    }

    public void setNames(String[] names) {
      this.names = names;
    }
  }

  private final Introspector in = Introspector.getInstance();

  @Test
  public void convertsStringsAndSetsArrayElements() throws Exception {
    Bean b = new Bean();
    in.setProperty("count", "42", b);
    // Index 1 is set while names is still null, and the assertion expects exactly two elements, so
    // the setter must create an array that fits the index.
    in.setProperty("names[1]", "y", b);
    in.setProperty("names[0]", "x", b);
    assertEquals(42, b.getCount());
    assertArrayEquals(new String[] {"x", "y"}, b.getNames());
  }

  @Test
  public void reportsMissingPropertyAndBadValue() throws Exception {
    Bean b = new Bean();
    try {
      // Bean has no accessors for size.
      in.setProperty("size", "1", b);
      fail();
    } catch (NoSuchPropertyException e) {
      assertEquals("size", e.getProperty());
    }
    try {
      // The value "many" cannot be converted to the int property.
      in.setProperty("count", "many", b);
      fail();
    } catch (BeanException e) {
      assertEquals(Bean.class, e.getBeanClass());
    }
  }
}
