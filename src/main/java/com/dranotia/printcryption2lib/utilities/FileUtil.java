package com.dranotia.printcryption2lib.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileUtil {

    /**
     * Reads the specified input stream and writes out data to given output stream
     *
     * @param is         - input stream
     * @param os         - output stream
     * @return totalBytesRead - integer indicating number of bytes read
     * @throws IOException -- throws IOException if there is a problem reading/writing
     */
    public static int writeToFile(InputStream is, OutputStream os) throws IOException {
        // Both streams are closed in every case, so the caller must not use them afterward.
        byte[] buffer;
        int totalBytesRead = 0;
        try {
            buffer = new byte[16384];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            buffer = null;
        } finally {
            // cleanup
            ResourceUtil.closeQuietly(is);
            ResourceUtil.closeQuietly(os);
            buffer = null;
            is = null;
            os = null;
        }
        return totalBytesRead;
    }

    // Reads the specified sourceFile beginning from first byte and writes out data to given outputFile
    public static int readAndWriteFirstBytes(String sourceFile, String outputFile, int numOfBytes) throws IOException {

        int totalBytesRead = 0;
        int maxByteReadSize = 16384; //16 KB
        int byteCount = numOfBytes;
        int bytesToRead;
        byte[] byteBuffer = new byte[maxByteReadSize];
        OutputStream os = null;
        RandomAccessFile raf = null;

        try {
            os = new FileOutputStream(outputFile);
            raf = new RandomAccessFile(sourceFile, "r");
            // Copies in chunks of at most 16 KiB. For example, 40000 bytes are read as 16384,
            // 16384 and 7232.
            while (byteCount > 0) {
                bytesToRead = Math.min(maxByteReadSize, byteCount);
                int bytesRead = raf.read(byteBuffer, 0, bytesToRead);
                // end of file: a shorter source copies what it has
                if (bytesRead == -1)
                    break;
                os.write(byteBuffer, 0, bytesRead);
                byteCount = byteCount - bytesToRead;
                totalBytesRead += bytesRead;
            }
        } finally {
            // cleanup
            ResourceUtil.closeQuietly(raf);
            ResourceUtil.closeQuietly(os);
            raf = null;
            os = null;
        }
        return totalBytesRead;
    }

    // Reads the last numOfBytes bytes of the specified sourceFile and writes out data to given outputFile
    public static int readAndWriteLastBytes(String sourceFile, String outputFile, int numOfBytes) throws IOException {

        int totalBytesRead = 0;
        int maxByteReadSize = 16384; //16 KB
        int byteCount = numOfBytes;
        int bytesToRead;
        byte byteBuffer[] = new byte[maxByteReadSize];
        OutputStream os = null;
        RandomAccessFile raf = null;

        try {
            os = new FileOutputStream(outputFile);
            raf = new RandomAccessFile(sourceFile, "r");
            // A numOfBytes larger than the file gives a negative seek, which throws IOException.
            raf.seek(raf.length() - numOfBytes);
            while (byteCount > 0) {
                bytesToRead = Math.min(maxByteReadSize, byteCount);
                int bytesRead = raf.read(byteBuffer, 0, bytesToRead);
                os.write(byteBuffer, 0, bytesRead);
                byteCount = byteCount - bytesToRead;
                totalBytesRead += bytesRead;
            }
        } finally {
            // cleanup
            ResourceUtil.closeQuietly(raf);
            ResourceUtil.closeQuietly(os);
            raf = null;
            os = null;
        }
        return totalBytesRead;
    }

    /**
     * @param sourceFile - Input File
     * @param outputFile - Output File
     * @param begOffset - byte offset from the start of the file specifying the start of the buffer to read from
     * @param endOffset - right-justified byte offset specifying the end of the buffer to read from
     * @return totalBytesRead - int indicating how many bytes were read
     * @throws IOException -- throws IOException if there is a problem reading/writing or the offsets leave nothing to read
     */
    public static int readAndWriteMiddleBytes(String sourceFile, String outputFile, int begOffset, int endOffset) throws IOException {

        int totalBytesRead = 0;
        byte byteBuffer[];
        RandomAccessFile raf = null;
        OutputStream os = null;
        int bytesTotal;

        try {
            os = new FileOutputStream(outputFile);
            raf = new RandomAccessFile(sourceFile, "r");

            // Example: on a 100-byte file with begOffset 16 and endOffset 32, the pointer lands at
            // 68, so bytes 16 to 67 (52 bytes) are copied.
            raf.seek(raf.length() - endOffset);
            bytesTotal = (int) (raf.getFilePointer() - begOffset);
            // A zero or negative span throws, but the output file has already been created by
            // then.
            if (bytesTotal > 0)
                raf.seek(begOffset);
            else
                throw new IOException("Cannot read bytes from file. Invalid file.");

            int maxByteReadSize = 16384; //16 KB
            byteBuffer = new byte[maxByteReadSize];
            while (bytesTotal > 0) {
                int bytesToRead = Math.min(bytesTotal, maxByteReadSize);
                int bytesReadIntoBuffer = raf.read(byteBuffer, 0, bytesToRead);

                // Hitting end of file ends the loop, so a shorter file copies fewer bytes without
                // error.
                if (bytesReadIntoBuffer > 0) {
                    os.write(byteBuffer, 0, bytesReadIntoBuffer);
                    bytesTotal = bytesTotal - bytesReadIntoBuffer;
                    totalBytesRead += bytesReadIntoBuffer;
                }
                else
                    break;
            }
            byteBuffer = null;
        } finally {
            // cleanup
            ResourceUtil.closeQuietly(os);
            ResourceUtil.closeQuietly(raf);
            byteBuffer = null;
            os = null;
            raf = null;
        }
        return totalBytesRead;
    }

    // Removes the first byteCount bytes of the file by shifting the rest to the front
    public static void deleteFirstBytes(String file, int byteCount) throws IOException {

        RandomAccessFile raf = null;
        int maxByteReadSize = 16384;
        byte[] b = new byte[maxByteReadSize];
        int read;
        try {
            long overwriteCursor = 0;
            // The write cursor always trails the read cursor by byteCount, so the in-place shift
            // never overwrites unread bytes. A 10-byte file with byteCount 4 has bytes 4-9 moved
            // to 0-5 and is truncated to 6 bytes.
            long readCursor = byteCount;
            raf = new RandomAccessFile(file, "rw");
            raf.seek(readCursor);
            while ((read = raf.read(b)) != -1) {
                raf.seek(overwriteCursor);
                raf.write(b, 0, read);
                overwriteCursor += read;
                readCursor += read;
                // Seeking back is needed because the write left the pointer at overwriteCursor.
                raf.seek(readCursor);
            }
            raf.setLength(raf.length() - byteCount);
        } finally {
            // cleanup
            ResourceUtil.closeQuietly(raf);
            raf = null;
        }
    }

    /**
     * remove a file/dir gracefully
     */
    public static void deleteFile(String path) {
        // A null path is ignored.
        if (null == path)
            return;
        File filedir = new File(path);
        if (filedir.exists()) {
            // delete children recursively
            if (filedir.isDirectory()) {
                /* get children */
                File[] children = filedir.listFiles();
                assert children != null;
                // Children go first, because a directory must be empty before it can be deleted.
                // Failed deletions are not reported.
                for (File f : children) {
                    deleteFile(f.getPath());
                }
                /*
                 *  delete directory itself
                 */
                filedir.delete();
            } else {
                // delete files
                filedir.delete();
            }
            filedir = null;
        }
    }
}
