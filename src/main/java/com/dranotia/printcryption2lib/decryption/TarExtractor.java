/*
 * Contract for unpacking a tar stream into a PrintcryptionData's storage directory and file lists.
 */
package com.dranotia.printcryption2lib.decryption;

import java.io.IOException;
import java.io.InputStream;

public interface TarExtractor {
    void extract(InputStream tarFileStream, PrintcryptionData printcryptionData) throws IOException;
}
