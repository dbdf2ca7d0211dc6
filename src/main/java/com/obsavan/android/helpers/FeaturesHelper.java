/*
 * Decides which subscription features the current user may use, and builds the feature tables for
 * the free, premium, plus and pro tiers. Each lookup resolves the purchased SKU through the
 * ObsaVan application object to a CMNSubscriptionLevel, then scans that level's feature list by
 * id. The lookups repeat this work on every call and keep no state of their own. The Features
 * constants are both the ids the builders stamp on entries and the ids the lookups compare
 * against. Two dialogs tell the user that a plan is already chosen or that a feature is locked,
 * and the locked dialog offers the subscription plans screen.
 */
package com.obsavan.android.helpers;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obsavan.android.ObsaVan;
import com.obsavan.android.R;
import com.obsavan.android.SubscriptionPlansActivity;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.models.CMNSubscriptionLevel;
import com.obsavan.android.models.Feature;
import com.obsavan.android.utils.Utilities;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class FeaturesHelper {

    /**
     * Free-tier byte cap: 1024 * 1024 * 100 = 104,857,600 bytes. The product still fits in int
     * arithmetic before it is widened to long.
     */
    public static long CMN_FREE_SIZE = 1024 * 1024 * 100;
    /**
     * The sum 200 + 100 is evaluated first, so the result is 1024 * 1024 * 300 = 314,572,800
     * bytes, which stays within int range.
     */
    public static long CMN_PRO_SIZE = 1024 * 1024 * (200 + 100);
    /**
     * The 1024L literal makes the whole product long. In int arithmetic 1024 * 1024 * 2048 = 2^31
     * would overflow to -2,147,483,648; here it yields 2,147,483,648 bytes.
     */
    public static long CMN_PLUS_SIZE = 1024L * 1024 * 2048;

    /**
     * String ids that the build methods assign to entries. isFeatureAvailable and
     * getMaxNofOfRevision compare them against Feature.getId() ignoring case, so "groups" and
     * "GROUPS" match the same entry.
     */
    public static class Features {

        public static String CLOUD_SYNC = "CLOUD_SYNC";

        /**
         * Entries with this id carry only a display label such as "100MB".
         * isMonthlyDataLimitExceeded uses the level's byte allowance, not this text.
         */
        public static String MONTHLY_UPLOADS = "MONTHLY_UPLOADS";

        /**
         * Of the lists built here, only the free list marks this entry available. Premium, plus
         * and pro all end with it set to false.
         */
        public static String ADS = "ADS";

        public static String IMPORT_DATA_DEVICE = "IMPORT_DATA_DEVICE";

        public static String IMPORT_DATA_DRIVE = "IMPORT_DATA_DRIVE";

        public static String EXPORT_DATA_DEVICE = "IMPORT_DATA_DEVICE";

        public static String EXPORT_DATA_DRIVE = "EXPORT_DATA_DRIVE";

        /**
         * Appears in the free, plus and pro lists; buildPremiumFeatures has no entry with this id.
         */
        public static String AUTOMATIC_BACKUP_OPTIONS = "AUTOMATIC_BACKUP_OPTIONS";

        public static String ACCESS_NOTES_OFFLINE = "ACCESS_NOTES_OFFLINE";

        /**
         * The free list marks it unavailable, plus labels it with the unlimited resource text, and
         * pro gives it the text "1".
         */
        public static String SYNC_ACROSS_DEVICES = "SYNC_ACROSS_DEVICES";

        public static String PREMIUM_SUPPORT = "PREMIUM_SUPPORT";

        /**
         * getMaxNofOfRevision reads the int limit from the text of the available entry with this
         * id.
         */
        public static String REVISIONS = "REVISIONS";

        /**
         * Available only in the plus list; the free and pro lists mark it unavailable.
         */
        public static String GROUPS = "GROUPS";
    }

    /**
     * Returns the flag of the first entry whose id equals featureId ignoring case, within the
     * purchased SKU's level. Every other outcome returns true, so ids with no entry are treated as
     * allowed: no level, a null list, no match, or any exception. For example, if the level holds
     * the buildFreeFeatures list, asking for "groups" matches the GROUPS entry and returns false.
     */
    public static boolean isFeatureAvailable(String featureId) {
        try {
            String sku = ObsaVan.getInstance().getPurchasedSku();
            CMNSubscriptionLevel level = ObsaVan.getInstance().getSubscriptionLevelBySku(sku);
            // A SKU that resolves to no level skips the scan entirely and falls through to true.
            if (level != null){
                List<Feature> features = level.getFeatures();
                if(features != null) {
                    for (Feature feature : features) {
                        // Null entries and entries without an id are skipped instead of aborting
                        // the scan. In buildPremiumFeatures only the first two entries have ids,
                        // so the rest can never be matched here.
                        if (feature == null || feature.getId() == null)
                            continue;
                        // The first match wins, and any later entry with the same id is never
                        // consulted.
                        if (feature.getId().equalsIgnoreCase(featureId))
                            return feature.isAvailable();
                    }
                }
            }
        }catch(Exception e){
            // The exception is handed to Utilities and swallowed, so the caller still gets the
            // true fallback below.
            Utilities.handleException(e);
        }
        // Fallback for every unresolved case, so the feature counts as open.
        return true;
    }

    /**
     * Parses the revision limit from the text of the first available REVISIONS entry. A list like
     * buildPlusFeatures yields 4 and buildProFeatures yields 2. In buildFreeFeatures the entry is
     * unavailable and has no text, so the scan falls through to the default.
     */
    public static int getMaxNofOfRevision() {
        try {
            String sku = ObsaVan.getInstance().getPurchasedSku();
            CMNSubscriptionLevel level = ObsaVan.getInstance().getSubscriptionLevelBySku(sku);
            if (level != null){
                List<Feature> features = level.getFeatures();
                if(features != null) {
                    for (Feature feature : features) {
                        if (feature == null)
                            continue;
                        // Availability is tested before the id, unlike in isFeatureAvailable. An
                        // unavailable REVISIONS entry is passed over, and a later available one
                        // could still match.
                        if (feature.isAvailable() &&
                                feature.getId() != null && feature.getId().equalsIgnoreCase(Features.REVISIONS)) {
                            // Text of "4" parses to 4. Non-numeric or null text makes parseInt
                            // throw NumberFormatException, which the catch turns into the default.
                            return Integer.parseInt(feature.getText());
                        }
                    }
                }
            }
        }catch(Exception e){
            Utilities.handleException(e);
        }
        // Default limit when there is no level, no list, no available REVISIONS entry, or the
        // parse fails.
        return 2;
    }

    /**
     * Compares the level's monthly byte allowance with the attachment bytes the database reports
     * for the current month. Reaching the allowance exactly counts as exceeded: with 104,857,600
     * allowed and 104,857,600 used, the >= test returns true. No level, or any exception, reports
     * the limit as not exceeded.
     */
    public static boolean isMonthlyDataLimitExceeded() {

        try {
            CMNSubscriptionLevel level = getUsersSubscriptionLevel();
            if (level != null) {
                long allowedSize = level.getBytesAllowedPerMonth();
                // Queried from the database on each call, so the result reflects attachments
                // stored up to this moment.
                long currentUsedSize = DbHelper.getInstance().getAttachmentsSizeForCurrentMonth();
                if (currentUsedSize >= allowedSize) {
                    // Both figures go into the Crashlytics log, so a later report shows the values
                    // behind the decision.
                    FirebaseCrashlytics.getInstance().log("Current used " + currentUsedSize + " Allowed " + allowedSize);
                    return true;
                }
            }
        }catch(Exception e){
            Utilities.handleException(e);
        }
        return false;
    }
    
    /**
     * Resolves the purchased SKU to its level, using the same two calls the other lookups make
     * inline. Returns null on any exception, and otherwise whatever getSubscriptionLevelBySku
     * returns for that SKU.
     */
    public static CMNSubscriptionLevel getUsersSubscriptionLevel() {

        try {
            String sku = ObsaVan.getInstance().getPurchasedSku();
            return ObsaVan.getInstance().getSubscriptionLevelBySku(sku);
        }catch(Exception e){
            Utilities.handleException(e);
        }
        return null;
    }

    /**
     * Builds a new list on each call, with names and descriptions read from string resources
     * through Utilities.getString. The entries set their fields in differing orders, but only the
     * final value of each setter counts.
     */
    public static List<Feature> buildPremiumFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        // The later setAvailable(false) overrides this true, so the first entry ends unavailable.
        Feature feature = new Feature();
        feature.setAvailable(true);
        // These two numeric ids differ from the Features constants, so lookups by those constants
        // find no entry in this list.
        feature.setId("1");
        feature.setName(Utilities.getString(R.string.ads));
        feature.setAvailable(false);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.cloud_sync));
        feature.setDescription(Utilities.getString(R.string.cloud_sync_desc));
        feature.setId("2");
        feature.setAvailable(true);
        features.add(feature);

        // From here on no entry receives an id; only name, description, text and the availability
        // flag are set.
        feature = new Feature();
        feature.setName(Utilities.getString(R.string.sync_across_devices));
        feature.setDescription(Utilities.getString(R.string.sync_across_devices_desc));
        feature.setText(Utilities.getString(R.string.unlimited));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.monthly_uploads));
        feature.setDescription(Utilities.getString(R.string.monthly_uploads_desc));
        // Display text only; no code here parses it, unlike the REVISIONS text.
        feature.setText("10 GB");
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_desc));
        feature.setDescription(Utilities.getString(R.string.import_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_device));
        feature.setDescription(Utilities.getString(R.string.export_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setDescription(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_drive));
        feature.setDescription(Utilities.getString(R.string.export_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.access_notes_offline));
        feature.setDescription(Utilities.getString(R.string.access_notes_offline_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.premium_support));
        feature.setDescription(Utilities.getString(R.string.premium_support_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.groups));
        feature.setDescription(Utilities.getString(R.string.groups_desc));
        feature.setAvailable(true);
        features.add(feature);

        return features;
    }

    /**
     * Builds the free-tier list with every entry stamped with a Features id, so the lookups can
     * find each one. The ADS entry is available, while sync across devices, premium support,
     * groups and revisions are marked unavailable. Everything else is available.
     */
    public static List<Feature> buildFreeFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        // The second setAvailable call repeats true, so ADS stays available in this tier.
        Feature feature = new Feature();
        feature.setAvailable(true);
        feature.setId(Features.ADS);
        feature.setName(Utilities.getString(R.string.ads));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.cloud_sync));
        feature.setDescription(Utilities.getString(R.string.cloud_sync_desc));
        feature.setId(Features.CLOUD_SYNC);
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.sync_across_devices));
        feature.setId(Features.SYNC_ACROSS_DEVICES);
        feature.setDescription(Utilities.getString(R.string.sync_across_devices_desc));
        feature.setAvailable(false);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.monthly_uploads));
        feature.setId(Features.MONTHLY_UPLOADS);
        feature.setDescription(Utilities.getString(R.string.monthly_uploads_desc));
        feature.setAvailable(true);
        // Label only; nothing in this class parses it.
        feature.setText("100MB");
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_desc));
        feature.setDescription(Utilities.getString(R.string.import_backup_desc));
        feature.setAvailable(true);
        feature.setId(Features.IMPORT_DATA_DEVICE);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_device));
        feature.setDescription(Utilities.getString(R.string.export_backup_desc));
        feature.setAvailable(true);
        feature.setId(Features.EXPORT_DATA_DEVICE);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setId(Features.IMPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.automatic_backup));
        feature.setId(Features.AUTOMATIC_BACKUP_OPTIONS);
        feature.setDescription(Utilities.getString(R.string.automatic_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_drive));
        feature.setId(Features.EXPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.export_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.access_notes_offline));
        feature.setDescription(Utilities.getString(R.string.access_notes_offline_desc));
        feature.setAvailable(true);
        feature.setId(Features.ACCESS_NOTES_OFFLINE);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.premium_support));
        feature.setDescription(Utilities.getString(R.string.premium_support_desc));
        feature.setAvailable(false);
        feature.setId(Features.PREMIUM_SUPPORT);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.groups));
        feature.setDescription(Utilities.getString(R.string.groups_desc));
        feature.setAvailable(false);
        feature.setId(Features.GROUPS);
        features.add(feature);

        // REVISIONS gets no text and is unavailable here, so getMaxNofOfRevision skips it and
        // returns 2.
        feature = new Feature();
        feature.setName(Utilities.getString(R.string.revisions));
        feature.setDescription(Utilities.getString(R.string.revisions_desc));
        feature.setAvailable(false);
        feature.setId(Features.REVISIONS);
        features.add(feature);
        return features;
    }

    /**
     * Builds the plus-tier list: ADS is unavailable and every other entry is available. Device
     * sync carries the unlimited resource text, uploads the label "2GB", and revisions the text
     * "4".
     */
    public static List<Feature> buildPlusFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        // The later setAvailable(false) overrides this true.
        Feature feature = new Feature();
        feature.setAvailable(true);
        feature.setId(Features.ADS);
        feature.setName(Utilities.getString(R.string.ads));
        feature.setAvailable(false);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.cloud_sync));
        feature.setDescription(Utilities.getString(R.string.cloud_sync_desc));
        feature.setId(Features.CLOUD_SYNC);
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.sync_across_devices));
        feature.setId(Features.SYNC_ACROSS_DEVICES);
        feature.setDescription(Utilities.getString(R.string.sync_across_devices_desc));
        // Resource text rather than a number; nothing in this class parses it.
        feature.setText(Utilities.getString(R.string.unlimited));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.monthly_uploads));
        feature.setDescription(Utilities.getString(R.string.monthly_uploads_desc));
        feature.setText("2GB");
        feature.setId(Features.MONTHLY_UPLOADS);
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_desc));
        feature.setId(Features.IMPORT_DATA_DEVICE);
        feature.setDescription(Utilities.getString(R.string.import_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_device));
        feature.setId(Features.EXPORT_DATA_DEVICE);
        feature.setDescription(Utilities.getString(R.string.export_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.automatic_backup));
        feature.setId(Features.AUTOMATIC_BACKUP_OPTIONS);
        feature.setDescription(Utilities.getString(R.string.automatic_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setId(Features.IMPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_drive));
        feature.setId(Features.EXPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.export_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.access_notes_offline));
        feature.setId(Features.ACCESS_NOTES_OFFLINE);
        feature.setDescription(Utilities.getString(R.string.access_notes_offline_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setId(Features.PREMIUM_SUPPORT);
        feature.setName(Utilities.getString(R.string.premium_support));
        feature.setDescription(Utilities.getString(R.string.premium_support_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.groups));
        feature.setId(Features.GROUPS);
        feature.setDescription(Utilities.getString(R.string.groups_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.revisions));
        feature.setDescription(Utilities.getString(R.string.revisions_desc));
        feature.setAvailable(true);
        // getMaxNofOfRevision parses this text, so this tier's limit is 4 revisions.
        feature.setText("4");
        feature.setId(Features.REVISIONS);
        features.add(feature);
        return features;
    }

    /**
     * Builds the pro-tier list: ADS and GROUPS are unavailable and all other entries are
     * available. Device sync carries the text "1", uploads the label "305MB", and revisions the
     * text "2".
     */
    public static List<Feature> buildProFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        // As in the other builders, the later setAvailable(false) decides the flag.
        Feature feature = new Feature();
        feature.setAvailable(true);
        feature.setId(Features.ADS);
        feature.setName(Utilities.getString(R.string.ads));
        feature.setAvailable(false);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.cloud_sync));
        feature.setDescription(Utilities.getString(R.string.cloud_sync_desc));
        feature.setId(Features.CLOUD_SYNC);
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.sync_across_devices));
        feature.setDescription(Utilities.getString(R.string.sync_across_devices_desc));
        // String.valueOf(1) stores the string "1" instead of the unlimited resource text that plus
        // uses.
        feature.setText(String.valueOf(1));
        feature.setAvailable(true);
        feature.setId(Features.SYNC_ACROSS_DEVICES);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.monthly_uploads));
        feature.setDescription(Utilities.getString(R.string.monthly_uploads_desc));
        feature.setText("305MB");
        feature.setId(Features.MONTHLY_UPLOADS);
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setId(Features.IMPORT_DATA_DEVICE);
        feature.setName(Utilities.getString(R.string.import_backup_desc));
        feature.setDescription(Utilities.getString(R.string.import_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_device));
        feature.setId(Features.EXPORT_DATA_DEVICE);
        feature.setDescription(Utilities.getString(R.string.export_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setId(Features.IMPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.import_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.export_data_drive));
        feature.setId(Features.EXPORT_DATA_DRIVE);
        feature.setDescription(Utilities.getString(R.string.export_backup_drive_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.automatic_backup));
        feature.setId(Features.AUTOMATIC_BACKUP_OPTIONS);
        feature.setDescription(Utilities.getString(R.string.automatic_backup_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.access_notes_offline));
        feature.setId(Features.ACCESS_NOTES_OFFLINE);
        feature.setDescription(Utilities.getString(R.string.access_notes_offline_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.premium_support));
        feature.setId(Features.PREMIUM_SUPPORT);
        feature.setDescription(Utilities.getString(R.string.premium_support_desc));
        feature.setAvailable(true);
        features.add(feature);

        feature = new Feature();
        feature.setId(Features.GROUPS);
        feature.setName(Utilities.getString(R.string.groups));
        feature.setDescription(Utilities.getString(R.string.groups_desc));
        // GROUPS is unavailable here, so isFeatureAvailable returns false for it in this tier.
        feature.setAvailable(false);
        features.add(feature);

        feature = new Feature();
        feature.setName(Utilities.getString(R.string.revisions));
        feature.setDescription(Utilities.getString(R.string.revisions_desc));
        feature.setAvailable(true);
        // Parsed to 2, the same value getMaxNofOfRevision returns by default, so this tier's limit
        // equals the fallback.
        feature.setText("2");
        feature.setId(Features.REVISIONS);
        features.add(feature);
        return features;
    }

    /**
     * Tells the user the chosen plan is already selected. Both buttons only dismiss the dialog,
     * and the context must be able to show a dialog window, such as an Activity.
     */
    public static void showAlreadySelectedDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.info)
                .content(R.string.plan_already_selected)
                .positiveText(R.string.ok)
                .negativeText(R.string.dialog_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * Tells the user a feature is locked. The positive button closes the dialog and opens
     * SubscriptionPlansActivity, while the negative button only closes it.
     */
    public static void showFeatureNotAvailableDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.info)
                .content(R.string.feature_not_available)
                .positiveText(R.string.upgrade)
                .negativeText(R.string.dialog_close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        // Dismissing before the launch means the dialog is gone when the user
                        // returns from the plans screen.
                        dialog.dismiss();
                        // The listener captures the caller's context and uses it both to build the
                        // intent and to start the activity.
                        Intent launchSubscriptionInfo = new Intent(context, SubscriptionPlansActivity.class);
                        context.startActivity(launchSubscriptionInfo);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
