/*
 * Hashes a PIN with PBKDF2 over a fresh 16-byte random salt. A candidate is checked by rehashing
 * it with the salt, iteration count and length read back from the stored string. A created hash
 * reads 1000, a colon, 32 hex digits of salt, a colon, then 40 hex digits of hash.
 */
package com.belveria.FotovaGallery.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 hashes of the PIN. A hash reads "iterations:salt:hash", the last two in hex,
 * so that it carries all that validatePassword needs.
 */
public class PasswordHelper {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BYTES = 20;

    public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, ITERATIONS, HASH_BYTES);
        return ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    public static boolean validatePassword(String password, String storedHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String[] parts = storedHash.split(":");
        byte[] salt = fromHex(parts[1]);
        byte[] hash = fromHex(parts[2]);
        // The iteration count and hash length come from the stored string, so hashes made with
        // other settings still verify. A string with fewer than three parts, or a count that is
        // not a number, throws instead of returning false.
        return Arrays.equals(hash, pbkdf2(password, salt, Integer.parseInt(parts[0]), hash.length));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key length is given in bits, so 20 bytes become 160.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes exactly two lowercase hex digits, negative bytes included, which
            // fromHex relies on when it reads pairs.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
