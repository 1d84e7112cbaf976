package com.dranotia.printcryption2lib.decryption.keymanagement;

import com.dranotia.printcryption2lib.decryption.domain.Key;

import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class Rsa_Pkcs1_OAEP_KeyHandler implements KeyHandler
{
    private final PrivateKey privateKey;

    /**
     * @param privateKey the private key of the recipient the key material was encrypted for
     */
    public Rsa_Pkcs1_OAEP_KeyHandler( PrivateKey privateKey )
    {
        this.privateKey = privateKey;
    }

    @Override
    public byte[] decryptSessionKey( Key key ) throws Exception
    {
        // The decoded key data is the key material encrypted with the transformation
        // RSAEncryption uses. A key file written for another recipient does not decrypt with this
        // private key and gives null, so it adds nothing.
        Cipher cipher = Cipher.getInstance( "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" );
        cipher.init( Cipher.DECRYPT_MODE, privateKey );
        try
        {
            return cipher.doFinal( key.getDecodedKeyData() );
        }
        catch( BadPaddingException | IllegalBlockSizeException e )
        {
            return null;
        }
    }
}
