/*
 * Runs 5000 random puts and removes on a HashIntObjS, used through a HashIntObjNS reference,
 * alongside a HashMap. Every step must return the same previous value and leave the same size. The
 * table is started with 7 while up to 300 distinct keys may be present. Afterwards each key's
 * lookup, the raw key and value slots and clear are checked against the map.
 */
package com.zalnoren.util.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class HashIntObjTest {

  @Test
  public void agreesWithHashMapThroughGrowthAndRemovals() {
    HashIntObjNS table = new HashIntObjS(7);
    Map<Integer, Object> expected = new HashMap<Integer, Object>();
    // A fixed seed makes every run replay the same sequence.
    Random r = new Random(1);
    for (int i = 0; i < 5000; i++) {
      // Keys run from -150 to 149, so negative keys are covered.
      int key = r.nextInt(300) - 150;
      if (r.nextInt(3) == 0) {
        assertEquals(expected.remove(key), table.remove(key));
      } else {
        Object value = "v" + i;
        assertEquals(expected.put(key, value), table.put(key, value));
      }
      assertEquals(expected.size(), table.size());
    }
    for (int key = -150; key < 150; key++) {
      assertEquals(expected.get(key), table.get(key));
    }
    // the raw slots hold every value once, with null holes
    int seen = 0;
    // A non-null value must sit beside its own key, and the count must equal size.
    for (int i = 0; i < table.values.length; i++) {
      if (table.values[i] != null) {
        assertEquals(expected.get(table.keys[i]), table.values[i]);
        seen++;
      }
    }
    assertEquals(expected.size(), seen);
    table.clear();
    assertEquals(0, table.size());
    // The key was in the table before clear, so a stale lookup would show here.
    assertNull(table.get(expected.keySet().iterator().next()));
  }
}
