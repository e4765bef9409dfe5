package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the agent on a lab machine (default port 9998) that Utils.ClientForMachine calls
 * over XML-RPC at /xmlrpc. It stands for a mac: commands run through "sh -c" in the folder given,
 * with HOME set to Users/&lt;name&gt; under its work folder (a new temporary folder, against which
 * relative paths are read). Ant scripts run with Apache Ant, with the properties sent and user.home
 * set to that home; their log is the answer. File, property-file, hash, list and time methods act
 * on this machine's files; a path "" names the agent's own properties file, agent.properties in the
 * home. PowerShell, RDB and Appium are refused with a message.
 */
public class MachineAgent {

    private final File work;
    private final File home;
    private final AtomicInteger buildIds = new AtomicInteger();
    private final HttpServer server;

    private MachineAgent(int port) throws IOException {
        work = Files.createTempDirectory("machine-agent").toFile();
        home = new File(work, "Users/" + System.getProperty("user.name"));
        home.mkdirs();
        server = XmlRpcHttp.serve(port, this::call);
    }

    public static MachineAgent start(int port) throws IOException {
        return new MachineAgent(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        FileUtils.deleteQuietly(work);
    }

    public static void main(String[] args) throws IOException {
        MachineAgent agent = start(args.length > 0 ? Integer.parseInt(args[0]) : 9998);
        System.out.println("Machine agent on port " + agent.getPort() + ", home " + agent.home);
    }

    private Object call(String method, Object[] p) throws Exception {
        switch (method) {
            case "runCommandLine":
                return reply("text", run((String) p[0], (String) p[1]));
            case "runCommandLineAsync":
                Process process = shell((String) p[0], (String) p[1]).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                return reply("text", "Started process " + process.pid());
            case "getNewBuildId":
                return reply("id", buildIds.incrementAndGet());
            case "executeAntScript":
                return reply("text", ant((Integer) p[0], (String) p[1], (Map<?, ?>) p[2]));
            case "setProperty":
                return edit(p[0], props -> props.setProperty((String) p[1], (String) p[2]));
            case "setProperties":
                return edit(p[0], props -> props.putAll((Map<?, ?>) p[1]));
            case "deleteProperty":
                return edit(p[0], props -> props.remove(p[1]));
            case "deleteProperties":
                return edit(p[0], props -> props.keySet().removeAll(((Map<?, ?>) p[1]).keySet()));
            case "deletePropertiesByRegex":
                return edit(p[0], props -> props.keySet().removeIf(key -> ((String) key).matches((String) p[1])));
            case "getProperty":
                return reply("text", load(p[0]).getProperty((String) p[1]));
            case "getKeys":
                return keys(load(p[0]), (String) p[1]);
            case "pathExists":
                return reply("exists", String.valueOf(file(p[0]).exists()));
            case "getRemoteTime":
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return reply("status", "success", "time", format.format(new Date()));
            case "copyFileAndPasteOnRemote":
                return copy(file(p[0]), file(p[1]));
            case "changeXML":
                return reply("result", changeXml(file(p[0]), (String) p[1], (String) p[2]));
            case "uploadFileToRemoteHost":
                return answer(() -> write(file(p[1]), (String) p[0]));
            case "writeFile":
                return answer(() -> write(file(p[0]), (String) p[1]));
            case "readFile":
                return answer(() -> Base64.getEncoder().encodeToString(Files.readAllBytes(file(p[0]).toPath())));
            case "deleteFile":
                return answer(() -> String.valueOf(file(p[0]).delete()));
            case "testFilePath":
                return answer(() -> String.valueOf(file(p[0]).isFile()));
            case "toMD5Hex":
                return answer(() -> hex("MD5", file(p[0])));
            case "toSHA1Hex":
                return answer(() -> hex("SHA-1", file(p[0])));
            case "listFilepaths":
                return answer(() -> list(file(p[0]), File::isFile));
            case "listDirpaths":
                return answer(() -> list(file(p[0]), File::isDirectory));
            case "manifestFile":
                return answer(() -> manifest(file(p[0]), (String) p[1], (Map<?, ?>) p[2]));
            case "downloadFile":
                return answer(() -> download(file(p[0]), (String) p[1], (Boolean) p[2]));
            case "resolveProperty":
                return answer(() -> resolveProperty((String) p[0]));
            case "getCWD":
                return answer(() -> work.getPath());
            case "runPowerShellSingle":
            case "runPowerShellSession":
                throw new UnsupportedOperationException("PowerShell does not run on this machine: it stands for a mac");
            case "deleteAppiumReports":
            case "runRDB_ProcessMAC":
            case "runRDB_CommandMac":
            case "startAppiumServerMac":
            case "destroyRDB_ProcessMAC":
                throw new UnsupportedOperationException(method + ": RDB and Appium are not installed on this stand-in");
            default:
                throw new UnsupportedOperationException("Unknown method: " + method);
        }
    }

    private static Map<String, Object> reply(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The answer of the file methods: status "true" and the result in res, or status "false" and
     * the failure in message.
     */
    private static Map<String, Object> answer(Callable<Object> work) {
        try {
            return reply("status", "true", "res", work.call());
        } catch (Exception e) {
            return reply("status", "false", "message", e.toString());
        }
    }

    private File file(Object path) {
        return work.toPath().resolve((String) path).toFile();
    }

    private ProcessBuilder shell(String dir, String command) {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).directory(file(dir)).redirectErrorStream(true);
        builder.environment().put("HOME", home.getPath());
        return builder;
    }

    private String run(String dir, String command) throws Exception {
        Process process = shell(dir, command).start();
        String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
        process.waitFor();
        return output.trim();
    }

    private String ant(int buildId, String script, Map<?, ?> props) throws Exception {
        File buildFile = new File(work, "builds/" + buildId + "/build.xml");
        FileUtils.writeStringToFile(buildFile, script, StandardCharsets.UTF_8);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true, "UTF-8");
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(out);
        logger.setErrorPrintStream(out);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        Project project = new Project();
        project.addBuildListener(logger);
        project.init();
        project.setUserProperty("user.home", home.getPath());
        if (props != null) {
            props.forEach((key, value) -> project.setUserProperty(key.toString(), String.valueOf(value)));
        }
        project.fireBuildStarted();
        try {
            ProjectHelper.configureProject(project, buildFile);
            project.executeTarget(project.getDefaultTarget());
            project.fireBuildFinished(null);
        } catch (BuildException e) {
            project.fireBuildFinished(e);
            throw new Exception("Build " + buildId + " failed:\n" + log.toString("UTF-8"));
        }
        return log.toString("UTF-8");
    }

    private File propertiesFile(Object path) {
        return "".equals(path) ? new File(home, "agent.properties") : file(path);
    }

    private Properties load(Object path) throws IOException {
        Properties props = new Properties();
        File file = propertiesFile(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private Map<String, Object> edit(Object path, Consumer<Properties> change) throws IOException {
        Properties props = load(path);
        change.accept(props);
        File file = propertiesFile(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        return reply("status", "true");
    }

    /**
     * The keys under a node: those that start with "node."; a node that no key names fails.
     */
    private static Map<String, Object> keys(Properties props, String node) {
        List<String> keys = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(node + ".")) {
                keys.add(key);
            }
        }
        if (keys.isEmpty() && !props.containsKey(node)) {
            return reply("result", "false", "message", "No node " + node);
        }
        Collections.sort(keys);
        return reply("result", "true", "keys", keys.toArray());
    }

    private String resolveProperty(String name) throws IOException {
        String value = load("").getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("No property " + name + " in " + propertiesFile(""));
        }
        return value;
    }

    private static String write(File file, String base64) throws IOException {
        FileUtils.writeByteArrayToFile(file, Base64.getDecoder().decode(base64));
        return "true";
    }

    private static String hex(String algorithm, File file) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()));
        return DatatypeConverter.printHexBinary(digest).toLowerCase();
    }

    private static String list(File dir, FileFilter filter) throws IOException {
        File[] files = dir.listFiles(filter);
        if (files == null) {
            throw new IOException("Not a folder: " + dir);
        }
        Arrays.sort(files);
        return Arrays.stream(files).map(File::getPath).collect(Collectors.joining(";"));
    }

    /**
     * Brings the file that the link names into the root folder unless the file there already has
     * the MD5 hash that the cache holds for its path; answers "path;written".
     */
    private static String manifest(File root, String link, Map<?, ?> hashes) throws Exception {
        File file = new File(root, link.substring(link.lastIndexOf('/') + 1));
        boolean touched = !file.exists() || !hex("MD5", file).equals(hashes.get(file.getPath()));
        if (touched) {
            FileUtils.copyURLToFile(new URL(link), file);
        }
        return file.getPath() + ";" + touched;
    }

    private static String download(File file, String link, boolean overwrite) throws IOException {
        if (overwrite || !file.exists()) {
            FileUtils.copyURLToFile(new URL(link), file);
        }
        return file.getPath();
    }

    private static Map<String, Object> copy(File source, File target) {
        try {
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
            return reply("result", "Copy succeed");
        } catch (IOException e) {
            return reply("result", "Copy failed: " + e.getMessage());
        }
    }

    private static boolean changeXml(File file, String node, String value) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList nodes = document.getElementsByTagName(node);
        for (int i = 0; i < nodes.getLength(); i++) {
            nodes.item(i).setTextContent(value);
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
        return nodes.getLength() > 0;
    }
}
