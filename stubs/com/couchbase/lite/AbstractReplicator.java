// Plain stand-in, written for this project, for the Couchbase Lite (Android) replication to the sync
// server, which can not be had here: nothing is sent anywhere.
package com.couchbase.lite;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a replication and reports its status to the listeners. Here start() reports BUSY, then
 * IDLE with nothing left to do and no error, on the main thread (listeners update the UI);
 * stop() reports STOPPED at once on the calling thread, since callers wait for it.
 */
public abstract class AbstractReplicator {
  /** What the replicator is doing. */
  public enum ActivityLevel { STOPPED, OFFLINE, CONNECTING, IDLE, BUSY }

  /** Documents done out of those known so far. */
  public static final class Progress {
    private final long completed;
    private final long total;

    Progress(long completed, long total) {
      this.completed = completed;
      this.total = total;
    }

    public long getCompleted() {
      return completed;
    }

    public long getTotal() {
      return total;
    }
  }

  /** Activity, progress and last error of a replicator. */
  public static final class Status {
    private final ActivityLevel activityLevel;
    private final Progress progress;
    private final CouchbaseLiteException error;

    Status(ActivityLevel activityLevel, Progress progress, CouchbaseLiteException error) {
      this.activityLevel = activityLevel;
      this.progress = progress;
      this.error = error;
    }

    public ActivityLevel getActivityLevel() {
      return activityLevel;
    }

    public Progress getProgress() {
      return progress;
    }

    public CouchbaseLiteException getError() {
      return error;
    }
  }

  final ReplicatorConfiguration config;
  private final List<ReplicatorChangeListener> listeners = new CopyOnWriteArrayList<>();
  private final Handler main = new Handler(Looper.getMainLooper());

  AbstractReplicator(ReplicatorConfiguration config) {
    this.config = config;
  }

  public void addChangeListener(ReplicatorChangeListener listener) {
    listeners.add(listener);
  }

  public void start() {
    main.post(() -> report(ActivityLevel.BUSY));
    main.post(() -> report(ActivityLevel.IDLE));
  }

  /** Drops the reports start() has not delivered yet. */
  public void stop() {
    main.removeCallbacksAndMessages(null);
    report(ActivityLevel.STOPPED);
  }

  private void report(ActivityLevel level) {
    ReplicatorChange change =
        new ReplicatorChange((Replicator) this, new Status(level, new Progress(0, 0), null));
    for (ReplicatorChangeListener listener : listeners) {
      listener.changed(change);
    }
  }
}
