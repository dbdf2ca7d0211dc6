/*
 * Base activity that the app's screens extend, bundling setup and UI helpers they share. On attach
 * and create it applies the chosen language, edge-to-edge dark system bars, the font, analytics
 * and a saved theme colour. Later it manages a bottom banner, a lazily built progress overlay that
 * may carry its own banner, and an interstitial throttled to once per 12 hours. It also handles
 * the rate and review prompts, the changelog, navigation state kept in shared preferences, and the
 * launch of a Flutter conversation screen. Static helpers refresh home-screen widgets. An
 * interstitial is shown only after checkShouldShowInterstitialAd has loaded one. The overlay
 * attaches to rootLayout, so it needs a content view that has that id.
 */
package com.obsavan.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.ui.TextDrawable;
import com.obsavan.android.utils.Fonts;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.Utilities;
import com.obsavan.android.widget.CalendarListWidgetProvider;
import com.obsavan.android.widget.ListWidgetProvider;
import com.obsavan.android.widget.SingleNoteWidgetProvider;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.michaelflisar.changelog.ChangelogBuilder;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * A single Gson instance exposed as a static field, so callers reuse it instead of building
     * their own.
     */
    public static Gson gson = new Gson();

    /**
     * Tells list and single-note widgets that their R.id.widget_list collection changed, so their
     * remote adapters reload. The work runs on the shared background scheduler and the result is
     * ignored. A null context returns at once.
     */
    public static void notifyAppWidgets(Context context){
        if(context == null) return;
        try {
            Observable.fromCallable(() -> {
               try{

                    AppWidgetManager appWidgetManager =
                        AppWidgetManager.getInstance(context);
                    // ArrayUtils.addAll joins both id arrays so one call covers both providers.
                    // For example [3, 5] and [7] become [3, 5, 7], and two empty arrays give an
                    // empty array.
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                            ArrayUtils.addAll(appWidgetManager.getAppWidgetIds(
                                    new ComponentName(context, ListWidgetProvider.class)),
                                    appWidgetManager.getAppWidgetIds(
                                            new ComponentName(context, SingleNoteWidgetProvider.class))),
                            R.id.widget_list);

               }
               catch (Exception e){
                   Utilities.handleException(e);
               }
               // fromCallable must emit a non-null item, so the callable returns TRUE even after
               // an exception was logged.
               return Boolean.TRUE;
            }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {

            });
        }
        catch (Exception e){
            // Catches failures while building or subscribing the stream, such as the scheduler
            // lookup, rather than inside the callable.
            Utilities.handleException(e);
        }
    }


    /**
     * Prompts only when Utilities still reports that the alarm permission dialog should appear,
     * and always offers the "don't show again" choice.
     */
    public void checkAlarmPermissions(){
        if(Utilities.shouldShowAlarmPermissionDialog()){
            alarmPermissionMissingDialog(true);
        }
    }

    public void alarmPermissionMissingDialog(boolean dontShowAgain){
        alarmPermissionMissingDialog(dontShowAgain, false);
    }

    /**
     * Yes opens the system screen for exact-alarm permission. No just closes the dialog, and it
     * also finishes the activity when quitScreen is true. The dialog is built on the current
     * activity context that ObsaVan returns for this activity.
     */
    public void alarmPermissionMissingDialog(boolean dontShowAgain, boolean quitScreen){
        MaterialDialog.Builder mAlertBuilder = new MaterialDialog.Builder(ObsaVan.getCurrentActivityContext(this))
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.permission_not_granted)
                .content(R.string.permission_alarm)
                .positiveText(R.string.txt_yes)
                .negativeText(R.string.no)
                .onPositive((dialog1, which) -> {dialog1.dismiss();
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                })
                .onNegative((dialog1, which) -> {dialog1.dismiss();
                    if(quitScreen)
                        finish();
                });
        // The neutral button exists only when dontShowAgain is true. It clears the stored flag, so
        // later checkAlarmPermissions calls stop prompting.
        if(dontShowAgain){
            mAlertBuilder.neutralText(R.string.dont_show_again)
                    .onNeutral((dialog12, which) -> {dialog12.dismiss();
                        Utilities.updateShouldShowAlarmPermissionDialog(false);
                    });
        }
        mAlertBuilder.build().show();
    }

    /**
     * Same refresh as notifyAppWidgets but for calendar list widgets. It runs synchronously on the
     * calling thread, and any exception is only logged.
     */
    public static void notifyCalendarAppWidgets(Context context){
        try{

            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(context);
            appWidgetManager.notifyAppWidgetViewDataChanged(
                    appWidgetManager.getAppWidgetIds(
                            new ComponentName(context, CalendarListWidgetProvider.class)),
                    R.id.widget_list);

        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    /**
     * Holds a loaded interstitial until it is shown, fails to show or is dismissed. Null means
     * none is ready and a new load may start.
     */
    private InterstitialAd mInterstitialAd;
    protected final int TRANSITION_VERTICAL = 0;
    protected final int TRANSITION_HORIZONTAL = 1;

    /**
     * The progress overlay views are built on the first showProgressBar call and reused
     * afterwards. progressAdView stays null unless the first build included a banner.
     */
    private AdView progressAdView;
    private LinearLayout progressBarLayout;
    private ProgressBar progressBar;
    private TextView progressMessageView;
    /**
     * Wall-clock time of the latest showProgressBar call. hideProgressBar uses it to keep a
     * progress banner on screen for at least 5 seconds.
     */
    private long progressBarShownTime;
    /**
     * Ad container looked up by showAd. Once it is non-null, later showAd calls do nothing, so the
     * banner is set up once per activity.
     */
    protected LinearLayout layout_ad_container;
    private CoordinatorLayout coordinatorLayout;
    protected ViewGroup rootLayout;
    /**
     * Current navigation code, reloaded from preferences in onResume and replaced by
     * updateNavigation. navigationTmp holds a pending value, which a successful update clears.
     */
    protected String navigation;
    protected String navigationTmp;
    /**
     * Epoch millis of the last bottom-banner load made with ads enabled. Zero means none yet.
     * loadAd uses it to allow one new request per 30 seconds.
     */
    private long lastLoadedAdTime = 0;
    /**
     * True once an interstitial show has been attempted in this activity. It is saved in the
     * instance state, so recreation, such as a rotation, cannot show a second one.
     */
    private boolean interstitialShown = false ;
    /**
     * Key for View.setTag(int, Object) on an ad container. loadAd stores a Boolean under it saying
     * whether the last load succeeded, and showAdView reads it.
     */
    private int AD_LOADED = 0x7ffffeb2;
    /**
     * Guards openAIConversations, so repeated taps start only one launch until the delayed task or
     * a failure resets it.
     */
    private boolean openingAiAssist = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list, menu);
        // Every subclass gets menu_list inflated unless it overrides this method.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Base context as received, before the language override, so callers can still reach the
     * unmodified configuration.
     */
    private Context originalContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * A failure is only logged and leaves mFirebaseAnalytics null, which logEvent checks.
     */
    private void initializeAnalytics(){
        try{
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    /**
     * Events are silently dropped while analytics is not initialised, and any exception from the
     * logger is only logged.
     */
    public void logEvent(String eventName, Bundle params){
        try{
            if(mFirebaseAnalytics != null)
                mFirebaseAnalytics.logEvent(eventName, params);
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both status and navigation bars get the dark style with transparent colour, so content
        // draws behind them.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.dark(Color.TRANSPARENT)
        );
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before subclasses call setContentView, so the font, and
        // the theme set below, apply to the views they inflate.
        Fonts.applyFont(this);
        initializeAnalytics();
        // Restores the flag written in onSaveInstanceState. A fresh start leaves it false.
        if(savedInstanceState != null){
            interstitialShown = savedInstanceState.getBoolean("INTERSTITIAL_SHOWN", false);
        }
        Utilities.printHashKey(this);
        // Returns at once unless this is MainActivity, so the rate dialog is configured only
        // there.
        setupRateDialog();
        setupThemeColor();
    }

    /**
     * Reads pref_theme_color, defaulting to the first choice, and finds its index in
     * default_color_choice_values. It then applies the style at the same index of the parallel
     * themes array. For example, with colours [A, B, C] and B saved, the index is 1, so the style
     * at position 1 is set, or ObsaVanTheme if that entry has no resource id. Index 0, meaning the
     * first colour or a saved colour not in the list, calls resetThemeColor and leaves the
     * manifest theme.
     */
    private void setupThemeColor(){
        try {
            int [] themeColorValues = Utilities.extractArray(R.array.default_color_choice_values, this);
            TypedArray themeValues = this.getResources().obtainTypedArray(R.array.default_color_choice_values_themes);
            // An empty colour array skips theming entirely, but the typed array is still recycled
            // below.
            if(themeColorValues.length > 0){
                SharedPreferences sharedPrefs = ObsaVan.getSharedPreferences();
                int themeColor = sharedPrefs.getInt("pref_theme_color", themeColorValues[0]);
                int themeIndex = 0;
                for(int i = 0; i < themeColorValues.length; i++){
                    if(themeColor == themeColorValues[i]){
                        themeIndex = i;
                        break;
                    }
                }
                if(themeIndex != 0){
                    setTheme(themeValues.getResourceId(themeIndex, R.style.ObsaVanTheme));
                }
                else{
                    Utilities.resetThemeColor(this);
                }
            }
            // Returns the TypedArray to the resource system, which obtainTypedArray requires.
            themeValues.recycle();
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    /**
     * Returns 0 when preferences are unavailable or no time was stored, so the 12-hour check
     * treats an interstitial as due.
     */
    private Long getInterstitialShownTime(){
        if(ObsaVan.getSharedPreferences() != null){
            return ObsaVan.getSharedPreferences().getLong("INTERSTITIAL_SHOWN_TIME", 0);
        }
        return 0L;
    }

    /**
     * Stores the current wall-clock millis, which starts a new 12-hour wait for interstitials.
     */
    public void updateInterstitialShownTime(){
        if(ObsaVan.getSharedPreferences() != null){
            Calendar calendar = Calendar.getInstance();
            ObsaVan.getSharedPreferences().edit().putLong("INTERSTITIAL_SHOWN_TIME",
                    calendar.getTimeInMillis()).apply();
        }
    }

    /**
     * Synchronized on the activity. It requests an interstitial only while none is held, and the
     * loaded ad stays in mInterstitialAd until one of its callbacks clears it.
     */
    public synchronized void initializeAndLoadInterstitialAd(){
        try{
            if(mInterstitialAd == null){
                Utilities.log("Loading Interestitial");
                InterstitialAd.load(this,Utilities.getFullPageAdUnit(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Each full-screen callback below clears the reference, so a loaded
                        // interstitial is shown at most once and the next check can load a fresh
                        // one.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                // The time is recorded when the ad actually shows, not when it
                                // loads, so the 12-hour window starts at display.
                                updateInterstitialShownTime();
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing the field lets a later checkShouldShowInterstitialAd try
                        // another load. The error goes to the shared ad-failure handler.
                        mInterstitialAd = null;
                        // Handle the error
                        Utilities.handleAdLoadFailed(loadAdError);
                    }
                });
            }
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    //Call this to load an interstitial ad if none was shown in the last 12 hours
    public void checkShouldShowInterstitialAd(){
        try{
            // Does nothing once an interstitial was attempted in this activity, while finishing,
            // or when ads are disabled.
            if(!interstitialShown && !isFinishing() && Utilities.shouldShowAds()){
                Long lastInterstitialShownTime = getInterstitialShownTime();
                new StringBuilder().append("Current time ").append(lastInterstitialShownTime);
                // toHours truncates the elapsed time. 11 h 59 min gives 11, so no load; 12 h 0 min
                // gives 12, so a load starts. A stored 0 makes the elapsed time the full epoch
                // value, which is far above 12.
                if(lastInterstitialShownTime == null || (TimeUnit.MILLISECONDS.toHours(Calendar.getInstance().getTimeInMillis() - lastInterstitialShownTime)
                        >= 12)){
                    initializeAndLoadInterstitialAd();
                }
            }
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    //Call when you want to show the ad only if it is loaded earlier
    public boolean showInterstitialAdIfNeeded(){
        try {
            // Requires an interstitial already loaded by checkShouldShowInterstitialAd. It returns
            // true only when a show was scheduled, so callers can tell whether an ad is coming.
            if (!isFinishing() && mInterstitialAd != null && !interstitialShown) {
                // Shows the loading overlay with the progress banner and without blocking touches.
                showProgressBar(R.string.loading_ad, true);
                // After 2 seconds, on the main thread, the overlay is hidden directly through
                // hideProgressBarLayout, which skips the 5-second minimum in hideProgressBar. Then
                // the interstitial is shown.
                Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                    try {
                        if (!isFinishing()) {
                            hideProgressBarLayout();
                            mInterstitialAd.show(this);
                        }
                    } catch (Exception e1) {
                        Utilities.handleException(e1);
                    } finally {
                        // Set in finally, so even a failed show or a finishing activity counts as
                        // shown and this activity never retries.
                        interstitialShown = true;
                    }
                });
                return true;
            }
        }
        catch(Exception e){
            Utilities.handleException(e);
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the flag so a recreated activity does not show a second interstitial.
        outState.putBoolean("INTERSTITIAL_SHOWN", interstitialShown);
    }

    /**
     * Loads a banner into adView and shows or hides parentView with the outcome. The listener is
     * attached only when none exists, so repeated calls on the same view do not stack listeners.
     * Clicks are reported to the shared instance.
     */
    private void loadAd(AdView adView, boolean showAds, View parentView){
        if(adView != null){
            Utilities.log("Loading Ad");
            if(adView.getAdListener() == null){
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        Utilities.handleAdLoadFailed(error);
                        if(!isFinishing()){
                            try{
                                if(parentView != null){
                                    if(isFinishing()){
                                        return;
                                    }
                                    // A failed load hides the container and tags it FALSE, so
                                    // showAdView will not reveal an empty slot.
                                    parentView.setVisibility(View.GONE);
                                    parentView.setTag(AD_LOADED, Boolean.FALSE);
                                }
                            }
                            catch(Exception e){
                                Utilities.handleException(e);
                            }
                        }
                    }

                    @Override
                    public void onAdClicked(){
                        ObsaVan.getInstance().updateAdClicked();
                    }

                    @Override
                    public void onAdLoaded() {
                        Utilities.log("Loaded Ad");
                        // Only loads made with ads enabled update the throttle time.
                        // Progress-overlay banners pass false and leave it alone.
                        if(showAds){
                            lastLoadedAdTime = System.currentTimeMillis();
                        }
                        if(parentView != null){
                            if(isFinishing()){
                                return;
                            }
                            // A successful load makes the container visible and tags it TRUE for
                            // showAdView.
                            parentView.setVisibility(View.VISIBLE);
                            parentView.setTag(AD_LOADED, Boolean.TRUE);
                        }
                    }
                });
            }
            // With ads enabled, a new request is sent only if nothing loaded yet or more than 30
            // seconds have passed. For example, after a load at t=0, a call at t=20 s sends
            // nothing, while at t=31 s toSeconds gives 31 and a request is sent. With showAds
            // false a request is always sent.
            if (!showAds || (lastLoadedAdTime == 0) || TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastLoadedAdTime) > 30) {
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp and asks for an anchored adaptive banner of that
     * width. For example, 1080 px at density 2.625 gives 411 dp. It returns null on any exception,
     * and showAd then falls back to AdSize.BANNER.
     */
    private AdSize getAdSize(){
        AdSize adSize = null;
        try{
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            int adWidth = (int) (widthPixels / density);

            // Get adaptive ad size for the screen width.
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
        return adSize;
    }

    /**
     * Acts only while layout_ad_container is null. A layout without layout_ad_bottom leaves it
     * null, so the lookup repeats on each call. Otherwise the setup runs once, creating an AdView
     * when the container is empty or reusing the one tagged BANNER_ADVIEW.
     */
    public void showAd() {
        try {
            if (layout_ad_container == null) {
                layout_ad_container = findViewById(R.id.layout_ad_bottom);

                if (layout_ad_container != null) {
                    boolean showAds = Utilities.shouldShowAds();
                    if (showAds) {
                        int childCount = layout_ad_container.getChildCount();
                        if(childCount == 0) {
                            AdView mAdView = new AdView(this);
                            AdSize adSize = getAdSize();
                            if(adSize == null){
                                adSize = AdSize.BANNER;
                            }
                            mAdView.setAdSize(adSize);
                            // The minimum height reserves the banner's height in advance, so
                            // content does not shift when the ad arrives.
                            layout_ad_container.setMinimumHeight(adSize.getHeightInPixels(this));
                            mAdView.setTag("BANNER_ADVIEW");
                            mAdView.setAdUnitId(Utilities.getBannerAdUnit());
                            try{
                                // The "loading ad" text drawable fills the container background
                                // until the ad draws over it. A failure here is logged and the ad
                                // still loads.
                                TextDrawable textDrawable = TextDrawable.builder().beginConfig()
                                        .textColor(ContextCompat.getColor(this, R.color.text_white))
                                        .endConfig()
                                        .buildRect(getString(R.string.loading_ad), ContextCompat.getColor(this, R.color.colorAdBackground));
                                layout_ad_container.setBackground(textDrawable);
                            }
                            catch (Exception e){
                                Utilities.handleException(e);
                            }
                            layout_ad_container.addView(mAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            loadAd(mAdView, showAds, layout_ad_container);
                        }
                        else{
                            loadAd(layout_ad_container.findViewWithTag("BANNER_ADVIEW"), showAds, layout_ad_container);
                        }
                        layout_ad_container.setVisibility(View.VISIBLE);
                    } else {
                        // With ads disabled the container is hidden.
                        layout_ad_container.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch(Exception e){
            Utilities.handleException(e);
        }
    }

    /**
     * Requires a Toolbar with id toolbar in the current layout. The flag turns the home-as-up
     * button on or off.
     */
    public void setToolbar(boolean hide_title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(hide_title);
    }

    public Context getOriginalContext() {
        return originalContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Keeps the untouched context, then passes a language-updated context to super so
        // resources resolve in the chosen language. The updated configuration is then copied onto
        // this activity.
        originalContext = newBase;
        Context context = LanguageHelper.updateLanguage(newBase, null);
        super.attachBaseContext(context);

        LanguageHelper.updateContextConfigFromContext(context, this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass onCreate has set the content view, so the id lookups in
        // initializeViews can succeed. MainActivity is left out of the automatic banner setup
        // here.
        super.onPostCreate(savedInstanceState);
        initializeViews();
        if(!(this instanceof MainActivity)){
            showAd();
        }
    }

    /**
     * Caches the coordinator and root layout. Each lookup repeats until it finds a view, and a
     * layout without these ids leaves the field null.
     */
    private void initializeViews(){
        if(coordinatorLayout == null){
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_parentCordinatorLayout);
        }
        if(rootLayout == null){
            rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        }
    }

    public void launchPrimaryChannelSettings(){
        // Opens the system settings page for one notification channel of this package, identified
        // by the fixed channel id passed as an extra.
        startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "CREATEMYNOTESREMINDERCHANNEL"));
    }

    /**
     * Uses a long Snackbar anchored to the coordinator when the layout has one, and otherwise
     * falls back to a long Toast.
     */
    public void showMessage(final String message){
        initializeViews();
        if(coordinatorLayout != null)
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        else
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessageDialog(final String title, final String message){
        try {
            // Hosts the dialog on the activity the shared instance reports as current, if any, and
            // otherwise on this one. If building or showing fails, only the message is shown
            // through showMessage.
            new MaterialDialog.Builder(ObsaVan.getInstance().getCurrentActivity() != null ? ObsaVan.getInstance().getCurrentActivity() : this)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(title)
                    .positiveText(R.string.ok)
                    .content(message)
                    .onPositive((dialog1, which) -> dialog1.dismiss())
                    .build().show();
        }
        catch (Exception e){
            showMessage(message);
            Utilities.handleException(e);
        }
    }

    public void showMessageDialog(final int titleId, final int messageId){
       // Resolves both string resources before delegating, so an invalid id throws here rather
       // than inside the dialog code.
       String message = getResources().getString(messageId);
        showMessageDialog(getResources().getString(titleId),message);
    }

    public void showMessage(final int messageId){
        showMessage(getResources().getString(messageId));
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the navigation code on every resume, so a change saved by another activity is
        // picked up. Without a saved value, the first entry of navigation_list_codes is used.
        String[] navigationCodes = getResources().getStringArray(R.array.navigation_list_codes);
        String defaultNavigation = navigationCodes[0];
        SharedPreferences sharedPrefs = ObsaVan.getSharedPreferences();
        navigation = sharedPrefs.getString("navigation", defaultNavigation);
    }

    protected void showToast(final CharSequence message, int length) {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast toast = Toast.makeText(getApplicationContext(), message,
                length);
        toast.show();
    }

    /**
     * Hides the banner container without touching its AD_LOADED tag, so showAdView can reveal it
     * again.
     */
    public void hideAd(){
        if(layout_ad_container != null)
            layout_ad_container.setVisibility(View.GONE);
    }

    /**
     * Set only by setupRateDialog in MainActivity. Elsewhere it stays null, which showRateDialog
     * checks.
     */
    private AppRate appRate;

    public void setupRateDialog(){
        if(!(this instanceof MainActivity)) return;
        // Asks for 15 days since install, 10 launches and a 2-day remind interval, with a "later"
        // button. monitor records this launch toward those thresholds.
        appRate = AppRate
                .with(this)
                .setInstallDays(15)
                .setLaunchTimes(10)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Integer.toString(which);
                    }
                });
        appRate.monitor();
    }

    public void showRateDialog(){
        if(!isFinishing()){
            // When the shared instance reports a new user for review, nothing is shown. The
            // AppRate decision is captured now, before the asynchronous review request.
            boolean firstStartHappened = ObsaVan.getInstance().isNewUserForReview();
            boolean showRateDialog = appRate != null && appRate.shouldShowRateDialog();

            if(!firstStartHappened) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                boolean finalShowRateDialog = showRateDialog;
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The request completes later, so isFinishing is checked again before any UI is
                // shown.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if(!isFinishing()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            if (reviewInfo != null) {
                                // Launches the Play in-app review. Its outcome is not reported, so
                                // the listener does nothing.
                                Task<Void> flow = manager.launchReviewFlow(BaseActivity.this, reviewInfo);
                                flow.addOnCompleteListener(task1 -> {
                                    // The flow has finished; the app continues regardless of the result.
                                });
                            } else if (!isFinishing()) {
                                // A null ReviewInfo falls back to the AppRate dialog, but only if
                                // its thresholds were met when the call started.
                                if (appRate != null && finalShowRateDialog) {
                                    appRate.showRateDialog(BaseActivity.this);
                                }
                            }
                        }
                    } else {
                        // A failed review request logs its exception, then makes the same AppRate
                        // fallback.
                        if(task.getException() != null){
                            Utilities.handleException(task.getException());
                        }
                        // Review flow failed, fall back to the rate dialog.
                        if(!isFinishing()) {
                            if (appRate != null && finalShowRateDialog) {
                                appRate.showRateDialog(BaseActivity.this);
                            }
                        }
                    }
                });
            }
        }
    }

    public void showAdView(){
        try {
            // Reveals the container only when the last banner load tagged it TRUE. A container
            // that never loaded has no tag, so it stays hidden. This pairs with hideAd.
            if(layout_ad_container != null && layout_ad_container.getTag(AD_LOADED) != null && layout_ad_container.getTag(AD_LOADED) instanceof Boolean && (boolean) layout_ad_container.getTag(AD_LOADED)){
                layout_ad_container.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }

    public void showChangelog(){
        // Reads the first-start flag before writing true, so withIsFirstStart is true only on the
        // very first call. The builder also receives the shared preferences, which its managed
        // show-on-start mode uses.
        if(!(this instanceof MainActivity)) return;
        boolean firstStartHappened = ObsaVan.getSharedPreferences().getBoolean("pref_first_start_happened", false);
        ChangelogBuilder builder = new ChangelogBuilder()
                .withUseBulletList(true)
                .withManagedShowOnStart(true)
                .withRateButton(true)
                .withSummary(true, true)
                .withIsFirstStart(!firstStartHappened);

        ObsaVan.getSharedPreferences().edit().putBoolean("pref_first_start_happened", true).apply();

        boolean result = builder.buildAndShowDialog(BaseActivity.this, Utilities.isDarkThemeEnabled(), ObsaVan.getSharedPreferences());

        // When the changelog dialog is not shown, the rate or review prompt is tried instead, so
        // both never appear on the same call.
        if (!result){
            showRateDialog();
        }
    }

    /**
     * Synchronized, with openingAiAssist blocking re-entry until the current attempt ends. It
     * requires a logged-in user and otherwise shows a login info dialog.
     */
    public synchronized void openAIConversations(String route){
        if(!openingAiAssist) {
            openingAiAssist = true;
            try {
                if (ObsaVan.getInstance().getLoggedInUser() != null) {
                    // A non-blocking overlay without a banner stays up while the engine is created
                    // 500 ms later on the UI thread through rootLayout. The flag is cleared in
                    // finally whether the launch succeeds or throws.
                    showProgressBar(R.string.please_wait, false);
                    rootLayout.postDelayed(() -> {
                        try {
                            ObsaVan.getInstance().createFlutterEngine();
                            launchAIConversations(route);
                        } finally {
                            openingAiAssist = false;
                        }
                    }, 500);
                } else {
                    showMessageDialog(R.string.info, R.string.txt_login);
                    openingAiAssist = false;
                }
            } catch (Exception e) {
                Utilities.handleException(e);
                openingAiAssist = false;
            }
        }
    }

    /**
     * Needs the shared method channel. It sends the dark-theme setting, the user's email and the
     * route, in that order, before starting the embedding activity on the cached engine. With
     * destroyEngineWithActivity(false) the engine outlives the screen so it can be reused. Without
     * a channel it hides the overlay and reports the feature as unavailable.
     */
    private void launchAIConversations(String route){
        if(ObsaVan.getInstance().getChannel() != null) {
            ObsaVan.getInstance().getChannel().invokeMethod("SET_DARK_THEME", Utilities.isDarkThemeEnabled());
            ObsaVan.getInstance().getChannel().invokeMethod("LOGIN", ObsaVan.getInstance().getLoggedInUser().getEmail());
            ObsaVan.getInstance().getChannel().invokeMethod("UPDATE_ROUTE", route);
            hideProgressBar();
            // Starts the billing client only when it is not already connected, so repeated
            // launches do not open another connection.
            if(!ObsaVan.getInstance().isBillingAlreadyConnected())
                ObsaVan.getInstance().createAndConnectToGoogleBillingClient();
            startActivity(FlutterEmbeddingActivity.Companion.createBuilder("cached_engine_flutter")
                    .destroyEngineWithActivity(false).build(BaseActivity.this));
        }
        else{
            hideProgressBar();
            showMessage(R.string.feature_not_available);
        }
    }

    public boolean updateNavigation(String navigation, int navigationType, boolean addToHistory){
        String currentNavigation, tmpNavigation;
        int currentNavigationType;
        currentNavigation = Navigation.getNavigationText();
        currentNavigationType = Navigation.getNavigationType();
        tmpNavigation = this.navigationTmp;
        // Returns false with no change when the target equals the pending navigationTmp, or when
        // nothing is pending and it equals Navigation's current text. For example, with nothing
        // pending and "A" current, requesting "A" returns false. With "C" pending, requesting "A"
        // still proceeds.
        if(!navigation.equals(tmpNavigation) && !((tmpNavigation == null && currentNavigation.equals(navigation)))) {
            // Only type 6 requests made with addToHistory, coming from current types 6, 0 or 10,
            // push the current navigation onto the history list. For example, moving from "A" of
            // type 0 to "B" of type 6 records "A".
            if(addToHistory
                    && navigationType == 6
                    && (currentNavigationType == 6 || currentNavigationType == 0 || currentNavigationType == 10)){
                ObsaVan.getInstance().addToNavigationList(currentNavigation);
            }
            else if(Navigation.isMenuNavigation(navigationType)){
                ObsaVan.getInstance().clearLastNavigationCategory();
            }
            SharedPreferences sharedPrefs = ObsaVan.getSharedPreferences();
            // Both the code and its type are saved, so onResume and other activities see the new
            // navigation. The pending value is then cleared, and the method returns true.
            sharedPrefs.edit().putString("navigation", navigation)
                    .putInt("navigation_type", navigationType).apply();
            this.navigation = navigation;
            this.navigationTmp = null;
            return true;
        }
        return false;
    }

    protected void setActionBarTitle(final String title){
        // Does nothing when the activity has no support action bar.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public String getNavigationTmp(){
        return navigationTmp;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key, so it never reaches the default handling. Other keys go
        // to super.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    public void hideProgressBar(){
        try {
            // While a progress banner is visible and the overlay has been up less than 5 seconds,
            // hiding is postponed by a full 5 seconds from now, not by the remaining time. For
            // example, shown at t=0 and hidden at t=2 s, the overlay goes at t=7 s. Otherwise it
            // hides at once.
            if (progressAdView != null && progressAdView.getVisibility() == View.VISIBLE) {
                if (System.currentTimeMillis() - progressBarShownTime < TimeUnit.SECONDS.toMillis(5)) {
                    // Keep the progress ad visible for at least a few seconds
                    if (progressBarLayout != null) {
                        progressBarLayout.postDelayed(() -> {
                            hideProgressBarLayout();
                        }, TimeUnit.SECONDS.toMillis(5));
                    }
                    return;
                }
            }
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
        hideProgressBarLayout();
    }

    /**
     * The finally block clears FLAG_NOT_TOUCHABLE even if hiding the layout fails, so the window
     * does not keep ignoring touches.
     */
    private void hideProgressBarLayout(){
        try{
            if(progressBarLayout != null){
                progressBarLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
        finally {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            catch(Exception e){
                Utilities.handleException(e);
            }
        }
    }

    public void showProgressBar(final int messageRes){
        // One-argument form: touches stay allowed and a progress banner is included on first
        // build.
        showProgressBar(messageRes, true);
    }

    public void showProgressBar(final int messageRes, boolean showAd){
        // Two-argument form: touches stay allowed, and showAd decides the banner on first build.
        showProgressBar(messageRes, false, showAd);
    }

    public void showProgressBar(final int messageRes, boolean flagNotTouchable, boolean showAd){
        try {
            initializeViews();
            // The overlay is built only once. Whether it has a banner depends on showAd and the
            // ads setting at that first build, and later calls reuse it unchanged.
            if (progressBarLayout == null) {
                progressBarLayout = new LinearLayout(this);
                progressBarLayout.setOrientation(LinearLayout.VERTICAL);
                progressBarLayout.setGravity(Gravity.CENTER);
                progressBarLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.blackTrans50)));
                progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                LinearLayout progressBarInnerLayout = new LinearLayout(this);
                progressBarInnerLayout.setOrientation(LinearLayout.VERTICAL);
                progressBarInnerLayout.setGravity(Gravity.CENTER);
                progressBarInnerLayout.setBackground(new ColorDrawable(getColor(R.color.colorDialogBackground)));
                progressBarInnerLayout.setPaddingRelative(45,25,45,25);
                progressBarInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // A large indeterminate spinner sits above the message text, which is capped at
                // 550 dp wide.
                progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                progressBar.setMax(100);
                progressMessageView = new TextView(this);
                progressMessageView.setGravity(Gravity.CENTER);
                progressMessageView.setMaxWidth(Utilities.dpToPx(550));
                progressMessageView.setTextColor(getColor(R.color.black));
                progressMessageView.setPaddingRelative(Utilities.dpToPx(5),Utilities.dpToPx(5),Utilities.dpToPx(5),Utilities.dpToPx(5));


                progressBarInnerLayout.addView(progressBar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                progressBarInnerLayout.addView(progressMessageView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                if(showAd && Utilities.shouldShowAds()) {
                    progressAdView = new AdView(this);
                    progressAdView.setAdSize(AdSize.BANNER);
                    progressAdView.setTag("PROGRESS_BANNER_ADVIEW");
                    progressAdView.setAdUnitId(Utilities.getProgressBannerAdUnit());
                    progressBarInnerLayout.addView(progressAdView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    // showAds is false, so the request is never throttled. The ad view is its own
                    // parent, so a failed load hides only the banner and not the overlay.
                    loadAd(progressAdView, false, progressAdView);
                }

                // Both layers are clickable, so taps on the dimmed overlay are consumed instead of
                // reaching the views beneath.
                progressBarInnerLayout.setClickable(true);

                progressBarLayout.addView(progressBarInnerLayout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                progressBarLayout.setClickable(true);

                // A FrameLayout root gets centred full-size params. Any other root is given
                // RelativeLayout params that fill and centre the overlay.
                if (rootLayout instanceof FrameLayout) {
                    FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    rootLayout.addView(progressBarLayout, rp);
                } else {
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    rp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rootLayout.addView(progressBarLayout, rp);
                }
            }
            // Every call refreshes the message, makes the overlay visible and restarts the
            // 5-second minimum used by hideProgressBar.
            if (progressMessageView != null)
                progressMessageView.setText(messageRes);
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBarShownTime = System.currentTimeMillis();
            //Non clickable for the time of call
            if (flagNotTouchable)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Hides the soft keyboard so it does not cover the overlay.
            KeyboardUtils.hideKeyboard(rootLayout);
        }
        catch (Exception e){
            Utilities.handleException(e);
        }
    }
}
