/*
 * Maps a key type string to a handler. Unknown types throw IllegalArgumentException and a null
 * type throws NullPointerException; both are caught in gatherSessionKeys.
 */
package com.dranotia.printcryption2lib.decryption.keymanagement;

import java.security.PrivateKey;

public final class KeyHandlerFactory {
    public static KeyHandler getHandler( String keyType, PrivateKey privateKey, String passphrase ) {
        KeyHandler handler;
        switch (keyType) {
            case "rsa-pkcs1-oaep":
                handler = new Rsa_Pkcs1_OAEP_KeyHandler( privateKey );
                break;
            case "pin-entry":
            case "smart-card":
            case "openpgp":
                // Null tells PrintcryptionData to skip the key rather than fail.
                handler = null;
                break;
            case "pbe-hkdf-32":
                handler = new HKDF_KeyHandler(passphrase, 32);
                break;
            case "pbe-hkdf-e16-i16-n32":
            case "pbe-hkdf-64":
            case "pbe-hkdf-e32_i0_n32":
                handler = new HKDF_KeyHandler(passphrase, 64);
                break;
            case "pbe-hkdf-e16-i0-n32":
                handler = new HKDF_KeyHandler(passphrase, 48);
                break;
            // 96 bytes covers 32+32+32 for an aes-256-cbc header, which is the layout the session
            // KeyMaterial reads.
            case "pbe-hkdf-e32-i32-n32":
                handler = new HKDF_KeyHandler(passphrase, 96);
                break;
            default:
                throw new IllegalArgumentException("Invalid key type");
        }
        return handler;
    }
}
