// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs Dart code of an engine and carries its channel messages. No Dart runs here: a channel's
 * Dart side is a handler that only tests set; without one, calls stay unanswered.
 */
public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  /** Sets the Dart side's handler of the named channel (tests only). */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** The Dart side's handler of the named channel, or null. */
  public MethodChannel.MethodCallHandler getDartHandler(String channel) {
    return dartHandlers.get(channel);
  }
}
