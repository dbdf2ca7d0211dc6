/*
 * Edits an existing category or creates a new one, covering its name, description, color, parent
 * category and image. onCreate loads the category named by the "category" intent extra, or makes a
 * new one with a random palette color, and populateViews fills the form. A picked image goes from
 * the photo picker to a private file copy, then to the crop screen (its result arrives in
 * onActivityResult), and finally to insertImageAndUpload, which turns it into an attachment. The
 * fields category, selectedColor, removeImage and replacedImage hold pending edits until
 * saveCategory writes them and posts a CategoriesUpdatedEvent. A lazily built overlay with a
 * spinner covers the screen while background work runs.
 */
package com.obsavan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.bumptech.glide.request.RequestOptions;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.commons.models.BaseCategory;
import com.obsavan.android.databinding.ActivityCategoryBinding;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.adapters.ListCategoryAdapter;
import com.obsavan.android.utils.BitmapHelper;
import com.obsavan.android.utils.KeyboardUtils;
import com.obsavan.android.utils.Navigation;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.obsavan.glidelib.GlideApp;
import com.melvora.common.utils.CropUtils;
import com.melvora.data.media.MiMedia;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.feio.android.simplegallery.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class CategoryActivity extends AppCompatActivity {
    private ActivityCategoryBinding binding;
    /**
     * Category being edited; only its in-memory copy changes until saveCategory, which replaces it
     * with the result of updateCategory.
     */
    Category category;
    /**
     * Value of the "category" intent extra; absent when a new category is being created.
     */
    String categoryId;
    /**
     * Parent picker dialog, kept so onCategoryClick can dismiss it after a choice.
     */
    MaterialDialog dialogCategory;
    /**
     * Registered in onCreate, because AndroidX requires result launchers to be registered before
     * the activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> launcher;
    /**
     * Overlay built on the first showProgressBar call and reused afterwards; progressMessageView
     * is its text line.
     */
    private LinearLayout progressBarLayout;
    private TextView progressMessageView;
    /**
     * Color chosen in the dialog as an int; 0 means no choice, which onColorRemove also produces.
     */
    private int selectedColor;
    /**
     * Set by removeImage and cleared when a new image is inserted; the stored attachment is
     * deleted only in saveCategory.
     */
    private boolean removeImage = false;
    /**
     * The category's earlier image after it has been replaced in this session, deleted by
     * saveCategory.
     */
    private Attachment replacedImage;
    /**
     * Debounces the search box of the parent picker.
     */
    Handler searchHandler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language chosen by LanguageHelper before super receives
        // it, so resources load in that language.
        Context context = LanguageHelper.updateLanguage(newBase, null);
        super.attachBaseContext(context);
        LanguageHelper.updateContextConfigFromContext(context, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to drop the title bar is only reported, and the layout is still set up.
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        binding = ActivityCategoryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // The picker delivers a null uri when the user leaves without choosing an image.
            if (uri != null) {
                onActivityResultManageReceivedFiles(uri);
            }
        });

        // Loads the category to edit, or prepares a new one with a random color
        categoryId = getIntent().getStringExtra("category");
        category = DbHelper.getInstance().getCategory(categoryId);
        // No stored category matches the id, so a new unsaved category is prepared.
        if (category == null) {
            category = new Category();
            category.setColor(String.valueOf(getRandomPaletteColor()));
        }
        // The color is stored as the decimal string of an ARGB int, so "-16777216" becomes that
        // int; a null or empty string gives 0.
        selectedColor = TextUtils.isEmpty(category.getColor()) ? 0 : Integer.parseInt(category.getColor());

        binding.btnImage.setOnClickListener(v -> chooseImage());
        binding.ivRemoveImage.setOnClickListener(v -> removeImage());
        binding.ivCross.setOnClickListener(v -> removeParent());
        binding.close.setOnClickListener(v -> close());
        binding.save.setOnClickListener(v -> saveCategory());
        populateViews();

        // A new category created while browsing a category gets it as parent
        if (Navigation.getNavigationType() == 6) {
            if (category == null || category.getId() == null) {
                Category parent = DbHelper.getInstance().getCategory(Navigation.getCategory());
                if (parent != null) {
                    validateSelectParent(parent, false);
                }
            }
        }
    }

    /**
     * Only flags the removal and resets the preview; closing without saving keeps the stored
     * image.
     */
    private void removeImage() {
        removeImage = true;
        binding.ivRemoveImage.setVisibility(View.GONE);
        binding.btnImage.setImageResource(R.drawable.ic_folder_black_filled);
    }

    /**
     * Picks a uniformly random entry of material_colors; the array must be non-empty, or nextInt
     * throws.
     */
    private int getRandomPaletteColor() {
        int[] paletteArray = getResources().getIntArray(R.array.material_colors);
        return paletteArray[new Random().nextInt(paletteArray.length)];
    }

    /**
     * Skips the request while the activity is finishing or the application instance is absent, and
     * asks the picker for images only.
     */
    private void chooseImage() {
        if (!isFinishing() && ObsaVan.getInstance() != null) {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build();
            launcher.launch(request);
        }
    }

    /**
     * Applies the parent and returns true only when all three checks pass; showErrors decides
     * whether a rejection shows a dialog. Example: a category at hierarchy level 2 with a parent
     * whose up level is 3 gives 5, which is over 4 and rejected, while 2 + 2 = 4 passes.
     */
    private boolean validateSelectParent(Category parent, boolean showErrors) {
        // Limits the nesting depth of categories
        if (Utilities.getCategoryHierarchyLevel(this.category) + Utilities.getParentUpLevel(parent) > 4) {
            if (showErrors) {
                Utilities.showMessageDialog(this, R.string.error, R.string.notebook_nesting);
            }
            return false;
        }
        // A child of the category can't become its parent
        try {
            // Compares the candidate's own parent id with this category's id, ignoring case.
            if (this.category != null && parent.getParentId() != null
                    && parent.getParentId().equalsIgnoreCase(this.category.getId())) {
                if (showErrors) {
                    Utilities.showMessageDialog(this, R.string.error, R.string.note_assign_parent_child_error);
                }
                return false;
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        }
        // A category can't be its own parent
        if (this.category != null && this.category.getId() != null && parent.getId() != null
                && this.category.getId().equalsIgnoreCase(parent.getId())) {
            if (showErrors) {
                Utilities.showMessageDialog(this, R.string.error, R.string.can_not_assign_to_self);
            }
            return false;
        }
        // The parent link is kept in memory only and is written when the category is saved.
        this.category.setParentId(parent.getId());
        binding.tvParentNotebook.setText(parent.getName());
        binding.ivCross.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the image crop screen
        if (data != null && requestCode == CropUtils.CROP_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            onCropComplete(data);
        }
    }

    private void onCropComplete(Intent data) {
        // The crop screen returns the cropped media in the "mediaPreview" extra.
        if (data.hasExtra("mediaPreview")) {
            MiMedia media = data.getParcelableExtra("mediaPreview");
            if (media != null) {
                insertImageAndUpload(media.getUri());
            }
        }
    }

    private void onActivityResultManageReceivedFiles(Uri uri) {
        showProgressBar(R.string.please_wait);
        if (uri != null) {
            // Copies the picked image to a private file, then opens the crop screen
            Maybe.fromCallable(() -> {
                try {
                    String extension = StorageHelper.getFileExtensionFromUri(ObsaVan.getAppContext(), uri);
                    if (StringUtils.isEmpty(extension)) {
                        extension = ".jpeg";
                    }
                    String suffix = !extension.trim().startsWith(".") ? "." + extension.trim() : extension;
                    return StorageHelper.createExternalStoragePrivateFile(ObsaVan.getAppContext(), uri, suffix);
                } catch (Exception e) {
                    Utilities.handleException(e);
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(file -> {
                hideProgressBar();
                if (file != null) {
                    try {
                        // When the crop screen cannot be opened, the uncropped copy is used
                        // directly as the image.
                        CropUtils.INSTANCE.beginCrop(this, Uri.fromFile(file));
                    } catch (Exception e) {
                        Utilities.handleException(e);
                        insertImageAndUpload(Uri.fromFile(file));
                    }
                }
            }).doOnComplete(() -> hideProgressBar()).doOnError(e -> hideProgressBar()).subscribe();
        }
    }

    /**
     * Builds the attachment and a preview bitmap on the io scheduler, then swaps the category
     * image on the main thread. Any failure returns null, which completes the Maybe empty, so
     * doOnComplete shows the error message.
     */
    private void insertImageAndUpload(Uri uri) {
        if (uri != null) {
            // A newly inserted image supersedes an earlier removal request.
            removeImage = false;
            showProgressBar(R.string.please_wait);
            Maybe.fromCallable(() -> {
                try {
                    Attachment attachment = Utilities.compressAndAddImage(uri);
                    if (attachment != null && attachment.getUri() != null) {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), attachment.getUri());
                        return new Pair<>(attachment, bitmap);
                    }
                } catch (Exception e) {
                    Utilities.handleException(e);
                }
                return null;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(pair -> {
                hideProgressBar();
                if (pair != null) {
                    Attachment newImage = (Attachment) pair.first;
                    // Replaces the previous category image
                    if (category.getCategoryImage() != null) {
                        // The stored image attachment is deleted when the category is saved, while
                        // an unsaved image picked earlier is deleted here.
                        if (replacedImage == null) {
                            replacedImage = category.getCategoryImage();
                        } else {
                            // Example: with stored image A, picking B keeps A in replacedImage for
                            // deletion at save time, and then picking C deletes the unsaved B
                            // right away.
                            DbHelper.getInstance().deleteAttachment(category.getCategoryImage());
                        }
                    }
                    category.setCategoryImage(newImage);
                    binding.ivRemoveImage.setVisibility(View.VISIBLE);
                    try {
                        // A failure to show the preview is only reported; the new image stays
                        // assigned to the category.
                        binding.btnImage.setImageBitmap((Bitmap) pair.second);
                    } catch (Exception e) {
                        Utilities.handleException(e);
                    }
                } else {
                    Utilities.showMessage(this, R.string.error);
                }
            }).doOnComplete(() -> {
                hideProgressBar();
                Utilities.showMessage(this, R.string.error);
            }).doOnError(e -> hideProgressBar()).subscribe();
        }
    }

    /**
     * Loads and sorts the candidate categories on the app's background scheduler, then shows them
     * in a searchable dialog on the main thread.
     */
    void selectParent() {
        showProgressBar(R.string.please_wait);
        Observable.fromCallable(() -> {
            List<Category> categories = new ArrayList<>();
            try {
                // Any failure while loading leaves the list empty, so the dialog still opens with
                // no entries.
                categories = Utilities.getCategoriesIncludingChild(category.getId());
                categories = Utilities.sortCategories(categories);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
            return categories;
        }).subscribeOn(ObsaVan.getInstance().getBackgroundScheduler()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories -> {
        // Drops the result if the activity finished while the list was loading, so no dialog is
        // shown on a closing screen.
        if (isFinishing()) {
            return;
        }

        // Hide progress bar
        hideProgressBar();
        if (categories != null) {

            // Prepare dialog to select parent category
            ListCategoryAdapter adapter = new ListCategoryAdapter(CategoryActivity.this, categories, "", true);
            dialogCategory = new MaterialDialog.Builder(CategoryActivity.this).iconRes(R.mipmap.ic_launcher)
                    .title(R.string.parent_notebook)
                    .adapter(adapter, new LinearLayoutManager(this))
                    .searchHint(R.string.search)
                    .searchCallback((dialog, charSequence) -> {

                                // Removes pending messages in handler (for the case that the user inserts characters quickly)
                                if (searchHandler == null) searchHandler = new Handler();
                                // Passing null removes every pending callback, so only the latest
                                // keystroke's filter remains scheduled.
                                searchHandler.removeCallbacksAndMessages(null);

                                // Filters the categories after a delay
                                searchHandler.postDelayed(() -> Observable.fromCallable(() -> {
                                    // Filter categories basing on entered text
                                    List<Category> matchingCategories = new ArrayList<>();
                                    try {
                                        matchingCategories = adapter.filterCategories(charSequence.toString());
                                    } catch (Exception e) {
                                        Utilities.handleException(e);
                                    }
                                    return matchingCategories;
                                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(filteredCategories -> adapter.updateCategories(filteredCategories)), 1000L);
                            }
                    )
                    .build();
            dialogCategory.show();


        }
        });


    }

    /**
     * Validates the picked parent with error dialogs shown; the picker closes whether or not the
     * parent is accepted.
     */
    public void onCategoryClick(Category clickedCategory) {

        // Selected parent must not be the same as category
        if (this.category != null) {
            validateSelectParent(clickedCategory, true);
        }

        // Closes the parent selection dialog
        if (dialogCategory != null && dialogCategory.isShowing()) dialogCategory.dismiss();
    }

    
    /**
     * Opens the color dialog with the current selectedColor preselected; removing the color sets
     * it back to 0.
     */
    public void showColorChooserCustomColors() {

        new ColorChooserDialog.Builder(CategoryActivity.this, new ColorChooserDialog.ColorCallback() {

            public void onColorSelection(ColorChooserDialog dialog, int color, int finalColor) {

                // Ignores the callback when the activity is finishing
                if (isFinishing()) {
                    return;
                }
                CategoryActivity.this.onColorSelection(color);
            }

            public void onColorRemove(int finalColor) {

                // Ignores the callback when the activity is finishing
                if (isFinishing()) {
                    return;
                }
                selectedColor = 0;
            }
        }, R.string.colors, 0)
                .dynamicButtonColor(false)
                .preselect(selectedColor)
                .show();
    }
    
    /**
     * Tints the chooser icon at once; the color reaches the category only in saveCategory.
     */
    public void onColorSelection(int selectedColor) {
        // Memorizes selected color
        BitmapUtils.changeImageViewDrawableColor(binding.colorChooser, selectedColor);
        this.selectedColor = selectedColor;
    }

    private void populateViews() {
        binding.categoryTitle.setText(category.getName());
        binding.categoryDescription.setText(category.getDescription());

        // Tints the color chooser with the category color
        String color = category.getColor();
        if (color != null && !color.isEmpty()) {
            // mutate keeps this tint from changing other users of the same drawable.
            binding.colorChooser.getDrawable().mutate()
                    .setColorFilter((Integer.parseInt(color)), PorterDuff.Mode.SRC_ATOP);
        }

        // A category without name is new: shows "save" and hides deletion
        binding.save.setText(TextUtils.isEmpty(category.getName()) ? R.string.save : R.string.update);
        // A category with no name is treated as new, so the delete button stays invisible but
        // still takes up its space.
        binding.delete.setVisibility(TextUtils.isEmpty(category.getName()) ? View.INVISIBLE : View.VISIBLE);

        // Without a parent id, the clear-parent icon is hidden; with one, the parent's name is
        // shown when the parent is found.
        if (!TextUtils.isEmpty(category.getParentId())) {
            BaseCategory parent = DbHelper.getInstance().getCategory(category.getParentId());
            if (null != parent)
                binding.tvParentNotebook.setText(parent.getName());
        } else {
            binding.ivCross.setVisibility(View.GONE);
        }

        // Parent category selection dialog
        binding.tvParentNotebook.setOnClickListener(v -> selectParent());

        binding.colorChooser.setOnClickListener(v -> showColorChooserCustomColors());

        int black = ContextCompat.getColor(this, R.color.black);
        // LightingColorFilter computes source times multiply plus add; multiplying by #000000
        // zeroes the source, so each icon becomes the solid black color resource whatever its own
        // colors are.
        LightingColorFilter blackColor = new LightingColorFilter(Color.parseColor("#000000"), black);
        binding.ivCross.getDrawable().mutate().setColorFilter(blackColor);
        binding.ivRemoveImage.getDrawable().mutate().setColorFilter(blackColor);
        binding.btnImage.getDrawable().mutate().setColorFilter(blackColor);
        binding.delete.setOnClickListener(v -> deleteCategory());
        Attachment categoryImage = category.getCategoryImage();
        if (categoryImage != null) {
            // Loads a 200x200 center-cropped thumbnail and shows the folder icon while loading or
            // when loading fails.
            Uri uri = BitmapHelper.getThumbnailUri(this, categoryImage);
            GlideApp.with(this)
                    .load(uri)
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_folder_black_filled))
                    .override(200, 200)
                    .centerCrop()
                    .error(R.drawable.ic_folder_black_filled).into(binding.btnImage);
        } else {
            // With no image, there is nothing to remove, so the remove icon is hidden.
            binding.ivRemoveImage.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the parent in memory only; the change is stored when the category is saved.
     */
    public void removeParent() {
        category.setParentId(null);
        binding.tvParentNotebook.setText(R.string.none);
        binding.ivCross.setVisibility(View.GONE);
    }

    /**
     * Discards pending edits; nothing is written to the database.
     */
    public void close() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    /**
     * An empty title only shows an error on the field. Otherwise the pending image and color edits
     * are applied, the category is stored, and the activity finishes with the saved id in the
     * result intent.
     */
    public void saveCategory() {
        if (binding.categoryTitle.getText().toString().length() == 0) {
            binding.categoryTitle.setError(getString(R.string.category_missing_title));
        } else {
            category.setName(binding.categoryTitle.getText().toString());
            category.setDescription(binding.categoryDescription.getText().toString());
            // A selectedColor of 0 keeps an existing color, so a stored "-65536" survives; a
            // category with no color gets "0".
            if (selectedColor != 0 || category.getColor() == null)
                category.setColor(String.valueOf(selectedColor));
            if (removeImage) {
                Attachment oldAtt = category.getCategoryImage();
                if (!(oldAtt == null)) {
                    DbHelper.getInstance().deleteAttachment(oldAtt);
                }
                category.setCategoryImage(null);
            }
            // Deletes the earlier stored image that an image picked in this session replaced.
            if (replacedImage != null) {
                DbHelper.getInstance().deleteAttachment(replacedImage);
            }

            // Saving category details
            DbHelper db = DbHelper.getInstance();
            // An empty id means the category has never been stored, and the caller is told through
            // the "new_created" extra.
            if (TextUtils.isEmpty(category.getId())) getIntent().putExtra("new_created", true);
            // updateCategory returns the stored category, whose id is read below, or null when
            // saving fails, which ends with RESULT_CANCELED.
            category = db.updateCategory(category);
            if (category != null) { //saved successfully
                // Notifies category saved
                EventBus.getDefault().post(new CategoriesUpdatedEvent());
                getIntent().putExtra("category", category.getId());
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Deletes the category only after the user confirms in a dialog.
     */
    public void deleteCategory() {
        new MaterialDialog.Builder(this)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.delete_unused_category_confirmation)
                .content(R.string.delete_category_confirmation)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.colorAccent)
                .onPositive((dialog, which) -> {
                    SharedPreferences prefs = ObsaVan.getSharedPreferences();

                    // Resets navigation if the category to be removed is currently selected
                    String[] navigationListCodes = getResources().getStringArray(R.array.navigation_list_codes);
                    // When unset, the "navigation" preference falls back to the first navigation
                    // code, the same value it is reset to below.
                    String navigation = prefs.getString("navigation", navigationListCodes[0]);
                    // String.valueOf turns a null id into "null", so an unsaved category never
                    // matches a real navigation code.
                    if (String.valueOf(category.getId()).equals(navigation)) {
                        prefs.edit().putString("navigation", navigationListCodes[0]).apply();
                    }

                    DbHelper.getInstance().deleteCategory(category);
                    dialog.dismiss();

                    // Notifies categories changed and refreshes widgets
                    EventBus.getDefault().post(new CategoriesUpdatedEvent());
                    BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());
                    getIntent().putExtra("category_id", category.getId());
                    // Result code 1, distinct from RESULT_OK and RESULT_CANCELED, returns together
                    // with the "category_id" extra after a deletion.
                    setResult(1);
                    finish();
                }).build().show();
    }

    /**
     * The short overloads pass false for both intercept and cancellable, so the window keeps
     * receiving touches and only the overlay absorbs them.
     */
    public void showProgressBar(int messageId) {
        showProgressBar(messageId, false);
    }

    public void showProgressBar(int messageId, boolean cancellable) {
        showProgressBar(messageId, false, cancellable);
    }

    public void hideProgressBar() {
        hideProgressBarLayout();
    }

    /**
     * Clears the not-touchable window flag in finally, so the screen accepts input again even if
     * hiding the overlay fails.
     */
    private void hideProgressBarLayout() {
        try {
            if (null != progressBarLayout) {
                progressBarLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Utilities.handleException(e);
        } finally {
            try {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }
    }

    /**
     * The overlay is built and added to rootLayout only once; later calls only change the message
     * and make it visible again. The cancellable flag is not read here.
     */
    public void showProgressBar(int messageId, boolean intercept, boolean cancellable) {
        try {
            if (progressBarLayout == null) {
                progressBarLayout = new LinearLayout(this);
                progressBarLayout.setOrientation(LinearLayout.VERTICAL);
                progressBarLayout.setGravity(Gravity.CENTER);
                progressBarLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.blackTrans50)));
                progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                LinearLayout progressView = new LinearLayout(this);
                progressView.setOrientation(LinearLayout.VERTICAL);
                progressView.setGravity(Gravity.CENTER);
                progressView.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.colorDialogBackground)));
                progressView.setPaddingRelative(45, 25, 45, 25);
                progressView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                bar.setMax(100);

                progressMessageView = new TextView(this);
                progressMessageView.setGravity(Gravity.CENTER);
                // Keeps long messages within 150 dp, wrapping them under the spinner.
                progressMessageView.setMaxWidth(Utilities.dpToPx(150.0F));
                progressMessageView.setTextColor(ContextCompat.getColor(this, R.color.black));
                progressMessageView.setPaddingRelative(Utilities.dpToPx(5.0F), Utilities.dpToPx(5.0F),
                        Utilities.dpToPx(5.0F), Utilities.dpToPx(5.0F));

                progressView.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                progressView.addView(progressMessageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                progressView.setClickable(true);

                progressBarLayout.addView(progressView, params1);
                // A clickable full-screen overlay consumes taps, so views underneath can't be
                // pressed while work runs.
                progressBarLayout.setClickable(true);

                binding.rootLayout.addView(progressBarLayout, params);
            }

            if (progressMessageView != null) {
                progressMessageView.setText(messageId);
            }
            progressBarLayout.setVisibility(View.VISIBLE);

            // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until hideProgressBarLayout
            // clears it.
            if (intercept) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            // Hides the soft keyboard so it doesn't cover the overlay.
            KeyboardUtils.hideKeyboard(binding.rootLayout);
        } catch (Exception e) {
            Utilities.handleException(e);
        }
    }
}
