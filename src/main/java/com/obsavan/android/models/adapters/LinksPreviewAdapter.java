/*
 * Shows a list of link previews, each row starting in a loading state and filling in a title,
 * description and first image once its fetched source content is successful. Tapping a row sends
 * links under the app's own prefix to MainActivity and opens any other link with an ACTION_VIEW
 * intent. The activity is held weakly, so each use checks that it still exists and skips font
 * sizing, image loading, navigation or error messages when it is gone.
 */
package com.obsavan.android.models.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.link.preview.library.SourceContent;
import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.models.views.SquareImageView;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LinksPreviewAdapter extends RecyclerView.Adapter<LinksPreviewAdapter.LinkPreviewHolder> {
    private List<LinkPreview> linksList;
    /**
     * Weak so the adapter does not keep a finished activity in memory; get() may return null at
     * any time.
     */
    private WeakReference<Activity> mActivityReference;
    private boolean flipLinksPreview;

    public LinksPreviewAdapter(final Activity activity, final Collection<LinkPreview> links) {
        this.mActivityReference = new WeakReference<>(activity);
        // A null collection gives an empty list, and the links are copied, so later changes to the
        // caller's collection do not reach the adapter.
        Collection<LinkPreview> nullSafeLinks = (links == null ? Collections.<LinkPreview>emptyList() : links);
        this.linksList = new ArrayList<>(nullSafeLinks);
        // Read once, so every row built by this adapter uses the same layout until a new adapter
        // is made.
        flipLinksPreview = Utilities.isFlipLinksPreview();
    }

    /**
     * Inner class to hold references to UI views for VH
     */
    public class LinkPreviewHolder extends RecyclerView.ViewHolder {
        SquareImageView image;
        RelativeLayout layout_progressBar;
        TextView text;
        LinearLayout layout_link;
        RelativeLayout layout_details;
        TextView tv_url;
        TextView tv_subtext;

        public LinkPreviewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.item_picture);
            layout_progressBar = v.findViewById(R.id.progressBarLayout);
            text = v.findViewById(R.id.item_text);
            layout_link = v.findViewById(R.id.layout_link);
            layout_details= v.findViewById(R.id.layout_details);
            tv_url= v.findViewById(R.id.tv_url);
            tv_subtext= v.findViewById(R.id.item_subtext);
        }
    }

    @Override
    public LinkPreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource = flipLinksPreview ? R.layout.links_preview_item_right : R.layout.links_preview_item;
        return buildHolder(LayoutInflater.from(parent.getContext()).inflate(resource,parent,false), null);
    }



    private LinkPreviewHolder buildHolder(View view, ViewGroup parent) {
        // Text sizes from the shared preferences are applied only while the activity is alive;
        // otherwise the row keeps the layout's sizes.
        if (mActivityReference.get() != null) {
            SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();
            Fonts.overrideTextSize(mActivityReference.get(), sharedPreferences, view);
        }
        return new LinkPreviewHolder(view);
    }


    /**
     * Internal links are dropped unless the activity is a MainActivity.
     */
    private void handleInternalLink(final String url){
        if(mActivityReference.get()!=null && (mActivityReference.get() instanceof MainActivity)){
            MainActivity mainActivity = (MainActivity)mActivityReference.get();
            mainActivity.handleInternalLink(url);
        }
    }



    @Override
    public void onBindViewHolder(final LinkPreviewHolder holder, int position) {
        if (holder != null) {
            LinkPreview linkPreview = getItem(position);

            holder.layout_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String link = linkPreview.getUrl();
                        // Links with this prefix stay inside the app; anything else goes to the
                        // intent path, where a null link fails in Uri.parse and ends in the error
                        // message below.
                        if(link!=null && link.startsWith("http://www.app.example/"))
                        {
                            handleInternalLink(link);
                        }
                        else
                        {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));

                            if (mActivityReference.get() != null) {
                                mActivityReference.get().startActivity(intent);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, such as no app being able to open the link, is reported and
                        // shown as a generic error.
                        Utilities.handleException(ex);

                        if (mActivityReference.get() != null) {
                            Utilities.showMessage(mActivityReference.get(), R.string.error);
                        }
                    }
                }
            });

            // Every bind first resets to the loading look, so a recycled row never shows the
            // previous link's details.
            holder.layout_progressBar.setVisibility(View.VISIBLE);
            holder.tv_url.setText(linkPreview.getUrl());
            holder.layout_details.setVisibility(View.GONE);
            holder.tv_subtext.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);

            // A preview that is still loading keeps only the URL and the progress bar.
            if (!linkPreview.isLoading()) {
                SourceContent sourceContent = linkPreview.getSourceContent();
                // Details are shown only for successful content with a non-empty final URL;
                // otherwise the progress bar stays.
                if (sourceContent != null && !sourceContent.isNull() && !sourceContent.getFinalUrl().equals("")&& sourceContent.isSuccess()) {

                    holder.layout_progressBar.setVisibility(View.GONE);
                    holder.layout_details.setVisibility(View.VISIBLE);

                    if (sourceContent.getImages().size() > 0) {
                        // Only the first image is used, and it is stored on the preview as its
                        // image URL.
                        linkPreview.setImageUrl(sourceContent.getImages().get(0));

                        if (mActivityReference.get() != null) {
                            GlideApp.with(mActivityReference.get())
                                    .load(linkPreview.getImageUrl())
                                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                                    .centerCrop()
                                    .error(R.drawable.placeholder)
                                    .into(holder.image);
                        }
                    } else {
                        if (mActivityReference.get() != null) {
                            // Clearing drops any image or pending load left from the row's
                            // previous binding.
                            GlideApp.with(mActivityReference.get()).clear(holder.image);
                        }
                    }

                    holder.image.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.VISIBLE);
                    holder.tv_subtext.setVisibility(View.VISIBLE);


                    if (sourceContent.getTitle() != null) {
                        // Titles are cut to at most 100 characters; StringUtils.substring returns
                        // shorter titles whole.
                        String substring = StringUtils.substring(sourceContent.getTitle(), 0, 100);
                        linkPreview.setTitle(substring);
                    }

                    if (sourceContent.getDescription() != null) {
                        String substring = StringUtils.substring(sourceContent.getDescription(), 0, 250);
                        // The description is cut to 250 characters and "..." is added even when
                        // nothing was cut, so a 300-character description becomes 253 characters
                        // and a 10-character one becomes 13.
                        linkPreview.setContent(substring + "...");
                    }

                    // The title and content stored on the preview are shown even when the source
                    // had none, so values the preview already held remain.
                    holder.text.setText(linkPreview.getTitle());
                    holder.tv_subtext.setText(linkPreview.getContent());
                }
                else
                {
                    holder.layout_progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * index must lie between 0 and getItemCount() - 1, or the list throws.
     */
    public LinkPreview getItem(int index) {
        return linksList.get(index);
    }

    @Override
    public int getItemCount() {
        return linksList.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
