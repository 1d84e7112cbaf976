package com.dranotia.printcryption2lib.encryption;

import com.dranotia.printcryption2lib.Encryption;
import com.dranotia.printcryption2lib.RSAEncryption;
import com.dranotia.printcryption2lib.utilities.Constants;
import com.dranotia.printcryption2lib.utilities.Utility;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the payload handlers: holds the parameters and key material of one encryption and
 * writes the header and key files into the working folder, in the format the decryption side
 * reads.
 */
public abstract class EncryptionHandler {

    private final Logger logger = LogManager.getLogger();

    protected String sourceFilePath;
    protected String destinationFilePath;
    protected String passphrase;
    protected PublicKey[] publicKeys;
    /** Working folder for the header, key and payload files until they are put in the tar. */
    protected String tempDestinationPath;
    protected Encryption.KeyMode mKeyMode;
    protected Encryption.EncryptionMode mEncryptionMode;
    protected final Charset utfCharset = StandardCharsets.UTF_8;

    // payload encryption key, payload integrity key and plaintext nonce
    protected byte[] pek;
    protected byte[] pik;
    protected byte[] ppn;
    /** Salt of the passphrase key file. */
    protected byte[] salt;
    protected int pek_size;
    /** Bytes of key material: pek and pik of pek_size each, then a 32-byte nonce. */
    protected int keysize_needed;

    private String payloadEncryptionAlgorithm;
    private String passphraseKeyType;

    /**
     * Standard uses AES-128 and Advanced (or null) AES-256. The sizes and names are the ones
     * HeaderHandler and KeyHandlerFactory expect.
     */
    public void initializeEncryption(Encryption.KeyMode keyMode, Encryption.EncryptionMode encryptionMode) {
        mKeyMode = keyMode;
        mEncryptionMode = encryptionMode;
        if (Encryption.EncryptionMode.Standard == encryptionMode) {
            pek_size = 16;
            payloadEncryptionAlgorithm = "aes-128-cbc";
            passphraseKeyType = Constants.PBE_HKDF_16_16_32;
        } else {
            pek_size = 32;
            payloadEncryptionAlgorithm = Constants.PAYLOAD_ENC_ALG_DEFAULT;
            passphraseKeyType = Constants.PBE_HKDF_32_32_32;
        }
        keysize_needed = pek_size * 2 + 32;
    }

    public abstract boolean encrypt(String sourceFilePath, String destinationFilePath, String passphrase, PublicKey... publicKeys) throws IOException;

    public abstract boolean encrypt(byte[] sourceBytes, String destinationFilePath, String passphrase, PublicKey... publicKeys) throws IOException;

    public abstract byte[] passphraseGenerateOkm(byte[] pass) throws InvalidKeyException, NoSuchAlgorithmException;

    public abstract byte[] generateRandomOkm(int size);

    /**
     * A destination is always needed, a passphrase in passphrase mode and at least one key in
     * public-key mode.
     */
    protected boolean validParameters() {
        if (StringUtils.isEmpty(destinationFilePath)) {
            return false;
        }
        if (Encryption.KeyMode.PassphraseMode == mKeyMode) {
            return !StringUtils.isEmpty(passphrase);
        }
        if (Encryption.KeyMode.PublickeyMode == mKeyMode) {
            return !ArrayUtils.isEmpty(publicKeys);
        }
        return true;
    }

    protected byte[] encryptPayloadByteArray(byte[] data, byte[] iv, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Writes the header JSON. Returns false instead of throwing when it cannot be written.
     */
    protected boolean createMessageHeader(String path) {
        JsonObject header = Json.createObjectBuilder()
                .add(Constants.PRINTCRYPTION_VERSION, "1.4")
                .add(Constants.PAYLOAD_ENC_ALG, payloadEncryptionAlgorithm)
                .add(Constants.PAYLOAD_INT_ALG, Constants.PAYLOAD_INT_ALG_DEFAULT)
                .build();
        try {
            writeJson(path, header);
            return true;
        } catch (IOException | JsonException e) {
            logger.error("Failed to write header " + path, e);
            return false;
        }
    }

    // Returns the first keys/keyN not yet written in the working folder, e.g. "/keys/key0"
    protected String nextKeyfileName() {
        String keyfileName;
        int i = 0;
        do {
            keyfileName = File.separator + Constants.KEYS_DIRECTORY + File.separator + Constants.KEY_FILE_PREFIX + i++;
        } while (new File(tempDestinationPath + keyfileName).exists());
        return keyfileName;
    }

    // The passphrase key file holds the salt; the key material is derived again from it
    protected void createPassphraseKeyfile(String path) throws IOException {
        createKeyfile(path, passphraseKeyType, salt);
    }

    // The public key file holds pek || pik || ppn encrypted with the public key
    protected void createRSAKeyFile(String path, PublicKey publicKey) throws IOException, GeneralSecurityException {
        byte[] keyMaterial = Utility.concatenateArrays(Utility.concatenateArrays(pek, pik), ppn);
        createKeyfile(path, Constants.RSA_PKCS1_OAEP, new RSAEncryption(publicKey).encrypt(keyMaterial));
    }

    private void createKeyfile(String path, String keyType, byte[] keyData) throws IOException {
        JsonObject keyfile = Json.createObjectBuilder()
                .add(Constants.KEY_TYPE, keyType)
                .add(Constants.KEY_META, "")
                .add(Constants.KEY_DATA, Json.createObjectBuilder().add("base64", Base64.getEncoder().encodeToString(keyData)))
                .build();
        writeJson(path, keyfile);
    }

    private void writeJson(String path, JsonObject jsonObject) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (JsonWriter jsonWriter = Json.createWriter(new FileOutputStream(file))) {
            jsonWriter.writeObject(jsonObject);
        }
    }
}
