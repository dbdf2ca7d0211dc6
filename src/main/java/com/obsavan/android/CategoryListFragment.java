/*
 * Shows the notebook categories as a flat RecyclerView list in which expanded parents are followed
 * by their descendant rows, with expand and collapse, multi-selection through a contextual action
 * mode, and add, edit and delete. Loading runs in a background NotebooksLoaderTask, and its
 * NotebooksLoadedEvent rebuilds the adapter, carrying over each category's expansion state and
 * dropping the rows of collapsed parents. Results from the category editor (request code 1) patch
 * the adapter in place, then post a CategoriesUpdatedEvent tagged with this class's simple name so
 * that this fragment's own subscriber skips a full reload. Selection is held both in
 * selectedCategories and in the adapter's selected positions, and ending the action mode clears
 * both.
 */
package com.obsavan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedNavDrawerClosedEvent;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.async.bus.NotebooksLoadedEvent;
import com.obsavan.android.async.bus.NotesListUpdatedEvent;
import com.obsavan.android.async.notes.NotebooksLoaderTask;
import com.obsavan.android.databinding.FragmentCategoryListBinding;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.adapters.NotebookAdapter;
import com.obsavan.android.models.listeners.OnViewTouchedListener;
import com.obsavan.android.utils.Utilities;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryListFragment extends BaseFragment implements OnViewTouchedListener {


    private FragmentCategoryListBinding binding;
    private NotebookAdapter listAdapter;
    private ActionMode actionMode;
    private Menu menu;
    /**
     * Categories picked while the action mode is open; toggleListViewItem and selectAllNotebooks
     * keep it in step with the adapter's selected positions, and it is cleared when the mode is
     * destroyed and at the end of deleteNotebooks.
     */
    private final List<Category> selectedCategories = new ArrayList<>();
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
    /**
     * Read by onPause: while false, pausing the fragment finishes any open action mode.
     */
    private boolean keepActionMode=false;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; init and the
     * loaded-list handler post deferred UI work through it.
     */
    private Handler handler =new Handler();

    @Override
    public void initialized(Intent intent) {
        initNotebooksList(getMainActivity().getIntent());
    }

    /**
     * Reacts only while the fragment is active, so a new intent delivered to a detached or
     * finishing fragment does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NewIntentReceivedEvent event) {
        if(Utilities.isFragmentActive(CategoryListFragment.this)) {
            checkIntentAndInitialize(getActivity().getIntent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so bus events posted while the fragment is
        // stopped are not delivered here; the two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState!=null)
            keepActionMode=false;
        binding =FragmentCategoryListBinding.inflate(inflater,container,false);
        return binding.getRoot();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the activity's navigationTmp from saved state before init runs.
        if(savedInstanceState!=null)
            getMainActivity().navigationTmp = savedInstanceState.getString("navigationTmp");
        init();
    }

    private void init() {
        initListView();
        // Makes the progress wheel opaque and the list transparent; animateListView reverses this
        // once NotebooksLoadedEvent arrives.
        showLoader();
        initFab();
        initTitle();
        // Posting defers the password check until the current view setup has finished, and the
        // null check covers the fragment being detached before the runnable runs.
        handler.post(() -> {
            if(getActivity()!=null)
                checkPassword(getMainActivity().getIntent(),null);
        });
    }

    private void initFab() {
        binding.fabAdd.setOnClickListener(v -> addNotebook());
    }

    private void initTitle() {
        getMainActivity().setActionBarTitle(Utilities.getString(R.string.categories));
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels every queued and shown Crouton message so none of them outlives this screen.
        Crouton.cancelAllCroutons();
        if(!keepActionMode && getActionMode()!=null) {
            getActionMode().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void finishActionMode() {
        if (getActionMode() != null) {
            getActionMode().finish();
        }
    }

    /**
     * Flips the tapped row in or out of the selection: a newly selected row gets the selected
     * background, and a deselected row gets its drawable back from the adapter.
     * prepareActionModeMenu dereferences the action mode, so this must only run while a mode is
     * open.
     */
    private void toggleListViewItem(View view, int position) {
        final Category category = listAdapter.getItem(position);
        View cardLayout = view.findViewById(R.id.card_layout);
        if (!getSelectedNotebooks().contains(category)) {
            getSelectedNotebooks().add(category);
            listAdapter.addSelectedItem(position);
            cardLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.list_bg_selected));
        } else {
            getSelectedNotebooks().remove(category);
            listAdapter.removeSelectedItem(position);
            listAdapter.restoreDrawable(position);
        }
        prepareActionModeMenu();
        // Deselecting the last selected row, for example going from 1 selected to 0, ends the
        // action mode.
        if(getSelectedNotebooks().isEmpty()){
            finishActionMode();
        }
    }


    /**
     * Returns false, leaving the long press unhandled, when a mode is already open. Otherwise
     * startSupportActionMode invokes ModeCallback.onCreateActionMode, which stores actionMode, so
     * the toggle that follows finds the mode set.
     */
    public boolean handleListLongClick(View view, int position) {
        if (getActionMode() != null) {
            return false;
        }
        getMainActivity().startSupportActionMode(new ModeCallback());
        toggleListViewItem(view,position);
        setCabTitle();

        return true;
    }


    /**
     * Removes the rows of the given categories, first removing each expanded category's own
     * descendants; collapsed categories have no descendant rows, so nothing below them is removed.
     */
    private void removeChildCategories(List<Category> childs){
        if(childs!=null){
            for(Category category: childs){
                if(category.isExpand() && category.getChildCategories() != null){
                    removeChildCategories(category.getChildCategories());
                }
                listAdapter.remove(category);
            }
        }
    }

    /**
     * Collapses the category and removes its descendant rows. The child objects stay in
     * getChildCategories, so a later expand can rebuild the rows from them.
     */
    public void hideChildCategories(Category category){
        if (listAdapter.getNotebooks() != null) {
            category.setExpand(false);

            if(category.getChildCategories() != null){
                // remove childs recursively
                removeChildCategories(category.getChildCategories());
            }
        }
    }

    /**
     * Appends descendants depth-first, each child followed by its subtree only if that child is
     * expanded. For example, parent A with children B (expanded, with child C) and D yields [B, C,
     * D].
     */
    public void addChilds(Category parent, List<Category> newChilds){
        if(parent.getChildCategories() != null){
            for(Category child: parent.getChildCategories()){
                newChilds.add(child);

                if(child.isExpand()){
                    addChilds(child,newChilds);
                }
            }
        }
    }

    /**
     * Toggles expansion, then refreshes the clicked row itself so its own display follows the new
     * state.
     */
    public void showHideChildCategories(Category category,int position){
        if(!category.isExpand()){
            showChildCategories(category);
        }else{
            hideChildCategories(category);
        }

        listAdapter.notifyItemChanged(position);
    }

    public void showChildCategories(Category category) {
        if (listAdapter.getNotebooks() != null) {
            category.setExpand(true);

            // get the children
            int index = listAdapter.getNotebooks().indexOf(category);

            if(index > -1){
                // include new childs recursively
                List<Category> newChilds = new ArrayList<>();

                addChilds(category,newChilds);

                // Inserts the descendants directly under the parent; with A at index 3 and
                // descendants [B, C, D], they land at 4, 5 and 6.
                listAdapter.addAll(index + 1,newChilds);
            }
        }
    }

    private void navigateToNotebook(Category category) {
        if (category != null) {
            getMainActivity().onCategoryClick( category,false,false,true);

        }
    }

    /**
     * With no action mode open, a tap opens the category; while a mode is open it toggles
     * selection instead.
     */
    public void handleListItemClick(View view, int position) {
        if (getActionMode() == null) {
            navigateToNotebook(listAdapter.getItem(position));
        } else {
            toggleListViewItem(view,position);
            setCabTitle();
        }
    }

    /**
     * Ends any action mode before opening the editor, so a stale selection does not survive the
     * edit.
     */
    public void handleEditListItemClick(View view, int position) {
        finishActionMode();
        Category category = listAdapter.getItem(position);

        if(category!=null) {
            editCategory(category);
        }
    }

    /**
     * Acts only while attached; a null item is reported with its position and the adapter count,
     * and nothing else happens.
     */
    public void handleLockListItemClick(View view, int position) {
        if(isAdded()) {
            Category category = listAdapter.getItem(position);
            if(category==null) {
                Utilities.handleException(new Exception("Null item found at position " + position + " length "
                        + listAdapter.getCount()));
                return;
            }

            Utilities.lockCategory(category, position, getMainActivity(), listAdapter);
        }
    }

    /**
     * Replaces the selection with just this category and reuses the multi-delete confirmation. The
     * action mode is finished first, so the selection is filled while no mode is open, and
     * deleteNotebooks clears it afterwards.
     */
    public void handleDeleteListItemClick(View view, int position) {
        finishActionMode();
        Category category = listAdapter.getItem(position);

        if(category!=null) {
            getSelectedNotebooks().clear();
            getSelectedNotebooks().add(category);
            confirmDeleteNotebooks();
        }
    }


    private void initListView() {
        binding.listRoot.setOnViewTouchedListener(this);
    }





    @Override
    public void onViewTouchOccurred(MotionEvent ev) {
        new StringBuilder().append("Notes list: onViewTouchOccurred ").append(ev.getAction());
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notebook_list, menu);
        // A failure while enabling group dividers is reported and does not stop menu creation.
        try {
            MenuCompat.setGroupDividerEnabled(menu,true);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        super.onCreateOptionsMenu(menu, inflater);
        // Kept for the NavigationUpdatedNavDrawerClosedEvent handler, which passes it on when
        // refreshing action item visibility.
        this.menu=menu;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        setActionItemsVisibility(menu, false);
    }

    private void setActionItemsVisibility(Menu menu, boolean expanded) {

    }

    /**
     * Requires an open action mode; the mode's onPrepareActionMode, toggleListViewItem and
     * selectAllNotebooks call it, and each call also refreshes the count title.
     */
    private void prepareActionModeMenu() {
        Menu menu = getActionMode().getMenu();
        menu.findItem(R.id.menu_select_all).setVisible(true);
        menu.findItem(R.id.menu_delete).setVisible(true);

        setCabTitle();
    }

    private int getSelectedCount() {
        return getSelectedNotebooks().size();
    }

    /**
     * The title is the bare selection count, so three selected rows show "3".
     */
    private void setCabTitle() {
        if(getActionMode()!=null) {
            int count = getSelectedCount();
            getActionMode().setTitle(String.valueOf(count));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // performAction returns the superclass result too, but this method ignores it and calls
        // the superclass again itself.
        performAction(item, null);
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null mode means the options menu, where only sort is handled. A non-null mode means the
     * contextual bar, which handles select-all and delete.
     */
    public boolean performAction(MenuItem item, ActionMode actionMode) {
        if (actionMode == null) {
            if (item.getItemId() == R.id.menu_sort) {
                getMainActivity().showNotebookSortOptions();
            }
        } else {
            switch (item.getItemId()) {
                case R.id.menu_select_all:
                    selectAllNotebooks();
                    break;

                case R.id.menu_delete:
                    confirmDeleteNotebooks();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Looks up the parent's row with a probe Category carrying only the parent id. If the parent
     * is not currently a row, nothing changes. Only the parent's child list is edited; the caller
     * removes the row itself.
     */
    private void removeCategoryFromCurrentParentCategory(Category category){
        // find parent
        Category parent = new Category();
        parent.setId(category.getParentId());
        int i = listAdapter.getNotebooks().indexOf(parent);
        if(i>-1)
            parent = listAdapter.getNotebooks().get(i);
        else parent = null;

        if(parent!=null)
            parent.getChildCategories().remove(category);
    }

    /**
     * For a category already shown, this takes over the old row's expansion state and removes the
     * old row. If the parent id changed, the category is detached from the old parent and attached
     * under the new one, or appended as a root row when it has no parent. If the parent is
     * unchanged, it goes back at the same index. A category with no row yet is added through
     * handleAddToNewParent.
     */
    private void handleCategoryUpdate(Category category) {
        if(category!=null && listAdapter!=null && listAdapter.getNotebooks() != null){
            int index = listAdapter.getNotebooks().indexOf(category);
            if(index > -1){
                // exiting category
                Category updatedCategory = listAdapter.getNotebooks().get(index);

                if (updatedCategory != null) {
                    category.setExpand(updatedCategory.isExpand());

                    // remove current category in adapter
                    listAdapter.getNotebooks().remove(index);

                    if(!StringUtils.equals(category.getParentId(),updatedCategory.getParentId())){
                        // parent ID updated
                        // remove updatedCategory from current parent category's childCategories
                        if(StringUtils.isNotEmpty(updatedCategory.getParentId()))
                            removeCategoryFromCurrentParentCategory(updatedCategory);

                        // add category to new Parent category
                        if(StringUtils.isNotEmpty(category.getParentId()))
                            handleAddToNewParent(category);
                        else
                            listAdapter.add(category);
                    }else{
                        listAdapter.add(index,category); // has same parent
                    }
                }
            }else{
                // add category
                handleAddToNewParent(category);
            }
        }
    }

    /**
     * When the parent is a row, the category gets the parent's level plus one and joins its child
     * list, but gets its own row only if the parent is expanded, placed immediately below the
     * parent. For example, a parent at level 1 and index 4 puts a level 2 row at index 5. A parent
     * that is not a row, or an empty parent id, makes the category a row at the end of the list.
     */
    private void handleAddToNewParent(Category category) {
        if(StringUtils.isNotEmpty(category.getParentId())){
            // find parent category object
            Category parent = new Category();
            parent.setId(category.getParentId());
            int index = listAdapter.getNotebooks().indexOf(parent);
            if (index > -1)
                parent = listAdapter.getNotebooks().get(index);
            else parent = null;

            // parent is found add  as child to parent in adapter
            if (parent != null) {
                category.setLevel(parent.getLevel() + 1);
                parent.getChildCategories().add(category);

                if(parent.isExpand()){
                    // When the parent is the last row, the category is appended instead of
                    // inserted.
                    if(listAdapter.getNotebooks().size() > index + 1)
                        listAdapter.add(index + 1,category);
                    else
                        listAdapter.add(category);
                }
            }else{
                listAdapter.add(category);
            }
        }else{
            listAdapter.add(category);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in addNotebook.
        if (requestCode == 1) {
            if(resultCode== Activity.RESULT_OK){
                try {
                    if(Utilities.isFragmentActive(this)) {

                        Utilities.showMessage(ObsaVan.getCurrentActivityContext(getActivity()), R.string.category_saved);
                        if (data != null && data.hasExtra("category")) {
                            Category category = DbHelper.getInstance().getCategory(data.getStringExtra("category"));
                            // Reloads only the saved category from DbHelper by its id, then
                            // patches the adapter in place.
                            handleCategoryUpdate(category);
                        }

                        // Tagged with this class's name so that this fragment's
                        // CategoriesUpdatedEvent handler skips reloading the list it has just
                        // patched.
                        EventBus.getDefault().post(new CategoriesUpdatedEvent(CategoryListFragment.class.getSimpleName()));
                    }


                } catch (Exception e) {
                    Utilities.handleException(e);
                    // This event carries no tag, so after a failed patch this fragment's own
                    // handler also reloads the full list.
                    EventBus.getDefault().post(new CategoriesUpdatedEvent());
                }
            }
            else if(resultCode==1){
                getMainActivity().showMessage(R.string.category_deleted, AlertMessageStyle.ALERT);
                if(data!=null) {
                    String categoryId = data.getStringExtra("category_id");
                    if(!TextUtils.isEmpty(categoryId) && listAdapter!=null && listAdapter.getNotebooks()!=null){
                        Category category = new Category();
                        category.setId(categoryId);
                        int index = listAdapter.getNotebooks().indexOf(category);
                        if(index>-1){
                            // remove category
                            handleCategoryDelete(listAdapter.getNotebooks().get(index));
                        }
                    }
                }
                EventBus.getDefault().post(new CategoriesUpdatedEvent(CategoryListFragment.class.getSimpleName()));
            }
        }
    }

    /**
     * Promotes the children of a deleted category to root: each child's level drops by one, its
     * parent id is cleared, and the child is written through DbHelper. Deeper descendants have
     * their levels lowered in memory only. If the deleted category was collapsed, its children had
     * no rows, so each is appended at the end followed by its expanded subtree. For example,
     * collapsed A (level 0) with expanded child B (level 1) and grandchild C (level 2) gives rows
     * B at level 0 then C at level 1. If it was expanded, the existing child rows stay where they
     * are.
     */
    private void handleCategoryDelete(Category category) {
        // update the children, setting them as root
        if(category!=null && category.getChildCategories() != null && !category.getChildCategories().isEmpty()){
            // for each child
            for(Category child: category.getChildCategories()){
                // deduct level by 1
                child.setLevel(child.getLevel() - 1);

                // set parent_id as null
                child.setParentId(null);

                // update category
                DbHelper.getInstance().updateCategory(child);

                // update child levels as well
                if(child.getChildCategories()!=null && !child.getChildCategories().isEmpty()){
                    // Every level below the children is adjusted.
                    for(Category grandChild: child.getChildCategories()){
                        grandChild.setLevel(grandChild.getLevel() - 1);
                        decreaseLevels(grandChild.getChildCategories());
                    }
                }

                // a collapsed category has no child rows, so show the children as root rows
                if(!category.isExpand()){
                    listAdapter.add(child);
                    if(child.isExpand()){
                        List<Category> newChilds = new ArrayList<>();
                        addChilds(child,newChilds);
                        listAdapter.addAll(listAdapter.getNotebooks().size(),newChilds);
                    }
                }
            }
        }

        listAdapter.remove(category);
    }

    /**
     * Lowers the level of every category in the subtree by one, recursing without limit of depth.
     */
    private void decreaseLevels(List<Category> categories){
        if(categories!=null){
            for(Category c: categories){
                c.setLevel(c.getLevel() - 1);
                decreaseLevels(c.getChildCategories());
            }
        }
    }

    /**
     * Starts the background load with the current rows, or null on the first load, then handles
     * the intent and navigation straight away; the loaded list arrives later as
     * NotebooksLoadedEvent.
     */
    void initNotebooksList(Intent intent) {
        showLoader();

        // use async task to not block UI thread
        NotebookAdapter currentAdapter =  null;
        if(listAdapter!=null){
            currentAdapter = this.listAdapter;
        }

        NotebooksLoaderTask thread = NotebooksLoaderTask.getInstance(currentAdapter!=null?currentAdapter.getNotebooks():null);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather than
        // queueing behind them on the default serial executor.
        thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        handleIntent(intent);
        getMainActivity().updateNavigation("notebooks_list", 10, false);

    }

    private void showLoader() {
        binding.progressWheel.setAlpha(1.0f);
        binding.list.setAlpha(0f);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("category_id")) {
            String categoryId = intent.getStringExtra("category_id");
            if(!TextUtils.isEmpty(categoryId)) {
                Category category = null;
                    category = DbHelper.getInstance().getCategory(categoryId);

                if (categoryId != null) {
                    // Category found, launch details
                    navigateToNotebook(category);
                }
            }
            // Removing the extra stops later reloads, which pass the same activity intent, from
            // navigating to the category again.
            intent.removeExtra("category_id");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NavigationUpdatedNavDrawerClosedEvent event) {
        initNotebooksList(getMainActivity().getIntent());
        // Passes the stored options menu, which is null if onCreateOptionsMenu has not yet run.
        setActionItemsVisibility(menu, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(CategoriesUpdatedEvent event) {
        // An untagged event, or one posted by another sender, triggers a full reload; events this
        // fragment posted itself are skipped because the adapter is already up to date.
        if(event.triggeredBy==null || !event.triggeredBy.equals(CategoryListFragment.class.getSimpleName()))
            initNotebooksList(getMainActivity().getIntent());
    }

    /**
     * On a reload with an existing adapter, each incoming category takes over the expansion state
     * of its current row. For every category currently collapsed, its children and grandchildren
     * are removed from the incoming list: collapsed A with child B and grandchild C loses both B
     * and C. The loop walks a copy, newList, so removing from event.categories does not disturb
     * the iteration. On the first load the list is shown as delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NotebooksLoadedEvent event) {
        List<Category> list = event.categories;

        // update the expanded state of elements
        if(listAdapter != null){
            List<Category> currentNotebooks = listAdapter.getNotebooks();

            if(event.categories != null){
                List<Category> newList = new ArrayList<>(event.categories);

                for(Category category: newList){
                    if(currentNotebooks.contains(category)){
                        int index = currentNotebooks.indexOf(category);
                        Category currentCategory = currentNotebooks.get(index);

                        if(currentCategory!=null) {
                            // update expanded
                            category.setExpand(currentCategory.isExpand());

                            if (!currentCategory.isExpand()) {
                                for (Category child : category.getChildCategories()) {
                                    event.categories.remove(child);

                                    if (child.getChildCategories() != null)
                                        event.categories.removeAll(child.getChildCategories());
                                }
                            }
                        }
                    }
                }

                list = event.categories;
            }
        }

        // A new adapter is built on every load, which also drops the old adapter's selected
        // positions.
        listAdapter = new NotebookAdapter(getMainActivity(), list,this);
        binding.list.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.list.setAdapter(listAdapter);
        if (event.categories.size() == 0) {
            this.binding.emptyList.setVisibility(View.VISIBLE);
            updateEmptyTextForNavigation();
            binding.list.setVisibility(View.GONE);

        } else {
            binding.emptyList.setVisibility(View.GONE);
            binding.list.setVisibility(View.VISIBLE);
        }
        animateListView();
        initTitle();

        // notify list ready
        try {
            // Waits 500 ms after the list is shown before announcing NotesListUpdatedEvent and
            // asking the activity to show an ad.
            handler.postDelayed(() -> {
                EventBus.getDefault().post(new NotesListUpdatedEvent());
                if (getMainActivity() != null) {
                    ((MainActivity) getMainActivity()).showAd();
                }
            }, 500L);
        } catch (Exception e) {
            Utilities.handleException(e);
            EventBus.getDefault().post(new NotesListUpdatedEvent());
        }
    }

    private void updateEmptyTextForNavigation() {
        binding.tvNoItemsInList.setText(R.string.tap_create_notebook);
    }


    private void animateListView() {
        binding.progressWheel.animate().setDuration(getResources().getInteger(R.integer.list_view_fade_anim)).alpha(0f);
        binding.list.animate().setDuration(getResources().getInteger(R.integer.list_view_fade_anim)).alpha(1f);
    }


    public void deleteNotebooks() {
        // For each selected category, adjusts the rows around it first, then deletes it from the
        // database.
        for (Category category : new ArrayList<>(getSelectedNotebooks())) {
            handleCategoryDelete(category);
            DbHelper.getInstance().deleteCategory(category);
        }

        // When no rows remain, the empty message is shown in place of the list.
        if(listAdapter.getCount()==0) {
            this.binding.emptyList.setVisibility(View.VISIBLE);
            updateEmptyTextForNavigation();
            binding.list.setVisibility(View.GONE);
        }
        finishActionMode();
        getMainActivity().showMessage(R.string.deleted, AlertMessageStyle.WARN);
        // Also needed when no action mode was open, as in the single-item delete path, where
        // finishing the mode cannot clear the selection.
        getSelectedNotebooks().clear();

        // send notebooks updated event
        EventBus.getDefault().post(new CategoriesUpdatedEvent(CategoryListFragment.class.getSimpleName()));
    }


    private ActionMode getActionMode() {
        return actionMode;
    }

    private List<Category> getSelectedNotebooks() {
        return selectedCategories;
    }

    /**
     * Rebuilds the selection from every row and marks every position, then repaints once with
     * notifyDataSetChanged.
     */
    private void selectAllNotebooks() {
        selectedCategories.clear();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            selectedCategories.add(listAdapter.getItem(i));
            listAdapter.addSelectedItem(i);
        }
        listAdapter.notifyDataSetChanged();
        prepareActionModeMenu();
        setCabTitle();
    }

    /**
     * Deletion runs only from the positive button; cancelling leaves the selection as it is.
     */
    private void confirmDeleteNotebooks() {
        new MaterialDialog.Builder(getMainActivity())
                .content(R.string.delete_notebook_confirmation)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> deleteNotebooks()).build().show();
    }


    /**
     * ActionMode handling
     */
    private final class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_list, menu);
            // Stores the mode; getActionMode() returning non-null is how the rest of the fragment
            // knows the mode is open.
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Positions are copied out first because clearSelectedItems empties the adapter's map,
            // after which the rows still need their drawables restored.
            List<Integer> positions = new ArrayList<>();
            for(int i=0;i<listAdapter.getSelectedItems().size();i++){
                Integer key = listAdapter.getSelectedItems().keyAt(i);
                positions.add(key);
            }
            selectedCategories.clear();
            listAdapter.clearSelectedItems();
            for(Integer position:positions)
                listAdapter.restoreDrawable(position);
            // Resetting to null lets the next long press start a new mode.
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            prepareActionModeMenu();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            performAction(item,mode);
            return true;
        }
    }


    void editCategory(Category category) {
        getMainActivity().editCategory(category);
    }

    void addNotebook() {
        Intent category = new Intent(getMainActivity(), CategoryActivity.class);
        category.putExtra("noHome",true);

        // Request code 1 routes the editor's result to onActivityResult; the extra "noHome" is
        // passed to CategoryActivity.
        startActivityForResult(category, 1);
    }

}
