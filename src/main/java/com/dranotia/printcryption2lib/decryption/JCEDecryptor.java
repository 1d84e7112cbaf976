package com.dranotia.printcryption2lib.decryption;

import com.dranotia.printcryption2lib.utilities.FileUtil;
import com.dranotia.printcryption2lib.utilities.ResourceUtil;
import com.dranotia.printcryption2lib.utilities.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For each chunk, the HMAC-SHA256 over IV and ciphertext is verified first and the IV is stripped.
 * Then AES-CBC decryption runs, checking the expected nonce at the start of the clear text. The
 * next expected nonce is SHA-256 of the entry name followed by this chunk's full clear text, nonce
 * included. Error codes: 1 integrity, 2 nonce, 4 algorithm or key setup, 5 I/O, 6 no session keys.
 */
public class JCEDecryptor implements Decryptor {

	/**
	 * Static, so decryption is serialized across every instance in the JVM, not just this one.
	 */
	private static final Object LOCK = new Object();
	private final Logger logger = LogManager.getLogger();

	private PrintcryptionData data;

	public JCEDecryptor() {
	}

	@Override
	public void setPrintcryptionData(PrintcryptionData data) {
		this.data = data;
	}
	
	/**
	 * Verifies and decrypts one payload chunk and writes the clear text to the given stream.
	 *
	 * @param initVectorPath   Full path of the initial vector file.
	 * @param initVectorSize   Size of the initial vector in bytes.
	 * @param mibPath          Full path of the file which contains the HMAC.
	 * @param mibSize          Size of the HMAC in bytes.
	 * @param ivCipherText     Full path of the file holding initial vector and cipher text.
	 * @param ivCipherTextSize Size of initial vector and cipher text in bytes.
	 * @param tarFilenameBytes Name of the payload entry, used for the nonce digest.
	 * @param cleartextOutput  Stream receiving the decrypted data.
	 * @throws PrintcryptionDecryptionException Thrown if any check or the decryption fails.
	 */
	@Override
	public void decrypt(String initVectorPath, int initVectorSize, String mibPath, int mibSize, String ivCipherText,
			int ivCipherTextSize, byte[] tarFilenameBytes, OutputStream cleartextOutput) throws PrintcryptionDecryptionException {

		try {

			if (!data.getSessionKeys().isSet()) {
				throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_KEY,
						"No symmetric key decoded, cannot decrypt!");
			}
			 
			// Read payload data from files
			byte[] initVector = new byte[initVectorSize];
			byte[] mib = new byte[mibSize];
			byte[] ivCipherTextBuf = new byte[ivCipherTextSize];

			readBytes(initVectorPath, initVector);
			readBytes(mibPath, mib);
			readBytes(ivCipherText, ivCipherTextBuf);

			// Check data integrity of the given payload
			if (!checkPayloadIntegrity(data.getSessionKeys().getIntegrityKey(), ivCipherTextBuf, mib)) {
				throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_HMAC,
						"Payload integrity check failed!");
			}

			// we have verified the integrity of the ivCipherText buf
			// now extract the ciphertext portion, from the ivCipherText buf
			FileUtil.deleteFirstBytes(ivCipherText, initVectorSize);

			int cipherTextSize = ivCipherTextSize - initVectorSize;

			// Payload decryption is serialized across all instances.
			synchronized (LOCK) {
				logger.debug("Decrypting payload to output stream...");
				decryptPayload(initVector, ivCipherText, cipherTextSize, data.getSessionKeys().getEncryptionKey(),
						tarFilenameBytes, cleartextOutput);
			}
		} catch (IOException e) {
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_IO,
					"IO Exception in decrypt");
		}
	}

	protected void decryptPayload(byte[] initVector, String cipherTextPath, int cipherTextSize, byte[] sessionKey,
			byte[] tarFilenameBytes, OutputStream os) throws PrintcryptionDecryptionException {

		InputStream cipherInputStream = null;
		ByteArrayOutputStream clearTextOutputStream = null;
		MessageDigest digest = null;
		
		try {
		
			digest = MessageDigest.getInstance("SHA-256");

			// Calculate and update the digest with the feedback filename.
			digest.update(tarFilenameBytes);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// The IV is the first block-size bytes of initVector, which is 16 for AES.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
					new IvParameterSpec(initVector, 0, cipher.getBlockSize()));

			cipherInputStream = new CipherInputStream(new FileInputStream(cipherTextPath), cipher);

			byte[] buffer = new byte[16384];
			int c = 0;
			
			boolean firstBuffer = true;
			clearTextOutputStream = new ByteArrayOutputStream();
			// Clear text is streamed to os one buffer at a time, so os receives data before the
			// final padding block has been read.
			while((c = cipherInputStream.read(buffer)) != -1) {
				
				int saveOffset = 0;
				
				// Only the first read is checked, so the nonce has to arrive within it. The nonce
				// bytes are kept for the digest but never written to os.
				if (firstBuffer) {
					// only check the nonce on first buffer fetched.
					// if the nonce fails, we should not return any plaintext.
					firstBuffer=false;
					
					int nonceRc = checkExpectedNonce(buffer);
					if (nonceRc < 0){
						ResourceUtil.closeQuietly(cipherInputStream);
						throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_NONCE,
							"Payload nonce check failed!");
					}
					
					saveOffset = nonceRc;
					clearTextOutputStream.write(buffer,  0,  saveOffset);
				}
				os.write(buffer, saveOffset, c-saveOffset);
				clearTextOutputStream.write(buffer, saveOffset, c-saveOffset);
			}
		
			
			// The digest input is the entry name followed by the full clear text, including the
			// nonce.
			digest.update(clearTextOutputStream.toByteArray());
		
		}
		catch (IOException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_IO,
					"io error in payload decrypt");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_OTHER,
					"AES not available");
		} catch (NoSuchPaddingException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_OTHER,
					"Padding not available");
		} catch (InvalidKeyException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_OTHER,
					"Invalid key exception");
		} catch (InvalidAlgorithmParameterException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_OTHER,
					"Invalid algorithm exception");
		} finally {
			 
			// This also runs after a failure. The expected nonce is then replaced with a digest of
			// whatever clear text was collected, and the next chunk is checked against that.
			if (digest != null) {
				byte[] updatedNonce = digest.digest();
				setExpectedNonce(updatedNonce);
			}
			
			ResourceUtil.closeQuietly(cipherInputStream);
			ResourceUtil.closeQuietly(clearTextOutputStream);
		}
	}

	private void readBytes(String path, byte[] buffer) throws IOException {
		try (InputStream is = new FileInputStream(path)) {
			is.read(buffer);
		}
	}

	/**
	 * Checks if the given payload is valid by comparing the calculated and the
	 * stored HMAC.
	 * 
	 * @param hmacKey      Key for the HMAC calculation.
	 * @param ivCipherText Initial vector and cipher text the HMAC is calculated over.
	 * @param mib          Stored HMAC.
	 * @return True if the calculated HMAC is equals to the stored one, false
	 *         otherwise.
	 * @throws PrintcryptionDecryptionException
	 */
	private boolean checkPayloadIntegrity(byte[] hmacKey, byte[] ivCipherText, byte[] mib)
			throws PrintcryptionDecryptionException {
		
		try {
			Mac mac = Mac.getInstance("HmacSHA256");

			SecretKeySpec secretKeySpec = new SecretKeySpec(hmacKey, "HmacSHA256");
			mac.init(secretKeySpec);

			byte[] payloadIntegrity = mac.doFinal(ivCipherText);

			return Arrays.equals(payloadIntegrity, mib);
			
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_HMAC,
					"No HmacSHA256 algorithm");
		} catch (InvalidKeyException e) {
			logger.error(e);
			throw new PrintcryptionDecryptionException(PrintcryptionDecryptionException.REASON_HMAC,
					"invalid hmacKey");
		}
	}

	// Checks the expected nonce at the start of the clear text; returns the
	// number of nonce bytes to skip, or a negative value on mismatch.
	protected int checkExpectedNonce(byte[] clearText) {
		
		// Returns 0 when no nonce is expected, so nothing is skipped. A buffer shorter than the
		// nonce gives -999, and a mismatch gives minus the nonce length.
		int rc = 0;
	 
		byte[] expectedNonce = this.data.getSessionKeys().getExpectedNonce();
		
		if (null != expectedNonce) {
			if (clearText.length < expectedNonce.length) {
				return -999;
			}
		
	 		byte[] theirNonce = new byte[expectedNonce.length];
			System.arraycopy(clearText, 0, theirNonce, 0, expectedNonce.length);
			
			// if the nonce doesn't match, bail
			if (Arrays.equals(expectedNonce, theirNonce)) {
				// matched, so we know how many bytes to skip
				rc = expectedNonce.length;
			} else {
			
				String expected = StringUtil.bytesToHexString(expectedNonce);
				String actual = StringUtil.bytesToHexString(theirNonce);
			 
			
				logger.debug("Expected nonce was: {}, Received nonce was: {}", expected, actual);
				rc = -1*expectedNonce.length;
			}
		}
		// without an expected nonce the check is skipped
		return rc;
	}
	
	/**
	 * The value is stored in the shared session keys, so the next chunk decrypted with the same
	 * data object is checked against it.
	 */
	public void setExpectedNonce(byte[] newNonce) {
		this.data.getSessionKeys().setExpectedNonce(newNonce);
	}
	
	
}
