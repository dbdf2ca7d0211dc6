/*
 * Drives the navigation drawer's RecyclerView from one flat list that holds menu entries,
 * notebooks, a tags header with its tags, groups and footer entries, in that order. Each row's
 * getItemType value picks its layout: 2 is a menu entry, 3 a notebook, 5 a tag, 4 a group and 6 a
 * footer entry. onCreateViewHolder inflates a binding and wires listeners that pass the clicked
 * row's adapter position to the host activity, and onBindViewHolder casts the row to its model
 * class and styles it. A row is highlighted when the current navigation code matches its id or,
 * for menu entries, its label. Tag rows are shown or hidden in place by inserting or removing the
 * cached tag list right after the header row.
 */
package com.obsavan.android.models.adapters;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.databinding.DrawerListFooterItemBinding;
import com.obsavan.android.databinding.DrawerListGroupItemBinding;
import com.obsavan.android.databinding.DrawerListItemBinding;
import com.obsavan.android.databinding.DrawerListNotebookItemBinding;
import com.obsavan.android.databinding.DrawerTagListItemBinding;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.NavigationItem;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.holders.NavDrawerAdapterViewHolder;
import com.obsavan.android.models.holders.NavDrawerCategoryAdapterViewHolder;
import com.obsavan.android.models.holders.NavDrawerFooterAdapterViewHolder;
import com.obsavan.android.models.holders.NavDrawerGroupAdapterViewHolder;
import com.obsavan.android.models.holders.NavDrawerTagAdapterViewHolder;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.NavigationViewItem;
import com.obsavan.android.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The drawer rows in display order; an index here is the adapter position that click handlers
     * pass to the activity. getNavigationItems returns this same list, not a copy.
     */
    private final List<NavigationViewItem> navigationItems = new ArrayList<>();
    /**
     * Kept apart from navigationItems so the tag rows can be taken out and put back by the
     * header's chevron without the caller supplying them again.
     */
    private final List<Tag> tags = new ArrayList<>();
    /**
     * Not final because refresh may swap in a new activity; fetchPrefValues, every selection check
     * and every click listener go through it.
     */
    private MainActivity mActivity;
    /**
     * Parallel string arrays: the index of a code in navigationListCodes picks the matching label
     * in navigationListItems, and element 0 of the codes is the fallback when no "navigation"
     * preference is stored.
     */
    private final String[] navigationListItems;
    private final String[] navigationListCodes;
    private final int colorAccent;
    private final int colorWhite;
    /**
     * Neutral tint for unselected icons, chevrons and counts, read in fetchPrefValues.
     */
    private int color;
    private boolean isShowCategoryCount;
    private boolean darkThemeEnabled;
    /**
     * Snapshot of the activity's getNavigationTmp, taken at construction and on refresh; when
     * non-null it wins over the stored preference in the group, notebook and tag selection checks.
     */
    private String navigationTmp;

    private int drawerTextColor;

    /**
     * Builds the rows in this fixed order: menu entries, notebooks, tags header, the tags when
     * expanded, groups, footer. Layout comes from each item's own type, so this order is what the
     * drawer shows.
     */
    public NavigationAdapter(List<NavigationItem> listItems, List<Category> notebooks, List<Group> groups,
                             List<Tag> alltags,
                             List<NavigationItem> footer,
                             MainActivity hostActivity) {
        navigationItems.addAll(listItems);
        navigationItems.addAll(notebooks);
        tags.addAll(alltags);
        Tag tagName = buildTagLabel();
        navigationItems.add(tagName);
        // Tags enter the visible list only when the saved expand state is on; otherwise they wait
        // in tags until the header chevron is tapped.
        if(tagName.isExpanded()) {
            navigationItems.addAll(tags);
        }
        navigationItems.addAll(groups);
        navigationItems.addAll(footer);
        // The activity must be set before fetchPrefValues runs, since that method reads from it.
        this.mActivity = hostActivity;

        colorAccent = ContextCompat.getColor(hostActivity, R.color.colorAccent);
        colorWhite = ContextCompat.getColor(hostActivity, R.color.text_white);
        navigationListItems = hostActivity.getResources().getStringArray(R.array.navigation_list);
        navigationListCodes = hostActivity.getResources().getStringArray(R.array.navigation_list_codes);

        fetchPrefValues();
    }

    /**
     * Creates a new header Tag marked as a label, whose expanded flag copies the saved setting;
     * bindTagView picks the up or down chevron from that flag.
     */
    private Tag buildTagLabel() {
        Tag tagName = new Tag();
        tagName.setLabel(true);
        tagName.setText(ObsaVan.getInstance().getString(R.string.tags));
        tagName.setExpanded(Utilities.isTagListExpanded());
        return tagName;
    }

    /**
     * Rebuilds the rows in the same order as the constructor. A null activity keeps the one
     * already held.
     */
    public void refresh(List<NavigationItem> listItems,
                        List<Category> notebooks,
                        List<Group> groups,
                        List<Tag> alltags,
                        List<NavigationItem> footer,
                        final MainActivity hostActivity) {
        if(hostActivity != null) {
            this.mActivity = hostActivity;
        }
        // Both lists are emptied first so the rebuilt list holds no rows left over from the
        // previous contents.
        tags.clear();
        navigationItems.clear();
        navigationItems.addAll(listItems);
        navigationItems.addAll(notebooks);
        tags.addAll(alltags);
        Tag tagName = buildTagLabel();
        navigationItems.add(tagName);
        if(tagName.isExpanded()) {
            navigationItems.addAll(tags);
        }

        navigationItems.addAll(groups);
        navigationItems.addAll(footer);
        // Cached values are re-read before notifyDataSetChanged so the rebind that follows uses
        // them; a full change notice is used because any position may have moved.
        fetchPrefValues();
        notifyDataSetChanged();
    }

    /**
     * Caches values that every bind reads; they stay as read until the next refresh, even if the
     * preferences change in between.
     */
    private void fetchPrefValues() {
        navigationTmp = mActivity.getNavigationTmp();
        drawerTextColor = ContextCompat.getColor(mActivity, R.color.drawer_text);
        color = ContextCompat.getColor(mActivity, R.color.black);
        isShowCategoryCount = Utilities.isShowCategoryCount();
        darkThemeEnabled = Utilities.isDarkThemeEnabled();
    }
    /**
     * The case numbers must match the getItemType values of the models; onBindViewHolder uses the
     * same mapping to cast holders and items.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2:
                return getMenuViewHolder(parent);
            case 3:
                return getNotebookViewHolder(parent);
            case 5:
                return getTagViewHolder(parent);
            case 4:
                return getGroupViewHolder(parent);
            case 6:
                return getFooterViewHolder(parent);
            default:
                return null;
        }
    }
    /**
     * Returns the live list, so a caller that changes it must send the matching notify call
     * itself, as addAll and remove do.
     */
    public List<NavigationViewItem> getNavigationItems() {
        return navigationItems;
    }
    /**
     * Moves the highlight to the row whose id matches the stored "navigation" value. With
     * unselectPrevious, the first row still flagged as selected is notified so it rebinds, and its
     * bind method re-runs the selection check.
     */
    public void handleNavigationChanged(final boolean unselectPrevious) {
        if(unselectPrevious) {
            //get previous selected and unselect
            int pos = IntStream.range(0, getItemCount()).
                    filter(iii -> getNavigationItems().get(iii).isSelected())
                    .findFirst()
                    .orElse(-1);
            if(pos > -1) {
                notifyItemChanged(pos);
            }
        }


        String savedNavigationId = ObsaVan.getSharedPreferences().getString("navigation", "");

        // The filter has a side effect: each row it visits gets its selected flag set to whether
        // its id equals the saved id. findFirst stops at the first match, so rows after it keep
        // their old flags; for example, a match at row 3 updates rows 0 to 3 only and notifies row
        // 3.
        int pos = IntStream.range(0, getItemCount())
                .filter(index -> {
                    boolean isSelected = savedNavigationId.equals(getNavigationItems().get(index).getId());
                    getNavigationItems().get(index).setSelected(isSelected);
                    return isSelected;
                })
                .findFirst()
                .orElse(-1);
        if(pos > -1) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Casts the holder and the item by view type, so the item at each position must be of the
     * class its type implies, such as a Category for type 3; otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NavigationViewItem itemData = navigationItems.get(position);
        switch (holder.getItemViewType()) {
            case 2: bindMenuView((NavDrawerAdapterViewHolder) holder, (NavigationItem) itemData);break;
            case 3: bindNotebookViewHolder((NavDrawerCategoryAdapterViewHolder) holder, (Category) itemData);break;
            case 5: bindTagView((NavDrawerTagAdapterViewHolder) holder, (Tag) itemData);break;
            case 4: {
                NavDrawerGroupAdapterViewHolder groupVH =  (NavDrawerGroupAdapterViewHolder) holder;
                bindGroupView((Group) itemData, groupVH);
                break;
            }
            case 6: bindFooterView((NavDrawerFooterAdapterViewHolder) holder, (NavigationItem) itemData); break;
        }
    }

    /**
     * A regular group shows a groups icon when Utilities.isGroupWriteFound accepts it and a tinted
     * info icon otherwise. A label group shows a tinted add icon instead.
     */
    public void bindGroupView(final Group group, final NavDrawerGroupAdapterViewHolder holder) {
        holder.binding.title.setText(group.getName());

        if(!group.isLabel()) {
            if(Utilities.isGroupWriteFound(group)) {
                holder.binding.ivManage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_groups_new));
                holder.binding.ivManage.setVisibility(View.VISIBLE);
            } else {
                holder.binding.ivManage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_info_new));
                holder.binding.ivManage.setVisibility(View.VISIBLE);
                holder.binding.ivManage.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // isGroupSelected also stores the result on the group. Label groups are never highlighted,
        // whatever the result.
        boolean isSelected = isGroupSelected(group);
        if(!group.isLabel() && isSelected) {
            holder.binding.title.setTextColor(colorWhite);
            holder.binding.layoutParent.setBackgroundResource(R.drawable.bg_note_rounded);
        } else {
            // Clearing the background matters because holders are reused, and a row once selected
            // would keep the rounded highlight. The group colour string is read as a signed
            // decimal ARGB int, e.g. "-65536" is opaque red; a non-numeric string makes
            // Integer.parseInt throw, and nothing here catches it.
            holder.binding.layoutParent.setBackground(null);
            holder.binding.title.setTextColor(StringUtils.isNotEmpty(group.getColor()) ? Integer.parseInt(group.getColor()) : drawerTextColor );
        }
        // Runs after the branch above, so the label's icon always ends up as the add icon with its
        // padding cleared.
        if(group.isLabel()) {
            holder.binding.title.setPadding(0, 0,0,0);
            holder.binding.ivManage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_black));
            holder.binding.ivManage.setVisibility(View.VISIBLE);
            holder.binding.ivManage.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Resolves the current navigation code as navigationTmp when that is non-null, and otherwise
     * as the stored "navigation" preference, defaulting to the first navigation code; the value
     * from the activity is always replaced in that second case. A match against the group id, as a
     * string, is also written back to the group.
     */
    private boolean isGroupSelected(final Group group) {
        final String[] cNInstance = navigationListCodes;
        MainActivity.class.isAssignableFrom(mActivity.getClass());
        String navTmpExists = mActivity.getNavigationTmp();
        String currentNav = (navigationTmp != null ? navigationTmp: navTmpExists);
        currentNav = (navigationTmp != null ? currentNav:
                ObsaVan.getSharedPreferences().getString("navigation", cNInstance[0]));

        String navCode = String.valueOf(group.getId());
        boolean found = currentNav.equals(navCode);
        group.setSelected(found);
        return found;
    }

    /**
     * The row's own type selects the holder kind in onCreateViewHolder and the bind method in
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return navigationItems.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return navigationItems.size();
    }

    /**
     * The listener reads getAdapterPosition when the click happens, not when the holder is made,
     * so the position stays right after rows are inserted or removed, for example when tags
     * expand.
     */
    public RecyclerView.ViewHolder getMenuViewHolder(ViewGroup parent) {
        DrawerListItemBinding binding = DrawerListItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);;
        NavDrawerAdapterViewHolder holder = new NavDrawerAdapterViewHolder(binding);
        holder.binding.layoutParent.setOnClickListener(n -> mActivity.handleListItemClick(n, holder.getAdapterPosition()));
        return holder;
    }
    /**
     * The text size override is applied once, when the view is inflated, and is not re-applied on
     * later binds.
     */
    public RecyclerView.ViewHolder getTagViewHolder(ViewGroup parent) {
        DrawerTagListItemBinding binding = DrawerTagListItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        Fonts.overrideTextSize(mActivity, ObsaVan.getSharedPreferences(), binding.getRoot());
        NavDrawerTagAdapterViewHolder holder = new NavDrawerTagAdapterViewHolder(binding);
        // The chevron flips the saved expand state and then finds the first row of type 5. That is
        // the tags header, because the header is placed before its tags.
        holder.binding.ivExpandcollapse.setOnClickListener(n -> {
            boolean expand = Utilities.isTagListExpanded();
            Utilities.updateTagExpand(!expand);
            // position of the tag label row
            int pos = IntStream.range(0, navigationItems.size())
                    .filter(iii -> {
                        int type = navigationItems.get(iii).getItemType();
                        return type == 5;
                    })
                    .findFirst()
                    .orElse(-1);

            if(pos > -1) {
                ((Tag) navigationItems.get(pos)).setExpanded(!expand);
                // expand holds the state before the tap, so true means the tags are being
                // collapsed.
                if(expand) {
                    //Collapse tags
                    ((ImageView)n).setImageResource(R.drawable.ic_chevron_down);
                    // removeAll drops the tag rows by equality, and the removal notice assumes
                    // they sat together right after the header. For example, with the header at 10
                    // and four tags, rows 11 to 14 are reported removed.
                    navigationItems.removeAll(tags);
                    notifyItemRangeRemoved(pos + 1, tags.size());
                } else {
                    //Expand tags, add at position...
                    ((ImageView)n).setImageResource(R.drawable.ic_chevron_up);
                    // If rows follow the header, the tags are inserted straight after it; if the
                    // header is last, appending puts them at the same place. Either way the insert
                    // notice starts at pos + 1, e.g. header at 10 in an 11-row list gives index
                    // 11.
                    if(navigationItems.size() > pos + 1) {
                        navigationItems.addAll(pos + 1, tags);
                        notifyItemRangeInserted(pos + 1, tags.size());
                    } else {
                        navigationItems.addAll(tags);
                        notifyItemRangeInserted(pos + 1, tags.size());
                    }
                }
            }
        });

        holder.binding.layoutParent.setOnClickListener(n -> {
            mActivity.handleListItemClick(n, holder.getAdapterPosition());
        });

        // Returning true consumes the long press, so no ordinary click is delivered after it.
        holder.binding.layoutParent.setOnLongClickListener(n -> {
            mActivity.handleListLongClick(n, holder.getAdapterPosition());
            return true;
        });
        return holder;
    }

    /**
     * Footer rows only forward clicks with their position at click time.
     */
    public RecyclerView.ViewHolder getFooterViewHolder(ViewGroup parent) {
        DrawerListFooterItemBinding binding = DrawerListFooterItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        NavDrawerFooterAdapterViewHolder holder = new NavDrawerFooterAdapterViewHolder(binding);
        holder.binding.layoutParent.setOnClickListener(n -> mActivity.handleListItemClick(n, holder.getAdapterPosition()));
        return holder;
    }

    /**
     * The chevron passes the row's position to the activity, which shows or hides the child
     * notebooks itself. The add, sort and expand buttons are only visible on the notebook header
     * row, and each checks for a held activity before calling it.
     */
    public RecyclerView.ViewHolder getNotebookViewHolder(ViewGroup parent) {
        DrawerListNotebookItemBinding binding = DrawerListNotebookItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        NavDrawerCategoryAdapterViewHolder holder = new NavDrawerCategoryAdapterViewHolder(binding);
        holder.binding.ivExpandcollapse.setOnClickListener(n -> {
            mActivity.showHideChildCategories(holder.getAdapterPosition());
        });
        holder.binding.ivManage.setOnClickListener(v -> {
            if(mActivity != null) {
                mActivity.addNotebook();
            }
        });
        holder.binding.ivSort.setOnClickListener(v -> {
            if(mActivity != null) {
                mActivity.showNotebookSortOptions();
            }
        });
        holder.binding.ivExpand.setOnClickListener(v -> {
            if(mActivity != null) {
                mActivity.switchToNotebookList();
            }
        });

        holder.binding.layoutParent.setOnClickListener(n -> {
            mActivity.handleListItemClick(n, holder.getAdapterPosition());
        });

        holder.binding.layoutParent.setOnLongClickListener(n -> {
            mActivity.handleListLongClick(n, holder.getAdapterPosition());
            return true;
        });
        return holder;
    }

    /**
     * Group rows forward long presses and manage icon taps with the position at the moment of the
     * event.
     */
    public RecyclerView.ViewHolder getGroupViewHolder(ViewGroup parent) {
        DrawerListGroupItemBinding binding = DrawerListGroupItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        NavDrawerGroupAdapterViewHolder holder = new NavDrawerGroupAdapterViewHolder(binding);

        holder.binding.layoutParent.setOnLongClickListener(n -> {
            mActivity.handleListLongClick(n, holder.getAdapterPosition());
            return true;
        });
        holder.binding.ivManage.setOnClickListener(v -> {
            mActivity.handleGroupManageClick(v, holder.getAdapterPosition());
        });
        return holder;
    }
    /**
     * Shows the chevron only for a category with a non-empty child list, pointing up when expanded
     * and down when collapsed. Otherwise it is set to GONE so a reused holder does not keep an old
     * chevron.
     */
    private void showHideChildCategories(NavDrawerCategoryAdapterViewHolder holder, final Category category) {
        if(category.getChildCategories() != null && !category.getChildCategories().isEmpty()) {
            holder.binding.ivExpandcollapse.setVisibility(View.VISIBLE);
            if(category.isExpand()) {
                holder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_up);
            } else {
                holder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_down);
            }
            holder.binding.ivExpandcollapse.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.binding.ivExpandcollapse.setVisibility(View.GONE);
        }
    }
    /**
     * An icon value of -1 means no icon, so the drawable is cleared. A selected entry gets white
     * text, icon and count on the rounded background; others get the drawer text colour with black
     * tints.
     */
    public void bindMenuView(final NavDrawerAdapterViewHolder viewHolder, final NavigationItem navigationItem) {
        try {
            viewHolder.binding.title.setText(navigationItem.getText());
            if (navigationItem.getIcon() != -1) {
                viewHolder.binding.icon.setImageResource(navigationItem.getIcon());
            } else {
                viewHolder.binding.icon.setImageDrawable(null);
            }

            boolean isSelected = isMenuSelected(navigationItem);
            if(isSelected) {
                viewHolder.binding.title.setTextColor(colorWhite);
                // Only checked when an icon is set, since a cleared ImageView has no drawable to
                // tint.
                if(viewHolder.binding.icon.getDrawable() != null) {
                    viewHolder.binding.icon.getDrawable()
                            .mutate()
                            .setColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
                }
                viewHolder.binding.layoutParent.setBackgroundResource(R.drawable.bg_note_rounded);
                viewHolder.binding.count.setTextColor(colorWhite);
                // mutate gives the drawable its own state, so the tint does not spread to other
                // rows loaded from the same resource.
                viewHolder.binding.icNote.getDrawable().mutate().setColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
            } else {

                viewHolder.binding.title.setTextColor(drawerTextColor);
                if(viewHolder.binding.icon.getDrawable() != null) {
                    viewHolder.binding.icon.getDrawable()
                            .mutate()
                            .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
                viewHolder.binding.count.setTextColor(color);
                viewHolder.binding.layoutParent.setBackground(null);
                viewHolder.binding.icNote.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            // A count of zero or less hides both the number and its note icon.
            int count = Utilities.getNavigationCount(navigationItem);
            if(count > 0) {
                viewHolder.binding.count.setText(String.valueOf(count));
                viewHolder.binding.icNote.setVisibility(View.VISIBLE);
                viewHolder.binding.count.setVisibility(View.VISIBLE);
            } else {
                viewHolder.binding.count.setVisibility(View.GONE);
                viewHolder.binding.icNote.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
    /**
     * Background and title colour are reset first because one holder type serves both the header
     * and the tag rows.
     */
    public void bindTagView(final NavDrawerTagAdapterViewHolder viewHolder, final Tag navigationItem) {
        try {
            viewHolder.binding.layoutParent.setBackground(null);
            viewHolder.binding.title.setTextColor(colorWhite);
            viewHolder.binding.title.setBackground(null);

            // The header is bold, unpadded and drawn in the drawer text colour, with a chevron
            // matching its expanded flag.
            if(navigationItem.isLabel()) {
                viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
                viewHolder.binding.title.setPaddingRelative(0, 0, 0, 0);
                viewHolder.binding.title.setText(navigationItem.getText());
                viewHolder.binding.title.setTextColor(drawerTextColor);
                if(navigationItem.isExpanded()) {
                    viewHolder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_up);
                } else {
                    viewHolder.binding.ivExpandcollapse.setImageResource(R.drawable.ic_chevron_down);
                }
                viewHolder.binding.ivExpandcollapse.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                viewHolder.binding.ivExpandcollapse.setVisibility(View.VISIBLE);
                viewHolder.binding.layoutParent.setPaddingRelative(0, 0, 0, 0);
            } else {
                // INVISIBLE hides the chevron but keeps its space in the layout, unlike GONE.
                viewHolder.binding.ivExpandcollapse.setVisibility(View.INVISIBLE);
                // Tag text is shown as "# " followed by the tag name.
                viewHolder.binding.title.setText( String.format("%s %s", "#", navigationItem.getText()));

                // The accent colour is the default; the stored colour is parsed as a signed
                // decimal ARGB int only when it is non-empty and is not the text "null" or "0".
                // For example, "-16776961" gives opaque blue.
                int tagColor = colorAccent;
                if(!TextUtils.isEmpty(navigationItem.getColor()) && !"null".equalsIgnoreCase(navigationItem.getColor()) && !"0".equalsIgnoreCase(navigationItem.getColor())) {
                    tagColor = Integer.parseInt(navigationItem.getColor());
                }
                // A selected tag keeps the white title from the reset and gets the rounded
                // highlight. Any other tag is drawn as a pill filled with the tag colour, with a
                // text colour chosen by Utilities.getColorAsPerBackground for contrast.
                boolean isSelected = isTagSelected(navigationItem);
                if(isSelected) {
                    viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
                    viewHolder.binding.layoutParent.setBackgroundResource(R.drawable.bg_note_rounded);
                } else {

                    viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
                    viewHolder.binding.title.setTextColor(Utilities.getColorAsPerBackground(tagColor, ObsaVan.getAppContext()));
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(tagColor);
                    // GradientDrawable takes the corner radius in pixels, unlike the dp-converted
                    // padding below.
                    gradientDrawable.setCornerRadius(20);
                    viewHolder.binding.title.setBackground(gradientDrawable);
                }
                viewHolder.binding.title.setPaddingRelative(Utilities.dpToPx(10), Utilities.dpToPx(4), Utilities.dpToPx(10), Utilities.dpToPx(4));
                viewHolder.binding.layoutParent.setPaddingRelative(Utilities.dpToPx(10), 0, 0, 0);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Footer rows show only their text; an exception while setting it goes to
     * Utilities.handleException.
     */
    public void bindFooterView(final NavDrawerFooterAdapterViewHolder viewHolder, final NavigationItem itemData) {
        try {
            viewHolder.binding.title.setText(itemData.getText());
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
    /**
     * Resolves the current navigation code the same way as isGroupSelected and compares it with
     * the category id, storing the result on the category.
     */
    private boolean isNotebookSelected(Category category) {
        String id = category.getId();
        final String[] cNInstance = navigationListCodes;
        MainActivity.class.isAssignableFrom(mActivity.getClass());
        String navTmpExists = mActivity.getNavigationTmp();
        String currentNav = (navigationTmp != null ? navigationTmp: navTmpExists);
        currentNav = (navigationTmp != null ? currentNav:
                ObsaVan.getSharedPreferences().getString("navigation", cNInstance[0]));

        boolean found = currentNav.equals(String.valueOf(id));
        category.setSelected(found);
        return found;
    }

    /**
     * Each incoming item is first removed from wherever it is now, with a removal notice for each,
     * and then the whole collection is inserted. Because index applies after those removals,
     * earlier rows moving up shifts the target. An index at or past the end appends instead, e.g.
     * with 5 rows and index 8 the items land at 5 and the notice starts at 5.
     */
    public void addAll(int index, final Collection<? extends NavigationViewItem> c) {
        for (final NavigationViewItem item : c) {
            checkExisting(item);
        }
        if(getNavigationItems().size() > index) {
            getNavigationItems().addAll(index, c);
            notifyItemRangeInserted(index, c.size());
        } else {
            int size = getNavigationItems().size();
            getNavigationItems().addAll(c);
            notifyItemRangeInserted(size, c.size());
        }
    }
    private void checkExisting(final NavigationViewItem reminder) {
        remove(reminder);
    }
    /**
     * indexOf and remove both use equals, so only the first equal row is removed and notified; an
     * item not in the list changes nothing.
     */
    public void remove(final NavigationViewItem item) {
            final NavigationViewItem r = item;
            final int index = getNavigationItems().indexOf(r);
            if (index > -1) {
                getNavigationItems().remove(r);
                notifyItemRemoved(index);
            }
    }

    /**
     * The chevron, background and padding are reset before any branch, because a holder may last
     * have shown the header or a nested notebook.
     */
    public void bindNotebookViewHolder(final NavDrawerCategoryAdapterViewHolder viewHolder, final Category navigationItem) {
        viewHolder.binding.title.setText( navigationItem.getName());
        viewHolder.binding.ivExpandcollapse.setVisibility(View.GONE);
        viewHolder.binding.layoutParent.setBackground(null);
        viewHolder.binding.layoutParent.setPadding(0, 0, 0, 0);
        // The header row shows the sort, expand and add controls tinted with the neutral colour,
        // and hides the lock, count, folder icon and note icon views.
        if(navigationItem.isLabel()) {
            viewHolder.binding.title.setPadding(0, 0,0,0);
            viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
            viewHolder.binding.title.setTextColor(drawerTextColor);
            viewHolder.binding.icon.setVisibility(View.GONE);
            viewHolder.binding.ivLock.setVisibility(View.GONE);
            viewHolder.binding.ivSort.setVisibility(View.VISIBLE);
            viewHolder.binding.count.setVisibility(View.GONE);
            viewHolder.binding.ivExpand.setVisibility(View.VISIBLE);
            viewHolder.binding.ivManage.setVisibility(View.VISIBLE);

            viewHolder.binding.ivManage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_black));
            viewHolder.binding.ivManage.getDrawable().mutate().setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
            viewHolder.binding.ivSort.getDrawable().mutate().setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
            viewHolder.binding.icCategory.setVisibility(View.GONE);
            viewHolder.binding.icNote.setVisibility(View.GONE);
            viewHolder.binding.countFolder.setVisibility(View.GONE);
            viewHolder.binding.ivExpand.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {

            viewHolder.binding.icon.setVisibility(View.VISIBLE);
            viewHolder.binding.icCategory.setVisibility(View.VISIBLE);
            viewHolder.binding.icNote.setVisibility(View.VISIBLE);
            viewHolder.binding.count.setVisibility(View.VISIBLE);
            viewHolder.binding.countFolder.setVisibility(View.VISIBLE);
            // A notebook with a parent id is indented by level × 7 dp when its level is above 1,
            // e.g. level 3 gives 21 dp; at level 1 it gets no indent. Its minimum height is
            // cleared either way.
            if (!TextUtils.isEmpty(navigationItem.getParentId())) {
                if (navigationItem.getLevel() > 1) {
                    viewHolder.binding.layoutParent.setPaddingRelative( Utilities.dpToPx(navigationItem.getLevel() * 7), 0, 0, 0);
                } else {
                    viewHolder.binding.layoutParent.setPadding(0, 0, 0, 0);
                }
                viewHolder.binding.layoutParent.setMinimumHeight(0);
            }
            viewHolder.binding.title.setPaddingRelative(Utilities.dpToPx(10), 0, 0, 0);
            viewHolder.binding.ivSort.setVisibility(View.GONE);
            viewHolder.binding.ivManage.setVisibility(View.GONE);
            viewHolder.binding.ivExpand.setVisibility(View.GONE);

            showHideChildCategories(viewHolder, navigationItem);

            // The selection check also stores the result on the category. The lock icon is shown
            // only for locked notebooks and turns white on the highlighted row.
            boolean isSelected = isNotebookSelected(navigationItem);
            viewHolder.binding.ivLock.setVisibility(Utilities.isNotebookLocked(navigationItem) ? View.VISIBLE : View.GONE);

            if(Utilities.isNotebookLocked(navigationItem)) {
                if (isSelected) {
                    viewHolder.binding.ivLock.getDrawable().mutate().setColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
                } else {
                    viewHolder.binding.ivLock.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }


            // Counts are tinted and filled only when the show-count setting is on; the count views
            // were made visible above in both cases.
            if (isShowCategoryCount) {
                if (isSelected) {
                    viewHolder.binding.icCategory.getDrawable().mutate().setColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.binding.icNote.getDrawable().mutate().setColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.binding.count.setTextColor(colorWhite);
                    viewHolder.binding.countFolder.setTextColor(colorWhite);
                } else {
                    viewHolder.binding.icCategory.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.binding.icNote.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.binding.count.setTextColor(color);
                    viewHolder.binding.countFolder.setTextColor(color);
                }
                viewHolder.binding.count.setText(String.valueOf(navigationItem.getCount()));
                viewHolder.binding.countFolder.setText(String.valueOf(navigationItem.getCountFolder()));
            }

            // An unselected notebook with a colour gets a bold title, and the colour is used only
            // if Utilities.isColorGoodAsPerTheme accepts it for the current theme; otherwise the
            // drawer text colour is used. A notebook without a colour gets a normal-weight title.
            if (!isSelected) {
                if (!TextUtils.isEmpty(navigationItem.getColor())) {
                    viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
                    int categoryColor = Integer.parseInt(navigationItem.getColor());
                    if(Utilities.isColorGoodAsPerTheme(categoryColor, darkThemeEnabled)) {
                        viewHolder.binding.title.setTextColor(categoryColor);
                    } else {
                        viewHolder.binding.title.setTextColor(drawerTextColor);
                    }
                } else {
                    viewHolder.binding.title.setTypeface(null, Typeface.NORMAL);
                    viewHolder.binding.title.setTextColor(drawerTextColor);

                }
                // The folder icon is filled with the notebook color only when a color is set.
                // Without one, the plain folder icon replaces what the holder last showed.
                if(navigationItem.getColor() != null && !navigationItem.getColor().isEmpty()) {
                    Attachment image = navigationItem.getCategoryImage();
                    Drawable nav = ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_black_filled);
                    Utilities.fillCategoryImage(image, viewHolder.binding.icon, mActivity, Integer.parseInt(navigationItem.getColor()), nav);
                } else {
                    viewHolder.binding.icon.setImageResource(R.drawable.ic_folder_black_filled);
                }
            } else {
                // A selected notebook has its image or folder icon filled white, with a bold white
                // title on the rounded highlight.
                Attachment image = navigationItem.getCategoryImage();
                Drawable nav = ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_black_filled);
                Utilities.fillCategoryImage(image, viewHolder.binding.icon, mActivity, colorWhite, nav);

                viewHolder.binding.title.setTypeface(null, Typeface.BOLD);
                viewHolder.binding.title.setTextColor(colorWhite);
                viewHolder.binding.layoutParent.setBackgroundResource(R.drawable.bg_note_rounded);
            }
        }
    }

    /**
     * Unlike the other selection checks, this one reads the activity's current getNavigationTmp
     * rather than the cached copy, falling back to the stored preference. It then finds that
     * code's index in the codes array and compares the label at the same index with the item's
     * text. For example, a code at index 2 selects the entry whose text equals
     * navigationListItems[2]. An unknown code returns false without touching the item's flag.
     */
    private boolean isMenuSelected(NavigationItem navigationItem) {
        final String[] cNInstance = navigationListCodes;
        MainActivity.class.isAssignableFrom(mActivity.getClass());
        String navTmpExists = mActivity.getNavigationTmp();
        String currentNav = (navTmpExists != null ? navTmpExists:
                ObsaVan.getSharedPreferences().getString("navigation", cNInstance[0]));

        String[] navigationCodes = navigationListCodes;
        int currentNavPos = Arrays.asList(navigationCodes).indexOf(currentNav);
        if(currentNavPos == -1) {
            return false;
        }

        boolean found = navigationListItems[currentNavPos].equals(navigationItem.getText());
        navigationItem.setSelected(found);
        return found;
    }

    /**
     * Resolves the current navigation code the same way as isGroupSelected, but compares it with
     * the tag's getDbId rather than getId, and stores the result on the tag.
     */
    private boolean isTagSelected(Tag tag) {
        final String[] cNInstance = navigationListCodes;
        MainActivity.class.isAssignableFrom(mActivity.getClass());
        String navTmpExists = mActivity.getNavigationTmp();
        String currentNav = (navigationTmp != null ? navigationTmp: navTmpExists);
        currentNav = (navigationTmp != null ? currentNav:
                ObsaVan.getSharedPreferences().getString("navigation", cNInstance[0]));

        boolean found = currentNav.equals(String.valueOf(tag.getDbId()));
        tag.setSelected(found);
        return found;
    }


}
