/*
 * Collects static helpers that screens, widgets and background jobs call directly: ad gating,
 * toasts and dialogs, image compression into attachments, HTML cleanup and link extraction,
 * preference reads and writes, notebook tree building and locking, widget query parsing, and note
 * saving. The class holds no state of its own. It reads and changes shared state held by the
 * ObsaVan application singleton (preferences, logged-in user, locked-notebook id set, database)
 * and by DbHelper. Many methods catch their exceptions, pass them to handleException for
 * Crashlytics, and return a neutral default instead of throwing. The notebook helpers form a
 * pipeline: populateChildCategories fills counts and then uses insertChildCategories to link
 * parents and children into a forest, sortCategories orders it, and addChildCategories or
 * addChildNavigationItems flattens it into a list with nesting levels and lock flags.
 */
package com.obsavan.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.customview.widget.Openable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.request.RequestOptions;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Expression;
import com.couchbase.lite.From;
import com.couchbase.lite.Meta;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.MainActivity;
import com.obsavan.android.R;
import com.obsavan.android.SettingsActivity;
import com.obsavan.android.WidgetsActivity;
import com.obsavan.android.calendar.CalendarUtils;
import com.obsavan.android.calendar.model.AdapterItem;
import com.obsavan.android.calendar.model.EventGroup;
import com.obsavan.android.calendar.model.EventItem;
import com.obsavan.android.calendar.model.NoEventItem;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.commons.models.BaseGroup;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.dto.AIChatMessage;
import com.obsavan.android.dto.ChatStreamResponseModel;
import com.obsavan.android.extensions.callbacks.OperationCancelledCallback;
import com.obsavan.android.extensions.callbacks.OperationCompletedCallback;
import com.obsavan.android.extensions.models.RadioItem;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.helpers.date.DateHelper;
import com.obsavan.android.http.RetrofitClient;
import com.obsavan.android.link.preview.library.SourceContent;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.BackupConfig;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.Event;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.LinkPreview;
import com.obsavan.android.models.NavigationItem;
import com.obsavan.android.models.Note;
import com.obsavan.android.models.misc.DynamicNavigationLookupTable;
import com.obsavan.android.utils.date.DateUtils;
import com.obsavan.glidelib.GlideApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.linkedin.urls.Url;
import com.linkedin.urls.detection.UrlDetector;
import com.linkedin.urls.detection.UrlDetectorOptions;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;

import id.zelory.compressor.Compressor;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okio.BufferedSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

/**
 * Declares only static methods and no fields, so every call works against the ObsaVan singleton,
 * its SharedPreferences and DbHelper rather than per-instance data.
 */
public class Utilities {

    /**
     * Uses the full check, including whether the ads SDK reported itself initialized; pass false
     * to the overload to skip that gate.
     */
    public static boolean shouldShowAds() {
        return shouldShowAds(true);
    }

    /**
     * Method to check if the ads can be shown on the particular device
     *
     * @return True if can show the ads otherwise false
     */
    public static boolean shouldShowAds(boolean checkInitialization) {
        // Runs a chain of gates, and each one runs only while the result is still true: the ADS
        // feature flag, SDK initialization (optional), not a test device, network online, not a
        // new user, and at least three hours since the last ad click. For example, a click two
        // hours ago gives 7,200,000 ms, which is not above 10,800,000 ms, so ads stay hidden.
        try {
            boolean shouldShowAds = FeaturesHelper.isFeatureAvailable(FeaturesHelper.Features.ADS);
            shouldShowAds = shouldShowAds && (!checkInitialization || ObsaVan.getInstance().isAdsInitialized());
            shouldShowAds = shouldShowAds && !isTestDevice(ObsaVan.getAppContext());
            if (shouldShowAds) {
                try {
                    // If the connectivity lookup throws, the flag keeps its earlier true value, so
                    // a failed lookup does not by itself block ads.
                    shouldShowAds = isOnline(ObsaVan.getAppContext());
                } catch (Exception ignored) {
                    //Exception if from the network
                }

            }
            if (shouldShowAds) {
                shouldShowAds = !ObsaVan.getInstance().isNewUser();
            }
            if (shouldShowAds) {
                long lastAdClickTime = ObsaVan.getInstance().getLastAdClickedTime();
                // A stored click time of 0 or less means no click was recorded, so the cooldown
                // check is skipped.
                if (lastAdClickTime > 0) {
                    long value = Calendar.getInstance().getTimeInMillis() - lastAdClickTime;
                    shouldShowAds = value > TimeUnit.HOURS.toMillis(3);
                }
            }
            return shouldShowAds;
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    /**
     * Returns true if any mediation adapter in the status map reports READY. A null status, a null
     * map or an empty map gives false. The loop keeps going after a match but cannot change the
     * result back.
     */
    public static boolean checkAdapterInitialization(InitializationStatus initializationStatus) {
        boolean atleastOneAdapter = false;
        if (initializationStatus != null && initializationStatus.getAdapterStatusMap() != null) {
            Collection<AdapterStatus> values = initializationStatus.getAdapterStatusMap().values();
            for (AdapterStatus status : values) {
                if (status.getInitializationState() == AdapterStatus.State.READY) {
                    atleastOneAdapter = true;
                }
            }
        }
        return atleastOneAdapter;
    }

    /**
     * Re-registers alarms for every note whose reminder has not fired yet. The work runs on the
     * app's background scheduler, so synchronized only guards scheduling the job, not the database
     * and alarm work itself.
     */
    public static synchronized void resetReminders() {
        Maybe.fromCallable(() -> {
                    try {
                        List<Note> notes = DbHelper.getInstance().getNotesWithReminderNotFired();
                        Context context = ObsaVan.getAppContext();
                        for (Note note : notes) {
                            ReminderHelper.addReminder(context, note);
                        }
                    } catch (Exception e) {
                        // Errors are caught inside the callable because the bare subscribe() has
                        // no error consumer. An error reaching it would go to RxJava's global
                        // handler instead.
                        handleException(e);
                    }
                    // Returns a non-null value so the Maybe emits a success. The value itself is
                    // not used.
                    return true;
                }
        ).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }


    /**
     * Walks from the destination up through its parent graphs and returns true as soon as any id
     * in the chain is in the set. A destination nested in a top-level graph therefore counts as
     * top-level. The do-while reads the id first, so destination must not be null.
     */
    public static boolean matchDestinations(NavDestination destination, Set<Integer> destinationIds) {
        do {
            if (destinationIds.contains(destination.getId())) {
                return true;
            }
            destination = destination.getParent();

        } while (destination != null);
        return false;
    }

    /**
     * Registers only the listener. No action bar is configured here, so the caller's listener must
     * update the title and up button itself.
     */
    public static void setupActionBarWithNavController(NavController navController, NavController.OnDestinationChangedListener listener) {
        navController.addOnDestinationChangedListener(listener);
    }

    /**
     * At a top-level destination with a drawer and no navigation categories, the up button opens
     * the drawer instead of navigating. Otherwise it tries normal up navigation, then the
     * configured fallback listener.
     */
    public static boolean navigateUp(NavController navController, AppBarConfiguration configuration) {
        Openable drawerLayout = configuration.getOpenableLayout();
        NavDestination currentDestination = navController.getCurrentDestination();
        Set<Integer> topLevelDestinations = configuration.getTopLevelDestinations();
        if (drawerLayout != null && currentDestination != null
                && matchDestinations(currentDestination, topLevelDestinations) && ObsaVan.getInstance().getNavigationCategoriesSize() == 0) {
            // Returns false when the drawer is already open, so the caller's default up handling
            // can run.
            if (drawerLayout.isOpen()) {
                return false;
            }
            drawerLayout.open();
            return true;
        }
        if (navController.navigateUp()) {
            return true;
        } else {
            // Reached only when the nav controller has nothing to pop. A missing fallback counts
            // as not handled.
            AppBarConfiguration.OnNavigateUpListener fallback = configuration.getFallbackOnNavigateUpListener();
            return fallback != null && fallback.onNavigateUp();
        }

    }

    /**
     * Reads the material_colors resource array into plain ints. Any entry that can't be read as a
     * color becomes transparent.
     */
    public static int[] getMaterialColors(Context context) {
        int defaultSelect = ContextCompat.getColor(context, android.R.color.transparent);
        TypedArray arrays = context.getResources().obtainTypedArray(
                R.array.material_colors);
        int[] colorOptionsList;

        if (arrays.length() > 0) {
            colorOptionsList = new int[arrays.length()];
            for (int i = 0; i < arrays.length(); i++) {
                colorOptionsList[i] = arrays.getColor(i, defaultSelect);
            }

        } else {
            // An empty resource array still yields a one-element array holding transparent, so
            // callers can index 0 safely.
            colorOptionsList = new int[1];
            colorOptionsList[0] = defaultSelect;
        }

        // The TypedArray is recycled after all colors are copied out, so later reads of it would
        // fail.
        arrays.recycle();
        return colorOptionsList;
    }

    /**
     * Shows a one-button dialog with the launcher icon. If building or showing it throws, for
     * example with a context whose window is gone, the message is shown as a toast instead and the
     * error is reported.
     */
    public static void showMessageDialog(Context context, String title, String message) {

        try {
            new MaterialDialog.Builder(context)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(title)
                    .positiveText(R.string.ok)
                    .content(message)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build().show();

        } catch (Exception e) {
            showMessage(context, message);
            Utilities.handleException(e);
        }
    }

    /**
     * Resource-id overload that behaves the same way: a dialog first, with a toast of the message
     * resource as the fallback.
     */
    public static void showMessageDialog(Context context, int title, int message) {
        try {
            new MaterialDialog.Builder(context)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(title)
                    .positiveText(R.string.ok)
                    .content(message)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            showMessage(context, message);
            Utilities.handleException(e);
        }
    }

    /**
     * Shows a long toast. If the given context fails, it retries once with the application
     * context, so the message can still show from a dead activity.
     */
    public static void showMessage(Context context, String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Utilities.handleException(e);
            // The second failure is only reported and never rethrown, so this method does not
            // throw.
            try {
                Toast.makeText(ObsaVan.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
        }
    }

    /**
     * Resource-id toast. On failure it retries with the current activity if one is tracked, else
     * the application context.
     */
    public static void showMessage(Context context, int message) {

        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            if (!(e instanceof IllegalAccessException)) {
                Utilities.handleException(e);
            }
            try {
                Toast.makeText((ObsaVan.getInstance().getCurrentActivity() != null) ?
                                ObsaVan.getInstance().getCurrentActivity() :
                                ObsaVan.getInstance().getApplicationContext(),
                        message, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
        }


    }

    /**
     * Decodes a downsampled bitmap from a content URI in two passes: the first reads only the
     * dimensions, the second decodes with a power-of-two sample size so the longer side ends up
     * near 300 px or above.
     */
    public static Bitmap getThumbnail(Uri uri, Context context) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // With inJustDecodeBounds set, no pixels are loaded; only outWidth and outHeight are
        // filled in.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A dimension of -1 means the stream could not be decoded as an image, so null is returned
        // instead of a bitmap.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // originalSize / 300 is integer division done before widening to double. For example, a
        // 1000 px side gives 3, not 3.33, and sides of 300 or less give 1.0.
        double ratio = (originalSize > 300) ? (originalSize / 300) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // For a 1000 px side the ratio of 3.0 maps to inSampleSize 2, which decodes at about 500
        // px.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // The first stream was consumed by the bounds pass, so the URI is opened again for the
        // real decode.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Rounds the ratio down to a whole number and then to the highest power of two not above it.
     * For example, 6.0 gives 4 and 3.0 gives 2. Ratios below 1 give 0 from highestOneBit, which is
     * replaced by 1 so decoding is never asked for a zero sample size.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) {
            return 1;
        } else {
            return k;
        }
    }

    /**
     * Returns true only when no MainActivity is supplied and the app-wide lock flag is set. Any
     * non-null activity makes the result false.
     */
    public static boolean isAppLocked(MainActivity mainActivity) {
        return mainActivity == null && ObsaVan.getInstance().isAppLocked();
    }

    /**
     * Builds a URL-encoded query string from the map plus the current language and the device id.
     * Pairs are joined by '&' in HashMap iteration order, which is not defined.
     */
    public static String mapToQueryString(Context context, HashMap<String, String> params) {
        StringBuilder result = new StringBuilder();
        // The "lang" entry is written into the caller's map, so the map is changed and any
        // existing "lang" value is replaced.
        params.put("lang", LanguageHelper.getCurrentLanguage(context));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }

            try {
                String value;

                // A null value is sent as an empty value, for example "key=", rather than skipping
                // the key.
                if (entry.getValue() != null) {
                    value = URLEncoder.encode(entry.getValue(), "UTF-8");
                } else {
                    value = "";
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(value);
            } catch (
                    UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // device_id is appended after all map entries, preceded by '&' only when earlier pairs
        // exist.
        try {
            if (result.length() > 0) {
                result.append('&');
            }
            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            result.append(URLEncoder.encode("device_id", "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(deviceId, "UTF-8"));
        } catch (
                UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Returns a fresh mutable map that holds only the ANDROID_ID under "device_id", for callers to
     * add request fields to.
     */
    public static Map getRequestMap(Context context) {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        inputMap.put("device_id", deviceId);
        return inputMap;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses the logged-in user's id when there is one, else the locally kept id for signed-out use,
     * so callers always get the id tied to the current session state.
     */
    public static String getUserId() {
        return (ObsaVan.getInstance().getLoggedInUser() != null) ? ObsaVan.getInstance().getLoggedInUser().getId() :
                ObsaVan.getInstance().getNotLoggedInUserId();
    }

    /**
     * Grants write access if the current user id matches the group owner (ignoring case), or, for
     * logged-in users, if any of the group's channels is among the user's admin channels. Any
     * exception counts as no access.
     */
    public static boolean isGroupWriteFound(BaseGroup group) {
        try {
            boolean isGroupOwner = group.getOwner() != null && group.getOwner().equalsIgnoreCase(Utilities.getUserId());

            if (isGroupOwner) {
                return true;
            }

            if (ObsaVan.getInstance().getLoggedInUser() != null && group.getChannels() != null) {
                List<String> list = ObsaVan.getInstance().getLoggedInUser().getUserAdminChannels();
                List<String> groupChannels = group.getChannels();
                // A null admin-channel list means no channel-based rights, so the owner test alone
                // decides.
                if (list != null) {
                    for (String adminChannel : groupChannels) {
                        if (list.contains(adminChannel)) {
                            return true;
                        }
                    }
                }

            }
        } catch (Exception exception) {
            Utilities.handleException(exception);
        }
        return false;
    }

    /**
     * Returns every start offset of needle in haystack, ignoring case and without overlaps. The
     * search runs on lower-cased copies, so the offsets refer to those copies.
     */
    public static List<Integer> findWordIndexes(String haystack, String needle) {
        List<Integer> result = new ArrayList<>();
        int offset = 0;
        int step = 0;
        String haystackLowerCase = haystack.toLowerCase();
        String needleLowerCase = needle.toLowerCase();
        while (offset != -1) {
            // The first search starts at offset 0 with step 0 so a match at index 0 is found.
            // Later searches skip past the whole match. For example, "aaaa" with "aa" gives 0 and
            // 2, not 0, 1 and 2.
            offset = haystackLowerCase.indexOf(needleLowerCase, offset + step);
            if (offset != -1) {
                result.add(offset);
            }
            // After the first match, continue searching past the matched word
            step = needle.length();
        }
        return result;
    }

    /**
     * Collects unique http(s) URLs from a note's HTML in two passes: first from anchor hrefs, then
     * from URLs found in the plain text. Each URL becomes a LinkPreview with only its URL set. A
     * null input gives an empty set.
     */
    public static Set<LinkPreview> buildLinkPreviews(String html) {
        Set<LinkPreview> copiedLinkPreviews = new HashSet<>();
        // The list of strings is used for duplicate checks because a LinkPreview's own equality
        // can't be assumed to compare URLs.
        List<String> allPreviousUrls = new ArrayList<>();
        if (html == null) {
            return copiedLinkPreviews;
        }
        Document document = Jsoup.parse(html);
        // Only anchors with an href attribute are selected. Anchors without one cannot give a URL.
        Elements elements = document.select("a[href]");
        if (elements != null) {
            for (Element element : elements) {
                // abs:href resolves the link against the document base URI. Parsed with no base
                // URI, relative links come back empty, so only absolute links pass the "http"
                // prefix test.
                String url = element.attr("abs:href");
                if (url != null && url.startsWith("http") && !allPreviousUrls.contains(url)) {
                    LinkPreview linkPreview = new LinkPreview();
                    linkPreview.setUrl(url);
                    copiedLinkPreviews.add(linkPreview);
                    allPreviousUrls.add(url);
                }
            }
        }

        // Runs after the anchor scan because br2nl changes the document and removes every tag. It
        // turns the HTML into text with line breaks so the detector sees separate words.
        html = br2nl(document);
        // Matches any text with an '@' that has characters on both sides, which is used to drop
        // email addresses the detector reports as URLs.
        String patternString = "^(.+)@(.+)$";
        Pattern pattern = Pattern.compile(patternString);

        try {
            UrlDetector parser = new UrlDetector(html, UrlDetectorOptions.Default);
            List<Url> urlDetected = parser.detect();
            for (Url url : urlDetected) {
                String detectedUrl = url.getFullUrl();

                // A detected URL is kept only if it was not already found as an anchor, starts
                // with "http", and does not match the '@' pattern.
                if (detectedUrl != null && !allPreviousUrls.contains(detectedUrl) && detectedUrl.startsWith("http") && !pattern.matcher(detectedUrl).matches()) {
                    LinkPreview linkPreview = new LinkPreview();
                    linkPreview.setUrl(detectedUrl);
                    copiedLinkPreviews.add(linkPreview);
                    allPreviousUrls.add(detectedUrl);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }

        return copiedLinkPreviews;
    }

    /**
     * Reads the flags as an upgrade signal when they are non-zero and even, and a user is logged
     * in. For example, 2 or 4 gives true, while 1 or 3 gives false.
     */
    public static boolean isMajorUpgradeAvailable(int flags) {
        return flags != 0 && flags % 2 == 0 && ObsaVan.getInstance().getLoggedInUser() != null;
    }

    /**
     * Fills a preview from local data when the URL points to a shared note: the title and content
     * come from the stored note, and the image comes from its first attachment that is not editor
     * media. URLs without a note id, or ids with no local note, leave the preview unchanged.
     */
    public static void handleInternalLinkForPreview(LinkPreview linkPreview) {
        String id = getNoteIdFromURL(linkPreview.getUrl());
        if (id != null) {
            Note sharedByUserNote = DbHelper.getInstance().getNote(id);
            if (sharedByUserNote != null) {
                Spanned[] titleAndContent = TextHelper.parseTitleAndContent(null, sharedByUserNote, false);
                SourceContent sourceContent = new SourceContent();
                // The content is set only when the parser returns at least a title and a body. The
                // source content is still marked successful, with only the final URL, when it
                // doesn't.
                if (titleAndContent != null && titleAndContent.length > 1) {
                    linkPreview.setContent(titleAndContent[1].toString());
                    linkPreview.setTitle(titleAndContent[0].toString());
                    sourceContent.setDescription(linkPreview.getContent());
                    sourceContent.setTitle(linkPreview.getTitle());
                }
                sourceContent.setSuccess(true);
                sourceContent.setFinalUrl(linkPreview.getUrl());
                List<Attachment> attachmentsList = getAttachmentsWithoutEditor(sharedByUserNote.getAttachmentsList());
                if (attachmentsList != null && !attachmentsList.isEmpty()) {
                    // Only the first non-editor attachment is used, and its thumbnail URI may be
                    // null, in which case no image is set.
                    Uri uri = BitmapHelper.getThumbnailUri(ObsaVan.getInstance(), attachmentsList.get(0));
                    if (uri != null) {
                        linkPreview.setImageUrl(uri.toString());
                        List<String> images = new ArrayList<>();
                        images.add(uri.toString());
                        sourceContent.setImages(images);
                    }
                }
                linkPreview.setSourceContent(sourceContent);
            }

        }
    }


    /**
     * Extracts the part after "note/shared/" in the URL, or null if the marker is missing or
     * nothing follows it.
     */
    public static String getNoteIdFromURL(String url) {
        String id = null;
        if (url != null) {
            // split uses the marker as a regex and drops trailing empty parts. For example,
            // "x/note/shared/abc" gives ["x/", "abc"] and returns "abc". A URL ending in the
            // marker gives one part and so null. Any query string after the id stays attached.
            String[] splitByNoteURLIndex = url.split("note/shared/");
            if (splitByNoteURLIndex != null && splitByNoteURLIndex.length > 1) {
                id = splitByNoteURLIndex[1];
            }
        }
        return id;
    }

    /**
     * True only for a logged-in user viewing a note in a group that has an owner and where
     * isGroupWriteFound gives no write access, meaning a group note the user can only read.
     */
    public static boolean isOtherUserGroupNote(Note note) {
        return note != null && ObsaVan.getInstance().getLoggedInUser() != null && note.getGroup() != null && note.getGroup().getOwner() != null && !Utilities.isGroupWriteFound(note.getGroup());
    }

    /**
     * Uses the current time in milliseconds as the attachment id and detects the MIME type from
     * the URI before delegating to getAttachment.
     */
    public static Attachment compressAndAddImage(Uri uri) {
        return getAttachment(uri, StorageHelper.getMimeTypeInternal(ObsaVan.getAppContext(), uri), System.currentTimeMillis());
    }

    /**
     * Turns a server-sent-events body into a cold Observable. Each "data:" line is parsed as a
     * chat chunk, and the delta content of all its choices is joined into one assistant message
     * per line. The stream completes when the source is exhausted.
     */
    public static Observable<AIChatMessage> chatStreamEvents(BufferedSource source) {
        return Observable.create(emitter -> {

            try {
                while (!source.exhausted()) {
                    String parsedData = source.readUtf8Line();

                    if (Utilities.isTestUser()) {
                        String parsedDataMessage = "parsedData Message " + parsedData;
                    }

                    for (String data : parsedData.split(System.lineSeparator())) {
                        if (data.startsWith("data:")) {
                            // Takes the text between the first and second "data:" markers, so a
                            // payload that itself contains "data:" would be cut at that point.
                            String jsonData = data.split("data:")[1];
                            if (Utilities.isTestUser()) {
                                String jsonData1 = "jsonData Message " + jsonData;
                            }
                            ChatStreamResponseModel chatStreamResponseModel = RetrofitClient.gson.fromJson(jsonData, ChatStreamResponseModel.class);
                            // Lines whose JSON has no choices produce no emission, so
                            // end-of-stream or control lines without choices are skipped.
                            if (chatStreamResponseModel.getChoices() != null && !chatStreamResponseModel.getChoices().isEmpty()) {
                                // Null choices, null deltas and null content are filtered out,
                                // then the remaining pieces are concatenated in order. For
                                // example, choices with "Hel" and "lo" give "Hello".
                                String content = chatStreamResponseModel.getChoices()
                                        .stream()
                                        .filter(r -> r != null && r.getDelta() != null && r.getDelta().getContent() != null)
                                        .map(x -> x.getDelta().getContent()).reduce("", (a, b) -> a + b);
                                AIChatMessage aiChatMessage = new AIChatMessage();
                                aiChatMessage.setRole("assistant");
                                aiChatMessage.setContent(content);
                                emitter.onNext(aiChatMessage);
                            }

                        }
                    }
                }
            } catch (IOException io) {
                Utilities.handleException(io);
                // A "Socket closed" error is treated as a normal end, since the connection can be
                // torn down while reading. The observer gets onComplete instead of an error.
                if ("Socket closed".equals(io.getMessage())) {
                    emitter.onComplete();
                    return;
                } else {
                    // Any other I/O failure is rethrown, which Observable.create passes to the
                    // subscriber's onError.
                    throw io;
                }
            }
            emitter.onComplete();
        });
    }


    /**
     * Compresses a readable image file to WEBP at quality 80, limited to 640x480, and returns the
     * new file. If the input is missing or unreadable, the library returns null, or compression
     * fails, the original file is returned unchanged.
     */
    public static File compressImage(File file) {
        try {
            if (file != null && file.exists() && file.canRead()) {
                File imageFile = new Compressor(ObsaVan.getAppContext())
                        .setMaxWidth(640)
                        .setMaxHeight(480)
                        .setQuality(80)
                        .setCompressFormat(Bitmap.CompressFormat.WEBP).compressToFile(file);
                if (imageFile != null) {
                    return imageFile;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Got one exception while compressing image from original uri " + file + e.getMessage());
        }
        return file;
    }

    /**
     * Builds an attachment for an image URI through up to four fallbacks: compress the file
     * resolved from the URI; copy the URI to a file and compress the copy; make an uncompressed
     * attachment from the URI; or make an empty placeholder marked as loading. The id and original
     * size are set on every path that returns, except the out-of-memory path, which returns null.
     */
    public static Attachment getAttachment(Uri uri, String type, Long id) {
        Attachment attachment = null;
        Exception exception = null;

        try {
            File originalFile = StorageHelper.getFileFromUri(ObsaVan.getAppContext(), uri);
            if (originalFile != null) {
                // An unreadable file is dropped without an exception, so the copy-based fallback
                // below runs and nothing is reported for this step.
                if (!originalFile.canRead()) {
                    originalFile = null;
                } else {
                    originalFile = new Compressor(ObsaVan.getAppContext()).setMaxWidth(640).setMaxHeight(480).setQuality(80).setCompressFormat(Bitmap.CompressFormat.WEBP).compressToFile(originalFile);
                    if (originalFile != null) {
                        attachment = StorageHelper.createAttachmentFromFile(ObsaVan.getAppContext(), originalFile, type);
                        attachment.setId(id);
                        // The original size is read from the source URI, so it records the size
                        // before compression rather than the compressed file's size.
                        setOriginalLengthAndName(uri, attachment);
                        return attachment;
                    }
                }
            } else {
                // Throwing here sends the "no file" case through the same log line as compression
                // failures before the fallback runs.
                throw new Exception("file from URI Null using first method");
            }
        } catch (Exception ex) {
            exception = ex;
            FirebaseCrashlytics.getInstance().log("Got one exception while compressing image from original uri " + uri + ex.getMessage());
        }

        // Second fallback: the content is copied to an app-owned file first, which helps when the
        // URI gives no direct file access.
        if (attachment == null) {
            Attachment copiedAttachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), uri);
            if (copiedAttachment != null && !TextUtils.isEmpty(copiedAttachment.getFilePath())) {
                try {
                    File imageFile = new File(copiedAttachment.getFilePath());
                    File ImageFileDeep = new Compressor(ObsaVan.getAppContext())
                            .setMaxWidth(640)
                            .setMaxHeight(480)
                            .setQuality(80)
                            .setCompressFormat(Bitmap.CompressFormat.WEBP)
                            .compressToFile(imageFile);

                    if (ImageFileDeep != null) {
                        attachment = StorageHelper.createAttachmentFromFile(ObsaVan.getAppContext(), ImageFileDeep, type);
                        attachment.setId(id);
                        try {
                            // The size is read from the uncompressed copy, which stands in for the
                            // original here.
                            setOriginalLengthAndName(Uri.fromFile(imageFile), attachment);
                        } catch (Exception e) {
                            Utilities.handleException(e);
                        }

                        try {
                            // The uncompressed copy is deleted once the compressed file exists, so
                            // only the compressed version stays in storage.
                            imageFile.delete();
                        } catch (Exception e) {

                        }
                        return attachment;
                    }


                } catch (Exception ex) {
                    exception = ex;
                    FirebaseCrashlytics.getInstance().log("Got one exception while compressing image from copy of original uri file copied path " + copiedAttachment.getFilePath() + " " + ex.getMessage());
                } catch (OutOfMemoryError error) {
                    FirebaseCrashlytics.getInstance().log("Got out of memory error while compressing image from copy of original uri file copied path " + copiedAttachment.getFilePath() + " " + error.getMessage());
                    // Running out of memory on the copy returns null at once instead of trying the
                    // uncompressed fallbacks, so callers of this path must handle a null
                    // attachment.
                    Utilities.handleException(error);
                    return null;
                }
            }
        }


        // Third fallback: keeps the copied content as is, without compression.
        if (attachment == null) {
            attachment = StorageHelper.createAttachmentFromUri(ObsaVan.getAppContext(), uri);
        }
        // Last fallback: returns a placeholder flagged as loading, so callers never get null
        // except after an out-of-memory error.
        if (attachment == null) {
            FirebaseCrashlytics.getInstance().log("Null Attachment is here for original URI " + uri);
            attachment = new Attachment();
            attachment.setLoading(true);

        }
        attachment.setId(id);

        try {
            setOriginalLengthAndName(uri, attachment);
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }

        // An exception saved from the earlier attempts is reported only when the method got this
        // far, meaning the compressed paths failed.
        if (exception != null) {
            Utilities.handleException(exception);
        }
        return attachment;
    }

    /**
     * Maps the stored "expanded_view" int to a note layout: 2 gives MINIMIZED, 3 (also the default
     * when unset) gives GRID, and any other value gives EXPANDED.
     */
    public static ConstantsBase.NoteLayoutType getSelectedLayoutView(SharedPreferences sharedPreferences) {
        int defaultViewType = sharedPreferences.getInt("expanded_view", 3);

        switch (defaultViewType) {
            case 2:
                return ConstantsBase.NoteLayoutType.MINIMIZED;

            case 3:
                return ConstantsBase.NoteLayoutType.GRID;

            default:
                return ConstantsBase.NoteLayoutType.EXPANDED;
        }
    }

    /**
     * Shares the "expanded_view" key with the note layout: only the value 3 (the default) gives a
     * notebook grid, and every other value gives a list.
     */
    public static ConstantsBase.NoteBookLayoutType getSelectedNotebookLayoutView(SharedPreferences sharedPreferences) {
        return (sharedPreferences.getInt("expanded_view", 3) != 3) ? ConstantsBase.NoteBookLayoutType.LIST : ConstantsBase.NoteBookLayoutType.GRID;

    }

    /**
     * By operator precedence, a null note is empty; otherwise it needs all three: a blank title,
     * HTML that renders to blank text, and no attachments (or only empty ones).
     */
    public static boolean isEmptyNote(Note note) {
        return note == null || (note.getTitle() == null || note.getTitle().trim().equalsIgnoreCase("")) && isEmptyHtmlContent(note.getContent()) && (note.getAttachmentsList() == null || note.getAttachmentsList().isEmpty() || note.containsEmptyAttachments());
    }

    /**
     * Returns a new list of the non-null attachments that are not editor media, in order. A null
     * input gives an empty list.
     */
    public static List<Attachment> getAttachmentsWithoutEditor(List<Attachment> list) {
        List<Attachment> attachments = new ArrayList<>();
        if (list != null) {
            for (Attachment attachment : list) {
                if (attachment != null && !attachment.isEditorMedia()) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    /**
     * Like getAttachmentsWithoutEditor but stops after the first match, so the result has zero or
     * one element.
     */
    public static List<Attachment> getFirstAttachmentWithoutEditor(List<Attachment> list) {
        List<Attachment> attachments = new ArrayList<>();
        if (list != null) {
            for (Attachment attachment : list) {
                if (attachment != null && !attachment.isEditorMedia()) {
                    attachments.add(attachment);
                    break;
                }
            }
        }
        return attachments;
    }

    /**
     * Treats HTML as empty when it is null, blank, or renders to blank text. For example, "<p>
     * </p>" and "<br>" count as empty.
     */
    public static boolean isEmptyHtmlContent(String htmlContent) {
        return (htmlContent == null || htmlContent.trim().equalsIgnoreCase("") || Html.fromHtml(htmlContent).toString().trim().equalsIgnoreCase(""));

    }

    /**
     * Sets the attachment size from the content provider's SIZE column and falls back to the file
     * length at the URI path. If the name is empty, it sets it from DISPLAY_NAME, falling back to
     * the last path segment. Each step's failure is reported and the next fallback is tried.
     */
    public static void setFileLengthAndName(Uri fileUri, Attachment attachment) {
        String[] projection = {OpenableColumns.SIZE};
        try (Cursor cursor = ObsaVan.getInstance().getContentResolver().query(fileUri, projection, null, null, null)) {
            if (cursor != null) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                long totalFileSize = cursor.getLong(sizeIndex);
                // Providers can report 0 for an unknown size, so a file URI path is tried instead.
                if (totalFileSize == 0) {
                    totalFileSize = new File(fileUri.getPath()).length();
                }
                attachment.setSize(totalFileSize);
            }

        } catch (Exception e) {
            Utilities.handleException(e);
        }

        // Runs even when the query succeeded, so a zero size from both the cursor and the first
        // fallback gets one more attempt.
        if (attachment.getSize() == 0) {
            try {
                attachment.setSize(new File(fileUri.getPath()).length());
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        // An existing name is never overwritten, so a name set earlier by the caller is kept.
        if (TextUtils.isEmpty(attachment.getName())) {
            String[] projectionName = {OpenableColumns.DISPLAY_NAME};
            try (Cursor cursor = ObsaVan.getInstance().getContentResolver().query(fileUri, projectionName, null, null, null)) {
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    String fileName = cursor.getString(nameIndex);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = new File(fileUri.getPath()).getName();
                    }
                    attachment.setName(fileName);
                }

            } catch (Exception e) {
                Utilities.handleException(e);
            }

            if (TextUtils.isEmpty(attachment.getName())) {
                try {
                    attachment.setName(new File(fileUri.getPath()).getName());
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
            }
        }
    }

    /**
     * Sets originalSize from the provider's SIZE column, falling back to the file length at the
     * URI path when the column gives 0 or the query fails.
     */
    public static void setOriginalLengthAndName(Uri uri, Attachment attachment) {
        String[] columns = {OpenableColumns.SIZE};
        try (Cursor cursor = ObsaVan.getInstance().getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null) {
                int lengthIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                long originalSize = (lengthIndex < cursor.getCount()) ? cursor.getLong(lengthIndex) : 0;
                if (originalSize == 0) {
                    originalSize = new File(uri.getPath()).length();
                }
                attachment.setOriginalSize(originalSize);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        // A second attempt at the file length when the first query left originalSize at 0.
        if (attachment.getOriginalSize() == 0) {
            try {
                attachment.setOriginalSize(new File(uri.getPath()).length());
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

    }

    /**
     * Sanitizes note HTML for export with the note safelist, removing scripts and any tags or
     * attributes not allowed there.
     */
    public static String getHtmlContentForExport(boolean webView, String htmlContent) {
        Safelist whiteList = getNoteWhiteList(webView);

        return Jsoup.clean(htmlContent, whiteList);
    }

    /**
     * Extends Jsoup's relaxed safelist so images, audio and source elements may load from http,
     * https, data and cid URLs, and keeps audio and video controls and inline image styles. The
     * webView flag does not change the result.
     */
    public static Safelist getNoteWhiteList(boolean webView) {
        String imgUrl = "img";
        String src = "src";

        String http = "http";
        String https = "https";
        String dataValue = "data";
        String cid = "cid";

        // Each addProtocols call takes the tag, the attribute and then the allowed protocols, so
        // "img","src",... allows data URIs for inline images.
        Safelist safelist = Safelist.relaxed()
                .addProtocols(imgUrl, src, http, https, dataValue, cid)
                .addProtocols("audio", src, http, https, dataValue, cid)
                .addProtocols("source", src, http, https, dataValue, cid)
                .addAttributes("audio", "src", "controls")
                .addAttributes("img", src, "style")
                .addAttributes("video", src, "controls")
                .addTags("hr", "style", imgUrl, "audio", "video", src, "controls")
                .preserveRelativeLinks(true);

        return safelist;
    }

    /**
     * Builds the backend download URL by appending the raw id as a query value without
     * URL-encoding it.
     */
    public static String getAttachmentDownloadUrl(String id) {
        return "https://www.app-backend.example/api/get/attachment?id=" + id;
    }

    /**
     * Starts export HTML with a style block that keeps every element within the page width and
     * shows images as blocks at no more than 200 px wide.
     */
    public static StringBuilder getNoteContentHtmlBuilder() {
        return new StringBuilder().append("<style>* { max-width:100%; } img {max-width:200px; display:block;}</style>");
    }

    /**
     * A fragment counts as active only while it is attached and its host activity exists and is
     * not finishing, which guards UI work in async callbacks.
     */
    public static boolean isFragmentActive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
    }

    /**
     * Queues a system download into the public Downloads folder under the given file name, with a
     * notification shown on completion. Failures, such as a denied storage location, are reported
     * and shown as a generic error dialog.
     */
    public static void downloadAttachmentToDownloads(Uri uri, Context context, String filename) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            Utilities.handleException(e);
            Utilities.showMessageDialog(context, R.string.error, R.string.error);
        }

    }


    /**
     * Check if at least one the given values are found in the text specified
     *
     * @param text   The text upon which you have to apply the check
     * @param values The list of values you want to check are found or not in the text
     * @return True atleast one of the list matches to the text else false
     */

    public static boolean containsAny(String text, Collection<String> values) {

        // An empty collection or a null argument gives false. Matching is case-sensitive substring
        // search.
        if (text != null && values != null) {
            for (String tmp : values) {
                if (text.contains(tmp)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if all of the given values are found in the text specified
     *
     * @param text   The text upon which you have to apply the check
     * @param values The list of values you want to check are found or not in the text
     * @return True if all of the list matches to the text else false
     */
    public static boolean containsAll(String text, Collection<String> values) {

        // A null text or collection gives false, but an empty collection gives true because no
        // value fails the check.
        if (text != null && values != null) {
            for (String tmp : values) {
                if (!text.contains(tmp)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Turns HTML into plain text: it serializes without pretty-printing, removes newlines that sit
     * right before break tags, decodes entities, removes every tag, and turns non-breaking spaces
     * into plain spaces. A null input returns null.
     */
    public static String br2nl(String html) {
        if (html == null) return html;
        Document document = Jsoup.parse(html);
        Document.OutputSettings settings = new Document.OutputSettings();
        // Pretty-printing is disabled so Jsoup does not add its own newlines and indentation to
        // the output.
        settings.prettyPrint(false);
        document.outputSettings(settings);
        String value = document.html();
        value = value.replaceAll("\n<br>", "<br>");
        value = value.replaceAll("\n<br/>", "<br>");
        value = value.replaceAll("\n</br>", "<br>");
        // Entities are decoded before cleaning, so text such as "&amp;" becomes "&" in the result.
        String decodedString = Parser.unescapeEntities(value, false);
        Safelist whitelist = Safelist.none();
        String detagged = Jsoup.clean(decodedString, "", whitelist, settings);
        // Both the decoded non-breaking character and any literal "&nbsp;" left after cleaning
        // become normal spaces.
        detagged = detagged.replaceAll("\u00a0", " ").replaceAll("&nbsp;", " ");
        return detagged;
    }

    /**
     * Removes tags with a regex only. Entities stay encoded, so "<b>a&amp;b</b>" becomes
     * "a&amp;b". On failure the input is returned unchanged.
     */
    public static String htmlToSimpleText(String html) {
        try {
            long start = System.currentTimeMillis();
            String plain = null;
            if (html != null) {
                plain = html.replaceAll("<[^>]*>", "");
            }
            String timeTaken = "Time taken plain end " + (System.currentTimeMillis() - start);
            return plain;
        } catch (Exception e) {
            handleException(e);
        }
        return html;
    }

    /**
     * Changes the given document: each br gets a newline after it and each p gets two before it,
     * then all tags are removed, so line structure survives as plain-text newlines.
     */
    public static String br2nl(Document document) {
        Document.OutputSettings settings = new Document.OutputSettings();
        settings.prettyPrint(false);
        document.outputSettings(settings);
        // Appends the two-character text backslash-n instead of a real newline, since a text
        // marker survives serialization unchanged and is replaced afterward.
        document.select("br").append("\\n");
        document.select("p").prepend("\\n\\n");
        // The regex "\\\\n" matches a literal backslash followed by n and replaces each with a
        // real newline. For example, "a<br>\n" becomes "a<br>" plus a newline.
        String s = document.html().replaceAll("\\\\n", "\n");
        // Cleaning with Safelist.none and pretty-printing off removes every tag while keeping the
        // newlines that were just inserted.
        String finalString = Jsoup.clean(s, "", Safelist.none(), settings);
        return finalString;
    }

    public static void handleException(Throwable e) {
        isTestUser();
        // Records the throwable as a non-fatal Crashlytics report. Nothing is rethrown, so callers
        // continue after calling this.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Adds a breadcrumb line to the next Crashlytics report; it does not create a report.
     */
    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }


    /**
     * Online means there is an active network that reports itself connected. No active network
     * gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Formats how long ago the timestamp was, as days, hours and minutes. Any formatting failure
     * returns "N/A".
     */
    public static String getMillisInMinutesAndSeconds(long time) {
        try {
            long duration = Calendar.getInstance().getTimeInMillis() - time;
            // Unquoted 'h' is not a DurationFormatUtils token, so it is printed as a literal
            // letter. Single-letter tokens get no extra zero padding. For example, 1 day, 2 hours
            // and 5 minutes ago gives "1d 2h 5m".
            return DurationFormatUtils.formatDuration(duration, "d'd' Hh m'm'", true);
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        return "N/A";

    }


    /**
     * The preference is written before applyTheme because applyTheme reads it. The custom theme
     * color is then cleared and the activity recreated so the new mode takes effect at once.
     */
    public static void updateDarkTheme(Activity activity, boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_dark_mode", value).apply();
            applyTheme();
            resetThemeColor(activity);
            activity.recreate();
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Stores whether the alarm permission dialog may be shown again.
     * shouldShowAlarmPermissionDialog reads the same key with a default of true.
     */
    public static void updateShouldShowAlarmPermissionDialog(boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("settings_alarm_permission_dialog", value).apply();
        } catch (Exception e) {
            handleException(e);
        }
    }


    /**
     * Removes the stored theme color so the default color is used. The activity argument is not
     * read.
     */
    public static void resetThemeColor(Activity activity) {
        try {
            ObsaVan.getSharedPreferences().edit().remove("pref_theme_color").apply();
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Also calls applyTheme, which only changes the night mode when the stored dark-mode choice
     * differs from the current one.
     */
    public static void updateTagExpand(boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_tag_expand", value).apply();
            applyTheme();
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Only writes the preference. The caller must refresh any screen that depends on notebooks
     * mode.
     */
    public static void updateNotebooksMode(Activity activity, boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_notebooks_mode", value).apply();
        } catch (Exception e) {
            handleException(e);
        }
    }


    /**
     * Only writes the folders-mode preference. isFoldersModeEnabled reads it back with a default
     * of false.
     */
    public static void updateFoldersMode(Activity activity, boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_folders_mode", value).apply();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }

    /**
     * Calls setDefaultNightMode only when the mode actually differs, because AppCompat recreates
     * started activities on every real change.
     */
    public static void applyTheme() {
        try {
            if (Utilities.isDarkThemeEnabled()) {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else {
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Dark mode is on by default when the preference was never set, but false is returned if the
     * preferences can't be read.
     */
    public static boolean isDarkThemeEnabled() {
        boolean darkThemeEnabled = false;

        try {
            darkThemeEnabled = ObsaVan.getSharedPreferences().getBoolean("pref_dark_mode", true);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return darkThemeEnabled;
    }

    /**
     * The AI assist intro counts as not shown until updateAIAssistIntroShown stores true, and also
     * when the preferences can't be read.
     */
    public static boolean isAIAssistIntroShown() {
        boolean value = false;

        try {
            value = ObsaVan.getSharedPreferences().getBoolean("pref_ai_assist_intro_shown", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return value;
    }


    public static void updateAIAssistIntroShown(boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_assist_intro_shown", value).apply();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }


    public static void updateAIConversationsIntroShown(boolean value) {
        try {
            ObsaVan.getSharedPreferences().edit().putBoolean("pref_ai_conversations_intro_shown", value).apply();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }


    /**
     * Same pattern as the assist intro, under its own key, so the two intros are tracked
     * separately.
     */
    public static boolean isAIConversationsIntroShown() {
        boolean value = false;

        try {
            value = ObsaVan.getSharedPreferences().getBoolean("pref_ai_conversations_intro_shown", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return value;
    }


    public static boolean isFlipLinksPreview() {
        boolean value = false;

        try {
            value = ObsaVan.getSharedPreferences().getBoolean("flip_links_preview", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return value;
    }

    public static boolean isTagListExpanded() {
        boolean tagListExpanded = false;

        try {
            tagListExpanded = ObsaVan.getSharedPreferences().getBoolean("pref_tag_expand", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return tagListExpanded;
    }

    /**
     * The web clipper is enabled by default when the setting was never stored.
     */
    public static boolean useWebClipper() {
        boolean tagListExpanded = false;

        try {
            tagListExpanded = ObsaVan.getSharedPreferences().getBoolean("settings_use_web_clipper", true);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return tagListExpanded;
    }

    /**
     * The stored setting is a "show" flag, so it is inverted: unset means content is shown and
     * this returns false.
     */
    public static boolean isHideNoteContentEnabled() {
        try {
            return !ObsaVan.getSharedPreferences().getBoolean("show_options_text", true);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * Also inverted from the "show date and time" flag, so an unset preference means not hidden.
     */
    public static boolean isHideNoteDateTimeEnabled() {
        try {
            return !ObsaVan.getSharedPreferences().getBoolean("show_options_datetime", true);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }


    /**
     * Returns the stored notebook id to open at launch, or null when unset or unreadable.
     */
    public static String getLaunchNotebook() {
        try {
            return ObsaVan.getSharedPreferences().getString("settings_notebook_launch", null);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return null;
    }

    public static boolean isShowTagsInListEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("show_options_tag", false);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    public static String getBannerAdUnit() {
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    public static String getProgressBannerAdUnit() {
        return "YOUR_PROGRESS_BANNER_AD_UNIT_ID";
    }

    public static String getFullPageAdUnit() {
        return "YOUR_FULL_PAGE_AD_UNIT_ID";
    }

    public static boolean isTestUser() {
        try {

            boolean isTestUser = ObsaVan.getInstance().getLoggedInUser() != null && Constants.TEST_USERS.contains(ObsaVan.getInstance().getLoggedInUser().getEmail());
            String testUserMessage = "Test User " + isTestUser;
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        return false;
    }

    /**
     * Treats a device as a test device when the system setting "firebase.test.lab" is "true", or
     * when its Wi-Fi IPv4 address falls within any of the listed CIDR ranges. Any failure, such as
     * a missing Wi-Fi service, gives false.
     */
    public static boolean isTestDevice(Context context) {
        try {
            if (context == null) {
                // A null context falls back to the application instance so the check can run from
                // non-UI code.
                context = ObsaVan.getInstance();
            }
            String testLabSetting = Settings.System.getString(context.getContentResolver(),
                    "firebase.test.lab");

            if (testLabSetting != null && ("true".equalsIgnoreCase(testLabSetting))) {
                return true;
            }

            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            String address = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

            List<String> ipInfo = new ArrayList<>();
            ipInfo.add("108.177.6.0/23");
            ipInfo.add("70.32.147.112/28");
            ipInfo.add("74.125.122.32/29");
            ipInfo.add("108.177.29.80/28");
            ipInfo.add("216.239.44.24/29");
            ipInfo.add("34.68.194.64/29");
            ipInfo.add("34.69.234.64/29");
            ipInfo.add("34.73.34.72/29");
            ipInfo.add("34.73.178.72/29");
            ipInfo.add("35.192.160.56/29");
            ipInfo.add("35.196.166.80/29");
            ipInfo.add("35.196.169.240/29");
            ipInfo.add("35.203.128.0/28");
            ipInfo.add("35.234.176.160/28");
            ipInfo.add("35.243.2.0/27");
            ipInfo.add("199.192.115.0/30");
            ipInfo.add("199.192.115.8/30");
            ipInfo.add("199.192.115.16/29");

            // Each string is parsed as a SubnetUtils CIDR block and checked in order, stopping at
            // the first range that contains the address.
            for (String str : ipInfo) {
                SubnetUtils utils = new SubnetUtils(str);
                if (utils.getInfo().isInRange(address)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Utilities.handleException(ex);
        }
        return false;
    }

    public static boolean isShowCheckedItemsOnBottom() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("settings_checked_items_on_bottom", false);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * Images in list items are shown by default, and also when the preference can't be read,
     * unlike most other flags here, which fall back to false.
     */
    public static boolean isShowImageInListEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("show_options_images", true);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return true;
    }


    public static boolean isLinksPreviewDisabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("settings_disable_links_preview", false);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * Returns the note color display mode, defaulting to "strip". getColorSelection checks for the
     * value "list".
     */
    public static String getInterfaceColorOption() {
        String colorValue = "strip";
        try {
            colorValue = ObsaVan.getSharedPreferences().getString("settings_colors_note", colorValue);

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return colorValue;
    }

    /**
     * Only in "list" color mode is the text color picked from the note color, white on dark notes
     * and black on light ones. Otherwise the given default is returned unchanged.
     */
    public static int getColorSelection(int noteColor, int defaultColor, Context context) {
        int selection = defaultColor;
        if (getInterfaceColorOption().equalsIgnoreCase("list")) {
            if (Utilities.isDark(noteColor)) {
                selection = ContextCompat.getColor(context, R.color.text_white);
            } else {
                selection = ContextCompat.getColor(context, R.color.text_black);
            }
        }
        return selection;
    }

    /**
     * Returns true when the color's darkness differs from expectedResultDark. For example, a dark
     * color checked with expectedResultDark=false gives true.
     */
    public static boolean isColorGoodAsPerTheme(int color, boolean expectedResultDark) {
        boolean isDark = Utilities.isDark(color);

        boolean value = isDark == expectedResultDark;


        return !value;
    }


    /**
     * Picks white text for dark backgrounds and black for light ones, using the 0.5 luminance
     * threshold in isDark.
     */
    public static int getColorAsPerBackground(int color, Context context) {

        try {
            if (isDark(color)) {
                return ContextCompat.getColor(context, R.color.text_white);
            } else {
                return ContextCompat.getColor(context, R.color.text_black);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return ContextCompat.getColor(context, R.color.text_white);
    }

    /**
     * The line limit comes from a resource default (grid or list) and can be overridden by a
     * stored string only when the stored value is below 10. For example, "5" gives 5, while "12"
     * keeps the resource default. A value that isn't a number also keeps the default, without a
     * report.
     */
    public static int getMaxLines(boolean isGridView) {
        int currentValue = 2;
        try {
            if (isGridView) {
                currentValue = ObsaVan.getAppContext().getResources().getInteger(R.integer.grid_textview_max_lines_expanded);
            } else {
                currentValue = ObsaVan.getAppContext().getResources().getInteger(R.integer.textview_max_lines_expanded);
            }
            String maxLines = ObsaVan.getSharedPreferences().getString((isGridView) ? "textview_max_lines_grid" : "textview_max_lines_expanded", String.valueOf(currentValue));
            int lines = Integer.parseInt(maxLines);
            if (lines < 10) {
                currentValue = lines;
            }
            //Another catch to revert back to default values if something goes wrong
        } catch (NumberFormatException ignored) {

        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return currentValue;
    }

    public static boolean isNotebooksModeEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("pref_notebooks_mode", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }


    /**
     * Decides whether a drawer entry at a fixed index of navigation_list is hidden. Indexes 1 to 4
     * hide when dynamic menu is on and their count is zero. Index 5 also hides when uncategorized
     * display is turned off. Other indexes are never hidden.
     */
    private static boolean checkSkippableItem(int index, Context context) {
        SharedPreferences sharedPreferences = ObsaVan.getSharedPreferences();
        boolean settingsDynamicMenu = sharedPreferences.getBoolean("settings_dynamic_menu", false);
        DynamicNavigationLookupTable lookupTable = null;
        // The lookup table is fetched only with dynamic menu on. Every case tests
        // settingsDynamicMenu first, so the null table is never dereferenced.
        if (settingsDynamicMenu) {
            lookupTable = DynamicNavigationLookupTable.getInstance();
        }

        switch (index) {
            // case 0 : return false : Notes

            case 1:
                if (settingsDynamicMenu && lookupTable.getArchived() == 0) { // Archived
                    return true;
                }
                break;

            case 2:
                if (settingsDynamicMenu && lookupTable.getReminders() == 0) { // Reminders
                    return true;
                }
                break;

            case 3:
                if (settingsDynamicMenu && lookupTable.getChecklists() == 0) { // Checklists
                    return true;
                }
                break;

            case 4:
                if (settingsDynamicMenu && lookupTable.getTrashed() == 0) { // Trashed
                    return true;
                }
                break;

            case 5:
                // Hiding uncategorized is a separate setting that applies even with dynamic menu
                // off.
                if (!sharedPreferences.getBoolean("settings_show_uncategorized", true) || (settingsDynamicMenu && lookupTable.getUncategorized() == 0)) { // Uncategorized
                    return true;
                }
                break;
            // case 6 : return false : Alert Mode
        }
        return false;
    }

    /**
     * Returns the count for drawer items whose array index is 1 to 5, using the same index mapping
     * as checkSkippableItem. Other items, such as Notes at 0, return 0.
     */
    public static int getNavigationCount(NavigationItem item) {
        DynamicNavigationLookupTable lookupTable = DynamicNavigationLookupTable.getInstance();

        switch (item.getArrayIndex()) {
            // case 0 : return false : Notes

            case 1:
                return lookupTable.getArchived(); // Archived


            case 2:
                return lookupTable.getReminders(); // Reminders


            case 3:
                return lookupTable.getChecklists(); // Checklists


            case 4:
                return lookupTable.getTrashed(); // Trashed


            case 5:
                return lookupTable.getUncategorized();

            // case 6 : return false : Alert Mode
        }
        return 0;
    }


    /**
     * The three resource arrays are parallel and read by the same index, so they must have
     * matching lengths and order. Each item keeps its original index, so hidden entries leave gaps
     * that getNavigationCount and checkSkippableItem rely on.
     */
    public static List<NavigationItem> getNavigationItems(Context context) {
        String[] navigationItems = context.getResources().getStringArray(R.array.navigation_list);
        String[] navigationCodes = context.getResources().getStringArray(R.array.navigation_list_codes);
        TypedArray navigationIcons = context.getResources().obtainTypedArray(R.array.navigation_list_icons);
        List<NavigationItem> list = new ArrayList<>();
        for (int i = 0; i < navigationItems.length; i++) {
            if (!checkSkippableItem(i, context)) {
                list.add(new NavigationItem(navigationCodes[i], i, navigationItems[i], navigationIcons.getResourceId(i, 0)));
            }
        }
        // Icon ids are read before the TypedArray is recycled. It can't be used after this.
        navigationIcons.recycle();
        return list;
    }

    /**
     * Dispatches footer clicks by code string. Unknown codes do nothing.
     */
    public static void handleNavigationFooterItemClick(Context context, String id) {
        switch (id) {
            case "Share":
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
                    String message = "\n" + context.getResources().getString(R.string.let_me_recommend) + "\n\n";
                    message = message + "https://play.google.com/store/apps/details?id=com.obsavan.android\n\n";
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.choose)));
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
                break;

            case "Widgets":
                context.startActivity(new Intent(context, WidgetsActivity.class));
                break;

            case "Settings":
                context.startActivity(new Intent(context, SettingsActivity.class));
                break;

            case "Support":

                String url = "support@app-backend.example";
                String subject = "Jotter App Support";
                // The subject is URI-encoded into the mailto query and also passed as an extra,
                // since some mail apps read only one of the two.
                Uri uri = Uri.parse("mailto:" + url + "?subject="
                        + Uri.encode(subject));
                final Intent Email = new Intent(Intent.ACTION_SENDTO, uri);
                Email.putExtra(Intent.EXTRA_SUBJECT, subject);
                try {
                    context.startActivity(Intent.createChooser(Email, context.getResources().getString(R.string.send_email)));
                } catch (Exception ex) {
                    // Reaching this means no activity handled ACTION_SENDTO, so the user is told
                    // no email app is available.
                    Utilities.showMessageDialog(context, R.string.error, R.string.no_email_app_available);
                }
                break;
        }
    }

    /**
     * Builds footer entries from two parallel string arrays, with no icon (-1) and type 6, which
     * separates them from regular drawer items.
     */
    public static List<NavigationItem> getFooterItems(Context context) {
        String[] navigationItems = context.getResources().getStringArray(R.array.footer_items_list);
        String[] navigationCodes = context.getResources().getStringArray(R.array.footer_list_codes);
        List<NavigationItem> list = new ArrayList<>();
        for (int i = 0; i < navigationItems.length; i++) {
            NavigationItem item = new NavigationItem(navigationCodes[i], i, navigationItems[i], -1);
            item.setType(6);
            list.add(item);
        }
        return list;
    }

    public static boolean isFoldersModeEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("pref_folders_mode", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }


    public static boolean isNoteReadOnlyModeEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("open_note_in_read_only_mode", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    /**
     * Tints the ImageView's drawable solid black with SRC_ATOP. mutate() keeps the tint from
     * reaching other views that share the drawable's state. A view with no drawable fails inside
     * the try and is only reported.
     */
    public static void applyFilterToImage(ImageView imageView, Context context) {
        if (imageView != null) {
            try {

                int color = ContextCompat.getColor(context, R.color.black);

                imageView.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * Category counts are shown by default, and also when the preferences can't be read.
     */
    public static boolean isShowCategoryCount() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("settings_show_category_count", true);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return true;
    }

    /**
     * Uses relative luminance, which runs from 0 to 1. For example, black is 0 (dark) and white is
     * 1 (light), and mid grey 0x808080 is about 0.22, so it counts as dark.
     */
    public static boolean isDark(int color) {
        return (ColorUtils.calculateLuminance(color) < 0.5);
    }

    /**
     * Shows a category image: a thumbnail loaded through Glide when the category has one, with the
     * tinted drawable shown on error, else the tinted drawable itself with 4 px padding. A null
     * drawable returns early without touching the view.
     */
    public static void fillCategoryImage(Attachment categoryImage, ImageView image, Context context, int color, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        int lightColor = Color.parseColor("#000000");
        // A multiply color of black zeroes every RGB channel, then the add color is applied, so
        // every opaque pixel becomes exactly the given color and alpha is kept.
        LightingColorFilter filter = new LightingColorFilter(lightColor, color);
        drawable.mutate().setColorFilter(filter);

        if (categoryImage != null) {
            Uri uri = BitmapHelper.getThumbnailUri(context, categoryImage);
            GlideApp.with(context).load(uri).apply(RequestOptions.placeholderOf(R.drawable.ic_folder_black_filled)).centerCrop().error(drawable).into(image);
        } else {
            image.setImageDrawable(drawable);
            image.setPadding(4, 4, 4, 4);
        }
        if (image != null) {
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a stable installation id, taken from ANDROID_ID on first use and stored in
     * preferences, so later calls return the stored value even if ANDROID_ID changes. A preference
     * failure gives null.
     */
    public static String getInstallationID() {
        String installationId = "";
        try {
            installationId = ObsaVan.getSharedPreferences().getString("accountInstallationId", "");
            if (TextUtils.isEmpty(installationId)) {
                installationId += Settings.Secure.getString(ObsaVan.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                ObsaVan.getSharedPreferences().edit().putString("accountInstallationId", installationId).apply();

            }

        } catch (Exception e) {
            Utilities.handleException(e);
            return null;
        }
        return installationId;
    }

    /**
     * Maps a file extension, ignoring case, to a raw icon resource. Unknown types return 0, so
     * callers must treat 0 as no icon. A null type throws.
     */
    public static int getResourceForFileType(String filetype) {
        int resId = 0;
        String type = filetype.toLowerCase();
        if ("pdf".equals(type)) {
            resId = R.raw.pdf;
        } else if ("zip".equals(type)) {
            resId = R.raw.zip;
        } else if ("txt".equals(type)) {
            resId = R.raw.txt;
        } else if ("mp3".equals(type)) {
            resId = R.raw.mp3;
        } else if ("psd".equals(type)) {
            resId = R.raw.psd;
        } else if ("json".equals(type)) {
            resId = R.raw.json;
        } else if ("doc".equals(type) || "docx".equals(type)) {
            resId = R.raw.doc;
        } else if ("xlsx".equals(type) || "xls".equals(type)) {
            resId = R.raw.xls;
        } else if ("css".equals(type)) {
            resId = R.raw.css;
        }

        return resId;
    }


    /**
     * Resolves the country from the SIM first, then from the default locale when the SIM gives
     * none or throws. Returns null if both fail.
     */
    public static Country getDeviceCountry() {
        try {
            CountryPicker picker = new CountryPicker.Builder().with(ObsaVan.getInstance()).build();
            if (picker != null) {
                try {
                    Country deviceCountry = picker.getCountryFromSIM();
                    if (deviceCountry == null) {
                        deviceCountry = picker.getCountryByLocale(Locale.getDefault());
                    }
                    return deviceCountry;
                } catch (Exception ignored) {
                    try {
                        return picker.getCountryByLocale(Locale.getDefault());
                    } catch (Exception ignored1) {

                    }
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        return null;

    }

    /**
     * Resolves a string resource through the application context, so it uses the app's locale, not
     * an activity's configuration.
     */
    public static String getString(int value) {
        return ObsaVan.getInstance().getResources().getString(value);
    }


    /**
     * The width set in the settings, 1600 / 2 = 800 px by default.
     */
    public static int getNoteContentImageWidth() {
        return Integer.parseInt(ObsaVan.getSharedPreferences().getString("note_content_image_width", String.valueOf(1600/2)));
    }

    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline. For example, on a
     * 320 xdpi screen 10 dp gives 20 px.
     */
    public static int dpToPx(float dps) {
        return Math.round(dps * (ObsaVan.getInstance().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static void printHashKey(Context pContext) {
    }

    public static String getKey(){
        String s = "QUl6YVN5QXNKVmQ0TlIwTVlhLTloaVlab3BSUnIwVjZZSmYxSmFR";
        byte[] data = Base64.decode(s, Base64.DEFAULT);
        String text = new String(data);
        return text;
    }

    /**
     * Returns a new list of the non-null categories sorted by title, ascending unless the stored
     * sort order is something other than "ASC". Child lists are sorted the same way, recursively,
     * and replaced on each category. Any failure gives null.
     */
    public static List<Category> sortCategories(List<Category> categories) {
        List<Category> categoriesNew = null;
        try {
            String sort_order = ObsaVan.getSharedPreferences().getString("pref_notebook_sort", " ASC ");

            // Nulls are removed first so the comparator never sees them. The caller's list itself
            // is not reordered.
            categoriesNew = categories.stream().filter(Objects::nonNull).collect(Collectors.toList());
            Collections.sort(categoriesNew, (first, second) -> {

                // The stored value defaults to " ASC " and is trimmed before comparing. Titles
                // compare by case-sensitive string order, and a category with a null title counts
                // as equal to any other.
                if (sort_order.trim().equalsIgnoreCase("ASC")) {
                    return ((first.getTitle() != null) && (second.getTitle() != null)) ? first.getTitle().compareTo(second.getTitle()) : 0;
                } else {
                    return ((first.getTitle() != null) && (second.getTitle() != null)) ? second.getTitle().compareTo(first.getTitle()) : 0;
                }
            });
            // The loop walks the original list, null-checking each entry, so children of every
            // category are sorted even though the sorted copy is returned.
            for (Category category : categories) { // sort the child accordingly

                if (category != null && category.getChildCategories() != null) {
                    List<Category> sortedList = sortCategories(category.getChildCategories());
                    if (sortedList != null) {
                        category.setChildCategories(sortedList);
                    }
                }
            }

        } catch (Exception e) {
            handleException(e);
            // Returns null instead of a partial result, so callers must handle null.
            return null;
        }
        return categoriesNew;
    }

    /**
     * Builds the download URL from the attachment's bucket key, the same way as getAttachmentURLS.
     */
    public static String getAttachmentURL(Attachment attachment) {
        return "https://www.app-backend.example/api/get/attachment?id=" + attachment.getBucketKey();
    }

    public static String getAttachmentURLS(Attachment attachment) {
        return "https://www.app-backend.example/api/get/attachment?id=" + attachment.getBucketKey();
    }

    /**
     * Links one category into the tree. Roots (no parent id) go straight into groupedMap. A child
     * is added to its parent's child list, with the parent loaded from the database when
     * includeParents allows. Orphans and cycles are detached by clearing parentId and saving, and
     * the method recurses upward so each ancestor is linked too.
     */
    public static void insertChildCategories(Category category, Map<String, Category> categoryMap, Map<String, Category> groupedMap, boolean includeParents) {
        if (StringUtils.isEmpty(category.getParentId())) {
            groupedMap.put(category.getId(), category);
        } else {
            String parentId = category.getParentId();
            Category parentCategory = categoryMap.get(parentId);

            // Only a parent loaded from the database is added to the grouped map as a root
            boolean insertInGrouped = false;
            try {
                if (parentCategory == null) {
                    if (includeParents) {
                        // A parent missing from the map is loaded only when includeParents is set,
                        // and is cached back into categoryMap so later siblings find it.
                        parentCategory = DbHelper.getInstance().getCategory(parentId);

                        if (parentCategory != null) {
                            categoryMap.put(parentId, parentCategory);
                            insertInGrouped = true;
                        }
                    }
                } else {
                    // When this child is the currently navigated category, its parent is expanded
                    // so the child is visible.
                    if (category.getId().equals(Navigation.getNavigationText())) {
                        parentCategory.setExpand(true);
                    }
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }

            // The parent can't be found, so the child is promoted to a root and the cleared parent
            // id is saved to the database.
            if (parentCategory == null) {
                category.setParentId(null);
                DbHelper.getInstance().updateCategory(category);
                groupedMap.put(category.getId(), category);
            }


            if (parentCategory != null) {

                try {
                    // A two-node cycle, where the parent's parent is this child, is broken by
                    // clearing the parent's link and saving it. A non-fatal error is recorded to
                    // show it happened.
                    if (StringUtils.isNotEmpty(parentCategory.getParentId()) && parentCategory.getParentId().equalsIgnoreCase(category.getId())) {
                        parentCategory.setParentId(null);
                        DbHelper.getInstance().updateCategory(parentCategory);
                        Exception e = new Exception("Found Parent child issue. ");
                        handleException(e);
                    }

                } catch (Exception e) {
                    Utilities.handleException(e);
                }

                // Returns early when already linked. This matters because the method recurses up
                // through ancestors, which can be reached many times.
                if (parentCategory.getChildCategories().contains(category)) {
                    return; // Already added as a parent to the sub-notebook
                }

                // If the parent already appears among this category's descendants, linking would
                // form a longer cycle, so this category's own parent link is cleared instead.
                if (!isParentAlreadyInChild(category, parentCategory)) {

                    parentCategory.getChildCategories().add(category);
                } else {
                    try {
                        category.setParentId(null);
                        DbHelper.getInstance().updateCategory(category);
                    } catch (Exception e) {
                        handleException(e);
                    }
                }

                // Recurses upward so the parent is linked to its own parent. A parent loaded from
                // the database with no parent of its own becomes a root here.
                if (StringUtils.isNotEmpty(parentCategory.getParentId())) { // Also added parent to parent child
                    insertChildCategories(parentCategory, categoryMap, groupedMap, includeParents);
                } else if (insertInGrouped && parentCategory.getId() != null) {
                    groupedMap.put(parentCategory.getId(), parentCategory);
                }
            } else {
                groupedMap.put(category.getId(), category);
            }

        }
    }

    /**
     * Depth-first search through newCategory's descendants for a category whose id matches
     * categoryInMap, ignoring case. Returns true on the first hit.
     */
    private static boolean isParentAlreadyInChild(Category newCategory, Category categoryInMap) {
        boolean alreadyAdded = false;
        if (newCategory != null) {
            try {
                if (newCategory.getChildCategories() != null && !newCategory.getChildCategories().isEmpty()) {
                    for (Category category : newCategory.getChildCategories()) { // Go recursive to fill all nested child also
                        if (category.getId() != null && category.getId().equalsIgnoreCase(categoryInMap.getId())) { // Match by category id
                            alreadyAdded = true;
                            break;
                        }
                        alreadyAdded = isParentAlreadyInChild(category, categoryInMap);
                        if (alreadyAdded) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.handleException(ex);
            }
        }
        return alreadyAdded;
    }


    /**
     * Checks the app-wide set of locked notebook ids, which setLockedCategoryInContext fills. A
     * notebook locked only through a parent is in the set once the tree has been walked.
     */
    public static boolean isNotebookInLockedNotebooks(Category notebook) {
        if (notebook != null && ObsaVan.getInstance() != null) {
            return ObsaVan.getInstance().getLockedNotebooks().contains(notebook.getId());
        }
        return false;
    }

    /**
     * A note counts as locked when it or its notebook (directly, through a parent, or through the
     * locked-id set) is locked. With an activity supplied, a note in a locked notebook is shown
     * unlocked only when that notebook is open and its password was already checked. Errors give
     * false.
     */
    public static boolean isNoteOrNotebookLocked(Note note, MainActivity mainActivity) {
        try {
            if (note != null) {
                if (note.isLocked()) {
                    return true;
                } else {
                    boolean isNotebookOrParentLocked = Utilities.isNotebookOrParentLocked(note.getCategory());
                    boolean isNotebookLocked = Utilities.isNotebookInLockedNotebooks(note.getCategory());

                    boolean locked = (isNotebookOrParentLocked || isNotebookLocked);

                    if (locked && mainActivity != null && note.getCategory() != null) {
                        Category currentCategory = ObsaVan.getInstance().getCurrentCategory();
                        final String navigationTmp = mainActivity.getNavigationTmp();
                        // A pending navigation target with no current category means the user is
                        // passing through, so the note stays locked.
                        if (!TextUtils.isEmpty(navigationTmp) && currentCategory == null) {
                            return true;
                        }

                        // Uses the pending navigation target if there is one, else the category
                        // currently shown, to decide which notebook is open.
                        String checkInCategory = (navigationTmp != null) ? navigationTmp : Navigation.getCategory();

                        boolean inNavigationCategory = checkInCategory != null && note.getCategory().getId() != null && note.getCategory().getId().equalsIgnoreCase(checkInCategory);
                        if (locked) {
                            // For example, a note in locked notebook A while A is open and its
                            // password was checked returns false. While notebook B is open it
                            // returns true, since the note's notebook isn't the one open.
                            if (inNavigationCategory && currentCategory != null) {
                                if (!currentCategory.getId().equals(note.getCategory().getId())) {
                                    return false;
                                }
                                if (currentCategory.isPasswordChecked()) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                    // Without an activity or category the raw lock flags decide.
                    return locked;
                }
            }
        } catch (Exception ex) {
            handleException(ex);
        }

        return false;
    }


    public static boolean isNotebookLocked(Category category) {
        return category != null && category.isLocked();
    }

    public static boolean isNotebookOrParentLocked(Category category) {
        return category != null && (category.isLocked() || category.isParentLocked());
    }


    /**
     * Fills note and folder counts on every category, then links each into the tree and returns
     * the roots. The map may gain parents loaded from the database during linking.
     */
    public static List<Category> populateChildCategories(Map<String, Category> categories, boolean includeParents) {
        Map<String, Category> groupedMap = new HashMap<>();
        if (categories != null) {

            Utilities.fillCategoriesCount(categories.values());

            // Iterates a copy of the values because insertChildCategories may add loaded parents
            // to the same map, which would break a direct iteration.
            List<Category> list = new ArrayList<>(categories.values());
            for (Category category : list) {
                if (category != null) {
                    insertChildCategories(category, categories, groupedMap, includeParents);
                }
            }
        }
        return new ArrayList<>(groupedMap.values());
    }

    /**
     * Matches when the name contains the value, ignoring case. Otherwise it searches descendants,
     * and when a match is found it expands every ancestor on the path so the match shows in the
     * tree.
     */
    public static boolean isMatchingCategoryOrSubcategory(Category category, String value) {
        if (!StringUtils.isNotEmpty(category.getName()) || !StringUtils.containsIgnoreCase(category.getName(), value)) {
            if (category.getChildCategories() != null) {
                for (Category subCategory : category.getChildCategories()) {
                    final boolean match = isMatchingCategoryOrSubcategory(subCategory, value);
                    if (match) {
                        category.setExpand(true);
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * Falls back to the currently navigated notebook when none is given. It toggles the lock at
     * once if the password was already checked or password access is turned off in settings, else
     * only after a correct password.
     */
    public static void lockCategory(Category category, int position, MainActivity mainActivity, RecyclerView.Adapter adapter) {
        if (category == null) {
            category = DbHelper.getInstance().getCategory(Navigation.getCategory());
        }
        if (category != null) {
            if (category.isPasswordChecked() || ObsaVan.getSharedPreferences().getBoolean("settings_password_access", false)) {
                Utilities.lockUnlockCategory(category, position, mainActivity, adapter);
            } else {
                // The prompt text depends on the current state: removing a lock or setting one.
                int message = (category.isLocked()) ? R.string.enter_password_to_remove
                        : R.string.enter_password_lock;
                Category finalCategory = category;
                PasswordHelper.requestPassword(mainActivity, message,
                        passwordEntered -> {
                            if (passwordEntered) {
                                Utilities.lockUnlockCategory(finalCategory, position, mainActivity, adapter);
                            }
                        });
            }
        }
    }

    /**
     * The message is picked before the toggle, so it describes the new state. For example, a
     * locked notebook shows "unlocked". The change is saved and, for a valid position, the adapter
     * row is refreshed.
     */
    public static void lockUnlockCategory(Category category, int position, MainActivity mainActivity, RecyclerView.Adapter adapter) {
        if (category != null) {
            int message = (category.isLocked()) ? R.string.notebook_unlocked
                    : R.string.notebook_locked;
            mainActivity.showMessage(message, AlertMessageStyle.INFO);
            mainActivity.supportInvalidateOptionsMenu();
            category.setLocked(!category.isLocked());

            DbHelper.getInstance().updateCategory(category);
            if (position > -1 && adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }
    }


    /**
     * Delegates with an empty exclusion, so every notebook is included.
     */
    public static List<Category> getCategoriesIncludingChild() {
        return getCategoriesIncludingChild("");
    }

    /**
     * The excluded notebook is removed from the map before the tree is built, so it can't appear
     * as anyone's parent. Parents are not loaded from the database here.
     */
    public static List<Category> getCategoriesIncludingChild(String excludeNotebook) {
        List<Category> categories;
        Map<String, Category> categoryHashMap = DbHelper.getInstance().getCategoriesMap();
        if (StringUtils.isNotEmpty(excludeNotebook)) {
            categoryHashMap.remove(excludeNotebook);
        }


        categories = populateChildCategories(categoryHashMap, false);
        return categories;
    }

    /**
     * Ids are collected into a set so the counts come from a single database call with no
     * duplicates. The first value of each pair is the note count and the second the folder count.
     */
    public static void fillCategoriesCount(Collection<Category> categories) {
        Set<String> set = new HashSet<>();
        for (Category category : categories) {
            set.add(category.getId());
        }

        Map<String, Pair<Integer, Integer>> categorizedCount = DbHelper.getInstance().getCategorizedCount(new ArrayList<>(set), true);
        for (Category category : categories) {
            if (category != null) {
                if (categorizedCount.containsKey(category.getId())) {
                    Pair<Integer, Integer> categoryCountPair = categorizedCount.get(category.getId());
                    // Categories with no entry in the result keep their earlier counts. They are
                    // not reset to zero.
                    if (categoryCountPair != null) {
                        category.setCount(categoryCountPair.first);
                        category.setCountFolder(categoryCountPair.second);
                    }
                }
                if (category.getCategoryImage() != null) {
                    category.getCategoryImage().getUri();
                }
            }
        }
    }

    /**
     * Same batching as fillCategoriesCount but with one count per group. Groups missing from the
     * result keep their earlier count.
     */
    public static void fillGroupsCount(Collection<Group> groups) {
        Set<String> set = new HashSet<>();
        for (Group category : groups) {
            set.add(category.getId());
        }

        Map<String, Integer> categoryEventCount = DbHelper.getInstance().getGroupCount(new ArrayList<>(set));
        for (Group group : groups) {
            if (group != null) {
                if (categoryEventCount.containsKey(group.getId())) {
                    Integer count = categoryEventCount.get(group.getId());
                    if (count != null) {
                        group.setCount(count);
                    }
                }
            }
        }
    }

    /**
     * Appends an "Attachment" heading and, for each attachment with a bucket key, a link. JPEG and
     * PNG attachments also get an inline image. Attachments without a bucket key are skipped,
     * since their URL can't be built.
     */
    public static void appendAttachments(StringBuilder content, Note note) {
        if (note != null && note.getAttachmentsList() != null && !note.getAttachmentsList().isEmpty()) {
            content.append("<div><b>" + getString(R.string.attachment) + "</b></div>");

            for (Attachment attachment : note.getAttachmentsList()) {
                if (attachment != null && attachment.getMime_type() != null && attachment.getBucketKey() != null) {
                    if (attachment.getMime_type().equals("image/jpeg") || attachment.getMime_type().equals("image/png")) {
                        String link = Utilities.getAttachmentURLS(attachment);
                        content.append("<div><a href=\"" + link + "\" ><img src=\"" + link + "\" ></img><a/></div>");
                    }
                }
                if (attachment != null && attachment.getBucketKey() != null) {
                    String link = Utilities.getAttachmentURLS(attachment);
                    String name = attachment.getName();
                    // An attachment with no name is labelled with the generic attachment string.
                    if (TextUtils.isEmpty(name)) {
                        name = ObsaVan.getInstance().getResources().getString(R.string.attachment);
                    }
                    content.append("<div><a href=\"" + link + "\" >" + name + "</a></div>");
                }
            }
        }
    }


    public static boolean isUseFloatingViewForRecord() {
        return ObsaVan.getSharedPreferences().getBoolean("settings_use_floating_view_to_record", false);

    }

    public static String getBackupDirectory() {
        return ObsaVan.getSharedPreferences().getString("pref_backup_directory", "");
    }

    public static void updateBackupDirectory(String value) {
        ObsaVan.getSharedPreferences().edit().putString("pref_backup_directory", value).apply();
    }

    public static boolean isShowLinksPreviewOnTop() {
        return ObsaVan.getSharedPreferences().getBoolean("show_links_preview_on_top", false);
    }

    public static boolean isShowTagsAtBottom() {
        return ObsaVan.getSharedPreferences().getBoolean("show_tags_at_bottom", false);
    }

    public static boolean isMinimizedNotebooksEnabled() {
        return ObsaVan.getSharedPreferences().getBoolean("settings_minimized_notebooks", true);
    }

    /**
     * The stored flag means "hide", so it is inverted. Locked-note content is hidden by default.
     */
    public static boolean isShowLockedNotesContent() {
        return !ObsaVan.getSharedPreferences().getBoolean("settings_hide_locked_notes_content", true);
    }

    public static boolean isShowLockedNotesContentWidget() {
        return !ObsaVan.getSharedPreferences().getBoolean("settings_hide_locked_notes_content_widget", true);
    }

    public static boolean showRecordingTypeDialog() {
        return ObsaVan.getSharedPreferences().getBoolean("settings_use_floating_view_to_record_remember", true);
    }


    public static boolean isHistoryEnabled() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("settings_enable_undo_redo", false);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return false;
    }

    public static boolean isTablet() {
        return ObsaVan.getInstance().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Appends one note's export HTML: a rule line, a centered title, the content with editor
     * images inlined as data URIs, another rule, and optionally the attachment links. Locked notes
     * whose password hasn't been checked are skipped entirely.
     */
    public static void buildNoteContentForExport(Note note, StringBuilder content, boolean includeAllAttachments) {
        if (Utilities.isNoteOrNotebookLocked(note, null) && !note.isPasswordChecked()) {
            return;
        }
        // Minimized notes hold only part of their content, so the full note is reloaded by id. A
        // failed reload appends nothing.
        Note actualNote = note.isMinimizedContent() ? DbHelper.getInstance().getNote(note.get_id()) : note;

        if (actualNote != null) {
            content.append("<hr>");
            content.append("<h1 style=\"text-align:center;\">" + actualNote.getTitle() + "</h1>");

            String noteContent = updateImages(actualNote.getContent(), actualNote.getAttachmentsList());

            // Newlines are removed from the note HTML. Line breaks in the export come only from
            // its tags.
            noteContent = noteContent.replaceAll("\n", "");
            content.append(noteContent);
            content.append("<hr>");

            if (includeAllAttachments) {
                Utilities.appendAttachments(content, actualNote);
            }
        }
    }

    /**
     * Replaces the src of each img whose id matches an attachment's editor media id with a base64
     * JPEG data URI of that attachment. Unmatched or unreadable images keep their src, and any
     * failure returns the content unchanged.
     */
    private static String updateImages(String content, List<Attachment> attachments) {
        try {
            Document document = Jsoup.parse(content);
            Elements mElementDataSize = document.select("img");
            Element el;
            for (int index = 0; index < mElementDataSize.size(); index++) {
                el = mElementDataSize.get(index);
                String type = el.id();
                if (StringUtils.isNotEmpty(type)) {
                    Optional<Attachment> optional = attachments.stream().filter(r -> StringUtils.equals(r.getEditorMediaId(), type)).findFirst();

                    if (optional.isPresent()) {
                        Attachment attachment = optional.get();
                        Bitmap bitmap = null;
                        if (attachment != null && attachment.getUri() != null) {
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(ObsaVan.getAppContext().getContentResolver(), attachment.getUri());

                            } catch (Exception ignored) {

                            }
                        }

                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Compressed at JPEG quality 100, so exported images are large but
                            // lose little detail.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] byteArrayImage = baos.toByteArray();
                            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                            el.attr("src", "data:image/jpg;base64," + encodedImage);
                            // The bitmap is recycled only after its bytes are encoded, which frees
                            // its pixel memory at once during a batch export.
                            bitmap.recycle();
                        }
                    }
                }
            }
            return document.html();
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        return content;
    }


    /**
     * Flattens a category tree depth-first into mainSet, giving each node its level. A node is
     * added when expand is set or its parent is expanded. Its expanded state is copied from the
     * matching entry in expandMap, which is the earlier list. Children are always visited so lock
     * flags spread even to hidden nodes.
     */
    public static void addChildNavigationItems(Collection<Category> mainSet, Category categoryTmp, int level, boolean expand, List<NavigationViewItem> expandMap, boolean shouldAdd) {
        categoryTmp.setLevel(level);
        if (expand || shouldAdd) {
            mainSet.add(categoryTmp); // Default add without expanded
        }

        // expandMap is matched by equals, so the earlier expanded or collapsed state carries over
        // to the rebuilt category object.
        if (expandMap != null && expandMap.contains(categoryTmp)) {
            try {
                Category temp = (Category) expandMap.get(expandMap.indexOf(categoryTmp));
                if (temp != null) {
                    categoryTmp.setExpand(temp.isExpand());
                } else {
                    if (expand) {
                        categoryTmp.setExpand(true);
                    }
                }

            } catch (Exception e) {

            }

        } else {
            if (expand) {
                categoryTmp.setExpand(true);
            }
        }
        if (categoryTmp.getChildCategories() != null && !categoryTmp.getChildCategories().isEmpty()) {
            for (Category category : categoryTmp.getChildCategories()) {
                if (category != null) {
                    // A child that is not locked itself but sits under a locked or parent-locked
                    // node is marked parent-locked. The flag passes down level by level.
                    if ((categoryTmp.isLocked() || categoryTmp.isParentLocked()) && !category.isLocked()) {
                        category.setParentLocked(true);
                    }
                    // Passes this node's expanded state as shouldAdd, so children are added only
                    // below expanded nodes unless expand forces everything in.
                    addChildNavigationItems(mainSet, category, level + 1, expand, expandMap, categoryTmp.isExpand());
                }
            }
        }
        // Updates the app-wide locked-id set after the children, so it reflects the flag this node
        // ended up with.
        setLockedCategoryInContext(categoryTmp);
    }


    /**
     * Spreads parent locks through each root's subtree and updates the app-wide locked-id set,
     * without building a list.
     */
    public static void setLockedCategoriesBasedOnParent(List<Category> mainSet) {
        for (Category categoryTmp : mainSet) {
            if (categoryTmp != null) {
                setChildLockedCategoriesBasedOnParent(categoryTmp);
            }
        }
    }

    /**
     * Marks unlocked children of locked or parent-locked nodes as parent-locked, records each
     * child and then the node itself in the locked-id set, and recurses to every depth.
     */
    public static void setChildLockedCategoriesBasedOnParent(Category categoryTmp) {
        if (categoryTmp != null && categoryTmp.getChildCategories() != null && !categoryTmp.getChildCategories().isEmpty()) {
            for (Category category : categoryTmp.getChildCategories()) {
                if (category != null) {
                    if ((categoryTmp.isLocked() || categoryTmp.isParentLocked()) && !category.isLocked()) {
                        category.setParentLocked(true);
                    }
                    setLockedCategoryInContext(category);
                    setChildLockedCategoriesBasedOnParent(category);
                }
            }
        }
        if (categoryTmp != null) {
            setLockedCategoryInContext(categoryTmp);
        }
    }


    /**
     * Adds the id to the app-wide locked set when the category or an ancestor is locked, and
     * removes it otherwise, so unlocking a notebook takes it out of the set.
     */
    public static void setLockedCategoryInContext(Category category) {
        if (category != null) {
            try {
                if (category.isParentLocked() || category.isLocked()) {
                    ObsaVan.getInstance().getLockedNotebooks().add(category.getId());
                } else {
                    ObsaVan.getInstance().getLockedNotebooks().remove(category.getId());
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }


    /**
     * Same flattening as addChildNavigationItems but without touching the app-wide locked set, for
     * lists that must not change lock state. With includeAll true every node is added and
     * expanded.
     */
    public static void addChildCategories(Collection<Category> mainSet, Category categoryTmp, int level, boolean includeAll, List<Category> expandMap, boolean shouldAdd) {
        categoryTmp.setLevel(level);
        if (includeAll || shouldAdd) {
            mainSet.add(categoryTmp); // Default add without expanded
        }

        if (expandMap != null && expandMap.contains(categoryTmp)) {
            try {
                Category temp = expandMap.get(expandMap.indexOf(categoryTmp));
                if (temp != null) {
                    categoryTmp.setExpand(temp.isExpand());
                } else {
                    if (includeAll) {
                        categoryTmp.setExpand(true);
                    }
                }

            } catch (Exception e) {

            }

        } else {
            if (includeAll) {
                categoryTmp.setExpand(true);
            }
        }
        if (categoryTmp.getChildCategories() != null && !categoryTmp.getChildCategories().isEmpty()) {
            for (Category category : categoryTmp.getChildCategories()) {
                if (category != null) {
                    if ((categoryTmp.isLocked() || categoryTmp.isParentLocked()) && !category.isLocked()) {
                        category.setParentLocked(true);
                    }
                    addChildCategories(mainSet, category, level + 1, includeAll, expandMap, categoryTmp.isExpand());
                }
            }
        }
    }

    /**
     * Dismisses without throwing, for example when the dialog's window is already detached.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Measures depth downward from the database: a category with no children is 1, and each level
     * of children adds 1. For example, a chain A, B, C gives 3 for A.
     */
    public static int getCategoryHierarchyLevel(Category category) {
        int level = 1;
        List<Category> children = DbHelper.getInstance().getChildCategories(category.getId());
        if (children != null && !children.isEmpty()) {
            for (Category child : children) {
                int levelTemp = getCategoryHierarchyLevel(child);
                if (levelTemp > 0) {
                    level = 1 + levelTemp;
                    break;
                }
            }
        }
        return level;

    }


    /**
     * Counts ancestors by following parent ids in the database. A root gives 0, and a grandchild
     * gives 2. A parent id with no stored category stops the count there.
     */
    public static int getParentUpLevel(Category category) {
        int level = 0;
        if (category.getParentId() != null) {
            Category parent = DbHelper.getInstance().getCategory(category.getParentId());
            if (parent != null) {
                level = 1 + getParentUpLevel(parent);
            }
        }
        return level;

    }

    /**
     * Gives one dash per nesting level below the top: level 2 is "-" and level 5 is "----". Level
     * 1 and any level above 5 give an empty string.
     */
    public static String getChildNestingText(int level) {
        String text = "";
        switch (level) {
            case 2:
                text = "-";
                break;
            case 3:
                text = "--";
                break;
            case 4:
                text = "---";
                break;
            case 5:
                text = "----";
                break;
        }

        return text;
    }

    /**
     * Builds a widget title from its JSON settings. A notebook widget shows "categories". A
     * category widget shows the category name, prefixed as pinned notes when pinned. Otherwise
     * reminders, checklists or pinned notes are shown by flag in that order. Everything else falls
     * back to "notes".
     */
    public static String getWidgetTitle(Context context, JSONObject mJsonObject) {
        if (mJsonObject.optString("widget_type", "").equals("notebooks")) {
            return context.getResources().getString(R.string.categories);
        }
        // A category id whose category can't be found falls through to the generic "notes" title.
        if (mJsonObject.optString("category_id", null) != null) {
            BaseCategory category = DbHelper.getInstance().getCategory(mJsonObject.optString("category_id", null));
            String textValue = "";
            if (mJsonObject.optString("key_pin_to_top", "false").equalsIgnoreCase("true")) {
                textValue = context.getResources().getString(R.string.pinned_notes);
            }

            if (category != null) {
                if (textValue.isEmpty()) {
                    textValue = category.getName();
                } else {
                    textValue = textValue + "(" + category.getName() + ")";
                }

                return textValue;
            }
        } else {
            if (mJsonObject.optString("alarm", "false").equalsIgnoreCase("true")) {
                return context.getResources().getString(R.string.reminders);
            } else if (mJsonObject.optString("checklist", "false").equalsIgnoreCase("true")) {
                return context.getResources().getString(R.string.checklists);

            } else if (mJsonObject.optString("key_pin_to_top", "false").equalsIgnoreCase("true")) { //Additional check for pin to top
                return context.getResources().getString(R.string.pinned_notes);
            }
        }

        return context.getResources().getString(R.string.notes);
    }

    /**
     * Returns true only for JSON whose widget_type is "notebooks". Empty or unparsable strings
     * give false, and a parse failure is reported.
     */
    public static boolean isNotebookWidget(String queryString) {
        boolean isNotebook = false;
        if (queryString != null && !queryString.equals("")) {

            // Parse the JSON-encoded query string into a dictionary.
            try {
                JSONObject mJsonObject = new JSONObject(queryString);

                if (mJsonObject.optString("widget_type", "").equals("notebooks")) {
                    isNotebook = true;
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
        return isNotebook;
    }

    /**
     * Adds a day header, then one item per event with the event's database id, or a single "no
     * events" item when the map has no entry for that day.
     */
    public static void addEventItemForDay(long day, Map<Long, List<Event>> eventsMap, List<AdapterItem> list, Context context, String noEventText) {
        list.add(new EventGroup(context, day));

        if (eventsMap.get(day) != null) {
            for (Event event : eventsMap.get(day)) {
                AdapterItem eventItem = new EventItem(day, event);
                eventItem.setId(event.getDbId());
                list.add(eventItem);
            }
        } else {
            list.add(new NoEventItem(noEventText, day));
        }
    }

    /**
     * Returns widget items from JSON settings: the flattened, sorted notebook tree for a notebook
     * widget, else notes matching the ANDed filters. Invalid JSON falls back to all notes, and an
     * empty query gives an empty list.
     */
    public static List<NotesAndNotebooksItem> getItemsFromQuery(String queryString) {
        if (queryString != null && !queryString.equals("")) {
            // Parse the JSON-encoded query string into a dictionary.
            try {
                JSONObject mJsonObject = new JSONObject(queryString);

                if (mJsonObject.optString("widget_type", "").equals("notebooks")) {
                    List<Category> categories = Utilities.getCategoriesIncludingChild();
                    categories = Utilities.sortCategories(categories);
                    List<Category> categoryList = new ArrayList<>();
                    for (Category category : categories) {
                        // Each root is flattened with includeAll true, so every notebook at every
                        // depth appears, expanded.
                        Utilities.addChildCategories(categoryList, category, 1, true, new ArrayList<>(), true);
                    }
                    return new ArrayList<>(categoryList);
                } else {

                    // Starts from documents of type "note". Each present setting adds another AND
                    // condition, so the filters narrow the result together.
                    Expression notExpression = Expression.property("type").equalTo(Expression.string("note"));

                    if (!mJsonObject.optString("trashed", "").equals("")) {
                        // getString is safe here because optString already showed the key is
                        // present. Any value other than "true" (ignoring case) parses as false.
                        boolean trashed = Boolean.parseBoolean(mJsonObject.getString("trashed"));
                        Expression trashedExpression = Expression.property("trashed").equalTo(Expression.booleanValue(trashed));
                        notExpression = notExpression.and(trashedExpression);
                    }

                    if (!mJsonObject.optString("archived", "").equals("")) {
                        boolean archived = Boolean.parseBoolean(mJsonObject.getString("archived"));
                        Expression archivedExpression = Expression.property("archived").equalTo(Expression.booleanValue(archived));
                        notExpression = notExpression.and(archivedExpression);
                    }


                    // Keeps only notes whose alarm is at or after the current time, so past
                    // reminders drop out of a reminders widget.
                    if (mJsonObject.optString("alarm", "").equals("true")) {
                        long selectedMillis = Calendar.getInstance().getTimeInMillis();
                        Expression alarmExpression = Expression.property("alarm").greaterThanOrEqualTo(Expression.longValue(selectedMillis));
                        notExpression = notExpression.and(alarmExpression);
                    }

                    if (mJsonObject.optString("checklist", "").equals("true")) {
                        Expression checkExpression = Expression.property("checklist").equalTo(Expression.booleanValue(true));
                        notExpression = notExpression.and(checkExpression);
                    }

                    if (mJsonObject.optString("key_pin_to_top", "").equals("true")) {
                        Expression pinExpression = Expression.property("key_pin_to_top").equalTo(Expression.booleanValue(true));
                        notExpression = notExpression.and(pinExpression);
                    }


                    if (!mJsonObject.optString("category_id", "").equals("")) {
                        Expression categoryExpression = Expression.property("category_id").equalTo(Expression.string(mJsonObject.getString("category_id")));
                        notExpression = notExpression.and(categoryExpression);
                    }

                    Database expressionDatabase = ObsaVan.getInstance().getDatabase();
                    // With no open database an empty list is returned instead of failing the
                    // query.
                    if (expressionDatabase == null) {
                        return new ArrayList<>();
                    }
                    From notesFrom = QueryBuilder.select(SelectResult.all(), SelectResult.expression(Meta.id)).from(DataSource.database(expressionDatabase));
                    Where where = notesFrom.where(notExpression);

                    // Sorting defaults to the creation column, newest first, when the widget
                    // settings don't set it.
                    String sortingColumn = mJsonObject.optString("sorting_column", "creation");
                    String ascOrder = mJsonObject.optString("sorting_order", "DESC");

                    List<Note> notes = DbHelper.getInstance().getNotes(where, true, sortingColumn, ascOrder);

                    return new ArrayList<>(notes);
                }

            } catch (JSONException ex) {
                Utilities.handleException(ex);
            }
            // Reached only after a JSON parse failure, and shows every note instead of nothing.
            return new ArrayList<>(DbHelper.getInstance().getAllNotes());
        }
        return new ArrayList<>();
    }

    /**
     * Looks up a single note by the "id" field of JSON settings. A missing or empty id, bad JSON
     * or an unknown note gives null.
     */
    public static Note getNoteFromQuery(String queryString) {
        if (queryString != null && !queryString.equals("")) {

            try {
                JSONObject mJsonObject = new JSONObject(queryString);


                if (!mJsonObject.optString("id", "").equals("")) {
                    String id = mJsonObject.optString("id", "");
                    return DbHelper.getInstance().getNote(id);
                }
            } catch (JSONException e) {
                Utilities.handleException(e);
            }
        }
        return null;
    }

    /**
     * Picks the widget color mode by using the stored index into the colors_widget_values array,
     * defaulting to index 0. A bad index or number is reported and the result stays "strip".
     */
    public static String getWidgetColorOptions(String json, Context mContext) {
        String value = "strip";
        if (json != null && !json.equals("")) {
            try {
                JSONObject object = new JSONObject(json);
                String widgetColorOption = object.optString("settings_widget_color", "0");
                String[] colors = mContext.getResources().getStringArray(R.array.colors_widget_values);
                value = colors[Integer.parseInt(widgetColorOption)];

            } catch (Exception e) {
                Utilities.handleException(e);
            }

        }

        return value;
    }

    /**
     * With no settings the toolbar is shown. Settings without the key give false, so a configured
     * widget hides its toolbar unless told otherwise.
     */
    public static boolean isShowWidgetToolbar(String json, Context mContext) {
        boolean value = true;
        if (json != null && !json.equals("")) {
            try {
                JSONObject object = new JSONObject(json);
                String widgetToolbarOption = object.optString("settings_widget_show_toolbar", "false");
                value = Boolean.valueOf(widgetToolbarOption);
            } catch (Exception e) {
                Utilities.handleException(e);
            }

        }

        return value;
    }


    public static void showEventReminderPickDialog(Context mContext, OperationCompletedCallback mOperationCompletedCallback, OperationCancelledCallback mOperationCancelledCallback, long reminderTime) {
        // A TreeSet sorts the reminder offsets and removes duplicates, so the list runs from -2
        // (other) and -1 (none) through 0 upward. A custom reminderTime is placed in order, or
        // merges with an equal preset.
        Set<Long> set = new TreeSet<>();
        set.add(-1L);
        set.add(0L);
        set.add((long) ConstantsApp.MINUTE_SECONDS);
        set.add((long) (5 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (10 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (30 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (60 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (120 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (240 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (480 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (480 * ConstantsApp.MINUTE_SECONDS));
        set.add((long) (480 * ConstantsApp.MINUTE_SECONDS));
        set.add(-2L);

        set.add(reminderTime); // Adding custom date/time

        List<RadioItem> radioItems = new ArrayList<>();
        int selectionIndex = 0;
        int i = 0;
        // The selected index is the position of reminderTime in the sorted set, so the preset or
        // custom entry it matches starts checked.
        for (long value : set) {
            if (value == reminderTime) {
                selectionIndex = i;
            }
            radioItems.add(new RadioItem(i, Utilities.getFormattedSeconds(mContext, value, null), value));
            i++;
        }

        // Returning true from the selection callback accepts the choice. The chosen offset value,
        // not the list index, goes to the completion callback.
        new MaterialDialog.Builder(mContext).items(radioItems)
                .itemsCallbackSingleChoice(selectionIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (mOperationCompletedCallback != null) {
                            mOperationCompletedCallback.operationCompleted(radioItems.get(which).getValue());
                        }
                        return true;
                    }
                }).build().show();
    }

    /**
     * Each item's value is its index, so the callback gets the chosen position in items. A title
     * of -1 means no title.
     */
    public static void showChoicePickDialog(Context mContext, OperationCompletedCallback mOperationCompletedCallback, OperationCancelledCallback mOperationCancelledCallback, String[] items, int selection, int title) {
        List<RadioItem> radioItems = new ArrayList<>();
        int i = 0;
        for (String str : items) {
            radioItems.add(new RadioItem(i, str, i));
            i++;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext).items(radioItems)
                .itemsCallbackSingleChoice(selection, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (mOperationCompletedCallback != null) {
                            mOperationCompletedCallback.operationCompleted(radioItems.get(which).getValue());
                        }
                        return true;
                    }
                });
        if (title != -1) {
            builder.title(title);
        }
        builder.build().show();
    }


    /**
     * Labels a reminder offset in seconds. -1, -2 and 0 map to fixed strings. Otherwise the
     * largest unit that divides the value evenly is used, checked from years down to minutes. For
     * example, two HOUR_SECONDS gives "2 hours before", unless the value is also a whole number of
     * days. Anything else is formatted as a date, as recurring when repeatInterval is set.
     */
    public static String getFormattedSeconds(Context mContext, long value, String repeatInterval) {
        String display = "";
        if (value == -1) {
            return mContext.getResources().getString(R.string.no_reminder);
        } else if (value == -2) {
            return mContext.getResources().getString(R.string.other);
        } else if (value == 0) {
            return mContext.getResources().getString(R.string.at_start);
        } else if (value % ConstantsApp.YEAR_SECONDS == 0) {
            long count = value / ConstantsApp.YEAR_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.years_before, (int) count, (int) count);
        } else if (value % ConstantsApp.MONTH_SECONDS == 0) {
            long count = value / ConstantsApp.MONTH_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.months_before, (int) count, (int) count);
        } else if (value % ConstantsApp.WEEK_SECONDS == 0) {
            long count = value / ConstantsApp.WEEK_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.weeks_before, (int) count, (int) count);
        } else if (value % ConstantsApp.DAY_SECONDS == 0) {
            long count = value / ConstantsApp.DAY_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.days_before, (int) count, (int) count);
        } else if (value % ConstantsApp.HOUR_SECONDS == 0) {
            long count = value / ConstantsApp.HOUR_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.hours_before, (int) count, (int) count);
        } else if (value % ConstantsApp.MINUTE_SECONDS == 0) {
            long count = value / ConstantsApp.MINUTE_SECONDS;
            display = mContext.getResources().getQuantityString(R.plurals.minutes_before, (int) count, (int) count);
        } else {
            if (!TextUtils.isEmpty(repeatInterval)) {
                display = DateHelper.getNoteRecurrentReminderText(value, repeatInterval);
            } else {
                display = DateHelper.getNoteReminderText(value);
            }
        }
        return display;
    }

    /**
     * Builds share text with one "label : value" line each for title, description, location and
     * the start-to-end range, plus the event type when present. Missing fields are written as
     * "null".
     */
    public static String getEventContentForShare(Event mEvent, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // Falls back to CRLF when the line.separator system property is unset.
        String newLine = System.getProperty("line.separator");
        if (newLine == null) {
            newLine = "\r\n";
        }
        stringBuilder.append(ObsaVan.getInstance().getString(R.string.title));
        stringBuilder.append(" : ");
        stringBuilder.append(mEvent.getTitle());
        stringBuilder.append(newLine);
        stringBuilder.append(ObsaVan.getInstance().getString(R.string.description));
        stringBuilder.append(" : ");
        stringBuilder.append(mEvent.getDescription());
        stringBuilder.append(newLine);
        stringBuilder.append(ObsaVan.getInstance().getString(R.string.location));
        stringBuilder.append(" : ");
        stringBuilder.append(mEvent.getLocation());
        stringBuilder.append(newLine);
        stringBuilder.append(ObsaVan.getInstance().getString(R.string.starting_from));
        stringBuilder.append(" : ");
        stringBuilder.append(CalendarUtils.toDayString(context, mEvent.getStartDateTime()));
        stringBuilder.append(" ");
        stringBuilder.append(CalendarUtils.toTimeString(context, mEvent.getStartDateTime()));
        stringBuilder.append(" - ");
        stringBuilder.append(CalendarUtils.toDayString(context, mEvent.getEndDateTime()));
        stringBuilder.append(" ");
        stringBuilder.append(CalendarUtils.toTimeString(context, mEvent.getEndDateTime()));
        stringBuilder.append(newLine);
        if (mEvent.getEventTypeObj() != null) {
            stringBuilder.append(ObsaVan.getInstance().getString(R.string.event_type));
            stringBuilder.append(" : ");
            stringBuilder.append(mEvent.getEventTypeObj().getTitle());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the URI unchanged when it already contains the provider authority text. Otherwise it
     * wraps the URI's path as a File and gets a FileProvider URI under the package-prefixed
     * authority, which must match the manifest. A null URI gives null.
     */
    public static Uri getFileProviderUri(Uri CacheUri, Context context) {
        Uri mUri = null;

        if (CacheUri != null && !CacheUri.toString().contains("com.obsavan.android.provider")) {
            mUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.obsavan.android.provider", new File(CacheUri.getPath()));
        } else if (CacheUri != null) {
            mUri = CacheUri;
        }

        return mUri;
    }

    /**
     * Biometrics count as enabled only when the user turned on the setting and the device can
     * authenticate right now. Any other canAuthenticate result, such as no enrolled biometrics,
     * gives false.
     */
    public static boolean isBiometricAuthenticationEnabled() {
        try {
            if (ObsaVan.getSharedPreferences().getBoolean("settings_use_biometric", false)) {
                BiometricManager biometricManager = BiometricManager.from(ObsaVan.getAppContext());
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        return true;
                    default:
                        return false;
                }
            }
        } catch (Exception e) {
            handleException(e);
            return false;
        }
        return false;
    }


    /**
     * Defaults to true, so the dialog shows until the user turns it off. A preference failure
     * gives false.
     */
    public static boolean shouldShowAlarmPermissionDialog() {
        try {
            return ObsaVan.getSharedPreferences().getBoolean("settings_alarm_permission_dialog", true);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Toggles the note lock at once if the password was already checked this session or password
     * access is turned off in settings. Otherwise it toggles only after a correct password.
     */
    public static void lockNote(Note note, MainActivity mainActivity, boolean saveNow) {
        if (note.isPasswordChecked() || ObsaVan.getSharedPreferences().getBoolean("settings_password_access", false)) {
            Utilities.lockUnlock(note, mainActivity, saveNow);
        } else {
            int message = note.isLocked() ? R.string.enter_password_unlock
                    : R.string.enter_password_lock;
            PasswordHelper
                    .requestPassword(mainActivity, message,
                            passwordEntered -> {
                                if (passwordEntered) {
                                    Utilities.lockUnlock(note, mainActivity, saveNow);
                                }
                            });
        }
    }

    public static void lockUnlock(Note note, MainActivity mainActivity, boolean saveNow) {
        // The message is chosen before the toggle. For example, when saving now the user sees
        // "success", and otherwise a hint that the note must be saved for the change to apply.
        int message = (saveNow) ? R.string.success : ((note.isLocked()) ? R.string.save_note_to_unlock_it
                : R.string.save_note_to_lock_it);
        note.setLocked(!note.isLocked());
        // Marks the password as checked so later toggles on this note skip the prompt.
        note.setPasswordChecked(true);
        if (saveNow) {
            DbHelper.getInstance().updateNoteLocked(note, true);
        }
        mainActivity.showMessage(message, AlertMessageStyle.INFO);
        mainActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Returns the backup period in ms: 86,400,000 for daily (24 hours), 604,800,000 for weekly (7
     * days), and 2,419,200,000 for monthly, which is 28 days, not a calendar month. Unknown or
     * missing intervals give 0.
     */
    public static long getRepeatInterval(BackupConfig BackupConfig) {
        long backupTime = 0;
        if (BackupConfig != null && BackupConfig.getBackupRepeatInterval() != null) {
            switch (BackupConfig.getBackupRepeatInterval()) {
                case "daily":
                    backupTime = 86400000L; // Repeat every day
                    break;
                case "weekly":
                    backupTime = 604800000L; // Repeat every week
                    break;
                case "monthly":
                    backupTime = 2419200000L; // Repeat every 28 days
                    break;
            }
        }
        return backupTime;
    }

    /**
     * Saves a note and handles the side effects: removes editor images no longer referenced in the
     * content, deletes attachments dropped since the note was loaded, replaces any previous
     * revision, reschedules future reminders and re-adds the geofence. It returns the note as
     * saved by DbHelper.
     */
    public static Note saveNoteChanges(Note note, Context context, boolean saveToCloud, String previousRevision, boolean enforceSaveRevision) {
        try {
            // An existing note is returned unsaved when not forced and either its content is empty
            // or a previous revision is given.
            if (note != null && !TextUtils.isEmpty(note.get_id()) && !enforceSaveRevision
                    && (TextUtils.isEmpty(note.getContent()) || !TextUtils.isEmpty(previousRevision))) {
                return note;
            }
            if (note.getAttachmentsList() != null) {
                String content = note.getContent();
                // Iterates a copy because removeAttachment changes the note's list during the
                // loop.
                for (Attachment attachment : new ArrayList<>(note.getAttachmentsList())) {
                    if (attachment != null && !TextUtils.isEmpty(attachment.getBucketKey())) {
                        // An editor-media attachment is kept only while its bucket key still
                        // appears in the content. For example, deleting an inline image from the
                        // text also drops its attachment.
                        if (attachment.isEditorMedia() && (content != null && !content.contains(attachment.getBucketKey()))) {
                            note.removeAttachment(attachment);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }


        // Delete previous attachments if not the part of current note
        purgeRemovedAttachments(note, context);

        // The future check runs before saving so the fired flag is reset in the stored note. Past
        // or unset alarms are left alone.
        boolean shouldSetReminder = DateUtils.isFuture(note.getAlarm());

        if (shouldSetReminder) {
            note.setReminderFired(false);
        }

        // The old revision is removed from the note's list and deleted from the database before
        // the new state is saved, so only one copy remains.
        if (!TextUtils.isEmpty(previousRevision)) {
            try {
                note.getRevisions().remove(previousRevision);
                DbHelper.getInstance().deleteNote(previousRevision);
            } catch (Exception e) {
                Utilities.handleException(e);
            }

        }

        // The saved note replaces the local reference, so the reminder and geofence below use the
        // stored version.
        note = DbHelper.getInstance().updateNote(note, saveToCloud);

        if (shouldSetReminder) {
            ReminderHelper.addReminder(context, note);
        }

        // A geofence is added only when both coordinates are non-zero and geofencing is turned on
        // for the note.
        if (note.getLocationReminderLatitude() != 0 && note.getLocationReminderLongitude() != 0) {
            if (note.isSetGeofence()) {
                GeofenceUtils.addGeofence(context, note, true);
            }
        }

        return note;
    }



    /**
     * Works out which attachments the note held when loaded but no longer holds, and deletes them.
     * Each current attachment with an id is removed from the old list by equality, or by id when
     * equality fails, and whatever remains is deleted. The old list is changed in place.
     */
    private static void purgeRemovedAttachments(Note note, Context context) {
        List<Attachment> attachments = note.getAttachmentsListOld();
        List<Attachment> newAttachments = new ArrayList<>(note.getAttachmentsList());
        Attachment attachmentFound;
        for (Attachment attachment : newAttachments) {
            if (attachment.getId() != null) {
                // When equals can't find the attachment, the old instance with the same id is
                // looked up so the matching object is removed from the old list.
                if (attachments.indexOf(attachment) == -1) {
                    attachmentFound = getFixedAttachmentInstance(attachments, attachment);
                } else {
                    attachmentFound = attachment;
                }
                try {
                    attachments.remove(attachmentFound);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Utilities.handleException(e);
                }
            }
        }

        for (Attachment attachment : attachments) {
            DbHelper.getInstance().deleteAttachment(attachment);
            attachment.getUri();
        }
    }

    /**
     * Returns the entry in the list with the same id, or the given attachment itself when none
     * matches, in which case the later remove changes nothing.
     */
    private static Attachment getFixedAttachmentInstance(List<Attachment> attachments, Attachment newAttachment) {
        for (Attachment attachment : attachments) {
            if (attachment.getId().equals(newAttachment.getId())) {
                return attachment;
            }
        }
        return newAttachment;
    }


    /**
     * Reports ad load failures as non-fatals, with breadcrumbs giving the domain, message, code,
     * cause and mediation details.
     */
    public static void handleAdLoadFailed(LoadAdError adError) {
        try {
            // Skips failures that are expected in normal use: no fill, network errors, failures
            // without a response id, and messages about host resolution or internal errors. Only
            // the rest are logged.
            if (adError.getCode() != AdRequest.ERROR_CODE_NO_FILL && adError.getCode() != AdRequest.ERROR_CODE_NETWORK_ERROR && adError.getResponseInfo() != null && adError.getResponseInfo().getResponseId() != null && (adError.getMessage() == null || (!adError.getMessage().contains("Unable to resolve host") && !adError.getMessage().contains("Internal error")))) {
                FirebaseCrashlytics.getInstance().log("Ad Failed to Load");
                FirebaseCrashlytics.getInstance().log("Ad Error Domain " + adError.getDomain());
                FirebaseCrashlytics.getInstance().log("Ad Error Message " + adError.getMessage());
                FirebaseCrashlytics.getInstance().log("Ad Error Code " + adError.getCode());
                FirebaseCrashlytics.getInstance().log("Ad Error STR " + ((adError.getCause() != null) ? adError.getCause() : "IS NULL"));

                if (adError.getResponseInfo() != null) {
                    FirebaseCrashlytics.getInstance().log("Ad Error Mediation Adapter Class " + adError.getResponseInfo().getMediationAdapterClassName());
                    FirebaseCrashlytics.getInstance().log("Ad Error Response Id " + adError.getResponseInfo().getResponseId());
                }
                handleException(new Exception("Ad Failed to Load"));
            }
        } catch (Exception ex) {
            handleException(ex);
        }

    }


    /**
     * Draws a color swatch with a 2 dp stroke, white in dark theme and black otherwise. An
     * existing GradientDrawable on the view is reused and recolored; any other drawable is
     * replaced by a new oval.
     */
    public static void setColorViewValue(ImageView view, int color, boolean matDesign) {
        Resources res = view.getContext().getResources();
        Drawable thumbnail = view.getDrawable();
        GradientDrawable rect;
        if (thumbnail instanceof GradientDrawable) {
            rect = (GradientDrawable) thumbnail;
        } else {
            rect = new GradientDrawable();
            rect.setShape(GradientDrawable.OVAL);
        }
        int strokeColor = ContextCompat.getColor(ObsaVan.getAppContext(), Utilities.isDarkThemeEnabled() ? R.color.text_white : R.color.text_black);
        rect.setColor(color);
        // Converts 2 dp to pixels with the view's display metrics, so the stroke looks the same
        // width at every density.
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
        rect.setStroke(pixel, strokeColor);
        view.setImageDrawable(rect);
    }

    /**
     * Returns the int array resource as is. Colors or integers must already be stored as ints in
     * the resource.
     */
    public static int[] extractArray(int resourceID, Context context) {
        return context.getResources().getIntArray(resourceID);
    }

    /**
     * Unwraps ContextWrapper layers, recursively, until an Activity is found. Returns null for
     * application or service contexts.
     */
    public static Activity resolveContext(Context pContext) {
        if (pContext instanceof Activity) {
            return (Activity) pContext;
        } else if (pContext instanceof ContextWrapper) {
            return resolveContext(((ContextWrapper) pContext).getBaseContext());
        }

        return null;
    }


    /**
     * Converts seconds to milliseconds. For example, 5 gives 5000. Very large inputs overflow long
     * without warning.
     */
    public static long getMillisFromSecond(long seconds) {
        return seconds * 1000;
    }
}
