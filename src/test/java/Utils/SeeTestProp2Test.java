/*
 * Runs SeeTestProp2 for the "mac" system against one MachineAgent on a free port, shared by every
 * test and stopped after the last. Because the agent runs on this machine, each test works in its
 * own temporary folder and checks the result on the local disk: command lines, Ant-template copies
 * and zips, properties edits, file transfers and digests, and the null or false answers for a
 * missing path.
 */
package Utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Utils.logs_cutter.LogType;

import experiverse.utils.manifest.MFResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MachineAgent;

public class SeeTestProp2Test {

    private static MachineAgent agent;
    private static SeeTestProp2 mac;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws Exception {
        agent = MachineAgent.start(0);
        mac = SeeTestPropFactory.getSeeTestPropOS("mac", "localhost", agent.getPort());
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
    }

    /**
     * Reads the arguments as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, UTF_8);
    }

    @Test
    public void runsCommands() {
        String dir = tmp.getRoot() + "/remote";
        mac.createNewDirectoryOnRemote(dir);
        // The command runs inside dir, and the expected answer is "hi" with no trailing line
        // break.
        assertEquals("hi", mac.runCommandLine(dir, "echo hi > a.txt && cat a.txt"));
        assertTrue(mac.getHomeDir().endsWith("/Users/" + System.getProperty("user.name")));
        assertTrue(mac.isProcessRunning("java"));
        assertFalse(mac.isProcessRunning("noSuchProcess42"));
        assertArrayEquals(new String[]{"a.txt"}, mac.getFilesNameInDir(dir, "*.txt"));
        // Three bytes are "hi" plus the line break that echo writes.
        assertEquals(3, mac.getFileSize(dir + "/a.txt"));
        assertTrue(mac.getFolderSize(dir) > 0);
        // The remote date need only fall within a day (86400000 ms) of local time, while getTime()
        // later must come within a minute.
        assertTrue(Math.abs(mac.getRemoteDate().getTime() - System.currentTimeMillis()) < 86400000);
        mac.deleteFile(dir, "a.txt");
        assertFalse(new File(dir, "a.txt").exists());
        mac.deleteFolder(dir);
        assertFalse(new File(dir).exists());
        // A folder name holding a space checks that deleteFolder still removes it.
        File spaced = new File(tmp.getRoot(), "with space");
        spaced.mkdir();
        mac.deleteFolder(spaced.getPath());
        assertFalse(spaced.exists());
    }

    @Test
    public void runsAntTemplates() throws Exception {
        File src = tmp.newFolder("src");
        FileUtils.writeStringToFile(new File(src, "sub/f.log"), "data", UTF_8);
        String remote = tmp.newFolder("remote").getPath();
        mac.zipFolder(remote, "src.zip", src.getPath(), null);
        mac.unZipFile(remote + "/src.zip", remote + "/out");
        assertEquals("data", read(new File(remote, "out/sub/f.log")));
        File local = new File(tmp.getRoot(), "local");
        mac.getAllFilesInFolderFromRemoteHost(src.getPath(), local.getPath());
        assertEquals("data", read(new File(local, "sub/f.log")));
        // The whole-folder copy leaves no srcZip.zip behind in the temporary root.
        assertFalse(new File(tmp.getRoot(), "srcZip.zip").exists());
        mac.getFolderFromRemoteHost(src.getPath(), local + "/folder");
        // getFolderFromRemoteHost keeps the source folder's own name under the target, while
        // getAllFilesInFolderFromRemoteHost copies only its contents.
        assertEquals("data", read(new File(local, "folder/src/sub/f.log")));

        // A file: URL lets the URL-based templates copy from the local disk without any server.
        String url = new File(src, "sub/f.log").toURI().toString();
        mac.copyFileFromURL(url, remote + "/copy.log");
        mac.downloadApp(url, "app.ipa");
        mac.downloadAppToFolder(url, remote + "/apps", "app.ipa");
        mac.runScriptTemplate("touch", remote + "/touched");
        assertEquals("data", read(new File(remote, "copy.log")));
        // downloadApp, given no folder, puts the file in Applications under the home folder.
        assertEquals("data", read(new File(mac.getHomeDir(), "Applications/app.ipa")));
        assertEquals("data", read(new File(remote, "apps/app.ipa")));
        assertTrue(new File(remote, "touched").exists());

        // getLog takes its time range as day-month-year-hour:minute:second text; the window of an
        // hour either side of now takes in f.log, written moments before.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss");
        long now = System.currentTimeMillis();
        mac.getLog(LogType.CLOUD, format.format(new Date(now - 3600000)), format.format(new Date(now + 3600000)),
                remote + "/logs", ".log", src + "/sub", "", "", "", true, false);
        // Logs of type CLOUD land in a Cloud subfolder of the target, beside a run-time.properties
        // file.
        assertEquals("data", read(new File(remote, "logs/Cloud/f.log")));
        assertTrue(new File(remote, "logs/Cloud/run-time.properties").exists());

        File special = new File(mac.getHomeDir(), "special");
        special.mkdirs();
        mac.deleteSpecialDir();
        assertFalse(special.exists());
    }

    @Test
    public void aFailingTemplateThrowsWithItsLog() {
        try {
            // The URL points to a file that does not exist, so the template fails and the
            // exception carries CLIENT_FOR_MACHINE_FAULT and the Ant log with "BUILD FAILED".
            mac.copyFileFromURL(new File(tmp.getRoot(), "missing").toURI().toString(), tmp.getRoot() + "/copy");
            fail();
        } catch (AutomationException e) {
            assertEquals(AutomationException.CLIENT_FOR_MACHINE_FAULT, e.getCauseType());
            assertTrue(e.getMessage().contains("BUILD FAILED"));
        }
    }

    @Test
    public void editsPropertiesFiles() {
        String file = tmp.getRoot() + "/app.properties";
        mac.setProperty(file, "a.x", "1");
        mac.setProperties(file, map("a.y", "2", "b", "3"));
        mac.changeProperty(file, "a.x", "10");
        mac.changeProperty(file, map("b", "30"));
        assertEquals("10", mac.getPropertyApp(file, "a.x"));
        assertEquals("30", mac.getPropertyApp(file, "b"));
        // getKeys with "a" returns a.x then a.y and leaves out b; when no key matches it returns
        // null rather than an empty list.
        assertEquals(Arrays.asList("a.x", "a.y"), mac.getKeys(file, "a"));
        assertNull(mac.getKeys(file, "c"));
        mac.deleteProperty(file, "a.x");
        // The map's value is empty, yet a.y is gone afterwards, as the getKeys check below shows.
        mac.deleteProperties(file, map("a.y", ""));
        mac.deletePropertiesByRegex(file, "b.*");
        assertNull(mac.getKeys(file, "a"));
        assertNull(mac.getPropertyApp(file, "b"));

        // Agent properties are keyed by port: 8889 gives floating.defaults, 8890
        // floating.defaults.1 and 8891 floating.defaults.2. After the second call
        // floating.defaults is null, so each call drops the entries an earlier call set.
        mac.setSeeTestAgentProps(map("8889", "lic0", "8891", "lic2"));
        assertEquals("lic2", mac.resolveProperty("floating.defaults.2"));
        mac.setSeeTestAgentProps(map("8890", "lic1"));
        assertEquals("lic1", mac.resolveProperty("floating.defaults.1"));
        assertNull(mac.resolveProperty("floating.defaults"));
    }

    @Test
    public void handlesFiles() throws Exception {
        File dir = tmp.newFolder("files");
        new File(dir, "sub").mkdir();
        File local = tmp.newFile("local.txt");
        FileUtils.writeStringToFile(local, "abc", UTF_8);
        mac.uploadFileToRemoteHost(local.getPath(), dir + "/up.txt");
        assertTrue(mac.writeFile("abc".getBytes(UTF_8), dir + "/w.txt"));
        assertEquals("abc", new String(mac.readFile(dir + "/up.txt"), UTF_8));
        assertTrue(mac.testFilePath(dir + "/w.txt"));
        assertTrue(mac.checkPathExists(dir + "/w.txt"));
        // Both digests come back as lowercase hex of the three bytes written above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", mac.toMD5Hex(dir + "/w.txt"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", mac.toSHA1Hex(dir + "/w.txt"));
        // Files and folders are listed apart, as full paths, in name order.
        assertArrayEquals(new String[]{dir + "/up.txt", dir + "/w.txt"}, mac.listFilepaths(dir.getPath()));
        assertArrayEquals(new String[]{dir + "/sub"}, mac.listDirpaths(dir.getPath()));

        String url = local.toURI().toString();
        // manifestFile downloads into the folder under the URL's file name and reports it touched;
        // given a map from that path to the same MD5 hex asserted for w.txt, which holds the same
        // bytes, it reports untouched.
        MFResult manifested = mac.manifestFile(dir + "/sub", url, new HashMap<>());
        assertEquals(dir + "/sub/local.txt", manifested.getPath());
        assertTrue(manifested.isTouched());
        assertFalse(mac.manifestFile(dir + "/sub", url,
                Collections.singletonMap(manifested.getPath(), "900150983cd24fb0d6963f7d28e17f72")).isTouched());
        assertEquals(dir + "/d.txt", mac.downloadFile(dir + "/d.txt", url, false));
        assertTrue(mac.deleteFile(dir + "/d.txt"));
        assertFalse(new File(dir, "d.txt").exists());

        assertTrue(new File(mac.getCWD()).isDirectory());
        assertTrue(Math.abs(mac.getTime().getTime() - System.currentTimeMillis()) < 60000);
        mac.copyFileAndPasteOnRemote(dir + "/w.txt", dir + "/c.txt", 1000);
        assertEquals("abc", read(new File(dir, "c.txt")));

        File xml = new File(dir, "conf.xml");
        FileUtils.writeStringToFile(xml, "<conf><port>1</port></conf>", UTF_8);
        // Returns true after replacing the content of the port element, and false when no element
        // of the given name exists.
        assertTrue(mac.ChangeXmlElementContent(xml.getPath(), "port", "2"));
        assertTrue(read(xml).contains("<port>2</port>"));
        assertFalse(mac.ChangeXmlElementContent(xml.getPath(), "host", "h"));
    }

    @Test
    public void answersNullWhenTheMachineReportsAFailure() {
        // A missing path gives null from readFile and listFilepaths and false from
        // checkPathExists, without an exception.
        String missing = tmp.getRoot() + "/missing";
        assertNull(mac.readFile(missing));
        assertNull(mac.listFilepaths(missing));
        assertFalse(mac.checkPathExists(missing));
    }
}
