/*
 * Supplies one set of callbacks for the note editor: checklist changes, Aztec text events, media
 * toolbar options, undo history and text action mode. Each callback looks up a DetailFragment
 * through a weak reference and forwards the event to a matching fragment method. When the fragment
 * is gone, the callback does nothing or returns a fixed default. The getters hand out the same
 * listener objects on each call. destroy sets ten of the fourteen listener fields to null, after
 * which their getters return null.
 */
package com.obsavan.android;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obsavan.android.utils.Utilities;

import it.feio.android.checklistview.interfaces.CheckListChangedListener;

import java.lang.ref.WeakReference;

import org.wordpress.aztec.AztecAttributes;
import org.wordpress.aztec.AztecText;
import org.wordpress.aztec.IHistoryListener;
import org.wordpress.aztec.ITextFormat;
import org.wordpress.aztec.plugins.IMediaToolbarButton;
import org.wordpress.aztec.toolbar.IAztecToolbarClickListener;

public class DetailFragmentEditorListener {

        // Listener informed about check list changes
        private CheckListChangedListener checkListChangedListener = new CheckListChangedListener(){
            @Override
            public void onCheckListChanged() {
                // Only the checklist callback also requires Utilities.isFragmentActive before
                // acting, so content is not scrolled on an inactive fragment; the other callbacks
                // need only a live fragment.
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null && Utilities.isFragmentActive(currentFragment)) {
                    currentFragment.scrollContent();
                }
            }
        };

        /**
         * Returns the same instance on each call until destroy sets the field to null.
         */
        public CheckListChangedListener getCheckListChangedListener() {
            return checkListChangedListener;
        }

        // Listener attached to Aztec to handle the tap events on images
        private AztecText.OnImageTappedListener onImageTappedListener = new AztecText.OnImageTappedListener() {
            @Override
            public void onImageTapped(AztecAttributes attributes, int naturalWidth, int naturalHeight) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    // The image attributes and natural width and height are passed through
                    // unchanged; the fragment decides what a tap does.
                    currentFragment.onImageTapped(attributes, naturalWidth, naturalHeight);
                }
            }
        };

        public AztecText.OnImageTappedListener getOnImageTappedListener() {
            return onImageTappedListener;
        }

        /**
         * Forwards the content-loaded event with no data. destroy leaves this field set, so its
         * getter keeps returning the listener.
         */
        private AztecText.OnContentLoadedListener onContentLoadedListener = new AztecText.OnContentLoadedListener() {
            @Override
            public void onContentLoaded() {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onContentLoaded();
                }
            }
        };

        public AztecText.OnContentLoadedListener getOnContentLoadedListener() {
            return onContentLoadedListener;
        }

        // Listener attached to Aztec to handle the tap events on audio
        private AztecText.OnAudioTappedListener onAudioTappedListener = new AztecText.OnAudioTappedListener() {
            @Override
            public void onAudioTapped(AztecAttributes attributes) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onAudioTapped(attributes);
                }
            }
        };

        public AztecText.OnAudioTappedListener getOnAudioTappedListener() {
            return onAudioTappedListener;
        }

        // Listener attached to Aztec to get informed about the text color selection changes
        private AztecText.OnChangeTextColorSelectedListener onChangeTextColorSelectedListener = new AztecText.OnChangeTextColorSelectedListener() {
            @Override
            public void onChangeTextColorSelected(String selectedText, int currentColor) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onChangeTextColorSelected(selectedText, currentColor);
                }
            }

            @Override
            public boolean onChangeTextHighlightColorSelected(String selectedText, int position) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    // The fragment's boolean answer is returned as is; false is returned when the
                    // fragment has been collected.
                    return currentFragment.onChangeTextHighlightColorSelected(selectedText, position);
                }
                return false;
            }
        };

        public AztecText.OnChangeTextColorSelectedListener getOnChangeTextColorSelectedListener() {
            return onChangeTextColorSelectedListener;
        }

        // Listener attached to Aztec to handle the tap events on links
        private AztecText.OnLinkTappedListener onLinkTappedListener = new AztecText.OnLinkTappedListener() {
            @Override
            public void onLinkTapped(View view, String url) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onLinkTapped(view, url);
                }
            }
        };

        public AztecText.OnLinkTappedListener getOnLinkTappedListener() {
            return onLinkTappedListener;
        }

        // Listener attached to Aztec to insert a date
        private AztecText.OnInsertDateListener onInsertDateListener = new AztecText.OnInsertDateListener() {
            @Override
            public void onInsertDate() {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    // Carries no data: the fragment's showDateDialogForEditor opens the date
                    // dialog itself.
                    currentFragment.showDateDialogForEditor();
                }
            }
        };

        public AztecText.OnInsertDateListener getOnInsertDateListener() {
            return onInsertDateListener;
        }

        // Listener attached to Aztec for the AI assist action
        private AztecText.OnAIAssistListener onAIAssistListener = new AztecText.OnAIAssistListener() {
            @Override
            public void onAIAssist(String noteTitle) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    // Passes the note title given by the editor straight to the fragment's AI
                    // assist dialog.
                    currentFragment.showAIAssistDialog(noteTitle);
                }
            }
        };

        public AztecText.OnAIAssistListener getOnAIAssistListener() {
            return onAIAssistListener;
        }

        private AztecText.OnMediaDeletedListener onMediaDeletedListener = new AztecText.OnMediaDeletedListener() {
            @Override
            public void onMediaDeleted(AztecAttributes attributes) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onMediaDeleted(attributes);
                }
            }

            // Left empty, so only the after-deletion event reaches the fragment.
            @Override
            public void beforeMediaDeleted(AztecAttributes attributes) {

            }
        };

        public AztecText.OnMediaDeletedListener getOnMediaDeletedListener() {
            return onMediaDeletedListener;
        }

        // Listener attached to the photos option in the media toolbar
        private IMediaToolbarButton.IMediaToolbarClickListener onPhotosMediaOptionSelected = new IMediaToolbarButton.IMediaToolbarClickListener() {
            @Override
            public void onClick(View view) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onPhotosMediaOptionSelected();
                }
            }
        };

        public IMediaToolbarButton.IMediaToolbarClickListener getOnPhotosMediaOptionSelected() {
            return onPhotosMediaOptionSelected;
        }

        // Listener attached to the audio option in the media toolbar
        private IMediaToolbarButton.IMediaToolbarClickListener onAudioMediaOptionSelected = new IMediaToolbarButton.IMediaToolbarClickListener() {
            @Override
            public void onClick(View view) {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onAudioOptionSelected();
                }
            }
        };

        public IMediaToolbarButton.IMediaToolbarClickListener getOnAudioMediaOptionSelected() {
            return onAudioMediaOptionSelected;
        }

        /**
         * Every toolbar callback here is empty, and onToolbarMediaButtonClicked always returns
         * false, so no toolbar event reaches the fragment.
         */
        private IAztecToolbarClickListener toolbarClickListener = new IAztecToolbarClickListener() {
            @Override
            public void onToolbarCollapseButtonClicked() {

            }

            @Override
            public void onToolbarExpandButtonClicked() {

            }

            @Override
            public boolean onToolbarMediaButtonClicked() {
                return false;
            }

            @Override
            public void onToolbarFormatButtonClicked(ITextFormat textFormat, boolean isKeyboardShortcut) {

            }

            @Override
            public void onToolbarHeadingButtonClicked() {

            }

            @Override
            public void onToolbarListButtonClicked() {

            }

            @Override
            public void onToolbarHtmlButtonClicked() {

            }
        };

        public IAztecToolbarClickListener getToolbarClickListener() {
            return toolbarClickListener;
        }

        // Forwards undo/redo availability to the fragment
        private IHistoryListener historyListener = new IHistoryListener() {
            @Override
            public void onUndoEnabled() {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onUndoEnabled();
                }
            }

            @Override
            public void onRedoEnabled() {
                DetailFragment currentFragment = detailFragmentWeakReference != null ? detailFragmentWeakReference.get() : null;
                if (currentFragment != null) {
                    currentFragment.onRedoEnabled();
                }
            }

            @Override
            public void onUndo() {

            }

            @Override
            public void onRedo() {

            }
        };

        public IHistoryListener getHistoryListener() {
            return historyListener;
        }

        /**
         * Set once by the constructor and never cleared, including by destroy. Holding it weakly
         * lets the garbage collector reclaim the fragment while these listeners are still
         * registered with the editor.
         */
        private WeakReference<DetailFragment> detailFragmentWeakReference;

        public DetailFragmentEditorListener(DetailFragment fragment) {
           detailFragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Only creation is delegated. Returning true from onCreateActionMode lets the action mode
         * start even when the fragment is gone. Returning false from onPrepareActionMode and
         * onActionItemClicked reports no menu update and no handled item.
         */
        private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                if (detailFragmentWeakReference != null && detailFragmentWeakReference.get() != null) {
                    detailFragmentWeakReference.get().onCreateActionMode(actionMode, menu);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        };

        public ActionMode.Callback getActionModeCallback() {
            return actionModeCallback;
        }

        /**
         * Clears only this object's fields; listener instances already passed to the editor stay
         * with their holders. The content-loaded, insert-date, AI assist and action mode fields
         * are not cleared.
         */
        public void destroy() {
            try {
                onAudioTappedListener = null;
                onChangeTextColorSelectedListener = null;
                historyListener = null;
                onImageTappedListener = null;
                onLinkTappedListener = null;
                onMediaDeletedListener = null;
                toolbarClickListener = null;
                onAudioMediaOptionSelected = null;
                onPhotosMediaOptionSelected = null;
                checkListChangedListener = null;
            } catch (Exception e) {
                // no-op
            }
        }
}
