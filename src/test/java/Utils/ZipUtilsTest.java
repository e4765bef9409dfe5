/*
 * Checks that ZipUtils.unZip throws InternalException for an entry whose name climbs out of the
 * target folder, and that nothing is written outside it.
 */
package Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torlelin.client.InternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesAnEntryOutsideTheTargetFolder() throws Exception {
        File zip = tmp.newFile("slip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Resolved against the "out" folder, this name points one level up into the temporary
            // root, which is where the check for evil.txt looks.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        try {
            ZipUtils.unZip(zip.getPath(), tmp.newFolder("out").getPath());
            fail();
        } catch (InternalException e) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
