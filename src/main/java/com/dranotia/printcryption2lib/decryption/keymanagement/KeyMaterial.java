package com.dranotia.printcryption2lib.decryption.keymanagement;

import java.util.Arrays;

/**
 * Accumulates session keys by xor: each key's material is applied in the order encryption key,
 * integrity key, nonce. All arrays start at zero, so a single key's material becomes the result
 * directly.
 */
public class KeyMaterial
{
    private final byte[] encryptionKey;

    /** Left null when no integrity key is used. */
    private byte[] integrityKey = null;

    /** Left null when no nonce is used. */
    private byte[] expectedNonce = null;

    private boolean hasBeenSet = false;

    /**
     * <p>
     * Note: The initializable components of the KeyMaterial may be null'd out if constructed as such. For example,
     * it's valid to construct some keymaterial with a null integrity key.
     * </p>
     * @param symmKeySize the # bytes of AES or other symmetric encryption key that will be used.
     * @param isUseIntegritySig false to specify no integrity key will be necessary.
     * @param maxFileNonceSize the maximum size of the nonce; 0 or less leaves the nonce null.
     */
    public KeyMaterial( int symmKeySize, boolean isUseIntegritySig, int maxFileNonceSize )
    {
        encryptionKey = new byte[symmKeySize];
        if( isUseIntegritySig )
        {
            // The integrity key has the same length as the encryption key.
            integrityKey = new byte[symmKeySize];
        }
        // A size of 0 or less leaves expectedNonce null, so updates skip it.
        if( 0 < maxFileNonceSize )
        {
            expectedNonce = new byte[maxFileNonceSize];
        }
    }

    public static void zero_out( final byte[] b )
    {
        if( null != b )
        {
            Arrays.fill( b, (byte)0 );
        }
    }

    /**
     * If either argument is null, the other array itself is returned. Otherwise the overlap is
     * xored and the tail of the longer array is kept, e.g. {1,2,3} with {3} gives {2,2,3}.
     */
    public static byte[] byte_xor( byte[] k1, byte[] k2 )
    {
        if( null == k1 )
        {
            return k2;
        }
        else if( null == k2 )
        {
            return k1;
        }

        int i;
        int xorlen = Math.min( k1.length, k2.length );
        int total = Math.max( k1.length, k2.length );

        byte[] rc = new byte[total];
        for( i = 0; i < xorlen; i++ )
        {
            rc[i] = (byte) ((k1[i] ^ k2[i]) & 0xff);
        }

        // the remaining bytes of the longer array are copied unchanged
        if( k1.length > k2.length )
        {
            for( ; i < total; i++ )
            {
                rc[i] = k1[i];
            }
        }
        else if( k2.length > k1.length )
        {
            for( ; i < total; i++ )
            {
                rc[i] = k2[i];
            }
        }

        return rc;
    }

    /** Does nothing if dst or src is null.
     * @param dst this becomes the xor of itself and src's relevant bytes
     * @param src the second xor value to modify dst (not written to)
     * @param in_off offset into src where the xor bytes start
     * @param i_len_to_xor_to_dst how far in to dst to modify; limited by the bytes available in dst and src
     */
    public static void byte_xor_in_place( byte[] dst,byte[] src, int in_off, int i_len_to_xor_to_dst )
    {
        if( null == dst )
        {
            return ;
        }
        if( null == src )
        {
            return ;
        }

        int i;
        // The count is limited by dst, by what src holds past in_off, and by the request. For
        // example dst 32, src 96, in_off 64 gives 32. If in_off exceeds src's length the count is
        // negative and nothing changes.
        int xorlen = Math.min( Math.min( dst.length, src.length - in_off ), i_len_to_xor_to_dst );

        for( i = 0; i < xorlen; i++ )
        {
            dst[i] ^= src[i + in_off];
        }

        // note: remaining bytes of dst are left unchanged if src is shorter
    }

    public byte[] getExpectedNonce()
    {
        return expectedNonce;
    }

    /**
     * The old nonce is zeroed before it is replaced, and the new array is kept as given.
     */
    public void setExpectedNonce(byte[] newNonce )
    {
        KeyMaterial.zero_out(this.expectedNonce);
        this.expectedNonce = newNonce;
    } 

    /**
     * Returns the internal array, so clearKeyMaterial also zeroes what callers hold.
     */
    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }

    public byte[] getIntegrityKey()
    {
        return integrityKey;
    }

    public boolean isSet()
    {
        return hasBeenSet;
    }

    /** Given exactly enough bytes to update this key struct, does so by xor(ing) in each of the fields sequentially */
    public void updateWithKeyMaterial( byte[] keyMaterial )
    {
        int offset = 0;
        updateEncryptionKey( keyMaterial );
        offset += encryptionKey.length;
        if( null != integrityKey )
        {
            byte_xor_in_place( integrityKey, keyMaterial, offset,integrityKey.length );
            offset += integrityKey.length;
        }
        if( null != expectedNonce )
        {
            byte_xor_in_place( expectedNonce, keyMaterial, offset, expectedNonce.length );
        }
    }

    public void updateEncryptionKey( byte[] newMaterial )
    {
        byte_xor_in_place( encryptionKey, newMaterial, 0,encryptionKey.length );
        // Marks the object as set after any update, even if the material was short.
        this.hasBeenSet = true;
    }

    /**
     * Needs an integrity key, i.e. construction with isUseIntegritySig true.
     */
    public void updateIntegrityKey( byte[] newMaterial )
    {
        byte_xor_in_place( integrityKey, newMaterial, 0, integrityKey.length );
    }

    /**
     * Needs a nonce, i.e. a positive maxFileNonceSize.
     */
    public void updateExpectedNonce( byte[] newMaterial )
    {
        byte_xor_in_place( expectedNonce, newMaterial, 0, expectedNonce.length );
    }

    /**
     * Zeroes the contents but keeps the arrays, so the object can be filled again.
     */
    public void clearKeyMaterial()
    {
        KeyMaterial.zero_out(this.expectedNonce);
        KeyMaterial.zero_out(this.encryptionKey );
        KeyMaterial.zero_out(this.integrityKey);
        hasBeenSet = false;
    }
}
