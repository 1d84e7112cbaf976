import com.dranotia.printcryption2lib.Decryption;
import com.dranotia.printcryption2lib.Encryption;

import java.io.File;

/**
 * Encrypts a file with a passphrase into a printcryption2 file, decrypts that into a second file
 * and prints the two paths. Usage: Example FILE PASSPHRASE
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String source = new File(args[0]).getAbsolutePath();
        String encrypted = source + ".pc2";
        String decrypted = source + ".decrypted";

        if (!new Encryption().encryptWithPassphrase(source, encrypted, args[1])) {
            System.err.println("Encryption failed");
            System.exit(1);
        }
        if (!new Decryption().decryptWithPassphrase(encrypted, decrypted, args[1])) {
            System.err.println("Decryption failed");
            System.exit(1);
        }

        System.out.println(encrypted);
        System.out.println(decrypted);
    }
}
