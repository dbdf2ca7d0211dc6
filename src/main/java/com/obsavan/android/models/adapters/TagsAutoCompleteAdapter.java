/*
 * Suggests existing tags in an auto-complete field as the user types. The constructor keeps two
 * copies of the tag list: allTags is the full pool, and the ArrayAdapter list is what is shown. On
 * each keystroke, performFiltering matches against the pool, and publishResults swaps the shown
 * list. getView then renders each shown Tag as a text row.
 */
package com.obsavan.android.models.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obsavan.android.models.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the editor's tag field: the existing tags whose text contains what was typed,
 * ignoring case. Items are the Tag objects; the field gets the tag's text when one is picked.
 */
public class TagsAutoCompleteAdapter extends ArrayAdapter<Tag> {
  private final List<Tag> allTags;
  private final int resource;

  public TagsAutoCompleteAdapter(Context context, int resource, List<Tag> tags) {
    // The copies are separate, so clear() and addAll() in publishResults touch only the shown
    // list, and allTags keeps every tag across filterings.
    super(context, resource, new ArrayList<>(tags));
    this.resource = resource;
    this.allTags = new ArrayList<>(tags);
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    // This cast needs resource to inflate a bare TextView.
    TextView view = (TextView) (convertView != null ? convertView
        : LayoutInflater.from(getContext()).inflate(resource, parent, false));
    view.setText(getItem(position).getText());
    return view;
  }

  @NonNull
  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        List<Tag> matches = new ArrayList<>();
        // A null or blank entry becomes "", which every non-null text contains, so all tags show;
        // " Wo" becomes "wo" and matches both "Work" and "Homework".
        String typed = constraint != null ? constraint.toString().trim().toLowerCase() : "";
        for (Tag tag : allTags) {
          // Tags with null text never appear.
          if (tag.getText() != null && tag.getText().toLowerCase().contains(typed)) {
            matches.add(tag);
          }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
      }

      @Override
      @SuppressWarnings("unchecked")
      protected void publishResults(CharSequence constraint, FilterResults results) {
        clear();
        addAll((List<Tag>) results.values);
        notifyDataSetChanged();
      }

      @Override
      public CharSequence convertResultToString(Object resultValue) {
        // This is the text written into the field when a suggestion is picked.
        return ((Tag) resultValue).getText();
      }
    };
  }
}
