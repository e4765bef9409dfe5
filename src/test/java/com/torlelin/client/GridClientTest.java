/*
 * Tests GridClient against an AutomationServer that each test starts on its own in a temporary
 * folder, with one android and one ios device. The first test locks a device for execution and
 * hands the client local files. It then checks that copies land in the server's folder, that a
 * file can be fetched back, and that the generated report names the server's paths instead of the
 * local ones. The second test checks that a missing file and a device-choosing call are refused
 * with InternalException.
 */
package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AutomationServer;

public class GridClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File serverFolder;
    private AutomationServer server;
    private GridClient grid;

    @Before
    public void startGrid() throws Exception {
        serverFolder = tmp.newFolder("server");
        // Port 0 is passed instead of a fixed port, so the real one is read back through getPort
        // for the client.
        server = AutomationServer.start(0, serverFolder, "android:android,ios:ios");
        grid = new GridClient("localhost", server.getPort(), false, "");
    }

    @After
    public void stopGrid() {
        // Stopping in @After frees the port and the server's executor even when a test fails.
        server.stop();
    }

    @Test
    public void executionClientUploadsItsFilesAndBringsTheReportHome() throws Exception {
        File apk = tmp.newFile("bank.apk");
        FileUtils.writeStringToFile(apk, "apk bytes", StandardCharsets.UTF_8);
        File project = tmp.newFolder("project");
        FileUtils.writeStringToFile(new File(project, "objects.xml"), "<objects/>", StandardCharsets.UTF_8);
        // The nested scenarios/s1.xml is what the later exists() check looks for: only the
        // project's top-level files must reach the server.
        FileUtils.writeStringToFile(new File(project, "scenarios/s1.xml"), "<s/>", StandardCharsets.UTF_8);

        Client client = grid.lockDeviceForExecution("GridTest", "@os='android'", 5, 5000);
        String reportFolder = client.setReporter("xml", tmp.newFolder("reports").getPath(), "GridTest");
        client.setProjectBaseDirectory(project.getPath());
        assertTrue(new File(reportFolder).isDirectory());
        assertTrue(client.install(apk.getPath(), false, false));

        // These are the server-side copies, found by walking the server's folder rather than by
        // any path the client reports.
        File uploadedApk = find("bank.apk");
        File uploadedProject = find("objects.xml").getParentFile();
        assertFalse(new File(uploadedProject, "scenarios").exists());
        File fetched = tmp.newFolder("fetched");
        // Fetched into a folder, the file keeps its remote name, so it is read back below as
        // fetched/bank.apk.
        client.getRemoteFile(uploadedApk.getPath(), 5000, fetched.getPath());
        assertEquals("apk bytes", FileUtils.readFileToString(new File(fetched, "bank.apk"), StandardCharsets.UTF_8));
        try {
            // The target sits inside the regular file bank.apk, so no file can be written there
            // and the call must fail with OPERATION_FAILURE.
            client.getRemoteFile(uploadedApk.getPath(), 5000, new File(apk, "bank.apk").getPath());
            fail("a file cannot hold the download");
        } catch (InternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(InternalException.OPERATION_FAILURE));
        }
        // a folder with nothing to upload is uploaded and mapped all the same
        File empty = tmp.newFolder("empty");
        client.setProjectBaseDirectory(empty.getPath());

        client.generateReport(true);
        String index = FileUtils.readFileToString(new File(reportFolder, "index.html"), StandardCharsets.UTF_8);
        // The report must carry the upload's server path for the apk and the project, and neither
        // local path.
        assertTrue(index, index.contains(uploadedApk.getPath()) && !index.contains(apk.getPath()));
        assertTrue(index, index.contains(uploadedProject.getPath()) && !index.contains(project.getPath()));
        // The empty folder's local path must not leak into the report either.
        assertFalse(index, index.contains(empty.getPath()));
        // the device went back to the grid, so it can be locked at once
        grid.lockDeviceForExecution("GridTest", "@os='android'", 5, 0).releaseClient();
    }

    @Test
    public void missingFileAndDeviceMethodsAreRefused() {
        Client client = grid.lockDeviceForExecution("GridTest", "@os='ios'", 5, 5000);
        try {
            client.install(new File(tmp.getRoot(), "missing.ipa").getPath(), false, false);
            fail("the file does not exist");
        } catch (InternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(InternalException.USER_INPUT_ERROR));
        }
        try {
            client.waitForDevice("@os='android'", 1000);
            fail("an execution client cannot choose its device");
        } catch (InternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("could not be called from Grid Execution Client"));
        }
    }

    /**
     * Returns the first file with this exact name anywhere under the server's folder; get() throws
     * NoSuchElementException when there is none, and try-with-resources closes the walk's
     * directory handles.
     */
    private File find(String name) throws Exception {
        try (Stream<java.nio.file.Path> paths = Files.walk(serverFolder.toPath())) {
            return paths.filter(p -> p.getFileName().toString().equals(name)).findFirst().get().toFile();
        }
    }
}
