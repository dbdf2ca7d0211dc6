// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

/** A Flutter engine; the stand-in only provides the messenger for channels. */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
