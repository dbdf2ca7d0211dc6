/*
 * Lists groups in a drawer or dialog RecyclerView and highlights the group whose id matches the
 * current navigation value. The selected row gets white text on a rounded background, and other
 * rows use the group's own color or the drawer text color. Taps go to the item action listener
 * together with the dialog passed to setDialog, so the listener receives null as the dialog until
 * setDialog has been called. The activity is held through a weak reference and read again on every
 * bind to work out the selection.
 */
package com.obsavan.android.models.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.databinding.DrawerListGroupItemBinding;
import com.obsavan.android.listeners.OnDialogAdapterItemActionListener;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.holders.NavDrawerGroupAdapterViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NavDrawerGroupAdapter extends RecyclerView.Adapter<NavDrawerGroupAdapterViewHolder> implements MDAdapter {

    private final int colorWhite;
    private final int drawerTextColor;
    private final List<Group> categories;
    private final String navigationTmp;
    private final OnDialogAdapterItemActionListener<Group> onItemActionListener;
    /**
     * Read once from resources; its first entry is the default when no "navigation" preference is
     * stored.
     */
    private final String[] navigationListCodes;
    /**
     * Held weakly so the adapter does not keep the activity alive on its own.
     */
    private final WeakReference<Activity> mActivity;
    private MaterialDialog materialDialog;

    public NavDrawerGroupAdapter(Activity activity, List<Group> categories, String navigationTmp, OnDialogAdapterItemActionListener<Group> onItemActionListener) {
        this.mActivity = new WeakReference<>(activity);
        this.categories = categories;
        this.navigationTmp = navigationTmp;
        this.onItemActionListener = onItemActionListener;
        navigationListCodes = activity.getResources().getStringArray(R.array.navigation_list_codes);
        colorWhite = ContextCompat.getColor(activity, R.color.text_white);
        drawerTextColor = ContextCompat.getColor(activity, R.color.drawer_text);
    }

    public Group getItem(int index) {
        return categories.get(index);
    }

    @Override
    public NavDrawerGroupAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getGroupViewHolder(parent);
    }

    private NavDrawerGroupAdapterViewHolder getGroupViewHolder(final ViewGroup parent) {
        DrawerListGroupItemBinding binding = DrawerListGroupItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        NavDrawerGroupAdapterViewHolder holder = new NavDrawerGroupAdapterViewHolder(binding);
        // Created once per holder; the position is read at click time, so the click reports the
        // row's current group after the list changes.
        holder.itemView.setOnClickListener(v -> {
            if (onItemActionListener != null) {
                onItemActionListener.onItemClick(getItem(holder.getAdapterPosition()), v, materialDialog);
            }
        });
        return holder;
    }

    public void bindGroupView(Group item, NavDrawerGroupAdapterViewHolder holder) {
        holder.binding.title.setText(item.getName());
        // The manage icon is hidden on every bind.
        holder.binding.ivManage.setVisibility(View.GONE);
        if (isSelected(item)) {
            holder.binding.title.setTextColor(colorWhite);
            holder.binding.layoutParent.setBackgroundResource(R.drawable.bg_note_rounded);
        } else {
            // Clearing the background is needed because a recycled view may still carry the
            // selected-row background.
            holder.binding.layoutParent.setBackground(null);
            // The group color is a decimal ARGB integer string; a null or empty color falls back
            // to the drawer text color.
            holder.binding.title.setTextColor(StringUtils.isNotEmpty(item.getColor()) ? Integer.parseInt(item.getColor()) : drawerTextColor);
        }
    }

    @Override
    public void onBindViewHolder(NavDrawerGroupAdapterViewHolder holder, int position) {
        bindGroupView(getItem(position), holder);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so getItem is never asked for a position in it.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean isSelected(Group Group) {
        String[] codes = navigationListCodes;
        String activityTmp = null;
        // isAssignableFrom also accepts subclasses of MainActivity.
        if (MainActivity.class.isAssignableFrom(mActivity.get().getClass())) {
            activityTmp = ((MainActivity) mActivity.get()).getNavigationTmp();
        }
        String navigationTmp = null;
        if (this.navigationTmp != null) {
            navigationTmp = this.navigationTmp;
        } else if (activityTmp != null) {
            navigationTmp = activityTmp;
        }
        // Without an adapter-level navigation the stored preference decides
        String navigation = (this.navigationTmp == null) ? ObsaVan.getSharedPreferences().getString("navigation", codes[0]) : navigationTmp;
        // A group is highlighted when its id equals the chosen navigation string, for example a
        // navigation value of "3" highlights the group with id "3".
        return navigation.equals(Group.getId());
    }

    @Override
    public void setDialog(MaterialDialog dialog) {
        // Stored so that row clicks can hand the hosting dialog to the listener.
        this.materialDialog = dialog;
    }
}
