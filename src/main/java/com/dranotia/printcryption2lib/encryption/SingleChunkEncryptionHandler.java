package com.dranotia.printcryption2lib.encryption;

import com.dranotia.printcryption2lib.Encryption;
import com.dranotia.printcryption2lib.utilities.Constants;
import com.dranotia.printcryption2lib.utilities.CryptUtility;
import com.dranotia.printcryption2lib.utilities.FileUtil;
import com.dranotia.printcryption2lib.utilities.TarUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encrypts a whole payload in one pass into a tar holding the header, the keys folder and the
 * payload file. The payload buffer is instance state, so one instance must not run two encryptions
 * at once.
 */
public class SingleChunkEncryptionHandler extends EncryptionHandler{

    private final Logger logger = LogManager.getLogger();

    byte[] payload = null;

    /**
     * Reads the whole source file into memory first. Unlike the byte[] overload, an empty file is
     * not rejected here; only an empty path is.
     */
    @Override
    public boolean encrypt(String sourceFilePath, String destinationFilePath, String passphrase, PublicKey... publicKeys) throws IOException {
        this.sourceFilePath = sourceFilePath;
        this.destinationFilePath = destinationFilePath;
        this.passphrase = passphrase;
        this.publicKeys = publicKeys;

        if (validParameters() && !StringUtils.isEmpty(sourceFilePath)) {
            payload = Files.readAllBytes(Paths.get(sourceFilePath));
            return doEncrypt();
        } else {
            return false;
        }
    }

    @Override
    public boolean encrypt(byte[] sourceBytes, String destinationFilePath, String passphrase, PublicKey... publicKeys) {
        this.destinationFilePath = destinationFilePath;
        this.passphrase = passphrase;
        this.publicKeys = publicKeys;
        this.payload = sourceBytes;

        // A null or zero-length buffer returns false before any file is touched.
        if (!validParameters() || this.payload == null || this.payload.length == 0) {
            return false;
        } else {
            return doEncrypt();
        }
    }

    /**
     * Builds the payload as IV || encrypted(ppn || plaintext) || HMAC-SHA256(pik, IV ||
     * ciphertext). The 16-byte IV leads and the 32-byte tag trails, matching PAYLOAD_IV_SIZE and
     * PAYLOAD_MIB_SIZE.
     */
    private boolean doEncrypt() {
        boolean bSuccess = true; // assume success

        // Extract the destination file path from the destination_output path. Use tempDestinationPath as a temporary working folder for payload, header and key files
        File destinationFile = new File(destinationFilePath);
        // A random UUID keeps the working folder unique, so runs writing to the same destination
        // folder do not mix their files.
        tempDestinationPath = destinationFile.getAbsoluteFile().getParent() + File.separator + UUID.randomUUID();

        // generating a byte array of the password to be input to keygeneration algorithm
        byte[] passphrase_byte_array = null;
        if (!StringUtils.isEmpty(passphrase) && (Encryption.KeyMode.PassphraseMode == mKeyMode || Encryption.KeyMode.CombinedMode == mKeyMode)) {
            // Convert into byte array
            passphrase_byte_array = passphrase.getBytes(utfCharset);
        }

        try {
            byte[] okm = null;
            // Passphrase and combined modes derive key material with a fresh random salt; other
            // modes use purely random bytes.
            if( (Encryption.KeyMode.PassphraseMode == mKeyMode) || (Encryption.KeyMode.CombinedMode == mKeyMode)){
                okm = passphraseGenerateOkm(passphrase_byte_array);
            }
            else{
                okm = generateRandomOkm(keysize_needed);
            }

            // Split the key material into the encryption key, integrity key and plaintext nonce
            pek = Arrays.copyOfRange(okm, 0, pek_size);
            // okm is cut into three consecutive slices. With pek_size 32 and keysize_needed 96,
            // pek is bytes 0-31, pik is 32-63 and ppn is 64-95.
            pik = Arrays.copyOfRange(okm, pek_size, pek_size * 2);
            ppn = Arrays.copyOfRange(okm, pek_size * 2, keysize_needed);

            File[] payloadFiles = createPayloadFiles();
            bSuccess = payloadFiles != null;

            if (bSuccess) {
                // create header file
                bSuccess = createMessageHeader(tempDestinationPath + File.separator + Constants.HEADER_FILE);
                if(bSuccess) {
                    // generate the next available keyfile name
                    String currentkeyfilename = tempDestinationPath + nextKeyfileName();

                    // create passphrase key file
                    if(Encryption.KeyMode.PassphraseMode == mKeyMode) {
                        // Only PassphraseMode writes a passphrase key file. Every other mode,
                        // combined included, calls createRSAKeyFile once for each public key.
                        createPassphraseKeyfile(currentkeyfilename);
                    }
                    else{
                        // create public key file
                        for(PublicKey publicKey : publicKeys) {
                            createRSAKeyFile(tempDestinationPath + nextKeyfileName(), publicKey);
                        }
                    }
                    // create tar file
                    File headerFile = new File(tempDestinationPath + File.separator + Constants.HEADER_FILE);
                    File keysFolder = new File(tempDestinationPath + File.separator + Constants.KEYS_DIRECTORY);
                    // The tar is written straight to destinationFilePath from the files in the
                    // working folder.
                    bSuccess = TarUtility.compress(destinationFilePath, ArrayUtils.addAll(new File[]{headerFile, keysFolder}, payloadFiles));
                    if (!bSuccess) {
                        logger.error("Failed to generate tar file");
                        // Returning here still runs the finally block, so the working folder is
                        // removed.
                        return bSuccess;
                    }
                }
                else{ logger.error("Failed to create header");}
            }

        } catch( Exception ex ){
            // Any failure during derivation, encryption or file writing is reported as false
            // rather than thrown.
            bSuccess = false;
            logger.error("Exception caught during encryption", ex);
        } finally {
            // Runs on success and failure alike, so the intermediate key, header and payload files
            // never outlive the call. Clearing payload drops the handler's reference to the data.
            if (!StringUtils.isEmpty(tempDestinationPath)) {
                FileUtil.deleteFile(tempDestinationPath);
            }
            payload = null;
        }
        return bSuccess;
    }

    /**
     * Writes the payload entries into the working folder and returns them in archive order, or
     * null when one cannot be written. The single payload entry starts with ppn.
     */
    protected File[] createPayloadFiles() throws Exception {
        File payloadFile = new File(tempDestinationPath + File.separator + Constants.PAYLOAD_FILE_PREFIX);
        return createPayloadFile(payloadFile.getPath(), ppn) ? new File[]{payloadFile} : null;
    }

    /**
     * Encrypts the current payload behind the given nonce and writes it to filePath as IV ||
     * encrypted(nonce || plaintext) || HMAC-SHA256(pik, IV || ciphertext).
     */
    protected boolean createPayloadFile(String filePath, byte[] nonce) throws Exception {
        // create 16 byte initialization vector
        byte[] iv = generateRandomOkm(Constants.PAYLOAD_IV_SIZE);

        // Prepend the plaintext nonce to payload
        payload = prependToPayload(nonce);

        //run encryption
        payload = encryptPayloadByteArray(payload, iv, pek);

        // prepend the iv to the payload
        payload = prependToPayload(iv);

        // run hmac on ivpayload (MIB)
        byte[] mib = CryptUtility.Hmac_256(pik, payload);

        // append it to payload
        payload = appendToPayload(mib);

        // The IV was prepended before the HMAC ran, so the tag also covers the IV. The tag is
        // appended last.
        return createPayloadFile(filePath);
    }

    /**
     * Returns false instead of throwing when the payload cannot be written.
     */
    private boolean createPayloadFile(String filePath) {
        boolean bSuccess;
        File file = new File(filePath);
        try {
            writePayloadToFile(file);
            bSuccess = true;
        } catch (IOException e1) {
            bSuccess = false;
            logger.error(e1);
        }
        return bSuccess;
    }

    // Generates a random salt and derives the key material from the passphrase with HKDF
    @Override
    public byte[] passphraseGenerateOkm(byte[] pass) throws InvalidKeyException, NoSuchAlgorithmException {
        //generate salt
        salt = generateRandomOkm(pek_size*2);

        //hkdf our passphrase and salt
        return CryptUtility.GetHKDFkey(pass, salt, keysize_needed);
    }

    // Generates the given number of random bytes
    @Override
    public byte[] generateRandomOkm(int size) {

        // Initialize a secure random number generator
        SecureRandom secureRandom;
        try {
            // NativePRNGNonBlocking exists only on some platforms; elsewhere the default
            // SecureRandom is used.
            secureRandom = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException ex) {
            // fall back to the default SecureRandom
            secureRandom = new SecureRandom();
        }

        return secureRandom.generateSeed( size);
    }
    // Will prepend a byte array to the existing payload
    public byte[] prependToPayload(byte[] fieldData){

        // Returns a new array and leaves the payload field unchanged, so the caller must assign
        // the result. A null argument returns the current payload. For example, {1,2} before
        // payload {3} gives {1,2,3}.
        if(fieldData == null)
        { return payload; }

        int payloadSize = payload.length + fieldData.length;

        //create new array to hold old data and new
        byte[] newPayload = new byte[payloadSize];

        //copy into new byte array
        try {
            System.arraycopy(fieldData, 0, newPayload, 0, fieldData.length);
            System.arraycopy(payload, 0, newPayload, fieldData.length,payload.length);
        }catch (Exception e){
            logger.error(e);
        }

        return newPayload;
    }

    // Will append a byte array to the existing payload
    public byte[] appendToPayload(byte[] fieldData){

        // Same contract as prependToPayload, with fieldData placed after the payload.
        if(fieldData == null)
        { return payload; }

        int payloadSize = payload.length + fieldData.length;

        //create new array to hold old data and new
        byte[] newPayload = new byte[payloadSize];

        //append to new byte array
        try {
            System.arraycopy(payload, 0, newPayload, 0,payload.length);
            System.arraycopy(fieldData, 0, newPayload, payload.length, fieldData.length);
        }catch (Exception e){
            logger.error(e);
        }

        return newPayload;
    }

    //Will write the payload to a file
    public void writePayloadToFile(File outputFile) throws IOException {
        //create the parent folders of the file if needed
        if (outputFile.getParentFile() != null) {
            // This creates the working folder itself, because the payload file is the first file
            // written into it.
            outputFile.getParentFile().mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(outputFile); BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(payload))) {
            byte[] data = new byte[1024];
            int bytesRead;
            while((bytesRead = bis.read(data)) != -1)
            {
                fos.write(data, 0, bytesRead);
            }
        }
    }
}
