package com.dranotia.printcryption2lib.encryption;

import com.dranotia.printcryption2lib.utilities.Constants;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the same working folder, header, key files and tar as the single-chunk handler, but cuts
 * the clear text into chunks of payloadChunkSize bytes, each its own payload entry (payload0,
 * payload1, ...) with its own IV and HMAC. The first chunk starts with ppn and each next one with
 * SHA-256 of the previous entry name, nonce and clear text, which the decryption side checks.
 */
public class MultipleChunkEncryptionHandler extends SingleChunkEncryptionHandler {

    private final int payloadChunkSize;

    public MultipleChunkEncryptionHandler(int payloadChunkSize) {
        this.payloadChunkSize = payloadChunkSize;
    }

    /**
     * An empty clear text still gives one chunk.
     */
    @Override
    protected File[] createPayloadFiles() throws Exception {
        byte[] clearText = payload;
        List<File> payloadFiles = new ArrayList<>();
        byte[] nonce = ppn;
        int offset = 0;
        do {
            String entryName = Constants.PAYLOAD_FILE_PREFIX + payloadFiles.size();
            byte[] chunk = Arrays.copyOfRange(clearText, offset, offset + Math.min(payloadChunkSize, clearText.length - offset));
            File payloadFile = new File(tempDestinationPath + File.separator + entryName);
            payload = chunk;
            if (!createPayloadFile(payloadFile.getPath(), nonce)) {
                return null;
            }
            payloadFiles.add(payloadFile);

            // nonce of the next chunk
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(entryName.getBytes(utfCharset));
            digest.update(nonce);
            nonce = digest.digest(chunk);
            offset += chunk.length;
        } while (offset < clearText.length);
        return payloadFiles.toArray(new File[0]);
    }
}
