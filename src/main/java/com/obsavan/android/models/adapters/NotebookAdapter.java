/*
 * Shows a tree of notebook categories as swipeable, indented rows and passes each row action to
 * the owning CategoryListFragment. add, addAll and remove change the caller's list directly. Each
 * add first removes an equal category already in the list, and each change sends the matching
 * insert or remove notice so RecyclerView updates only those rows. Binding sets the indentation
 * from the category level, the expand chevron, the title, counts, lock and swipe icons, and then a
 * background chosen from the selection set or the note color preference. Selection is tracked by
 * adapter position in a SparseBooleanArray that callers maintain.
 */
package com.obsavan.android.models.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.CategoryListFragment;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.databinding.NotebookLayoutExpandableBinding;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.holders.NotebookExpandableViewHolder;
import com.obsavan.android.ui.ViewBinderHelper;
import com.obsavan.android.utils.Utilities;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class NotebookAdapter extends RecyclerView.Adapter<NotebookExpandableViewHolder> {

    private final MainActivity mActivity;
    private final List<Category> notebooks;
    private final ViewBinderHelper binderHelper;
    private final CategoryListFragment fragment;
    private final int currentTextColor;
    private final int selectedBg;
    /**
     * Keys are adapter positions; add and remove do not shift them, so callers must clear or
     * adjust the selection when rows move.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public NotebookAdapter(MainActivity activity, List<Category> notebooks, CategoryListFragment fragment) {
        this.mActivity = activity;
        this.notebooks = notebooks;
        this.fragment = fragment;
        selectedBg = ContextCompat.getColor(mActivity, R.color.list_bg_selected);
        binderHelper = new ViewBinderHelper();
        binderHelper.setOpenOnlyOne(true);
        currentTextColor = ContextCompat.getColor(activity, R.color.black);
    }

    private void colorNotebook(Category currentNotebook, NotebookExpandableViewHolder holder, int position) {
        // Selected rows always take the selection background, whatever the color preference says.
        if (selectedItems.get(position, false)) {
            holder.binding.cardLayout.setBackgroundColor(selectedBg);
        } else {
            SharedPreferences prefs = ObsaVan.getSharedPreferences();
            String colors = prefs.getString("settings_colors_note", "strip");

            // With "disabled" the card background is left as it is; any other value first resets
            // it to transparent, then paints the category color only for "complete" or "list", so
            // "strip" always ends transparent.
            if (!colors.equals("disabled")) {
                // The reset is needed because a recycled card may still carry another row's color.
                holder.binding.cardLayout.setBackgroundColor(Color.parseColor("#00000000"));
                if (currentNotebook != null && StringUtils.isNotEmpty(currentNotebook.getColor())
                        && (colors.equals("complete") || colors.equals("list"))) {
                    holder.binding.cardLayout.setBackgroundColor(Integer.parseInt(currentNotebook.getColor()));
                }
            }
        }
    }

    /**
     * Rebinding the row reapplies its colors and the selection background.
     */
    public void restoreDrawable(int position) {
        notifyItemChanged(position);
    }

    public List<Category> getNotebooks() {
        return notebooks;
    }

    private void initText(Category currentNotebook, NotebookExpandableViewHolder holder) {
        try {
            holder.binding.title.setText(currentNotebook.getName());
            Attachment categoryIcon = currentNotebook.getCategoryImage();
            Drawable defaultDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_black_filled);
            // Zero stands for "no custom color" when passed on to getColorSelection and
            // fillCategoryImage.
            int customCategoryColor = 0;
            if (StringUtils.isNotEmpty(currentNotebook.getColor())) {
                customCategoryColor = Integer.parseInt(currentNotebook.getColor());
            }
            int selectionColor = Utilities.getColorSelection(customCategoryColor, currentTextColor, mActivity);
            String colorPreference = Utilities.getInterfaceColorOption();
            // In "list" mode the row root takes the category color, and the selection color
            // replaces the category color for the title and the icon tint.
            if (colorPreference.equalsIgnoreCase("list")) {
                holder.binding.root.setBackgroundColor(customCategoryColor);
                holder.binding.title.setTextColor(selectionColor);
                customCategoryColor = selectionColor;
            }
            Utilities.fillCategoryImage(categoryIcon, holder.binding.attachmentThumbnail, ObsaVan.getAppContext(), customCategoryColor, defaultDrawable);
            // Labels never show counts; other categories show them unless the preference is turned
            // off, and it defaults to on.
            if (!currentNotebook.isLabel() && ObsaVan.getSharedPreferences().getBoolean("settings_show_category_count", true)) {
                holder.binding.count.setText(String.valueOf(currentNotebook.getCount()));
                holder.binding.countFolder.setText(String.valueOf(currentNotebook.getCountFolder()));
            } else {
                // Counts are cleared explicitly because a recycled row may still show another
                // category's numbers.
                holder.binding.count.setText("");
                holder.binding.countFolder.setText("");
            }

            holder.binding.ivLock.setVisibility(Utilities.isNotebookLocked(currentNotebook) ? View.VISIBLE : View.GONE);
            if (Utilities.isNotebookLocked(currentNotebook)) {
                // mutate() gives this row's drawable its own state, so the tint does not spread to
                // other views that share the same drawable.
                holder.binding.ivLock.getDrawable().mutate().setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP);
            }

        } catch (RejectedExecutionException e) {
            Utilities.handleException(e);
        }
    }


    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void addSelectedItem(Integer selectedItem) {
        selectedItems.put(selectedItem, true);
    }

    public void removeSelectedItem(Integer selectedItem) {
        selectedItems.delete(selectedItem);
    }

    public void clearSelectedItems() {
        selectedItems.clear();
    }

    /**
     * Removing any equal category first keeps add and addAll from creating duplicates; equality is
     * the one indexOf uses.
     */
    private void checkExisting(Category category) {
        remove(category);
    }

    /**
     * Removing existing copies first can shrink the list, so the index is checked against the size
     * after removal. For example, with 3 rows left and index 5, two new categories are appended at
     * positions 3 and 4, and the notice covers (3, 2).
     */
    public void addAll(int index, List<Category> categories) {
        for (Category category : categories) {
            checkExisting(category);
        }
        if (notebooks.size() > index) {
            notebooks.addAll(index, categories);
            notifyItemRangeInserted(index, categories.size());
        } else {
            int sizeInit = notebooks.size();
            notebooks.addAll(categories);
            notifyItemRangeInserted(sizeInit, categories.size());
        }
    }

    /**
     * No bounds check is made: after removing an existing copy, the index must lie between 0 and
     * the list size.
     */
    public void add(int index, Category category) {
        checkExisting(category);

        notebooks.add(index, category);
        notifyItemInserted(index);
    }

    public void add(Category category) {
        checkExisting(category);

        notebooks.add(category);
        // After appending, the new item sits at size minus one.
        notifyItemInserted(notebooks.size() - 1);
    }

    public void remove(Category category) {
        int index = notebooks.indexOf(category);
        // indexOf returns -1 for an absent category, so removing one that is not in the list
        // changes nothing and sends no notice.
        if (index > -1) {
            notebooks.remove(category);
            notifyItemRemoved(index);
        }
    }

    private NotebookExpandableViewHolder buildHolder(ViewGroup parent) {
        NotebookExpandableViewHolder holder = new NotebookExpandableViewHolder(
                NotebookLayoutExpandableBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        // Listeners are attached once per holder and read the adapter position at click time, so
        // they follow the row through inserts and removals.
        holder.binding.ivExpandcollapse.setOnClickListener(v -> fragment.showHideChildCategories(getItem(holder.getAdapterPosition()), holder.getAdapterPosition()));
        holder.binding.root.setOnLongClickListener(v -> fragment.handleListLongClick(v, holder.getAdapterPosition()));
        holder.binding.root.setOnClickListener(v -> fragment.handleListItemClick(v, holder.getAdapterPosition()));
        holder.binding.editButton.setOnClickListener(v -> fragment.handleEditListItemClick(v, holder.getAdapterPosition()));
        holder.binding.deleteButton.setOnClickListener(v -> fragment.handleDeleteListItemClick(v, holder.getAdapterPosition()));
        holder.binding.lockButton.setOnClickListener(v -> fragment.handleLockListItemClick(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public NotebookExpandableViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return buildHolder(parent);
    }

    public int getCount() {
        return notebooks.size();
    }

    @Override
    public void onBindViewHolder(NotebookExpandableViewHolder holder, final int position) {
        Category currentNotebook = getItem(position);

        // The swipe layout is registered under the category id, not the position.
        binderHelper.bind(holder.binding.swipeLayout, currentNotebook.getId());

        // Child rows are indented level × 7 dp from level 2 on, so level 3 gets dpToPx(21). Level
        // 1 children and root rows get no padding, and padding is reset on every bind because
        // holders are reused.
        if (!TextUtils.isEmpty(currentNotebook.getParentId())) {
            if (currentNotebook.getLevel() > 1) {
                holder.binding.root.setPaddingRelative(Utilities.dpToPx(currentNotebook.getLevel() * 7), 0, 0, 0);
            } else {
                holder.binding.root.setPadding(0, 0, 0, 0);
            }
            holder.binding.root.setMinimumHeight(0);
        } else {
            holder.binding.root.setPadding(0, 0, 0, 0);
        }

        // The chevron is shown only for categories with children: pointing down when collapsed and
        // up when expanded.
        if (currentNotebook.getChildCategories() != null && !currentNotebook.getChildCategories().isEmpty()) {
            holder.binding.ivExpandcollapse.setVisibility(View.VISIBLE);
            if (!currentNotebook.isExpand()) {
                holder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_down);
            } else {
                holder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_up);
            }
        } else {
            holder.binding.ivExpandcollapse.setVisibility(View.GONE);
        }

        initText(currentNotebook, holder);
        initSwipeIcons(currentNotebook, holder);
        colorNotebook(currentNotebook, holder, position);
    }

    private void initSwipeIcons(Category currentNotebook, NotebookExpandableViewHolder holder) {
        if (currentNotebook != null) {
            if (currentNotebook.isLocked()) {
                holder.binding.lockButton.setImageResource(R.drawable.ic_lock_open);
            } else {
                holder.binding.lockButton.setImageResource(R.drawable.ic_lock_open_variant);
            }
        }
    }

    public Category getItem(int index) {
        return notebooks.get(index);
    }

    @Override
    public int getItemCount() {
        return notebooks.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Every row uses the same view type, so all holders come from one layout.
        return 1;
    }
}
