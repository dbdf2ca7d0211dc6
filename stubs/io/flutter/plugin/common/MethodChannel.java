// Plain stand-in for the Flutter embedding, whose engine and Dart module can't be had here: no
// engine runs.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * A named channel to the Dart side. With no engine running, calls made from the host go to the
 * Dart-side handler a test set on the DartExecutor, else are answered notImplemented; the host's
 * handler is kept but never called.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private MethodCallHandler handler;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Answers a call from Dart. */
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The answer to a call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private static final Result NO_REPLY = new Result() {
    @Override
    public void success(Object result) {
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public void notImplemented() {
    }
  };

  public void setMethodCallHandler(MethodCallHandler handler) {
    this.handler = handler;
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCallHandler dart = messenger instanceof DartExecutor
        ? ((DartExecutor) messenger).getDartHandler(name) : null;
    if (dart != null) {
      dart.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : NO_REPLY);
    } else if (callback != null) {
      callback.notImplemented();
    }
  }
}
