package Utils;

import com.torlelin.client.Utils;

/**
 * Unzips the archives fetched from a remote machine.
 */
public class ZipUtils {

    /**
     * Extracts zipFile into destFolder (entries that would land outside it are refused) and
     * deletes the zip.
     */
    public static void unZip(String zipFile, String destFolder) {
        // unzipFile takes the destination first and the zip second.
        Utils.unzipFile(destFolder, zipFile);
    }
}
