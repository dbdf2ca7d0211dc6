/*
 * Screen for creating, editing or deleting one event type record, shown without a title bar.
 * onCreate loads the record whose id arrives in the "category" intent extra, or starts a new one
 * with a random palette color, then fills the views from it. The chosen color lives in
 * selectedColor: the color dialog callback updates it, and saveData writes it back as a decimal
 * string. Save and delete both finish the activity and report back through the result code and
 * intent extras, while close reports a cancel.
 */
package com.obsavan.android;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.async.bus.CategoriesUpdatedEvent;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.EventType;
import com.obsavan.android.utils.Utilities;

import it.feio.android.simplegallery.util.BitmapUtils;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog to add, edit or delete an event type
 */
public class EventTypeActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback {


    @BindView(R.id.category_title)
    EditText title;

    @BindView(R.id.category_description)
    EditText description;

    @BindView(R.id.delete)
    Button deleteBtn;

    @BindView(R.id.save)
    Button saveBtn;

    @BindView(R.id.close)
    Button closeBtn;

    @BindView(R.id.color_chooser)
    ImageView colorChooser;

    @BindView(R.id.crouton_handle)
    View snackBarPlaceholder;

    String eventTypeId;
    EventType eventType;

    /**
     * ARGB color as an int, taken from the record in onCreate, replaced by the dialog callback and
     * persisted on save.
     */
    private int selectedColor;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is swapped for a language-adjusted one before super receives it, so
        // this activity resolves resources in that locale. The config is then copied onto the
        // activity itself.
        Context mContext = LanguageHelper.updateLanguage(newBase, null);
        super.attachBaseContext(mContext);
        LanguageHelper.updateContextConfigFromContext(mContext, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title request has to come before setContentView. Any failure goes to the shared
        // handler and the screen still loads.
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Utilities.handleException(e);
        }

        setContentView(R.layout.activity_event_type);
        ButterKnife.bind(this);

        eventTypeId = getIntent().getStringExtra("category");
        eventType = DbHelper.getInstance().getEventType(eventTypeId);
        // A null result means there is no stored record for that id, so a fresh record gets a
        // random color. Its id stays empty, which populateViews uses to choose Save over Update.
        if (eventType == null) {
            eventType = new EventType();
            eventType.setColor(String.valueOf(getRandomPaletteColor()));
        }

        // Colors are stored as decimal strings of an ARGB int: String.valueOf(0xFFF44336) gives
        // "-769226", and parseInt turns that back into the same int. A non-numeric stored color
        // throws here.
        selectedColor = Integer.parseInt(eventType.getColor());
        populateViews();
    }

    /**
     * Picks a uniformly random entry of the material_colors array; an empty array would make
     * nextInt throw.
     */
    private int getRandomPaletteColor() {
        int[] androidColors = getResources().getIntArray(R.array.material_colors);
        final Random rnd = new Random();
        return androidColors[rnd.nextInt(androidColors.length)];
    }

    @OnClick(R.id.color_chooser)
    public void showColorChooserCustomColors() {
        // The activity is both the context and the callback, so the pick arrives in
        // onColorSelection, with the current color preselected.
        new ColorChooserDialog.Builder(this, EventTypeActivity.this, R.string.colors, 0)
                .dynamicButtonColor(false)
                .preselect(selectedColor)
                .show();
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor, int darkVariant) {
        // Only the swatch and the in-memory value change; nothing reaches the database until
        // saveData.
        BitmapUtils.changeImageViewDrawableColor(colorChooser, selectedColor);
        this.selectedColor = selectedColor;
    }

    @Override
    public void onColorRemove(int darkVariant) {
    }


    private void populateViews() {
        title.setText(eventType.getTitle());
        String eventTypeColor = eventType.getColor();
        if (eventTypeColor != null && eventTypeColor.length() > 0) {
            // mutate gives this ImageView its own drawable state, so the tint does not spread to
            // other views sharing the same drawable.
            colorChooser.getDrawable().mutate().setColorFilter(Integer.parseInt(eventTypeColor), PorterDuff.Mode.SRC_ATOP);
        }

        // An empty id marks an unsaved record. Delete is then hidden but keeps its layout space,
        // because INVISIBLE is used rather than GONE.
        saveBtn.setText(TextUtils.isEmpty(eventType.getId()) ? R.string.save : R.string.update);
        deleteBtn.setVisibility(TextUtils.isEmpty(eventType.getId()) ? View.INVISIBLE : View.VISIBLE);
    }

    @OnClick(R.id.close)
    public void close() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.save)
    public void saveData() {
        if (title.getText().toString().length() == 0) {
            title.setError(getString(R.string.category_missing_title));
            return;
        }

        eventType.setTitle(title.getText().toString());
        // The color is written when one was picked or none is stored yet. For example, a
        // selectedColor of 0 with a stored "-769226" keeps the stored value.
        if (selectedColor != 0 || eventType.getColor() == null) eventType.setColor(String.valueOf(selectedColor));
        eventType = DbHelper.getInstance().updateEventType(eventType);

        // The id is read from the record returned by updateEventType, not the one edited above.
        getIntent().putExtra("category", eventType.getId());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @OnClick(R.id.delete)
    public void deleteCategory() {

        (new MaterialDialog.Builder(this))
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.delete_event_type_confirmation)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.colorAccent)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Deletion happens only on the confirm button. Listeners are told through
                        // the event bus and app widgets are refreshed before finishing.
                        DbHelper.getInstance().deleteEventType(eventType);
                        EventBus.getDefault().post(new CategoriesUpdatedEvent());
                        BaseActivity.notifyAppWidgets(ObsaVan.getAppContext());

                        getIntent().putExtra("category_id", eventType.getId());
                        // Result code 1 equals RESULT_FIRST_USER, distinct from RESULT_OK (-1) and
                        // RESULT_CANCELED (0), so the caller can tell a deletion from a save. The
                        // id travels under "category_id" rather than "category".
                        setResult(1, getIntent());
                        finish();
                    }
                }).build().show();

    }

}
