// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/** Engines kept by id so screens can reuse them. */
public class FlutterEngineCache {
  private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
  private final Map<String, FlutterEngine> engines = new HashMap<>();

  public static FlutterEngineCache getInstance() {
    return INSTANCE;
  }

  public boolean contains(String engineId) {
    return engines.containsKey(engineId);
  }

  public FlutterEngine get(String engineId) {
    return engines.get(engineId);
  }

  public void put(String engineId, FlutterEngine engine) {
    if (engine != null) {
      engines.put(engineId, engine);
    } else {
      engines.remove(engineId);
    }
  }
}
