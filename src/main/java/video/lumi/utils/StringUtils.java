/*
 * Computes a SHA-1 digest of a string's UTF-8 bytes and formats it as lowercase hex, with two
 * digits for each byte.
 */
package video.lumi.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static String sha1Hex(String toHash) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            digest.update(toHash.getBytes("UTF-8"));
            hash = StringUtils.toHexString(digest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException("sha1Hash() failed due to lack of platform support", e);
        }

        return hash;
    }

    public static String toHexString(byte bytes[]) {
        StringBuilder sb = new StringBuilder("");
        for(int i=0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
            // 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

}
