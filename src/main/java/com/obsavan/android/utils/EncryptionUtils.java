/*
 * Makes hex MD5 hashes and encrypts or decrypts strings with DES, carrying the ciphertext as
 * Base64 text. Every failure goes to Utilities.handleException; md5 and encrypt then return an
 * empty string, and decrypt returns its input unchanged.
 */
package com.obsavan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptionUtils {

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so hashes of non-ASCII text depend on
			// it.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Utilities.handleException(e);
		}
		return "";
	}

	public static String encrypt(String data, String key) {
		try {
			// DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if the key has
			// fewer than 8 UTF-8 bytes.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			byte[] dataBytes = data.getBytes("UTF8");

			// Plain "DES" uses the provider's default mode and padding, and decrypt needs the same
			// defaults to reverse the result.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			// Base64.DEFAULT breaks long output into lines, and decode accepts them.
			return Base64.encodeToString(cipher.doFinal(dataBytes), Base64.DEFAULT);

		} catch (InvalidKeyException | NoSuchPaddingException | InvalidKeySpecException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Utilities.handleException(e);
		}
		return "";
	}

	public static String decrypt(String data, String key) {
		try {
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			byte[] fullData = Base64.decode(data, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] plainTextData = cipher.doFinal(fullData);

			return new String(plainTextData);

		} catch (InvalidKeyException | UnsupportedEncodingException | InvalidKeySpecException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException e) {
			Utilities.handleException(e);
			// Text that cannot be decrypted, for example because it was never encrypted, is
			// returned exactly as given.
			return data;

		} catch (IllegalArgumentException e) { // e.g. input is not valid Base64
			Utilities.handleException(e);
		}
		return data;
	}

}
