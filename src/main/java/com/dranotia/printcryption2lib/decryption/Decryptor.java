/*
 * Implementations decrypt one payload chunk at a time from its split files into a clear-text
 * stream, using session data handed over through setPrintcryptionData before decrypt is called.
 */
package com.dranotia.printcryption2lib.decryption;

import java.io.OutputStream;

public interface Decryptor {

	void decrypt(String initVectorPath, int initVectorSize, String mibPath, int mibSize, String ivCipherText,
				 int ivCipherTextSize, byte[] tarFilenameBytes, OutputStream cleartextOutput)
			throws PrintcryptionDecryptionException;

	void setPrintcryptionData(PrintcryptionData printcryptionData);
}
