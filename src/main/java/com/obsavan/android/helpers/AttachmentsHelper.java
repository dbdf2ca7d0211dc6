/*
 * Turns an attachment's byte count into a short readable size string. It tries the original size
 * first, then the stored size, then the length of the file at the URI's path.
 */
package com.obsavan.android.helpers;

import android.text.format.Formatter;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.utils.Utilities;

import java.io.File;

public class AttachmentsHelper {

    public static String getSize(Attachment attachment) {
        long size = attachment.getOriginalSize();
        if (size == 0)
            size = attachment.getSize();
        try {
            // The file is only consulted when both recorded sizes are zero. A failed read is
            // logged and leaves size at zero.
            if (size == 0) {
                if(attachment.getUri() != null){
                    File file = new File(attachment.getUri().getPath());
                    size = file.length();
                }
            }
        }catch(Exception e){
            Utilities.handleException(e);
        }
        // Formats with the application instance as context, so a size of 0 still yields a
        // formatted string rather than failing.
        String hrSize = Formatter.formatShortFileSize(ObsaVan.getInstance(), size);
        return hrSize;
    }
}
