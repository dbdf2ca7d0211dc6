/*
 * Wires the views of the detail screen's inflated layout into fields of a DetailFragment, and
 * later clears them. The constructor looks up each view by resource id in the given source view
 * and assigns it directly to the fragment's field, so it must run after that layout exists. unbind
 * then nulls the same fields and drops the fragment reference. The two methods share only the
 * target field, which is what lets unbind run once per binding. Required lookups fail fast when a
 * view is absent, while optional ones leave the field null.
 */
package com.obsavan.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obsavan.android.ui.TagView;
import com.obsavan.android.utils.MovableFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.toolbar.AztecToolbar;

/**
 * Implements ButterKnife's Unbinder, so whoever holds this instance calls unbind when the
 * fragment's view goes away, releasing the view references.
 */
public class DetailFragment_ViewBinding implements Unbinder {
    /**
     * Fragment receiving the views; it is non-null from construction until unbind, where it also
     * serves as the already-unbound marker.
     */
    private DetailFragment target;

    /**
     * Runs every lookup eagerly in one pass. A lookup that throws stops the constructor, so the
     * fields after it are never set and the fragment stays partly bound.
     */
    public DetailFragment_ViewBinding(DetailFragment target, View source) {
        this.target = target;

        // A required lookup throws an IllegalStateException naming the quoted field when the id is
        // missing from source. The AsType variants also cast the view and fail the same way if it
        // has a different class.
        target.iv_next = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'iv_next'", ImageView.class);
        // Plain findRequiredView keeps the result as a View, so no class check runs for fields
        // typed as plain View.
        target.viewManageTags = Utils.findRequiredView(source, R.id.layout_tags_right, "field 'viewManageTags'");
        target.printLayout = Utils.findRequiredView(source, R.id.print_layout, "field 'printLayout'");
        target.exportLayout = Utils.findRequiredView(source, R.id.export_layout, "field 'exportLayout'");
        target.shareLayout = Utils.findRequiredView(source, R.id.share_layout, "field 'shareLayout'");
        target.iv_prev = Utils.findRequiredViewAsType(source, R.id.iv_prev, "field 'iv_prev'", ImageView.class);
        target.iv_expand_footer = Utils.findRequiredViewAsType(source, R.id.iv_expand_footer, "field 'iv_expand_footer'", ImageView.class);
        target.tv_count = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tv_count'", TextView.class);
        target.tv_character_count = Utils.findRequiredViewAsType(source, R.id.tv_character_count, "field 'tv_character_count'", TextView.class);
        target.fab_edit = Utils.findRequiredViewAsType(source, R.id.fab_edit, "field 'fab_edit'", MovableFloatingActionButton.class);
        target.root = Utils.findRequiredViewAsType(source, R.id.detail_root, "field 'root'", ViewGroup.class);
        // An optional lookup returns null instead of throwing when the id is absent. Code that
        // uses notesTagView, the progress indicators, content, the attachment and link parents or
        // either RecyclerView must therefore allow for null.
        target.notesTagView = Utils.findOptionalViewAsType(source, R.id.note_tags, "field 'notesTagView'", TagView.class);
        target.iv_cat_image = Utils.findRequiredViewAsType(source, R.id.iv_cat_image, "field 'iv_cat_image'", ImageView.class);
        target.progress_wheel = Utils.findOptionalViewAsType(source, R.id.progress_wheel, "field 'progress_wheel'", CircularProgressIndicator.class);
        target.progress_wheel_content = Utils.findOptionalViewAsType(source, R.id.progress_wheel_content, "field 'progress_wheel_content'", CircularProgressIndicator.class);
        target.viewExpandFooter = Utils.findRequiredView(source, R.id.layout_bottom_footer, "field 'viewExpandFooter'");
        target.title = Utils.findRequiredViewAsType(source, R.id.detail_title, "field 'title'", EditText.class);
        target.iv_info = Utils.findRequiredViewAsType(source, R.id.iv_info, "field 'iv_info'", ImageView.class);
        target.layout_category = Utils.findRequiredViewAsType(source, R.id.layout_category, "field 'layout_category'", LinearLayout.class);
        target.iv_tag = Utils.findRequiredViewAsType(source, R.id.iv_tag, "field 'iv_tag'", ImageView.class);
        target.tv_category = Utils.findRequiredViewAsType(source, R.id.tv_category, "field 'tv_category'", TextView.class);
        target.tv_group = Utils.findRequiredViewAsType(source, R.id.tv_group, "field 'tv_group'", TextView.class);
        target.layout_group = Utils.findRequiredViewAsType(source, R.id.layout_group, "field 'layout_group'", ViewGroup.class);
        // The editor text is optional here, so content may be null even though the toolbar bound
        // further down is required.
        target.content = Utils.findOptionalViewAsType(source, R.id.detail_content, "field 'content'", AztecText.class);
        // These fields hold ViewStub placeholders rather than content views. Once a stub is
        // inflated it is replaced in the hierarchy, but the field still points at the stub, not at
        // the inflated layout.
        target.attachmentsBelow = Utils.findRequiredViewAsType(source, R.id.detail_attachments_below, "field 'attachmentsBelow'", ViewStub.class);
        target.editorContent = Utils.findRequiredViewAsType(source, R.id.detail_editor, "field 'editorContent'", ViewStub.class);
        target.editorContentChecklist = Utils.findRequiredViewAsType(source, R.id.detail_editor_checklist, "field 'editorContentChecklist'", ViewStub.class);
        target.linksBelow = Utils.findRequiredViewAsType(source, R.id.detail_links_below, "field 'linksBelow'", ViewStub.class);
        target.linksAbove = Utils.findRequiredViewAsType(source, R.id.detail_links_above, "field 'linksAbove'", ViewStub.class);
        target.tagsBelow = Utils.findRequiredViewAsType(source, R.id.detail_tags_below, "field 'tagsBelow'", ViewStub.class);
        target.tagsAbove = Utils.findRequiredViewAsType(source, R.id.detail_tags_above, "field 'tagsAbove'", ViewStub.class);
        target.layout_attachment_parent = Utils.findOptionalViewAsType(source, R.id.layout_attachment_parent, "field 'layout_attachment_parent'", RelativeLayout.class);
        target.layout_links_parent = Utils.findOptionalViewAsType(source, R.id.layout_links_parent, "field 'layout_links_parent'", RelativeLayout.class);
        target.mGridView = Utils.findOptionalViewAsType(source, R.id.gridview, "field 'mGridView'", RecyclerView.class);
        target.listviewLinks = Utils.findOptionalViewAsType(source, R.id.listviewLinks, "field 'listviewLinks'", RecyclerView.class);
        target.locationTextView = Utils.findRequiredViewAsType(source, R.id.location, "field 'locationTextView'", TextView.class);
        target.toolsView = Utils.findRequiredViewAsType(source, R.id.tools, "field 'toolsView'", ViewGroup.class);
        target.reminder_layout = Utils.findRequiredViewAsType(source, R.id.reminder_layout, "field 'reminder_layout'", LinearLayout.class);
        target.reminderIcon = Utils.findRequiredViewAsType(source, R.id.reminder_icon, "field 'reminderIcon'", ImageView.class);
        target.datetime = Utils.findRequiredViewAsType(source, R.id.datetime, "field 'datetime'", TextView.class);
        target.titleCardView = Utils.findRequiredView(source, R.id.detail_tile_card, "field 'titleCardView'");
        // Bound as NestedScrollView, so the content_wrapper element must be that class or a
        // subclass for the cast check to pass.
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.content_wrapper, "field 'scrollView'", NestedScrollView.class);
        target.creationTextView = Utils.findRequiredViewAsType(source, R.id.creation, "field 'creationTextView'", TextView.class);
        target.lastModificationTextView = Utils.findRequiredViewAsType(source, R.id.last_modification, "field 'lastModificationTextView'", TextView.class);
        target.titleWrapperView = Utils.findRequiredView(source, R.id.title_wrapper, "field 'titleWrapperView'");
        target.tagMarkerView = Utils.findRequiredView(source, R.id.tag_marker, "field 'tagMarkerView'");
        target.snackBarPlaceholder = Utils.findRequiredView(source, R.id.snackbar_placeholder, "field 'snackBarPlaceholder'");
        target.layout_editor = Utils.findRequiredViewAsType(source, R.id.layout_editor, "field 'layout_editor'", AztecToolbar.class);
        // Uses findViewById directly instead of a ButterKnife helper. A missing
        // detail_content_checklist silently leaves the field null, and a view of the wrong class
        // fails with a plain ClassCastException rather than a named message.
        target.toggleChecklistView = source.findViewById(R.id.detail_content_checklist);
        target.searchLayout = Utils.findRequiredView(source, R.id.search_layout, "field 'searchLayout'");
        target.searchQueryView = Utils.findRequiredViewAsType(source, R.id.search_query, "field 'searchQueryView'", TextView.class);
        target.searchCancel = Utils.findRequiredViewAsType(source, R.id.search_cancel, "field 'searchCancel'", ImageButton.class);
        target.mBottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_layout, "field 'mBottomSheetLayout'", LinearLayout.class);
    }

    /**
     * Reverses the constructor by nulling every field it set, so the fragment no longer keeps the
     * detached view tree reachable.
     */
    @Override
    public void unbind() {
        // Reads target into a local so the fields can still be cleared after the instance field is
        // nulled.
        DetailFragment target = this.target;
        // A second call throws because the first one already set target to null, so each binding
        // is unbound exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // This list mirrors the constructor one for one. A field added there must be added here
        // too, or the fragment keeps that view after unbinding.
        target.iv_next = null;
        target.viewManageTags = null;
        target.printLayout = null;
        target.exportLayout = null;
        target.shareLayout = null;
        target.iv_prev = null;
        target.iv_expand_footer = null;
        target.tv_count = null;
        target.tv_character_count = null;
        target.fab_edit = null;
        target.root = null;
        target.notesTagView = null;
        target.iv_cat_image = null;
        target.progress_wheel = null;
        target.progress_wheel_content = null;
        target.viewExpandFooter = null;
        target.title = null;
        target.iv_info = null;
        target.layout_category = null;
        target.iv_tag = null;
        target.tv_category = null;
        target.tv_group = null;
        target.layout_group = null;
        target.content = null;
        target.attachmentsBelow = null;
        target.editorContent = null;
        target.editorContentChecklist = null;
        target.linksBelow = null;
        target.linksAbove = null;
        target.tagsBelow = null;
        target.tagsAbove = null;
        target.layout_attachment_parent = null;
        target.layout_links_parent = null;
        target.mGridView = null;
        target.listviewLinks = null;
        target.locationTextView = null;
        target.toolsView = null;
        target.reminder_layout = null;
        target.reminderIcon = null;
        target.datetime = null;
        target.titleCardView = null;
        target.scrollView = null;
        target.creationTextView = null;
        target.lastModificationTextView = null;
        target.titleWrapperView = null;
        target.tagMarkerView = null;
        target.snackBarPlaceholder = null;
        target.layout_editor = null;
        target.toggleChecklistView = null;
        target.searchLayout = null;
        target.searchQueryView = null;
        target.searchCancel = null;
        target.mBottomSheetLayout = null;
    }
}
