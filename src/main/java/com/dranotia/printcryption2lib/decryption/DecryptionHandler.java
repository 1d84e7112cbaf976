package com.dranotia.printcryption2lib.decryption;

import com.dranotia.printcryption2lib.utilities.Constants;
import com.dranotia.printcryption2lib.utilities.FileUtil;
import com.dranotia.printcryption2lib.utilities.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decryption core class which handles the decryption file handling and workflow (decryption is done by a {@link Decryptor}).
 *
 */
public class DecryptionHandler {

	PrintcryptionData printcryptionData;
	Decryptor decryptor;
	TarExtractor tarExtractor;
	private final Logger logger = LogManager.getLogger();

	/**
	 * Constructor for default decryption process.
	 */
	public DecryptionHandler(PrintcryptionData printcryptionData, Decryptor decryptor, TarExtractor tarExtractor) {
		this.printcryptionData = printcryptionData;
		this.decryptor = decryptor;
		this.tarExtractor = tarExtractor;
	}

	/**
	 * Any exception is logged, not rethrown, and false is returned; cleanUp runs in every case.
	 * Session keys are checked only after the key files are read and both credentials are set.
	 */
	public boolean decrypt(String inputFilePath, OutputStream outputStream, PrivateKey privateKey, String passphrase) {
		// Create temp storage directory here
		printcryptionData.storageDir = createStorageDirectory(inputFilePath);
		// Set output stream to printcryptionData
		printcryptionData.setOutputStream(outputStream);

		InputStream tarFileStream = null;

		try {

			tarFileStream = new FileInputStream(inputFilePath);

			extractTarFile(inputFilePath, tarFileStream);
			printcryptionData.checkRequiredFiles();

			// Read header file
			printcryptionData.deserializeHeaderFile();
			// Read key files
			printcryptionData.deserializeKeyFiles();

			// Set privateKey to printcryptionData
			printcryptionData.setPrivateKey(privateKey);
			// Set passphrase to printcryptionData
			printcryptionData.setPassphrase(passphrase);

			if (printcryptionData.getSessionKeys() == null) {
				throw new Exception("No symmetric key decoded, cannot decrypt!");
			}
			decryptor.setPrintcryptionData(printcryptionData);

			// Start decryption of payload files
			decryptPayload();
			return true;

		} catch (Exception ex) {
			logger.error(ex);
			return false;
		} finally {
			ResourceUtil.closeQuietly(tarFileStream);

			// Clean up temp directory
			cleanUp();
		}

	}

	private void extractTarFile(String filePath, InputStream tarFileStream) throws IOException {
		logger.debug("Extracting tar file.");
		tarExtractor.extract(tarFileStream, printcryptionData);
	}

	/**
	 * Decrypts one or multiple payload files (depending whether not the user
	 * choose advanced or standard encryption while encrypting).
	 *
	 * @throws IOException
	 */
	private void decryptPayload() throws IOException, PrintcryptionDecryptionException {

		OutputStream clearTextOutput = printcryptionData.getOutputStream();

		// Prepare file specific relevant data and start decryption

		List<String> payloadFiles = printcryptionData.getPayloadFiles();

		logger.debug("Decryption of payload started");
		// Chunks are decrypted into the same stream in the order returned by getPayloadFiles. Each
		// chunk's expected nonce comes from decrypting the previous chunk, so that order matters.
		for (String payload : payloadFiles) {

			byte[] tarFilenameBytes = payload.getBytes(StandardCharsets.UTF_8);

			// Get full path of this payload
			String payloadPath = printcryptionData.storageDir + File.separator + payload;

			// get payload size
			File payloadFile = new File(payloadPath);

			// calculate dimensions within payload
			int payloadSize = (int) payloadFile.length();
			String initVectorPath = printcryptionData.storageDir + File.separator + payload + ".iv";
			int initVectorSize = Constants.PAYLOAD_IV_SIZE;
			String mibPath = printcryptionData.storageDir + File.separator + payload + ".mib";
			int mibSize = Constants.PAYLOAD_MIB_SIZE;
			String ivCipherPath = printcryptionData.storageDir + File.separator + payload + ".ivciphertext";
			int ivCipherSize = payloadSize - mibSize;

			// decompose
			decomposePayload(payloadPath, initVectorPath, initVectorSize, ivCipherPath, ivCipherSize, mibPath, mibSize);
			// The original payload is deleted once it is split. Its three parts were registered
			// with addFile.
			FileUtil.deleteFile(payloadPath);

			decryptor.decrypt(initVectorPath, initVectorSize, mibPath, mibSize, ivCipherPath, ivCipherSize,
					tarFilenameBytes, clearTextOutput);
		}

		logger.debug("Decryption Finished");
	}

	private void decomposePayload(String payload, String initVectorPath, int initVectorSize, String ivCipherPath,
			int ivCipherSize, String mibPath, int mibSize) throws IOException {

		FileUtil.readAndWriteFirstBytes(payload, initVectorPath, initVectorSize);
		printcryptionData.addFile(payload + ".iv", initVectorPath);

		FileUtil.readAndWriteLastBytes(payload, mibPath, mibSize);
		printcryptionData.addFile(payload + ".mib", mibPath);

		FileUtil.readAndWriteFirstBytes(payload, ivCipherPath, ivCipherSize);
		printcryptionData.addFile(payload + ".ivciphertext", ivCipherPath);
	}

	/**
	 * The directory is the input path plus ".temp". An existing directory of that name is reused
	 * and later passed to cleanUp.
	 */
	private String createStorageDirectory(String filePath) {
		String storagePath = filePath + ".temp";
		File storageDir = new File(storagePath);

		if (!storageDir.exists()) {
			storageDir.mkdir();
		}

		return storagePath;
	}

	private void cleanUp() {
		FileUtil.deleteFile(printcryptionData.storageDir);
	}
}
