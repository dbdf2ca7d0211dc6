// Plain stand-in for Google Sign-In's account screen (play-services-auth), which needs Google Play
// services; written for this project. The account's email is typed here and becomes the
// signed-in account; the result carries it back to GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only the form of the typed address is checked and any matching address is accepted as the
 * account; Google Sign-In itself signs in a real Google account.
 */
public class SignInActivity extends Activity {

  static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.SCOPES";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText("Google sign-in stand-in (no Google account is checked). Access asked for: "
        + getIntent().getStringArrayListExtra(EXTRA_SCOPES) + "\nEmail of the account:");
    EditText email = new EditText(this);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    Button signIn = new Button(this);
    signIn.setText("Sign in");
    signIn.setOnClickListener(v -> {
      String typed = email.getText().toString().trim();
      if (!Patterns.EMAIL_ADDRESS.matcher(typed).matches()) {
        email.setError("Type an email address");
        return;
      }
      GoogleSignIn.prefs(this).edit().putString("email", typed).apply();
      setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, typed));
      finish();
    });
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 32, 32, 32);
    layout.addView(text);
    layout.addView(email);
    layout.addView(signIn);
    setContentView(layout);
  }
}
