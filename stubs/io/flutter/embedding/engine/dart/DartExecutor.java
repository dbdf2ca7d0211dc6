// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Runs Dart code of an engine and carries its channel messages. */
public class DartExecutor implements BinaryMessenger {
}
