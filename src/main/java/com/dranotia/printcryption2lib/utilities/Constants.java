/*
 * Shared names and sizes for the encrypted package: entry names inside the tar, header option keys
 * and algorithm identifiers. The encryption handler uses HEADER_FILE, KEYS_DIRECTORY and
 * PAYLOAD_FILE_PREFIX as entry names in its working folder and PAYLOAD_IV_SIZE for the random IV
 * it puts in front of the payload.
 */
package com.dranotia.printcryption2lib.utilities;

public class Constants {

    //directories and files
    public static final String KEYS_DIRECTORY = "keys";
    public static final String TAR_FILE_PATH_SEPARATOR = "/";
    /**
     * Name of the header entry. The handler writes it directly under the working folder and
     * archives it next to the keys folder and the payload entries.
     */
    public static final String HEADER_FILE = "header_printcryption2";
    public static final String KEY_FILE_PREFIX = "key";
    public static final String KEY_DATA = "keydata";
    public static final String KEY_META = "keymeta";
    public static final String KEY_TYPE = "keytype";
    public static final String PAYLOAD_FILE_PREFIX = "payload";




    //header options
    public static final String PAYLOAD_ENC_ALG = "payload-enc-alg";
    public static final String PAYLOAD_ENC_ALG_DEFAULT = "aes-256-cbc";
    public static final String PAYLOAD_INT_ALG = "payload-int-alg";
    public static final String PAYLOAD_INT_ALG_DEFAULT = "hmac-sha256-32";
    public static final String PRINTCRYPTION_VERSION  = "version";
    public static final String PRINTCRYPTION_OUTPUT = "output.prn";


    public static final String PAYLOAD_INIT_VECTOR_SUFFIX = ".iv";
    /**
     * The handler requests this many random bytes as the IV and prepends them to the ciphertext
     * before the HMAC is computed, so anything splitting a payload entry must use the same length.
     */
    public static final int PAYLOAD_IV_SIZE = 16;

    public static final String PAYLOAD_MIB_SUFFIX = ".mib";
    /**
     * Length of the MIB, the HMAC-SHA256 tag appended after IV and ciphertext. SHA-256 output is
     * always 32 bytes.
     */
    public static final int PAYLOAD_MIB_SIZE = 32;

    public static final String PAYLOAD_IV_CIPHERTEXT_SUFFIX = ".ivciphertext";

    public static final String OUTPUT_FILE = "output.prn";
    public static final String RSA_PKCS1_OAEP = "rsa-pkcs1-oaep";

    public static final String PBE_HKDF_16_0_32  = "pbe-hkdf-e16-i0-n32";
    public static final String PBE_HKDF_16_16_32  = "pbe-hkdf-e16-i16-n32";
    public static final String PBE_HKDF_32_0_32  = "pbe-hkdf-e32_i0_n32";
    public static final String PBE_HKDF_32_32_32  = "pbe-hkdf-e32-i32-n32";
    public static final String PBE_HKDF_16_16_0  = "pbe-hkdf-32";
    public static final String PBE_HKDF_32_32_0 = "pbe-hkdf-64";


    public static final String PIN_ENTRY = "pin-entry";
    public static final String SMART_CARD = "smart-card";
    public static final String OPEN_PGP = "openpgp";
}
