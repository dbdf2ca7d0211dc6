// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.plugin.common;

/** Carries channel messages between the host and Dart. */
public interface BinaryMessenger {
}
