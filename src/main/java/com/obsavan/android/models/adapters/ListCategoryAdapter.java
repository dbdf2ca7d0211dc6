/*
 * Displays a tree of notebooks as rows in a RecyclerView, each top-level row building nested rows
 * for all of its descendants inside its own child container. Binding first fills a row's title,
 * colour, icon, lock and counts, then rebuilds the child rows recursively and applies the expand
 * state, which in popups can be toggled with a chevron. Taps and long taps on any row are
 * forwarded to the hosting activity according to its type. filterCategories searches the list
 * given at construction, while updateCategories replaces what is shown.
 */
package com.obsavan.android.models.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.CategoryActivity;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.SettingsActivity;
import com.obsavan.android.databinding.DialogListNotebookItemBinding;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.widget.WidgetConfigurationActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListCategoryAdapter extends RecyclerView.Adapter<NoteDrawerCategoryAdapterViewHolder> {
    /**
     * The list currently displayed; updateCategories replaces it.
     */
    private List<Category> categories;
    /**
     * Fixed to the constructor's list, so filtering always searches the full set even after
     * updateCategories shows a filtered one.
     */
    private final List<Category> categoriesAll;
    private final boolean isPopup;
    /**
     * True unless minimized notebooks are enabled; while true, each category with children is
     * marked expanded when bound.
     */
    private boolean expandAll;
    private final boolean darkThemeEnabled;
    private final Activity mActivity;
    /**
     * Navigation value compared by isSelected; when null, the stored preference is used instead.
     */
    private final String navigationTmp;
    int color;
    private boolean isWidget;
    private int drawerTextColor;

    public ListCategoryAdapter(Activity mActivity, List<Category> categories, String navigationTmp, boolean isPopup) {
        this(mActivity, categories, navigationTmp, isPopup, false);
    }

    public ListCategoryAdapter(Activity mActivity, List<Category> categories, String navigationTmp, boolean isPopup, boolean isWidget) {
        this.mActivity = mActivity;
        // A null list becomes an empty one, shared by both category fields.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        this.categories = categories;
        this.categoriesAll = categories;
        this.navigationTmp = navigationTmp;
        this.isPopup = isPopup;
        // Uses the parameter, since the isWidget field is assigned two lines later.
        color = ContextCompat.getColor(ObsaVan.getAppContext(), isWidget ? R.color.text_black : R.color.black);
        expandAll = !Utilities.isMinimizedNotebooksEnabled();
        this.isWidget = isWidget;
        darkThemeEnabled = Utilities.isDarkThemeEnabled();
        drawerTextColor = ContextCompat.getColor(ObsaVan.getAppContext(), R.color.drawer_text);
    }

    public Category getItem(int index) {
        return categories.get(index);
    }

    @Override
    public NoteDrawerCategoryAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NoteDrawerCategoryAdapterViewHolder holder = new NoteDrawerCategoryAdapterViewHolder(
                DialogListNotebookItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false)
        );

        //register on Long click listener for ViewHolder
        holder.binding.layoutParent.setOnLongClickListener(v -> {
            // The position is read at click time, so the row's current place in the list is used
            // even after items move.
            Category category = getItem(holder.getAdapterPosition());
            handleCategoryLongClick(category);
            return true;
        });

        holder.binding.layoutParent.setOnClickListener(v -> {
            Category category = getItem(holder.getAdapterPosition());
            handleCategoryClick(category);
        });

        return holder;
    }

    /**
     * Only MainActivity handles long clicks; other hosts ignore them.
     */
    private void handleCategoryLongClick(Category category) {
        if (mActivity != null && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).onCategoryLongClick(category, isPopup);
        }
    }

    /**
     * Dispatches by host type, passing the popup flag to hosts whose methods take one; any other
     * activity ignores the tap.
     */
    private void handleCategoryClick(Category category) {
        if (mActivity != null && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).onCategoryClick(category, isPopup);
        } else if (mActivity != null && mActivity instanceof CategoryActivity) {
            ((CategoryActivity) mActivity).onCategoryClick(category);
        } else if (mActivity != null && mActivity instanceof WidgetConfigurationActivity) {
            ((WidgetConfigurationActivity) mActivity).onCategoryClick(category, isPopup);
        } else if (mActivity != null && mActivity instanceof SettingsActivity) {
            ((SettingsActivity) mActivity).onCategoryClick(category);
        }
    }

    @Override
    public void onBindViewHolder(NoteDrawerCategoryAdapterViewHolder holder, int position) {
        Category category = categories.get(position);
        // setContent hides the chevron, so it must run before setupChildCategories, which may show
        // it again.
        setContent(holder, category, isPopup);
        setupChildCategories(category, holder);
    }

    public List<Category> filterCategories(String searchText) {
        // Text that is null, empty or only whitespace returns the full list; otherwise each
        // category that matches by itself or through a subcategory is kept, in order. The
        // displayed list is not changed here.
        if (StringUtils.isNotEmpty(StringUtils.trim(searchText))) {
            final List<Category> filteredCategoryList = new ArrayList<>();
            for (Category category : categoriesAll) {
                boolean isContainsSubstring = Utilities.isMatchingCategoryOrSubcategory(category, searchText);
                if (isContainsSubstring) {
                    filteredCategoryList.add(category);
                }
            }
            return filteredCategoryList;
        } else {
            return categoriesAll;
        }
    }

    public void updateCategories(List<Category> categories) {
        this.categories = categories;
        // Rebinds every row, which rebuilds all child views.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to updateCategories.
        return this.categories != null ? this.categories.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not rebind; the new value takes effect the next time a row is bound or toggled.
     */
    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    /**
     * Outside popups, rows with children show no chevron, and their child container keeps the
     * visibility given by the layout.
     */
    private void showHideChildCategories(NoteDrawerCategoryAdapterViewHolder holder, Category category) {
        DialogListNotebookItemBinding binding = holder.binding;
        if(category.getChildCategories() == null || category.getChildCategories().isEmpty()) {
            binding.ivExpandcollapse.setVisibility(View.GONE);
        } else {
            if(expandAll){
                // Stored on the category itself, so it stays expanded after expandAll is turned
                // off.
                category.setExpand(true);
            }
            if(isPopup) {

                binding.ivExpandcollapse.setVisibility(View.VISIBLE);
                binding.ivExpandcollapse.setOnClickListener(v -> {
                    // A tap turns expandAll off for the whole adapter, then rebuilds only this
                    // row. For example, with expandAll on, the category was marked expanded at
                    // bind, so the tap collapses it and the chevron points down, while other rows
                    // keep the expanded flag set earlier.
                    category.setExpand(!category.isExpand());
                    setExpandAll(false);
                    showHideChildCategoriesLayout(category, holder);

                });
                if (expandAll || category.isExpand()) {
                    binding.layoutChilds.setVisibility(View.VISIBLE);
                    binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_up);
                } else {
                    binding.layoutChilds.setVisibility(View.GONE);
                    binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_down);
                }
            }
        }
    }

    private void showHideChildCategoriesLayout(Category category, NoteDrawerCategoryAdapterViewHolder holder) {
        setupChildCategories(category, holder);
    }

    private void setupChildCategories(Category category, NoteDrawerCategoryAdapterViewHolder holder) {
        DialogListNotebookItemBinding parentbinding = holder.binding;
        // Clears the container first, since a recycled row still holds the previous category's
        // child rows.
        parentbinding.layoutChilds.removeAllViews();
        if (category.getChildCategories() != null && !category.getChildCategories().isEmpty()) {
            for (Category childCat : category.getChildCategories()) {
                DialogListNotebookItemBinding binding = DialogListNotebookItemBinding.inflate(LayoutInflater.from(parentbinding.layoutChilds.getContext()), parentbinding.layoutChilds, false);
                NoteDrawerCategoryAdapterViewHolder childHolder = new NoteDrawerCategoryAdapterViewHolder(binding);

                // Children of a top-level category are indented 5dp and deeper ones 10dp; since
                // each row sits inside its parent's container, the indents add up with depth.
                if(TextUtils.isEmpty(category.getParentId())){
                    childHolder.binding.layoutParent.setPaddingRelative(Utilities.dpToPx(5), 0, 0, 0);
                } else {
                    childHolder.binding.layoutParent.setPaddingRelative(Utilities.dpToPx(10), 0, 0, 0);
                }

                setContent(childHolder, childCat, isPopup);
                binding.getRoot().setOnClickListener(v -> {
                    handleCategoryClick(childCat);
                });

                binding.getRoot().setOnLongClickListener(v -> {
                    handleCategoryLongClick(childCat);
                    return true;
                });

                parentbinding.layoutChilds.addView(binding.getRoot(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The recursion builds every descendant on each bind, whether or not it is
                // expanded.
                setupChildCategories(childCat, childHolder);
            }
            // Runs only for categories with children, after their rows exist.
            showHideChildCategories(holder, category);
        }
    }

    private void setContent(NoteDrawerCategoryAdapterViewHolder holder, Category category, boolean isPopup) {
        DialogListNotebookItemBinding binding = holder.binding;
        binding.title.setText(category.getName());
        // Non-label categories with a colour get a bold title, or bold italic when they match the
        // current navigation value.
        if(!category.isLabel() && !TextUtils.isEmpty(category.getColor())) {
            if(!isSelected(category.getId()))
                binding.title.setTypeface(null, Typeface.BOLD);
            else
                binding.title.setTypeface(null, Typeface.BOLD_ITALIC);

            // The colour is stored as a decimal integer string; a non-numeric value makes parseInt
            // throw NumberFormatException.
            int categoryColor = Integer.parseInt(category.getColor());
            // A colour that is unreadable on the current theme is skipped, and the title uses the
            // drawer text colour.
            if(Utilities.isColorGoodAsPerTheme(categoryColor, darkThemeEnabled)){
                binding.title.setTextColor(categoryColor);
            } else {
                binding.title.setTextColor(drawerTextColor);
            }
        } else {
            binding.title.setTypeface(null, Typeface.NORMAL);
            binding.title.setTextColor(drawerTextColor);
        }

        // Widget rows get a white background and black text, overriding the colour chosen above;
        // popup rows get the dialog background; other rows keep their own.
        if (isPopup && !isWidget) {
            binding.layoutParent.setBackgroundColor(ContextCompat.getColor(ObsaVan.getCurrentActivityContext(mActivity), R.color.colorDialogBackground));
        } else if (isWidget) {
            binding.layoutParent.setBackgroundColor(ContextCompat.getColor(ObsaVan.getCurrentActivityContext(mActivity), R.color.text_white));
            binding.title.setTextColor(ContextCompat.getColor(ObsaVan.getCurrentActivityContext(mActivity), R.color.text_black));
        }

        if (!category.isLabel() && category.getColor() != null && !category.getColor().isEmpty()) {
            Attachment attachment = category.getCategoryImage();
            // The default image is the folder icon with/without custom color applied
            Drawable defaultImage = ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_black_filled);
            // Activity may already be destroyed, so check first
            if (!mActivity.isDestroyed()) {
                Utilities.fillCategoryImage(attachment, binding.icon, mActivity, Integer.parseInt(category.getColor()), defaultImage);
            }
        } else if (!category.isLabel()) {
            // Without a colour, the plain folder icon replaces what a recycled row showed.
            binding.icon.setImageResource(R.drawable.ic_folder_black_filled);
        }

        binding.ivLock.setVisibility(Utilities.isNotebookLocked(category) ? View.VISIBLE : View.GONE);

        // Counts are shown unless the category is a label or the "settings_show_category_count"
        // preference, true by default, is off; empty text clears values left on a recycled row.
        if (!category.isLabel() && ObsaVan.getSharedPreferences().getBoolean("settings_show_category_count", true)) {
            binding.count.setText(String.valueOf(category.getCount()));
            binding.countFolder.setText(String.valueOf(category.getCountFolder()));
        } else {
            binding.count.setText("");
            binding.countFolder.setText("");
        }

        binding.ivExpandcollapse.setVisibility(View.GONE);
    }

    /**
     * When navigationTmp is set, it is the value compared; otherwise the stored "navigation"
     * preference is used, defaulting to the first navigation code. A null id is compared as the
     * text "null".
     */
    private boolean isSelected(String id) {
        boolean isSel=false;
        String[] navigation_list_codes = mActivity.getResources().getStringArray(R.array.navigation_list_codes);
        String navigationTmpMainActivity = null;
        // Instance of MainActivity?
        if (MainActivity.class.isAssignableFrom(mActivity.getClass())) {
            MainActivity mainActivity = (MainActivity) mActivity;
            navigationTmpMainActivity = mainActivity.getNavigationTmp();
        }

        // Retrieve navigation view value
        String navigationToCheckAgainst = navigationTmp != null ? navigationTmp : navigationTmpMainActivity;
        navigationToCheckAgainst = navigationTmp != null ? navigationToCheckAgainst : ObsaVan.getSharedPreferences().getString("navigation", navigation_list_codes[0]);
        isSel=navigationToCheckAgainst.equals(String.valueOf(id));



        return isSel;
    }

}
