// Small replacement written for this project for the password strength meter library, which no
// registry serves.
package com.ybs.passwordstrengthmeter;

import android.content.Context;
import android.graphics.Color;

/** Rates a password by its length and the kinds of characters it mixes. */
public enum PasswordStrength {
  WEAK("Weak", Color.RED),
  MEDIUM("Medium", Color.rgb(255, 152, 0)),
  STRONG("Strong", Color.rgb(76, 175, 80)),
  VERY_STRONG("Very Strong", Color.rgb(33, 150, 243));

  private final String text;
  private final int color;

  PasswordStrength(String text, int color) {
    this.text = text;
    this.color = color;
  }

  public String getText(Context context) {
    return text;
  }

  public int getColor() {
    return color;
  }

  /**
   * One point per kind used (lower case, upper case, digit, other) and one each for reaching 8
   * and 12 characters; under 6 characters is always weak.
   */
  public static PasswordStrength calculateStrength(String password) {
    if (password.length() < 6) {
      return WEAK;
    }
    boolean lower = false;
    boolean upper = false;
    boolean digit = false;
    boolean other = false;
    for (char c : password.toCharArray()) {
      if (Character.isLowerCase(c)) {
        lower = true;
      } else if (Character.isUpperCase(c)) {
        upper = true;
      } else if (Character.isDigit(c)) {
        digit = true;
      } else {
        other = true;
      }
    }
    int score = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0)
        + (password.length() >= 8 ? 1 : 0) + (password.length() >= 12 ? 1 : 0);
    if (score <= 2) {
      return WEAK;
    } else if (score == 3) {
      return MEDIUM;
    } else if (score == 4) {
      return STRONG;
    }
    return VERY_STRONG;
  }
}
