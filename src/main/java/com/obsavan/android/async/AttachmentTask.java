/*
 * Turns a picked content Uri into an Attachment off the main thread and reports progress and the
 * result to a listener. The fragment and the listener are held only through weak references, so
 * the task does not keep them alive. start() subscribes the progress subject on the main thread
 * and then runs doInBackground on the app's background scheduler. While a video is being
 * compressed, percentages are pushed into that subject. finish() sends the result to the listener
 * while the fragment is alive. Otherwise it stores the attachment on the saved note or deletes its
 * file. setMimeType and setAttachmentPath take effect only if called before start(), because
 * doInBackground reads them on the background thread.
 */
package com.obsavan.android.async;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.listeners.OnAttachingFileListener;
import com.obsavan.android.utils.Constants;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.videocompressor.VideoController;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class AttachmentTask {

    private final WeakReference<Fragment> mFragmentWeakReference;
    private Uri uri;
    /**
     * Copied into every Attachment this task emits, including progress placeholders, so the
     * listener can match updates to one item.
     */
    private Long id;
    private String mimeType;
    private WeakReference<OnAttachingFileListener> mOnAttachingFileListenerWeakReference;
    /**
     * Optional local file path for a video, tried before the file is resolved from the Uri.
     */
    private String attachmentPath;
    /**
     * When the fragment is gone, this note receives the finished attachment; if it is empty, the
     * file is deleted instead.
     */
    private String noteId;
    /**
     * Carries integer percentages from the video compressor's callback thread to onProgressUpdate
     * on the main thread.
     */
    private PublishSubject<Integer> progressSubject;

    public AttachmentTask(Fragment fragment, Uri uri, Long id, String mimeType, OnAttachingFileListener onAttachingFileListener, String noteId) {
        this(fragment, uri, id, onAttachingFileListener, noteId);
    }

    public AttachmentTask(Fragment fragment, Uri uri, Long id, OnAttachingFileListener onAttachingFileListener, String noteId) {
        this.mFragmentWeakReference = new WeakReference<Fragment>(fragment);
        this.uri = uri;
        this.id = id;
        this.mOnAttachingFileListenerWeakReference = new WeakReference<OnAttachingFileListener>(onAttachingFileListener);
        this.noteId = noteId;
        this.progressSubject = PublishSubject.create();
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void start() {
        // The progress pipeline must be subscribed before the background work starts, because a
        // PublishSubject drops values emitted before anyone subscribes.
        progressSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(index -> {
                    onProgressUpdate(index);
                });

        // A null return from doInBackground makes this Maybe complete with no value, so
        // doOnComplete runs finish(null) and the listener gets the error callback.
        Maybe.fromCallable(() -> {
            return doInBackground();
        })
     .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
     .observeOn(AndroidSchedulers.mainThread())
     .doOnComplete(() -> {
         finish(null);
         progressSubject.onComplete();
     })
     .doOnError((e) -> {
         // On error the exception is logged and handled like an empty result.
         Utilities.handleException(e);
         finish(null);
         progressSubject.onComplete();
     })
     .doOnSuccess((attachment) -> {
         finish(attachment);
         progressSubject.onComplete();
     })
     .subscribe();
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Builds a fresh placeholder Attachment with the task id, the loading flag and the percentage,
     * and sends it only while the fragment is still alive.
     */
    protected void onProgressUpdate(Integer progress) {
        try {
            if (isAlive()) {
                Attachment attachment = new Attachment();
                attachment.setId(id);
                attachment.setLoading(true);
                attachment.setProgress(progress);

                if (mOnAttachingFileListenerWeakReference != null && mOnAttachingFileListenerWeakReference.get() != null) {
                    mOnAttachingFileListenerWeakReference.get().onAttachingFileProgressUpdate(attachment);
                }
            }
        } catch(Exception e){
            Utilities.handleException(e);
        }
    }

    /**
     * Returns null only when no output file can be created for a video. Every other failure yields
     * a placeholder Attachment carrying the task id and marked as loading. mReason keeps a caught
     * video conversion failure so the finally block can report it.
     */
    protected Attachment doInBackground() {
        Exception mReason = null;
        Attachment newAttachment = null;
        try {
            // With no mime type supplied, the type is resolved from the Uri itself.
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = StorageHelper.getMimeTypeInternal(ObsaVan.getAppContext(), uri);
            }

            // If retrieved mimetype is jpeg
            if (mimeType != null && mimeType.equalsIgnoreCase("image/jpeg")) {
                newAttachment = Utilities.getAttachment(uri, mimeType, id);

            } else if (mimeType != null && mimeType.equalsIgnoreCase("video/mp4")) {
                File newFile = null;
                // The compressed output gets a newly created .mp4 file, which is filled only if
                // compression actually runs.
                newFile = StorageHelper.createNewAttachmentFile(ObsaVan.getAppContext(), ".mp4");
                //should not happen
                if (newFile == null) {
                    return null;
                }

                try {
                    File originalFile = null;
                    // The explicit path is used only when it names a file that exists; otherwise
                    // the file is resolved from the Uri.
                    if (!TextUtils.isEmpty(attachmentPath)) {
                        originalFile = new File(attachmentPath);
                    }
                    if (originalFile == null || !originalFile.exists()) {
                        originalFile = StorageHelper.getFileFromUri(ObsaVan.getAppContext(), uri);
                    }
                    if (originalFile != null && originalFile.length() > 0) {
                        // A video smaller than MAX_VIDEO_SIZE_BEFORE_COMPRESSION is used as is.
                        // This applies only when the copy has a file path and a non-zero size;
                        // otherwise the code falls through to compression.
                        if (originalFile.length() < Constants.MAX_VIDEO_SIZE_BEFORE_COMPRESSION) {
                            Attachment nonCompressedAttachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), uri);
                            if (nonCompressedAttachment != null) {
                                if (!TextUtils.isEmpty(nonCompressedAttachment.getFilePath()) && nonCompressedAttachment.getSize() > 0) {
                                    nonCompressedAttachment.setId(id);
                                    return nonCompressedAttachment;
                                }
                            }
                        }
                    }

                    // If originalFile is still null here, getAbsolutePath throws and the catch
                    // below takes the fallback path. Progress is scaled from a fraction to a
                    // percent, for example 0.425 becomes Math.round(42.5) = 43.
                    boolean converted = VideoController.getInstance().convertVideo(originalFile.getAbsolutePath(), newFile.getAbsolutePath(), 1, new VideoController.CompressProgressListener() {
                        @Override
                        public void onProgress(float percent) {
                            progressSubject.onNext(Math.round(percent * 100));
                        }
                    });

                    if (converted) {
                        newAttachment = new Attachment(Uri.fromFile(newFile), "video/mp4");
                        newAttachment.setName(newFile.getName());
                        newAttachment.setId(id);
                    } else {
                        // Throwing sends a failed conversion to the same fallback as any other
                        // conversion error.
                        throw new Exception("Converted is false for retrieved file from uri " + uri + " path " + ((originalFile != null) ? originalFile.getAbsolutePath() : "null"));
                    }
                } catch (Exception e) {
                    // The fallback starts over with a new output file and makes a copy from the
                    // Uri. If that also gives nothing, it returns a placeholder marked as both
                    // loading and failed.
                    FirebaseCrashlytics.getInstance().log("Got one exception while converting video from original uri " + uri + " message " + e.getMessage());
                    mReason = e;
                    //fallback, try with the original file
                    newFile = null;
                    newFile = StorageHelper.createNewAttachmentFile(ObsaVan.getAppContext(), ".mp4");
                    newAttachment = getAttachmentFromOriginalUri(newFile);
                    if (newAttachment == null) {
                        newAttachment = new Attachment();
                        newAttachment.setId(id);
                        // this should have worked as it is a video, so assume it is still loading and set as failed
                        newAttachment.setLoading(true);
                        newAttachment.setFailed(true);
                    }
                }

            } else {
                // Types other than JPEG and MP4 are created straight from the Uri, with no size
                // limit or conversion.
                newAttachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), uri);
                //create an empty attachment when none could be created from the uri
                if (newAttachment == null) {
                    newAttachment = new Attachment();
                    newAttachment.setLoading(true);
                }
                newAttachment.setId(id);
            }

        } catch (Exception e) {
            // A missing source file is not reported. The caller still gets a loading placeholder,
            // so finish receives a non-null attachment.
            if (!(e instanceof FileNotFoundException)) {
                Utilities.handleException(e);
            }
            newAttachment = new Attachment();
            newAttachment.setId(id);
            newAttachment.setLoading(true);
        } finally {
            try {
                // A saved conversion failure is reported here once, after the fallback has run,
                // and is skipped if it was a FileNotFoundException.
                if (mReason != null && !(mReason instanceof FileNotFoundException)) {
                    Utilities.handleException(mReason);
                }
            } catch (Exception e) {
                if (!(e instanceof FileNotFoundException)) {
                    Utilities.handleException(e);
                }
            }
        }
        return newAttachment;
    }

    /**
     * Second try for a video, working from a copy made from the Uri rather than from the resolved
     * original file. A copy whose size is above zero and below the limit is returned unchanged. A
     * copy whose size is zero or at or above the limit is compressed into newFile. The method
     * returns null when no copy is made, the copy has no path, or any exception occurs; each
     * exception is logged.
     */
    private Attachment getAttachmentFromOriginalUri(File newFile) {
        Attachment nonCompressedAttachment = null;
        try {
            nonCompressedAttachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), uri);
            if (nonCompressedAttachment != null) {
                if (!TextUtils.isEmpty(nonCompressedAttachment.getFilePath())) {
                    if (nonCompressedAttachment.getSize() > 0 && nonCompressedAttachment.getSize() < Constants.MAX_VIDEO_SIZE_BEFORE_COMPRESSION) {
                        nonCompressedAttachment.setId(id);
                        return nonCompressedAttachment;
                    } else {
                        boolean converted =
                                VideoController.getInstance().convertVideo(
                                        nonCompressedAttachment.getFilePath(),
                                        newFile.getAbsolutePath(),
                                        1,
                                        new VideoController.CompressProgressListener() {
                                            @Override
                                            public void onProgress(float percent) {
                                                progressSubject.onNext(Math.round(percent * 100));
                                            }
                                        });


                        if (converted) {
                            Attachment attachment = new Attachment(Uri.fromFile(newFile), "video/mp4");
                            attachment.setName(newFile.getName());
                            attachment.setId(id);
                            return attachment;
                        } else {
                            // Throwing lands in the catch below, which logs it and returns null.
                            throw new Exception("Converted is false for original uri " + uri + " file created from uri " + nonCompressedAttachment.getFilePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Got one exception while converting video from copy of file " + "original uri copy path " + ((nonCompressedAttachment != null) ? nonCompressedAttachment.getFilePath() : "null"));
            Utilities.handleException(e);
        }
        return null;
    }

    /**
     * A null attachment becomes onAttachingFileErrorOccurred(null) for a live listener. If the
     * fragment is gone, an attachment without a Uri is neither stored nor deleted.
     */
    private void finish(Attachment attachment) {
        if (isAlive()) {
            if (attachment != null) {
                if (mOnAttachingFileListenerWeakReference != null && mOnAttachingFileListenerWeakReference.get() != null) {
                    mOnAttachingFileListenerWeakReference.get().onAttachingFileFinished(attachment);
                }
            } else {
                if (mOnAttachingFileListenerWeakReference != null && mOnAttachingFileListenerWeakReference.get() != null) {
                    mOnAttachingFileListenerWeakReference.get().onAttachingFileErrorOccurred(null);
                }
            }
        } else {
            try {
                // When the fragment is gone and a note id is known, the attachment is added to
                // that note in the database, so the result is not lost.
                if (!TextUtils.isEmpty(noteId) && attachment != null && attachment.getUri() != null) {
                    Note note = DbHelper.getInstance().getNote(noteId);
                    if (note != null) {
                        note.addAttachment(attachment);
                        DbHelper.getInstance().updateNoteAttachments(note,true);
                    }
                } else if (attachment != null && attachment.getUri() != null) {
                    // Without a note id the produced file has no owner, so it is deleted.
                    StorageHelper.delete(ObsaVan.getAppContext(), attachment.getUri().getPath());
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Checks if fragment is alive
     *
     * @return True if the fragment is added and its activity is not finishing, false otherwise
     */
    private boolean isAlive() {
        return mFragmentWeakReference != null && mFragmentWeakReference.get() != null && mFragmentWeakReference.get().isAdded() && mFragmentWeakReference.get().getActivity() != null && !mFragmentWeakReference.get().getActivity().isFinishing();
    }
}
