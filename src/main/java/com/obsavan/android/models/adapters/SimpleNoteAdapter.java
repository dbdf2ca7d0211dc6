/*
 * Lists notes for the widget configuration screen, each row showing a title, a content preview and
 * a category color marker. Rows start with "..." placeholders. Checklist notes then get their text
 * from a TextWorkerTask on the thread pool, while other notes are parsed on the spot through
 * TextHelper. Tapping a row passes its position to the activity through setWidgetData.
 */
package com.obsavan.android.models.adapters;

import android.os.AsyncTask;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.async.TextWorkerTask;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.holders.SimpleNoteViewHolder;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.TextHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.widget.NoteWidgetConfigurationActivity;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SimpleNoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final NoteWidgetConfigurationActivity mActivity;
    private List<Note> notes;

    public SimpleNoteAdapter(NoteWidgetConfigurationActivity mActivity, List<Note> notes) {
        this.mActivity = mActivity;
        this.notes = notes;
    }

    public List<Note> getItems() {
        return notes;
    }

    private void initText(Note note, SimpleNoteViewHolder holder) {
        try {
            // The placeholders stay until the parsed or background-loaded text replaces them.
            holder.title.setText("...");
            holder.content.setText("...");

            if (note.isChecklist()) {
                TextWorkerTask task = new TextWorkerTask(null, holder.title, holder.content, false);
                // THREAD_POOL_EXECUTOR lets several rows load in parallel instead of queuing on
                // AsyncTask's default serial executor; if the pool rejects the task, the exception
                // is caught below and the placeholders remain.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, note);
            } else {
                // The returned array holds the title at index 0 and the content at index 1.
                Spanned[] titleAndContent = TextHelper.parseTitleAndContent(null, note, false);
                holder.title.setText(titleAndContent[0]);
                holder.content.setText(titleAndContent[1]);
                holder.title.setText(titleAndContent[0]);

                // Empty content is made INVISIBLE rather than GONE, so the row keeps its space and
                // its height.
                if (titleAndContent[1].length() > 0) {
                    holder.content.setVisibility(View.VISIBLE);
                } else {
                    holder.content.setVisibility(View.INVISIBLE);
                }
            }
        } catch (RejectedExecutionException e) {
            Utilities.handleException(e);
        }
    }

    private SimpleNoteViewHolder buildHolder(View v, ViewGroup parent) {
        // Applies the user's text size preference to each new row before it is wrapped in a
        // holder.
        Fonts.overrideTextSize(mActivity, ObsaVan.getSharedPreferences(), v);
        return new SimpleNoteViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_note_layout,
                parent, false);
        return buildHolder(v, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderRaw, final int position) {
        handleNoteBind((SimpleNoteViewHolder) holderRaw, position);
    }

    private void handleNoteBind(final SimpleNoteViewHolder holder, final int position) {
        Note note = getItem(position);
        initText(note, holder);

        // The category color is a decimal ARGB integer string; notes without a category or color
        // get the ripple color as their marker.
        if (note.getCategory() != null && note.getCategory().getColor() != null && !note.getCategory().getColor().isEmpty()) {
            if (holder != null) {
                holder.categoryMarker.setBackgroundColor(Integer.parseInt(note.getCategory().getColor()));
            }
        } else {
            holder.categoryMarker.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.ripplecolor));
        }

        // The listener is replaced on every bind and captures that bind's position, so a recycled
        // row reports the position it was last bound to.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setWidgetData(position);
            }
        });
    }

    public Note getItem(int index) {
        // An index at or past the end returns null instead of throwing.
        if (notes.size() > index) {
            return notes.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }
}
