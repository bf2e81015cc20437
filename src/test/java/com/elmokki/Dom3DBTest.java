/*
 * Reads spells.csv and checks that a missing row, missing column or empty field gives "" from
 * GetValue and the default from GetInteger, and that a missing file throws.
 */
package com.elmokki;

import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;
import org.junit.Test;

public class Dom3DBTest {
  @Test
  public void missingAndEmptyFieldsGiveEmptyOrDefault() throws FileNotFoundException {
    Dom3DB db = new Dom3DB("spells.csv");
    assertEquals("Gives +1 fire magic to the caster", db.GetValue(179, "explanation"));
    assertEquals(300, db.GetInteger("170", "fatigue"));
    assertEquals("", db.GetValue(159, "name"));
    assertEquals("", db.GetValue(160, "no such column"));
    // Row 182 exists, but its p1 field is empty.
    assertEquals("", db.GetValue(182, "p1"));
    assertEquals(7, db.GetInteger("160", "lv2", 7));
    assertEquals(0, db.GetInteger("160", "lv2"));
    // Row 159 is absent, so the default 0 comes back.
    assertEquals(0, db.GetInteger("159", "lv1"));
  }

  @Test(expected = FileNotFoundException.class)
  public void missingFileThrows() throws FileNotFoundException {
    new Dom3DB("no such file.csv");
  }
}
