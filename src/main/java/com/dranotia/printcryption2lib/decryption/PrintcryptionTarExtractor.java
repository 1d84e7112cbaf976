/*
 * Reads a tar stream entry by entry, writes the recognised files under storageDir and records
 * where they went in PrintcryptionData, so that the later checks and parsers can find them. The
 * tais field is shared state: copyFile reads the current entry's bytes from the same stream that
 * getNextTarEntry just advanced. Each file must therefore be copied before the loop asks for the
 * next entry.
 */
package com.dranotia.printcryption2lib.decryption;

import com.dranotia.printcryption2lib.utilities.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintcryptionTarExtractor implements TarExtractor {
    private final Logger logger = LogManager.getLogger();
    private TarArchiveInputStream tais = null;

    @Override
    public void extract(InputStream tarFileStream, PrintcryptionData printcryptionData) throws IOException {
        File destPath = new File(printcryptionData.storageDir);

        // Extraction never creates the storage directory itself; it must exist beforehand.
        if (!destPath.exists()) {
            throw new FileNotFoundException("Storage directory not found!");
        }

        if (!destPath.isDirectory() && !destPath.mkdirs()) {
            throw new IOException("Unable to create directory!");
        }

        try {
            tais = new TarArchiveInputStream(tarFileStream);
            TarArchiveEntry tarEntry;
            while ((tarEntry = tais.getNextTarEntry()) != null) {

                if (tarEntry.isDirectory())
                    processDirectory(tarEntry, printcryptionData);
                else
                    processFile(tarEntry, printcryptionData);

            }
        } catch (Exception e) {
            logger.error("Tar Exception." + e);
            // Any failure is logged and rethrown. The finally block then closes the tar stream,
            // which also closes the caller's tarFileStream.
            throw e;
        } finally {
            ResourceUtil.closeQuietly(tais);
        }
    }

    private void processDirectory(TarArchiveEntry tarEntry, PrintcryptionData printcryptionData) throws IOException {
        // Only the exact entry keys/ creates a directory and is recorded; other directory entries
        // are ignored.
        boolean isKeysDirectory = tarEntry.getName().equals("keys/");

        if (isKeysDirectory) {
            String entryName = tarEntry.getName();
            String outFilePath = printcryptionData.storageDir + File.separator + entryName;

            File outFile = new File(outFilePath);
            // mkdirs returns false when the directory already exists, so a second keys/ entry or a
            // leftover keys directory throws.
            if (!outFile.mkdirs()) {
                throw new IOException("Unable to create 'keys' directory!");
            }

            printcryptionData.addFile("keys", outFilePath);
        }
    }

    private void processFile(TarArchiveEntry tarEntry, PrintcryptionData printcryptionData) throws IOException {
        String entryName = tarEntry.getName();
        String outFilePath = printcryptionData.storageDir + File.separator + entryName;
        boolean copyFile = true;

        // entries whose path leaves the storage directory are not extracted
        if (!isInsideDirectory(new File(outFilePath), printcryptionData.storageDir)) {
            logger.error("Skipping tar entry outside storage directory: " + entryName);
            return;
        }

        // The matches are tried in order: the exact header name, then a case-sensitive key prefix
        // (so keys/a.json counts as a key file), then a case-insensitive payload prefix (so
        // Payload.bin matches).
        if (entryName.equals("header_printcryption2")) {
            printcryptionData.addFile("header_printcryption2", outFilePath);
        } else if (entryName.startsWith("key")) {
            printcryptionData.addKeyFile(outFilePath);
        } else if (entryName.toLowerCase().startsWith("payload")) {
            printcryptionData.addPayloadFileSize(tarEntry.getSize());
            printcryptionData.addPayloadFile(entryName);
        } else {
            // Unmatched entries are left unread; getNextTarEntry skips their bytes.
            copyFile = false;
        }

        if (copyFile) {
            File outFile = new File(outFilePath);
            copyFile(outFile, outFilePath);
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the appended separator stops /data/store2
     * from passing as inside /data/store.
     */
    private boolean isInsideDirectory(File file, String directory) throws IOException {
        String dirPath = new File(directory).getCanonicalPath();
        return file.getCanonicalPath().startsWith(dirPath + File.separator);
    }

    private void copyFile(File outFile, String outFilePath) throws IOException {
        // Creates parent folders such as keys when no keys/ directory entry came first.
        outFile.getParentFile().mkdirs();

        byte[] buffer = new byte[16384];
        try (FileOutputStream fos = new FileOutputStream(outFilePath)) {
            int bytesRead;
            // The tar stream returns -1 at the end of the current entry, not at the end of the
            // archive.
            while ((bytesRead = tais.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }
}
