package com.obsavan.android;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.navigation.fragment.NavHostFragment;

import butterknife.BindView;
import com.obsavan.android.db.DbHelper;
import com.obsavan.android.helpers.PermissionsHelper;
import com.obsavan.android.models.AlertMessageStyle;
import com.obsavan.android.models.Attachment;
import com.obsavan.android.models.Category;
import com.obsavan.android.models.DetailFragmentModel;
import com.obsavan.android.models.Group;
import com.obsavan.android.models.listeners.OnGeoUtilResultListener;
import com.obsavan.android.utils.StorageHelper;
import com.obsavan.android.utils.Utilities;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.keyboardsurfer.android.widget.crouton.Style;

import id.zelory.compressor.Compressor;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.feio.android.checklistview.models.CheckListView;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.wordpress.aztec.Aztec;
import org.wordpress.aztec.AztecAttributes;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class DetailFragment extends BaseFragment implements OnGeoUtilResultListener {
    private boolean activityPausing;
    Aztec aztec;
    private DetailFragmentModel detailFragmentModel;

    @BindView(R.id.detail_root)
    ViewGroup root;
    @BindView(R.id.content_wrapper)
    NestedScrollView scrollView;
    @BindView(R.id.location)
    TextView locationTextView;
    @BindView(R.id.detail_content_checklist)
    View toggleChecklistView;
    @BindView(R.id.detail_title)
    EditText title;
    @BindView(R.id.tv_category)
    TextView tv_category;
    @BindView(R.id.detail_tile_card)
    View titleCardView;
    @BindView(R.id.snackbar_placeholder)
    View snackBarPlaceholder;



 /**
  * Asks for storage permission first and camera permission only after it is granted. Each callback
  * re-checks isAdded() because the grant can arrive after the fragment has been detached.
  */
 private void takeVideo() {
        PermissionsHelper.requestPermission(DetailFragment.this,getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string
                .permission_external_storage, snackBarPlaceholder, () -> {
                    if (isAdded()) {
                        PermissionsHelper.requestPermission(DetailFragment.this,getActivity(), Manifest.permission.CAMERA, R.string.permission_camera,
                                snackBarPlaceholder, () -> {
                                    if (isAdded()) {
                                        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                        // Returns null when no file can be created. The user then
                                        // sees an error and no capture starts.
                                        File videoFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".mp4");
                                        if (videoFile == null) {
                                            showMessage(R.string.error, AlertMessageStyle.ALERT);
                                            return;
                                        }
                                        // FileProvider throws IllegalArgumentException if no
                                        // provider is registered for this exact authority string,
                                        // so it must stay in step with the provider declaration.
                                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext()
                                                .getPackageName() + ".com.obsavan.android.provider", videoFile);
                                        String videoPath = videoFile.getAbsolutePath();
                                        // The URI and path are stored before launching because
                                        // onActivityResult reads the URI back under request code 2
                                        // to compress the video.
                                        detailFragmentModel.getDetailDataModel().setAttachmentUri(uri);
                                        detailFragmentModel.getDetailDataModel().setAttachmentPath(videoPath);
                                        videoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        // Video capture is limited to 100 MB of size
                                        videoCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 104857600L);
                                        try {
                                            // Request code 2 must match case 2 in
                                            // onActivityResult, which calls compressAndAddVideo.
                                            startActivityForResult(videoCaptureIntent, 2);
                                        } catch (ActivityNotFoundException e) {
                                            Utilities.showMessageDialog(ObsaVan.getInstance().getCurrentActivity(), R.string
                                                    .error, R.string.video_activity_not_found);
                                        }
                                    }
                                });
                    }
                });
    }




    
    /**
     * Creates an empty PNG target and passes it to the sketch screen as the new URI. The base is
     * the existing attachment's URI, or null for a blank sketch.
     */
    private void takeSketch(Attachment attachment) {
        File attachmentFile = StorageHelper.createNewAttachmentFile(getMainActivity(), ".png");
        if (attachmentFile == null) {
            showMessage(R.string.error, AlertMessageStyle.ALERT);
            return;
        }
        Uri uri = Uri.fromFile(attachmentFile);
        detailFragmentModel.getDetailDataModel().setAttachmentUri(uri);

        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PAINT");
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        // App-internal navigation
        Bundle nb = new SketchFragmentArgs.Builder().setBase(attachment != null ?  attachment.getUri() : null).setNewUri(uri).build().toBundle();
        NavHostFragment.findNavController(this).navigate(R.id.SketchFragment, nb);
    }
   
    
        /**
         * Waits 500 ms before opening the sketch screen. The activity is re-checked because it may
         * have started finishing during the delay.
         */
        public void takeSketchRun(){
            Observable
                    .timer(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(t -> {
                        if (getActivity() != null && !getActivity().isFinishing() ) {
                            getActivity().runOnUiThread(() -> takeSketch(null));
                        }
                    });
        }


        /**
         * Runs on-device text recognition and appends the text to the note as one paragraph. Each
         * block is followed by "<br>", so blocks "A" and "B" become "<p>A<br>B<br></p>". A null
         * file or an undecodable image returns without changing anything.
         */
        private void extractTextFromImage(File imageFile){
            // loading our image file into a Bitmap
            if (imageFile == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            if (bitmap == null) {
                return;
            }
            // Creating our Text Recognizer
            TextRecognizer txtRecognizer = new TextRecognizer.Builder(getActivity()).build();
            // creating a Frame from the bitmap and extracting text from the frame
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            SparseArray<TextBlock> textBlocks = txtRecognizer.detect(frame);
            StringBuilder tempStr = new StringBuilder();
            for (int i = 0; i < textBlocks.size(); i++) {
                TextBlock textBlock = textBlocks.valueAt(i);
                tempStr.append(textBlock.getValue());
                tempStr.append("<br>");
            }
            String finalStr = tempStr.toString();

            StringBuilder content = new StringBuilder();

            // The editor is reloaded from the note's stored content plus the new paragraph, not
            // from what it currently shows.
            if(detailFragmentModel.getDetailDataModel().getNoteTmp() != null  && detailFragmentModel.getDetailDataModel().getNoteTmp().getContent() != null) {
                content.append(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent());
            }
            content.append("<p>"+finalStr+"</p>");

            if(aztec != null && aztec.getVisualEditor() != null){
            } else{
                // init(false) is relied on to create the editor before fromHtml below dereferences
                // it.
                init(false);
            }

            aztec.getVisualEditor().fromHtml(content.toString(),true);
        }

        /**
         * A non-null position sets the reminder and enables the geofence flag. The radius is
         * overwritten only when given. Address is cleared and the fired timestamp is reset to 0. A
         * null position zeroes radius and coordinates.
         */
        private void setLocationForReminder(LatLng latLng,  Double radius){
            if(latLng != null ) {
                if(radius != null ) {
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderRadius(radius);
                }
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLongitude(latLng.longitude);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLatitude(latLng.latitude);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderAddress(null);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderFiredAt(0L);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setSetGeofence(true);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ADD_LOCATION_BASED_REMINDER");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            } else {
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderRadius(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLongitude(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderLatitude(0d);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderAddress(null);
                detailFragmentModel.getDetailDataModel().getNoteTmp().setLocationReminderFiredAt(0L);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REMOVE_LOCATION_BASED_REMINDER");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            }
        }

        /**
         * Handlers run in this order: location reminder or color, text recognition, audio pick
         * (which returns early), EasyImage, then the RESULT_OK switch, then super.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            /**
             * Location based reminder
             */
            if(resultCode == Activity.RESULT_OK && requestCode == 33367 && intent != null){
                LatLng latLng = intent.getParcelableExtra(NewLocationBasedReminderActivity.EXTRA_LAT_LNG);
                // getDoubleExtra returns a primitive, so radius is never null here. A missing
                // extra becomes 0.
                Double radius = intent.getDoubleExtra(NewLocationBasedReminderActivity.LOCATION_RADIUS, 0);
                if (latLng != null) {
                    setLocationForReminder(latLng, radius);
                }
            }
             else
                /**
                 * Note color result
                 */
                if (resultCode == Activity.RESULT_OK && requestCode == 33365 && intent != null) {
                    // Missing extras default to 0, which equals Color.TRANSPARENT, and
                    // changeColors maps that to theme defaults.
                    int colorSelectedBg = intent.getIntExtra("selected_bg_color", 0);
                    int colorSelectedText = intent.getIntExtra("selected_text_color", 0);
                    int colorSelectedTextContent = intent.getIntExtra("selected_text_content_color", 0);

                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedBgColor(colorSelectedBg);
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedTextColor(colorSelectedText);
                    detailFragmentModel.getDetailDataModel().getNoteTmp().setSelectedTextContentColor(colorSelectedTextContent);
                    changeColors(colorSelectedBg, colorSelectedText, colorSelectedTextContent);
                }

            // The analytics event is logged for every successful result with this code, even when
            // no text came back.
            if (resultCode == Activity.RESULT_OK && requestCode == 33397) {

                if (intent != null && intent.getStringExtra("RECOGNIZED_TEXT") != null) {
                    String finalStr = intent.getStringExtra("RECOGNIZED_TEXT");
                    StringBuilder content = new StringBuilder();
                    if(detailFragmentModel.getDetailDataModel().getNoteTmp() != null && detailFragmentModel.getDetailDataModel().getNoteTmp().getContent() != null) {
                        content.append(detailFragmentModel.getDetailDataModel().getNoteTmp().getContent());
                    }
                    content.append("<p>"+finalStr+"</p>");
                    if(aztec != null && aztec.getVisualEditor() != null ) {
                        aztec.getVisualEditor().fromHtml(content.toString(), true);
                    } else {
                        initViewContent();
                        if(aztec != null && aztec.getVisualEditor() != null) {
                            aztec.getVisualEditor().fromHtml(content.toString(), true);
                        } else {
                            Utilities.handleException(new Exception("Null Editor"));
                        }
                    }

                }
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "RECOGNIZE_TEXT");
                logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            }

            if (requestCode == 11346 && resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.getData() != null) {
                    Uri soundSelectedUri = intent.getData();
                    if (soundSelectedUri != null) {
                        Bundle b = new Bundle();
                        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AUDIO_IN_CONTENT");
                        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
                        insertAudioAndUpload(soundSelectedUri);
                        // Returning here skips the EasyImage handler, the switch below and
                        // super.onActivityResult.
                        return;
                    }

                }
            }

            // Called for every result. EasyImage's own handler decides whether the request code
            // belongs to it.
            EasyImage.handleActivityResult(requestCode, resultCode, intent, getActivity(), new DefaultCallback() {
                @Override
                public void onImagePickerError (Exception e, EasyImage.ImageSource source,int type){
                }

                @Override
                public void onImagesPicked (List < File > imagesFiles, EasyImage.ImageSource source,int type){
                    if (imagesFiles == null || !Utilities.isFragmentActive(DetailFragment.this)) {
                        // Do nothing
                    } else {
                        for (File imageFile : imagesFiles) {
                            if (imageFile != null) {
                                try {
                                    // Picks tagged with this type go to text recognition only and
                                    // are never added as attachments.
                                    if (type == 1122333) {
                                        extractTextFromImage(imageFile);
                                        continue;
                                    }
                                    // Fits the image within 640×480 at quality 80 as WEBP. A
                                    // failure on one file is logged and the loop moves on to the
                                    // next.
                                    File file = new Compressor(getActivity())
                                            .setMaxWidth(640)
                                            .setMaxHeight(480)
                                            .setQuality(80)
                                            .setCompressFormat(Bitmap.CompressFormat.WEBP)
                                            .compressToFile(imageFile);
                                    if (file != null) {
                                        Uri uri = Uri.fromFile(file);
                                        Attachment attachment = new Attachment(uri, "image/jpeg");
                                        attachment.setName(file.getName());
                                        addAttachment(attachment);
                                    }
                                } catch (Exception e) {
                                    Utilities.handleException(e);
                                }
                            }
                        }
                        // The adapter is refreshed once after all files are processed, not per
                        // file.
                        updateAttachmentAdapter();
                    }
                    // Runs whether or not any file was added, so multishot reopens the camera even
                    // after an empty pick.
                    if (ObsaVan.getSharedPreferences().getBoolean("settings_activate_multishot", false)) {
                        takeAnotherPhoto();
                    }
                }

                @Override
                public void onCanceled (EasyImage.ImageSource source,int type){
                    // Removes the taken photo if it was canceled
                    if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                        // A cancelled camera capture leaves a file behind, and it is deleted here.
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(getActivity());
                        if (photoFile != null) photoFile.delete();
                    }
                }
            });

            // Only successful results reach this switch. Cancelled or failed results stop after
            // the handlers above.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 2:
                        // Reads the URI stored by takeVideo before the capture was launched.
                        compressAndAddVideo(detailFragmentModel.getDetailDataModel().getAttachmentUri());
                        break;
                    case 6:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.note_updated, AlertMessageStyle.CONFIRM);
                        }
                        break;
                    case 3:
                        // The note is marked password-checked before lockUnlock runs with it.
                        detailFragmentModel.getDetailDataModel().getNoteTmp().setPasswordChecked(true);
                        Utilities.lockUnlock(detailFragmentModel.getDetailDataModel().getNoteTmp(), getMainActivity(), false);
                        break;
                    case 11111:
                        addAttachment(new Attachment(detailFragmentModel.getDetailDataModel().getAttachmentUri(), "image/jpeg"));
                        updateAttachmentAdapter();
                        break;
                    case 4:
                        addAttachment(new Attachment(detailFragmentModel.getDetailDataModel().getAttachmentUri(), "image/png"));
                        updateAttachmentAdapter();
                        break;
                    case 5:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.category_saved, AlertMessageStyle.CONFIRM);
                        }
                        // init(false) is expected to load the temporary note. The null check is
                        // repeated because it may still be missing afterwards.
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
                            init(false);
                        }
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                            // Relies on a non-null intent carrying the "category" extra for this
                            // request code.
                            Category category = DbHelper.getInstance().getCategory(intent.getStringExtra("category"));
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setCategory(category);
                            setTagMarkerColor(category);
                            // The category name is not shown for notes belonging to another user's
                            // group.
                            if (detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory() != null && !Utilities.isOtherUserGroupNote(detailFragmentModel.getDetailDataModel().getNoteTmp())) {
                                tv_category.setText(detailFragmentModel.getDetailDataModel().getNoteTmp().getCategory().getName());
                            }
                        }
                        break;
                    case 555:
                        if (Utilities.isFragmentActive(this) && getMainActivity() != null) {
                            showMessage(R.string.group_saved, AlertMessageStyle.CONFIRM);
                        }
                        // Read before init(false) so the group is applied to whichever note exists
                        // after initialisation.
                        Group group = intent.getParcelableExtra("group");
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() == null) {
                            init(false);
                        }
                        if (detailFragmentModel.getDetailDataModel().getNoteTmp() != null) {
                            detailFragmentModel.getDetailDataModel().getNoteTmp().setGroup(group);
                            initViewGroup();
                        }
                        break;
                    default:break;
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

        /**
         * A colour of Color.TRANSPARENT (0) means "not chosen" and is replaced by a theme default.
         * In dark theme the background becomes black and the text white, and light theme is the
         * reverse. Any exception is logged, and the colours set up to that point stay applied.
         */
        private void changeColors(int bgColor, int textColor, int textContentColor){
            try {
                boolean useDark = Utilities.isDarkThemeEnabled();
                if(bgColor == Color.TRANSPARENT) {
                    if(useDark) {
                        bgColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    } else {
                        bgColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    }
                }
                if(textColor == Color.TRANSPARENT) {
                    if(useDark) {
                        textColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    } else {
                        textColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    }
                }
                if(textContentColor == Color.TRANSPARENT){
                    if(useDark) {
                        textContentColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_white);
                    } else {
                        textContentColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.text_black);
                    }
                }

                int hintColor = textContentColor;

                // Checks the note's stored content colour, not the parameter. A parameter already
                // replaced above still gets the theme hint colour when nothing was chosen.
                if(detailFragmentModel.getDetailDataModel().getNoteTmp().getSelectedTextContentColor() == Color.TRANSPARENT){
                    if(useDark) {
                        hintColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.hint_color_light);
                    } else {
                        hintColor = ContextCompat.getColor(ObsaVan.getInstance(),R.color.hint_color_dark);
                    }
                }

                // When the checklist/content view is bound, only it is recoloured and the
                // rich-text editor is left unchanged.
                if(toggleChecklistView != null) {
                    if (toggleChecklistView!=null && toggleChecklistView instanceof EditText) {
                        ((EditText) toggleChecklistView).setHintTextColor(hintColor);
                        ((EditText) toggleChecklistView).setTextColor(textContentColor);
                    } else if (toggleChecklistView!=null && toggleChecklistView instanceof CheckListView) {
                        ((CheckListView) toggleChecklistView).applyTextColor(textContentColor, hintColor);
                    }
                } else {
                    if(aztec != null ) {
                        aztec.getVisualEditor().setHintTextColor(hintColor);
                        aztec.getVisualEditor().setTextColor(textContentColor);
                    }
                }

                title.setHintTextColor(hintColor);
                if (locationTextView != null) locationTextView.setTextColor(textContentColor);
                title.setTextColor(textColor);
                titleCardView.setBackgroundColor(bgColor);
                scrollView.setBackgroundColor(bgColor);
                // The root background is changed only in dark theme and otherwise keeps its layout
                // colour.
                if(useDark) {
                    root.setBackgroundColor(bgColor);
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        /**
         * Compresses on the io scheduler and touches the editor on the main thread. The progress
         * bar is hidden on every terminal path: success, empty and error.
         */
        private void insertImageAndUpload(Uri selectedUri) {
            showProgressBar(R.string.please_wait);

            Maybe.fromCallable(
                    () -> Utilities.compressAndAddImage(selectedUri)).subscribeOn(Schedulers.io()
            ).observeOn(
                    AndroidSchedulers.mainThread()
            ).doOnSuccess(attachment ->{
                        hideProgressBar();
                        if (Utilities.isFragmentActive(DetailFragment.this)) {
                            if (attachment != null) {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), attachment.getUri());

                                    // This id links the inline image in the editor to its
                                    // attachment record through setEditorMediaId.
                                    String attrMediaId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
                                    AztecAttributes attributes = new AztecAttributes();
                                    attributes.setValue("src", attachment.getUri().toString());
                                    attributes.setValue("id", attrMediaId);
                                    // The "uploading" attribute marks the inline image as not yet
                                    // uploaded.
                                    attributes.setValue("uploading", "true");
                                    aztec.getVisualEditor().insertImage(new BitmapDrawable(getResources(), bitmap), attributes);
                                    attachment.setEditorMediaId(attrMediaId);
                                    attachment.setEditorMedia(true);
                                    addAttachment(attachment);
                                } catch (Exception e) {
                                    Utilities.handleException(e);
                                    showMessage(R.string.error, AlertMessageStyle.ALERT);
                                }
                            } else {
                                Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                                showMessage(R.string.error, AlertMessageStyle.ALERT);
                            }
                        }
                    }
            ).doOnComplete(() ->{
                        hideProgressBar();
                        Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
            ).doOnError(throwable ->{
                        hideProgressBar();
                        Utilities.log("InsertImage And Upload "+selectedUri);
                        Utilities.handleException(throwable);
                        showMessage(R.string.error, AlertMessageStyle.ALERT);
                    }
            ).subscribe();
        }

        /**
         * Messages are dropped silently when the activity is missing, finishing or pausing, so
         * callers cannot rely on the user seeing them.
         */
        private void showMessage(int resId){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(resId);
                }
            } catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        private void showMessage(int resId, Style style){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(resId, style);
                }
            }  catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        private void showMessage(String message, Style style){
            try {
                MainActivity a = getMainActivity();
                if(a != null && !a.isFinishing() && !activityPausing){
                    a.showMessage(message,style);
                }
            }  catch (Exception e) {
                Utilities.handleException(e);
            }
        }

        /**
         * Runs synchronously on the caller's thread, so the progress bar is shown and hidden
         * around getAudioAttachment alone.
         */
        private void insertAudioAndUpload(Uri selectedUri) {
            showProgressBar(R.string.please_wait);

            Attachment attachment = getAudioAttachment(selectedUri);
            hideProgressBar();
            if (attachment != null) {
                try {

                    if(TextUtils.isEmpty(attachment.getName())){
                        ObsaVan.getInstance().getResources().getString(R.string.audio);
                    }
                    // A random UUID ties the inline audio element to its attachment through
                    // setEditorMediaId.
                    String id = UUID.randomUUID().toString();
                    AztecAttributes attributes = new AztecAttributes();
                    attributes.setValue("src", attachment.getUri().toString());
                    attributes.setValue("id", id);
                    attributes.setValue("uploading", "true");
                    attributes.setValue("audio", "true");
                    attributes.setValue("controls", "true");
                    // init(false) is relied on to create the editor before insertAudio below
                    // dereferences it.
                    if(aztec == null || aztec.getVisualEditor() == null){
                        init(false);
                    }
                    aztec.getVisualEditor().insertAudio(ContextCompat.getDrawable(getActivity(), R.drawable.ic_audio_placeholder), attributes);
                    attachment.setEditorMediaId(id);
                    attachment.setEditorMedia(true);
                    addAttachment(attachment);
                } catch (Exception e) {
                    Utilities.handleException(e);
                    showMessage(R.string.error, AlertMessageStyle.ALERT);
                }
            } else {
                Utilities.handleException(new Exception("Null Attachment in Insert Image and upload " + selectedUri));
                showMessage(R.string.error, AlertMessageStyle.ALERT);
            }
        }
    }
