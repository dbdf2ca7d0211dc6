/*
 * Controls an expandable floating action menu inside a ScrollView. It wires the main button's tap
 * and long press, forwards sub-button clicks to a listener by view id, shows or hides the ten
 * sub-buttons, and slides the whole menu off and back onto the screen. The toggle, hide and show
 * paths share three flags: expanded state in fabExpanded, hidden state in fabHidden and permission
 * to reappear in fabAllowed. The listener should be set with setOnFabItemClickedListener before
 * any click reaches it. setOverlay adds an optional backdrop view whose visibility follows the
 * expanded state.
 */
package com.obsavan.android.models.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.models.listeners.OnFabItemClickedListener;
import com.obsavan.android.utils.Utilities;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.List;

public class Fab {
    private FloatingActionsMenu fab;
    private ScrollView fabScrollView;

    /**
     * Chooses which gesture expands the menu. When true, a long press toggles and a tap runs the
     * main action; when false the roles swap and the sub-buttons are wired in init.
     */
    private boolean expandOnLongClick;

    private View noteBtn, fab_checklist, fab_camera, fab_attachment, fab_audio, fab_video, fab_reminder,
            fab_textfromimage, fab_addNotebook, fab_handwriting;

    private boolean fabHidden;
    private boolean fabExpanded;
    /**
     * Starts false, so showFab does nothing until setAllowed(true) is called; hideFab does not
     * check it.
     */
    private boolean fabAllowed;
    private View overlay;

    OnFabItemClickedListener onFabItemClickedListener;

    public Fab(View scrollView, RecyclerView recyclerView, boolean expandOnLongClick) {
        this.fab = scrollView.findViewById(R.id.fab);
        this.fabScrollView = (ScrollView) scrollView;
        this.expandOnLongClick = expandOnLongClick;

        init();
    }

    private void init() {
        fabHidden = false;
        fabExpanded = false;

        AddFloatingActionButton actionB = fab.findViewById(R.id.fab_expand_menu_button);
        // With expandOnLongClick set and the menu collapsed, the tap is the main action; otherwise
        // it toggles, so a tap on an expanded menu always collapses it.
        actionB.setOnClickListener(fabButtonView -> {

            if (!isExpanded() && this.expandOnLongClick) {
                performAction(fabButtonView);
            }

            else {
                performToggle();
            }
        });

        // Long press mirrors the tap: it is the main action when expandOnLongClick is false,
        // otherwise a toggle. Returning true consumes the event so no tap follows.
        actionB.setOnLongClickListener(fabButtonView -> {

            if (!this.expandOnLongClick) {
                performAction(fabButtonView);
            }

            else {
                performToggle();
            }

            return true;
        });

        // Sub-buttons are looked up and given the shared click listener only in this mode; each
        // click reports that button's view id.
        if (!this.expandOnLongClick) {
            noteBtn = fab.findViewById(R.id.fab_note);
            noteBtn.setOnClickListener(onClickListener);

            fab_checklist = fab.findViewById(R.id.fab_checklist);
            fab_checklist.setOnClickListener(onClickListener);

            fab_camera = fab.findViewById(R.id.fab_camera);
            fab_camera.setOnClickListener(onClickListener);

            fab_attachment = fab.findViewById(R.id.fab_attachment);
            fab_attachment.setOnClickListener(onClickListener);

            fab_audio = fab.findViewById(R.id.fab_audio);
            fab_audio.setOnClickListener(onClickListener);

            fab_video = fab.findViewById(R.id.fab_video);
            fab_video.setOnClickListener(onClickListener);

            fab_reminder = fab.findViewById(R.id.fab_reminder);
            fab_reminder.setOnClickListener(onClickListener);

            fab_textfromimage = fab.findViewById(R.id.fab_textfromimage);
            fab_textfromimage.setOnClickListener(onClickListener);

            fab_addNotebook = fab.findViewById(R.id.fab_add_notebook);
            fab_addNotebook.setOnClickListener(onClickListener);

            fab_handwriting = fab.findViewById(R.id.fab_handwriting);
            fab_handwriting.setOnClickListener(onClickListener);

            // manually setting the labels' background color and text color
            setFabTextBackgroundAndColor();
        }
    }

    private void setFabTextBackgroundAndColor() {
        try {
            List<View> childrenFrameLayouts = new ArrayList<>();
            childrenFrameLayouts.add(fab_addNotebook);
            childrenFrameLayouts.add(fab_textfromimage);
            childrenFrameLayouts.add(fab_attachment);
            childrenFrameLayouts.add(fab_audio);
            childrenFrameLayouts.add(fab_camera);
            childrenFrameLayouts.add(fab_checklist);
            childrenFrameLayouts.add(fab_handwriting);
            childrenFrameLayouts.add(fab_reminder);
            childrenFrameLayouts.add(fab_video);
            childrenFrameLayouts.add(noteBtn);

            // Label background uses the theme's colorPrimary, falling back to colorAccent when the
            // attribute does not resolve; text gets the white color resource.
            int textColor = MaterialColors.getColor(fab.getContext(),
                    R.attr.colorPrimary,
                    ObsaVan.getAppContext().getResources().getColor(R.color.colorAccent));

            for (View childrenFrameLayout : childrenFrameLayouts) {
                // the label view is stored as a tag on each button
                TextView tv = ((TextView) childrenFrameLayout.getTag(R.id.fab_label));
                // Buttons without a label tag are skipped; the padding values are raw pixels, not
                // dp.
                if (tv != null) {
                    tv.setBackgroundColor(textColor);
                    tv.setTextColor(ObsaVan.getAppContext().getResources().getColor(R.color.text_white));
                    tv.setPadding(15,5,15,5);
                }
            }
        } catch (Exception ex) {
            // Any failure while styling the labels goes to the shared handler instead of escaping
            // from init.
            Utilities.handleException(ex);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFabItemClickedListener.onFabItemClick(v.getId());
        }
    };

    public void performToggle() {
        // The flag flips first so the visibility, overlay and scroll steps below all read the new
        // state.
        fabExpanded = !fabExpanded;

        final int visibility = fabExpanded ? View.VISIBLE : View.GONE;
        noteBtn.setVisibility(visibility);
        fab_checklist.setVisibility(visibility);
        fab_camera.setVisibility(visibility);
        fab_attachment.setVisibility(visibility);
        fab_audio.setVisibility(visibility);
        fab_video.setVisibility(visibility);
        fab_reminder.setVisibility(visibility);
        fab_textfromimage.setVisibility(visibility);
        fab_addNotebook.setVisibility(visibility);
        fab_handwriting.setVisibility(visibility);

        fab.toggle();
        toggleOverlay();

        // The scroll is posted so it runs after the newly visible buttons are laid out, then moves
        // to the bottom of the scroll view.
        if (fabExpanded && fabScrollView != null) {
            fabScrollView.post(new Runnable() {
                @Override
                public void run() {
                    fabScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    private void toggleOverlay() {
        if (overlay != null) {
            if (fabExpanded) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the menu open, the main button only collapses it; the listener hears the main button's
     * id only while collapsed.
     */
    private void performAction(View view) {
        if (fabExpanded) {
            performToggle();
        } else {
            onFabItemClickedListener.onFabItemClick(view.getId());
        }
    }

    public void showFab() {
        if (fab == null) { return; }

        // Reappears only when allowed and currently hidden, animating translationY back to 0.
        if (!fabAllowed || !fabHidden) { return; }

        animateFab(0, View.VISIBLE, View.VISIBLE);
        fabHidden = false;
    }

    public void hideFab() {
        if (fab == null) { return; }

        if (fabHidden) { return; }

        fab.collapse();
        // Slides the menu down by its height plus bottom margin and marks it GONE when the
        // animation ends: a 56 px menu with a 16 px margin moves 72 px.
        animateFab(fab.getHeight() + getMarginBottom(fab), View.VISIBLE, View.GONE);
        fabHidden = true;
        // The menu was collapsed above, so the expanded flag and overlay are reset to match.
        fabExpanded = false;
        toggleOverlay();
    }

    /**
     * Runs a 200 ms eased translationY animation. visibilityBefore is applied when it starts and
     * visibilityAfter when it ends.
     */
    public void animateFab(final int marginY, final int visibilityBefore, final int visibilityAfter) {
        ViewCompat.animate(fab).setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(200).translationY(marginY).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                fab.setVisibility(visibilityBefore);
            }

            @Override
            public void onAnimationEnd(View view) {
                fab.setVisibility(visibilityAfter);
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
    }

    public void setAllowed(boolean mFabAllowed) {
        this.fabAllowed = mFabAllowed;
    }

    /**
     * Returns 0 when the view's layout params carry no margins.
     */
    private int getMarginBottom(View view) {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    public void setOnFabItemClickedListener(OnFabItemClickedListener onFabItemClickedListener) {
        this.onFabItemClickedListener = onFabItemClickedListener;
    }

    public void setOverlay(int overlayResourceId) {
        // the overlay is created in code and placed right below the fab
        View overlay = new View(this.fabScrollView != null ? this.fabScrollView.getContext() : ObsaVan.getAppContext());

        overlay.setBackgroundResource(overlayResourceId);

        // RelativeLayout params fill the parent, which presumes the fab sits in a RelativeLayout.
        RelativeLayout.LayoutParams overlayLParm = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayLParm);
        overlay.setVisibility(View.GONE);

        // The overlay is visible only while expanded, so tapping it collapses the open menu.
        overlay.setOnClickListener(view -> performToggle());

        ViewGroup parent = (ViewGroup) fab.getParent();
        int index = parent.indexOfChild(fab);
        // Inserting at the fab's current index puts the overlay before the fab in child order, so
        // the fab is drawn above it.
        parent.addView(overlay, index);

        this.overlay = overlay;
    }

    public boolean isExpanded() {
        return fabExpanded;
    }
}
