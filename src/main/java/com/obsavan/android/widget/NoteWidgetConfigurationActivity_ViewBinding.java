/*
 * Connects each @BindView field of NoteWidgetConfigurationActivity to its view under the given
 * root, and clears those fields again on unbind. findRequiredViewAsType throws with the quoted
 * field name if an id is missing or its view has another type. As a result, a successful bind
 * leaves every bound field non-null.
 */
package com.obsavan.android.widget;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsavan.android.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public class NoteWidgetConfigurationActivity_ViewBinding implements Unbinder {
    /**
     * Holds the activity between binding and unbind. Null here means the bindings were already
     * cleared.
     */
    private NoteWidgetConfigurationActivity target;

    public NoteWidgetConfigurationActivity_ViewBinding(NoteWidgetConfigurationActivity target, View source) {
        this.target = target;

        target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
        target.mSpinnerColors = Utils.findRequiredViewAsType(source, R.id.spinner_colors, "field 'mSpinnerColors'", Spinner.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.tv_no_items_in_list = Utils.findRequiredViewAsType(source, R.id.tv_no_items_in_list, "field 'tv_no_items_in_list'", TextView.class);
        target.empyListItem = Utils.findRequiredViewAsType(source, R.id.empty_list, "field 'empyListItem'", LinearLayout.class);
        target.progress_wheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress_wheel'", CircularProgressIndicator.class);
        target.btn_confirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btn_confirm'", Button.class);
        target.layout_note = Utils.findRequiredViewAsType(source, R.id.layout_note, "field 'layout_note'", LinearLayout.class);
        target.iv_obsaVan = Utils.findRequiredViewAsType(source, R.id.iv_obsaVan, "field 'iv_obsaVan'", ImageView.class);
    }

    @Override
    public void unbind() {
        NoteWidgetConfigurationActivity t = this.target;
        // unbind may run only once. A second call throws instead of clearing the fields again.
        if (t == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that any later unbind call hits the check above.
        this.target = null;

        t.searchView = null;
        t.mSpinnerColors = null;
        t.list = null;
        t.tv_no_items_in_list = null;
        t.empyListItem = null;
        t.progress_wheel = null;
        t.btn_confirm = null;
        t.layout_note = null;
        t.iv_obsaVan = null;
    }
}
