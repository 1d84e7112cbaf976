package com.dranotia.printcryption2lib.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TarUtility {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Writes a new tar at tarPath holding the given files in the given order, each at the top
     * under its own name. A directory goes as its "name/" entry followed by its files, sorted by
     * name. Returns false, and logs the error, when any file cannot be written.
     */
    public static boolean compress(String tarPath, File... files) {
        try (TarArchiveOutputStream taos = new TarArchiveOutputStream(new FileOutputStream(tarPath))) {
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (File file : files) {
                addEntry(taos, file, file.getName());
            }
            return true;
        } catch (IOException e) {
            logger.error("Failed to write tar file " + tarPath, e);
            return false;
        }
    }

    private static void addEntry(TarArchiveOutputStream taos, File file, String entryName) throws IOException {
        // A directory entry gets its trailing '/' from TarArchiveEntry.
        taos.putArchiveEntry(new TarArchiveEntry(file, entryName));
        if (file.isDirectory()) {
            taos.closeArchiveEntry();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                addEntry(taos, child, entryName + Constants.TAR_FILE_PATH_SEPARATOR + child.getName());
            }
        } else {
            Files.copy(file.toPath(), taos);
            taos.closeArchiveEntry();
        }
    }
}
