/*
 * Encrypts and decrypts text with AES-GCM under a given key. encrypt puts a fresh random IV in
 * front of the sealed bytes and decrypt splits it off again, so both sides need only the key.
 */
package security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM of the request protocol: Base64 of a random 12-byte IV followed by the ciphertext.
 */
public final class CryptoUtils {

    private static final int IV_LENGTH = 12;

    public static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(byte[] key, String text) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text.trim());
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        // The sealed part starts after the IV. For example, 40 decoded bytes leave 28 sealed
        // bytes, which are a 12-byte message plus the 16-byte tag set by the 128-bit length below.
        // A wrong key or changed data fails the tag check and throws.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
