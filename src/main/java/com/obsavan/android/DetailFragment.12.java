package com.obsavan.android;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.ui.TagView;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecText;

/**
 * Shows one note in an Aztec editor, with in-note search, the options menu state and the bottom
 * sheet. It receives geo results through OnGeoUtilResultListener.
 */
public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {
    @BindView(R.id.layout_links_parent)
    RelativeLayout layout_links_parent;
    @BindView(R.id.tools)
    ViewGroup toolsView;
    @BindView(R.id.bottom_sheet_layout)
    LinearLayout mBottomSheetLayout;
    @BindView(R.id.layout_bottom_footer)
    View viewExpandFooter;
    @BindView(R.id.search_layout)
    View searchLayout;
    @BindView(R.id.detail_content)
    AztecText content;

    @BindView(R.id.content_wrapper)
    NestedScrollView scrollView;
    @BindView(R.id.detail_tile_card)
    View titleCardView;
    @BindView(R.id.note_tags)
    TagView notesTagView;

    private Handler searchHandler = new Handler();
    /**
     * The lambda reads this.pattern when it runs, not when it is created. executeSearch only has
     * to set the field before posting, and the latest value is searched.
     */
    private Runnable searchTask = () -> startSearch(this.pattern);
    private String pattern;
    /**
     * Indexes returned by findWordIndexes for the highlighted content. goToSearchResultIndex
     * passes them to the text layout as offsets.
     */
    private List<Integer> searchResultIndexes = new ArrayList<>();
    /**
     * Position in searchResultIndexes. A new search with matches resets it to 0.
     */
    private int currentIndex = 0;

    private DetailFragmentModel detailFragmentModel;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private TextView searchStats;

    private BottomSheetBehavior sheetBehavior;

    Aztec aztec;
    private String searchQuery;

    /**
     * Does nothing until the data is loaded and noteTmp is set. With hide true, most actions are
     * hidden; this is used while the search field has focus. Later assignments win: the group-note
     * block and the checks after it override add_shortcut, trash, copy_link and share values set
     * earlier.
     */
    private void setActionItemsVisibility(Menu menu, boolean hide) {
        if (detailFragmentModel.getDetailDataModel().isLoaded() && detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
            boolean isDrawerOpen = getMainActivity() != null && getMainActivity().getDrawerLayout() != null && getMainActivity().getDrawerLayout().isDrawerOpen(GravityCompat.START);
            // True when noteTmp has no _id.
            boolean sharedNote = !(detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().get_id() != null);
            // Not null-checked, so the menu must always contain menu_search.
            menu.findItem(R.id.menu_search).setVisible(!isDrawerOpen);
            if (menu.findItem(R.id.menu_lock) != null) {
                menu.findItem(R.id.menu_lock).setVisible(!detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked() && !hide);
            }
            if (menu.findItem(R.id.menu_unlock) != null) {
                menu.findItem(R.id.menu_unlock).setVisible(detailFragmentModel.getDetailDataModel().getNoteTmp().isLocked() && !hide);
            }
            MenuItem menuItemPinToTop = menu.findItem(R.id.menu_pin_to_top);
            if (menuItemPinToTop != null) {
                menuItemPinToTop.setChecked(detailFragmentModel.getDetailDataModel().getNoteTmp().isPinToTop());
            }
            if (menu.findItem(R.id.menu_checklist_on) != null) {
                menu.findItem(R.id.menu_checklist_on).setVisible(!(detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist()));
            }
            if (menu.findItem(R.id.menu_checklist_off) != null) {
                menu.findItem(R.id.menu_checklist_off).setVisible(detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist());
            }
            if (detailFragmentModel.getDetailDataModel().getNoteTmp().isTrashed()) {
                // Not null-checked, so the menu must contain these two items whenever a trashed
                // note is shown.
                menu.findItem(R.id.menu_untrash).setVisible(!hide);
                menu.findItem(R.id.menu_delete).setVisible(!hide);
            } else {
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_add_widget) != null) {
                    menu.findItem(R.id.menu_add_widget).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_history) != null) {
                    menu.findItem(R.id.menu_history).setVisible(!sharedNote && !hide);
                }
                if (menu.findItem(R.id.menu_archive) != null) {
                    menu.findItem(R.id.menu_archive).setVisible(!sharedNote && !detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived() && !hide);
                }
                if (menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(!sharedNote && detailFragmentModel.getDetailDataModel().getNoteTmp().isArchived() && !hide);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(!sharedNote && !hide);
                }
            }
            if (menu.findItem(R.id.menu_copy_link) != null) {
                menu.findItem(R.id.menu_copy_link).setVisible(!sharedNote && !hide);
            }
            if (menu.findItem(R.id.menu_insert_link) != null) {
                menu.findItem(R.id.menu_insert_link).setVisible(!detailFragmentModel.getDetailDataModel().getNoteTmp().isChecklist() && !hide);
            }
            if (Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
                if (menu.findItem(R.id.menu_location_based_reminder) != null) {
                    menu.findItem(R.id.menu_location_based_reminder).setVisible(false);
                }
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(false);
                }
                // Both items must exist, but only menu_unarchive is changed; menu_archive keeps
                // its earlier value.
                if (menu.findItem(R.id.menu_archive) != null && menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(false);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(false);
                }
                if (menu.findItem(R.id.menu_discard_changes) != null) {
                    menu.findItem(R.id.menu_discard_changes).setVisible(false);
                }
                if (menu.findItem(R.id.menu_share_obsavan) != null) {
                    menu.findItem(R.id.menu_share_obsavan).setVisible(false);
                }
                if (menu.findItem(R.id.menu_copy_link) != null) {
                    menu.findItem(R.id.menu_copy_link).setVisible(false);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(false);
                }
            } else {
                if (menu.findItem(R.id.menu_location_based_reminder) != null) {
                    menu.findItem(R.id.menu_location_based_reminder).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_share_obsavan) != null) {
                    menu.findItem(R.id.menu_share_obsavan).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_discard_changes) != null) {
                    menu.findItem(R.id.menu_discard_changes).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_copy_link) != null) {
                    menu.findItem(R.id.menu_copy_link).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_category) != null) {
                    menu.findItem(R.id.menu_category).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_add_shortcut) != null) {
                    menu.findItem(R.id.menu_add_shortcut).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_archive) != null && menu.findItem(R.id.menu_unarchive) != null) {
                    menu.findItem(R.id.menu_unarchive).setVisible(!hide);
                }
                if (menu.findItem(R.id.menu_trash) != null) {
                    menu.findItem(R.id.menu_trash).setVisible(!hide);
                }
            }
            if (menu.findItem(R.id.menu_export) != null) {
                menu.findItem(R.id.menu_export).setVisible(!hide);
            }
            // Runs after both branches, so without a logged-in user the share item is always
            // hidden.
            if (menu.findItem(R.id.menu_share_obsavan) != null && ObsaVan.getInstance().getLoggedInUser() == null) {
                menu.findItem(R.id.menu_share_obsavan).setVisible(false);
            }
            if (menu.findItem(R.id.menu_color) != null) {
                menu.findItem(R.id.menu_color).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_attachment) != null) {
                menu.findItem(R.id.menu_attachment).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_share) != null) {
                menu.findItem(R.id.menu_share).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_save) != null) {
                menu.findItem(R.id.menu_save).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_tags) != null) {
                menu.findItem(R.id.menu_tags).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_pin_to_top) != null) {
                menu.findItem(R.id.menu_pin_to_top).setVisible(!hide);
            }
            if (menu.findItem(R.id.menu_pin_to_top) != null) {
                menu.findItem(R.id.menu_pin_to_top).setVisible(!hide);
            }
            // With history off, undo and redo are hidden. With it on, each is enabled only when
            // the editor history has a step in that direction.
            if (!Utilities.isHistoryEnabled()) {
                if (menu.findItem(R.id.redo) != null) {
                    menu.findItem(R.id.redo).setVisible(false);
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setVisible(false);
                }
                if (menu.findItem(R.id.menu_fullscreen) != null) {
                    menu.findItem(R.id.menu_fullscreen).setVisible(!hide);
                }
            } else {
                if (menu.findItem(R.id.redo) != null) {
                    menu.findItem(R.id.redo).setEnabled(this.aztec != null && this.aztec.getVisualEditor().history.redoValid());
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setEnabled(aztec != null && this.aztec.getVisualEditor().history.undoValid());
                }
                if (menu.findItem(R.id.menu_fullscreen) != null) {
                    menu.findItem(R.id.menu_fullscreen).setVisible(!hide);
                    // Moves fullscreen into the overflow when undo and redo take the toolbar
                    // slots.
                    menu.findItem(R.id.menu_fullscreen).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
                if (menu.findItem(R.id.redo) != null) {
                    menu.findItem(R.id.redo).setVisible(!hide);
                }
                if (menu.findItem(R.id.undo) != null) {
                    menu.findItem(R.id.undo).setVisible(!hide);
                }
            }
        }
    }

    /**
     * Callers pass currentIndex++ or currentIndex--, so the value before the step arrives here. An
     * out-of-range index scrolls nowhere and clamps currentIndex. Example with 3 results: at 2,
     * "down" scrolls to the third and leaves 3; the next "down" passes 3 and resets to 2. With no
     * results, a non-negative index sets currentIndex to -1.
     */
    private void goToSearchResultIndex(int index) {
        try {
            if (index > -1 && searchResultIndexes.size() > index) {
                // Get the index.
                int rightIndex = searchResultIndexes.get(index);
                // Get the line of the index.
                int line = content.getLayout().getLineForOffset(rightIndex);
                // Get the top of the line.
                int top = content.getLayout().getLineTop(line) + content.getTop();
                // Scroll.
                scrollView.scrollTo(0, top);
            } else {
                if (index < 0) {
                    currentIndex = 0;
                } else {
                    currentIndex = searchResultIndexes.size() -1;
                }
            }
        } catch (Exception e) {
            // Covers a layout that is still null before the first layout pass; the scroll is just
            // skipped.
            Utilities.handleException(e);
        }
    }

    /**
     * Returns early without an activity. It is called again from the expand listener if searchView
     * was never created.
     */
    private void initSearchView(final Menu menu) {
        if (getMainActivity() == null) {
            return;
        }
        searchMenuItem = menu.findItem(R.id.menu_search);
        final SearchManager searchManager = (SearchManager) getMainActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            try {
                searchView.setQueryHint(getMainActivity().getResources().getString(R.string.search_hint));
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
            // Assumes current activity is the searchable activity
            Maybe.fromCallable((Callable<SearchableInfo>) () -> {
                        if (Utilities.isFragmentActive(this)) {
                            return searchManager.getSearchableInfo(getMainActivity().getComponentName());
                        }
                        return null;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(searchableInfo -> {
                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                            if (searchableInfo != null && searchView != null) {
                                searchView.setSearchableInfo(searchableInfo);
                                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                            }
                        }
                    })
                    .subscribe();
            // Focusing the query field hides the editing actions.
            searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    setActionItemsVisibility(menu, true);
                }
            });
            searchView.setOnSearchClickListener(v -> {
            });
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // Never reset on collapse, so only the first change event this listener ever
                // receives is skipped.
                boolean searchPerformed = false;

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clears the local and global search string, removes highlighting and asks the
                    // activity to rebuild the menu.
                    searchQuery = null;
                    ObsaVan.getInstance().setSearchString(null);
                    toggleSearchLabel(false);
                    clearSearch();
                    getMainActivity().supportInvalidateOptionsMenu();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (searchView == null) {
                        initSearchView(menu);
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String searchText) {
                            // Submitting is consumed without action; searching runs from text
                            // changes only.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String text) {
                            // The first change event is skipped; later ones run the search.
                            if (searchLayout != null && searchPerformed && isAdded()) {
                                searchQuery = text;
                                executeSearch(text);
                                return true;
                            } else {
                                searchPerformed = true;
                                return false;
                            }
                        }
                    });
                    return true;
                }
            });

            try {
                View toolbar = getMainActivity().getToolbar();
                // Square buttons two-thirds of the toolbar height, e.g. 168 px gives 112 px. If
                // the toolbar is not laid out yet its height is 0, and so are the buttons.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(toolbar.getHeight() * 2 / 3, toolbar.getHeight() * 2 / 3);

                final Button rightButton = new Button(getContext());
                final int textColor = getResources().getColor(R.color.text_white);
                final Drawable rightDrawable = getResources().getDrawable(R.drawable.ic_chevron_down);
                // mutate() gives this drawable its own state, so the tint does not reach other
                // users of the same resource.
                rightDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                rightButton.setBackground(rightDrawable);

                final Button leftButton = new Button(getContext());
                final Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_chevron_up);
                leftDrawable.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

                // Down moves to the next match, up to the previous one.
                rightButton.setOnClickListener(v -> goToSearchResultIndex(currentIndex++));
                leftButton.setOnClickListener(v -> goToSearchResultIndex(currentIndex--));

                leftButton.setBackground(leftDrawable);
                searchStats = new TextView(getContext());
                ((LinearLayout) searchView.getChildAt(0)).addView(searchStats);
                ((LinearLayout) searchView.getChildAt(0)).addView(leftButton, param);
                ((LinearLayout) searchView.getChildAt(0)).addView(rightButton, param);
                ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Restores the unhighlighted text first, then builds the highlighted HTML on an io thread.
     */
    private void startSearch(final String pattern) {
        showProgressBar(R.string.please_wait);
        handleSearchHighlightRemoval(true);
        KeyboardUtils.hideKeyboard(searchView);
        Observable.fromCallable(() -> {
                    String content = getNoteContent();
                    try {
                        // The pattern is the format argument, not the format, so a "%" typed in
                        // the search is not treated as a format specifier.
                        String replacementText = String.format(Utilities.isDarkThemeEnabled() ? "<span style=\"color:#eff213;\" >%s</span>" : "<span style=\"color:#dfe065;\" >%s</span>", pattern);
                        // Stores the plain text before highlighting, so
                        // handleSearchHighlightRemoval can reload it.
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setContent(content);
                        // Literal, case-insensitive match. Each match is replaced by the pattern
                        // as typed, so "Note" searched as "note" shows as "note" while
                        // highlighted.
                        content = StringUtils.replaceIgnoreCase(content, pattern, replacementText);
                        searchResultIndexes.clear();
                        searchResultIndexes.addAll(Utilities.findWordIndexes(content, replacementText));
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                    return content;
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contentBuilder -> {
                    hideProgressBar();
                    // With no matches the editor is not reloaded; the highlight was already
                    // removed at the start.
                    if (!searchResultIndexes.isEmpty()) {
                        if (aztec != null) {
                            aztec.getVisualEditor().fromHtml(contentBuilder, true);
                            // Marks the highlight present so a later removal call will undo it.
                            detailFragmentModel.getDetailDataModel().setHighlightNotPresent(false);
                            currentIndex = 0;
                            goToSearchResultIndex(0);
                        }
                    }
                });
    }

    /**
     * Debounces by 1000 ms. Patterns of 1–2 characters are ignored and do not cancel a pending
     * search. Typing "a", "ab", "abc" schedules only "abc"; "abcd" within a second replaces it.
     */
    private void executeSearch(final String pattern) {
        if (TextUtils.isEmpty(pattern) || pattern.length() >= 3) {
            if (searchHandler == null) {
                searchHandler = new Handler();
            }
            if (searchTask == null) {
                searchTask = () -> startSearch(pattern);
            }
            // Cancels any pending search; this handler posts nothing else here.
            searchHandler.removeCallbacksAndMessages(null);
            this.pattern = pattern;
            // An empty pattern cancels the pending search and removes the highlight only if the
            // last search had results.
            if (TextUtils.isEmpty(pattern)) {
                if (!searchResultIndexes.isEmpty()) {
                    searchResultIndexes.clear();
                    currentIndex = 0;
                    handleSearchHighlightRemoval(true);
                }
            } else {
                searchHandler.postDelayed(searchTask, 1000);
            }
        }
    }

    /**
     * Reloads the stored plain content when a highlight is shown and the editor has focus or force
     * is true, then refreshes the menu.
     */
    private void handleSearchHighlightRemoval(boolean force) {
        try {
            if (!detailFragmentModel.getDetailDataModel().isHighlightNotPresent() &&
                    content != null && (content.hasFocus() || force) &&
                    aztec != null && detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                aztec.getVisualEditor().fromHtml(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent(), true);
                detailFragmentModel.getDetailDataModel().setHighlightNotPresent(true);
                getMainActivity().supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * When showing, a view is only touched if it is not already visible.
     */
    private void showAndHideTitleAndToolbar(boolean show) {
        try {
            if (!show) {
                if (getMainActivity() != null && getMainActivity().getToolbar() != null) {
                    getMainActivity().getToolbar().setVisibility(View.GONE);
                }
                if (titleCardView != null) {
                    titleCardView.setVisibility(View.GONE);
                }
            } else {
                if (getMainActivity() != null && getMainActivity().getToolbar() != null && getMainActivity().getToolbar().getVisibility() != View.VISIBLE) {
                    getMainActivity().getToolbar().setVisibility(View.VISIBLE);
                }
                if (titleCardView != null && titleCardView.getVisibility() != View.VISIBLE) {
                    titleCardView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Only acts while the bottom sheet is visible. On phones with an editor it also hides the
     * title and toolbar in landscape and shows them in portrait.
     */
    private void shrinkLayouts() {
        if (mBottomSheetLayout != null && mBottomSheetLayout.getVisibility() != View.GONE) {
            toolsView.setPaddingRelative(0, 0, 0, 0);
            viewExpandFooter.setVisibility(View.GONE);
            // Collapses the sheet first, so its behavior is not left expanded while the sheet is
            // gone.
            if (sheetBehavior != null && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            mBottomSheetLayout.setVisibility(View.GONE);

            if (getMainActivity() != null) {
                getMainActivity().hideAd();
            }
            if (layout_links_parent != null) {
                layout_links_parent.setVisibility(View.GONE);
            }
            if (notesTagView != null) {
                notesTagView.setVisibility(View.GONE);
            }
            int orientation = getResources().getConfiguration().orientation;
            if (!Utilities.isTablet() && aztec != null && aztec.getVisualEditor() != null) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showAndHideTitleAndToolbar(false);
                } else {
                    showAndHideTitleAndToolbar(true);
                }
            }
        }
    }
}
