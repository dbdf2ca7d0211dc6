// Small replacement written for this project for the Fetch2 download library, which no registry
// serves.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;
import java.util.List;

/** Download events, called on the main thread. */
public interface FetchListener {
  void onAdded(Download download);

  void onQueued(Download download, boolean waitingOnNetwork);

  void onWaitingNetwork(Download download);

  void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

  void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);

  /** etaInMilliSeconds is -1 when the size is unknown. */
  void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

  void onCompleted(Download download);

  void onError(Download download, Error error, Throwable throwable);

  void onPaused(Download download);

  void onResumed(Download download);

  void onCancelled(Download download);

  void onRemoved(Download download);

  void onDeleted(Download download);
}
