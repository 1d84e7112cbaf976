/*
 * Holds one parsed key file; getDecodedKeyData decodes its base64 text with the MIME decoder,
 * which ignores line breaks.
 */
package com.dranotia.printcryption2lib.decryption.domain;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Key
{
    public String keytype; //classical string-like enum
    public String keymeta;
    public KeyData keydata;
    

    public byte[] getDecodedKeyData()
    {
        return Base64.getMimeDecoder().decode( keydata.base64.getBytes( StandardCharsets.UTF_8 ) );
    }
}
