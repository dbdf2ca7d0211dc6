/*
 * Dialog-style activity that offers three choices for the Uri it receives in the extra
 * "intent_uri": close, hand the Uri to MainActivity as an ACTION_SEND stream of type audio/amr, or
 * start FloatingViewService again. It finishes at once when no Uri is supplied, and each button
 * finishes it.
 */
package com.obsavan.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obsavan.android.helpers.LanguageHelper;
import com.obsavan.android.services.FloatingViewService;
import com.obsavan.android.utils.Utilities;

public class ConfirmSaveDialogActivity extends AppCompatActivity {
    @BindView(R.id.close)
    Button closeBtn;
    @BindView(R.id.save)
    Button saveBtn;
    @BindView(R.id.start)
    Button start;
    private Uri uri;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored language before the superclass attaches it, then
        // copies that configuration onto this activity.
        base = LanguageHelper.updateLanguage(base,null);
        super.attachBaseContext(base);
        LanguageHelper.updateContextConfigFromContext(base, this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }catch (Exception e){
            Utilities.handleException(e);
        }
        setContentView(R.layout.activity_confirm_save);
        ButterKnife.bind(this);
        // Touching outside the dialog does not close it; only the buttons do.
        setFinishOnTouchOutside(false);

        uri = getIntent().getParcelableExtra("intent_uri");
        if(uri==null)
            finish();
    }

    @OnClick(R.id.close)
    public void close(){
        finish();
    }

    @OnClick(R.id.save)
    public void saveCategory(){
        Intent intent = new Intent(this, MainActivity.class);
        // Builds the same shape as a standard share: ACTION_SEND with the Uri in EXTRA_STREAM,
        // targeted explicitly at MainActivity.
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("audio/amr");

        startActivity(intent);
        finish();
    }

    @OnClick(R.id.start)
    public void startAgain(){
        startFloatingService();
    }

    private void startFloatingService() {
        startService(new Intent(this, FloatingViewService.class));
        finish();
    }

}
