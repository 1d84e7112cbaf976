package com.dranotia.printcryption2lib.utilities;

import org.apache.commons.lang3.ArrayUtils;

public class Utility {

    /**
     * Returns a new array holding first followed by second. A null array counts as empty, so
     * {1,2} with null gives {1,2}.
     */
    public static byte[] concatenateArrays(byte[] first, byte[] second) {
        return ArrayUtils.addAll(first, second);
    }
}
