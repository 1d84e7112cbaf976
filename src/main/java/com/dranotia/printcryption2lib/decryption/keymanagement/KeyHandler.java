/*
 * Turns one Key into raw session key bytes, which PrintcryptionData XORs into its KeyMaterial.
 */
package com.dranotia.printcryption2lib.decryption.keymanagement;

import com.dranotia.printcryption2lib.decryption.domain.Key;

public interface KeyHandler
{
    byte[] decryptSessionKey( Key key ) throws Exception;
}
