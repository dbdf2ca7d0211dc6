/*
 * Event object reporting the outcome of an attachment download: a success flag, a message and the
 * file, all held in public mutable fields.
 */
package com.obsavan.android.async.bus;

public class AttachmentDownloadedEvent {

    public String file;
    public String message;
    public boolean status;

    public AttachmentDownloadedEvent() {
    }

    public AttachmentDownloadedEvent(String message, boolean status, String file) {
        this.file = file;
        this.message = message;
        this.status = status;
    }
}
