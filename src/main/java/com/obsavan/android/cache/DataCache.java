package com.obsavan.android.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Small in-memory cache of values by string id, shared between threads. Entries keep their
 * insertion order, which getAll returns.
 */
public class DataCache<T> {

  private final Map<String, T> entries = new LinkedHashMap<>();

  /**
   * Returns the cached value, or runs the loader on a miss. A non-null loaded value is cached;
   * null is returned as is and not cached.
   */
  public T get(String id, Function<String, T> loader) {
    synchronized (entries) {
      T value = entries.get(id);
      if (value != null) {
        return value;
      }
    }
    T loaded = loader.apply(id);
    if (loaded != null) {
      set(id, loaded);
    }
    return loaded;
  }

  public void set(String id, T value) {
    if (id == null || value == null) {
      return;
    }
    synchronized (entries) {
      entries.put(id, value);
    }
  }

  public void remove(String id) {
    synchronized (entries) {
      entries.remove(id);
    }
  }

  public void clear() {
    synchronized (entries) {
      entries.clear();
    }
  }

  /**
   * A copy of the cached values, so callers may stream or change it freely.
   */
  public List<T> getAll() {
    synchronized (entries) {
      return new ArrayList<>(entries.values());
    }
  }
}
