package com.obsavan.android.models.listeners;

import com.obsavan.android.models.Attachment;

/**
 * Progress of copying a picked file into an attachment.
 */
public interface OnAttachingFileListener {

  void onAttachingFileErrorOccurred(Attachment attachment);

  void onAttachingFileProgressUpdate(Attachment attachment);

  void onAttachingFileFinished(Attachment attachment);
}
