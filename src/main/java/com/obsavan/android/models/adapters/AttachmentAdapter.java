/*
 * Shows attachments in a RecyclerView grid. The constructor keeps the full list and derives a
 * display list through Utilities.getAttachmentsWithoutEditor, and every position, count and bind
 * uses that derived list. Items still loading or without a URI show a progress or failure state
 * and may ask the listener to update them. Ready items get a Glide thumbnail, a text label, and
 * click, download and long-click callbacks to the OnItemActionListener.
 */
package com.obsavan.android.models.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.listeners.OnItemActionListener;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.views.SquareImageView;
import com.obsavan.android.utils.BitmapHelper;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;

import java.util.Collections;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> {

    private Activity mActivity;
    private List<Attachment> attachmentsListAll;
    private List<Attachment> attachmentsList;
    private OnItemActionListener<Attachment> onItemActionListener;

    public AttachmentAdapter(Activity mActivity, List<Attachment> attachmentsList, OnItemActionListener<Attachment> onItemActionListener) {
        this.mActivity = mActivity;
        // A null list becomes an immutable empty list, so the filter never receives null.
        this.attachmentsListAll = attachmentsList == null ? Collections.emptyList() : attachmentsList;
        buildAttachmentList();
        this.onItemActionListener = onItemActionListener;
    }

    public void setOnItemClickListener(OnItemActionListener<Attachment> onItemActionListener) {
        this.onItemActionListener = onItemActionListener;
    }

    /**
     * Recomputes the display list from the full list. It does not notify the adapter, so callers
     * must do that after calling it.
     */
    public void buildAttachmentList() {
        this.attachmentsList = Utilities.getAttachmentsWithoutEditor(attachmentsListAll);

    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, as RecyclerView attaches item views itself.
        return buildHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item, parent, false), null);
    }

    private AttachmentHolder buildHolder(View v, ViewGroup parent) {

        // Applies the text size preference once per inflated view, not on each bind.
        Fonts.overrideTextSize(mActivity, ObsaVan.getSharedPreferences(), v);

        return new AttachmentHolder(v);
    }

    @Override
    public void onBindViewHolder(AttachmentHolder holder, int position) {
        if (holder != null) {
            Attachment attachment = getItem(position);
            bindViewHolder(holder, attachment, position);
        }
    }

    private void bindViewHolder(AttachmentHolder holder, Attachment mAttachment, final int position) {

        // A null URI is treated like loading even when the attachment is not flagged as loading.
        if (mAttachment.isLoading() || mAttachment.getUri() == null) {
            // rendering loading layout
            if (!mAttachment.isLoading()) {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemUpdate(mAttachment, position);
                }
            }

            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.layout_download_attachment.setVisibility(View.GONE);
            // A failure hides the progress bar and shows the import failure text. With no failure
            // and a progress of zero or less, an indeterminate bar is shown instead.
            if (mAttachment.isFailed()) {
                holder.layout_progressBar.setVisibility(View.VISIBLE);
                holder.tv_status.setVisibility(View.VISIBLE);
                holder.tv_status.setText(R.string.import_fail);
                holder.progressBar.setVisibility(View.GONE);
            } else if (mAttachment.getProgress() <= 0) {
                holder.tv_status.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.progressBar.setIndeterminate(true);
                holder.layout_progressBar.setVisibility(View.VISIBLE);
            }
            try {
                // Clears any Glide request on the reused image view so it stops loading a
                // thumbnail for the item it showed before. Errors go to the shared handler rather
                // than breaking the bind.
                GlideApp.with(ObsaVan.getAppContext()).clear(holder.image);
            } catch (Exception e) {
                Utilities.handleException(e);
            }

        } else {

            holder.layout_attachment.setOnClickListener(views -> {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemClick(mAttachment, views);
                }
            });
            holder.layout_download_attachment.setVisibility(View.VISIBLE);
            holder.layout_download_attachment.setOnClickListener(views -> {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemClick(mAttachment, holder.layout_download_attachment);
                }
            });
            holder.layout_attachment.setOnLongClickListener(view -> {
                if (onItemActionListener != null) {
                    onItemActionListener.onItemLongClick(mAttachment, position);
                }
                // Returns false so the long press is not consumed and the view's own handling can
                // still follow.
                return false;
            });


            holder.image.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
            holder.layout_progressBar.setVisibility(View.GONE);
            // Attachments of type audio/amr show their duration, formatted by DateHelper when the
            // length is positive. A length of zero gives the generic audio label instead.
            if (mAttachment.getMime_type() != null && mAttachment.getMime_type().equals("audio/amr")) {
                String text = mAttachment.getLength() > 0 ?
                        DateHelper.formatShortTime(mActivity, mAttachment.getLength())
                        : null;
                text = text == null ? mActivity.getString(R.string.attachment_audio) : text;

                holder.text.setText(text);
                holder.text.setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.GONE);
            }
            // This runs after the audio branch, so any non-audio attachment with a MIME type ends up
            // showing its name.
            if (mAttachment.getMime_type() != null && !mAttachment.getMime_type().equals("audio/amr")) {
                holder.text.setText(mAttachment.getName());
                holder.text.setVisibility(View.VISIBLE);
            }

            // Glide loading

            Uri absoluteUri = BitmapHelper.getThumbnailUri(mActivity, mAttachment);
            // Loads the thumbnail URI from BitmapHelper into a 200 by 200 center-cropped request,
            // with the placeholder drawable shown while loading and on error.
            GlideApp.with(ObsaVan.getAppContext())
                    .load(absoluteUri)
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .override(200, 200)
                    .centerCrop()
                    .error(R.drawable.placeholder)
                    .into(holder.image)
            ;
        }
    }

    /**
     * Positions index the filtered display list, not the full list.
     */
    public Attachment getItem(int position) {
        return attachmentsList.get(position);
    }

    @Override
    public int getItemCount() {
        return attachmentsList.size();
    }

    public List<Attachment> getAttachmentsList() {
        return attachmentsList;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Looks up the item's views once per inflated layout so binds can reuse them.
     */
    public class AttachmentHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ProgressBar progressBar;
        public TextView tv_status;
        SquareImageView image;
        RelativeLayout layout_attachment;
        LinearLayout layout_progressBar;
        LinearLayout layout_download_attachment;


        public AttachmentHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gridview_item_picture);
            layout_progressBar = itemView.findViewById(R.id.progressBarLayout);
            text =  itemView.findViewById(R.id.gridview_item_text);
            layout_attachment = itemView.findViewById(R.id.layout_attachment);
            tv_status = itemView.findViewById(R.id.tv_status);
            progressBar = itemView.findViewById(R.id.progressBar);
            layout_download_attachment = itemView.findViewById(R.id.layout_download_attachment);


        }

    }
}
