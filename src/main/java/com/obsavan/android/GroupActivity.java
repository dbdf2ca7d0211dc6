package com.obsavan.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.models.Group;
import com.obsavan.android.utils.Utilities;

import it.feio.android.simplegallery.util.BitmapUtils;

import java.util.Random;

/**
 * Creates a new group with name, description and color. It finishes with RESULT_OK and the saved
 * group (read back from the database) as a Parcelable in the "group" extra, or RESULT_CANCELED on close or failed
 * save.
 */
public class GroupActivity extends AppCompatActivity {
  private EditText groupTitle;
  private EditText groupDescription;
  private ImageView colorChooser;
  private int selectedColor;

  @Override
  protected void attachBaseContext(Context newBase) {
    // The chosen language is applied before the base context is attached, as in the other screens
    Context context = LanguageHelper.updateLanguage(newBase, null);
    super.attachBaseContext(context);
    LanguageHelper.updateContextConfigFromContext(context, this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    } catch (Exception e) {
      Utilities.handleException(e);
    }
    setContentView(R.layout.activity_group);
    groupTitle = findViewById(R.id.group_title);
    groupDescription = findViewById(R.id.group_description);
    colorChooser = findViewById(R.id.color_chooser);
    Button save = findViewById(R.id.save);
    ImageView close = findViewById(R.id.close);

    // A new group starts with a random palette color
    int[] paletteArray = getResources().getIntArray(R.array.material_colors);
    onColorSelection(paletteArray[new Random().nextInt(paletteArray.length)]);

    colorChooser.setOnClickListener(v -> showColorChooser());
    close.setOnClickListener(v -> close());
    save.setOnClickListener(v -> saveGroup());
  }

  private void showColorChooser() {
    new ColorChooserDialog.Builder(this, new ColorChooserDialog.ColorCallback() {
      @Override
      public void onColorSelection(ColorChooserDialog dialog, int color, int requestCode) {
        if (!isFinishing()) {
          GroupActivity.this.onColorSelection(color);
        }
      }

      @Override
      public void onColorRemove(int requestCode) {
        // A group always keeps a color: removal leaves the current one
      }
    }, R.string.colors, 0)
        .showRemove(false)
        .dynamicButtonColor(false)
        .preselect(selectedColor)
        .show();
  }

  private void onColorSelection(int color) {
    BitmapUtils.changeImageViewDrawableColor(colorChooser, color);
    selectedColor = color;
  }

  public void close() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public void saveGroup() {
    String name = groupTitle.getText().toString().trim();
    if (name.isEmpty()) {
      groupTitle.setError(getString(R.string.group_missing_name));
      return;
    }
    Group group = new Group();
    group.setName(name);
    group.setDescription(groupDescription.getText().toString());
    // Stored as the decimal string of the ARGB int, as the drawer reads it
    group.setColor(String.valueOf(selectedColor));

    DbHelper db = DbHelper.getInstance();
    Group saved = db.updateGroup(group);
    if (saved != null && saved.getId() != null) {
      // Read back so the caller gets the stored group with its owner
      getIntent().putExtra("group", (Parcelable) db.getGroup(saved.getId()));
      setResult(Activity.RESULT_OK, getIntent());
    } else {
      setResult(Activity.RESULT_CANCELED);
    }
    finish();
  }
}
