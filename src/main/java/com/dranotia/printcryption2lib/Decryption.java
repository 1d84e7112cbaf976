/*
 * Decrypts an encrypted tar archive with either a passphrase or a private key, writing the clear
 * text to a file path or to a caller's stream. The path overloads open the output file, delegate
 * to the matching stream overload and then close the file. The stream overloads build a
 * DecryptionHandler from a JCEDecryptor and a PrintcryptionTarExtractor, and pass it exactly one
 * credential with the other set to null.
 */
package com.dranotia.printcryption2lib;

import com.dranotia.printcryption2lib.decryption.DecryptionHandler;
import com.dranotia.printcryption2lib.decryption.Decryptor;
import com.dranotia.printcryption2lib.decryption.JCEDecryptor;
import com.dranotia.printcryption2lib.decryption.PrintcryptionData;
import com.dranotia.printcryption2lib.decryption.PrintcryptionTarExtractor;
import com.dranotia.printcryption2lib.decryption.TarExtractor;
import com.dranotia.printcryption2lib.utilities.ResourceUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

/**
 * Each call builds its own data object, decryptor and tar extractor, so no decryption state is
 * shared between calls. Each returns false when decryption fails.
 */
public class Decryption {

	/**
	 * The output file is opened, and created or truncated, before decryption starts, so an
	 * unwritable path throws FileNotFoundException, and a failed decryption can leave an empty or
	 * partly written file.
	 */
	public boolean decryptWithPassphrase(String sourceFilePath, String outputFilePath, String passphrase) throws FileNotFoundException {
		OutputStream outputStream = new FileOutputStream(outputFilePath);
		boolean decrypted = decryptWithPassphrase(sourceFilePath, outputStream, passphrase);
		// Closed quietly, so an error on close is ignored and the decryption result is returned
		// unchanged.
		ResourceUtil.closeQuietly(outputStream);
		return decrypted;
	}

	public boolean decryptWithPassphrase(String sourceFilePath, OutputStream outputStream, String passphrase) {
		PrintcryptionData data = new PrintcryptionData();
		Decryptor decryptor = new JCEDecryptor();
		TarExtractor tarExtractor = new PrintcryptionTarExtractor();
		DecryptionHandler decryptionHandler = new DecryptionHandler(data, decryptor, tarExtractor);
		// A null private key selects passphrase decryption. The handler logs errors instead of
		// throwing them, and returns false when decryption fails.
		return decryptionHandler.decrypt(sourceFilePath, outputStream, null, passphrase);
	}

	/**
	 * Works like the passphrase path overload: it opens, delegates and closes in the same order,
	 * with the same truncation and exception behaviour.
	 */
	public boolean decryptWithPrivateKey(String sourceFilePath, String outputFilePath, PrivateKey privateKey) throws FileNotFoundException {
		OutputStream outputStream = new FileOutputStream(outputFilePath);
		boolean decrypted = decryptWithPrivateKey(sourceFilePath, outputStream, privateKey);
		ResourceUtil.closeQuietly(outputStream);
		return decrypted;
	}

	public boolean decryptWithPrivateKey(String sourceFilePath, OutputStream outputStream, PrivateKey privateKey) {
		PrintcryptionData data = new PrintcryptionData();
		Decryptor decryptor = new JCEDecryptor();
		TarExtractor tarExtractor = new PrintcryptionTarExtractor();
		DecryptionHandler decryptionHandler = new DecryptionHandler(data, decryptor, tarExtractor);
		// A null passphrase together with a non-null key selects private key decryption.
		return decryptionHandler.decrypt(sourceFilePath, outputStream, privateKey, null);
	}
}
