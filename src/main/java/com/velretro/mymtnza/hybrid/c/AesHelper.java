/*
 * Encrypts and decrypts strings with AES under a key derived from a password, and exchanges
 * ciphertext as Base64 text. Both directions build the key the same way. hashToChars turns the
 * password into the Base64 of its SHA-1 digest. deriveSecretKey then runs PBKDF2 over that text
 * with the salt, iteration count and key length below, and wraps the result as an AES key. A
 * static cache keyed by the raw password means each password is derived only once per process. Any
 * failure inside encrypt or decrypt yields null.
 */
package com.velretro.mymtnza.hybrid.c;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to encrypt and decrypt with AES.
 */
public class AesHelper {

  private static final String TAG = "E";
  private String charsetName = "UTF8";
  private String keyFactoryAlgorithm = "PBKDF2WithHmacSHA1";
  /**
   * Its UTF-8 bytes form the PBKDF2 salt, so changing it, iterationCount or keyLength changes
   * every derived key and earlier ciphertext would no longer decrypt.
   */
  private String salt = "SALT_PLACEHOLDER";
  private int keyLength = 128; // Can be 128, 192 or 256.
  private int iterationCount = 65536;
  private String algorithm = "AES";

  /**
   * Cached cryptographic keys (for a given password) to avoid spending the time needed to generate them each time.
   */
  private static Hashtable<String, SecretKey> keyCache = new Hashtable<>();

  /**
   * Encrypts a data string using AES.
   *
   * @param password The encryption password.
   * @param data     The data to encrypt.
   * @return The encrypted data in base 64 format.
   */
  public String encrypt(String password, String data) {
    String encryptedData = null;
    // A null password or null data skips all work and returns null.
    if (password != null && data != null) {
      try {
        char[] hash = hashToChars(password);
        SecretKey key = deriveSecretKey(hash, password);
        // Encrypt the plain text using the derived secret key.
        byte[] dataBytes = data.getBytes(charsetName);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        encryptedData = Base64.encodeToString(cipher.doFinal(dataBytes), android.util.Base64.DEFAULT);
      }
      catch (Exception e) {
      }
    }
    return encryptedData;
  }

  /**
   * Decrypts a data string using AES.
   *
   * @param password The decryption password.
   * @param data     The encrypted data in base 64 format.
   * @return The decrypted data string.
   */
  public String decrypt(String password, String data) {
    String decryptedData = null;
    if (password != null && data != null) {
      try {
        // Decode base64 to get bytes
        byte[] dataBytes = Base64.decode(data, android.util.Base64.DEFAULT);
        // The key must be rebuilt exactly as encrypt built it, so the hash and the cache lookup
        // repeat here.
        char[] hash = hashToChars(password);
        // Decrypt the message with the derived key.
        SecretKey realKey = deriveSecretKey(hash, password);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, realKey);
        byte[] decrypted = cipher.doFinal(dataBytes);
        decryptedData = new String(decrypted);
      }
      catch (Exception e) {
      }
    }
    return decryptedData;
  }

  /**
   * Derives a secure secret key from a password.
   *
   * @param password The password for the key.
   * @param origPass The original password string.
   * @return Secure secret key as a {@link SecretKey} instance.
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   * @throws InvalidKeySpecException
   */
  private SecretKey deriveSecretKey(char[] password, String origPass)
      throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeySpecException {
    SecretKey secret = null;
    try {
      // A hit skips PBKDF2; if two threads miss at once, both derive and the later put replaces an
      // equal key.
      if (keyCache.get(origPass) != null) {
        secret = keyCache.get(origPass);
        return secret;
      }

    } catch (Exception e){
      e.printStackTrace();
    }

    SecretKeyFactory factory = SecretKeyFactory.getInstance(keyFactoryAlgorithm);
    // The PBKDF2 password is the hashed text from hashToChars, not the raw password, and a
    // keyLength of 128 yields a 16-byte key.
    KeySpec keySpec = new PBEKeySpec(password, salt.getBytes(charsetName), iterationCount, keyLength);
    SecretKey key = factory.generateSecret(keySpec);
    secret = new SecretKeySpec(key.getEncoded(), algorithm);
    keyCache.put(origPass, secret);
    return secret;
  }

  /**
   * Hash data using SHA-1.
   *
   * @param password The password to hash.
   * @return Base 64 form of the hashed password as a character array.
   * @throws UnsupportedEncodingException
   * @throws NoSuchAlgorithmException
   */
  private char[] hashToChars(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest messageDigest;
    messageDigest = MessageDigest.getInstance("SHA1");
    messageDigest.update(password.getBytes(charsetName));
    byte[] digestOfPassword = messageDigest.digest();
    // A 20-byte SHA-1 digest becomes 27 Base64 characters once NO_PADDING drops the trailing '='.
    // Because NO_WRAP is not set, Android also appends a newline, and that newline becomes part of
    // the PBKDF2 password.
    return Base64.encodeToString(digestOfPassword, android.util.Base64.NO_PADDING).toCharArray();
  }
}
