/*
 * HMAC-SHA256 helpers, an HKDF-style key derivation built on them, and parsing of Base64 RSA
 * public keys. GetHKDFkey calls Hmac_256 once to extract a pseudorandom key from the salt and
 * passphrase, then chains Hmac_256 blocks to expand it. The handler splits the result into an
 * encryption key, an integrity key and a nonce. The public-key helpers turn PEM-like strings into
 * PublicKey objects, with null standing for any key that fails to parse.
 */
package com.dranotia.printcryption2lib.utilities;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtility {

    public static byte[] GetHKDFkey(byte[] pass, byte[] salt, int keysize_needed) throws InvalidKeyException, NoSuchAlgorithmException, IllegalArgumentException {
        // HKDF-extract
        byte[] prk = Hmac_256(salt, pass);

        // HKDF-expand
        byte[] j = new byte[]{1};
        byte[] tn = null;
        byte[] rv_encryption_key = null;

        // calculate ceiling of our desired rv size and the sha256 digest size
        int n = (int) Math.ceil(keysize_needed / 32.0);

        // Each round feeds the previous block and the one-byte counter back into HMAC under prk,
        // and the resulting blocks are appended to the output in order.
        while (j[0] <= n) {
            tn = Hmac_256(prk, Utility.concatenateArrays(tn, j));
            rv_encryption_key = Utility.concatenateArrays(rv_encryption_key, tn);
            j[0]++;
        }

        return rv_encryption_key;
    }

    /**
     * A new Mac is created on every call, so no state is kept between calls. An empty key makes
     * SecretKeySpec throw IllegalArgumentException.
     */
    public static byte[] Hmac_256(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return sha256_HMAC.doFinal(data);
    }

    // Get PublicKey from String format
    public static PublicKey getPublicKeyFromString(String encodedPublicKey) {
        PublicKey publicKey = null;
        // The PEM armor lines are stripped, and the MIME decoder skips the remaining line breaks,
        // so both armored and bare Base64 parse as an X.509 key spec.
        encodedPublicKey = encodedPublicKey.replace("-----BEGIN PUBLIC KEY-----", "");
        encodedPublicKey = encodedPublicKey.replace("-----END PUBLIC KEY-----", "");
        try {
            byte[] decodedPublicKey = Base64.getMimeDecoder().decode(encodedPublicKey.getBytes());
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decodedPublicKey);
            KeyFactory asymmetricKeyFactory = KeyFactory.getInstance("RSA");
            publicKey = asymmetricKeyFactory.generatePublic(x509EncodedKeySpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return publicKey;
    }

    // Get array of PublicKeys from array of String format
    public static PublicKey[] getPublicKeyArrayFromStringArray(String... encodedPublicKeyArray) {
        PublicKey[] publicKeyArray = null;
        if (encodedPublicKeyArray != null) {
            publicKeyArray = new PublicKey[encodedPublicKeyArray.length];
            for (int i = 0; i < encodedPublicKeyArray.length; i++) {
                // An element that fails to parse stays null in its slot, so the output keeps the
                // input's length and order. A null input array returns null.
                publicKeyArray[i] = getPublicKeyFromString(encodedPublicKeyArray[i]);
            }
        }
        return publicKeyArray;
    }
}
