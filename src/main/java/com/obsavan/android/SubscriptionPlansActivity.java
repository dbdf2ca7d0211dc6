/*
 * Shows the subscription plans as swipeable tabs and starts Play Billing purchases for the plan a
 * user picks. onCreate connects billing through the ObsaVan singleton if it is not already
 * connected, builds a three-page pager of PlaceholderFragment pages, and starts StatsTask to read
 * attachment sizes from DbHelper off the UI thread. Those sizes go into static fields that each
 * page reads when its view is built. A plan dialog in a page calls initiatePurchase, which
 * connects billing if needed and then startPurchase, which registers the activity as the
 * singleton's PurchaseCompletedListener until onDestroy clears it.
 */
package com.obsavan.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.FeaturesHelper;
import com.obsavan.android.listeners.PurchaseCompletedListener;
import com.obsavan.android.models.CMNSubscriptionLevel;
import com.obsavan.android.models.adapters.FeaturesAdapter;
import com.obsavan.android.models.misc.SimpleDividerItemDecoration;
import com.obsavan.android.utils.Utilities;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Receives purchase results through onPurchaseCompleted, but only while it is registered:
 * startPurchase sets it on the singleton just before querying SKUs, and onDestroy unsets it.
 */
public class SubscriptionPlansActivity extends BaseActivity implements PurchaseCompletedListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Total attachment bytes from DbHelper.getAttachmentsSize, written by StatsTask.onPostExecute
     * on the UI thread and read by every page in onCreateView. Being static, it is zero in a fresh
     * process until the task finishes, and it keeps the last value after the activity closes.
     */
    public static long currentUsage;
    /**
     * Attachment bytes for the current month, from DbHelper.getAttachmentsSizeForCurrentMonth; it
     * is set together with currentUsage and shown on each page the same way.
     */
    public static long currentMonthlyUsage;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @BindView(R.id.appbar)
    AppBarLayout appBarLayout;


    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_plans);
        // Binding must follow setContentView so the toolbar field resolves before
        // setSupportActionBar uses it on the next line.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The up arrow sends android.R.id.home, which onOptionsItemSelected answers by finishing
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The pager asks the adapter for pages lazily; positions 0 to 2 become sections 1 to 3
        // through SectionsPagerAdapter.getItem.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // The two listeners link tabs and pager both ways: a swipe moves the tab indicator, and a
        // tab tap moves the pager to that page.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // The billing connection is shared through the ObsaVan singleton, so it is only
        // started when not already connected.
        if(!ObsaVan.getInstance().isBillingAlreadyConnected()) {
            // Only when the singleton reports no connection; otherwise the existing connection is
            // reused and no setup callback runs here.
            ObsaVan.getInstance().connectToGoogleBilling(this, true, new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // The setup result can arrive after the user has left the screen, so nothing
                    // is done for a finishing activity, which also keeps a dialog from being shown
                    // on it.
                    if (!SubscriptionPlansActivity.this.isFinishing()) {

                        // The singleton sees every setup result before this screen branches on it.
                        ObsaVan.getInstance().handleBillingResult(billingResult);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // On a successful setup the singleton is asked to query with that same
                            // result.
                            ObsaVan.getInstance().querySkuAndPurchase(billingResult);
                        } else {
                            // On any other response code an error dialog appears whose only button
                            // closes this screen, so plans are not left open without billing.
                            new MaterialDialog.Builder(SubscriptionPlansActivity.this)
                                    .iconRes(R.mipmap.ic_launcher)
                                    .title(R.string.error)
                                    .positiveText(R.string.ok)
                                    .content(R.string.error)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.dismiss();
                                            SubscriptionPlansActivity.this.finish();
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost connection is reported to the singleton, which owns the shared
                    // connection state.
                    ObsaVan.getInstance().handleBillingDisconnected();
                }
            });
        }

        (new StatsTask(this)).execute();

        // The analytics event is sent through the inherited logEvent each time onCreate runs, so a
        // recreated activity logs it again.
        final Bundle params = new Bundle();
        params.putString("content_type", "OPEN_SUBSCRIPTIONS");
        logEvent("select_content", params);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Returning true marks the home item as handled so the superclass does not process it
            // too.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Expects billing setup to have finished; both callers in initiatePurchase reach it only on a
     * connected or successful setup. With no billing client it logs the PURCHASE_CLIENT_NULL
     * marker and returns without telling the user.
     */
    private void startPurchase(String sku) {
        Bundle params = new Bundle();
        if(ObsaVan.getInstance().getBillingClient() != null) {
            // The SKU is logged as both item id and item name.
            params.putString("item_id",sku);
            params.putString("item_name",sku);
            logEvent("select_item", params);
            // The listener is set before the SKU query so a purchase finishing from that query
            // reaches onPurchaseCompleted on this activity.
            ObsaVan.getInstance().setPurchaseCompletedListener(this);
            ObsaVan.getInstance().querySKUS(sku, this, true);
        } else {
            params.putString("item_id","PURCHASE_CLIENT_NULL");
            params.putString("item_name","PURCHASE_CLIENT_NULL");
            logEvent("select_item", params);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the listener before teardown stops the singleton from calling back into a
        // destroyed activity.
        ObsaVan.getInstance().setPurchaseCompletedListener(null);
        super.onDestroy();
    }

    /**
     * Entry point for the plan dialogs in the pages. It returns silently when the SKU equals the
     * user's current one ignoring case; for example a current "cmn_plus" and a requested
     * "CMN_PLUS" start nothing.
     */
    public void initiatePurchase(String sku) {
        CMNSubscriptionLevel usersSubscriptionLevel = FeaturesHelper.getUsersSubscriptionLevel();
        // nothing to buy if the user already has this plan
        if((usersSubscriptionLevel != null && usersSubscriptionLevel.getSku() != null
                && usersSubscriptionLevel.getSku().equalsIgnoreCase(sku)))
           return;

        // A live connection goes straight to startPurchase; otherwise a connection is opened first
        // and startPurchase runs from its setup callback.
        if(ObsaVan.getInstance().isBillingAlreadyConnected()) {
            startPurchase(sku);
        } else {
            ObsaVan.getInstance().connectToGoogleBilling(this, true, new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // The setup result is passed to the singleton first, as in onCreate, and only
                    // an OK response continues to the purchase.
                    ObsaVan.getInstance().handleBillingResult(billingResult);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        startPurchase(sku);
                    } else {
                        // runOnUiThread posts the error dialog to the UI thread, or runs it at
                        // once if already there.
                        runOnUiThread(() -> Utilities.showMessageDialog(SubscriptionPlansActivity.this,R.string.error,R.string.error));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    ObsaVan.getInstance().handleBillingDisconnected();
                }
            });
        }
    }

    @Override
    public void onPurchaseCompleted(String sku, boolean userCancelled) {

        if(!isFinishing() && !userCancelled) {
            Bundle params = new Bundle();
            params.putString("item_id",sku);
            params.putString("item_name",sku);
            logEvent("purchase", params);
            new MaterialDialog.Builder(this)
                    .content(R.string.purchase_complete_success)
                    .positiveText(R.string.dialog_close).build().show();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stays null when no plan level is found for the section, and the RecyclerView is then
         * given a null adapter and lists no features.
         */
        private FeaturesAdapter featuresAdapter;
        /**
         * The plan level for this page, chosen by section number in onCreateView and used as the
         * source of the feature list.
         */
        private CMNSubscriptionLevel cmnSubscriptionLevel;



        /**
         * Fragments need a public no-argument constructor so the framework can recreate them; the
         * section number therefore travels in the arguments Bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Arguments survive fragment recreation, so onCreateView always reads the section
            // number from them rather than from a field.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void setUserVisibleHint(final boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
        }

        /**
         * Builds a title-less dialog for the "cmn_remove_ads" plan, fills its price views from the
         * singleton's level for that SKU, and starts the purchase when Next is tapped. If the
         * level is missing, both price views keep their layout text.
         */
        private void showProDialog() {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_pro);


            TextView textViewNext = (TextView) dialog.findViewById(R.id.tv_next);
            TextView textViewCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

            TextView textViewPrice = (TextView) dialog.findViewById(R.id.tv_price);
            TextView textViewOriginalPrice = (TextView) dialog.findViewById(R.id.tv_original_price);

            CMNSubscriptionLevel removeAds = ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_remove_ads");

            if(removeAds != null) {
                textViewPrice.setText(removeAds.getPrice());
                // The original price is shown struck through only when it exists and differs from
                // the current price ignoring case; for example "$2.99" against "$1.99" is shown
                // crossed out, while a null or equal one hides the view.
                if(removeAds.getOriginalPrice() != null && !removeAds.getOriginalPrice().equalsIgnoreCase(removeAds.getPrice())) {
                    textViewOriginalPrice.setText(removeAds.getOriginalPrice());
                    // OR-ing the flag keeps any paint flags already set on the view.
                    textViewOriginalPrice.setPaintFlags(textViewOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textViewOriginalPrice.setVisibility(View.GONE);
                }
            }

            textViewNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before anything else; the checks that follow cover a
                    // fragment no longer attached (getActivity returns null), a finishing host, or
                    // a host of another type that the cast would fail on.
                    dialog.dismiss();

                    Activity activity = getActivity();
                    if(activity != null && !activity.isFinishing() && activity instanceof SubscriptionPlansActivity) {
                        ((SubscriptionPlansActivity)activity).initiatePurchase("cmn_remove_ads");
                    }
                }
            });

            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        /**
         * Builds the dialog for the monthly "cmn_plus" and yearly "cmn_plus_yearly" plans. Each
         * price line ends with "current plan" when it matches the user's SKU, or with the
         * per-month or per-year label otherwise, and planSelectedByUser records whether either
         * matched so the manage-subscription link is shown only then.
         */
        private void showPlusDialog() {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_plus);

            TextView textViewNext = (TextView) dialog.findViewById(R.id.tv_next);
            TextView textViewCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
            TextView textViewManageSubscription = (TextView) dialog.findViewById(R.id.tv_manage_subscription);

            RadioButton radioButtonMonthly = (RadioButton) dialog.findViewById(R.id.radio_monthly);
            RadioButton radioButtonYearly = (RadioButton) dialog.findViewById(R.id.radio_yearly);

            TextView textViewMonthly = (TextView) dialog.findViewById(R.id.tv_monthly);
            TextView textViewMonthlyOriginalPrice = (TextView) dialog.findViewById(R.id.tv_monthly_original_price);
            TextView textViewYearly = (TextView) dialog.findViewById(R.id.tv_yearly);
            TextView textViewYearlyOriginalPrice = (TextView) dialog.findViewById(R.id.tv_yearly_original_price);

            CMNSubscriptionLevel usersSubscriptionLevel = FeaturesHelper.getUsersSubscriptionLevel();
            CMNSubscriptionLevel cmnSubscriptionMonthly =  ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_plus");
            CMNSubscriptionLevel cmnSubscriptionYearly =  ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_plus_yearly");

            boolean planSelectedByUser = false;

            if(cmnSubscriptionMonthly != null) {
                if(usersSubscriptionLevel != null && usersSubscriptionLevel.getSku() != null && usersSubscriptionLevel.getSku().equalsIgnoreCase(cmnSubscriptionMonthly.getSku())) {
                    textViewMonthly.setText(cmnSubscriptionMonthly.getPrice() + "(" +  Utilities.getString(R.string.current_plan) + ")");
                    planSelectedByUser = true;
                } else {
                    textViewMonthly.setText(cmnSubscriptionMonthly.getPrice() + "(" +  Utilities.getString(R.string.per_month) + ")");
                }
                // Same rule as in the remove-ads dialog: a missing original price, or one equal to
                // the price ignoring case, hides the struck-through view.
                if(cmnSubscriptionMonthly.getOriginalPrice() != null && !cmnSubscriptionMonthly.getOriginalPrice().equalsIgnoreCase(cmnSubscriptionMonthly.getPrice())) {
                    textViewMonthlyOriginalPrice.setText(cmnSubscriptionMonthly.getOriginalPrice() + "(" +  Utilities.getString(R.string.per_month) + ")");
                    textViewMonthlyOriginalPrice.setPaintFlags(textViewMonthlyOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textViewMonthlyOriginalPrice.setVisibility(View.GONE);
                }
            }

            if(cmnSubscriptionYearly != null) {

                if(usersSubscriptionLevel != null && usersSubscriptionLevel.getSku() != null && usersSubscriptionLevel.getSku().equalsIgnoreCase(cmnSubscriptionYearly.getSku())) {
                    textViewYearly.setText(cmnSubscriptionYearly.getPrice() + "(" +  Utilities.getString(R.string.current_plan) + ")");
                    planSelectedByUser = true;
                } else {
                    textViewYearly.setText(cmnSubscriptionYearly.getPrice() + "(" +  Utilities.getString(R.string.per_year) + ")");
                }
                if(cmnSubscriptionYearly.getOriginalPrice() != null && !cmnSubscriptionYearly.getOriginalPrice().equalsIgnoreCase(cmnSubscriptionYearly.getPrice())) {
                    textViewYearlyOriginalPrice.setText(cmnSubscriptionYearly.getOriginalPrice() + "(" +  Utilities.getString(R.string.per_year) + ")");
                    textViewYearlyOriginalPrice.setPaintFlags(textViewYearlyOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textViewYearlyOriginalPrice.setVisibility(View.GONE);
                }

            }

            // Each listener unchecks the other button, so at most one stays checked; the unchecked
            // button's listener then gets checked=false and does nothing, so the calls do not
            // loop.
            radioButtonMonthly.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked)
                    radioButtonYearly.setChecked(false);
            });
            radioButtonYearly.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked)
                    radioButtonMonthly.setChecked(false);
            });

            // The monthly plan is bought only when its button is checked; in every other case,
            // including neither button checked, the yearly SKU is chosen. The user's SKU is
            // checked again at tap time, and a match shows the already-selected dialog instead of
            // buying.
            textViewNext.setOnClickListener(view -> {
                dialog.dismiss();

                Activity activity = getActivity();
                if(activity != null && !activity.isFinishing() && activity instanceof SubscriptionPlansActivity) {

                    if(radioButtonMonthly.isChecked()) {

                        if(FeaturesHelper.getUsersSubscriptionLevel() != null && FeaturesHelper.getUsersSubscriptionLevel().getSku() != null
                                && FeaturesHelper.getUsersSubscriptionLevel().getSku().equalsIgnoreCase("cmn_plus")) {
                            FeaturesHelper.showAlreadySelectedDialog(getActivity());
                        } else {
                            ((SubscriptionPlansActivity)activity).initiatePurchase("cmn_plus");
                        }
                    } else {

                        if(FeaturesHelper.getUsersSubscriptionLevel() != null && FeaturesHelper.getUsersSubscriptionLevel().getSku() != null
                                && FeaturesHelper.getUsersSubscriptionLevel().getSku().equalsIgnoreCase("cmn_plus_yearly")) {
                            FeaturesHelper.showAlreadySelectedDialog(getActivity());
                        } else {
                            ((SubscriptionPlansActivity)activity).initiatePurchase("cmn_plus_yearly");
                        }
                    }
                }
            });

            if(planSelectedByUser) {
                if(textViewManageSubscription != null) {
                    // The lambda needs an effectively final copy of the level; planSelectedByUser
                    // being true means it is non-null with a SKU.
                    final CMNSubscriptionLevel finalUsersSubscriptionLevel = usersSubscriptionLevel;
                    textViewManageSubscription.setOnClickListener(view -> {
                        // Opens the Play subscription management page for the user's SKU and this
                        // app's package in a new task.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + finalUsersSubscriptionLevel.getSku() +
                                "&package=" + ObsaVan.getInstance().getPackageName()));
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(in);

                    });
                }
            } else {
                // Hidden when the user holds neither plus plan, because the link targets the
                // current subscription.
                textViewManageSubscription.setVisibility(View.GONE);
            }

            textViewCancel.setOnClickListener(view -> dialog.dismiss());

            dialog.show();
        }

        /**
         * Builds the dialog for the "cmn_premium" plans and fills in prices only for levels that
         * exist. Next starts no purchase; it closes the dialog and shows a toast.
         */
        private void showPremiumDialog() {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_premium);


            TextView textViewNext = (TextView) dialog.findViewById(R.id.tv_next);
            TextView textViewCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

            RadioButton radioButtonMonthly = (RadioButton) dialog.findViewById(R.id.radio_monthly);
            RadioButton radioButtonYearly = (RadioButton) dialog.findViewById(R.id.radio_yearly);

            TextView textViewMonthly = (TextView) dialog.findViewById(R.id.tv_monthly);
            TextView textViewYearly = (TextView) dialog.findViewById(R.id.tv_yearly);

            CMNSubscriptionLevel cmnSubscriptionMonthly =  ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_premium");
            CMNSubscriptionLevel cmnSubscriptionYearly =  ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_premium_yearly");

            if(cmnSubscriptionMonthly != null) {
                textViewMonthly.setText(cmnSubscriptionMonthly.getPrice());
            }

            if(cmnSubscriptionYearly != null) {
                textViewYearly.setText(cmnSubscriptionYearly.getPrice());
            }

            // Same mutual unchecking as in the plus dialog, keeping at most one period selected.
            radioButtonMonthly.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked)
                    radioButtonYearly.setChecked(false);
            });
            radioButtonYearly.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked)
                    radioButtonMonthly.setChecked(false);
            });

            textViewNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(),"Purchase not available as app not deployed as beta on google play.",Toast.LENGTH_SHORT).show();
                }
            });

            textViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }


        /**
         * Builds one plan page: the section number picks the plan level, the select button's text,
         * color and tap action, and the feature list. The usage labels keep their layout text and
         * append " : " and the static byte counts formatted by Formatter.formatShortFileSize as
         * short sizes such as kilobytes or megabytes, so a page built before StatsTask finishes
         * shows zero.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_subscription_plans, container, false);

            Button selectButton = (Button) rootView.findViewById(R.id.btn_select);
            TextView currentUsageTV = (TextView) rootView.findViewById(R.id.current_usage);
            TextView currentMonthlyUsageTv = (TextView) rootView.findViewById(R.id.current_usage_monthly);
            int sectionNumber =getArguments().getInt(ARG_SECTION_NUMBER);

            CMNSubscriptionLevel usersSubscriptionLevel = FeaturesHelper.getUsersSubscriptionLevel();
            currentUsageTV.setText(currentUsageTV.getText() + " : " + Formatter.formatShortFileSize(ObsaVan.getInstance(), currentUsage));
            currentMonthlyUsageTv.setText(currentMonthlyUsageTv.getText() + " : " + Formatter.formatShortFileSize(ObsaVan.getInstance(), currentMonthlyUsage));

            if(sectionNumber == 1) {
                this.cmnSubscriptionLevel =  ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_free");
                // the free plan has no click action
                if(usersSubscriptionLevel != null && cmnSubscriptionLevel != null &&
                        usersSubscriptionLevel.getSku().equalsIgnoreCase(cmnSubscriptionLevel.getSku())) {
                    // The button shows the user's own level text with a current-plan line beneath
                    // it.
                    selectButton.setText(usersSubscriptionLevel.getText() + "\n" + Utilities.getString(R.string.current_plan));
                } else {
                    selectButton.setText(cmnSubscriptionLevel.getText());
                }
                selectButton.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.green));
            } else if(sectionNumber == 2) {
               // Section 2 is the remove-ads plan; tapping its button opens the pro dialog unless
               // the user already holds that SKU, in which case the already-selected dialog
               // appears.
               this.cmnSubscriptionLevel = ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_remove_ads");
                if(usersSubscriptionLevel != null && cmnSubscriptionLevel != null &&
                        usersSubscriptionLevel.getSku().equalsIgnoreCase(this.cmnSubscriptionLevel.getSku())) {
                    selectButton.setText(usersSubscriptionLevel.getText() + "\n" + Utilities.getString(R.string.current_plan));
                } else {
                    selectButton.setText(R.string.pro);
                }
                selectButton.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.colorAccent));

                selectButton.setOnClickListener(view -> {

                    if(FeaturesHelper.getUsersSubscriptionLevel() != null && FeaturesHelper.getUsersSubscriptionLevel().getSku() != null
                            && FeaturesHelper.getUsersSubscriptionLevel().getSku().equalsIgnoreCase("cmn_remove_ads")) {
                        FeaturesHelper.showAlreadySelectedDialog(getActivity());
                    } else {
                        showProDialog();
                    }
                });

            } else if(sectionNumber == 3) {
               // Section 3 shows the monthly plus level and marks it current only for "cmn_plus";
               // its button always opens the plus dialog, which deals with both the monthly and
               // yearly SKUs.
               this.cmnSubscriptionLevel = ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_plus");
                if(usersSubscriptionLevel != null && cmnSubscriptionLevel != null &&
                        usersSubscriptionLevel.getSku().equalsIgnoreCase(this.cmnSubscriptionLevel.getSku())) {
                    selectButton.setText(usersSubscriptionLevel.getText() + "\n" + Utilities.getString(R.string.current_plan));
                } else {
                    selectButton.setText(R.string.plus);
                }
                selectButton.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.com_facebook_blue));

                selectButton.setOnClickListener(view -> showPlusDialog());
            } else {
                // Every other section number gets the premium page, whose dialog starts no
                // purchase.
                selectButton.setOnClickListener(view -> showPremiumDialog());
                selectButton.setText(R.string.premium);
                selectButton.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.green));
                this.cmnSubscriptionLevel = ObsaVan.getInstance().getSubscriptionLevelBySku("cmn_premium");
            }

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.features_view);
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The feature list comes from the chosen level; without one the adapter stays unset.
            if(cmnSubscriptionLevel != null) {
                featuresAdapter = new FeaturesAdapter(cmnSubscriptionLevel.getFeatures(),getActivity());
            }
            recyclerView.setLayoutManager(layoutManager);
            // Adds a divider between feature rows.
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
            recyclerView.setAdapter(featuresAdapter);

            return rootView;
        }
    }

    /**
     * A {@link androidx.fragment.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager positions count from 0 and sections from 1, so position 2 becomes section 3, the
         * plus page.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }

    /**
     * Holds the activity only weakly, and as a static nested class has no hidden outer reference,
     * so a running query does not keep a closed screen in memory.
     */
    private static class StatsTask extends AsyncTask<Void, Void, Long[]> {
        private final WeakReference<SubscriptionPlansActivity> subscriptionPlansActivityWeakReference;

        public StatsTask(SubscriptionPlansActivity context) {
            subscriptionPlansActivityWeakReference = new WeakReference<SubscriptionPlansActivity>(context);
        }

        @Override
        protected Long[] doInBackground(Void... voids) {

            // Both database reads run on a background thread so the UI thread is not blocked.
            Long currentMaxSizeUsage = DbHelper.getInstance().getAttachmentsSize();
            Long monthlyMaxSizeUsage = DbHelper.getInstance().getAttachmentsSizeForCurrentMonth();

            return new Long[]{currentMaxSizeUsage,monthlyMaxSizeUsage};
        }

        @Override
        protected void onPostExecute(Long[] longs) {

            // Results are applied only if the activity still exists and is not finishing; the
            // sizes go into the static fields before the adapter is notified.
            if(subscriptionPlansActivityWeakReference.get() != null && !subscriptionPlansActivityWeakReference.get().isFinishing()) {
                currentUsage = longs[0];
                currentMonthlyUsage = longs[1];
                // The pager is told its data changed once the usage totals have been stored.
                if(subscriptionPlansActivityWeakReference.get().mSectionsPagerAdapter != null) {
                    subscriptionPlansActivityWeakReference.get().mSectionsPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
