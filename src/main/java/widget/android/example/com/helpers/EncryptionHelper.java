/*
 * Static helpers that turn strings into hashes and ciphertext. encryptMSISDN normalises a phone
 * number and RC4-encrypts it with a key made by MD5 from ServerInterface.encryption_key. The SHA-1
 * helpers pass raw digests to convertToHex to get lowercase hex. hexStringToByteArray and unhex go
 * the other way, from hex back to bytes or ASCII text. md5 also leaves its digest in
 * VariableManager.hash, so every encryptMSISDN call overwrites that shared field.
 */
package widget.android.example.com.helpers;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import widget.android.example.com.app_specific.VariableManager;
import fi.melvono.mtntablet.server_interface.RC4MTN;
import fi.melvono.mtntablet.server_interface.ServerInterface;

/**
 * EncryptionHelper
 *
 * @ingroup Helpers
 * @brief Methods to encrypt various types of string for various purpose
 */
public class EncryptionHelper {

    /**
     * Encrypt Msisdn using RC4
     */
    public static String encryptMSISDN(String msisdn) throws Exception {
        // Example: "0123456789" becomes "27123456789". substring(1, 10) keeps only the nine
        // characters after the leading 0, so longer input is cut short. Input shorter than ten
        // characters throws inside the try, and the number is then encrypted unchanged.
        if (msisdn != null) {
            if (msisdn.length() > 1)
                if (msisdn.substring(0, 1).equals("0")) {
                    // local number: replace the leading 0 with the country code
                    try {
                        msisdn = "27" + msisdn.substring(1, 10);
                    } catch (Exception e) {
                    }
                }
        }
        try {
            RC4MTN encryption = new RC4MTN(md5(ServerInterface.encryption_key));
            // Base64.DEFAULT inserts line breaks and ends with a newline, so a caller that puts
            // the result into a header has to trim it.
            String cipher = Base64.encodeToString(encryption.rc4(msisdn.getBytes()), Base64.DEFAULT);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Converts byte array to string in hex format
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The first pass writes the high nibble. The loop then loads the low nibble and runs
            // once more, because two_halfs is compared before it increments. That gives two digits
            // per byte, high nibble first: 0xA3 becomes "a3".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) :
                        (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes given bytes with sha1
     */
    private static byte[] sha1_digestbytes(byte[] text) {
        // If SHA-1 is unavailable, the exception is swallowed and null is returned.
        byte[] byte_digest = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(text, 0, text.length);
            byte_digest = sha1.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return byte_digest;
    }

    /**
     * Hashes input with sha1
     */
    private static byte[] sha1_digest(String text) {
        byte[] byte_digest = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(text.getBytes(), 0, text.getBytes().length);
            byte_digest = sha1.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return byte_digest;
    }

    /**
     * Converts given hex string into byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex characters make one byte, so "4a00" gives {0x4a, 0x00}. An odd-length string
        // makes the last charAt(i + 1) throw. A non-hex character contributes -1 from
        // Character.digit.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Converts given string into sha1 hash
     */
    public static String sha1(String text) {
        byte[] byte_digest = sha1_digest(text);
        String digest = convertToHex(byte_digest);
        return digest;
    }

    /**
     * Decodes given hex string into text
     */
    public static String unhex(String text) {
        String p = null;
        try {
            // Any failure, such as an odd-length hex string, is printed, and the method then
            // returns null.
            byte[] arr = hexStringToByteArray(text);
            // convert byte array to US-ASCII string
            p = new String(arr, "US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return p;
    }

    /**
     * MySQL password function return mysql type password
     */
    public static String mysqlpassword(String text) {
        String mysqlpassword = null;
        byte[] byte_digest = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(text.getBytes(), 0, text.getBytes().length);
            byte_digest = sha1.digest();

            // The second SHA-1 pass hashes the raw 20-byte digest, not its hex form. The result is
            // "*" plus 40 uppercase hex characters, 41 characters in all.
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(byte_digest, 0, byte_digest.length);
            byte_digest = sha1.digest();

            String digest = convertToHex(byte_digest);
            mysqlpassword = "*" + digest.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
        }
        return mysqlpassword;
    }

    /**
     * Hashes input with MD5 and keeps the result in VariableManager.hash
     */
    private static byte[] md5(String text) {
        byte[] byte_digest = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes(), 0, text.getBytes().length);
            VariableManager.hash = md5.digest();
            byte_digest = VariableManager.hash;
        } catch (NoSuchAlgorithmException e) {
        }
        return byte_digest;
    }

}
