// Stand-in for the ATAK host: the key/value metadata that its map items and groups carry.
package com.atakmap.android.maps;

import java.util.HashMap;
import java.util.Map;

public class DefaultMetaDataHolder {
  private final Map<String, Object> meta = new HashMap<>();

  public boolean hasMetaValue(String key) {
    return meta.containsKey(key);
  }

  public void setMetaBoolean(String key, boolean value) {
    meta.put(key, value);
  }

  public boolean getMetaBoolean(String key, boolean fallback) {
    Object value = meta.get(key);
    return value instanceof Boolean ? (Boolean) value : fallback;
  }

  public void setMetaString(String key, String value) {
    meta.put(key, value);
  }

  public String getMetaString(String key, String fallback) {
    Object value = meta.get(key);
    return value instanceof String ? (String) value : fallback;
  }

  public void setMetaDouble(String key, double value) {
    meta.put(key, value);
  }

  public double getMetaDouble(String key, double fallback) {
    Object value = meta.get(key);
    return value instanceof Double ? (Double) value : fallback;
  }
}
