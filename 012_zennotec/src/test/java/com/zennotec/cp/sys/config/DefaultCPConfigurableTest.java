/*
 * Drives DefaultCPConfigurable through its path-based setters and whole-tree replacement, counting
 * the configurationUpdated hook and the listener calls that each change makes.
 */
package com.zennotec.cp.sys.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class DefaultCPConfigurableTest {

  @Test
  public void propertiesAreSetAndReadByPathFromTheRoot() {
    final int[] updates = new int[1];
    final Vector<ConfigNode> told = new Vector<ConfigNode>();
    // The subclass counts hook calls in a one-element array because the anonymous class can only
    // reach final locals.
    DefaultCPConfigurable c = new DefaultCPConfigurable("CP-CF", -1, false) {
      protected void configurationUpdated() {
        updates[0]++;
      }
    };
    c.setConfigListener(new ConfigNodeListener() {
      public void ConfigNodeChanged(ConfigNode node) {
        told.add(node);
      }
    });

    // The path starts with the root's own name; PLAN and FLOOR2 do not exist yet and are expected
    // to be created, which leaves the root one child.
    c.setProperty(new String[] {"CP-CF", "PLAN", "FLOOR2"}, "USER_LEVEL", new Byte((byte) 3));
    c.setProperty(new String[] {"CP-CF"}, "TITLE", "Home");

    ConfigNode root = c.getConfig();
    assertEquals("CP-CF", root.getName());
    assertEquals(1, root.getChildrenCount());
    assertEquals(new Byte((byte) 3), root.getChild("PLAN").getChild("FLOOR2").getProperty("USER_LEVEL"));
    assertEquals(new Byte((byte) 3), c.getProperty(new String[] {"CP-CF", "PLAN", "FLOOR2"}, "USER_LEVEL"));
    assertEquals("Home", c.getProperty(new String[] {"CP-CF"}, "TITLE"));
    assertNull(c.getProperty(new String[] {"CP-CF", "PLAN", "FLOOR9"}, "USER_LEVEL"));
    // Each setProperty call fires the hook and the listener once, so two calls give 2 and 2; the
    // second path names only the root, so the root itself is reported.
    assertEquals(2, updates[0]);
    assertEquals(2, told.size());
    assertSame(root, told.get(1));
  }

  @Test
  public void aNewConfigurationReplacesTheRootAndIsReported() {
    final Vector<ConfigNode> told = new Vector<ConfigNode>();
    DefaultCPConfigurable c = new BinCPConfigurable("CP-EIB", -1);
    c.setConfigListener(new ConfigNodeListener() {
      public void ConfigNodeChanged(ConfigNode node) {
        told.add(node);
      }
    });
    ConfigNode config = new ConfigNode();
    config.setName("CP-EIB");
    c.setConfig(config);
    assertSame(config, c.getConfig());
    assertSame(config, told.get(0));
    c.dispose();
    assertNull(c.getConfig());
  }
}
