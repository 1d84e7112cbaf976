/*
 * Checked exception that carries an int reason code beside its message, read back with getReason.
 * HeaderHandler throws it with REASON_PEA for an unsupported encryption algorithm and REASON_PIA
 * for an unsupported integrity algorithm.
 */
package com.dranotia.printcryption2lib.decryption;

public class PrintcryptionDecryptionException extends Exception
{
    public static final int REASON_HMAC = 1;
    public static final int REASON_NONCE = 2;
    public static final int REASON_AES = 3;

    public static final int REASON_OTHER = 4;
    public static final int REASON_IO = 5;
    public static final int REASON_KEY = 6;
    public static final int REASON_BUFFER = 7;
    public static final int REASON_PEA = 8;
    public static final int REASON_PIA = 9;

    private int mReason;

    public PrintcryptionDecryptionException( int cause, String msg )
    {
        super( msg );
        mReason = cause;
    }

    public int getReason()
    {
        return mReason;
    }
}
