/*
 * Hosts the app's navigation-component screens inside a drawer layout and coordinates everything
 * around them. The drawer list is built asynchronously by CategoryMenuTask and handed back through
 * setListAdapter. Drawer clicks go through updateNavigation, and the result is announced as a
 * NavigationUpdatedEvent on the EventBus. The same coordinator routes launch intents from widgets,
 * shortcuts, shares and notifications to the editor, runs in-app update checks with a dialog
 * fallback, shares notes as text, HTML-stripped text or PDF, and prints notebooks through
 * Html2Pdf. Groups, group members and tags are edited through dialogs, and joining a group goes
 * through a Volley request. State shared across these paths is the view binding, the lazily
 * created drawer adapter, and flags kept in the view model's data model so they outlive
 * configuration changes.
 */
package com.obsavan.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult;
import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.async.CategoryMenuTask;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedEvent;
import com.obsavan.android.async.bus.NavigationUpdatedNavDrawerClosedEvent;
import com.obsavan.android.async.bus.NewIntentReceivedEvent;
import com.obsavan.android.async.bus.NotesListUpdatedEvent;
import com.obsavan.android.async.bus.PasswordRemovedEvent;
import com.obsavan.android.async.bus.TempNavigationUpdatedEvent;
import com.obsavan.android.async.bus.UpdateNavigationEvent;
import com.obsavan.android.async.notes.NoteProcessorDelete;
import com.obsavan.android.calendar.EventMainActivity;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.commons.models.BaseGroup;
import com.obsavan.android.commons.models.BaseTag;
import com.obsavan.android.databinding.ActivityMainBinding;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.events.ShowAdEvent;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.helpers.NotesHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.listeners.ActionBarOnDestinationChangedListener;
import com.obsavan.android.listeners.SyncCompletedListener;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.CMNSubscriptionLevel;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.MainActivityModel;
import com.obsavan.android.models.NavigationItem;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.Tag;
import com.obsavan.android.models.User;
import com.obsavan.android.models.adapters.NavigationAdapter;
import com.obsavan.android.services.FloatingViewService;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.IntentChecker;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.NavigationViewItem;
import com.obsavan.android.utils.PasswordHelper;
import com.obsavan.android.utils.ReminderHelper;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.TagsHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import io.github.lucasfsc.html2pdf.Html2Pdf;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.feio.android.simplegallery.util.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Each interface feeds one path here: Html2Pdf results land in onSuccess and onFailed, sync
 * completion triggers a debounced drawer refresh, and color chooser picks are forwarded to the
 * open editor. Install-state callbacks finish a flexible in-app update.
 */
public class MainActivity extends BaseActivity
    implements Html2Pdf.OnCompleteConversion, SyncCompletedListener,
    ColorChooserDialog.ColorCallback, InstallStateUpdatedListener {

  /**
   * Built in initUI with a single top-level destination, which is whichever start screen the
   * notebooks mode selects. Up navigation in handleNavigateUp is resolved against it.
   */
  private AppBarConfiguration appBarConfiguration;
  private ActivityMainBinding binding;
  /**
   * Kept as a field so updateDrawerIcon can replay the current destination to it and onDestroy can
   * detach it from the controller.
   */
  private ActionBarOnDestinationChangedListener listener;
  /**
   * Obtained from ViewModelProvider in onCreate, so its data model survives recreation. That data
   * model carries the saved navigation state, the menu-refresh flag, the alarm-dialog flag and the
   * after-save flag.
   */
  private MainActivityModel mainActivityModel;
  public final String FRAGMENT_LIST_TAG = "fragment_list";

  /**
   * Registered in onCreate, before the activity is started, as the activity result API requires.
   * Both update checks start their Play update flows through it, and its result callback ignores
   * the outcome.
   */
  private ActivityResultLauncher<IntentSenderRequest> activityResultLauncherUpdate;
  /**
   * Created on the thread that constructs the activity, which is the main thread. refreshData uses
   * it to debounce and handleNavigateUp uses it to defer work to the next loop pass.
   */
  private Handler refreshHandler = new Handler();
  /**
   * Null until the first setListAdapter call. Later calls refresh this same instance, so the
   * RecyclerView keeps one adapter. The click handlers below dereference it directly, so they need
   * the menu to have been built once.
   */
  private NavigationAdapter listAdapter;

  public void setListAdapter(
      List<NavigationItem> navigationItems,
      List<Category> categories,
      List<Group> groups,
      List<Tag> tags,
      List<NavigationItem> footerItems) {
    // On the first call the adapter is created with the lists. On later calls the existing adapter
    // is refreshed in place instead of being replaced.
    boolean updateList = false;
    if (listAdapter == null) {
      listAdapter =
          new NavigationAdapter(
              navigationItems, categories, groups, tags, footerItems, MainActivity.this);
    } else {
      updateList = true;
    }
    // The layout manager and the adapter are attached only when missing, so repeated rebuilds do
    // not reset the RecyclerView's scroll or adapter binding.
    if (binding.navDrawerLayout.drawerList.getLayoutManager() == null) {
      binding.navDrawerLayout.drawerList.setLayoutManager(new LinearLayoutManager(MainActivity.this));
    }
    if (updateList) {
      listAdapter.refresh(navigationItems, categories, groups, tags, footerItems, MainActivity.this);
    }
    if (binding.navDrawerLayout.drawerList.getAdapter() == null) {
      binding.navDrawerLayout.drawerList.setAdapter(listAdapter);
    }
    // Reverses showProgressWheel, which buildMainMenu called before starting the task: the wheel
    // fades out and the list fades back in.
    animateListView();
  }

  /**
   * Both fades share the list_view_fade_anim duration, so the wheel and the list cross-fade over
   * the same interval.
   */
  private void animateListView() {
    // set animation duration via resource
    binding.navDrawerLayout.progressWheel.animate().setDuration(
            getResources().getInteger(R.integer.list_view_fade_anim)).alpha(0f);

    // set animation duration via resource
    binding.navDrawerLayout.drawerList.animate().setDuration(
        getResources().getInteger(R.integer.list_view_fade_anim)).alpha(1f);
  }

  public void showAlarmPermissionDialog() {
    // The flag is set before the permission check, so the check runs at most once for the lifetime
    // of this data model, even when scheduling is already allowed. A null data model skips the
    // whole check.
    if (this.mainActivityModel.getMainDataModel() != null
        && !this.mainActivityModel.getMainDataModel().isAlarmPermissionDialogShown()) {
      this.mainActivityModel.getMainDataModel().setAlarmPermissionDialogShown(true);
      if (!ReminderHelper.canScheduleAlarm(this)) {
        checkAlarmPermissions();
      }
    }
  }

  /**
   * Result of Html2Pdf. Action 1 (note share) ends in a send intent. Action 2 (notebook print)
   * shows success and opens a view intent with a read grant. When a destination uri is given,
   * the file is first copied there on the background scheduler, and the copy is what gets opened.
   */
  @Override
  public void onSuccess(File fileGenerated, int action, String uri) {
    // The progress bar is hidden first on every call, including the case where no file was
    // produced and nothing else happens.
    hideProgressBar();
    if (fileGenerated != null) {
      try {
        // The authority is the package name plus a fixed suffix. It has to match the FileProvider
        // declared for the app, or getUriForFile throws and the catch below only logs the error.
        Uri attachmentUri = FileProvider.getUriForFile(
            MainActivity.this,
            getApplicationContext().getPackageName() + ".com.obsavan.android.provider",
            fileGenerated);
        if (action == 2) {
          Utilities.showMessage(ObsaVan.getCurrentActivityContext(this), R.string.success);
          Intent intent = new Intent();
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          openUriIntent(action, attachmentUri, intent);
        } else {
          // With a destination uri, the PDF is copied there off the main thread, and the copied
          // document is what gets shared. Without one, the FileProvider uri of the generated file
          // is shared directly.
          if (uri != null) {
            showProgressBar(R.string.please_wait);
            Maybe.fromCallable(
                    () -> StorageHelper.copyFileToUri(uri, fileGenerated, true))
                .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(
                    (sharedUri) -> {
                      // The copy finishes later on the main thread, and the activity may be
                      // closing by then. Returning early avoids touching its views or starting an
                      // activity from a finishing one.
                      if (isFinishing()) {
                        return;
                      }
                      hideProgressBar();
                      Uri sharedUri2 = sharedUri.getUri();
                      Intent intent = new Intent();
                      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      openUriIntent(action, sharedUri2, intent);
                    })
                .doOnError(
                    (err) -> {
                      Utilities.handleException(err);
                      if (!isFinishing()) {
                        hideProgressBar();
                      }
                    })
                .subscribe((r) -> {}, (err) -> {});
          } else {
            Intent intent = new Intent();
            intent.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openUriIntent(action, attachmentUri, intent);
          }
          // Shown as soon as the send is started or the copy is scheduled, so on the copy path the
          // message appears before the copy has finished.
          Utilities.showMessage(ObsaVan.getCurrentActivityContext(this), R.string.pdf_saved);
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
    }
  }

  /**
   * A value of 1 builds a send of a PDF stream. Any other value, in practice 2 from printing,
   * builds a plain view of the uri with no MIME type set.
   */
  private void openUriIntent(final int openWith, Uri uri, Intent intent) {
    if (openWith == 1) {
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType("application/pdf");
    } else {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(uri);
    }
    startActivity(intent); // Startup the activity to view the PDF
  }

  @Override
  public void onFailed(int action) {
    // Both actions share this failure path. It hides the progress bar shown by shareNotePDF or
    // PrintNotebookTask and reports a generation error.
    hideProgressBar();
    Utilities.showMessage(
        ObsaVan.getCurrentActivityContext(this), R.string.error_pdf_generate);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The binding must exist before the storage check, because every later setup step and most
    // handlers reach views through it.
    binding = ActivityMainBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    mainActivityModel = new ViewModelProvider(this).get(MainActivityModel.class);
    try {
      // When storage is reported unavailable, the dialog is shown and none of the setup below
      // runs. If the check itself throws, the error is logged and setup continues.
      if (!StorageHelper.checkStorage()) {
        Utilities.showMessageDialog(
            MainActivity.this, R.string.error, R.string.storage_not_available);
        return;
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    // Registered before initUI and the update checks so that checkForUpdates and
    // checkUpdateStalled can always launch their flows.
    activityResultLauncherUpdate =
        registerForActivityResult(
            new StartIntentSenderForResult(),
            result -> {
            });
    // The order matters: initUI installs the navigation graph before checkNotebookToLaunch
    // navigates, and init replays the launch intent only once a destination exists.
    initUI(savedInstanceState);
    checkNotebookToLaunch();
    init();
    checkForUpdates();
    showChangelog();
  }

  private void checkNotebookToLaunch() {
    try {
      String directNavigation = Utilities.getLaunchNotebook();
      // An empty launch notebook leaves the start destination alone. Otherwise code 6 is used, the
      // same code switchToCategory passes with a notebook id, and the zero-category skip flag is
      // false.
      if (!TextUtils.isEmpty(directNavigation)) {
        updateNavigation(directNavigation, 6, false);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  private void checkUpdateStalled() {
    try {
      AppUpdateManager appUpdateManager =
          AppUpdateManagerFactory.create(getApplicationContext());
      // Runs on every onResume. It resumes an immediate update already in progress when the
      // available version counts as a major upgrade, or prompts to install a flexible update that
      // has finished downloading.
      appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
        try {
          if (Utilities.isMajorUpgradeAvailable(appUpdateInfo.availableVersionCode()) &&
              appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            try {
              appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                  activityResultLauncherUpdate,
                  AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
            } catch (Exception t) {
              Utilities.handleException(t);
              // If the Play flow cannot be started, the AppUpdater dialog gives the user another
              // way to reach the store listing.
              checkUpdatesLegacy();
            }
          } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            popupForCompleteUpdate(appUpdateManager);
          }
        } catch (Exception t) {
          Utilities.handleException(t);
          checkUpdatesLegacy();
        }
      });
    } catch (Exception t) {
      Utilities.handleException(t);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with unregister in onStop, so the @Subscribe handlers below only run while the
    // activity is started. These events are posted, not sticky, so anything posted while stopped
    // is missed.
    EventBus.getDefault().register(this);
  }

  private void checkForUpdates() {
    try {
      AppUpdateManager appUpdateManager =
          AppUpdateManagerFactory.create(getApplicationContext());
      appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
        // The update info arrives asynchronously, and the activity may be closing by then.
        if (!isFinishing()) {
          try {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
              int availableVersionCode = appUpdateInfo.availableVersionCode();
              // A major upgrade that allows immediate mode blocks the app with the immediate flow.
              // Anything else that allows flexible mode downloads in the background, and
              // onStateUpdate prompts when the download is done.
              if (Utilities.isMajorUpgradeAvailable(availableVersionCode)
                  && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                String result = "Update " + availableVersionCode + " Imme";
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                    activityResultLauncherUpdate,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
              } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                String result = "Update " + availableVersionCode + " Fle";
                // Registered before the flexible flow starts so that the DOWNLOADED state reaches
                // onStateUpdate. onStateUpdate and onDestroy unregister it.
                appUpdateManager.registerListener(this);
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                    activityResultLauncherUpdate,
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
              }
            } else {
              // When Play reports no available update, a status the app cannot use, or an error,
              // the dialog-based checker against the store runs instead.
              checkUpdatesLegacy();
            }
          } catch (Exception t) {
            Utilities.handleException(t);
            checkUpdatesLegacy();
          }
        }
      });
    } catch (Exception t) {
      Utilities.handleException(t);
    }
  }

  private void checkUpdatesLegacy() {
    new AppUpdater(this)
        .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
        .setDisplay(Display.DIALOG)
        .showAppUpdated(Boolean.FALSE)
        .start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The activity's own handling, which saves sketches and notes and steps back through folders,
    // gets the first chance before the default up behaviour.
    if (handleNavigateUp()) {
      return true;
    }
    return super.onSupportNavigateUp();
  }

  private void initUI(Bundle bundle) {
    // Setting the toolbar
    setSupportActionBar(binding.appBarMain.toolbar.toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Config NavDrawer
    NavController navController = getNavController();

    // Saved navigation state from onSaveInstanceState is restored when the view model still holds
    // it. Otherwise a fresh graph is inflated with the start screen that the notebooks mode
    // selects.
    if (this.mainActivityModel != null
        && this.mainActivityModel.getMainDataModel() != null
        && this.mainActivityModel.getMainDataModel().getNavControllerState() != null) {
      navController.restoreState(
          this.mainActivityModel.getMainDataModel().getNavControllerState());
    } else {
      NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph);
      if (Utilities.isNotebooksModeEnabled()) {
        navGraph.setStartDestination(R.id.CategoryListFragment);
      } else {
        navGraph.setStartDestination(R.id.ListFragment);
      }
      navController.setGraph(navGraph);
    }
    // The start screen is the only top level destination.
    // Adding drawer
    appBarConfiguration =
        new AppBarConfiguration.Builder(
            (Utilities.isNotebooksModeEnabled()) ? R.id.CategoryListFragment : R.id.ListFragment)
            .setOpenableLayout(binding.drawerLayout)
            .build();
    listener =
        new ActionBarOnDestinationChangedListener(this, appBarConfiguration);
    Utilities.setupActionBarWithNavController(
        navController,
        listener);
    // onResume registers this listener again, and onPause and onDestroy remove it.
    ObsaVan.getInstance().addSyncCompletedListener(this);
    initNavDrawer(bundle);
  }

  private void initNavDrawer(Bundle savedInstanceState) {
    binding.navDrawerLayout.switchDarkTheme.setOnToggledListener(
        (toggleableView, isOn) -> {
          // The drawer is closed before the theme switch is applied.
          closeDrawer();
          Utilities.updateDarkTheme(MainActivity.this, isOn);
        });

    if (Utilities.isDarkThemeEnabled()) {
      binding.navDrawerLayout.switchDarkTheme.setOn(true);
    }
    binding.navDrawerLayout.switchFolderView.setOnToggledListener(
        (toggleableView, isOn) -> {
          // The finishing guard matters because the listener can fire while the activity is being
          // torn down, for example during a theme-triggered recreate.
          if (isFinishing()) {
            return;
          }
          closeDrawer();
          Utilities.updateFoldersMode(MainActivity.this, isOn);
          handleFolderViewToggle();
        });

    if (Utilities.isFoldersModeEnabled()) {
      binding.navDrawerLayout.switchFolderView.setOn(true);
    }

    binding.navDrawerLayout.tvPro.setOnClickListener(
            v -> startActivity(new Intent(this, SubscriptionPlansActivity.class)));

    binding.drawerLayout.setFocusableInTouchMode(false);
    binding.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

    // Fills the header with the account details or a login button, and sets the subscription
    // label.
    setUserInfo();

    // Overrides text size settings
    Fonts.overrideTextSize(
        ObsaVan.getInstance(),
        ObsaVan.getSharedPreferences(),
        findViewById(R.id.nav_drawer_layout));
    try {
      // Turned off so the drawer list scrolls by itself and does not take part in nested scrolling
      // with its parent.
      ViewCompat.setNestedScrollingEnabled(binding.navDrawerLayout.drawerList, false);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    setNavigationFooterInfo();
    binding.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(View drawerView) {
        // Opening the drawer is when deferred menu rebuilds actually happen: refreshMenus only
        // raises a flag, and buildMainMenu acts on it here.
        buildMainMenu();
      }

      @Override
      public void onDrawerClosed(View drawerView) {

      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });
  }

  private void showProgressWheel() {
    // Hides the list while the menu task runs. animateListView restores both alphas when
    // setListAdapter receives the result.
    binding.navDrawerLayout.progressWheel.setAlpha(1f);
    binding.navDrawerLayout.drawerList.setAlpha(0);
  }

  private void setNavigationFooterInfo() {
    if (ObsaVan.getInstance() != null) {
      SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();
      // A stored last-sync time of 0, which is also the default when the key is missing, hides the
      // label. Otherwise the label shows the elapsed time formatted by Utilities followed by "
      // AGO".
      if (sharedPreferences != null
          && sharedPreferences.getLong("PREF_LAST_SYNC_TIME", 0) > 0) {
        binding.navDrawerLayout.tvLastSync.setVisibility(View.VISIBLE);
        binding.navDrawerLayout.tvLastSync.setText(
            Utilities.getMillisInMinutesAndSeconds(sharedPreferences.getLong("PREF_LAST_SYNC_TIME", 0))
                + " AGO");
        // Tapping the label asks for confirmation before starting a replication by hand.
        binding.navDrawerLayout.tvLastSync.setOnClickListener(v -> new MaterialDialog.Builder(
            ObsaVan.getCurrentActivityContext(MainActivity.this))
            .iconRes(R.mipmap.ic_launcher)
            .title(R.string.info)
            .content(R.string.msg_sync_force)
            .positiveText(R.string.txt_yes)
            .onPositive((dialog, which) -> {
              dialog.dismiss();
              ObsaVan.getInstance().startReplication();
            })
            .negativeText(R.string.no)
            .onNegative((dialog, which) -> dialog.dismiss())
            .build()
            .show());
      } else {
        binding.navDrawerLayout.tvLastSync.setVisibility(View.GONE);
      }
    } else {
      binding.navDrawerLayout.tvLastSync.setVisibility(View.GONE);
    }
  }

  public void refreshMenus() {
    // Only marks the menu stale. The menu is rebuilt the next time the drawer opens, or at once
    // when buildMainMenu is called with force set.
    this.mainActivityModel.getMainDataModel().setRefreshNavigationMenu(true);
  }

  private void buildMainMenu() {
    buildMainMenu(false);
  }

  private void buildMainMenu(boolean forceRebuild) {
    // The flag is cleared before the task starts, so opening the drawer again while the task runs
    // does not launch a second build.
    if (forceRebuild || this.mainActivityModel.getMainDataModel().isRefreshNavigationMenu()) {
      this.mainActivityModel.getMainDataModel().setRefreshNavigationMenu(false);
      showProgressWheel();
      // Invokes the async task that build menu items
      CategoryMenuTask categoryMenuTask = new CategoryMenuTask(this);
      // On the first build there is no adapter yet, so the task receives an empty list. Later
      // builds receive the items currently shown.
      List navigationItems = new ArrayList<>();
      if (listAdapter != null) {
        navigationItems = listAdapter.getNavigationItems();
      }
      categoryMenuTask.execute(navigationItems);
    }
  }

  private void removeChildCategories(List<Category> list) {
    // Removes only the rows that are on screen. It recurses into expanded children before removing
    // each child row, and it leaves their expand flags set, so expanding the parent again restores
    // the same subtree. Example: with A expanded, child B expanded and grandchild C, hiding A
    // removes C and then B.
    if (list != null) {
      for (Category category : list) {
        if (category.isExpand() && category.getChildCategories() != null) {
          removeChildCategories(category.getChildCategories());
        }
        listAdapter.remove(category);
      }
    }
  }

  public void hideChildCategories(Category category) {
    if (listAdapter.getNavigationItems() != null) {
      // The flag is cleared before the rows are removed, so the redraw in showHideChildCategories
      // shows the collapsed state.
      category.setExpand(false);
      if (category.getChildCategories() != null) {
        removeChildCategories(category.getChildCategories());
      }
    }
  }

  public void addChilds(Category category, List<Category> categoryList) {
    // Collects the children in display order: each child is followed by the subtree of its
    // expanded descendants. Example: B and D are children, and B is expanded with child C, so the
    // list is B, C, D. This is the same set that removeChildCategories takes away.
    if (category.getChildCategories() != null) {
      for (Category category1 : category.getChildCategories()) {
        categoryList.add(category1);
        if (category1.isExpand()) {
          addChilds(category1, categoryList);
        }
      }
    }
  }

  public void showHideChildCategories(int position) {
    // Out-of-range positions and rows of any type other than 3 are ignored.
    if (position > -1
        && listAdapter.getNavigationItems() != null
        && listAdapter.getNavigationItems().size() > position) {
      NavigationViewItem navigationItem =
          (NavigationViewItem) listAdapter.getNavigationItems().get(position);
      if (navigationItem != null && navigationItem.getItemType() == 3) {
        Category category = (Category) navigationItem;
        if (category.isExpand()) {
          hideChildCategories(category);
        } else {
          showChildCategories(category);
        }
        // Redraws the clicked row so it shows its new expand state. The inserted or removed child
        // rows are handled by the adapter's addAll and remove.
        listAdapter.notifyItemChanged(position);
      }
    }
  }

  public void showChildCategories(Category category) {
    if (listAdapter.getNavigationItems() != null) {
      category.setExpand(true);
      // The children are inserted directly after the parent row. If the parent is not in the list
      // (index -1), only its expand flag changes.
      int index = listAdapter.getNavigationItems().indexOf(category);
      if (index > -1) {
        List<Category> categoryList = new ArrayList<>();
        addChilds(category, categoryList);
        listAdapter.addAll(index + 1, categoryList);
      }
    }
  }

  public void handleListItemClick(View view, int position) {
    // Getting selected item
    boolean moveToTop = false;
    if (listAdapter.getNavigationItems() != null
        && position > -1
        && listAdapter.getNavigationItems().size() > position) {
      NavigationViewItem navigationItem =
          (NavigationViewItem) listAdapter.getNavigationItems().get(position);

      // Item types: 3 category, 2 navigation, 6 footer menu, 4 group, 5 tag
      if (navigationItem != null && navigationItem.getItemType() == 3) {
        onCategoryClick((Category) navigationItem, false, false, false);
        moveToTop = true;
      } else if (navigationItem != null
          && navigationItem.getItemType() == 2) {
        ObsaVan.getInstance().clearLastNavigationCategory();
        // Recovery of array of items codes
        NavigationItem navItem =
            (NavigationItem) navigationItem;
        String[] navigationCodes = getResources().getStringArray(R.array.navigation_list_codes);
        // The item's arrayIndex selects the code in navigation_list_codes, and the code maps to a
        // navigation number.
        String category = navigationCodes[navItem.getArrayIndex()];

        int navigation = Navigation.getNavigation(category);
        // Codes 8, 11 and 12 open the calendar, the conversation screen and settings. They never
        // change the notes list.
        if (navigation == 8) {
          showCalendar();
        } else if (navigation == 11) {
          openAIConversations("/");
        } else if (Navigation.getNavigation(category) == 12) {
          startActivity(new Intent(this, SettingsActivity.class));
        } else {
          // The skip flag passed to updateNavigation is true unless the notebook list is the
          // destination currently shown.
          Fragment frag =
              checkFragmentInstance(R.id.fragment_container, CategoryListFragment.class);
          if (updateNavigation(category, navigation, frag == null || !frag.isAdded())) {
            moveToTop = true;
            // Resetting the action to MAIN means a later handleIntents call finds none of its
            // actions and does not replay the widget or share intent that launched the activity.
            getIntent().setAction(Intent.ACTION_MAIN);
          }
          boolean fromNotebookList = switchToFromNotebookList();
          if (moveToTop) {
            EventBus.getDefault().post(new NavigationUpdatedEvent(navItem, fromNotebookList));
          }
        }
        // Set regardless of the branch above, so the adapter always moves its selection to the top
        // after a navigation row is clicked.
        moveToTop = true;
      } else if (navigationItem != null
          && navigationItem.getItemType() == 6) {
        NavigationItem navItem =
            (NavigationItem) navigationItem;
        String[] footerMenuCodes = getResources().getStringArray(R.array.footer_list_codes);
        // Footer codes come from a separate string array and are handled entirely by the Utilities
        // helper.
        Utilities.handleNavigationFooterItemClick(this, footerMenuCodes[navItem.getArrayIndex()]);
      } else if (navigationItem != null
          && navigationItem.getItemType() == 4) {
        Group group = (Group) navigationItem;
        try {
          // A label row ends the click without calling handleNavigationChanged. The same applies
          // to tag labels below.
          if (group.isLabel()) {
            // do nothing
            return;
          }
          // A group navigates by its id turned into a string with code 7, and a tag navigates by
          // its database id with code 9. Both switch to the notes list when another screen is
          // shown.
          moveToTop = updateNavigation(String.valueOf(navigationItem.getId()), 7, true);
          boolean fromNotebookList = switchToFromNotebookList();
          if (moveToTop) {
            EventBus.getDefault().post(new NavigationUpdatedEvent(group, fromNotebookList));
          }
        } catch (Exception e) {
          Utilities.handleException(e);
        }
        moveToTop = true;
      } else if (navigationItem != null
          && navigationItem.getItemType() == 5) {
        Tag tag = (Tag) navigationItem;
        try {
          if (tag.isLabel()) {
            // do nothing
            return;
          }
          moveToTop = updateNavigation(tag.getDbId(), 9, true);
          boolean fromNotebookList = switchToFromNotebookList();
          if (moveToTop) {
            EventBus.getDefault().post(new NavigationUpdatedEvent(tag, fromNotebookList));
          }
        } catch (Exception e) {
          Utilities.handleException(e);
        }
        moveToTop = true;
      }

      listAdapter.handleNavigationChanged(moveToTop);
    }
  }

  public boolean handleListLongClick(View view, int position) {
    // There is no lower bound check on position here, unlike the click handler. The method returns
    // true on every path, so a long press never also triggers the click.
    if (listAdapter.getNavigationItems() != null
        && listAdapter.getNavigationItems().size() > position) {
      NavigationViewItem navigationItem =
          (NavigationViewItem) listAdapter.getNavigationItems().get(position);
      // A category row is matched by instanceof, not by item type, and opens the notebook editor.
      if (navigationItem instanceof Category) {
        editCategory((Category) navigationItem);
      } else if (navigationItem != null
          && navigationItem.getItemType() == 4) {
        Group group = (Group) navigationItem;
        try {
          // Label rows and groups without write access end here. If the write check throws, the
          // error is logged and the check is repeated below together with the login requirement.
          if (group.isLabel() || !Utilities.isGroupWriteFound(group)) {
            return true;
          }
        } catch (Exception e) {
          Utilities.handleException(e);
        }
        if (ObsaVan.getInstance().getLoggedInUser() != null
            && Utilities.isGroupWriteFound(group)) {
          renameGroup(group);
        }
      } else if (navigationItem != null
          && navigationItem.getItemType() == 5) {
        Tag tag = (Tag) navigationItem;
        try {
          if (tag.isLabel()) {
            // do nothing
            return true;
          }
          handleTag(tag);
        } catch (Exception e) {
          Utilities.handleException(e);
        }
      }
    }
    return true;
  }

  public void handleGroupManageClick(View v, int position) {
    // On a label row the action is adding a group. On a real group, writers get the editable
    // member list and everyone else gets a read-only list.
    if (listAdapter.getNavigationItems() != null
        && listAdapter.getNavigationItems().size() > position) {
      NavigationViewItem navigationItem =
          (NavigationViewItem) listAdapter.getNavigationItems().get(position);

      if (navigationItem != null && navigationItem.getItemType() == 4) {
        Group group = (Group) navigationItem;
        try {
          if (group.isLabel()) {
            addGroup();
          } else {
            if (Utilities.isGroupWriteFound(group)) {
              manageGroupMembers(group);
            } else {
              showGroupMembers(group);
            }
          }
        } catch (Exception e) {
          Utilities.handleException(e);
        }
      }
    }
  }

  public void resetToAllNotes() {
    try {
      // The first entry of navigation_list_codes is used with code 0, the same code
      // switchToCategory uses for plain navigation codes.
      String category =
          getResources().getStringArray(R.array.navigation_list_codes)[0];
      updateNavigation(category, 0, false);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(PasswordRemovedEvent event) {
    // After a password is removed, init re-reads the current intent, rechecks notification
    // blocking and marks the menu stale.
    this.init();
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(ShowAdEvent event) {
    if (!isFinishing()) {
      showInterstitialAdIfNeeded();
    }
  }

  private void refreshData() {
    try {
      // Debounce: clearing every pending callback before posting means a burst of sync completions
      // produces one refresh 2 s after the last one. Example: completions at 0 s and 1.5 s give a
      // single run at 3.5 s. The run uses the navigation value current at that moment.
      refreshHandler.removeCallbacksAndMessages(null);
      refreshHandler.postDelayed(
          () -> {
            EventBus.getDefault()
                .post(
                    new NavigationUpdatedNavDrawerClosedEvent(navigation));
            setNavigationFooterInfo();
          },
          2000);
    } catch (Exception t) {
      Utilities.handleException(t);
    }
  }

  public void switchToNotebookList() {
    closeDrawer();
    switchToNotebooks();
  }

  public void handleInternalLink(String url) {
    // A URL with no note id, or with an id that matches no stored note, ends in the not-found
    // message.
    String noteId = Utilities.getNoteIdFromURL(url);
    if (noteId != null) {
      Note internalLinkNote =
          DbHelper.getInstance().getNote(noteId);
      if (internalLinkNote != null) {
        switchToDetail(internalLinkNote);
        return;
      }
    }
    Utilities.showMessage(MainActivity.this, R.string.note_not_found);
  }

  private void init() {
    // Manages incoming sharing intents
    handleIntents();
    // Runs after handleIntents, so an intent that finishes the activity still reaches the
    // notification check first.
    checkNotificationsBlocked();
    refreshMenus();
  }

  private void checkNotificationsBlocked() {
    try {
      // Notification channels exist only on API 26 and later. The check is skipped for good once
      // the user has chosen the don't-show-again option.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && ObsaVan.getSharedPreferences() != null
          && !ObsaVan.getSharedPreferences().getBoolean("PREF_NO_NOTIFICATION_ACKNOWLEDGED", false)) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is a literal and has to match the channel created when reminders are
        // scheduled. A missing channel returns null and no dialog is shown.
        NotificationChannel notificationChannel = manager.getNotificationChannel("CREATEMYNOTESREMINDERCHANNEL");
        if (notificationChannel != null
            && notificationChannel.getImportance()
            == NotificationManager.IMPORTANCE_NONE) {
          new MaterialDialog.Builder(this)
              .title(R.string.info)
              .content(R.string.no_notifications_message)
              .positiveText(R.string.enable)
              .negativeText(R.string.dont_show_again)
              .onPositive(
                  (dialog, which) -> {
                    dialog.dismiss();
                    // Choosing enable does not store the acknowledgement, so the dialog appears
                    // again on a later init while the channel is still blocked.
                    launchPrimaryChannelSettings();
                  })
              .onNegative((dialog, which) -> {
                dialog.dismiss();
                ObsaVan.getSharedPreferences().edit().
                    putBoolean("PREF_NO_NOTIFICATION_ACKNOWLEDGED", true).apply();
              })
              .build()
              .show();
        }
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  @Override
  protected void onNewIntent(@NonNull Intent intent) {
    // A null action would make handleIntents return at once. It becomes a custom action that
    // handleIntents does not list, which leaves the decision to the checks there.
    if (intent.getAction() == null) {
      intent.setAction("action_start_app");
    }
    // setIntent must come before handleIntents, which reads getIntent() rather than the parameter.
    setIntent(intent);
    handleIntents();
    super.onNewIntent(intent);
    EventBus.getDefault().post(new NewIntentReceivedEvent());
  }

  /**
   * Checks if the notes list fragment is added
   *
   * @return
   */
  public boolean isListFragmentAdded() {
    // Uses checkFragmentInstance, so it only sees the list when it is the navigation host's
    // current primary fragment.
    Fragment frag =
        checkFragmentInstance(R.id.fragment_container, ListFragment.class);
    if (frag != null) {
      return frag.isAdded();
    }
    return false;
  }

  /**
   * Edit category action
   *
   * @param localCategory
   */
  void editCategory(Category localCategory) {
    // Request code 1 is handled in onActivityResult. When the notebook or one of its parents is
    // locked, the editor opens only after the password is confirmed, and a failed password opens
    // nothing.
    closeDrawer();

    if (!localCategory.isLocked() && !localCategory.isParentLocked()) {
      Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
      intent.putExtra("category", localCategory.getId());
      startActivityForResult(intent, 1);
    } else {
      PasswordHelper.requestPassword(
          this,
          R.string.enter_password_unlock,
          passwordConfirmed -> {
            if (passwordConfirmed) {
              Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
              intent.putExtra("category", localCategory.getId());
              startActivityForResult(intent, 1);
            }
          });
    }
  }

  public void editTag(Category localCategory) {
    // Notebooks and tags share one editor path, so this only forwards to editCategory. It is
    // reached from onCategoryLongClick.
    editCategory(localCategory);
  }

  public void closeDrawer() {
    try {
      // Safe to call before the binding exists and while the drawer is already closed. Errors are
      // logged rather than thrown.
      if (getDrawerLayout() != null) {
        // Checking if navigation drawer is open
        if (getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
          getDrawerLayout().closeDrawer(GravityCompat.START);
        }
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  public void confirmGroupDeletion(final Group group) {
    new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(this))
        .iconRes(R.mipmap.ic_launcher)
        .title(R.string.delete_unused_group_confirmation)
        .content(R.string.delete_group_confirmation)
        .positiveText(R.string.confirm)
        .neutralText(R.string.dialog_close)
        .positiveColorRes(R.color.colorAccent)
        .callback(
            new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog materialDialog) {
                // The "navigation" preference stores the current view as a code or an id string.
                // If it points at the group being deleted, it falls back to the first navigation
                // code before the row disappears.
                SharedPreferences prefs = ObsaVan.getSharedPreferences();
                String[] navigationNames =
                    getResources().getStringArray(R.array.navigation_list_codes);
                String currentNavigationName =
                    prefs.getString("navigation", navigationNames[0]);
                if (String.valueOf(group.getId()).equals(currentNavigationName)) {
                  prefs.edit().putString("navigation", navigationNames[0]).apply();
                }
                DbHelper.getInstance().deleteGroup(group);
                // CategoriesUpdatedEvent only marks the drawer stale through refreshMenus. Widgets
                // are told separately because they may show the group.
                EventBus.getDefault().post(new CategoriesUpdatedEvent());
                notifyAppWidgets(ObsaVan.getAppContext());
                Utilities.showMessageDialog(
                    ObsaVan.getCurrentActivityContext(MainActivity.this),
                    R.string.success,
                    R.string.deleted);
              }
            })
        .build()
        .show();
  }

  /**
   * Rename a group
   *
   * @param group
   */
  public void renameGroup(final Group group) {
    new MaterialDialog.Builder(MainActivity.this)
        .iconRes(R.mipmap.ic_launcher)
        .title(R.string.edit_group)
        .positiveText(R.string.dialog_ok)
        .negativeText(R.string.cancel)
        .neutralText(R.string.delete)
        .input(
                getResources().getString(R.string.group_name), group.getName(), (dialog, input) -> {})
        .onPositive(
            (materialDialog1, dialogAction) -> {
              // A dialog without an input field closes without changes. An empty name sets an
              // empty error on the field and moves focus to it, and the group is left unchanged.
              final EditText editText = materialDialog1.getInputEditText();
              if (editText == null) {
                materialDialog1.dismiss();
                return;
              }
              String name = editText.getText().toString();
              if (!TextUtils.isEmpty(name)) {
                materialDialog1.dismiss();
                group.setName(name);
                DbHelper.getInstance().updateGroup(group);
                refreshGroupsMenu();
              } else {
                editText.setError("");
                editText.requestFocus();
              }
            })
        .onNeutral(
            (materialDialog1, dialogAction) -> {
              // The neutral button leads to the same confirmation that manageGroupMembers uses for
              // deleting a group.
              materialDialog1.dismiss();
              confirmGroupDeletion(group);
            })
        .build()
        .show();
  }

  public void refreshGroupsMenu() {
    try {
      // Both wrappers only mark the menu stale. This one discards exceptions, while
      // refreshCategoriesMenu logs them.
      refreshMenus();
    } catch (Exception ignored) {
    }
  }

  public void refreshCategoriesMenu() {
    try {
      refreshMenus();
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  /**
   * Shows members belonging to this group
   *
   * @param group
   */
  public void showGroupMembers(final Group group) {
    // Lists one member per line. An empty member list gives an empty dialog body.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < group.getMembers().size(); i++) {
      sb.append(group.getMembers().get(i));
      sb.append("\n");
    }
    new MaterialDialog.Builder(MainActivity.this)
        .iconRes(R.mipmap.ic_launcher)
        .title(
            getResources()
                .getString(R.string.manage_group_members, group.getName()))
        .positiveText(R.string.dialog_close)
        .content(sb.toString())
        .onPositive(
            (materialDialog, dialogAction) -> {
              materialDialog.dismiss();
            })
        .build()
        .show();
  }

  public void addNotebook() {
    closeDrawer();
    Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
    // Uses the same request code 1 as editCategory, so a save or a delete reports through the same
    // branch of onActivityResult.
    intent.putExtra("noHome", true);
    startActivityForResult(intent, 1);
  }

  public void showNotebookSortOptions() {
    String[] sortOrderReadable = getResources().getStringArray(R.array.sortable_columns_order_readable);
    final String[] sortOrder = getResources().getStringArray(R.array.sortable_columns_order);
    String currentSortOrder =
        ObsaVan.getSharedPreferences().getString("pref_notebook_sort", "desc");
    // A stored "DESC", compared without case and also the default, preselects row 0. Any other
    // value preselects row 1. The readable labels and the stored values are parallel arrays
    // indexed by the chosen row.
    int checkedItem = 1;
    if (currentSortOrder != null && currentSortOrder.equalsIgnoreCase("DESC")) {
      checkedItem = 0;
    }
    new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(this))
        .title(R.string.sort)
        .items(sortOrderReadable)
        .itemsCallbackSingleChoice(
            checkedItem,
            (dialog, view, which, text) -> {
              dialog.dismiss();
              // The new order is saved, and the drawer and any listening screens are told to
              // reload the notebooks.
              ObsaVan.getSharedPreferences().edit()
                  .putString("pref_notebook_sort", sortOrder[which]).apply();
              refreshCategoriesMenu();
              EventBus.getDefault().post(new CategoriesUpdatedEvent());
              return false;
            })
        .dismissListener(dialogInterface -> {})
        .build()
        .show();
  }

  public void addGroup() {
    closeDrawer();
    if (!isFinishing()) {
      // Groups are a gated feature. Request code 1111 routes the result to the group branch of
      // onActivityResult.
      if (FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.GROUPS)) {
        Intent i = new Intent(MainActivity.this, GroupActivity.class);
        i.putExtra("noHome", true);
        startActivityForResult(i, 1111);
      } else {
        FeaturesHelper.showFeatureNotAvailableDialog(this);
      }
    }
  }

  /**
   * Looks up the fragment hosted at id and returns its child manager's primary navigation
   * fragment, which is the destination being shown. It returns that fragment only when its class
   * equals clazz exactly, so subclasses do not match, and returns null in every other case.
   */
  public Fragment checkFragmentInstance(@IdRes int id, Object clazz) {
    if (getSupportFragmentManager() != null) {
      Fragment fragment = getSupportFragmentManager().findFragmentById(id);
      if (fragment != null
          && fragment.getChildFragmentManager() != null
          && fragment.getChildFragmentManager().getPrimaryNavigationFragment() != null
          && clazz.equals(
              fragment.getChildFragmentManager().getPrimaryNavigationFragment().getClass())) {
        return fragment
            .getChildFragmentManager()
            .getPrimaryNavigationFragment();
      }
    }
    return null;
  }

  private boolean handleNavigateUp() {
    // Let the navigation controller try to navigate by handling the drawer button
    // If the navigation controller was able to handle the button press, just finish
    NavController navController =
        androidx.navigation.Navigation.findNavController(
            MainActivity.this, R.id.fragment_container);
    try {
      // A sketch is saved and the orientation lock released, but the method keeps going so the
      // normal up navigation still leaves the sketch screen.
      Fragment currentFragmentSr = checkFragmentInstance(R.id.fragment_container, SketchFragment.class);
      if (currentFragmentSr != null) {
        ((SketchFragment) currentFragmentSr).save();
        // Change the device orientation (if necessary)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        FirebaseCrashlytics.getInstance().log("Pop Backstack from MA");
      }
      Fragment currentFragmentDt = checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
      // The editor handles its own exit: depending on hideFullScreen() it either saves in place or
      // marks goBack and saves and exits. Returning true keeps the controller from also popping.
      if (currentFragmentDt != null) {
        if (((DetailFragment) currentFragmentDt).hideFullScreen()) {
          ((DetailFragment) currentFragmentDt)
              .saveThisNote(((DetailFragment) currentFragmentDt).onNoteSavedListener, true);
        } else {
          ((DetailFragment) currentFragmentDt).goBack = true;
          ((DetailFragment) currentFragmentDt).saveAndExit(
              ((DetailFragment) currentFragmentDt).onNoteSavedListener);
        }
        return true;
      }
    } catch (Exception t) {
      Utilities.handleException(t);
    }
    // In folders mode, up from any screen except the editor returns to the last visited notebook.
    // This is skipped when that value is empty or the "notebooks_list" marker, and the password is
    // not asked again.
    if (navController.getCurrentDestination() != null
        && navController.getCurrentDestination().getId() != R.id.DetailFragment) {
      String category = ObsaVan.getInstance().getLastNavigationCategory();
      if (Utilities.isFoldersModeEnabled()
          && !"notebooks_list".equals(category)
          && !TextUtils.isEmpty(category)) {
        switchToCategory(category, false, false, false);
        return true;
      }
    }
    boolean handled = Utilities.navigateUp(navController, appBarConfiguration);
    if (handled && listAdapter != null) {
      // Posted so the adapter updates its selection after the controller has finished changing
      // destination.
      refreshHandler.post(() -> {
        try {
          listAdapter.handleNavigationChanged(true);
        } catch (Exception ex) {
          Utilities.handleException(ex);
        }
      });
    }
    return handled;
  }

  @Override
  public void onBackPressed() {
    // The default back handling runs only when nothing here handled the press. When something did,
    // an ad view is shown instead.
    if (!handleNavigateUp()) {
      super.onBackPressed();
    } else {
      showAdView();
    }
  }

  public void updateDrawerIcon() {
    NavController navController = getNavController();
    if (navController != null && listener != null) {
      // Replays the current destination to the listener, with null arguments, so the toolbar icon
      // is recomputed without navigating.
      listener.onDestinationChanged(
          navController, navController.getCurrentDestination(), null);
    }
  }

  public void printNotebook(boolean includeSubNotebooks, boolean includeLocked) {
    // The task runs on the thread pool executor, so it does not wait behind other AsyncTasks
    // queued on the default serial executor. The notebook printed is the one Navigation currently
    // holds.
    new PrintNotebookTask(Navigation.getCategory(), includeSubNotebooks, includeLocked,
        this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void startFloatingService(final boolean finishOnStart) {
    // The floating recorder needs the microphone. The service starts only after the permission is
    // granted and while the activity is not finishing, and finishOnStart then closes the activity
    // behind the overlay.
    PermissionsHelper.requestPermission(
        ObsaVan.getCurrentActivityContext(this),
        Manifest.permission.RECORD_AUDIO,
        R.string.permission_audio_recording,
        binding.appBarMain.croutonHandle.croutonHandle,
        () -> {
          if (!isFinishing()) {
            startService(new Intent(this, FloatingViewService.class));
            if (finishOnStart) {
              finish();
            }
          }
        });
  }

  public void setAfterNotebookSaveReturnToList(boolean afterNotebookSaveReturnToList) {
    // Read by onActivityResult for request 1. False means a saved notebook closes this activity.
    // True keeps it open and shows a confirmation instead.
    if (this.mainActivityModel != null && this.mainActivityModel.getMainDataModel() != null) {
      this.mainActivityModel.getMainDataModel()
          .setAfterNotebookSaveReturnToList(afterNotebookSaveReturnToList);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Request 2084 comes back from the overlay-permission screen opened by handleIntents. Without
    // the permission the widget's audio intent falls back to the normal editor; with it the
    // floating recorder starts.
    if (requestCode == 2084) {
      // Check if the application has draw over other apps permission or not?
      if (!Settings.canDrawOverlays(this)) {
        Utilities.showMessageDialog(ObsaVan.getCurrentActivityContext(this), R.string.info, R.string.draw_over_other_app_permission);
        switchToNewNoteScreen(getIntent());
      } else {
        startFloatingService(true);
      }
    }
    // Besides RESULT_OK (-1) and RESULT_CANCELED (0), the editors return 1 to report a deletion,
    // which is a distinct value. A cancel falls through silently.
    if (1 == requestCode) {
      if (RESULT_OK == resultCode) {
        if (!mainActivityModel.getMainDataModel().isAfterNotebookSaveReturnToList()) {
          Utilities.showMessage(MainActivity.this, R.string.category_saved);
          this.finish();
          return;
        }
        showMessage(R.string.category_saved, AlertMessageStyle.CONFIRM);
      } else if (1 == resultCode) {
        showMessage(R.string.category_deleted, AlertMessageStyle.ALERT);
      }
    } else if (1111 == requestCode) {
      if (RESULT_OK == resultCode) {
        showMessage(R.string.group_saved, AlertMessageStyle.CONFIRM);
        // A saved group marks the drawer stale. A deleted group only shows the message.
        EventBus.getDefault().post(new CategoriesUpdatedEvent());
      } else if (1 == resultCode) {
        showMessage(R.string.group_deleted, AlertMessageStyle.ALERT);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    try {
      Utilities.log("Start On Save Instance state Main Activity");
      // The bundle is logged before and after the superclass writes into it, so the log shows
      // which keys the framework added.
      logBundle(outState);
      super.onSaveInstanceState(outState);
      Utilities.log("On Save Instance state Main Activity after super");
      NavController navController = getNavController();
      if (navController != null) {
        // The controller state goes into the view model rather than the bundle. initUI restores it
        // after a configuration change, but it does not survive the view model being discarded.
        Bundle navControllerState = navController.saveState();
        this.mainActivityModel
            .getMainDataModel()
            .setNavControllerState(navControllerState);
      }
      outState.putString("navigationTmp", navigationTmp);

      Utilities.log("On Save Instance state Main Activity end");
      logBundle(outState);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  private static void logBundle(Bundle outState) {
    try {
      // Logs each key with the class of its value and, for strings, their length. A null value is
      // logged with Object as its class.
      for (String s : outState.keySet()) {
        Object val = outState.get(s);
        Class c = Object.class;
        if (val != null) {
          if (val instanceof String) {
            Utilities.log("On Save Instance state Main Activity val is string "
                + s + " length "
                + ((String) val).length());
          }
          c = val.getClass();
        }
        Utilities.log("On Save Instance state Main Activity key "
            + s + " Object class " + c);
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  public void setUserInfo() {
    // Logged in: name and email are shown when present, the photo replaces the placeholder, and
    // the login button is hidden. Logged out: the login button is shown and the email line hidden.
    if (ObsaVan.getInstance() != null
        && ObsaVan.getInstance().getLoggedInUser() != null) {
      User user = ObsaVan.getInstance().getLoggedInUser();
      if (user != null) {
        if (user.getName() != null) {
          binding.navDrawerLayout.navdrawerName.setText(user.getName());
        }
        if (user.getEmail() != null) {
          binding.navDrawerLayout.navdrawerTitle.setText(user.getEmail());
        }
        if (user.getProfilePic() != null) {
          // The tint is cleared so the loaded photo is not coloured like the placeholder icon.
          // Glide loads a 200 by 200 center crop and shows a placeholder while loading and a
          // fallback image on error.
          ImageViewCompat.setImageTintList(binding.navDrawerLayout.profileImage, null);
          GlideApp.with(this)
              .load("https://www.app.example/api/get/attachment?id=" + user.getProfilePic())
              .apply(
                  RequestOptions.placeholderOf(R.drawable.ic_obsavan_low)
                      .override(200, 200)
                      .centerCrop())
              .error(R.drawable.placeholder)
              .into(binding.navDrawerLayout.profileImage);
        }
      }
      binding.navDrawerLayout.profileImage.setOnClickListener(
              v -> startActivity(new Intent(this, ProfileActivity.class)));
      binding.navDrawerLayout.btnLogin.setVisibility(View.GONE);
    } else {
      binding.navDrawerLayout.btnLogin.setOnClickListener(
          v -> startActivity(new Intent(this, LoginActivity.class)));
      binding.navDrawerLayout.navdrawerTitle.setVisibility(View.GONE);
      binding.navDrawerLayout.btnLogin.setVisibility(View.VISIBLE);
    }
    // Runs on both branches, so the subscription label is refreshed on every call.
    setCurrentSubscriptionLevel();
  }

  public void setCurrentSubscriptionLevel() {
    CMNSubscriptionLevel subscriptionLevel =
        FeaturesHelper.getUsersSubscriptionLevel();
    // A null level leaves the label as it was. The free SKU shows an upgrade prompt, and any other
    // level shows its own text.
    if (subscriptionLevel != null && this.binding.navDrawerLayout.tvPro != null) {
      if ("cmn_free".equals(subscriptionLevel.getSku())) {
        binding.navDrawerLayout.tvPro.setText(Utilities.getString(R.string.upgrade));
      } else {
        binding.navDrawerLayout.tvPro.setText(subscriptionLevel.getText());
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(CategoriesUpdatedEvent event) {
    // Both events only mark the menu stale, so several updates in a row cost one rebuild when the
    // drawer next opens.
    refreshMenus();
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(UpdateNavigationEvent event) {
    refreshMenus();
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(NotesListUpdatedEvent event) {
    eventReceived();
  }

  private void eventReceived() {
    // The drawer is unlocked only when the notes list is the fragment currently shown.
    if (binding.drawerLayout != null && isListFragmentAdded()) {
      binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(NavigationUpdatedEvent event) {
    // The first test matches an item whose class is NavigationItem itself, or a supertype of it.
    // Notebooks, groups and tags are then told apart by their base types, and a tag title gets a
    // leading "#".
    if (event.navigationItem.getClass().isAssignableFrom(NavigationItem.class)) {
      getSupportActionBar().setTitle(((NavigationItem) event.navigationItem).getText());
    } else if (event.navigationItem instanceof BaseCategory) {
      getSupportActionBar().setTitle(((Category) event.navigationItem).getName());
    } else if (event.navigationItem instanceof BaseGroup) {
      getSupportActionBar().setTitle(((Group) event.navigationItem).getName());
    } else if (event.navigationItem instanceof BaseTag) {
      getSupportActionBar().setTitle(("#" + ((Tag) event.navigationItem).getText()));
    }
    if (binding.drawerLayout != null) {
      if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
        binding.drawerLayout.closeDrawer(GravityCompat.START);
      }
      // The event's fromCategory field, its second constructor argument, suppresses the follow-up.
      // Otherwise the same item is posted again as a drawer-closed event 400 ms after the drawer
      // was asked to close.
      if (!event.fromCategory) {
        new Handler()
            .postDelayed(
                () -> {
                  EventBus.getDefault()
                      .post(new NavigationUpdatedNavDrawerClosedEvent(event.navigationItem));
                },
                400);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-adds the listener that onPause removed, so sync completions are only handled while the
    // activity is in the foreground.
    ObsaVan.getInstance().addSyncCompletedListener(this);
    if (ObsaVan.getInstance().getLoggedInUser() != null) {
      setUserInfo();
    }
    checkUpdateStalled();
    // The app-wide flag is cleared before recreate, so the recreated activity does not recreate
    // itself again.
    if (ObsaVan.getInstance().isRecreateActivity()) {
      ObsaVan.getInstance().setRecreateActivity(false);
      recreate();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // A restored activity always starts with the drawer closed.
    closeDrawer();
  }

  @Override
  protected void onDestroy() {
    Utilities.log("Destroying Main Activity");
    if (ObsaVan.getInstance() != null) {
      ObsaVan.getInstance().removeSyncCompletedListener(this);
      // Empties the app-wide getLockedNotebooks() collection when this activity goes away.
      ObsaVan.getInstance().getLockedNotebooks().clear();
    }
    try {
      AppUpdateManager appUpdateManager =
          AppUpdateManagerFactory.create(getApplicationContext());
      if (appUpdateManager != null) {
        appUpdateManager.unregisterListener(this);
      }
      // getNavController can return null here. The resulting exception is discarded along with any
      // failure from the update manager, so teardown always reaches super.onDestroy.
      getNavController().removeOnDestinationChangedListener(listener);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Utilities.log("Pausing Main Activity");
    // Croutons are tied to this activity's view. Queued ones are dropped while the activity is
    // paused.
    Crouton.cancelAllCroutons();
    ObsaVan.getInstance().removeSyncCompletedListener(this);
  }

  public DrawerLayout getDrawerLayout() {
    // Both accessors return null before onCreate has created the binding.
    return binding != null ? binding.drawerLayout : null;
  }

  public Toolbar getToolbar() {
    return binding != null ? binding.appBarMain.toolbar.toolbar : null;
  }

  /** Manages intents from external apps */
  public void handleIntents() {
    final Intent i = getIntent();

    // Intents without an action, such as the one from onNewIntent's replacement, have nothing to
    // route.
    if (i.getAction() == null) return;

    // The restart action only asks the list to reload when the list is showing. It does not
    // return, so the later checks still see the same action.
    if ("action_restart_app".equals(i.getAction())) {
      try {
        Fragment frag =
            checkFragmentInstance(R.id.fragment_container, ListFragment.class);
        if (frag != null) {
          EventBus.getDefault().post(new CategoriesUpdatedEvent());
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
    }

    // Get intent action
    final String action = i.getAction();

    // Calendar and send-and-exit both end this activity. The calendar opens as a separate
    // activity, and send-and-exit saves the shared text as a note without showing any screen.
    if ("action_widget_show_calendar".equals(action)) {
      showCalendar();
      finish();
      return;
    } else if ("action_send_and_exit".equals(action)) {
      saveAndExit(i);
      return;
    } else if ("action_notification_click".equals(action)) {
      // A reminder's notification opens its note, once the navigation host is up.
      binding.getRoot().post(() -> switchToNewNoteScreen(i));
      return;
    }
    // The widget's recording button uses the floating recorder when the settings ask for it; it
    // draws over other apps, so the permission comes first (answered in onActivityResult 2084).
    if ("action_widget_take_audio".equals(action) && Utilities.isUseFloatingViewForRecord()) {
      if (Settings.canDrawOverlays(this)) {
        startFloatingService(true);
      } else {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())), 2084);
      }
      return;
    }
    // Widgets, shortcuts and shares open the editor, which reads the same intent.
    if (IntentChecker.checkAction(i, "action_shortcut", "action_widget", "action_widget_take_photo",
        "action_widget_take_audio", "action_widget_take_checklist", Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE)) {
      switchToNewNoteScreen(i);
      return;
    }
    if (Intent.ACTION_VIEW.equals(action)) {
      switchToList();
    }
  }

  public void showCalendar() {
    Intent notificationIntent = new Intent(this, EventMainActivity.class);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(notificationIntent);
  }

  public void switchToNewNoteScreen(Intent intent) {
    Note note = null;

    // A note_id extra takes priority. The notebook_parent_locked extra marks the note's notebook
    // as parent-locked and stores it through setLockedCategoryInContext before the editor opens.
    if (intent.getStringExtra("note_id") != null) {
      note = DbHelper.getInstance().getNote(intent.getStringExtra("note_id"));
      if (note != null) {
        try {
          if (intent.getBooleanExtra("notebook_parent_locked", false)) {
            if (note.getCategory() != null) {
              note.getCategory().setParentLocked(true);
              Utilities.setLockedCategoryInContext(note.getCategory());
            }
          }
        } catch (Exception t) {
          Utilities.handleException(t);
        }
      }
    } else {
      // Without an id extra, a data uri starting with the fixed http prefix is parsed for a note
      // id. Any other uri, or none, leads to a new blank note.
      if (intent.getData() != null
          && intent.getData() != null
          && intent.getData()
          .toString()
          .startsWith("http://www.app.example/")) {
        Uri localizedUri = intent.getData();
        String noteId = Utilities.getNoteIdFromURL(localizedUri.toString());
        if (noteId != null) {
          note = DbHelper.getInstance().getNote(noteId);
        }
      }
    }

    // Checks if there is already an opened DetailFragment receiving intent data
    if (note != null && noteAlreadyOpened(note)) {
      return;
    }

    // A missing or unknown note opens an empty new Note instead. Example: a widget intent with no
    // extras and no data opens a blank editor.
    switchToDetail(note == null ? new Note() : note);
  }

  private void saveAndExit(Intent intent) {
    // Create a new note obj and set content
    Note note = new Note();
    // A missing subject or text extra leaves that field null. The note is saved and the activity
    // finishes without showing the editor.
    note.setTitle(intent.getStringExtra(Intent.EXTRA_SUBJECT));
    note.setContent(intent.getStringExtra(Intent.EXTRA_TEXT));
    // Saves the note
    DbHelper.getInstance().updateNote(note, true);
    // Simply exit the application
    showToast(MainActivity.this.getString(R.string.note_updated), Toast.LENGTH_SHORT);
    finish();
  }

  private boolean noteAlreadyOpened(Note note) {
    Fragment currentFragment =
        checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
    if (currentFragment != null) {
      Note note2 = ((DetailFragment) currentFragment).getCurrentNote();
      // Matches by id through NotesHelper, so a different instance of the same stored note still
      // counts as already open.
      if (NotesHelper.haveSameId(note, note2)) {
        return true;
      }
    }
    return false;
  }

  private NavController getNavController() {
    try {
      NavHostFragment navHostFragment =
          (NavHostFragment)
              getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      NavController navController;
      // Prefers the host fragment's controller, which exists as soon as the fragment is created.
      // Only if that yields nothing does it ask the view hierarchy. Any failure is logged and
      // gives null.
      if (navHostFragment != null) {
        navController = navHostFragment.getNavController();
      } else {
        navController = null;
      }
      if (navController == null) {
        navController =
            androidx.navigation.Navigation.findNavController(
                this, R.id.fragment_container);
      }
      return navController;
    } catch (Exception e) {
      Utilities.handleException(e);
      return null;
    }
  }

  public void switchToList() {
    NavController navController = getNavController();
    if (navController != null) {
      // Navigates only when the list is not the current destination, so repeated calls do not
      // stack duplicate list entries on the back stack.
      if (navController.getCurrentDestination() == null
          || navController.getCurrentDestination().getId() != R.id.ListFragment) {
        navController.navigate(
            R.id.ListFragment, null, new NavOptions.Builder().build());
      }
    }
  }

  private void switchToNotebooks() {
    NavController navController = getNavController();
    if (navController != null) {
      // Same guard as switchToList, applied to the notebook list.
      if (navController.getCurrentDestination() == null
          || navController.getCurrentDestination().getId()
          != R.id.CategoryListFragment) {
        navController.navigate(
            R.id.CategoryListFragment, null, new NavOptions.Builder().build());
      }
    }
  }

  public boolean switchToFromNotebookList() {
    NavController navController = getNavController();
    if (navController != null) {
      // Returns true only when it actually navigated to the list. Callers pass that value on in
      // NavigationUpdatedEvent.
      if (navController.getCurrentDestination().getId() != R.id.ListFragment) {
        switchToList();
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the given note in the detail screen
   *  @param note
   */
  public void switchToDetail(Note note) {
    // Both shorter overloads default their missing arguments to -1 before reaching openNote.
    switchToDetail(note, -1);
  }

  public void switchToDetail(Note note, int typeAddNote) {
    openNote(note, typeAddNote, -1);
  }

  public void switchToDetail(Note note, int typeAddNote, int actionType) {
    openNote(note, typeAddNote, actionType);
  }

  private void openNote(Note note, int typeAddNote, int index) {
    hideAd();
    // Found through the host fragment: a widget or shortcut intent opens the note from onCreate,
    // before the host's view carries the controller.
    NavController navController = getNavController();
    // The editor gets the note id, the add type, and the notebook id or an empty string when the
    // note has no notebook. The action type travels as an optional argument.
    navController.navigate(
        R.id.DetailFragment,
        new DetailFragmentArgs.Builder(
                note.get_id(),
                typeAddNote,
                (note.getCategory() != null ? note.getCategory().getId() : ""))
            .setActionType(index)
            .build()
            .toBundle(),
        new NavOptions.Builder().build());
  }

  public void shareNote(final Note localNote) {
    if (localNote == null) {
      return;
    }

    // A note that is locked, or sits in a locked notebook, asks for the password unless it was
    // already checked. A wrong password cancels the share.
    if (Utilities.isNoteOrNotebookLocked(localNote, this)
            && !localNote.isPasswordChecked()) {
      PasswordHelper.requestPassword(
          this,
          R.string.enter_password_unlock,
          passwordConfirmed -> {
            if (passwordConfirmed) {
              shareNoteProceed(localNote);
            }
          });
    } else {
      shareNoteProceed(localNote);
    }
  }

  private void shareNoteProceed(Note localNote) {
    // Notes loaded with minimized content are read again in full by id, so each share option works
    // on the whole text.
    Note loadedNote = localNote.isMinimizedContent()
        ? DbHelper.getInstance().getNote(localNote.get_id())
        : localNote;

    new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(this))
        .iconRes(R.mipmap.ic_launcher)
        .title(R.string.share)
        .positiveText(R.string.share_message_chooser)
        .negativeText(R.string.other)
        .neutralText(R.string.share_pdf)
        .onPositive(
            (dialog, which) -> {
              dialog.dismiss();
              shareNoteHtml(loadedNote);
            })
        .onNegative(
            (dialog, which) -> {
              dialog.dismiss();
              shareNoteText(loadedNote);
            })
        .onNeutral(
            (dialog, which) -> {
              dialog.dismiss();
              confirmSharedPDFContentType(loadedNote);
            })
        .build()
        .show();
  }

  private void confirmSharedPDFContentType(Note loadedNote) {
    String[] pdfOptions = getResources().getStringArray(R.array.pdf_generate_options);

    // The single -1 matches no row, so the choice list opens with nothing preselected.
    Integer[] indices = {-1};

    new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(this))
        .title(R.string.share_pdf)
        .items(pdfOptions)
        .itemsCallbackMultiChoice(
            indices,
            (materialDialog, ints, charSequences) -> {
              // Content is included only when exactly two options are ticked. Example: with both
              // boxes checked the array has length 2 and includeContent is true; with one or none
              // it is false.
              if (ints != null && ints.length == 2) {
                shareNotePDF(true, loadedNote);
              } else {
                shareNotePDF(false, loadedNote);
              }
              return true;
            })
        .positiveText(R.string.ok)
        .negativeText(R.string.dialog_close)
        .callback(
            new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog materialDialog) {
                materialDialog.dismiss();
              }

              @Override
              public void onNegative(MaterialDialog materialDialog) {
                materialDialog.dismiss();
              }
            })
        .build()
        .show();
  }

  private void shareNotePDF(final boolean includeContent, final Note loadedNote) {
    // Generation proceeds when the device is online, or when the note has an attachment list that
    // is empty. Offline with attachments, or with no list at all, shows the offline error.
    if (Utilities.isOnline(ObsaVan.getInstance())
        || (loadedNote.getAttachmentsList() != null && loadedNote.getAttachmentsList().isEmpty())) {
      PermissionsHelper.requestPermission(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          R.string.permission_external_storage,
          binding.appBarMain.croutonHandle.croutonHandle,
          () -> {
            showProgressBar(R.string.generating_pdf);
            Observable.fromCallable(
                () -> {
                  try {
                    File f =
                        StorageHelper.createNewAttachmentFile(
                            ObsaVan.getInstance(),
                            ".pdf");
                    if (f != null) {
                      StringBuilder out = Utilities.getNoteContentHtmlBuilder();
                      Utilities.buildNoteContentForExport(
                          loadedNote, out, includeContent);
                      String htmlOutput =
                          Utilities.getHtmlContentForExport(false, out.toString());
                      Html2Pdf html2Pdf =
                          new Html2Pdf.Companion.Builder()
                              .context(ObsaVan.getCurrentActivityContext(this))
                              .file(f)
                              .html(htmlOutput)
                              .build();
                      // Action 1 with a null uri makes onSuccess send the file directly with
                      // ACTION_SEND and a PDF type.
                      html2Pdf.convertToPdf(this, 1, null);
                    }
                  } catch (Exception t) {
                    Utilities.handleException(t);
                  }
                  // RxJava does not allow a callable to return null, so an empty string is
                  // returned. The actual result reaches the activity through the Html2Pdf
                  // callbacks.
                  return "";
                })
                .subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    (String r) -> {});
          });
    } else {
      Utilities.showMessageDialog(
          ObsaVan.getCurrentActivityContext(
              ObsaVan.getCurrentActivityContext(this)),
          R.string.error,
          R.string.device_offline);
    }
  }

  /**
   * Populate the share intent with the note attachments
   *
   * @param localNote
   */
  public void shareNoteText(Note localNote) {

    // Builder to compose the message
    String content =
        localNote.getTitle()
            + System.getProperty("line.separator")
            + localNote.getContent();
    // Turns the HTML line breaks into newlines for the plain-text share. On failure the original
    // content is sent.
    try {
      content = Utilities.br2nl(content);
    } catch (Exception t) {
      Utilities.handleException(t);
    }

    // Intent creation and population
    Intent shareIntent = new Intent();

    // Retrieves attachments to be sent too
    List<Attachment> mAttachmentsList =
        Utilities.getAttachmentsWithoutEditor(localNote.getAttachmentsList());

    // With no attachments the share is plain text. A single attachment with a uri is sent with its
    // own MIME type. Several attachments go through SEND_MULTIPLE, where only those with a uri are
    // included.
    shareIntent.setType("text/plain");
    try {
      if (mAttachmentsList.isEmpty()) {
        shareIntent.setAction(Intent.ACTION_SEND);
      } else if (mAttachmentsList.size() == 1 && mAttachmentsList.get(0).getUri() != null) {
        // Checks if the attachment is unique to use ACTION_SEND instead
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mAttachmentsList.get(0).getMime_type());
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            Utilities.getFileProviderUri(mAttachmentsList.get(0).getUri(), this));
      } else if (mAttachmentsList.size() > 1) {
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Adds each attachment individually
        ArrayList<Uri> shareAttachmentsList = new ArrayList<>();
        HashMap<String, Boolean> typeMap = new HashMap<>();
        for (Attachment a : mAttachmentsList) {
          if (a.getUri() != null) {
            shareAttachmentsList.add(Utilities.getFileProviderUri(a.getUri(), this));
            typeMap.put(a.getMime_type(), true);
          }
        }

        // If no attachment had a uri, the type map is empty and streamsType throws. The catch
        // below then resets the type to text/plain.
        shareIntent.setType(streamsType(typeMap));
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareAttachmentsList);
      }

    } catch (Exception t) {
      Utilities.handleException(t);
      shareIntent.setType("text/plain");
    }

    shareIntent.putExtra(Intent.EXTRA_TEXT, content);

    startActivity(
        Intent.createChooser(
            shareIntent, getResources().getString(R.string.share_message_chooser)));
  }

  /**
   * The type of several shared streams: their one MIME type, or any type when they differ. No
   * streams at all throw, and the callers fall back to text/plain.
   */
  private static String streamsType(Map<String, Boolean> typeMap) {
    return typeMap.size() > 1 ? "*/*" : typeMap.keySet().iterator().next();
  }

  public void shareNoteHtml(Note localNote) {
    String title = localNote.getTitle();
    String content =
        title + System.getProperty("line.separator") + localNote.getContent();
    showProgressBar(R.string.please_wait);

    // Stripping the HTML runs on the computation scheduler. A parse failure shares the raw title
    // and content instead.
    Observable<String> obs =
        Observable.fromCallable(
            () -> {
              try {
                return Html.fromHtml(content).toString();
              } catch (Exception t) {
                Utilities.handleException(t);
              }
              return content;
            });

    obs.subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            str -> {
              // The conversion finishes later, and the activity may be closing by then.
              if (!isFinishing()) {
                hideProgressBar();
                launchShareNoteIntent(localNote, title, str);
              }
            });
  }

  private void launchShareNoteIntent(Note localNote, String title, String content) {
    // Intent creation and population
    Intent shareIntent = new Intent();

    // Retrieves attachments to be sent too
    List<Attachment> mAttachmentsList =
        Utilities.getAttachmentsWithoutEditor(localNote.getAttachmentsList());

    // Follows the same attachment rules as shareNoteText, but no type is set up front.
    try {
      if (mAttachmentsList.isEmpty()) {
        shareIntent.setAction(Intent.ACTION_SEND);
      } else if (mAttachmentsList.size() == 1 && mAttachmentsList.get(0).getUri() != null) {
        // Checks if the attachment is unique to use ACTION_SEND instead
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mAttachmentsList.get(0).getMime_type());
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            Utilities.getFileProviderUri(mAttachmentsList.get(0).getUri(), this));
      } else if (mAttachmentsList.size() > 1) {
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Adds each attachment individually
        ArrayList<Uri> shareAttachmentsList = new ArrayList<>();
        HashMap<String, Boolean> typeMap = new HashMap<>();
        for (Attachment a : mAttachmentsList) {
          if (a.getUri() != null) {
            shareAttachmentsList.add(Utilities.getFileProviderUri(a.getUri(), this));
            typeMap.put(a.getMime_type(), true);
          }
        }

        shareIntent.setType(streamsType(typeMap));
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareAttachmentsList);
      }

    } catch (Exception t) {
      Utilities.handleException(t);
      shareIntent.setType("text/plain");
    }
    // The case with no attachments never sets a type, so it is set here.
    if (shareIntent.getType() == null) {
      shareIntent.setType("text/plain");
    }
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
    shareIntent.putExtra(Intent.EXTRA_TEXT, content);

    startActivity(
        Intent.createChooser(
            shareIntent, getResources().getString(R.string.share_message_chooser)));
  }

  public void deleteNote(Note localNote) {
    // Deletion goes through NoteProcessorDelete with a one-element list, and widgets are then told
    // to update.
    new NoteProcessorDelete(Arrays.asList(localNote)).process();
    // Widget is notified to be updated
    notifyAppWidgets(MainActivity.this);
  }

  public void showMessage(@StringRes int messageId, Style style) {
    showMessage(getString(messageId), style);
  }

  public void showMessage(final String message, final Style style) {
    // Posted to the UI thread so callbacks from other threads, such as the Volley listeners, can
    // call it. The crouton attaches to the handle view in the app bar.
    runOnUiThread(
        () -> {
          Crouton.makeText(
                  MainActivity.this,
                  message,
                  style,
                  binding.appBarMain.croutonHandle.croutonHandle)
              .show();
        });
  }

  public void showAlert(final String message) {
    runOnUiThread(
        () -> {
          new MaterialDialog.Builder(MainActivity.this)
              .iconRes(R.mipmap.ic_launcher)
              .title(R.string.txt_message)
              .content(message)
              .positiveText(R.string.ok)
              .build()
              .show();
        });
  }

  public void switchToCategory(Category category) {
    // The public entry uses the defaults: no zero-category skip, no forced event, password
    // required when the notebook is locked, and updateCategory false.
    switchToCategory(category, false, false);
  }

  private void switchToCategory(
      Category category, boolean skipZeroCategory, boolean fabNavigation) {
    switchToCategory(category, skipZeroCategory, fabNavigation, true, false);
  }

  private void switchToCategory(
      Category category,
      boolean skipZeroCategory,
      boolean fabNavigation,
      boolean requestPassword,
      boolean updateCategory) {
    // A locked notebook or parent notebook asks for the password first. A confirmed password marks
    // the notebook as checked before it becomes the current one.
    if (requestPassword && Utilities.isNotebookOrParentLocked(category)) {
      PasswordHelper.requestPassword(
          this,
          R.string.enter_password_unlock,
          passwordConfirmed -> {
            if (passwordConfirmed && !isFinishing()) {
              category.setPasswordChecked(true);
              ObsaVan.getInstance().setCurrentCategory(category);
              // Code 6 with the notebook id. The NavigationUpdatedEvent is posted when
              // updateNavigation reports a change, or always when fabNavigation is set.
              if (updateNavigation(String.valueOf(category.getId()), 6, skipZeroCategory)
                  || fabNavigation) {
                EventBus.getDefault().post(new NavigationUpdatedEvent(category, updateCategory));
              }
              switchToFromNotebookList();
            }
          });
    } else {
      try {
        // If the parent(s) categories are locked, we allow to unlock them too,
        // but then we need to mark them as
        // parent locked, so they won't be stored in Shared Prefs.
        Category currentCategory = ObsaVan.getInstance().getCurrentCategory();
        // This path runs when no password is asked, either because requestPassword is false or
        // because the notebook is not locked. The new notebook inherits the unlocked state when it
        // is a direct child of the current locked notebook, or when it is a locked parent of it.
        if (currentCategory != null && Utilities.isNotebookOrParentLocked(currentCategory)) {
          // current category is its parent
          if ((!TextUtils.isEmpty(category.getParentId()) &&
              category.getParentId().equals(currentCategory.getId())) ||
              // current category is a subcategory to its parent category
              // (double nested)
              (category.isLocked() && !TextUtils.isEmpty(category.getId()) &&
                  category.getId().equals(currentCategory.getParentId()))) {
            category.setPasswordChecked(currentCategory.isPasswordChecked());
            // Example: the current notebook P is locked and already unlocked. Opening its unlocked
            // child C copies P's passwordChecked to C and marks C as parent-locked.
            if (!category.isLocked()) {
              category.setParentLocked(true);
            }
          }
        }
      } catch (Exception e) {
        Utilities.handleException(e);
      }
      ObsaVan.getInstance().setCurrentCategory(category);
      if (updateNavigation(String.valueOf(category.getId()), 6, skipZeroCategory)
          || fabNavigation) {
        EventBus.getDefault().post(new NavigationUpdatedEvent(category, updateCategory));
      }
      switchToFromNotebookList();
    }
  }

  private void switchToCategory(
      String category, boolean skipZeroCategory, boolean fabNavigation, boolean requestPassword) {
    // A string that names a stored notebook behaves like the notebook variant. A plain navigation
    // code, one whose navigation number is 0, navigates with that code and announces the first
    // navigation item. Anything else does nothing.
    Category categoryDb =
        DbHelper.getInstance().getCategory(category);
    if (categoryDb != null) {
      switchToCategory(categoryDb, skipZeroCategory, fabNavigation, requestPassword, false);
    } else if (category != null
        && Navigation.getNavigation(category) == 0) {
      if (updateNavigation(category, 0, skipZeroCategory)
          || fabNavigation) {
        int index = 0;
        List navigationViewItemList = Utilities.getNavigationItems(this);
        EventBus.getDefault()
            .post(new NavigationUpdatedEvent((NavigationItem) navigationViewItemList.get(index), false));
      }
      // Notifies category to fragment
      switchToFromNotebookList();
    }
  }

  public void onCategoryClick(Category category, boolean fromCategorize) {
    onCategoryClick(category, fromCategorize, false, false);
  }

  public void onCategoryClick(
      Category category, boolean fromCategorize, boolean skipZeroCategory, boolean fromCategory) {
    // When categorizing, the notebook goes to the note open in the editor. Without the editor it
    // goes to the list's batch selection, and it is dropped if neither is shown.
    if (fromCategorize) {
      // Categorizes single notes
      Fragment detailFragment =
          checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
      if (detailFragment != null
          && detailFragment.isAdded()
          && detailFragment instanceof DetailFragment) {
        ((DetailFragment) detailFragment).categorizeNote(category);
      } else {
        // Batch categorization
        Fragment listFragment =
            checkFragmentInstance(R.id.fragment_container, ListFragment.class);
        if (listFragment != null
            && listFragment.isAdded()
            && listFragment instanceof ListFragment) {
          ((ListFragment) listFragment).categorizeNote(category);
        }
      }
    } else {
      // The fromCategory argument becomes the event's updateCategory flag, which suppresses the
      // delayed drawer-closed event.
      switchToCategory(category, skipZeroCategory, false, true, fromCategory);
    }
  }

  public void onCategoryLongClick(Category category, boolean fromCategorize) {
    if (fromCategorize) {
      // Categorizes single notes
      Fragment detailFragment =
          checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
      if (detailFragment != null
          && detailFragment.isAdded()
          && detailFragment instanceof DetailFragment) {
        ((DetailFragment) detailFragment).categorizeNote(category);
      } else {
        // Batch categorization
        Fragment listFragment =
            checkFragmentInstance(R.id.fragment_container, ListFragment.class);
        if (listFragment != null
            && listFragment.isAdded()
            && listFragment instanceof ListFragment) {
          ((ListFragment) listFragment).categorizeNote(category);
        }
      }
    } else {
      if (category != null) {
        // Outside categorizing, a long press opens the notebook editor. A null notebook is
        // ignored.
        editTag(category);
      }
    }
  }

  public void onDateTimePicked(
      int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
    // Date and time set to reminder
    Fragment detailFragment =
        checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
    // Reminder picks are forwarded only when the editor is the shown fragment. Otherwise the
    // picked time is dropped.
    if (detailFragment != null
        && detailFragment.isAdded()
        && detailFragment instanceof DetailFragment) {
      ((DetailFragment) detailFragment)
          .onDateTimePicked(year, month, dayOfMonth, hourOfDay, minute, second);
    }
  }

  @Override
  public synchronized void onSyncCompleted(String type, boolean categoriesUpdated) {
    // Only syncs that changed categories refresh the drawer. Whatever thread calls this,
    // refreshData's delayed work runs on refreshHandler's looper.
    if (categoriesUpdated) {
      refreshData();
    }
  }

  @Override
  public void onColorSelection(@NonNull ColorChooserDialog colorChooserDialog, @ColorInt int i, int value) {
    // Both color callbacks are forwarded to the editor when it is showing. Otherwise the pick or
    // removal is ignored.
    Fragment detailFragment =
        checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
    if (detailFragment != null
        && detailFragment.isAdded()
        && detailFragment instanceof DetailFragment) {
      ((DetailFragment) detailFragment).setSelectedTextColor(i, value);
    }
  }

  @Override
  public void onColorRemove(int value) {
    Fragment detailFragment =
        checkFragmentInstance(R.id.fragment_container, DetailFragment.class);
    if (detailFragment != null
        && detailFragment.isAdded()
        && detailFragment instanceof DetailFragment) {
      ((DetailFragment) detailFragment).removeTextColor();
    }
  }

  public void manageGroupMembers(final Group group) {

    // Every member starts checked, indices 0 to n-1. Confirming keeps only the checked ones, in
    // list order. Example: members a, b, c with b unchecked gives indices 0 and 2, so the group
    // becomes a, c.
    Integer[] selectedMembers = new Integer[group.getMembers().size()];
    CharSequence[] members = new CharSequence[group.getMembers().size()];

    for (int i = 0; i < group.getMembers().size(); i++) {
      selectedMembers[i] = i;
      members[i] = group.getMembers().get(i);
    }

    new MaterialDialog.Builder(MainActivity.this)
        .iconRes(R.mipmap.ic_launcher)
        .title(
            getResources()
                .getString(R.string.manage_group_members, group.getName()))
        .positiveText(R.string.ok)
        .neutralText(R.string.txt_add_member)
        .negativeText(R.string.delete)
        .onNeutral(
            (materialDialog, dialogAction) -> {
              materialDialog.dismiss();
              showAddMember(group);
            })
        .onNegative(
            (materialDialog, dialogAction) -> {
              materialDialog.dismiss();
              confirmGroupDeletion(group);
            })
        .items(members)
        .itemsCallbackMultiChoice(
            selectedMembers,
            (dialog, which, text) -> {
              dialog.dismiss();
              List<String> memberList = new ArrayList<>();
              for (int i : which) {
                memberList.add((String) members[i]);
              }
              group.setMembers(memberList);
              // The reduced list is only written to the local database here. Adding members, in
              // contrast, goes through the server in addMemberToGroup.
              DbHelper.getInstance().updateGroup(group);
              return false;
            })
        .build()
        .show();
  }

  private void showAddMember(Group group) {
    final String message =
        getResources().getString(R.string.txt_add_member);
    // autoDismiss is off so that validation errors keep the dialog open. It closes only on valid
    // input.
    MaterialDialog newDialog =
        new MaterialDialog.Builder(MainActivity.this)
            .iconRes(R.mipmap.ic_launcher)
            .title(message + "(" + group.getName() + ")")
            .autoDismiss(false)
            .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .input(
                R.string.txt_add_member_email,
                R.string.txt_blank,
                false,
                new MaterialDialog.InputCallback() {
                  @Override
                  public void onInput(MaterialDialog dialog, CharSequence input) {
                    String email = input.toString().trim().toLowerCase();
                    if (group.getMembers().contains(email)) {
                      dialog
                          .getInputEditText()
                          .setError(
                              ObsaVan.getAppContext()
                                  .getResources()
                                  .getString(R.string.member_already_exists));
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                      dialog
                          .getInputEditText()
                          .setError(
                              ObsaVan.getAppContext()
                                  .getResources()
                                  .getString(R.string.err_useremail));
                    } else if (ObsaVan.getInstance().getLoggedInUser() != null
                        && ObsaVan.getInstance().getLoggedInUser().getEmail() != null
                        && ObsaVan.getInstance()
                        .getLoggedInUser()
                        .getEmail()
                        .equalsIgnoreCase(email)) {
                      dialog
                          .getInputEditText()
                          .setError(
                              ObsaVan.getAppContext()
                                  .getResources()
                                  .getString(R.string.can_not_add_self));
                    } else {
                      dialog.dismiss();
                      addMemberToGroup(group, email);
                    }
                  }
                })
            .show();
  }

  private void addMemberToGroup(Group group, String email) {
    try {
      closeDrawer();
      showProgressBar(R.string.please_wait);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    // The parameters are sent in the GET query string. ownerEmail reads the logged-in user without
    // a null check, so a signed-in user is required here.
    HashMap<String, String> params = new HashMap<>();
    params.put("userEmail", email);
    params.put("groupId", group.getId());
    params.put("groupTitle", group.getName());
    params.put("ownerEmail", ObsaVan.getInstance().getLoggedInUser().getEmail());

    StringRequest jsObjRequest =
        new StringRequest(
            Request.Method.GET,
            "https://www.app.example/api/user/joingroup?"
                + Utilities.mapToQueryString(getApplicationContext(), params),
            new Response.Listener<String>() {

              @Override
              public void onResponse(String response) {
                try {
                  hideProgressBar();
                } catch (Exception e) {
                  Utilities.handleException(e);
                }
                try {
                  JSONObject jsonResponse = new JSONObject(response);
                  boolean success = jsonResponse.optBoolean("success");
                  // The member is added locally and the group saved only after the server reports
                  // success. The server's message is shown, or a default text when it sends none.
                  if (success) {
                    group.getMembers().add(email);
                    DbHelper.getInstance().updateGroup(group);
                    showAlert(jsonResponse.optString("message", "Invited Successfully."));
                  } else {
                    showMessage(jsonResponse.optString("message", "An error occured"), AlertMessageStyle.WARN);
                  }
                } catch (JSONException e) {
                  showMessage("An error occured", AlertMessageStyle.WARN);
                  Utilities.handleException(e);
                }
              }
            },
            new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError error) {
                try {
                  hideProgressBar();
                } catch (Exception e) {
                  Utilities.handleException(e);
                }
                int responseError = R.string.error;
                // A 406 status is shown as invalid credentials and is not logged. Network and
                // no-connection errors show the offline message, and all other errors show the
                // generic one; both are logged.
                if (error.networkResponse != null && error.networkResponse.statusCode == 406) {
                  // unable to authenticate you
                  responseError = R.string.invalid_credentials;
                  Utilities.showMessage(MainActivity.this, responseError);
                  return;
                } else if ((error instanceof NetworkError) || (error instanceof NoConnectionError)) {
                  responseError = R.string.device_offline;
                }
                Utilities.handleException(error);
                Utilities.showMessage(MainActivity.this, responseError);
              }
            }) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = Utilities.getRequestMap(MainActivity.this);
            params.put("userEmail", email);
            params.put("groupTitle", group.getName());
            params.put("groupId", group.getId());
            params.put("ownerEmail", ObsaVan.getInstance().getLoggedInUser().getEmail());
            return params;
          }

          @Override
          protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return super.parseNetworkResponse(response);
          }
        };
    // One retry with a backoff multiplier of 1.0: the first attempt waits 10 s, the retry waits 10
    // + 10 × 1.0 = 20 s, so an unreachable server reports an error after about 30 s.
    jsObjRequest.setRetryPolicy(
        new DefaultRetryPolicy(10000 /* 10 seconds */, 1, 1.0f));
    ObsaVan.getInstance().getRequestQueue().add(jsObjRequest);
    showProgressBar(R.string.please_wait);
  }

  public void handleFolderViewToggle() {
    // Posts a temporary navigation update so screens can redraw for the new folders setting.
    EventBus.getDefault().post(new TempNavigationUpdatedEvent());
  }

  @Override
  public void onStateUpdate(InstallState state) {
    AppUpdateManager appUpdateManager =
        AppUpdateManagerFactory.create(getApplicationContext());
    // Only a finished flexible download matters here. The prompt is shown and the listener is
    // dropped, since no further states are needed.
    if (state.installStatus() == InstallStatus.DOWNLOADED) {
      popupForCompleteUpdate(appUpdateManager);
      if (appUpdateManager != null) {
        appUpdateManager.unregisterListener(this);
      }
    }
  }

  private void popupForCompleteUpdate(AppUpdateManager appUpdateManager) {
    try {
      if (!isFinishing()) {
        new MaterialDialog.Builder(this)
            .title(R.string.info)
            .content(R.string.update_downloaded)
            .positiveText(R.string.ok)
            .negativeText(R.string.dialog_close)
            .onPositive(
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                      dialog.dismiss();
                      if (!isFinishing() && appUpdateManager != null) {
                        // completeUpdate installs the downloaded update and restarts the app.
                        appUpdateManager.completeUpdate();
                      }
                    } catch (Exception e) {
                      Utilities.handleException(e);
                    }
                  }
                })
            .onNegative(
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                      // Closing leaves the download pending. checkUpdateStalled sees the
                      // DOWNLOADED status on the next onResume and asks again.
                      dialog.dismiss();
                    } catch (Exception e) {
                      Utilities.handleException(e);
                    }
                  }
                })
            .build()
            .show();
      }
    } catch (Exception e) {
      Utilities.handleException(e);
    }
  }

  public void handleTag(Tag tag) {
    // A null tag means adding a new one, so an empty Tag is edited and then saved by the same
    // code.
    if (tag == null) {
      tag = new Tag();
    }
    final Tag finalTag = tag;
    final MaterialDialog dialog =
        new MaterialDialog.Builder(MainActivity.this)
            .positiveText(R.string.update)
            .negativeText(R.string.dialog_close)
            .neutralText(R.string.delete)
            .title(R.string.tags)
            .customView(R.layout.layout_add_tag, true)
            .autoDismiss(false)
            .onPositive(
                (dialog1, which) -> {
                  EditText addTag =
                      (EditText) dialog1.getCustomView().findViewById(R.id.et_add_tag);
                  // autoDismiss is off, so the dialog closes only when the text is not blank and
                  // TagsHelper.updateTag succeeds. A rejected name leaves it open.
                  if (addTag != null
                      && !addTag.getText().toString().trim().equalsIgnoreCase("")
                      && TagsHelper.updateTag(finalTag, addTag.getText().toString(), this)) {

                    EventBus.getDefault().post(new CategoriesUpdatedEvent());
                    dialog1.dismiss();
                  }
                })
            .onNegative((dialog12, which) -> dialog12.dismiss())
            .onNeutral(
                (dialog2, which) -> {
                  dialog2.dismiss();
                  confirmTagDelete(finalTag);
                })
            .build();

    final View customView = dialog.getCustomView();
    ImageView addButton = (ImageView) customView.findViewById(R.id.btn_add_tag);
    final EditText et = (EditText) customView.findViewById(R.id.et_add_tag);
    et.setText(tag.getText());
    et.setHint(R.string.txt_add_tag_hint);
    et.setGravity(Gravity.CENTER);

    final ImageView iv_color_chooser = (ImageView) customView.findViewById(R.id.color_chooser);
    iv_color_chooser.setOnClickListener(
        view -> {
          // Colors are stored as the decimal string of the ARGB int. Example: opaque red,
          // 0xFFFF0000, is stored as "-65536". A tag with no color starts the picker at 0.
          int initialColor = 0;
          if (finalTag != null && !TextUtils.isEmpty(finalTag.getColor())) {
            initialColor = Integer.parseInt(finalTag.getColor());
          }
          final AmbilWarnaDialog dialog1 =
              new AmbilWarnaDialog(
                  this,
                  initialColor,
                  new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                      BitmapUtils.changeImageViewDrawableColor(iv_color_chooser, color);
                      // The picked color is set only on the tag object in memory. It is saved when
                      // Update is pressed and updateTag runs.
                      finalTag.setColor(String.valueOf(color));
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {}
                  });
          dialog1.show();
        });
    // The add button in the shared tag layout is hidden, since this dialog only edits one tag.
    addButton.setVisibility(View.GONE);
    dialog.show();
  }

  private void confirmTagDelete(final Tag tag) {
    new MaterialDialog.Builder(MainActivity.this)
        .content(R.string.confirm)
        .positiveText(R.string.txt_yes)
        .negativeText(R.string.no)
        .onPositive(
            (dialog12, which) -> {
              dialog12.dismiss();
              // The tag is deleted only after a second confirmation. The drawer is then marked
              // stale.
              DbHelper.getInstance().deleteTag(tag);
              showMessage(R.string.success, Style.INFO);
              EventBus.getDefault().post(new CategoriesUpdatedEvent());
            })
        .build()
        .show();
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The interstitial check runs once onCreate has completed.
    checkShouldShowInterstitialAd();
  }

  /**
   * Static, holding the activity only through a WeakReference, so a long export does not keep a
   * destroyed activity alive. Each callback checks the reference before using it.
   */
  private static class PrintNotebookTask extends AsyncTask<Void, Void, String> {

    private String categoryId;
    private boolean includeSubNotebooks;
    private boolean includeLocked;
    private WeakReference<MainActivity> mainActivityWeakReference;

    public PrintNotebookTask(
        String categoryId,
        boolean includeSubNotebooks,
        boolean includeLocked,
        MainActivity mainActivity) {
      this.categoryId = categoryId;
      this.includeSubNotebooks = includeSubNotebooks;
      this.includeLocked = includeLocked;
      this.mainActivityWeakReference = new WeakReference<>(mainActivity);
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (mainActivityWeakReference.get() != null) {
        mainActivityWeakReference.get().showProgressBar(R.string.generating_pdf);
      }
    }

    @Override
    protected String doInBackground(Void... voids) {
      try {
        BaseCategory category = DbHelper.getInstance().getCategory(categoryId);

        if (category != null) {
          StringBuilder s = Utilities.getNoteContentHtmlBuilder();
          // Sub-notebooks are written first, and the chosen notebook's own heading and notes
          // follow them. Example: for A with children B (which holds C) and D, the order is B, C,
          // D, then A.
          if (includeSubNotebooks) {
            List<Category> subCategories = DbHelper.getInstance().getChildCategories(categoryId);
            insertChildCategoriesNotes(subCategories, s);
          }
          List<Note> notes =
                  DbHelper.getInstance().getNotesByCategory(categoryId, false);
          s.append("<hr/>");
          s.append("<h3 style='text-align:center;'><u>");
          s.append(category.getName());
          s.append("</u></h3>");
          insertNotesContent(notes, s);
          return s.toString();
        }
      } catch (Exception t) {
        Utilities.handleException(t);
      }
      // A missing notebook, or any failure while building, returns null. onPostExecute then only
      // hides the progress bar.
      return null;
    }

    // this is in the UI thread, so we can mess with the UI
    @Override
    protected void onPostExecute(String textToPrint) {
      super.onPostExecute(textToPrint);
      MainActivity activity = mainActivityWeakReference.get();
      if (textToPrint != null && activity != null && !activity.isFinishing()) {
        Html2Pdf html2Pdf =
                new Html2Pdf.Companion.Builder()
                        .context(activity.getOriginalContext())
                        .file(null)
                        .html(textToPrint)
                        .build();
        // Action 2 with no file tells onSuccess to show success and open the result for viewing.
        html2Pdf.printHtml(activity, 2, null);
      } else if (activity != null) {
        activity.hideProgressBar();
      }
    }

    private void insertNotesContent(List<Note> childCategoryNotes, StringBuilder out) {
      if (childCategoryNotes != null) {
        for (Note n : childCategoryNotes) {
          if (n != null) {
            // Sets each note's password-checked flag to includeLocked before export, so the export
            // treats every note's password as checked exactly when the caller asked to include
            // locked notes.
            n.setPasswordChecked(includeLocked);
            Utilities.buildNoteContentForExport(n, out, true);
          }
        }
      }
    }

    public void insertChildCategoriesNotes(List<Category> categories, StringBuilder out) {
      if (categories != null) {
        // Depth-first in pre-order: each notebook's heading and notes come before its own
        // children, and null entries are skipped.
        for (BaseCategory category : categories) {
          if (category != null) {
            out.append("<hr/>");
            out.append("<h3 style='text-align:center;'><u>");
            out.append(category.getName());
            out.append("</u></h3>");
            List<Note> childCategoryNotes =
                DbHelper.getInstance().getNotesByCategory(category.getId(), false);
            insertNotesContent(childCategoryNotes, out);
            List<Category> childCategories =
                DbHelper.getInstance().getChildCategories(category.getId());
            insertChildCategoriesNotes(childCategories, out);
          }
        }
      }
    }
  }
}
