/*
 * Stand-in for the maker's commons PropertyManager, which no registry serves: properties come from
 * the System properties and are cached until refresh().
 */
package org.welvelix.commons.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyManager {

  private static final Map<String, String> cache = new ConcurrentHashMap<>();

  public static String getProperty(String propertyName) {
    String value = cache.get(propertyName);
    if (value == null) {
      value = System.getProperty(propertyName);
      if (value != null) {
        cache.put(propertyName, value);
      }
    }
    return value;
  }

  public static void setProperty(String propertyName, String value) {
    System.setProperty(propertyName, value);
    cache.put(propertyName, value);
  }

  public static void refresh() {
    cache.clear();
  }
}
