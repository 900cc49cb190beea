package nl.b3p.pzh.rwbp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hasher {

    /**
     * @return the MD5 hash of the UTF-8 bytes of text, as 32 lower-case hex digits
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // The mask gives a value in 0..255 and %02x keeps the leading zero, so byte 0x0a
            // becomes "0a" and every byte gives two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
