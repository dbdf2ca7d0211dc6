package com.obsavan.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plain stand-in for the Flutter host screen (the AI conversations), whose Flutter engine and Dart
 * module can't be had here: it shows nothing of Flutter, says the feature is not available and
 * finishes. Its Companion keeps the calls of BaseActivity and ObsaVan: it starts the (stand-in)
 * engine under an id with its method channel, and builds the intent that opens this screen on a
 * cached engine.
 */
public class FlutterEmbeddingActivity extends AppCompatActivity {

  static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
  static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";

  public static final Companion Companion = new Companion();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Toast.makeText(this, R.string.feature_not_available_on_this_device, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (getIntent().getBooleanExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false)) {
      FlutterEngineCache.getInstance().put(getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID), null);
    }
  }

  /**
   * The static side of the screen.
   */
  public static final class Companion {

    private Companion() {
    }

    /**
     * Starts an engine, caches it under engineId and opens the named method channel on it. The
     * stand-in engine runs no Dart, so the initial route goes unused.
     */
    public MethodChannel initialiseFlutterEngine(Context context, String initialRoute, String engineId,
        String channelName) {
      FlutterEngine engine = new FlutterEngine(context);
      FlutterEngineCache.getInstance().put(engineId, engine);
      return new MethodChannel(engine.getDartExecutor(), channelName);
    }

    /**
     * A builder of the intent that opens the screen on the engine cached under engineId.
     */
    public CachedEngineIntentBuilder createBuilder(String engineId) {
      return new CachedEngineIntentBuilder(engineId);
    }
  }

  /**
   * Builds the launch intent; the engine is kept after the screen closes unless told otherwise.
   */
  public static final class CachedEngineIntentBuilder {
    private final String engineId;
    private boolean destroyEngineWithActivity;

    CachedEngineIntentBuilder(String engineId) {
      this.engineId = engineId;
    }

    public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
      this.destroyEngineWithActivity = destroyEngineWithActivity;
      return this;
    }

    public Intent build(Context context) {
      return new Intent(context, FlutterEmbeddingActivity.class)
          .putExtra(EXTRA_CACHED_ENGINE_ID, engineId)
          .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, destroyEngineWithActivity);
    }
  }
}
