// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads requests on a pool of background threads and reports to the listeners on the main
 * looper. Downloads are kept until removed or deleted.
 */
public class Fetch {
  private final OkHttpDownloader downloader;
  private final ExecutorService executor;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<FetchListener> listeners = new ArrayList<>();
  private final Map<Integer, Download> downloads = new HashMap<>();
  private final Map<Integer, Future<?>> running = new HashMap<>();

  private Fetch(FetchConfiguration configuration) {
    downloader = configuration.downloader;
    executor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit));
  }

  /** Gives a Fetch for a configuration. */
  public static final class Impl {
    public static Fetch getInstance(FetchConfiguration configuration) {
      return new Fetch(configuration);
    }
  }

  public synchronized Fetch addListener(FetchListener listener) {
    listeners.add(listener);
    return this;
  }

  /** Answers the download with that id, or null, on the main thread. */
  public synchronized Fetch getDownload(int id, Func<Download> func) {
    Download download = downloads.get(id);
    main.post(() -> func.call(download));
    return this;
  }

  /** Queues the request unless a download with its id is already known. */
  public synchronized Fetch enqueue(Request request, Func<Request> func, Func<Error> error) {
    if (downloads.containsKey(request.getId())) {
      main.post(() -> error.call(Error.REQUEST_WITH_ID_ALREADY_EXIST));
      return this;
    }
    Download download = new Download(request);
    downloads.put(request.getId(), download);
    main.post(() -> func.call(request));
    emit(l -> l.onAdded(download));
    emit(l -> l.onQueued(download, false));
    running.put(request.getId(), executor.submit(() -> run(download)));
    return this;
  }

  /** Forgets a download, stopping it if it has not finished; the file is kept. */
  public synchronized Fetch remove(int id) {
    Download download = forget(id);
    if (download != null) {
      emit(l -> l.onRemoved(download));
    }
    return this;
  }

  /** Forgets a download and deletes its file. */
  public synchronized Fetch delete(int id) {
    Download download = forget(id);
    if (download != null) {
      new File(download.getFile()).delete();
      emit(l -> l.onDeleted(download));
    }
    return this;
  }

  private Download forget(int id) {
    Future<?> future = running.remove(id);
    if (future != null) {
      future.cancel(true);
    }
    return downloads.remove(id);
  }

  private void run(Download download) {
    download.status = Status.DOWNLOADING;
    emit(l -> l.onStarted(download, Collections.emptyList(), 1));
    long start = System.currentTimeMillis();
    try {
      int failedCode = downloader.download(download.getUrl(), new File(download.getFile()), (done, total) -> {
        long perSecond = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
        long eta = total > 0 && perSecond > 0 ? (total - done) * 1000 / perSecond : -1;
        emit(l -> l.onProgress(download, eta, perSecond));
      });
      if (!known(download)) {
        return;
      }
      if (failedCode != 0) {
        fail(download, Error.REQUEST_NOT_SUCCESSFUL, new Exception("HTTP " + failedCode));
        return;
      }
      download.status = Status.COMPLETED;
      emit(l -> l.onCompleted(download));
    } catch (Exception e) {
      if (known(download)) {
        fail(download, Error.CONNECTION_FAILED, e);
      }
    }
  }

  /** False once the download was removed or deleted (and maybe enqueued again). */
  private synchronized boolean known(Download download) {
    if (downloads.get(download.getId()) != download) {
      return false;
    }
    running.remove(download.getId());
    return true;
  }

  private void fail(Download download, Error error, Throwable throwable) {
    download.status = Status.FAILED;
    emit(l -> l.onError(download, error, throwable));
  }

  private interface Event {
    void send(FetchListener listener);
  }

  /** Calls every listener on the main looper. */
  private void emit(Event event) {
    main.post(() -> {
      List<FetchListener> copy;
      synchronized (this) {
        copy = new ArrayList<>(listeners);
      }
      for (FetchListener listener : copy) {
        event.send(listener);
      }
    });
  }
}
