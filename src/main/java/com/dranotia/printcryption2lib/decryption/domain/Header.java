/*
 * Plain holder for header JSON values that HeaderHandler later validates.
 */
package com.dranotia.printcryption2lib.decryption.domain;

public class Header
{
    public String version;
    public String payloadEncryptionAlgorithm;
    public String payloadIntegrityAlgorithm;
}
