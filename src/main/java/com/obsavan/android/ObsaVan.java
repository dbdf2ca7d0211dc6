/*
 * Application subclass that sets up the app's shared services when the process starts:
 * preferences, a local Couchbase Lite database with continuous push-and-pull replication, Google
 * Play Billing, ads, a Fetch download manager, WorkManager jobs and a cached Flutter engine with a
 * method channel. onCreate stores the static context and instance. initializeInBackground then
 * does the quick setup on the calling thread and hands the heavier steps to one background thread.
 * Much state is static or held by this singleton (prefs, mInstance, sizes), so most getters expect
 * onCreate to have run first. Billing runs from connection to price and purchase queries, then
 * through handlePurchases into setPurchasedSku, which writes the tier to prefs and the user
 * object. Replicator status changes feed the caches, reminders and sync listeners.
 */
package com.obsavan.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.couchbase.lite.AbstractReplicator;
import com.couchbase.lite.AbstractReplicatorConfiguration;
import com.couchbase.lite.BasicAuthenticator;
import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.FullTextIndex;
import com.couchbase.lite.FullTextIndexItem;
import com.couchbase.lite.IndexBuilder;
import com.couchbase.lite.LogDomain;
import com.couchbase.lite.LogLevel;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorChange;
import com.couchbase.lite.ReplicatorChangeListener;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.URLEndpoint;
import com.couchbase.lite.ValueIndexItem;
import com.couchbase.lite.internal.core.CBLVersion;
import com.obsavan.android.async.AlarmWorker;
import com.obsavan.android.async.UploadAttachmentsWorker;
import com.obsavan.android.async.bus.AttachmentDownloadedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.drive.DriveServiceHelper;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.http.RetrofitClient;
import com.obsavan.android.listeners.PurchaseCompletedListener;
import com.obsavan.android.listeners.SyncCompletedListener;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.models.CMNSubscriptionLevel;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Feature;
import com.obsavan.android.models.User;
import com.obsavan.android.utils.Constants;
import com.obsavan.android.utils.ConstantsBase;
import com.obsavan.android.utils.GeofenceUtils;
import com.obsavan.android.utils.Utilities;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.schedulers.RxThreadFactory;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives four kinds of callbacks: replicator status changes, Fetch download events,
 * activity lifecycle events and Play Billing purchase updates. Each is registered during startup:
 * addChangeListener in createNewReplication, addListener in initializeFetch,
 * registerActivityLifecycleCallbacks in initializeInBackground and setListener in
 * createAndConnectToGoogleBillingClient.
 */
public class ObsaVan extends MultiDexApplication implements ReplicatorChangeListener, FetchListener, Application.ActivityLifecycleCallbacks, PurchasesUpdatedListener {

    /**
     * A single-thread executor, so every task sent through getBackgroundScheduler runs one at a
     * time in the order it was sent. Startup work and cache rebuilds therefore never run at the
     * same time. Threads are named with the CMN_BG prefix.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor(new RxThreadFactory("CMN_BG"));
    /**
     * Set to the base context in attachBaseContext, then replaced by the application context in
     * onCreate. Static getters such as getPrefsName read it, so they only work after
     * attachBaseContext.
     */
    private static Context mContext;
    /**
     * The names of the two full-text indexes. setupIndexes checks them so each index is created
     * only when missing. They are public so other code can query by index name.
     */
    public static String NOTE_FTS_INDEX = "contentAndTitleNoteFTSIndex";
    public static String EVENT_FTR_INDEX = "eventTitleAndFTSIndex";
    /**
     * Created on the background thread during startup and left null if creation throws; getKey
     * falls back to its default while this is null.
     */
    static SharedPreferences encryptedSharedPreferences;
    /**
     * Opened in onCreate or lazily by getSharedPreferences. Many instance methods read this field
     * directly and so depend on onCreate having set it.
     */
    static SharedPreferences prefs;
    private static ObsaVan mInstance;
    /**
     * Text-size multipliers read from R.array.text_size_offset. The entry at index i pairs with
     * entry i of textSizeValuesArr, the preference values from R.array.text_size_values.
     */
    private static float[] sizes;
    private static String[] textSizeValuesArr;
    /**
     * Destination paths of queued downloads: added in onQueued, removed in onCompleted and
     * onError, and read by isDownloading.
     */
    Set<String> downloadingFiles = new HashSet<>();
    /**
     * Filled in onCreate: the subscription SKUs come from ConstantsBase.SKUS_ARR_SUBS, and the
     * one-time list holds only cmn_remove_ads. querySKUS picks between them.
     */
    List<String> skuListSubs = new ArrayList<>();
    List<String> skuListOneTime = new ArrayList<>();
    /**
     * Maps a SKU string to its tier. Tiers are built in buildSubscriptionLevelsMap, and their
     * prices are filled in later by the querySKUS callbacks.
     */
    private Map<String, CMNSubscriptionLevel> subscriptionLevelMap = new ConcurrentHashMap<>();
    /**
     * The one active replicator, or null when there is none. createNewReplication replaces it;
     * stopReplication and an unauthorized status in changed() clear it.
     */
    private Replicator mPullNPush;
    private Database mDatabase;

    private Category currentCategory;
    /**
     * Guarded by the `object` lock. It is set false just before a replicator starts and true when
     * changed() sees STOPPED; the wait loop in stopReplication polls it.
     */
    private boolean isReplicatorStopped;
    private RequestQueue mRequestQueue;
    private int refreshViewCount = 0;

    public int getSwipeNotePosition() {
        return swipeNotePosition;
    }

    public synchronized void setSwipeNotePosition(int swipeNotePosition) {
        this.swipeNotePosition = swipeNotePosition;
    }

    /**
     * -1 means no note position has been recorded.
     */
    private int swipeNotePosition = -1;
    /**
     * Recent categories, newest at the head and capped at three entries; see addToNavigationList.
     */
    private LinkedList<String> categoriesNavigationList = new LinkedList<>();
    private String searchString;
    private Fetch mainFetch;

    /**
     * Backed by a ConcurrentHashMap. getLockedNotebooks returns this live set, so callers add to
     * and remove from it directly.
     */
    private Set<String> lockedNotebooks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Listeners told about each completed idle sync by changed(); add and remove skip nulls and
     * duplicates.
     */
    private Set<SyncCompletedListener> syncCompletedListeners = new HashSet<>();
    private Gson gson = new Gson();
    /**
     * The resumed activity, set by onActivityResumed. It is null between a pause or destroy and
     * the next resume.
     */
    private Activity mCurrentActivity = null;

    public synchronized boolean isRecreateActivity() {
        return recreateActivity;
    }

    public synchronized void setRecreateActivity(boolean recreateActivity) {
        this.recreateActivity = recreateActivity;
    }

    private boolean recreateActivity = false;
    /**
     * True while a startConnection call is pending, which stops connectToGoogleBilling from
     * starting a second one. handleBillingResult and handleBillingDisconnected set it back to
     * false.
     */
    private Boolean billingAlreadyConnecting = false;
    /**
     * True after a setup that returned OK, until the service disconnects.
     */
    private boolean billingAlreadyConnected = false;
    private List<String> copiedLinks = new ArrayList<>();

    private PurchaseCompletedListener purchaseCompletedListener;
    /**
     * Cached SKU of the user's tier. handlePurchases sets it from the newest purchase;
     * getPurchasedSku fills it from prefs or the user object when it is null.
     */
    private String currentPurchasedSku;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized ObsaVan getInstance() {
        return mInstance;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public Set<String> getLockedNotebooks() {
        return lockedNotebooks;
    }

    private BillingClient billingClient;
    /**
     * The default connection listener. When setup finishes it clears the connecting flag and the
     * dialog, then, only on OK, loads prices and owned purchases. On a disconnect it clears both
     * flags, so the next connectToGoogleBilling call can start a new connection.
     */
    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            handleBillingResult(billingResult);
            querySkuAndPurchase(billingResult);
        }

        @Override
        public void onBillingServiceDisconnected() {
            handleBillingDisconnected();
        }
    };

    /**
     * Reads the float resource array into sizes, using 1F for any item that cannot be read as a
     * float. An empty resource gives nine 1F entries instead. recycle frees the TypedArray, so it
     * has to come after all reads.
     */
    private static void populateTextSizeArray(Context context) {
        TypedArray list = context.getResources().obtainTypedArray(R.array.text_size_offset);
        if (list.length() > 0) {
            sizes = new float[list.length()];
            for (int i = 0; i < list.length(); i++) {
                sizes[i] = list.getFloat(i, 1F);
            }
        } else {
            sizes = new float[]{
                    1F, 1F, 1F, 1F, 1F, 1F, 1F, 1F, 1F};
        }
        list.recycle();
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * The package name plus "_preferences"; used in onCreate and getSharedPreferences to open the
     * main preferences file.
     */
    public static String getPrefsName() {
        return getAppContext().getPackageName() + "_preferences";
    }

    /**
     * The package name plus "_sec_preferences"; the name of the encrypted preferences file created
     * during startup.
     */
    public static String getPrefsNameSec() {
        return getAppContext().getPackageName() + "_sec_preferences";
    }

    /**
     * Opens prefs lazily for static callers that may run before or outside onCreate. It needs
     * mContext, so it fails before attachBaseContext.
     */
    public static SharedPreferences getSharedPreferences() {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(getPrefsName(), Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    /**
     * Prefers the resumed activity. If none is resumed, as after onActivityPaused, it returns the
     * activity the caller passed in.
     */
    public static Activity getCurrentActivityContext(Activity activity) {
        return getInstance().getCurrentActivity() == null ? activity : getInstance().getCurrentActivity();
    }

    /**
     * Runs only on an OK setup. querySKUS(null, null, false) refreshes the prices of both SKU
     * lists without starting a purchase, and queryPurchases then syncs the purchases the user
     * already owns.
     */
    public void querySkuAndPurchase(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySKUS(null, null, false);
            queryPurchases();
        }
    }

    /**
     * Dismisses any connecting dialog first, then clears the connecting flag. The connected flag
     * is set only on OK, so a failed setup leaves it false and a later connectToGoogleBilling call
     * can try again.
     */
    public void handleBillingResult(BillingResult billingResult) {
        hideBillingConnectingDialog();
        synchronized (billingAlreadyConnecting) {
            billingAlreadyConnecting = false;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                billingAlreadyConnected = true;
            }
        }
    }

    public void handleBillingDisconnected() {
        synchronized (billingAlreadyConnecting) {
            billingAlreadyConnecting = false;
            billingAlreadyConnected = false;
        }
    }

    public boolean isBillingAlreadyConnected() {
        synchronized (billingAlreadyConnecting) {
            return billingAlreadyConnected;
        }
    }

    /**
     * Registers six tiers keyed by SKU. The yearly plus and premium entries reuse the same feature
     * list objects as their monthly entries. Bytes allowed per month is set only on the free, pro
     * and plus entries. Prices stay unset until querySKUS fills them in.
     */
    private void buildSubscriptionLevelsMap() {
        CMNSubscriptionLevel freeSubscriptionLevel = new CMNSubscriptionLevel();
        List<Feature> freeFeatureList = FeaturesHelper.buildFreeFeatures();
        freeSubscriptionLevel.setSku("cmn_free");
        freeSubscriptionLevel.setText(Utilities.getString(R.string.free));
        freeSubscriptionLevel.setBytesAllowedPerMonth(FeaturesHelper.CMN_FREE_SIZE);
        freeSubscriptionLevel.setFeatures(freeFeatureList);
        subscriptionLevelMap.put("cmn_free", freeSubscriptionLevel);

        CMNSubscriptionLevel proSubscriptionLevel = new CMNSubscriptionLevel();
        List<Feature> proFeatureList = FeaturesHelper.buildProFeatures();
        proSubscriptionLevel.setSku("cmn_remove_ads");
        proSubscriptionLevel.setBytesAllowedPerMonth(FeaturesHelper.CMN_PRO_SIZE);
        proSubscriptionLevel.setText(Utilities.getString(R.string.pro));
        proSubscriptionLevel.setFeatures(proFeatureList);
        subscriptionLevelMap.put("cmn_remove_ads", proSubscriptionLevel);

        CMNSubscriptionLevel plusSubscriptionLevel = new CMNSubscriptionLevel();
        List<Feature> plusFeatureList = FeaturesHelper.buildPlusFeatures();

        plusSubscriptionLevel.setSku("cmn_plus");
        plusSubscriptionLevel.setFeatures(plusFeatureList);
        plusSubscriptionLevel.setBytesAllowedPerMonth(FeaturesHelper.CMN_PLUS_SIZE);
        plusSubscriptionLevel.setText(Utilities.getString(R.string.plus));

        subscriptionLevelMap.put("cmn_plus", plusSubscriptionLevel);

        CMNSubscriptionLevel plusYearlySubscriptionLevel = new CMNSubscriptionLevel();
        plusYearlySubscriptionLevel.setSku("cmn_plus_yearly");
        plusYearlySubscriptionLevel.setBytesAllowedPerMonth(FeaturesHelper.CMN_PLUS_SIZE);
        plusYearlySubscriptionLevel.setFeatures(plusFeatureList);
        plusYearlySubscriptionLevel.setText(Utilities.getString(R.string.plus));
        subscriptionLevelMap.put("cmn_plus_yearly", plusYearlySubscriptionLevel);


        CMNSubscriptionLevel premiumSubscriptionLevel = new CMNSubscriptionLevel();
        List<Feature> premiumFeatureList = FeaturesHelper.buildPremiumFeatures();
        premiumSubscriptionLevel.setSku("cmn_premium");
        premiumSubscriptionLevel.setFeatures(premiumFeatureList);
        premiumSubscriptionLevel.setText(Utilities.getString(R.string.premium));

        subscriptionLevelMap.put("cmn_premium", premiumSubscriptionLevel);

        CMNSubscriptionLevel premiumYearlySubscriptionLevel = new CMNSubscriptionLevel();
        premiumYearlySubscriptionLevel.setSku("cmn_premium_yearly");
        premiumYearlySubscriptionLevel.setText(Utilities.getString(R.string.premium));
        premiumYearlySubscriptionLevel.setFeatures(premiumFeatureList);
        subscriptionLevelMap.put("cmn_premium_yearly", premiumYearlySubscriptionLevel);

    }

    public ArrayList<Attachment> getGalleryImages() {
        return galleryImages;
    }

    public void setGalleryImages(ArrayList<Attachment> galleryImages) {
        this.galleryImages = galleryImages;
    }

    private ArrayList<Attachment> galleryImages;

    /**
     * Runs only in folders mode. The category is skipped when it equals the current head, ignoring
     * case. Otherwise it is pushed onto the head, and when three are already stored the oldest
     * (the tail) is dropped first. Example: [C, B, A] plus D gives [D, C, B]; adding "d" next
     * changes nothing.
     */
    public void addToNavigationList(String category) {
        try {
            if (Utilities.isFoldersModeEnabled()) {
                String lastCategory = categoriesNavigationList.peek();
                if (lastCategory != null && lastCategory.equalsIgnoreCase(category)) {
                    return;
                }
                if (categoriesNavigationList.size() < 3) {
                    categoriesNavigationList.push(category);
                } else {
                    categoriesNavigationList.pollLast();
                    categoriesNavigationList.push(category);
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public Category getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(Category currentCategory) {
        this.currentCategory = currentCategory;
    }

    public int getNavigationCategoriesSize() {
        return categoriesNavigationList.size();
    }

    /**
     * poll removes the head as well as returning it, so each call goes one step back through the
     * history. It returns null once the list is empty.
     */
    public String getLastNavigationCategory() {
        String category = categoriesNavigationList.poll();
        return category;
    }

    public void clearLastNavigationCategory() {
        categoriesNavigationList.clear();
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public DriveServiceHelper getDriveServiceHelper() {
        return mDriveServiceHelper;
    }

    public void setDriveServiceHelper(DriveServiceHelper mDriveServiceHelper) {
        this.mDriveServiceHelper = mDriveServiceHelper;
    }

    private DriveServiceHelper mDriveServiceHelper;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Called by the lifecycle callbacks: with the activity on resume, and with null on pause or
     * destroy.
     */
    public void setCurrentActivity(Activity currentActivity) {
        try {
            mCurrentActivity = currentActivity;
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private Handler cacheHandler;

    public void setRefreshViewCount(int refreshViewCount) {
        this.refreshViewCount = refreshViewCount;
    }

    /**
     * Enqueues unique periodic work named "alarmWork" that runs AlarmWorker every 90 minutes,
     * starting 10 seconds after it is enqueued. With KEEP, a schedule that already exists is left
     * alone, so repeated app starts do not reset its period. Every constraint is false, so the
     * work runs whatever the idle, charging, storage or battery state.
     */
    public static void scheduleAlarmWork(Context context) {
        try {
            Constraints.Builder builder = new Constraints.Builder().setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setRequiresStorageNotLow(false)
                    .setRequiresBatteryNotLow(false);


            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AlarmWorker.class, 90, TimeUnit.MINUTES)
                    .setConstraints(builder.build())
                    .addTag("alarmWork")
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("alarmWork", ExistingPeriodicWorkPolicy.KEEP, request);
            Utilities.log("Scheduled Alarm Work");
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Synchronized so that startup, getDatabase and setLoggedInUser, when called at the same time,
     * open the database only once. If the database is already open, it only starts replication,
     * and only when no replicator exists and a user is logged in. Otherwise it initialises the
     * library, opens "obsavan-notes", limits logging for three domains to errors and creates the
     * indexes.
     */
    private synchronized void startCBLite() throws Exception {
        if (mDatabase != null) {
            FirebaseCrashlytics.getInstance().log("DB Already Started");
            if (mPullNPush == null && getLoggedInUser() != null) {
                startReplication();
            }
            return;
        }
        CouchbaseLite.init(this);
        DatabaseConfiguration config = new DatabaseConfiguration();
        mDatabase = new Database("obsavan-notes", config);
        Database.setLogLevel(LogDomain.REPLICATOR, LogLevel.ERROR);
        Database.setLogLevel(LogDomain.QUERY, LogLevel.ERROR);
        Database.setLogLevel(LogDomain.DATABASE, LogLevel.ERROR);
        setupIndexes();
    }

    /**
     * Builds and starts a continuous push-and-pull replicator with basic auth. The username is the
     * email for migrated users or when the user id is empty, and the id otherwise. The password is
     * a fixed prefix followed by the user's creation time. With no logged-in user, the resulting
     * NullPointerException is caught below and no replicator is created.
     */
    private void createNewReplication(boolean migratedMachine) {
        try {
            User user = getLoggedInUser();
            String userName = (migratedMachine || StringUtils.isEmpty(user.getId())) ? user.getEmail() : user.getId();
            String password = "SYNC_PASSWORD_PREFIX_" + getLoggedInUser().getCreatedAt();
            final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(userName, password);

            final URLEndpoint urlEndpoint = new URLEndpoint(new URI("wss://www.service.example:4984/db"));

            ReplicatorConfiguration config = new ReplicatorConfiguration(mDatabase, urlEndpoint);

            config.setContinuous(true);
            config.setAuthenticator(basicAuthenticator);
            Map<String, String> headers = new HashMap<>();

            String versionName = Build.VERSION.RELEASE;
            // Produces "CouchbaseLite/<fixed version> (Java; Android <release>; MODEL) <library
            // info>". An empty release string is sent as "0.0".
            headers.put("User-Agent", String.format(
                    Locale.ENGLISH,
                    "CouchbaseLite/%s (%s) %s",
                    "2.8.6-2",
                    String.format(
                            Locale.ENGLISH,
                            "Java; Android %s; %s",
                            versionName.length() == 0 ? "0.0" : versionName,
                            "MODEL"),
                    CBLVersion.getLibInfo()));
            config.setHeaders(headers);
            config.setReplicatorType(AbstractReplicatorConfiguration.ReplicatorType.PUSH_AND_PULL);
            // The listener is added before start so changed() receives the first status updates.
            // The stopped flag is reset under the lock before start, so a later stopReplication
            // waits on this replicator's own STOPPED event.
            mPullNPush = new Replicator(config);
            // Add replicator change listener
            mPullNPush.addChangeListener(this);
            synchronized (object) {
                isReplicatorStopped = false;
            }
            mPullNPush.start();
        } catch (Exception e) {
            Utilities.handleException(e);
        }

    }

    /**
     * Uses the logged-in user's migrated flag, or false when no user is logged in.
     */
    public void startReplication() {
        startReplication(getLoggedInUser() != null ? getLoggedInUser().isMigratedUser() : false);
    }


    /**
     * When a replicator exists, stopping and recreating it happens on an io thread, because
     * stopReplication sleeps in a loop. With no replicator, the new one is built directly on the
     * caller's thread.
     */
    public void startReplication(boolean migratedMachine) {
        if (mPullNPush != null) {
            Observable.fromCallable(() -> {
                stopReplication();
                createNewReplication(migratedMachine);
                return true;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {

                    });
        } else {
            createNewReplication(migratedMachine);
        }

    }

    /**
     * Asks the replicator to stop, then checks once a second until changed() reports STOPPED or
     * the elapsed whole seconds exceed Constants.DELETE_DB_TIMEOUT. The reference is dropped in
     * both cases. For example, with a timeout of 10 and no STOPPED event, it returns false after
     * about 11 one-second sleeps. It returns true when there was nothing to stop, and it blocks
     * the caller for the whole wait.
     */
    private boolean stopReplication() {
        //Stop existing replication if possible
        if (mPullNPush != null) {
            try {
                mPullNPush.stop();
                boolean success = false;
                long startTime = System.currentTimeMillis();
                long currentTime;
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Utilities.handleException(e);
                    }
                    synchronized (object) {
                        success = isReplicatorStopped;
                    }
                    currentTime = System.currentTimeMillis();
                } while (!success && TimeUnit.MILLISECONDS.toSeconds(currentTime - startTime) <= Constants.DELETE_DB_TIMEOUT);
                mPullNPush = null;
                return success;
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return true;
        }
        return true;
    }

    public void addSyncCompletedListener(SyncCompletedListener listener) {
        if (listener != null && !syncCompletedListeners.contains(listener)) {
            syncCompletedListeners.add(listener);
        }
    }

    public void removeSyncCompletedListener(SyncCompletedListener listener) {
        if (listener != null && syncCompletedListeners.contains(listener)) {
            syncCompletedListeners.remove(listener);
        }
    }

    /**
     * Debounces cache rebuilds: pending posts are removed first, so several calls within two
     * seconds lead to one DbHelper.initializeCaches run, two seconds after the last call. The
     * delay runs on cacheHandler's looper and the rebuild on the single background thread.
     * cacheHandler is created in onCreate, so this needs onCreate to have run.
     */
    public void scheduleCacheUpdate() {
        cacheHandler.removeCallbacksAndMessages(null);
        cacheHandler.postDelayed(() -> {
            Maybe.fromCallable(() -> {
                DbHelper.getInstance().initializeCaches();
                return true;
            }).subscribeOn(getBackgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(result -> {
                    })
                    .doOnError(error -> Utilities.handleException(error))
                    .subscribe();

        }, 2000);

    }

    /**
     * Each call wraps the same single-thread executor in a new Scheduler, so all work scheduled
     * this way still runs in sequence.
     */
    public Scheduler getBackgroundScheduler() {
        return Schedulers.from(backgroundExecutor);
    }


    /**
     * Makes sure Utilities.resetReminders runs only once per process, after the first completed
     * sync.
     */
    private AtomicBoolean reminderSetAfterInitialSync = new AtomicBoolean(false);
    /**
     * Counts unauthorized replicator errors; a completed idle sync sets it back to zero.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Lock object for isReplicatorStopped, shared by createNewReplication, stopReplication and
     * changed().
     */
    private Object object = new Object();

    @Override
    public void changed(ReplicatorChange change) {

        Throwable error = change.getStatus().getError();
        // Matches "Unauthorized" in either capitalisation. The replicator reference is cleared
        // first, so startReplication(true) skips the stop step and builds a new replicator that
        // logs in with the email. Errors one to three each trigger a restart; from the fourth
        // error on there is no restart until a completed sync resets the count.
        if (error != null && error.getMessage() != null && (error.getMessage().contains("Unauthorized") || error.getMessage().contains("unauthorized"))) {
            mPullNPush = null;
            int unauthorizedErrorCount = errorCount.addAndGet(1);
            if (unauthorizedErrorCount < 4) {
                startReplication(true);
            }
        }

        // Counts as a completed sync when there is no error, the replicator is IDLE and completed
        // equals total. For example, 120 of 120 while idle qualifies, and so does 0 of 0, but 119
        // of 120 does not.
        if (error == null && change.getStatus() != null &&
                change.getStatus().getProgress() != null &&
                change.getStatus().getActivityLevel() == AbstractReplicator.ActivityLevel.IDLE &&
                (change.getStatus().getProgress().getTotal() == change.getStatus().getProgress().getCompleted())

        ) {

            try {
                errorCount.set(0);
                // Stores the last sync time in epoch milliseconds, then schedules a debounced
                // cache rebuild.
                prefs.edit().putLong("PREF_LAST_SYNC_TIME", Calendar.getInstance().getTimeInMillis()).apply();
                scheduleCacheUpdate();
                if (!reminderSetAfterInitialSync.get()) {
                    reminderSetAfterInitialSync.set(true);
                    Utilities.resetReminders();
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }


            // Every registered listener gets the same message and a success flag of true.
            for (SyncCompletedListener syncCompletedListener : syncCompletedListeners) {
                if (syncCompletedListener != null) {
                    syncCompletedListener.onSyncCompleted("Sync Completed", true);
                }
            }
        }
        // Only the STOPPED state is recorded; stopReplication polls this flag.
        if (change.getStatus() != null && change.getStatus().getActivityLevel() != null) {
            synchronized (object) {
                switch (change.getStatus().getActivityLevel()) {
                    case STOPPED:
                        isReplicatorStopped = true;
                        break;

                }
            }
        }
    }

    /**
     * Creates one value index over properties used by several document types, and two full-text
     * indexes that are made only when their names are missing: title plus content, and
     * description. No language is set on them. A CouchbaseLiteException at any step skips the
     * remaining steps and is only reported.
     */
    private void setupIndexes() {
        try {
            mDatabase.createIndex("noteIndexes", IndexBuilder.valueIndex(
                    ValueIndexItem.property("type")
                    , ValueIndexItem.property("title")
                    , ValueIndexItem.property("content")
                    , ValueIndexItem.property("checklist")
                    , ValueIndexItem.property("alarm")
                    , ValueIndexItem.property("trashed")
                    , ValueIndexItem.property("archived")
                    , ValueIndexItem.property("sync")
                    , ValueIndexItem.property("size")
                    , ValueIndexItem.property("key_pin_to_top")
                    , ValueIndexItem.property("original_size")
                    , ValueIndexItem.property("location_reminder_latitude")
                    , ValueIndexItem.property("location_reminder_fired_at")
                    , ValueIndexItem.property("name")
                    , ValueIndexItem.property("name")
                    , ValueIndexItem.property("description")
                    , ValueIndexItem.property("name")
                    , ValueIndexItem.property("mime_type")
                    , ValueIndexItem.property("title")
                    , ValueIndexItem.property("description")
                    , ValueIndexItem.property("note_id")
                    , ValueIndexItem.property("event_start")
                    , ValueIndexItem.property("event_end")
                    , ValueIndexItem.property("tag_name")
            ));


            if (mDatabase.getIndexes() == null || !mDatabase.getIndexes().contains(NOTE_FTS_INDEX)) {
                FullTextIndex fullTextIndex
                        = IndexBuilder.fullTextIndex(FullTextIndexItem.property("title"),
                        FullTextIndexItem.property("content")).setLanguage(null);
                mDatabase.createIndex(NOTE_FTS_INDEX, fullTextIndex);
            }

            if (mDatabase.getIndexes() == null || !mDatabase.getIndexes().contains(EVENT_FTR_INDEX)) {
                FullTextIndex fullTextIndex
                        = IndexBuilder.fullTextIndex(FullTextIndexItem.property("description")).setLanguage(null);
                mDatabase.createIndex(EVENT_FTR_INDEX, fullTextIndex);
            }


        } catch (CouchbaseLiteException e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Opens the database on first use. It returns null when opening fails, so callers have to
     * allow for null.
     */
    public Database getDatabase() {
        try {
            if (mDatabase == null) {
                FirebaseCrashlytics.getInstance().log("Database is null initializing");
                startCBLite();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Exception in get Database " + e.getMessage());
            Utilities.handleException(e);
        }
        return mDatabase;
    }

    /**
     * Posts the toast to the main looper, so it can be called from any thread. A null error leaves
     * only the prefix, for example "Sync: ".
     */
    public void showErrorMessage(String messagePrefix, Throwable error) {
        runOnUiThread(() -> {
            String msg = String.format("%s: %s", messagePrefix, (error == null) ? "" : error);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        });

    }

    private void runOnUiThread(Runnable action) {
        final Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(action);
    }

    /**
     * Creates the Volley queue once and shares it; updatePurchaseStatus sends its requests through
     * it.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Generates a random UUID the first time and stores it, so later calls return the same id. A
     * blank or whitespace-only stored value counts as missing.
     */
    public String getNotLoggedInUserId() {

        String id = prefs.getString("NOT_LOGGEDIN_USER", "");

        if (id == null || id.trim().equalsIgnoreCase("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("NOT_LOGGEDIN_USER", id).apply();
        }
        return id;
    }

    /**
     * First sends a non-fatal report that includes the previous click time (0 if there was none),
     * then stores the current time as the new last click.
     */
    public synchronized void updateAdClicked() {
        try {
            Utilities.handleException(new RuntimeException("Ad Clicked By User Last Ad Clicked was " + getLastAdClickedTime()));
            prefs.edit().putLong("AD_CLICKED_DATE", Calendar.getInstance().getTimeInMillis()).apply();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    public long getLastAdClickedTime() {
        try {
            return prefs.getLong("AD_CLICKED_DATE", 0);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return 0;
    }


    /**
     * A non-null user is written to prefs as JSON, then the database is opened; if it is already
     * open, replication may start. If the user's info-updated flag is set, it is cleared and the
     * profile is written through DbHelper. Passing null clears only the in-memory user, so
     * getLoggedInUser reloads the stored JSON on its next call.
     */
    public synchronized void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
        if (loggedInUser != null) {
            String userString = gson.toJson(loggedInUser);
            prefs.edit().putString("user_object", userString).apply();
            try {
                startCBLite();
                if (loggedInUser.isInfoUpdated()) {
                    loggedInUser.setInfoUpdated(false);
                    DbHelper.getInstance().updateUserProfile(loggedInUser);
                }
            } catch (Exception e) {
                Utilities.handleException(e);

            }
            setRefreshViewCount(2);
        }
    }

    private Boolean isNewUser = null;

    /**
     * Computed once per process, then cached. The creation time comes from the user (seconds times
     * 1000) or from the stored first-start time. With no user and no first start recorded, it
     * returns true and stores the current time. Otherwise it is true only when the creation time
     * is positive and less than 30 days ago; for example, 12 days ago gives true. Any exception
     * gives false.
     */
    public boolean isNewUser() {
        try {
            if (isNewUser == null) {
                isNewUser = false;
                User user = getLoggedInUser();
                long creationAt = 0;
                if (user != null) {
                    creationAt = user.getCreatedAt() * 1000L;
                } else {
                    if (prefs.getBoolean("pref_first_start_happened", false)) {
                        creationAt = prefs.getLong("PREF_USER_CREATION", 0);
                    } else {
                        isNewUser = true;
                        prefs.edit().putLong("PREF_USER_CREATION", System.currentTimeMillis()).apply();
                    }
                }
                long currentDate = System.currentTimeMillis();
                if (creationAt > 0 && TimeUnit.MILLISECONDS.toSeconds(currentDate - creationAt) < TimeUnit.DAYS.toSeconds(30)) {
                    isNewUser = true;
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
            isNewUser = false;
        }

        return isNewUser;
    }

    private Boolean isNewReviewUser = null;

    /**
     * Works like isNewUser with a 10-day window and its own cache. For example, an account created
     * 12 days ago is false here but true in isNewUser.
     */
    public boolean isNewUserForReview() {
        try {
            if (isNewReviewUser == null) {
                isNewReviewUser = false;
                User user = getLoggedInUser();
                long creationAt = 0;
                if (user != null) {
                    creationAt = user.getCreatedAt() * 1000L;
                } else {
                    if (prefs.getBoolean("pref_first_start_happened", false)) {
                        creationAt = prefs.getLong("PREF_USER_CREATION", 0);
                    } else {
                        isNewReviewUser = true;
                        prefs.edit().putLong("PREF_USER_CREATION", System.currentTimeMillis()).apply();
                    }
                }
                long currentDate = System.currentTimeMillis();
                if (creationAt > 0 && TimeUnit.MILLISECONDS.toSeconds(currentDate - creationAt) < TimeUnit.DAYS.toSeconds(10)) {
                    isNewReviewUser = true;
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
            isNewReviewUser = false;
        }

        return isNewReviewUser;
    }

    /**
     * True when a user is in memory or the stored JSON parses to a non-null user. Unlike
     * getLoggedInUser, it does not cache the result or read the database.
     */
    public boolean isUserLoggedIn() {
        if (loggedInUser == null) {
            if (prefs.contains("user_object")) {
                String userString = prefs.getString("user_object", "");
                try {
                    User user = gson.fromJson(userString, User.class);
                    return user != null;
                } catch (Exception e) {
                    Utilities.handleException(e);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    private User loggedInUser;

    public User getLoggedInUser() {
        return getLoggedInUser(false);
    }

    /**
     * Reloads when nothing is cached or when refresh is true. The stored JSON is parsed, then
     * DbHelper.getUserFromDB is given that user and a flag saying whether this is the first load;
     * a non-null database copy replaces the parsed one. If parsing or the lookup throws, the error
     * is reported and the field, which may be null, is returned.
     */
    public User getLoggedInUser(boolean refresh) {
        if (loggedInUser == null || refresh) {
            if (prefs.contains("user_object")) {
                String userString = prefs.getString("user_object", "");
                try {
                    boolean populateObject = (loggedInUser == null);
                    loggedInUser = gson.fromJson(userString, User.class);
                    User liveObject = DbHelper.getInstance().getUserFromDB(loggedInUser, populateObject);
                    if (liveObject != null) {
                        loggedInUser = liveObject;
                    }
                    return loggedInUser;
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        }
        return loggedInUser;
    }

    /**
     * Returns a new default BackupConfig when none is stored or the stored JSON fails to parse.
     */
    public BackupConfig getBackupConfig() {
        if (prefs.contains("backup_config_object")) {
            String config = prefs.getString("backup_config_object", "");
            try {
                BackupConfig backupConfig = gson.fromJson(config, BackupConfig.class);
                return backupConfig;
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
        return new BackupConfig();
    }

    public List<String> getCopiedLinks() {
        return copiedLinks;
    }

    /**
     * A null config is ignored, so the stored value stays as it was.
     */
    public void saveBackupConfig(BackupConfig config) {
        if (config != null) {
            String configStr = gson.toJson(config);
            prefs.edit().putString("backup_config_object", configStr).apply();
        }
    }

    /**
     * Returns false when the setting is absent or reading it throws.
     */
    public boolean isAppLocked() {
        try {
            return prefs.getBoolean("settings_password_access", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * commit writes the cleared prefs synchronously, so they are empty before the database is
     * deleted.
     */
    public void logoutUser() {
        loggedInUser = null;
        prefs.edit().clear().commit();
        clearDatabase();
    }

    /**
     * Stops replication, which can block, then tries up to three times to delete the database,
     * pausing 3 seconds after each failure. After that it clears DbHelper's caches. If the
     * database still exists after three tries, it clears all of the app's data through
     * ActivityManager instead, which also ends the process.
     */
    private void clearDatabase() {
        stopReplication();
        for (int i = 0; i < 3 && mDatabase != null; i++) {
            try {
                mDatabase.delete();
                mDatabase = null;
                break;
            } catch (Exception e) {
                Utilities.handleException(e);
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                    Utilities.handleException(e);
                }
            }
        }
        DbHelper.clearCaches();
        if (mDatabase != null) {
            clearApplicationData();
        }
    }

    public void clearApplicationData() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }

    /*
     * Do setup that needs to occur every time the application is started
     */
    @Override
    public void onCreate() {
        // The context and instance are stored first because the static getters and almost every
        // later step read them. prefs is opened before initializeInBackground because that code
        // reads it at once.
        super.onCreate();
        mContext = getApplicationContext();
        mInstance = this;
        // prefs may already have been opened by the static getSharedPreferences; this keeps that
        // instance.
        if (prefs == null) {
            prefs = getSharedPreferences(getPrefsName(), Context.MODE_MULTI_PROCESS);
        }
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        // Registers the lifecycle callbacks, opens the database, installs EventBus, connects
        // billing and starts ads initialisation on this thread; the rest runs on the background
        // thread.
        initializeInBackground();
        Utilities.applyTheme();
        buildSubscriptionLevelsMap();
        LanguageHelper.updateLanguage(this, null);
        skuListSubs.addAll(Arrays.asList(ConstantsBase.SKUS_ARR_SUBS));
        skuListOneTime.add("cmn_remove_ads");
        // new Handler() binds to the current thread's looper, which is the main thread here, so
        // scheduleCacheUpdate's delayed posts run on the main thread before handing off to the
        // background scheduler.
        cacheHandler = new Handler();

        populateTextSizeArray(this);

    }

    /**
     * Looks up the stored "settings_text_size" (default "default") in the values array and returns
     * the multiplier at the same index. For example, with values [small, default, large] and
     * "large" stored, index 2 returns sizes[2]. A value that is not found gives index -1; the
     * resulting exception is caught and 1 is returned.
     */
    public static float getSelectedTextSize(Context context) {
        try {
            if (textSizeValuesArr == null) {
                textSizeValuesArr = context.getResources().getStringArray(R.array.text_size_values);
            }
            if (sizes == null) {
                populateTextSizeArray(context);
            }
            int selectedIndex = Arrays.asList(textSizeValuesArr).indexOf(prefs.getString("settings_text_size", "default"));
            return sizes[selectedIndex];
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return 1;
    }

    public float[] getSizes() {
        return sizes;
    }

    private String[] navigationListCodes;

    /**
     * Loaded from resources on first use and cached after that.
     */
    public String[] getNavigationListCodes() {
        if (navigationListCodes == null) {
            navigationListCodes = getResources().getStringArray(R.array.navigation_list_codes);
        }
        return navigationListCodes;
    }

    /**
     * The base context is wrapped with the configured language before the application finishes
     * creating. mContext holds this base context until onCreate replaces it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        mContext = base;
        super.attachBaseContext(LanguageHelper.updateLanguage(base, null));
    }

    /**
     * Fetch's remove drops only its record, leaving the downloaded file in place. The path is
     * freed for isDownloading, and subscribers get a success event with the file path.
     */
    @Override
    public void onCompleted(Download download) {
        mainFetch.remove(download.getId());
        downloadingFiles.remove(download.getFile());
        EventBus.getDefault().post(new AttachmentDownloadedEvent("Downloaded", true, download.getFile()));
    }

    /**
     * Marks the path as downloading, whether or not the download is waiting for a network.
     */
    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {
        downloadingFiles.add(download.getFile());
    }


    /* Lifecycle */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setCurrentActivity(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setCurrentActivity(null);
    }

    private MethodChannel channel = null;

    public MethodChannel getChannel() {
        return channel;
    }

    /**
     * Creates the engine when there is no channel yet or the engine cache no longer holds
     * "cached_engine_flutter", then attaches the method-call handler. Being synchronized,
     * simultaneous calls create only one engine. A non-fatal report is sent when startup takes
     * more than 500 ms.
     */
    private synchronized void initializeFlutterEngineAndChannel() {
        try {
            if (channel == null || FlutterEngineCache.getInstance() == null || !FlutterEngineCache.getInstance().contains("cached_engine_flutter")) {
                long pre = System.currentTimeMillis();
                Utilities.log("Starting Flutter engine " + pre);
                channel = FlutterEmbeddingActivity.Companion.initialiseFlutterEngine(this, "", "cached_engine_flutter", "cmn_method_channel");
                setupMethodChannelCallbackEvents();
                long current = System.currentTimeMillis();
                Utilities.log("Started Flutter engine " + (current - pre));
                if (current - pre > 500) {
                    Utilities.handleException(new RuntimeException("Flutter engine took long time"));
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Handles calls from the Flutter side, picked by method name. SAVE_AS_NOTE creates a note
     * synchronously and answers with the localized success string. COMPRESS_IMAGE receives a file
     * path and answers with the compressed file's path. CONSUME_PURCHASE receives a purchase
     * token.
     */
    private void setupMethodChannelCallbackEvents() {
        if (channel != null) {
            channel.setMethodCallHandler(
                    (call, result) -> {
                        switch (call.method) {
                            case "REFRESH_TOKENS":
                                fetchToken(result);
                                break;
                            case "SAVE_AS_NOTE":
                                String noteTitle = call.argument("noteTitle");
                                String noteContent = call.argument("noteContent");
                                Map<Integer, String> attachmentMap = call.argument("attachmentMap");
                                DbHelper.getInstance().createNote(noteTitle, noteContent, attachmentMap);
                                result.success(getString(R.string.success));
                                break;
                            case "DARK_THEME":
                                result.success(Utilities.isDarkThemeEnabled());
                                break;
                            case "COMPRESS_IMAGE":
                                String imagePath = (String) call.arguments;
                                final File file = new File(imagePath);
                                result.success(Utilities.compressImage(file).getAbsolutePath());
                                break;
                            case "CONSUME_PURCHASE":
                                consumePurchase((String) call.arguments, result);
                                break;
                            default:
                        }
                    });
        }
    }

    /**
     * Consumes the purchase with the given token, only when the billing client is ready. It
     * answers "CONSUMED" on OK; otherwise it answers METHOD_CALL_ERROR with the debug message and
     * the response code.
     */
    private void consumePurchase(String deets, MethodChannel.Result result) {
        try {
            Utilities.log("GOT Consume Purchase " + deets);
            if (billingClient != null && billingClient.isReady()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(deets)
                                .build();
                ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        result.success("CONSUMED");
                    } else {
                        result.error("METHOD_CALL_ERROR", billingResult.getDebugMessage() + " Response Code " + billingResult.getResponseCode(), null);
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
            result.error("METHOD_CALL_ERROR", e.getMessage(), null);
        }
    }


    /**
     * Requests a token for the logged-in user's email on an io thread and answers on the main
     * thread with the response data. A null response or a failed request answers
     * METHOD_CALL_ERROR.
     */
    private void fetchToken(MethodChannel.Result result) {
        RetrofitClient.getInstance().getCMNApi()
                .getToken(getLoggedInUser().getEmail())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response != null) {
                                result.success(response.getData());
                            } else {
                                result.error("METHOD_CALL_ERROR", null, null);
                            }
                        }
                        , error -> {
                            Utilities.handleException(error);
                            result.error("METHOD_CALL_ERROR", null, null);
                        });
    }

    public void createFlutterEngine() {
        initializeFlutterEngineAndChannel();
    }


    private boolean adsInitialized = false;

    public synchronized boolean isAdsInitialized() {
        return adsInitialized;
    }

    /**
     * Returns at once if ads are already initialised. Otherwise, on an io thread, it registers the
     * test devices before MobileAds.initialize so the settings apply from the first request, then
     * sets the app volume to half. The initialisation callback sets the flag from the adapter
     * check, and the main-thread subscriber sets it to true once the callable returns.
     */
    private void initializeAds() {
        if (adsInitialized) {
            return;
        }
        long pre = System.currentTimeMillis();
        Utilities.log("ADS INITIALIZING " + pre);
        Observable.fromCallable(() -> {
            try {
                setTestDeviceIds();
                MobileAds.initialize(getApplicationContext(), initializationStatus -> {
                    adsInitialized = Utilities.checkAdapterInitialization(initializationStatus);
                });
                MobileAds.setAppVolume(0.5f);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    adsInitialized = true;
                    Utilities.log("ADS INITIALIZED " + (System.currentTimeMillis() - pre));
                });
        Utilities.log("ADS INITIALIZING END " + (System.currentTimeMillis() - pre));
    }

    /**
     * Installs the default EventBus with the generated subscriber index. This has to happen before
     * anything calls EventBus.getDefault(), because installing after a default exists throws; that
     * exception is caught and reported here.
     */
    public void initializeEventBus() {
        try {
            EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * On failure it shows a toast with the exception message as well as reporting the error.
     */
    public void initializeDB() {
        try {
            startCBLite();
        } catch (Exception e) {
            showErrorMessage(e.getMessage(), e);
            Utilities.handleException(e);
        }
    }


    /**
     * The background callable runs in order: Fetch, the isNewUser cache, the user load, DbHelper
     * caches, location and missed-alarm work, encrypted prefs, replication when a user is logged
     * in, Crashlytics keys, the attachment upload job and periodic alarm work. The steps wrapped
     * in their own try blocks can fail without stopping the steps after them.
     */
    private void initializeInBackground() {
        registerActivityLifecycleCallbacks(this);
        initializeDB();
        initializeEventBus();
        createAndConnectToGoogleBillingClient();
        initializeAds();
        Maybe.fromCallable(() -> {
            initializeFetch();
            isNewUser();
            User user = getLoggedInUser();
            DbHelper.getInstance().initializeCaches();
            try {
                GeofenceUtils.scheduleLocationWork(this);
                AlarmWorker.scheduleNotFiredAlarms(this);
            } catch (Exception e) {
                Utilities.handleException(e);
            }

            try {
                loadAdvertisingID();
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            try {
                // Keys are encrypted with AES256-SIV and values with AES256-GCM, under a master
                // key fetched or created in the Android Keystore.
                encryptedSharedPreferences = EncryptedSharedPreferences.create(
                        getPrefsNameSec(),
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        mContext,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            if (user != null) {
                try {
                    startReplication();
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
            initLeakCanary();
            startAttachmentsSync();
            scheduleAlarmWork(this);
            return user;
        }).subscribeOn(getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                });
    }

    /**
     * Sets a 40 s connect timeout, a 1 min limit on the whole call and a 2 min read timeout, with
     * up to 10 downloads at once. This object is registered as the listener, so every download
     * event reaches the callbacks in this class.
     */
    private void initializeFetch() {
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .callTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .build();
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                    .setDownloadConcurrentLimit(10)
                    .enableLogging(false)
                    .setHttpDownloader(new OkHttpDownloader(httpClient))
                    .build();
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
            mainFetch.addListener(this);
        } catch (Exception e) {
            Utilities.handleException(e);
        }


    }

    /**
     * Marks the listed device ids as test devices for ad requests.
     */
    private void setTestDeviceIds() {
        try {
            List<String> testDeviceIds = Arrays.asList("BBB006EB7B017321B985059E751260BC", "23ffdfb3-07fc-4407-84e5-6f9b57e1c723", "5481D5645266CFF2A899DD525524BD68");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }


    /**
     * Builds the client only once, with pending purchases enabled for one-time products and this
     * object as the purchase listener. It then connects with the default listener and no dialog;
     * connectToGoogleBilling skips the call if a connection is already pending.
     */
    public void createAndConnectToGoogleBillingClient() {
        try {
            if (billingClient == null) {
                billingClient = BillingClient
                        .newBuilder(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .setListener(this)
                        .build();
            }
            connectToGoogleBilling(null, false, billingClientStateListener);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private ProgressDialog googleBillingConnectDialog;

    /**
     * Needs an activity context. Each call replaces the stored dialog reference, so
     * hideBillingConnectingDialog dismisses only the most recent dialog.
     */
    private void showBillingConnectingDialog(Activity activity) {
        try {
            googleBillingConnectDialog = new ProgressDialog(activity);
            googleBillingConnectDialog.setMessage(Utilities.getString(R.string.please_wait));
            googleBillingConnectDialog.show();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    private void hideBillingConnectingDialog() {
        try {
            if (googleBillingConnectDialog != null) {
                googleBillingConnectDialog.dismiss();
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Allows only one pending connection at a time. The connecting flag is cleared only by
     * handleBillingResult or handleBillingDisconnected, so a caller's own listener has to call
     * those, as the default listener does, or every later connection attempt is skipped.
     */
    public void connectToGoogleBilling(Activity activity, boolean showDialog, BillingClientStateListener billingClientStateListener) {
        synchronized (billingAlreadyConnecting) {
            if (!billingAlreadyConnecting) {
                if (showDialog) {
                    showBillingConnectingDialog(activity);
                }
                billingAlreadyConnecting = true;
                billingClient.startConnection(billingClientStateListener);
            }

        }
    }

    /**
     * A null or unknown SKU returns the free tier.
     */
    public CMNSubscriptionLevel getSubscriptionLevelBySku(String sku) {

        if (sku == null || subscriptionLevelMap.get(sku) == null) {
            return subscriptionLevelMap.get("cmn_free");
        }

        return subscriptionLevelMap.get(sku);
    }


    /**
     * Queries one-time details for cmn_remove_ads and subscription details for anything else.
     * Prices, preferring the introductory price, and original prices are copied into the matching
     * tiers. When a returned SKU equals the selected one, the billing flow is launched from the
     * activity. Unless a SKU was selected, one-time prices are queried as well.
     */
    public void querySKUS(String selectedSKU, Activity activity, boolean showBillingDialog) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        if (selectedSKU != null && selectedSKU.equalsIgnoreCase("cmn_remove_ads")) {
            params.setSkusList(skuListOneTime).setType(BillingClient.SkuType.INAPP);
        } else {
            params.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
        }
        // A non-empty selected SKU skips the extra one-time query. The startup call passes null,
        // so both lists get priced.
        boolean skipOnetimeQuery = false;
        if (selectedSKU != null && !selectedSKU.equalsIgnoreCase("")) {
            skipOnetimeQuery = true;
        }


        if (billingClient != null) {
            try {
                if (showBillingDialog && activity != null) {
                    showBillingConnectingDialog(activity);
                }
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(
                                    BillingResult billingResult,
                                    List<SkuDetails> skuDetailsList) {
                                hideBillingConnectingDialog();
                                // Process the result.
                                if (billingResult.getResponseCode() == 0) {
                                    SkuDetails selectedSkuDetails = null;
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        if (sku != null) {
                                            if (selectedSKU != null && selectedSKU.equalsIgnoreCase(sku))
                                                selectedSkuDetails = skuDetails;
                                        }
                                        String price = skuDetails.getPrice();

                                        CMNSubscriptionLevel level = subscriptionLevelMap.get(sku);
                                        if (level != null) {
                                            if (!TextUtils.isEmpty(skuDetails.getIntroductoryPrice())) {
                                                level.setPrice(skuDetails.getIntroductoryPrice());
                                            } else {
                                                level.setPrice(price);
                                            }
                                            level.setOriginalPrice(skuDetails.getOriginalPrice());
                                        }


                                    }
                                    if (selectedSkuDetails != null) {
                                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                                .setSkuDetails(selectedSkuDetails);

                                        CMNSubscriptionLevel currentSubscription = FeaturesHelper.getUsersSubscriptionLevel();
                                        // Applies when the current tier and the target are both
                                        // not cmn_remove_ads. For example, moving from cmn_plus to
                                        // cmn_premium_yearly looks up the token of the owned
                                        // cmn_plus subscription as the old purchase token. For
                                        // cmn_free no purchase matches, so no update params are
                                        // set.
                                        if (currentSubscription != null && !currentSubscription.getSku().equalsIgnoreCase("cmn_remove_ads") && !selectedSKU.equalsIgnoreCase("cmn_remove_ads")) {
                                            billingClient.queryPurchasesAsync(
                                                    QueryPurchasesParams.newBuilder()
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build(),
                                                    (billingResultP, purchases) -> {
                                                        if (purchases != null) {
                                                            String matchingPurchaseToken = isPurchaseFound(purchases, currentSubscription.getSku());
                                                            if (StringUtils.isNotEmpty(matchingPurchaseToken)) {
                                                                flowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                                                .setOldPurchaseToken(matchingPurchaseToken)
                                                                                .build()
                                                                );
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                        billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
                                    }
                                }
                            }
                        });
                if (!skipOnetimeQuery) {
                    SkuDetailsParams.Builder oneTimeParams = SkuDetailsParams.newBuilder();
                    oneTimeParams.setSkusList(skuListOneTime).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(oneTimeParams.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(
                                        BillingResult billingResult,
                                        List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (billingResult.getResponseCode() == 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            String sku = skuDetails.getSku();
                                            String price = skuDetails.getPrice();

                                            CMNSubscriptionLevel level = subscriptionLevelMap.get(sku);
                                            if (level != null) {
                                                if (!TextUtils.isEmpty(skuDetails.getIntroductoryPrice())) {
                                                    level.setPrice(skuDetails.getIntroductoryPrice());
                                                } else {
                                                    level.setPrice(price);
                                                }
                                                level.setOriginalPrice(skuDetails.getOriginalPrice());
                                            }
                                        }
                                    }

                                }
                            });
                }

            } catch (Exception e) {
                Utilities.handleException(e);
            }
        } else {
            Utilities.handleException(new Exception("Null billing client"));
        }
    }

    /**
     * Only runs when the client is ready. One-time and subscription purchases are queried and
     * handled separately, so handlePurchases picks the newest purchase within each list on its
     * own.
     */
    public void queryPurchases() {
        if (billingClient != null && billingClient.isReady()) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(
                    queryPurchasesParams,
                    (billingResult, purchasesList) -> {

                        if (purchasesList != null) {
                            handlePurchaseResult(purchasesList);
                        }
                    }
            );

            queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResultP, purchases) -> {
                if (purchases != null) {
                    handlePurchaseResult(purchases);
                }
            });
        }
    }

    /**
     * POSTs the purchase JSON, its state, signature, order id and whether it is the current
     * purchase, plus the base request fields from Utilities.getRequestMap, to the server. A status
     * of OK with an updateSKU applies that SKU locally and registers the token. Any other status
     * is sent as a non-fatal report with the raw response.
     */
    private void updatePurchaseStatus(Purchase purchase, boolean purchased) {
        String updatePurchaseURL = "https://www.service.example/api/updatePurchase";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                updatePurchaseURL,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.optString("status");
                        if (status.equalsIgnoreCase("OK")) {
                            if (json.has("updateSKU")) {
                                String updatedSKU = json.optString("updateSKU", null);
                                setPurchasedSku(updatedSKU, true, purchase.getPurchaseToken(), purchased);
                            }

                        } else {
                            String message = "Purchase with purchase token " + purchase.getPurchaseToken() + " Got response for user id " + Utilities.getUserId() + " " + response;
                            Utilities.handleException(new Exception(message));
                        }
                    } catch (JSONException e) {
                        Utilities.handleException(e);
                    }
                }, error -> {
            if (error instanceof NetworkError) {
            } else if (error instanceof NoConnectionError) {
            }
            Utilities.handleException(error);

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.putAll(Utilities.getRequestMap(ObsaVan.getInstance()));
                    params.put("userid", Utilities.getUserId());
                    params.put("json", purchase.getOriginalJson());
                    params.put("purchaseState", String.valueOf(purchase.getPurchaseState()));
                    params.put("signature", purchase.getSignature());
                    params.put("orderid", purchase.getOrderId());
                    params.put("platform", "android");
                    params.put("isCurrentPurchase", String.valueOf(purchased));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };
        // Timeout value 0, one retry, backoff multiplier 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));
// Add the request to the RequestQueue.
        getInstance().getRequestQueue().add(stringRequest);
    }

    private void handlePurchaseResult(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            handlePurchases(purchasesList);
        }
    }

    public void setPurchaseCompletedListener(PurchaseCompletedListener purchaseCompletedListenerP) {
        purchaseCompletedListener = purchaseCompletedListenerP;
    }


    /**
     * Returns the token, not a boolean: the token of the first PURCHASED purchase whose SKUs
     * contain the given one, or null.
     */
    private String isPurchaseFound(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase != null && purchase.getSkus() != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().contains(sku)) {
                    return purchase.getPurchaseToken();
                }
            }
        }
        return null;
    }

    /**
     * Skips purchases with no SKUs and those whose first SKU is in ConstantsBase.AI_SKUS. Among
     * PURCHASED ones, a purchase newer than the current latest becomes latest and is not reported
     * on its own. One seen when a newer one is already latest is reported with purchased=false if
     * its token is not yet registered. For example, times 5, 3, 9: 3 is reported, and 9 ends as
     * latest. Every purchase not yet acknowledged gets an acknowledge request.
     */
    private void handlePurchases(List<Purchase> purchases) {


        if (purchases != null) {
            Purchase latestPurchase = null;
            for (Purchase purchase : purchases) {
                if (purchase != null && purchase.getSkus() != null && !purchase.getSkus().isEmpty()) {
                    String sku = purchase.getSkus().get(0);
                    if (sku != null && !ConstantsBase.AI_SKUS.contains(sku)) {
                        boolean fetchSubscriptionStatues = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                        if (fetchSubscriptionStatues) {

                            if (latestPurchase == null || latestPurchase.getPurchaseTime() < purchase.getPurchaseTime()) {
                                latestPurchase = purchase;
                                fetchSubscriptionStatues = false;
                            }
                        }
                        if (fetchSubscriptionStatues) {
                            User user = getLoggedInUser();
                            if (user != null && !user.getRegisteredPurchaseTokens().contains(purchase.getPurchaseToken())) {
                                updatePurchaseStatus(purchase, false);
                            }
                        }
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener listener = billingResult -> {
                                if (billingResult != null && billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    // Only non-OK results are reported; successful
                                    // acknowledgements produce no action.
                                    Utilities.handleException(new Exception("Non OK Billing result code " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " Purchase token " + purchase.getPurchaseToken() + " user " + Utilities.getUserId()));
                                }
                            };
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                        }
                    }

                }
            }
            // The newest purchase decides the cached SKU. It is reported as current if its token
            // is not registered, and is written to prefs and, when the user's stored tier differs,
            // to the user object. The listener then gets the SKU with false.
            if (latestPurchase != null) {
                User user = getLoggedInUser();
                currentPurchasedSku = latestPurchase.getSkus().get(0);
                if (user != null && !user.getRegisteredPurchaseTokens().contains(latestPurchase.getPurchaseToken())) {
                    updatePurchaseStatus(latestPurchase, true);
                }
                setPurchasedSku(currentPurchasedSku, user != null && !StringUtils.equals(user.getSubscriptionLevel(), currentPurchasedSku), latestPurchase.getPurchaseToken(), true);
                if (purchaseCompletedListener != null) {
                    purchaseCompletedListener.onPurchaseCompleted(currentPurchasedSku, false);
                }
            }

        }
    }

    /**
     * Writes the SKU to prefs when alterPref is true. With updateLocal and a logged-in user, it
     * changes the user's tier (only when alterPref) and adds the token if it is new, marking the
     * user as changed. A changed user goes through setLoggedInUser, which saves the JSON and
     * writes the profile through DbHelper.
     */
    private void setPurchasedSku(String sku, boolean updateLocal, String purchaseToken, boolean alterPref) {
        if (alterPref) {
            getSharedPreferences().edit().putString("pref_user_subscription_level", sku).apply();
        }
        if (updateLocal) {
            User user = getLoggedInUser();
            if (user != null) {
                if (alterPref && !StringUtils.equals(user.getSubscriptionLevel(), sku)) {
                    user.setInfoUpdated(true);
                    user.setSubscriptionLevel(sku);
                }
                if (!user.getRegisteredPurchaseTokens().contains(purchaseToken)) {
                    user.setInfoUpdated(true);
                    user.getRegisteredPurchaseTokens().add(purchaseToken);
                }
                if (user.isInfoUpdated()) {
                    setLoggedInUser(user);
                }
            }
        }
    }

    /**
     * Resolves the tier from the cache, then prefs, then the user's stored level. A cached
     * cmn_remove_ads also gives way to a different non-null user level: cached "cmn_remove_ads"
     * with user "cmn_plus" returns "cmn_plus", while cached "cmn_plus" with user "cmn_remove_ads"
     * stays "cmn_plus".
     */
    public String getPurchasedSku() {
        if (currentPurchasedSku == null) {
            currentPurchasedSku = getSharedPreferences().getString("pref_user_subscription_level", null);
        }
        User user = getLoggedInUser();
        if (user != null && currentPurchasedSku == null) {
            currentPurchasedSku = user.getSubscriptionLevel();
        } else if (user != null && currentPurchasedSku != null && user.getSubscriptionLevel() != null && !currentPurchasedSku.equalsIgnoreCase(user.getSubscriptionLevel()) && currentPurchasedSku.equalsIgnoreCase("cmn_remove_ads")) {
            currentPurchasedSku = user.getSubscriptionLevel();
        }
        return currentPurchasedSku;
    }

    /**
     * Records the external storage state, and for a logged-in user the id, name, email, purchased
     * SKU and default locale, as Crashlytics keys.
     */
    private void initLeakCanary() {
        try {
            String str = Environment.getExternalStorageState();
            FirebaseCrashlytics.getInstance().setCustomKey("Storage State", "State " + str);
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        try {
            if (getLoggedInUser() != null) {
                FirebaseCrashlytics.getInstance().setUserId(Utilities.getUserId());
                FirebaseCrashlytics.getInstance().setCustomKey("User Id", Utilities.getUserId());
                FirebaseCrashlytics.getInstance().setCustomKey("User Name", getLoggedInUser().getName());
                FirebaseCrashlytics.getInstance().setCustomKey("User Email", getLoggedInUser().getEmail());
                FirebaseCrashlytics.getInstance().setCustomKey("Purchased SKU", getPurchasedSku());
                Locale locale = Locale.getDefault();
                FirebaseCrashlytics.getInstance().setCustomKey("User Locale", locale != null ? locale.toString() : "");
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Returns the logged-in user's password, or the stored "password" pref, or null when neither
     * exists.
     */
    public String getUserPassword() {
        if (getLoggedInUser() != null) {
            return getLoggedInUser().getPassword();
        }
        return prefs.getString("password", null);
    }

    private void loadAdvertisingID() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language after a configuration change; an empty string is passed
        // when none is saved.
        LanguageHelper.updateLanguage(this, prefs.getString("settings_language", ""));
    }


    /**
     * Only runs for a logged-in user. It enqueues one-time upload work that needs a connected
     * network and a battery that is not low. REPLACE cancels any pending or running work of the
     * same name, so each call starts the upload over.
     */
    public void startAttachmentsSync() {
        try {
            if (getLoggedInUser() != null) {
                Constraints.Builder builder = new Constraints.Builder()
                        .setRequiresBatteryNotLow(true);

                builder.setRequiredNetworkType(NetworkType.CONNECTED);

                OneTimeWorkRequest mUploadNotes =
                        new OneTimeWorkRequest.Builder(UploadAttachmentsWorker.class)
                                .setInitialDelay(1, TimeUnit.SECONDS)
                                .setConstraints(builder.build())
                                .addTag("uploadAttachmentsWorker")
                                .build();

// Enqueue
                WorkManager
                        .getInstance(getInstance())
                        .enqueueUniqueWork("uploadAttachmentsWorker", ExistingWorkPolicy.REPLACE, mUploadNotes);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

    }

    /**
     * True from the time Fetch queues the path until the download completes or fails.
     */
    public boolean isDownloading(String desFilePath) {
        return downloadingFiles.contains(desFilePath);
    }

    /**
     * Fetch is started lazily if startup has not done it yet. The request's id is looked up first:
     * a completed download posts a success event and stops, one still downloading stops, and any
     * other existing record is removed before enqueueing again. Enqueue errors other than an
     * existing id or UNKNOWN are reported, and an error event is posted only when a record existed
     * before.
     */
    public void downloadAttachment(String url, String desFilePath) {
        try {
            String downloadURL = Utilities.getAttachmentDownloadUrl(url);
            com.tonyodev.fetch2.Request request = new com.tonyodev.fetch2.Request(downloadURL, desFilePath);
            request.setPriority(com.tonyodev.fetch2.Priority.HIGH);
            request.setNetworkType(com.tonyodev.fetch2.NetworkType.ALL);
            if (mainFetch == null) {
                initializeFetch();
            }
            if (mainFetch != null) {
                mainFetch.getDownload(request.getId(), (Download downloadobj) -> {
                    if (downloadobj == null || (downloadobj.getStatus() == Status.DOWNLOADING || downloadobj.getStatus() == Status.COMPLETED)) {
                        if (downloadobj != null && downloadobj.getStatus() == Status.COMPLETED) {
                            EventBus.getDefault().post(new AttachmentDownloadedEvent("Downloaded", true, downloadobj.getFile()));
                            return;
                        } else if (downloadobj != null && downloadobj.getStatus() == Status.DOWNLOADING) {
                            return;
                        }

                    } else {
                        mainFetch.remove(request.getId());
                    }

                    mainFetch.enqueue(request, updatedRequestsQueue -> {
                    }, enqueueError -> {
                        if (enqueueError != null && enqueueError.getValue() != com.tonyodev.fetch2.Error.REQUEST_WITH_ID_ALREADY_EXIST.getValue() && enqueueError.getValue() != com.tonyodev.fetch2.Error.UNKNOWN.getValue()) {
                            Utilities.handleException(new Throwable(enqueueError.toString()));
                        }

                        if (downloadobj != null) {
                            EventBus.getDefault().post(new AttachmentDownloadedEvent("Error " + enqueueError, false, downloadobj.getFile()));
                        }
                    });

                });

            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

    }

    /**
     * delete removes both the record and any partial file. The path is freed and subscribers get a
     * failure event that includes the download status.
     */
    @Override
    public void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable) {
        mainFetch.delete(download.getId());
        downloadingFiles.remove(download.getFile());
        EventBus.getDefault().post(new AttachmentDownloadedEvent("Download " + download.getStatus(), false, download.getFile()));
    }

    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {

    }

    @Override
    public void onAdded(Download download) {

    }


    @Override
    public void onWaitingNetwork(Download download) {

    }

    @Override
    public void onDeleted(Download download) {

    }

    /**
     * Handles purchase lists from the billing flow. USER_CANCELED is ignored; any other non-OK
     * code is reported, as is an OK result with a null list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                handlePurchases(list);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            } else {
                Utilities.handleException(new Exception("Got billing response code " + billingResult.getResponseCode()));
            }

        } catch (Exception e) {
            Utilities.handleException(e);
        }

    }

    @Override
    public void onRemoved(Download download) {

    }

    @Override
    public void onProgress(Download download, long l, long l1) {

    }

    @Override
    public void onResumed(Download download) {

    }

    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> list, int i) {

    }

    @Override
    public void onCancelled(Download download) {

    }

    @Override
    public void onPaused(Download download) {

    }

    /**
     * Returns "PREF_USER_KEY" from the encrypted prefs, or the built-in default when that entry is
     * missing or the encrypted prefs have not been created yet.
     */
    public String getKey() {
        String key = "DEFAULT_KEY_PLACEHOLDER";
        if (encryptedSharedPreferences != null) {
            key = encryptedSharedPreferences.getString("PREF_USER_KEY", key);
        }
        return key;
    }
}
