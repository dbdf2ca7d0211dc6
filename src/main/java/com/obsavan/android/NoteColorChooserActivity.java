/*
 * Lets the user pick three note colors (background, text, text content) and hands them back to the
 * caller as an activity result. onCreate seeds the colors from the launching Intent and tints
 * three swatch images with them. Tapping a swatch opens a ColorChooserDialog tagged 1, 2 or 3, and
 * onColorSelection uses that tag to update the matching swatch and field. Save returns the current
 * values under the keys onCreate reads, and close cancels with no data.
 */
package com.obsavan.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.utils.Utilities;

import it.feio.android.simplegallery.util.BitmapUtils;

public class NoteColorChooserActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback{

    /**
     * Seeded in onCreate, changed by onColorSelection or useDefaults, and read by saveColor.
     */
    private int selectedBgColor;
    private int selectedTextColor;
    private int selectedTextContentColor;

    @BindView(R.id.save) Button saveBtn;
    @BindView(R.id.close) Button closeBtn;
    @BindView(R.id.delete) Button use_defaults;
    @BindView(R.id.bg_color_chooser) ImageView bgColorChooser;
    @BindView(R.id.text_color_chooser) ImageView textColorChooser;
    @BindView(R.id.text_color_content_chooser) ImageView textColorContentChooser;

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LanguageHelper, not base, is what the superclass attaches as
        // this activity's base context.
        Context context = LanguageHelper.updateLanguage(base, null);
        super.attachBaseContext(context);
        LanguageHelper.updateContextConfigFromContext(context, this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; a failure is passed to
        // Utilities and the screen still loads.
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception mException) {
            Utilities.handleException(mException);
        }
        setContentView(R.layout.activity_note_color_chooser);
        // Binding must follow setContentView because it looks views up in the inflated layout;
        // populateViews needs the bound swatches.
        ButterKnife.bind(this);

        // A missing extra falls back to white for the background and black for both text colors,
        // so a launch with no extras shows white, black, black.
        selectedBgColor = getIntent().getIntExtra("selected_bg_color", ContextCompat.getColor(this, R.color.white));
        selectedTextColor = getIntent().getIntExtra("selected_text_color", ContextCompat.getColor(this, R.color.black));
        selectedTextContentColor = getIntent().getIntExtra("selected_text_content_color", ContextCompat.getColor(this, R.color.black));

        populateViews();
    }

    @OnClick(R.id.delete)
    void useDefaults(){
        // Returns RESULT_OK with all three set to 0, not the white/black fallbacks, and closes
        // without touching the swatches.
        selectedBgColor = 0;
        selectedTextColor = 0;
        selectedTextContentColor = 0;
        saveColor();
    }

    @OnClick(R.id.bg_color_chooser)
    public void showColorChooserCustomColors() {
        // The last argument is the tag that comes back as type in onColorSelection; 1 means
        // background.
        new ColorChooserDialog.Builder(this, this, R.string.colors, 1)
                .dynamicButtonColor(false)
                .preselect(selectedBgColor)
                .show();
    }

    @OnClick(R.id.text_color_chooser)
    public void showTextColorChooserCustomColors() {
        new ColorChooserDialog.Builder(this, this, R.string.colors, 2)
                .dynamicButtonColor(false)
                .preselect(selectedTextColor)
                .show();
    }

    @OnClick(R.id.text_color_content_chooser)
    public void showTextColorContentChooserCustomColors() {
        new ColorChooserDialog.Builder(this, this, R.string.colors, 3)
                .dynamicButtonColor(false)
                .preselect(selectedTextContentColor)
                .show();
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor, int type) {
        // Any tag other than 1, 2 or 3 is ignored. The color is applied to the swatch and stored,
        // so the display and saveColor agree.
        if (type == 1) {
            BitmapUtils.changeImageViewDrawableColor(bgColorChooser, selectedColor);
            selectedBgColor = selectedColor;
        } else if (type == 2) {
            BitmapUtils.changeImageViewDrawableColor(textColorChooser, selectedColor);
            selectedTextColor = selectedColor;
        } else if (type == 3) {
            BitmapUtils.changeImageViewDrawableColor(textColorContentChooser, selectedColor);
            selectedTextContentColor = selectedColor;
        }
    }

    @Override
    public void onColorRemove(int type) {
        // Do nothing
    }

    private void populateViews(){
        // mutate gives each swatch its own drawable state so the filter does not reach other users
        // of the same resource; SRC_ATOP paints only over the drawable's own pixels, keeping its
        // shape.
        bgColorChooser.getDrawable().mutate().setColorFilter(selectedBgColor, PorterDuff.Mode.SRC_ATOP);
        textColorChooser.getDrawable().mutate().setColorFilter(selectedTextColor, PorterDuff.Mode.SRC_ATOP);
        textColorContentChooser.getDrawable().mutate().setColorFilter(selectedTextContentColor, PorterDuff.Mode.SRC_ATOP);
    }

    @OnClick(R.id.close)
    public void close() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.save)
    public void saveColor() {
        Intent intent = new Intent();
        // Keys match those onCreate reads.
        intent.putExtra("selected_bg_color", selectedBgColor);
        intent.putExtra("selected_text_color", selectedTextColor);
        intent.putExtra("selected_text_content_color", selectedTextContentColor);
        setResult(RESULT_OK, intent);
        finish();
    }

}
