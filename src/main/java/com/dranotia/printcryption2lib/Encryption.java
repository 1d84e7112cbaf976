package com.dranotia.printcryption2lib;

import com.dranotia.printcryption2lib.encryption.EncryptionHandler;
import com.dranotia.printcryption2lib.encryption.MultipleChunkEncryptionHandler;
import com.dranotia.printcryption2lib.encryption.SingleChunkEncryptionHandler;
import com.dranotia.printcryption2lib.utilities.CryptUtility;

import java.io.IOException;
import java.security.PublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One handler is held per instance and reused by every encrypt call. Each call passes its key mode
 * and encryption mode to that handler before encrypting. Concurrent calls on one instance share
 * the same handler.
 */
public class Encryption {

	/**
	 * None of the methods in this class select CombinedMode.
	 */
	public enum KeyMode
	{
		PassphraseMode,
		PublickeyMode,
		CombinedMode
	}
	/**
	 * Overloads without an EncryptionMode parameter always use Advanced.
	 */
	public enum EncryptionMode
	{
		Standard,
		Advanced
	}

	private final Logger logger = LogManager.getLogger();

	/**
	 * Replaced on every setSingleChunkPayload call. The chosen handler type stays in effect for
	 * all later encrypt calls.
	 */
	EncryptionHandler encryptionHandler;

	/**
	 * Defaults to multi-chunk payloads with a chunk size of 500000.
	 */
	public Encryption()
	{
		setSingleChunkPayload(false);
		
	}
	
	/**
	 * Keeps the default chunk size of 500000, which only the multi-chunk handler uses.
	 */
	public void setSingleChunkPayload(boolean isSingleChunk)
	{
		setSingleChunkPayload(isSingleChunk, 500000);
	}
	/**
	 * Switching modes discards the previous handler instance. payloadChunkSize is ignored when
	 * isSingleChunk is true.
	 */
	public void setSingleChunkPayload(boolean isSingleChunk, int payloadChunkSize)
	{
		if (isSingleChunk)
		{
			encryptionHandler = new SingleChunkEncryptionHandler();
		}
		else
		{
			encryptionHandler = new  MultipleChunkEncryptionHandler(payloadChunkSize);
		}
	}

	/**
	 * Encrypts the given file using a passphrase.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param passphrase
	 *            Passphrase which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPassphrase(String sourceFilePath, String destinationFilePath, String passphrase) throws IOException {
		// Initialization runs before encrypt in every method. The same handler serves all calls,
		// and an earlier call may have set different modes.
		encryptionHandler.initializeEncryption(KeyMode.PassphraseMode, EncryptionMode.Advanced); 
		// Passphrase overloads use the three-argument encrypt. Only the public-key overloads pass
		// a key array, with null in the passphrase slot.
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, passphrase);
	}
	/**
	 * Encrypts the given file using a public key.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(String sourceFilePath, String destinationFilePath, String ...publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, EncryptionMode.Advanced);
		// The key strings are converted to PublicKey objects only after initializeEncryption has
		// run, because the arguments are evaluated after the preceding statement.
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, null, CryptUtility.getPublicKeyArrayFromStringArray(publicKeyValues));
	}

	/**
	 * Encrypts the given file using a passphrase and a given encryption mode.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param passphrase
	 *            Password for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPassphrase(String sourceFilePath, String destinationFilePath, EncryptionMode encryptionMode,
										 String passphrase) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PassphraseMode, encryptionMode); 
		// Standard and Advanced reach the same encrypt call. Only the initialization differs.
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, passphrase);
	}

	/**
	 * Encrypts the given file using a public key and a given encryption mode.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(String sourceFilePath, String destinationFilePath, EncryptionMode encryptionMode,
									 String ...publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, encryptionMode); 
		// This uses the same string-to-key conversion as the default-mode overload. Only the
		// encryption mode differs.
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, null, CryptUtility.getPublicKeyArrayFromStringArray(publicKeyValues));
	}

	/**
	 * Encrypts the given file using a public key.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(String sourceFilePath, String destinationFilePath, PublicKey ... publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, EncryptionMode.Advanced);
		// PublicKey overloads pass the keys through unchanged, so no string parsing takes place.
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, null, publicKeyValues);
	}

	/**
	 * Encrypts the given file using a public key and a given encryption mode.
	 *
	 * @param sourceFilePath
	 *            Path of the file to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(String sourceFilePath, String destinationFilePath, EncryptionMode encryptionMode,
									 PublicKey ... publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, encryptionMode); 
		return encryptionHandler.encrypt(sourceFilePath, destinationFilePath, null, publicKeyValues);
	}

	/**
	 * Encrypts the given payload using a passphrase.
	 *
	 * @param payload
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param passphrase
	 *            Passphrase which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPassphrase(byte[] payload, String destinationFilePath, String passphrase) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PassphraseMode, EncryptionMode.Advanced); 
		// Byte-array overloads encrypt an in-memory payload. Only the destination is a file path.
		return encryptionHandler.encrypt(payload, destinationFilePath, passphrase);
	}
	/**
	 * Encrypts the given payload using a public key.
	 *
	 * @param payload
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(byte[] payload, String destinationFilePath, String ... publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, EncryptionMode.Advanced);
		// This converts the key strings the same way as the file-based overload, then encrypts the
		// in-memory payload.
		return encryptionHandler.encrypt(payload, destinationFilePath, null, CryptUtility.getPublicKeyArrayFromStringArray(publicKeyValues));
	}

	/**
	 * Encrypts the given payload using a passphrase and a given encryption mode.
	 *
	 * @param payload
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param passphrase
	 *            Password for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPassphrase(byte[] payload, String destinationFilePath, EncryptionMode encryptionMode,
										 String passphrase) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PassphraseMode, encryptionMode); 
		return encryptionHandler.encrypt(payload, destinationFilePath, passphrase);
	}

	/**
	 * Encrypts the given payload using a public key and a given encryption mode.
	 *
	 * @param payload
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(byte[] payload, String destinationFilePath, EncryptionMode encryptionMode, String ...publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, encryptionMode); 
		return encryptionHandler.encrypt(payload, destinationFilePath, null, CryptUtility.getPublicKeyArrayFromStringArray(publicKeyValues));
	}

	/**
	 * Encrypts the given payload using a public key.
	 *
	 * @param sourceBytes
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(byte[] sourceBytes, String destinationFilePath, PublicKey ...publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, EncryptionMode.Advanced);
		return encryptionHandler.encrypt(sourceBytes, destinationFilePath, null, publicKeyValues);
	}

	/**
	 * Encrypts the given payload using a public key and a given encryption mode.
	 *
	 * @param sourceBytes
	 *            payload to be encrypted.
	 * @param destinationFilePath
	 *            Path where the encrypted file will be stored.
	 * @param encryptionMode
	 *            Mode of the encryption process (standard: every payload file
	 *            is encrypted with the same symmetric key, advanced: new
	 *            symmetric keys for every payload chunk).
	 * @param publicKeyValues
	 *            Public key(s) which will be used for encryption.
	 * @throws IOException
	 *             Thrown in any error occurs with files.
	 */
	public boolean encryptWithPubKey(byte[] sourceBytes, String destinationFilePath, EncryptionMode encryptionMode,
									 PublicKey ... publicKeyValues) throws IOException {
		encryptionHandler.initializeEncryption(KeyMode.PublickeyMode, encryptionMode); 
		return encryptionHandler.encrypt(sourceBytes, destinationFilePath, null, publicKeyValues);
	}

}
