package com.obsavan.android.utils.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Hashes and checks user passwords with bcrypt (jBCrypt). The salt arguments are kept for the
 * callers' two-argument form; bcrypt makes its own random salt and stores it in the hash.
 */
public class BCryptPasswordEncoder {

  public String encodePassword(String rawPassword, Object salt) {
    return BCrypt.hashpw(rawPassword, BCrypt.gensalt());
  }

  /**
   * False for a missing hash or one that is not bcrypt, instead of an exception.
   */
  public boolean isPasswordValid(String encodedPassword, String rawPassword, Object salt) {
    if (encodedPassword == null || rawPassword == null) {
      return false;
    }
    try {
      return BCrypt.checkpw(rawPassword, encodedPassword);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
