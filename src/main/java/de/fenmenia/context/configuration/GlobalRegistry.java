/*
 * Static name-to-object map shared across the class loader: AddObject replaces any earlier entry
 * under a name, and GetObject returns null for names never added.
 */
package de.fenmenia.context.configuration;

import java.util.HashMap;

public final class GlobalRegistry {

  private static HashMap<String, Object> _content = new HashMap<String, Object>();

  public static void AddObject(String name, Object o) {

    if (!_content.containsKey(name)) {
      _content.put(name, o);
    } else {
      _content.remove(name);
      _content.put(name, o);
    }
  }

  public static Object GetObject(String name) {

    if (_content.containsKey(name)) {
      return _content.get(name);
    } else {
      return null;
    }

  }
}
