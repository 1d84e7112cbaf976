/*
 * Checks that the output of RSAEncryption decrypts with the matching private key under the
 * standard OAEP cipher. The recipient is given three ways: as a PEM string, as a PublicKey, and as
 * an alias in a PKCS12 keystore. The keystore is made by running the JDK's keytool inside the temp
 * folder and then loaded with KeyStore to get both halves of the pair.
 */
package com.dranotia.printcryption2lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RSAEncryptionTest {

    @TempDir
    Path dir;

    @Test
    void encryptsForKeyStringPublicKeyAndKeystoreEntry() throws Exception {
        String keystore = dir.resolve("keys.p12").toString();
        // keytool from the running JDK writes a 2048-bit pair with a self-signed certificate under
        // the alias recipient, and exit code 0 shows the keystore was created.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "recipient", "-dname", "CN=recipient",
                "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "storepass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, "storepass".toCharArray());
        }
        PrivateKey privateKey = (PrivateKey) ks.getKey("recipient", "storepass".toCharArray());
        PublicKey publicKey = ks.getCertificate("recipient").getPublicKey();
        String keyString = EncryptionDecryptionTest.pem(publicKey);
        byte[] data = "session key material".getBytes(StandardCharsets.UTF_8);

        // This is the same transformation Rsa_Pkcs1_OAEP_KeyHandler uses to decrypt key files.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        for (RSAEncryption rsa : List.of(new RSAEncryption(keyString), new RSAEncryption(publicKey),
                new RSAEncryption(keystore, "recipient", "storepass"))) {
            assertArrayEquals(data, cipher.doFinal(rsa.encrypt(data)));
        }
        // no key resolves from the keystore with a wrong password
        assertNull(new RSAEncryption(keystore, "recipient", "wrong").encrypt(data));
    }
}
