/*
 * Encrypts a byte array with RSA and OAEP padding (SHA-1, MGF1) under a public key from one of
 * three sources fixed at construction: a PublicKey object, a key string parsed by CryptUtility, or
 * a key store entry. The key is resolved again on every encrypt call, first the object, then the
 * key store path, then the string. When no source yields a key, encrypt returns null instead of
 * throwing.
 */
package com.dranotia.printcryption2lib;

import com.dranotia.printcryption2lib.utilities.CryptUtility;

import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;

public class RSAEncryption {

    private String publicKeyPath;
    private String alias;
    private String password;
    private final String publicKeyString;
    private final PublicKey publicKey;

    public RSAEncryption(String publicKeyString) {
        this.publicKeyString = publicKeyString;
        this.publicKey = null;
    }

    public RSAEncryption(PublicKey publicKey) {
        this.publicKey = publicKey;
        this.publicKeyString = null;
    }

    public RSAEncryption(String publicKeyPath, String alias, String password) {
        this.publicKeyPath = publicKeyPath;
        this.alias = alias;
        this.password = password;
        publicKeyString = null;
        publicKey = null;
    }

    /**
     * Loads a key store of the platform default type, using the same password for the store and
     * for the entry. It returns the certificate's public key only when the alias names a private
     * key entry. Any exception, including one from a null password, is printed and gives null.
     */
    public static PublicKey getPublicKeyFromCertificate(String filename, String alias, String password)
    {
        try {
            try (FileInputStream is = new FileInputStream(filename)) {
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                char[] passwd = password.toCharArray();
                keystore.load(is, passwd);
                Key key = keystore.getKey(alias, passwd);
                // A missing alias makes getKey return null, which fails this test and also leads
                // to null.
                if (key instanceof PrivateKey) {
                    Certificate cert = keystore.getCertificate(alias);
                    return cert.getPublicKey();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] encrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey selectedKey = null;
        byte[] encryptedData = null;
        if (publicKey != null) {
            selectedKey = publicKey;
        } else if (!StringUtils.isEmpty(publicKeyPath)) {
            selectedKey = getPublicKeyFromCertificate(publicKeyPath, alias, password);
        } else if (!StringUtils.isEmpty(publicKeyString)) {
            selectedKey = CryptUtility.getPublicKeyFromString(publicKeyString);
        }

        if (selectedKey != null) {
            // OAEP with SHA-1 limits the input to the key size in bytes minus 42. For a 2048-bit
            // key that is 256 - 2*20 - 2 = 214 bytes, and longer data makes doFinal throw
            // IllegalBlockSizeException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, selectedKey);
            encryptedData = cipher.doFinal(data);
        }
        return encryptedData;
    }
}
