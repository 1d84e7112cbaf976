/*
 * Collects what one decryption run needs. The tar extractor fills the file map, the key file list
 * and the payload list under storageDir. checkRequiredFiles verifies them, then
 * deserializeHeaderFile and deserializeKeyFiles turn the JSON files into a Header and Key objects,
 * and getSessionKeys combines all keys into one KeyMaterial. The calls must follow that order.
 * setPrivateKey and setPassphrase must come before getSessionKeys, because the key handlers are
 * built from those fields at that point.
 */
package com.dranotia.printcryption2lib.decryption;

import com.dranotia.printcryption2lib.decryption.domain.Header;
import com.dranotia.printcryption2lib.decryption.domain.Key;
import com.dranotia.printcryption2lib.decryption.domain.KeyData;
import com.dranotia.printcryption2lib.decryption.keymanagement.HeaderHandler;
import com.dranotia.printcryption2lib.decryption.keymanagement.KeyHandler;
import com.dranotia.printcryption2lib.decryption.keymanagement.KeyHandlerFactory;
import com.dranotia.printcryption2lib.decryption.keymanagement.KeyMaterial;
import com.dranotia.printcryption2lib.utilities.ResourceUtil;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Composite object gathering information needed to process printcryption
public class PrintcryptionData
{
	/**
	 * Full output paths (storageDir, separator, entry name) of extracted entries whose names start
	 * with key, in tar order.
	 */
	private final List<String> keyFiles = new ArrayList<>();
	/**
	 * Payload entry names as they appear in the tar, not joined with storageDir.
	 */
	private final List<String> payloadFiles = new ArrayList<>();
	/**
	 * Parsed keys in key file order; gatherSessionKeys XORs each one's decrypted bytes into the
	 * session keys.
	 */
	final List<Key> keys = new ArrayList<Key>();
	private final Map<String,String> files = new HashMap<>();

	/**
	 * Root directory the extractor writes into; it must already exist when extraction starts.
	 */
	public String storageDir;	
    /**
     * Cached by getSessionKeys. It stays null until gathered, or after an unsupported header or a
     * key that fails.
     */
    KeyMaterial sessionKeys = null;
    /**
     * The factory passes this only to rsa-pkcs1-oaep handlers; the HKDF handlers get passphrase
     * instead.
     */
    PrivateKey privateKey;
    String passphrase;
    private final Logger logger = LogManager.getLogger();
    private OutputStream outputStream;
    private long totalPayloadSize;
    private Header header;

    public void addFile(String name, String filePath) {
        files.put(name, filePath);
    }

    public String getFile(String name) {
        return files.get(name);
    }

    public void addKeyFile(String key) {
        keyFiles.add(key);
    }

    public List<String> getKeyFiles() {
        return  keyFiles;
    }

    public void addPayloadFile(String payload) {
        payloadFiles.add(payload);
    }

    public List<String> getPayloadFiles() {
        return payloadFiles;
    }

    public void addPayloadFileSize(long size) {
        totalPayloadSize += size;
    }

    public long getTotalPayloadSize() {
        return totalPayloadSize;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public void addKey(Key key){
        keys.add(key);
    }

    public void setPrivateKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }
    public void setPassphrase(String passphrase)
    {
        this.passphrase = passphrase;
    }


    /**
     * The checks run in this order, so the exception names only the first missing item.
     */
    public void checkRequiredFiles() throws FileNotFoundException {
        if(files.isEmpty()) {
            throw new FileNotFoundException("Required files for Printcryption is empty.");
        }

        if(payloadFiles.isEmpty()) {
            throw new FileNotFoundException("No payload found");
        }

        if(files.get("header_printcryption2") == null) {
            throw new FileNotFoundException("Required header file not found");
        }

        if(keyFiles.isEmpty()) {
            throw new FileNotFoundException("Required key files not found");
        }
    }

    /**
     * Requires the header path that the extractor recorded under header_printcryption2.
     */
    public void deserializeHeaderFile() throws JsonException, IOException {
        String headerFileName = getFile("header_printcryption2");
        JsonReader jsonReader = null;
        try {
            InputStream is = new FileInputStream(headerFileName);
            jsonReader = Json.createReader(is);
            JsonObject jsonObject = jsonReader.readObject();

            Header header = new Header();
            // Missing fields fall back to defaults that HeaderHandler accepts, so a header JSON of
            // {} yields a 32-byte symmetric key size.
            header.version = jsonObject.getString("version", "1.4");
            header.payloadEncryptionAlgorithm = jsonObject.getString("payload-enc-alg", "aes-256-cbc");
            header.payloadIntegrityAlgorithm = jsonObject.getString("payload-int-alg", "hmac-sha256-32");

            setHeader(header);
        } catch (JsonException e) {
            logger.error("Error reading or parsing printcryption header file.", e);
            // Parse errors are logged and rethrown; a missing file surfaces unlogged as an
            // IOException from FileInputStream.
            throw e;
        } finally {
            ResourceUtil.closeQuietly(jsonReader);
        }
    }

    /**
     * Each key file is parsed on its own. Any failure, such as a missing keytype or keydata, is
     * logged and that file is skipped, so the other keys still load and the method does not throw
     * for it.
     */
    public void deserializeKeyFiles() throws JsonException, IOException {
        List<String> keyFiles = getKeyFiles();
        for (String keyFile: keyFiles) {
            JsonReader jsonReader = null;
            try {
                InputStream is = new FileInputStream(keyFile);
                jsonReader = Json.createReader(is);
                JsonObject jsonObject = jsonReader.readObject();

                Key key = new Key();
                key.keytype = jsonObject.getString("keytype");
                key.keymeta = jsonObject.getString("keymeta", "");
                key.keydata = new KeyData();
                {
                    JsonObject jsonKeyData = jsonObject.getJsonObject("keydata");
                    key.keydata.base64 = jsonKeyData.getString("base64", "");
                }

                addKey(key);

            } catch (Exception e) {
                logger.error("Failed to parse printcryption key: " + keyFile);
            } finally {
                ResourceUtil.closeQuietly(jsonReader);
            }
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Returns the cached KeyMaterial when it is present. Otherwise it gathers again, so after a
     * failure every call repeats the decryption of all keys.
     */
    public KeyMaterial getSessionKeys() {
        if( sessionKeys != null ) {
            return sessionKeys;
        }
        return gatherSessionKeys();
    }

    /**
     * Sizes the KeyMaterial from the header: an encryption key and an integrity key of the
     * symmetric key size, then a 32-byte nonce, filled from each key's bytes in that order. For
     * aes-256-cbc that is 32+32+32 = 96 bytes per key; for aes-128-cbc it is 16+16+32 = 64. Keys
     * without a handler add nothing.
     */
    private KeyMaterial gatherSessionKeys()
    {
        HeaderHandler headerHandler;
        try
        {
            headerHandler = new HeaderHandler( header);
        }
        catch( PrintcryptionDecryptionException e1 )
        {
            // An unsupported header yields null rather than throwing.
            sessionKeys = null;
            return sessionKeys;
        }
        sessionKeys = new KeyMaterial( headerHandler.getSymmetricKeySize(), true, 32 );
        for( Key key : keys )
        {
            try
            {
                byte[] keyMaterial = this.decryptSessionKey( key );
                // Null means the key type has no handler, so the key is skipped without failing.
                if( null != keyMaterial )
                {
                	logger.debug("Adding key " + key.keytype);
                    sessionKeys.updateWithKeyMaterial( keyMaterial );
                }
            }
            catch( Exception e )
            {
                logger.error( e );
                logger.error( "Exception trying " + key.keytype );
                // One failing key, including an unknown type that makes the factory throw,
                // discards the partial result so that nothing is cached.
                sessionKeys = null;
                return null;
            }
        }
        return sessionKeys;
    }

	/**
	 * Builds a fresh handler for each key from privateKey and passphrase.
	 */
	protected byte[] decryptSessionKey(Key key) throws Exception
	{		
		KeyHandler keyHandler = KeyHandlerFactory.getHandler(key.keytype, privateKey, passphrase);
		 if( null == keyHandler )
        {
            logger.debug( "No key handler for type " + key.keytype );
            return null;   
        }
		return keyHandler.decryptSessionKey(key);
	}
		
}
