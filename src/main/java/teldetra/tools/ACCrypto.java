package teldetra.tools;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the player's keys before they are stored or sent. The cipher is deterministic, so the
 * key made from one password on one device is the same at every registration and sign-in.
 */
public class ACCrypto
{
    static final String SEED = "teldetra.conqueror";

    private static Cipher GetCipher(int piMode) throws Exception
    {
        // The key comes from SEED alone: the first 16 of SHA-256's 32 bytes, so AES-128 with the
        // same key on every device.
        byte[] lKey = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes("UTF-8"));
        Cipher lCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        lCipher.init(piMode, new SecretKeySpec(lKey, 0, 16, "AES"));
        return lCipher;
    }

    public static String encrypt(String psData) throws Exception
    {
        byte[] lData = GetCipher(Cipher.ENCRYPT_MODE).doFinal(psData.getBytes("UTF-8"));
        // URL-safe and unwrapped gives one line with no '+' or '/'. Decoding must use the same
        // flags.
        return Base64.encodeToString(lData, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String get_data_web_decrypt(String psData) throws Exception
    {
        byte[] lData = Base64.decode(psData, Base64.NO_WRAP | Base64.URL_SAFE);
        // Text that is not this Base64, or not made with this key, throws rather than returning
        // part of a result.
        return new String(GetCipher(Cipher.DECRYPT_MODE).doFinal(lData), "UTF-8");
    }
}
