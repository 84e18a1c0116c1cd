/*
 * Checks that GlobalRegistry keeps one value per name. A second AddObject under a name replaces
 * the first, and an unknown name gives null.
 */
package de.fenmenia.context.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GlobalRegistryTest {

  @Test
  public void storesReplacesAndReturnsObjectsByName() {
    GlobalRegistry.AddObject("registry-test", "first");
    assertEquals("first", GlobalRegistry.GetObject("registry-test"));
    GlobalRegistry.AddObject("registry-test", "second");
    assertEquals("second", GlobalRegistry.GetObject("registry-test"));
    assertNull(GlobalRegistry.GetObject("registry-test-unknown"));
  }
}
