/*
 * Validates a Header in its constructor and derives the symmetric key size and the integrity check
 * size, throwing PrintcryptionDecryptionException for anything it does not recognise. A
 * constructed instance has therefore passed both checks. Only aes-256-cbc (32 bytes), aes-128-cbc
 * (16 bytes) and hmac-sha256-32 (32 bytes) are accepted, so parsing never selects AES_GCM or
 * HMAC_SHA128.
 */
package com.dranotia.printcryption2lib.decryption.keymanagement;

import com.dranotia.printcryption2lib.decryption.PrintcryptionDecryptionException;
import com.dranotia.printcryption2lib.decryption.domain.Header;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Composite object to process the header material contained in the printcryption
public class HeaderHandler
{
    private final Logger logger = LogManager.getLogger();
    private final Header header;
    private int symmKeySize;
    private SymmKeyAlgorithm symmKeyAlgorithm= SymmKeyAlgorithm.AES_CBC;
    private IntegrityAlgorithm integrityAlgorithm= IntegrityAlgorithm.HMAC_SHA256;
    private int integrityChkSize;

    public HeaderHandler( Header header ) throws PrintcryptionDecryptionException
    {
        this.header = header;
        parseHeader();
    }

    private void parseHeader() throws PrintcryptionDecryptionException
    {
        // Encryption is checked first, so a header with both algorithms unsupported reports
        // REASON_PEA.
        parseSymmetricKeyAlgoAndSize( header.payloadEncryptionAlgorithm );
        parseIntegrityAlgorithm( header.payloadIntegrityAlgorithm );
    }

    private void parseSymmetricKeyAlgoAndSize( String algo ) throws PrintcryptionDecryptionException
    {
        logger.debug("parseSymmetricKeyAlgoAndSize algo=" + algo);

        // Comparing with the literal first also handles a null algorithm, which falls through to
        // the exception.
        if( "aes-256-cbc".equals( algo ) )
        {
            symmKeyAlgorithm = SymmKeyAlgorithm.AES_CBC;
            symmKeySize = 32;
        }
        else if( "aes-128-cbc".equals( algo ) )
        {
            symmKeyAlgorithm = SymmKeyAlgorithm.AES_CBC;
            symmKeySize = 16;
        }
        else 
        {
            throw new PrintcryptionDecryptionException( PrintcryptionDecryptionException.REASON_PEA, "unsupported encryption" );
        }
    }

    private void parseIntegrityAlgorithm( String algo ) throws PrintcryptionDecryptionException
    {
        logger.debug("parseIntegrityAlgorithm algo=" + algo);

        if( "hmac-sha256-32".equals( algo ) )
        {
            integrityAlgorithm = IntegrityAlgorithm.HMAC_SHA256;
            // Records a 32-byte check size; gatherSessionKeys sizes its integrity key from the
            // symmetric key size, not from this value.
            integrityChkSize = 32;
        }
        else
        {
            throw new PrintcryptionDecryptionException( PrintcryptionDecryptionException.REASON_PIA, "unsupported integrity check" );
        }
    }

    public int getSymmetricKeySize()
    {
        return symmKeySize;
    }

    public SymmKeyAlgorithm getSymmKeyAlgorithm()
    {
        return symmKeyAlgorithm;
    }

    public IntegrityAlgorithm getIntegrityAlgorithm()
    {
        return integrityAlgorithm;
    }

    public int getIntegrityChkSize()
    {
        return integrityChkSize;
    }

    public enum SymmKeyAlgorithm
    {
        AES_CBC, AES_GCM
    }

    public enum IntegrityAlgorithm
    {
        HMAC_SHA256, HMAC_SHA128
    }
}
