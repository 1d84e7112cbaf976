/*
 * Round-trips seeded random data through Encryption and Decryption, and inspects the tar that
 * encryption writes. Each test encrypts into a temp file under dir, reads the tar back with
 * readTar to check the payload entry names, and decrypts with the passphrase or with one of three
 * RSA key pairs. Some tests rebuild the tar with writeTar after flipping a bit, editing the header
 * or reordering chunks, and then expect no clear text. The key pairs are static and shared by
 * every test, while all files live in the per-test dir.
 */
package com.dranotia.printcryption2lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionDecryptionTest {

    // 21 characters: the UTF-8 bytes fill only part of the encoder's buffer
    static final String PASSPHRASE = "correct horse battery";

    /**
     * Three recipients: alice and bob are encrypted for, and carol never is, so carol's private
     * key serves as the key that must get nothing.
     */
    static KeyPair alice;
    static KeyPair bob;
    static KeyPair carol;

    /**
     * A fresh folder for each test, which JUnit deletes afterwards, so names from createTempFile
     * never clash across tests.
     */
    @TempDir
    Path dir;

    /**
     * Runs once for the class, so the three 2048-bit pairs are generated once and reused by every
     * test.
     */
    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        alice = generator.generateKeyPair();
        bob = generator.generateKeyPair();
        carol = generator.generateKeyPair();
    }

    /**
     * Seeded with the size, so a given size gives the same bytes on every run; for example,
     * randomBytes(3000) is identical wherever it is called.
     */
    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Wraps the key's X.509 encoding in PEM armour; the MIME encoder breaks the base64 into
     * 76-character lines, and this is the string form the key-string overloads receive.
     */
    static String pem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END PUBLIC KEY-----";
    }

    /**
     * Each call writes a new, uniquely named file, so sources never overwrite each other.
     */
    Path source(byte[] data) throws IOException {
        return Files.write(Files.createTempFile(dir, "clear", ".bin"), data);
    }

    /**
     * The destination already exists as an empty file, and the last test relies on its size
     * staying 0 when encryption is refused.
     */
    Path destination() throws IOException {
        return Files.createTempFile(dir, "encrypted", ".pc2");
    }

    /**
     * The boolean result is ignored, so a failed decryption shows only as the bytes written to
     * out, which the failure cases expect to be empty.
     */
    byte[] decryptWithPassphrase(Path encrypted, String passphrase) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Decryption().decryptWithPassphrase(encrypted.toString(), out, passphrase);
        return out.toByteArray();
    }

    byte[] decryptWithPrivateKey(Path encrypted, KeyPair keyPair) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Decryption().decryptWithPrivateKey(encrypted.toString(), out, keyPair.getPrivate());
        return out.toByteArray();
    }

    /**
     * Keyed by entry name in tar order; LinkedHashMap keeps that order for payloadEntries and for
     * a later writeTar.
     */
    static Map<String, byte[]> readTar(Path tar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(Files.newInputStream(tar))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextTarEntry()) != null) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Entries are written in map order; the size has to be set before putArchiveEntry because that
     * call writes the entry header.
     */
    static void writeTar(Path tar, Map<String, byte[]> entries) throws IOException {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
                entry.setSize(e.getValue().length);
                out.putArchiveEntry(entry);
                out.write(e.getValue());
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Payload names in tar order, e.g. [payload] for a single chunk or [payload0, payload1] for
     * two.
     */
    static List<String> payloadEntries(Path tar) throws IOException {
        List<String> names = new ArrayList<>(readTar(tar).keySet());
        names.removeIf(name -> !name.startsWith("payload"));
        return names;
    }

    /**
     * In single-chunk mode, each EncryptionMode gives exactly one entry named payload. The
     * byte-array overload without a mode is then decrypted to a path instead of a stream.
     */
    @Test
    void singleChunkFileAndByteArrayWithPassphraseInBothModes() throws Exception {
        Encryption encryption = new Encryption();
        encryption.setSingleChunkPayload(true);
        byte[] data = randomBytes(3000);
        for (Encryption.EncryptionMode mode : Encryption.EncryptionMode.values()) {
            Path encrypted = destination();
            assertTrue(encryption.encryptWithPassphrase(source(data).toString(), encrypted.toString(), mode, PASSPHRASE));
            assertEquals(List.of("payload"), payloadEntries(encrypted));
            assertArrayEquals(data, decryptWithPassphrase(encrypted, PASSPHRASE));
        }
        Path encrypted = destination();
        assertTrue(encryption.encryptWithPassphrase(data, encrypted.toString(), PASSPHRASE));
        Path decrypted = dir.resolve("decrypted");
        assertTrue(new Decryption().decryptWithPassphrase(encrypted.toString(), decrypted.toString(), PASSPHRASE));
        assertArrayEquals(data, Files.readAllBytes(decrypted));
    }

    /**
     * One archive serves both recipients through keys/key0 and keys/key1, and each recipient
     * decrypts it both to a file and to a stream. Carol's key must return false and write nothing,
     * and the passphrase finds no usable key file either.
     */
    @Test
    void eachOfTwoRecipientsDecryptsToPathAndStreamAndAnotherKeyGetsNothing() throws Exception {
        byte[] data = randomBytes(2500);
        Encryption encryption = new Encryption();
        encryption.setSingleChunkPayload(true);
        Path encrypted = destination();
        assertTrue(encryption.encryptWithPubKey(source(data).toString(), encrypted.toString(), alice.getPublic(), bob.getPublic()));
        assertTrue(readTar(encrypted).keySet().containsAll(List.of("keys/key0", "keys/key1")));
        for (KeyPair recipient : List.of(alice, bob)) {
            Path decrypted = dir.resolve("decrypted");
            new Decryption().decryptWithPrivateKey(encrypted.toString(), decrypted.toString(), recipient.getPrivate());
            assertArrayEquals(data, Files.readAllBytes(decrypted));
            assertArrayEquals(data, decryptWithPrivateKey(encrypted, recipient));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(new Decryption().decryptWithPrivateKey(encrypted.toString(), out, carol.getPrivate()));
        assertEquals(0, out.size());
        assertEquals(0, decryptWithPassphrase(encrypted, PASSPHRASE).length);
    }

    /**
     * With no setSingleChunkPayload call, 500001 bytes split into a full 500000-byte chunk and a
     * 1-byte chunk.
     */
    @Test
    void defaultEncryptionCutsChunksOf500000Bytes() throws Exception {
        byte[] data = randomBytes(500001);
        Path encrypted = destination();
        assertTrue(new Encryption().encryptWithPassphrase(data, encrypted.toString(), PASSPHRASE));
        assertEquals(List.of("payload0", "payload1"), payloadEntries(encrypted));
        assertArrayEquals(data, decryptWithPassphrase(encrypted, PASSPHRASE));
    }

    /**
     * With 1000-byte chunks, 3500 bytes split as 1000+1000+1000+500 into payload0 to payload3. An
     * empty source still gets one payload0 and decrypts to an empty file.
     */
    @Test
    void multiChunkWithPassphraseAndPublicKeyInBothModes() throws Exception {
        Encryption encryption = new Encryption();
        encryption.setSingleChunkPayload(false, 1000);
        byte[] data = randomBytes(3500);
        Path withPassphrase = destination();
        assertTrue(encryption.encryptWithPassphrase(source(data).toString(), withPassphrase.toString(), Encryption.EncryptionMode.Standard, PASSPHRASE));
        assertEquals(List.of("payload0", "payload1", "payload2", "payload3"), payloadEntries(withPassphrase));
        assertArrayEquals(data, decryptWithPassphrase(withPassphrase, PASSPHRASE));

        Path withKey = destination();
        assertTrue(encryption.encryptWithPubKey(data, withKey.toString(), Encryption.EncryptionMode.Advanced, alice.getPublic()));
        assertArrayEquals(data, decryptWithPrivateKey(withKey, alice));

        Path empty = destination();
        // Here the recipient's key is given as a PEM string rather than a PublicKey.
        assertTrue(encryption.encryptWithPubKey(source(new byte[0]).toString(), empty.toString(), pem(bob.getPublic())));
        assertEquals(List.of("payload0"), payloadEntries(empty));
        Path decrypted = dir.resolve("decrypted");
        new Decryption().decryptWithPrivateKey(empty.toString(), decrypted.toString(), bob.getPrivate());
        assertEquals(0, Files.size(decrypted));
    }

    /**
     * A wrong passphrase, one flipped payload bit and an unknown payload algorithm in the header
     * must each yield zero bytes of output.
     */
    @Test
    void wrongPassphraseTamperedPayloadAndUnsupportedHeaderGiveNoClearText() throws Exception {
        byte[] data = randomBytes(3000);
        Path encrypted = destination();
        assertTrue(new Encryption().encryptWithPassphrase(source(data).toString(), encrypted.toString(), PASSPHRASE));
        assertEquals(0, decryptWithPassphrase(encrypted, "correct horse battery staple").length);

        Map<String, byte[]> entries = readTar(encrypted);
        // Flips the lowest bit of byte 100 in payload0, then writes the result to a new file so
        // the untouched archive can still be read for the header case.
        entries.get("payload0")[100] ^= 1;
        Path tampered = destination();
        writeTar(tampered, entries);
        assertEquals(0, decryptWithPassphrase(tampered, PASSPHRASE).length);

        entries = readTar(encrypted);
        String header = new String(entries.get("header_printcryption2"), StandardCharsets.UTF_8);
        // Only the algorithm name changes, and the rest of the header JSON stays as written.
        entries.put("header_printcryption2", header.replace("aes-256-cbc", "aes-512-cbc").getBytes(StandardCharsets.UTF_8));
        Path unsupported = destination();
        writeTar(unsupported, entries);
        assertEquals(0, decryptWithPassphrase(unsupported, PASSPHRASE).length);
    }

    @Test
    void reorderedChunksGiveNoClearTextPastTheFirstAndATruncatedFileGivesNone() throws Exception {
        Encryption encryption = new Encryption();
        encryption.setSingleChunkPayload(false, 1000);
        byte[] data = randomBytes(3500);
        Path encrypted = destination();
        assertTrue(encryption.encryptWithPassphrase(data, encrypted.toString(), PASSPHRASE));
        Map<String, byte[]> entries = readTar(encrypted);
        Map<String, byte[]> reordered = new LinkedHashMap<>(entries);
        // Removing and then re-adding each name moves it to the end, so the payloads follow the
        // other entries in the order payload0, payload2, payload1, payload3.
        for (String name : List.of("payload0", "payload2", "payload1", "payload3")) {
            reordered.remove(name);
            reordered.put(name, entries.get(name));
        }
        Path swapped = destination();
        writeTar(swapped, reordered);
        // Only payload0's 1000 bytes come out: its nonce is ppn, while payload2 in second place
        // does not match the nonce chained from payload0.
        assertArrayEquals(Arrays.copyOf(data, 1000), decryptWithPassphrase(swapped, PASSPHRASE));

        // cut inside the last chunk's data, past the tar's two end blocks and that chunk's padding
        byte[] whole = Files.readAllBytes(encrypted);
        Path truncated = Files.write(destination(), Arrays.copyOf(whole, whole.length - 2000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The call must return false with nothing written, so even the intact chunks before the
        // cut are not released.
        assertFalse(new Decryption().decryptWithPassphrase(truncated.toString(), out, PASSPHRASE));
        assertEquals(0, out.size());
    }

    /**
     * An empty passphrase, an empty destination and an empty key array must each be refused in
     * both chunk modes before anything is written, so the destination stays 0 bytes.
     */
    @Test
    void missingPassphraseKeyOrDestinationIsRefused() throws Exception {
        String source = source(randomBytes(100)).toString();
        Path encrypted = destination();
        for (boolean singleChunk : new boolean[]{true, false}) {
            Encryption encryption = new Encryption();
            encryption.setSingleChunkPayload(singleChunk);
            assertFalse(encryption.encryptWithPassphrase(source, encrypted.toString(), ""));
            assertFalse(encryption.encryptWithPassphrase(source, "", PASSPHRASE));
            assertFalse(encryption.encryptWithPubKey(randomBytes(100), encrypted.toString(), new PublicKey[0]));
        }
        assertEquals(0, Files.size(encrypted));
    }
}
