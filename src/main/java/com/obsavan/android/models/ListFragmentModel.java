/*
 * Keeps the list screen's state in a LiveData holding a ListDataModel and rebuilds it on demand.
 * loadRequiredData runs buildListModel on the app's background scheduler. That method copies the
 * search and selection fields from the current value, resolves a navigation string through
 * getNavigation, and looks up the matching category, tag or group in DbHelper. The new model is
 * then posted back. Fields that are not copied, such as the undo maps, export settings and trash
 * or archive flags, start again at their defaults on every load.
 */
package com.obsavan.android.models;

import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obsavan.android.ObsaVan;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.TextHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ListFragmentModel extends ViewModel {


    /**
     * Starts with an empty ListDataModel, so getListDataModel is non-null before the first load.
     * Each load then replaces the value with a new instance rather than changing the old one.
     */
    private final MutableLiveData<ListDataModel> uiState;

    public ListFragmentModel() {
        uiState = new MutableLiveData<>(new ListDataModel());
    }

    public LiveData<ListDataModel> getUiState() {
        return uiState;
    }

    /**
     * Returns whatever value is current; buildListModel reads it from a background thread to copy
     * state forward into the next model.
     */
    public ListDataModel getListDataModel() {
        return getUiState().getValue();
    }

    /**
     * The Callable does the work and publishes its result itself; the returned Boolean only feeds
     * the empty subscriber. Nothing runs on the calling thread, so callers see the new state only
     * through observers of getUiState.
     */
    public void loadRequiredData(final String navParam, final Intent intent, final boolean updateTitle) {
        Observable.fromCallable(() -> {
            ListDataModel listDataModel = buildListModel(navParam, intent, updateTitle);
            // Uses postValue rather than setValue because this runs on the background scheduler,
            // and LiveData hands the value to observers on the main thread.
            uiState.postValue(listDataModel);
            return true;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
        });

    }

    /**
     * Returns a fresh model so observers always get a new object. The search query, tags, label
     * state, action-mode flags and the selection survive reloads because they are copied from the
     * current value when one exists.
     */
    private ListDataModel buildListModel(String navParam, Intent intent, boolean updateTitle) {
        ListDataModel listDataModel = getListDataModel();

        ListDataModel mListDataModel = new ListDataModel();
        if (listDataModel != null) {
            mListDataModel.setSearchTags(listDataModel.getSearchTags());
            mListDataModel.setSearchTagsString(listDataModel.getSearchTagsString());
            mListDataModel.setSearchLabelActive(listDataModel.isSearchLabelActive());
            mListDataModel.setSearchQuery(listDataModel.getSearchQuery());
            mListDataModel.setKeepActionMode(listDataModel.keepActionMode);
            mListDataModel.setGoBackOnToggleSearchLabel(listDataModel.goBackOnToggleSearchLabel);
            // The selection list is passed by reference, so the old and new models share one list.
            mListDataModel.setSelectedNotes(listDataModel.getSelectedNotes());
        }


        // Primary navigation
        String navigation = getNavigation(intent, navParam);
        DbHelper db = DbHelper.getInstance();
        // The null checks below cover a navigation string that has no matching category.
        Category navCategory = db.getCategory(navigation);
        mListDataModel.setNavigationCategory(navCategory);

        // Carries the password-checked flag over only when the newly loaded category has the same
        // id as the previous one, so reloading the same category keeps it. Any other category
        // keeps whatever flag its freshly loaded object has.
        if (navCategory != null && listDataModel != null && listDataModel.getNavigationCategory() != null) {
            if (StringUtils.equals(navCategory.getId(), listDataModel.getNavigationCategory().getId())) {
                navCategory.setPasswordChecked(listDataModel.getNavigationCategory().isPasswordChecked());
            }
        }

        // Secondary navigation (tags and groups)
        if (Navigation.getNavigationType() == 9) {
            mListDataModel.setNavigationTag(db.getTag(Navigation.getNavigationText()));
        }

        if (Navigation.getNavigationType() == 7) {
            mListDataModel.setNavigationGroup(db.getGroup(Navigation.getNavigationText()));
        }

        mListDataModel.setIntent(intent);
        mListDataModel.setUpdateTitle(updateTitle);
        // Marks a model produced by a load, which the empty initial model is not.
        mListDataModel.setLoaded(true);
        mListDataModel.setNavigation(navigation);

        return mListDataModel;
    }


    /**
     * Picks the navigation string by precedence: a non-empty category_id extra, then a non-empty
     * saved widget query, then navParam, then the global navigation text when navParam is empty.
     * The widget overrides apply only to intents with the widget action and a widget_id extra.
     * Example: with navParam empty, widget 5 having a saved widgetquery_5 value, and category_id
     * "12", the result is "12"; without category_id it is the checked widget query.
     */
    private String getNavigation(Intent intent, String navParam) {
        if (StringUtils.isEmpty(navParam)) {
            navParam = Navigation.getNavigationText();
        }

        if (intent != null && "action_widget_show_list".equals(intent.getAction())
                && intent.hasExtra("widget_id")) {
            String widgetId = null;
            if (intent.hasExtra("widget_id")) {
                // The extra is read as an Object and converted with toString, so numeric and
                // string widget ids both build the same preference key.
                widgetId = intent.getExtras().get("widget_id").toString();
            }
            if (widgetId != null) {
                // A missing preference yields the empty string, which the emptiness check below
                // treats as no override.
                String shortcutFilter = ObsaVan.getSharedPreferences()
                        .getString("widgetquery_" + widgetId, "");
                shortcutFilter = TextHelper.checkIntentCategory(shortcutFilter);
                // Only a non-empty result of checkIntentCategory replaces navParam.
                if (!TextUtils.isEmpty(shortcutFilter)) {
                    navParam = shortcutFilter;
                }
            }

            // If a category is passed as intent extra it will be the intent filter
            if (intent.hasExtra("category_id")) {
                String categoryId = intent.getStringExtra("category_id");
                if (!TextUtils.isEmpty(categoryId)) {
                    navParam = categoryId;
                }
            }
        }
        return navParam;
    }

    /**
     * Mutable state for the list screen. Setters change the instance that observers already hold
     * without notifying them, since only loadRequiredData publishes a new value.
     */
    public static final class ListDataModel {
        private String navigation;
        private String searchQuery;
        /**
         * Null until set, while searchTagsString starts empty.
         */
        private ArrayList<String> searchTags;
        private String searchTagsString = "";
        private boolean goBackOnToggleSearchLabel = false;
        private boolean searchLabelActive = false;
        private List<Note> selectedNotes = new ArrayList<>();
        private boolean keepActionMode = false;
        private boolean undoTrash = false;
        private boolean trash;
        private boolean sendToArchive;
        private boolean undoArchive = false;
        private boolean undoCategorize = false;
        private boolean loaded;
        private boolean updateTitle;
        private Category undoCategorizeCategory = null;
        /**
         * A TreeMap, so iteration follows ascending integer keys.
         */
        private SortedMap<Integer, Note> undoNotesMap = new TreeMap<>();
        /**
         * Keyed by Note, so lookups rely on Note's equals and hashCode.
         */
        private Map<Note, Category> undoCategoryMap = new HashMap<>();
        private Map<Note, Boolean> undoArchivedMap = new HashMap<>();

        private Intent intent;
        private Category navigationCategory;
        private Tag navigationTag;
        private boolean havingImages;
        private String writeFilePath;
        /**
         * Holds -1 until an export type is set.
         */
        private int exportType = -1;
        private String exportContent;
        private Group navigationGroup;


        public String getExportContent() {
            return exportContent;
        }

        public void setExportContent(String exportContent) {
            this.exportContent = exportContent;
        }

        public boolean isHavingImages() {
            return havingImages;
        }

        public void setHavingImages(boolean havingImages) {
            this.havingImages = havingImages;
        }

        public String getWriteFilePath() {
            return writeFilePath;
        }

        public void setWriteFilePath(String writeFilePath) {
            this.writeFilePath = writeFilePath;
        }

        public int getExportType() {
            return exportType;
        }

        public void setExportType(int exportType) {
            this.exportType = exportType;
        }

        public String getNavigation() {
            return navigation;
        }

        public void setNavigation(String navigation) {
            this.navigation = navigation;
        }

        public String getSearchQuery() {
            return searchQuery;
        }

        public void setSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery;
        }

        public ArrayList<String> getSearchTags() {
            return searchTags;
        }

        public void setSearchTags(ArrayList<String> searchTags) {
            this.searchTags = searchTags;
        }

        public String getSearchTagsString() {
            return searchTagsString;
        }

        public void setSearchTagsString(String searchTagsString) {
            this.searchTagsString = searchTagsString;
        }

        public boolean isGoBackOnToggleSearchLabel() {
            return goBackOnToggleSearchLabel;
        }

        public void setGoBackOnToggleSearchLabel(boolean goBackOnToggleSearchLabel) {
            this.goBackOnToggleSearchLabel = goBackOnToggleSearchLabel;
        }

        public boolean isSearchLabelActive() {
            return searchLabelActive;
        }

        public void setSearchLabelActive(boolean searchLabelActive) {
            this.searchLabelActive = searchLabelActive;
        }

        public List<Note> getSelectedNotes() {
            return selectedNotes;
        }

        public void setSelectedNotes(List<Note> selectedNotes) {
            this.selectedNotes = selectedNotes;
        }

        public boolean isSendToArchive() {
            return sendToArchive;
        }

        public void setSendToArchive(boolean sendToArchive) {
            this.sendToArchive = sendToArchive;
        }

        public boolean isTrash() {
            return trash;
        }

        public void setTrash(boolean trash) {
            this.trash = trash;
        }

        public boolean isKeepActionMode() {
            return keepActionMode;
        }

        public void setKeepActionMode(boolean keepActionMode) {
            this.keepActionMode = keepActionMode;
        }

        public boolean isUndoTrash() {
            return undoTrash;
        }

        public void setUndoTrash(boolean undoTrash) {
            this.undoTrash = undoTrash;
        }

        public boolean isUndoArchive() {
            return undoArchive;
        }

        public void setUndoArchive(boolean undoArchive) {
            this.undoArchive = undoArchive;
        }

        public boolean isUndoCategorize() {
            return undoCategorize;
        }

        public void setUndoCategorize(boolean undoCategorize) {
            this.undoCategorize = undoCategorize;
        }

        public Category getUndoCategorizeCategory() {
            return undoCategorizeCategory;
        }

        public void setUndoCategorizeCategory(Category undoCategorizeCategory) {
            this.undoCategorizeCategory = undoCategorizeCategory;
        }

        /**
         * The three undo maps have no setters; callers fill and clear the returned maps in place.
         */
        public SortedMap<Integer, Note> getUndoNotesMap() {
            return undoNotesMap;
        }

        public Map<Note, Category> getUndoCategoryMap() {
            return undoCategoryMap;
        }

        public Map<Note, Boolean> getUndoArchivedMap() {
            return undoArchivedMap;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public void setUpdateTitle(boolean updateTitle) {
            this.updateTitle = updateTitle;
        }

        public Group getNavigationGroup() {
            return navigationGroup;
        }

        public void setNavigationGroup(Group navigationGroup) {
            this.navigationGroup = navigationGroup;
        }

        public Category getNavigationCategory() {
            return navigationCategory;
        }

        public void setNavigationCategory(Category navigationCategory) {
            this.navigationCategory = navigationCategory;
        }

        public Tag getNavigationTag() {
            return navigationTag;
        }

        public void setNavigationTag(Tag navigationTag) {
            this.navigationTag = navigationTag;
        }
    }

}
