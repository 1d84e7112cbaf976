/*
 * Checks that PrintcryptionData gives null session keys when its only key has an unknown type. It
 * also checks that a second call still gives null rather than something left over from the first.
 */
package com.dranotia.printcryption2lib.decryption;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.dranotia.printcryption2lib.decryption.domain.Header;
import com.dranotia.printcryption2lib.decryption.domain.Key;

import org.junit.jupiter.api.Test;

class PrintcryptionDataTest {

    @Test
    void aKeyThatFailsLeavesNoSessionKeysForALaterCall() {
        PrintcryptionData data = new PrintcryptionData();
        Header header = new Header();
        header.payloadEncryptionAlgorithm = "aes-256-cbc";
        header.payloadIntegrityAlgorithm = "hmac-sha256-32";
        data.setHeader(header);
        Key key = new Key();
        key.keytype = "unknown";
        data.addKey(key);
        assertNull(data.getSessionKeys());
        assertNull(data.getSessionKeys());
    }
}
