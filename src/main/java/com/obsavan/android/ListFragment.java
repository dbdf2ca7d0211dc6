package com.obsavan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedNavDrawerClosedEvent;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.async.bus.NotesListUpdatedEvent;
import com.obsavan.android.async.bus.NotesLoadedEvent;
import com.obsavan.android.async.bus.NotesMergeEvent;
import com.obsavan.android.async.bus.TempNavigationUpdatedEvent;
import com.obsavan.android.async.bus.UpdateNavigationEvent;
import com.obsavan.android.async.notes.NoteLoaderTask;
import com.obsavan.android.async.notes.NoteProcessorDelete;
import com.obsavan.android.databinding.FragmentListBinding;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.ListFragmentModel;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.models.adapters.NoteAdapter;
import com.obsavan.android.models.listeners.OnFabItemClickedListener;
import com.obsavan.android.models.listeners.OnViewTouchedListener;
import com.obsavan.android.models.views.Fab;
import com.obsavan.android.utils.ConstantsBase;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.NotesAndNotebooksItem;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.ShortcutHelper;
import com.obsavan.android.utils.Utilities;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The notes list. Shows the notes of the current navigation (and, in folders mode, its notebooks)
 * through NoteAdapter, with search, sorting, the FAB for new notes, the row swipe actions, and an
 * action mode over the selected notes (archive, trash, restore, delete for ever, pin, merge,
 * notebook). Notes come from NoteLoaderTask as a NotesLoadedEvent; the screen state is kept in
 * ListFragmentModel.
 */
public class ListFragment extends BaseFragment implements OnViewTouchedListener, OnFabItemClickedListener {

  /** Request code of the notebook created from the categorize dialog. */
  private static final int REQUEST_ADD_CATEGORY = 5;
  private static final long UNDO_BAR_DURATION = 4000L;

  private FragmentListBinding binding;
  private ListFragmentModel listFragmentModel;
  private NoteAdapter listAdapter;
  private ActionMode actionMode;
  private Fab fab;
  private MaterialDialog categoryDialog;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable undoBarTimeout = this::hideUndoBar;

  private MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  private ListFragmentModel.ListDataModel getListDataModel() {
    return listFragmentModel.getListDataModel();
  }

  /**
   * Called once the navigation passed its password check. Only the first call builds the model:
   * when the view is made again (back from a note) the model replayed to it reloads the notes.
   */
  @Override
  public void initialized(Intent intent) {
    if (!getListDataModel().isLoaded()) {
      listFragmentModel.loadRequiredData(null, intent, true);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    listFragmentModel = new ViewModelProvider(this).get(ListFragmentModel.class);
  }

  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = FragmentListBinding.inflate(inflater, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    listFragmentModel.getUiState().observe(getViewLifecycleOwner(), listDataModel -> {
      if (listDataModel.isLoaded()) {
        onModelLoaded(listDataModel);
      }
    });
    init();
  }

  private void init() {
    binding.listRoot.setOnViewTouchedListener(this);
    initFab();
    binding.searchCancel.setOnClickListener(v -> setSearchQuery(null));
    binding.tvTrash.setText(R.string.list_search_trash);
    binding.switchTrash.setOnToggledListener((labeledSwitch, isOn) -> {
      ObsaVan.getSharedPreferences().edit().putBoolean("search_trash", isOn).apply();
      loadNotes();
    });
    binding.tvShowOldReminders.setText(R.string.list_show_past_reminders);
    binding.switchShowOldReminder.setOnToggledListener((labeledSwitch, isOn) -> {
      ObsaVan.getSharedPreferences().edit().putBoolean("settings_filter_past_reminders", isOn).apply();
      loadNotes();
    });
    binding.undobar.undobarButton.setText(R.string.list_undo);
    binding.undobar.undobarButton.setOnClickListener(v -> undo());
    showLoader();
    // Posted so it runs after the current message; the fragment may be detached by then.
    handler.post(() -> {
      if (getActivity() != null) {
        checkPassword(getMainActivity().getIntent(), null);
      }
    });
  }

  /**
   * A tap on the main button opens the menu of note kinds; a long press writes a text note.
   */
  private void initFab() {
    fab = new Fab(binding.layoutFab.layoutFab, binding.list, false);
    fab.setAllowed(true);
    fab.setOnFabItemClickedListener(this);
    binding.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
          fab.hideFab();
        } else if (dy < 0 && actionMode == null) {
          fab.showFab();
        }
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    Crouton.cancelAllCroutons();
    if (!getListDataModel().isKeepActionMode()) {
      finishActionMode();
    }
  }

  @Override
  public void onDestroyView() {
    handler.removeCallbacks(undoBarTimeout);
    super.onDestroyView();
  }

  /**
   * A new model means a new navigation (or intent): the title, search bar and switches follow it
   * and the notes are loaded again.
   */
  private void onModelLoaded(ListFragmentModel.ListDataModel model) {
    // A widget opens the list on its notebook: that becomes the current navigation, and the
    // action is consumed so later reloads follow the drawer again.
    Intent intent = model.getIntent();
    if (intent != null && "action_widget_show_list".equals(intent.getAction())) {
      if (model.getNavigationCategory() != null) {
        getMainActivity().updateNavigation(model.getNavigation(), 6, false);
      }
      intent.setAction(Intent.ACTION_MAIN);
    }
    initTitle(model);
    updateSearchViews();
    int navigation = Navigation.getNavigation();
    binding.tvShowOldReminders.setVisibility(navigation == 2 ? View.VISIBLE : View.GONE);
    binding.switchShowOldReminder.setVisibility(navigation == 2 ? View.VISIBLE : View.GONE);
    binding.switchShowOldReminder.setOn(ObsaVan.getSharedPreferences().getBoolean("settings_filter_past_reminders", false));
    hideUndoBar();
    loadNotes();
    getMainActivity().supportInvalidateOptionsMenu();
  }

  private void initTitle(ListFragmentModel.ListDataModel model) {
    int navigation = Navigation.getNavigation();
    String title;
    if (model.getNavigationCategory() != null) {
      title = model.getNavigationCategory().getName();
    } else if (navigation == 9 && model.getNavigationTag() != null) {
      title = "#" + model.getNavigationTag().getText();
    } else if (navigation == 7 && model.getNavigationGroup() != null) {
      title = model.getNavigationGroup().getName();
    } else if (Navigation.isMenuNavigation(navigation)) {
      title = getResources().getStringArray(R.array.navigation_list)[navigation];
    } else {
      title = getString(R.string.notes);
    }
    getMainActivity().setActionBarTitle(title);
  }

  /**
   * Loads the notes of the current navigation, or those matching the search, through the
   * DbHelper method named here. The result arrives as a NotesLoadedEvent.
   */
  private void loadNotes() {
    showLoader();
    String query = getListDataModel().getSearchQuery();
    String categoryId = Navigation.getNavigation() == 6 ? Navigation.getCategory() : null;
    if (TextUtils.isEmpty(query)) {
      NoteLoaderTask.getInstance().execute("getAllNotes", Boolean.TRUE, categoryId);
    } else {
      NoteLoaderTask.getInstance().execute("getNotesByPattern", query, categoryId);
    }
  }

  private void showLoader() {
    binding.progressWheel.setAlpha(1.0f);
    binding.list.setAlpha(0f);
  }

  private void animateListView() {
    int duration = getResources().getInteger(R.integer.list_view_fade_anim);
    binding.progressWheel.animate().setDuration(duration).alpha(0f);
    binding.list.animate().setDuration(duration).alpha(1f);
  }

  private void updateEmptyView() {
    boolean empty = listAdapter == null || listAdapter.getItemCount() == 0;
    binding.emptyList.setVisibility(empty ? View.VISIBLE : View.GONE);
    binding.list.setVisibility(empty ? View.GONE : View.VISIBLE);
    binding.tvNoItemsInList.setText(TextUtils.isEmpty(getListDataModel().getSearchQuery())
        ? R.string.list_no_notes : R.string.list_no_results);
  }

  /**
   * Search: the query shows above the list with a button that clears it, and the switch that
   * also searches the trash.
   */
  private void updateSearchViews() {
    String query = getListDataModel().getSearchQuery();
    int visibility = TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE;
    int trashVisibility = Navigation.getNavigation() == 4 ? View.GONE : visibility;
    binding.searchQuery.setText(query);
    binding.searchQuery.setVisibility(visibility);
    binding.searchCancel.setVisibility(visibility);
    binding.tvTrash.setVisibility(trashVisibility);
    binding.switchTrash.setVisibility(trashVisibility);
    binding.switchTrash.setOn(ObsaVan.getSharedPreferences().getBoolean("search_trash", false));
  }

  private void setSearchQuery(String query) {
    if (query != null && query.trim().isEmpty()) {
      query = null;
    }
    getListDataModel().setSearchQuery(query != null ? query.trim() : null);
    // The editor highlights the searched words of the note it opens.
    ObsaVan.getInstance().setSearchString(getListDataModel().getSearchQuery());
    updateSearchViews();
    loadNotes();
  }

  /**
   * Sort column, then order; DbHelper reads them from the preferences (the trash has its own
   * column). Reminders are always sorted by alarm.
   */
  private void showSortOptions() {
    final String[] columns = {DbHelper.KEY_TITLE, DbHelper.KEY_CREATION, DbHelper.KEY_LAST_MODIFICATION};
    CharSequence[] labels = {getString(R.string.title), getString(R.string.creation), getString(R.string.last_update)};
    final String key = Navigation.getNavigation() == 4 ? "sorting_column_trashed" : "sorting_column";
    final SharedPreferences prefs = ObsaVan.getSharedPreferences();
    int checked = Arrays.asList(columns).indexOf(prefs.getString(key, DbHelper.KEY_CREATION));
    new MaterialDialog.Builder(getMainActivity())
        .title(R.string.sort)
        .items(labels)
        .itemsCallbackSingleChoice(checked, (dialog, view, which, text) -> {
          dialog.dismiss();
          prefs.edit().putString(key, columns[which]).apply();
          showSortOrderOptions();
          return true;
        })
        .build().show();
  }

  private void showSortOrderOptions() {
    final String[] orders = getResources().getStringArray(R.array.sortable_columns_order);
    final SharedPreferences prefs = ObsaVan.getSharedPreferences();
    String current = prefs.getString("sorting_order", orders[0]).trim();
    new MaterialDialog.Builder(getMainActivity())
        .title(R.string.sort)
        .items(R.array.sortable_columns_order_readable)
        .itemsCallbackSingleChoice(Arrays.asList(orders).indexOf(current), (dialog, view, which, text) -> {
          dialog.dismiss();
          prefs.edit().putString("sorting_order", orders[which]).apply();
          loadNotes();
          return true;
        })
        .build().show();
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(NotesLoadedEvent event) {
    // Notebooks show as folders (NoteAdapter keeps them only in folders mode): the top ones on
    // the main list, the sub-notebooks in a notebook.
    List<Category> categories = null;
    if (TextUtils.isEmpty(getListDataModel().getSearchQuery())) {
      int navigation = Navigation.getNavigation();
      if (navigation == 6) {
        categories = event.childCategories;
      } else if (navigation == 0) {
        categories = event.parentCategories;
      }
    }
    finishActionMode();
    SharedPreferences prefs = ObsaVan.getSharedPreferences();
    ConstantsBase.NoteLayoutType layout = Utilities.getSelectedLayoutView(prefs);
    listAdapter = new NoteAdapter(getMainActivity(), layout, Utilities.getSelectedNotebookLayoutView(prefs),
        event.notes, this, categories);
    if (layout == ConstantsBase.NoteLayoutType.GRID) {
      binding.list.setLayoutManager(new StaggeredGridLayoutManager(Utilities.isTablet() ? 3 : 2,
          StaggeredGridLayoutManager.VERTICAL));
    } else {
      binding.list.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
    binding.list.setAdapter(listAdapter);
    updateEmptyView();
    animateListView();
    // The editor's next/previous arrows went back to the list with the position to open
    int swipePosition = ObsaVan.getInstance().getSwipeNotePosition();
    if (swipePosition > -1) {
      ObsaVan.getInstance().setSwipeNotePosition(-1);
      Note swiped = swipePosition < listAdapter.getItemCount() ? getNote(swipePosition) : null;
      if (swiped != null) {
        getMainActivity().switchToDetail(swiped, swipePosition);
      }
    }
    // The activity unlocks its drawer once the list is ready.
    handler.postDelayed(() -> {
      EventBus.getDefault().post(new NotesListUpdatedEvent());
      if (getMainActivity() != null) {
        getMainActivity().showAd();
      }
    }, 500L);
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(NavigationUpdatedNavDrawerClosedEvent event) {
    // A new navigation starts without the search of the previous one.
    finishActionMode();
    getListDataModel().setSearchQuery(null);
    ObsaVan.getInstance().setSearchString(null);
    listFragmentModel.loadRequiredData(null, getMainActivity().getIntent(), true);
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(NewIntentReceivedEvent event) {
    if (Utilities.isFragmentActive(this)) {
      listFragmentModel.loadRequiredData(null, getMainActivity().getIntent(), true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(CategoriesUpdatedEvent event) {
    // Events this fragment posted itself have already been applied here.
    if (!ListFragment.class.getSimpleName().equals(event.triggeredBy)) {
      listFragmentModel.loadRequiredData(null, getMainActivity().getIntent(), true);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(TempNavigationUpdatedEvent event) {
    listFragmentModel.loadRequiredData(getMainActivity().getNavigationTmp(), getMainActivity().getIntent(), true);
  }

  /**
   * Merges the selected notes off the main thread into a new note: the first note gives title
   * and notebook, the contents follow one another (each later title in bold) and the attachments
   * are copied. The sources are deleted unless kept, and the new note opens in the editor.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(NotesMergeEvent event) {
    List<Note> notes = new ArrayList<>(getListDataModel().getSelectedNotes());
    Note merged = new Note();
    StringBuilder content = new StringBuilder();
    final ArrayList<String> ids = new ArrayList<>();
    for (Note listNote : notes) {
      // List rows carry shortened content, so each note is read in full.
      Note note = DbHelper.getInstance().getNote(listNote.get_id());
      if (note == null) {
        continue;
      }
      ids.add(note.get_id());
      if (ids.size() == 1) {
        merged.setTitle(note.getTitle());
        merged.setCategory(note.getCategory());
      } else {
        content.append("<br>");
        if (!TextUtils.isEmpty(note.getTitle())) {
          content.append("<b>").append(TextUtils.htmlEncode(note.getTitle())).append("</b><br>");
        }
      }
      if (note.getContent() != null) {
        content.append(note.getContent());
      }
      if (note.getAttachmentsList() != null) {
        for (Attachment attachment : note.getAttachmentsList()) {
          merged.addAttachment(new Attachment(attachment.getUri(), attachment.getMime_type()));
        }
      }
    }
    merged.setContent(content.toString());
    DbHelper.getInstance().updateNote(merged, true);
    if (!event.keepMergedNotes) {
      new NoteProcessorDelete(notes).process();
    }
    handler.post(() -> {
      if (!Utilities.isFragmentActive(ListFragment.this)) {
        return;
      }
      finishActionMode();
      // The editor opens the saved note as a merge; it clears the action afterwards.
      Intent intent = getMainActivity().getIntent();
      intent.setAction("action_merge");
      intent.putStringArrayListExtra("merged_notes", ids);
      getMainActivity().switchToDetail(merged);
    });
  }

  @Override
  public void onViewTouchOccurred(MotionEvent ev) {
    // Touching the list again ends the chance to undo.
    if (ev.getAction() == MotionEvent.ACTION_DOWN && getUndoBar().getVisibility() == View.VISIBLE) {
      hideUndoBar();
    }
  }

  @Override
  public void onFabItemClick(int id) {
    if (fab.isExpanded()) {
      fab.performToggle();
    }
    if (id == R.id.fab_add_notebook) {
      getMainActivity().addNotebook();
      return;
    }
    // The editor starts the matching action on the new note.
    int actionType = -1;
    if (id == R.id.fab_reminder) {
      actionType = 1;
    } else if (id == R.id.fab_audio) {
      actionType = 2;
    } else if (id == R.id.fab_attachment) {
      actionType = 3;
    } else if (id == R.id.fab_camera) {
      actionType = 4;
    } else if (id == R.id.fab_handwriting) {
      actionType = 5;
    } else if (id == R.id.fab_video) {
      actionType = 6;
    } else if (id == R.id.fab_checklist) {
      actionType = 7;
    } else if (id == R.id.fab_textfromimage) {
      actionType = 8;
    }
    Note note = new Note();
    // A note written inside a notebook goes into it.
    if (Navigation.getNavigation() == 6) {
      note.setCategory(getListDataModel().getNavigationCategory());
    }
    getMainActivity().switchToDetail(note, -1, actionType);
  }

  /**
   * The activity has inflated menu_list already; the list keeps search and sort of it, and adds
   * emptying the trash. A submitted search filters the list and shows above it.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(Menu.NONE, R.id.list_menu_empty_trash, Menu.NONE, R.string.list_empty_trash);
    final MenuItem searchItem = menu.findItem(R.id.menu_search);
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setQueryHint(getString(R.string.search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        setSearchQuery(query);
        searchItem.collapseActionView();
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    for (int i = 0; i < menu.size(); i++) {
      int id = menu.getItem(i).getItemId();
      menu.getItem(i).setVisible(id == R.id.menu_search || id == R.id.menu_sort
          || (id == R.id.list_menu_empty_trash && Navigation.getNavigation() == 4));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menu_sort) {
      showSortOptions();
      return true;
    } else if (id == R.id.list_menu_empty_trash) {
      confirmEmptyTrash();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private Note getNote(int position) {
    NotesAndNotebooksItem item = listAdapter.getItem(position);
    return item instanceof Note ? (Note) item : null;
  }

  public void handleListItemClick(View view, int position) {
    NotesAndNotebooksItem item = listAdapter.getItem(position);
    if (item instanceof Category) {
      if (actionMode == null) {
        getMainActivity().onCategoryClick((Category) item, false);
      }
    } else if (item instanceof Note) {
      if (actionMode == null) {
        // The row's position goes along, so the editor's next/previous arrows can step from it
        getMainActivity().switchToDetail((Note) item, position);
      } else {
        toggleListViewItem(position);
      }
    }
  }

  public boolean handleListLongClick(View view, int position) {
    if (actionMode != null || getNote(position) == null) {
      return false;
    }
    getMainActivity().startSupportActionMode(new ModeCallback());
    toggleListViewItem(position);
    return true;
  }

  public void handleArchiveListItemClick(int position) {
    Note note = getNote(position);
    if (note != null) {
      archiveNotes(Collections.singletonList(note), !note.isArchived());
    }
  }

  public void handleTrashListItemClick(View view, int position) {
    Note note = getNote(position);
    if (note != null) {
      trashNotes(Collections.singletonList(note), !note.isTrashed());
    }
  }

  public void handleShareListItemClick(View view, int position) {
    getMainActivity().shareNote(getNote(position));
  }

  public void handleLockListItemClick(View view, int position) {
    NotesAndNotebooksItem item = listAdapter.getItem(position);
    if (item instanceof Category) {
      Utilities.lockCategory((Category) item, position, getMainActivity(), listAdapter);
    } else if (item instanceof Note) {
      Utilities.lockNote((Note) item, getMainActivity(), true);
      listAdapter.notifyItemChanged(position);
    }
  }

  public void handleEditListItemClick(View view, int position) {
    NotesAndNotebooksItem item = listAdapter.getItem(position);
    if (item instanceof Category) {
      getMainActivity().editCategory((Category) item);
    }
  }

  /**
   * Deletes a notebook row; its sub-notebooks become top notebooks.
   */
  public void handleDeleteListItemClick(int position) {
    NotesAndNotebooksItem item = listAdapter.getItem(position);
    if (!(item instanceof Category)) {
      return;
    }
    final Category category = (Category) item;
    new MaterialDialog.Builder(getMainActivity())
        .content(R.string.delete_notebook_confirmation)
        .positiveText(R.string.confirm)
        .negativeText(R.string.cancel)
        .onPositive((dialog, which) -> {
          for (Category child : DbHelper.getInstance().getChildCategories(category.getId())) {
            child.setParentId(null);
            DbHelper.getInstance().updateCategory(child);
          }
          DbHelper.getInstance().deleteCategory(category);
          listAdapter.remove(category);
          updateEmptyView();
          loadNotes();
          getMainActivity().showMessage(R.string.category_deleted, AlertMessageStyle.WARN);
          EventBus.getDefault().post(new CategoriesUpdatedEvent(ListFragment.class.getSimpleName()));
        }).build().show();
  }

  /**
   * Batch categorization: the notebook chosen in the dialog comes back through MainActivity
   * (onCategoryClick with fromCategorize), null for "unassigned".
   */
  public void categorizeNote(Category category) {
    if (categoryDialog != null && categoryDialog.isShowing()) {
      categoryDialog.dismiss();
    }
    ListFragmentModel.ListDataModel model = getListDataModel();
    hideUndoBar();
    for (Note note : model.getSelectedNotes()) {
      model.getUndoCategoryMap().put(note, note.getCategory());
      note.setCategory(category);
      DbHelper.getInstance().updateNoteCategory(note, true);
    }
    model.setUndoCategorize(true);
    model.setUndoCategorizeCategory(category);
    afterListAction(R.string.list_notebook_changed);
    EventBus.getDefault().post(new CategoriesUpdatedEvent(ListFragment.class.getSimpleName()));
  }

  private void showCategorizeDialog() {
    final MainActivity activity = getMainActivity();
    activity.showProgressBar(R.string.please_wait);
    Observable.fromCallable(() -> Utilities.sortCategories(Utilities.getCategoriesIncludingChild()))
        .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(categories -> {
          activity.hideProgressBar();
          if (!Utilities.isFragmentActive(ListFragment.this)) {
            return;
          }
          ListCategoryAdapter adapter = new ListCategoryAdapter(getMainActivity(), categories, null, true);
          categoryDialog = new MaterialDialog.Builder(getMainActivity())
              .iconRes(R.mipmap.ic_launcher)
              .title(R.string.categorize_as)
              .adapter(adapter, new LinearLayoutManager(getMainActivity()))
              .positiveText(R.string.add_category)
              .negativeText(R.string.unassigned)
              .onPositive((dialog, which) -> {
                // The selection must survive the pause while the notebook is created.
                getListDataModel().setKeepActionMode(true);
                Intent intent = new Intent(getMainActivity(), CategoryActivity.class);
                intent.putExtra("noHome", true);
                startActivityForResult(intent, REQUEST_ADD_CATEGORY);
              })
              .onNegative((dialog, which) -> categorizeNote(null))
              .build();
          categoryDialog.show();
        }, throwable -> {
          activity.hideProgressBar();
          Utilities.handleException(throwable);
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ADD_CATEGORY) {
      getListDataModel().setKeepActionMode(false);
      if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("category")) {
        categorizeNote(DbHelper.getInstance().getCategory(data.getStringExtra("category")));
      } else {
        finishActionMode();
      }
    }
  }

  /**
   * The change is saved at once; the undo bar offers to put the notes back as they were.
   */
  private void archiveNotes(List<Note> notes, boolean archive) {
    ListFragmentModel.ListDataModel model = getListDataModel();
    hideUndoBar();
    for (Note note : notes) {
      model.getUndoArchivedMap().put(note, note.isArchived());
      DbHelper.getInstance().archiveNote(note, archive);
    }
    model.setUndoArchive(true);
    model.setSendToArchive(archive);
    afterListAction(archive ? R.string.note_archived : R.string.note_unarchived);
  }

  /**
   * Trashed notes lose their shortcut, reminder and geofence; restored ones get the reminder back.
   */
  private void trashNotes(List<Note> notes, boolean trash) {
    ListFragmentModel.ListDataModel model = getListDataModel();
    hideUndoBar();
    for (Note note : notes) {
      model.getUndoNotesMap().put(model.getUndoNotesMap().size(), note);
      setTrashed(note, trash);
    }
    model.setUndoTrash(true);
    model.setTrash(trash);
    afterListAction(trash ? R.string.note_trashed : R.string.note_untrashed);
  }

  private void setTrashed(Note note, boolean trash) {
    DbHelper.getInstance().trashNote(note, trash);
    if (trash) {
      ShortcutHelper.removeshortCut(ObsaVan.getAppContext(), note);
      ReminderHelper.removeReminder(ObsaVan.getAppContext(), note);
      GeofenceUtils.removeGeofence(ObsaVan.getAppContext(), note);
    } else {
      ReminderHelper.addReminder(ObsaVan.getAppContext(), note);
    }
  }

  /**
   * Pins the selected notes on top, or unpins them when all of them are pinned already.
   */
  private void pinNotes() {
    List<Note> notes = new ArrayList<>(getListDataModel().getSelectedNotes());
    boolean pin = false;
    for (Note note : notes) {
      pin |= !note.isPinToTop();
    }
    for (Note note : notes) {
      note.setPinToTop(pin);
      DbHelper.getInstance().updateNotePinToTop(note, true);
    }
    finishActionMode();
    loadNotes();
  }

  private void afterListAction(int messageRes) {
    finishActionMode();
    showUndoBar(messageRes);
    loadNotes();
    BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());
    // The drawer counts change with the notes.
    EventBus.getDefault().post(new UpdateNavigationEvent());
  }

  private View getUndoBar() {
    return binding.getRoot().findViewById(R.id.undobar);
  }

  private void showUndoBar(int messageRes) {
    binding.undobar.undobarMessage.setText(messageRes);
    getUndoBar().setVisibility(View.VISIBLE);
    handler.removeCallbacks(undoBarTimeout);
    handler.postDelayed(undoBarTimeout, UNDO_BAR_DURATION);
  }

  /**
   * Ends the chance to undo: the last action stays as it is.
   */
  private void hideUndoBar() {
    handler.removeCallbacks(undoBarTimeout);
    getUndoBar().setVisibility(View.GONE);
    ListFragmentModel.ListDataModel model = getListDataModel();
    model.getUndoNotesMap().clear();
    model.getUndoArchivedMap().clear();
    model.getUndoCategoryMap().clear();
    model.setUndoTrash(false);
    model.setUndoArchive(false);
    model.setUndoCategorize(false);
    model.setUndoCategorizeCategory(null);
  }

  /**
   * Puts the notes of the last action back as they were.
   */
  private void undo() {
    ListFragmentModel.ListDataModel model = getListDataModel();
    if (model.isUndoTrash()) {
      for (Note note : model.getUndoNotesMap().values()) {
        setTrashed(note, !model.isTrash());
      }
    }
    if (model.isUndoArchive()) {
      for (Map.Entry<Note, Boolean> entry : model.getUndoArchivedMap().entrySet()) {
        DbHelper.getInstance().archiveNote(entry.getKey(), entry.getValue());
      }
    }
    if (model.isUndoCategorize()) {
      for (Map.Entry<Note, Category> entry : model.getUndoCategoryMap().entrySet()) {
        entry.getKey().setCategory(entry.getValue());
        DbHelper.getInstance().updateNoteCategory(entry.getKey(), true);
      }
      EventBus.getDefault().post(new CategoriesUpdatedEvent(ListFragment.class.getSimpleName()));
    }
    hideUndoBar();
    loadNotes();
    BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());
    EventBus.getDefault().post(new UpdateNavigationEvent());
  }

  private void confirmDeleteNotes() {
    new MaterialDialog.Builder(getMainActivity())
        .content(R.string.list_delete_selected_confirmation)
        .positiveText(R.string.confirm)
        .negativeText(R.string.cancel)
        .onPositive((dialog, which) -> {
          List<Note> notes = new ArrayList<>(getListDataModel().getSelectedNotes());
          new NoteProcessorDelete(notes).process();
          finishActionMode();
          listAdapter.remove(notes);
          updateEmptyView();
          getMainActivity().showMessage(R.string.note_deleted, AlertMessageStyle.ALERT);
        }).build().show();
  }

  private void confirmEmptyTrash() {
    new MaterialDialog.Builder(getMainActivity())
        .content(R.string.list_empty_trash_confirmation)
        .positiveText(R.string.confirm)
        .negativeText(R.string.cancel)
        .onPositive((dialog, which) -> Completable.fromAction(() -> DbHelper.getInstance().emptyTrash())
            .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
              if (Utilities.isFragmentActive(ListFragment.this)) {
                getMainActivity().showMessage(R.string.note_deleted, AlertMessageStyle.ALERT);
                loadNotes();
              }
              EventBus.getDefault().post(new UpdateNavigationEvent());
            }, Utilities::handleException))
        .build().show();
  }

  private void confirmMergeNotes() {
    new MaterialDialog.Builder(getMainActivity())
        .content(R.string.list_merge_keep_question)
        .positiveText(R.string.list_merge_keep)
        .negativeText(R.string.list_merge_delete)
        .neutralText(R.string.cancel)
        .onPositive((dialog, which) -> EventBus.getDefault().post(new NotesMergeEvent(true)))
        .onNegative((dialog, which) -> EventBus.getDefault().post(new NotesMergeEvent(false)))
        .build().show();
  }

  /**
   * Selection is kept twice, as notes in the model and as positions in the adapter (which colours
   * the rows); both change together.
   */
  private void toggleListViewItem(int position) {
    Note note = getNote(position);
    List<Note> selected = getListDataModel().getSelectedNotes();
    if (listAdapter.getSelectedItems().get(position)) {
      // Removed by identity: Note.equals compares the contents.
      for (Iterator<Note> iterator = selected.iterator(); iterator.hasNext(); ) {
        if (iterator.next() == note) {
          iterator.remove();
        }
      }
      listAdapter.removeSelectedItem(position);
    } else {
      selected.add(note);
      listAdapter.addSelectedItem(position);
    }
    listAdapter.notifyItemChanged(position);
    if (selected.isEmpty()) {
      finishActionMode();
    } else {
      prepareActionModeMenu();
    }
  }

  private void selectAllNotes() {
    List<Note> selected = getListDataModel().getSelectedNotes();
    selected.clear();
    for (int i = 0; i < listAdapter.getItemCount(); i++) {
      Note note = getNote(i);
      if (note != null) {
        selected.add(note);
        listAdapter.addSelectedItem(i);
      }
    }
    listAdapter.notifyDataSetChanged();
    prepareActionModeMenu();
  }

  public void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  private static void setVisible(Menu menu, int id, boolean visible) {
    MenuItem item = menu.findItem(id);
    if (item != null) {
      item.setVisible(visible);
    }
  }

  /**
   * The trash offers restore and delete for ever; elsewhere the actions that fit the selection.
   */
  private void prepareActionModeMenu() {
    if (actionMode == null) {
      return;
    }
    Menu menu = actionMode.getMenu();
    List<Note> selected = getListDataModel().getSelectedNotes();
    boolean trash = Navigation.getNavigation() == 4;
    boolean allArchived = true;
    for (Note note : selected) {
      allArchived &= note.isArchived();
    }
    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setVisible(false);
    }
    setVisible(menu, R.id.menu_select_all, true);
    setVisible(menu, R.id.menu_untrash, trash);
    setVisible(menu, R.id.menu_delete, trash);
    setVisible(menu, R.id.menu_trash, !trash);
    setVisible(menu, R.id.menu_archive, !trash && !allArchived);
    setVisible(menu, R.id.menu_unarchive, !trash && allArchived);
    setVisible(menu, R.id.menu_category, !trash);
    setVisible(menu, R.id.menu_pin_to_top, !trash);
    setVisible(menu, R.id.list_menu_merge, !trash && selected.size() > 1);
    actionMode.setTitle(String.valueOf(selected.size()));
  }

  private void performAction(MenuItem item) {
    int id = item.getItemId();
    List<Note> selected = new ArrayList<>(getListDataModel().getSelectedNotes());
    if (id == R.id.menu_select_all) {
      selectAllNotes();
    } else if (id == R.id.menu_archive || id == R.id.menu_unarchive) {
      archiveNotes(selected, id == R.id.menu_archive);
    } else if (id == R.id.menu_trash || id == R.id.menu_untrash) {
      trashNotes(selected, id == R.id.menu_trash);
    } else if (id == R.id.menu_delete) {
      confirmDeleteNotes();
    } else if (id == R.id.menu_category) {
      showCategorizeDialog();
    } else if (id == R.id.menu_pin_to_top) {
      pinNotes();
    } else if (id == R.id.list_menu_merge) {
      confirmMergeNotes();
    }
  }

  /**
   * ActionMode over the selected notes, on the items of menu_list plus pin to top and merge.
   */
  private final class ModeCallback implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.menu_list, menu);
      menu.add(Menu.NONE, R.id.menu_pin_to_top, Menu.NONE, "Pin to top");
      menu.add(Menu.NONE, R.id.list_menu_merge, Menu.NONE, R.string.list_merge);
      actionMode = mode;
      fab.hideFab();
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      prepareActionModeMenu();
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      performAction(item);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      getListDataModel().getSelectedNotes().clear();
      if (listAdapter != null) {
        listAdapter.clearSelectedItems();
        listAdapter.notifyDataSetChanged();
      }
      actionMode = null;
      fab.showFab();
    }
  }
}
