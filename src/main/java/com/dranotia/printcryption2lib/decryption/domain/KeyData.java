/*
 * Holds the base64 text from a key file's keydata object.
 */
package com.dranotia.printcryption2lib.decryption.domain;

public class KeyData
{
    public String base64;
}
