package com.dranotia.printcryption2lib.decryption.keymanagement;

import com.dranotia.printcryption2lib.decryption.domain.Key;
import com.dranotia.printcryption2lib.utilities.CryptUtility;

import java.nio.charset.StandardCharsets;

public class HKDF_KeyHandler implements KeyHandler
{
    private final String passphrase;
    private final int keyNeeded;

    /**
     * @param passphrase the passphrase the key material is derived from
     * @param keyNeeded the # of bytes needed from the HKDF expansion
     */
    public HKDF_KeyHandler( String passphrase, int keyNeeded )
    {
        this.passphrase = passphrase;
        this.keyNeeded = keyNeeded;
    }

    @Override
    public byte[] decryptSessionKey( Key key ) throws Exception
    {
        // The decoded key data serves as the HKDF salt and the UTF-8 passphrase as input key
        // material. Output is keyNeeded bytes, e.g. 96 to fill a 32+32+32 KeyMaterial.
        byte[] salt = key.getDecodedKeyData();
        return CryptUtility.GetHKDFkey( this.passphrase.getBytes( StandardCharsets.UTF_8 ), salt, keyNeeded );
    }
}
