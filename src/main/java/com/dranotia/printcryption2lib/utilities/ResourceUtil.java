package com.dranotia.printcryption2lib.utilities;

import java.io.Closeable;
import java.io.IOException;

public class ResourceUtil {

    /**
     * Closes the given stream, file or reader. A null argument is ignored, and so is an
     * IOException thrown while closing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a resource that fails to close
        }
    }
}
