package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands for the studio: the automation server (port 8889) that drives phones and browsers for
 * com.torlelin.client.Client, together with the grid that hands out its execution hosts and the
 * execution host itself. It drives no real device: each device is a model that remembers per session
 * the installed and launched applications and pages and the texts and properties set on their
 * elements. An element is on screen (found, at index 0) while an application or page is launched
 * and not closed; its properties start from the {@code @name='value'} terms of its locator, the tag
 * as "nodeName", "text" "", "onScreen" "true", "hidden" "false", "enabled" "true" and a
 * "locationSize" of "x,y,w,h" (one row down per element).
 * <p>
 * Devices come from {@code -Ddevices=name:os[:local],...} (default one remote android and one remote
 * ios device); a local device reaches no cloud, so it cannot install {@code cloud:} applications.
 * Paths it receives may use {@code \} as a separator; a drive path {@code C:\x} lands in
 * {@code C/x} under the server's folder (its working folder when started by main), a relative path
 * under the session's project base directory, or under the server's folder when none is set.
 */
public class AutomationServer {

    private static final String DEFAULT_DEVICES = "android:android,ios:ios";
    private static final Pattern TERM = Pattern.compile("@(\\w+)\\s*=\\s*'([^']*)'");
    private static final List<String> DIRECTIONS = Arrays.asList("up", "down", "left", "right");

    private final File folder;
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> gridSessions = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpServer http;

    private static class Device {
        String name;
        String os;
        boolean remote;
        Session holder;
        List<String> log = new ArrayList<>();
    }

    private static class App {
        boolean page;
        boolean instrumented;
        Map<String, Map<String, String>> elements = new LinkedHashMap<>();
    }

    private static class Session {
        String id;
        boolean grid;
        long reservedUntil = Long.MAX_VALUE;
        Device device;
        File baseDir;
        File reportDir;
        String clientReportDir;
        Map<String, App> apps = new HashMap<>();
        List<String> launched = new ArrayList<>();
        Map<String, String> focus;
        List<String> steps = new ArrayList<>();
        File logFile;

        Session(String id) {
            this.id = id;
        }
    }

    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private AutomationServer(File folder, String deviceList) {
        this.folder = folder.getAbsoluteFile();
        for (String spec : deviceList.split(",")) {
            String[] parts = spec.trim().split(":");
            Device device = new Device();
            device.name = parts[0];
            device.os = parts[1];
            device.remote = parts.length < 3 || !parts[2].equals("local");
            devices.add(device);
        }
    }

    public static void main(String[] args) throws Exception {
        AutomationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
        System.out.println("Automation server on port " + server.getPort() + ", folder " + server.folder
                + ", devices " + System.getProperty("devices", DEFAULT_DEVICES));
        server.stopped.await();
        System.exit(0);
    }

    public static AutomationServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("user.dir")), System.getProperty("devices", DEFAULT_DEVICES));
    }

    /** Starts the server with its folder for drive and relative paths and its device list. */
    public static AutomationServer start(int port, File folder, String deviceList) throws IOException {
        AutomationServer server = new AutomationServer(folder, deviceList);
        server.http = XmlRpcHttp.serve(port, server::call);
        server.http.createContext("/remoting/fileUpload", server::upload);
        server.http.createContext("/remoting/fileDownload", server::download);
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(1);
        ((ExecutorService) http.getExecutor()).shutdown();
        stopped.countDown();
    }

    private Object call(String method, Object[] params) throws Exception {
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", true);
        Object[] args = Arrays.copyOfRange(params, 1, params.length);
        if (method.equals("exit")) {
            new Thread(this::stop).start();
            return reply;
        }
        if (method.equals("lockDeviceForExecution") || method.equals("releaseDeviceFromExecution")) {
            try {
                grid(method, args, reply);
            } catch (Refusal e) {
                reply.put("status", false);
                reply.put("message", e.getMessage());
            }
            return reply;
        }
        String id = (String) params[0];
        Session session = gridSessions.containsKey(id) ? gridSessions.get(id) : sessions.computeIfAbsent(id, Session::new);
        synchronized (session) {
            String step = method + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
            String failure = null;
            try {
                command(session, method, args, reply);
            } catch (Refusal e) {
                failure = e.getMessage();
                reply.put("status", false);
                reply.put("message", failure);
            }
            record(session, step, failure);
        }
        return reply;
    }

    private void grid(String method, Object[] args, Map<String, Object> reply) throws Exception {
        if (method.equals("lockDeviceForExecution")) {
            Session session = new Session("exec:" + UUID.randomUUID());
            session.grid = true;
            session.reservedUntil = System.currentTimeMillis() + (Integer) args[2] * 60000L;
            reserve(session, (String) args[1], (Integer) args[3]);
            gridSessions.put(session.id, session);
            reply.put("host", InetAddress.getLocalHost().getHostName());
            reply.put("port", getPort());
            reply.put("secured", false);
            reply.put("sessionId", session.id);
            reply.put("urlPathPrefix", "");
        } else {
            Session session = gridSessions.remove((String) args[0]);
            if (session == null) {
                throw new Refusal("no execution session " + args[0]);
            }
            release(session);
        }
    }

    private void command(Session s, String method, Object[] a, Map<String, Object> reply) throws Exception {
        switch (method) {
        case "setDevice":
            reserve(s, "@name='" + a[0] + "'", 0);
            break;
        case "waitForDevice":
            reply.put("text", reserve(s, (String) a[0], (Integer) a[1]).name);
            break;
        case "addDevice":
            throw new Refusal("no device with serial number " + a[0] + " is attached to this machine");
        case "getDevicesInformation":
            StringBuilder info = new StringBuilder("<devices>\n");
            synchronized (devices) {
                for (Device d : devices) {
                    info.append(String.format("<device name=\"%s\" os=\"%s\" serialnumber=\"%s\" remote=\"%s\" status=\"%s\"/>%n",
                            d.name, d.os, serial(d), d.remote, d.holder == null ? "free" : "reserved"));
                }
            }
            reply.put("text", info + "</devices>");
            break;
        case "startVideoRecord":
        case "stopVideoRecord":
            throw new Refusal("video cannot be recorded on this machine");
        case "setReporter":
            String dir = (String) a[1];
            String testName = a.length > 2 ? (String) a[2] : null;
            if (s.grid) {
                s.clientReportDir = dir;
                s.reportDir = new File(sessionFolder(s), "reports/" + (testName != null ? testName : new File(dir).getName()));
            } else {
                s.reportDir = testName != null ? new File(resolve(s, dir), testName) : resolve(s, dir);
            }
            s.reportDir.mkdirs();
            s.steps.clear();
            reply.put("text", s.reportDir.getPath());
            break;
        case "setProjectBaseDirectory":
            s.baseDir = resolve(s, (String) a[0]);
            break;
        case "install":
        case "installWithCustomKeystore":
            if (a.length > 3 && !resolve(s, (String) a[3]).isFile()) {
                throw new Refusal("keystore " + a[3] + " does not exist");
            }
            reply.put("package", install(s, (String) a[0], (Boolean) a[1], (Boolean) a[2]));
            reply.put("found", true);
            break;
        case "startAudioPlay":
            device(s);
            existing(s, (String) a[0]);
            break;
        case "simulateCapture":
            App app = foreground(s);
            if (app.page || !app.instrumented) {
                throw new Refusal("a picture can be given only to an application launched instrumented");
            }
            existing(s, (String) a[0]);
            break;
        case "generateReport":
            generateReport(s, a.length > 1 ? (String) a[1] : null, reply);
            if (a.length > 0 && (Boolean) a[0]) {
                releaseClient(s);
            }
            break;
        case "releaseClient":
            releaseClient(s);
            break;
        case "getRemoteFile":
            File target = resolve(s, (String) a[2]);
            target = target.isDirectory() ? new File(target, new File(a[0].toString().replace('\\', '/')).getName()) : target;
            Files.copy(existing(s, (String) a[0]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            break;
        case "launch":
            launch(s, (String) a[0], (Boolean) a[1], (Boolean) a[2]);
            break;
        case "getText":
            StringBuilder text = new StringBuilder(s.launched.isEmpty() ? "" : last(s.launched));
            for (Map<String, String> e : foreground(s).elements.values()) {
                text.append('\n').append(e.getOrDefault("text", ""));
            }
            reply.put("text", text.toString());
            break;
        case "getElementCount":
            reply.put("count", device(s) != null && !s.launched.isEmpty() ? 1 : 0);
            break;
        case "click":
        case "longClick":
            s.focus = element(s, (String) a[1], (Integer) a[2]);
            break;
        case "clickIn":
            element(s, (String) a[1], (Integer) a[2]);
            s.focus = element(s, (String) a[5], (Integer) a[6]);
            break;
        case "elementGetTableRowsCount":
            reply.put("count", Integer.parseInt(element(s, (String) a[0], (Integer) a[1]).getOrDefault("rows", "0")));
            break;
        case "elementScrollToTableRow":
            int rows = Integer.parseInt(element(s, (String) a[0], (Integer) a[1]).getOrDefault("rows", "0"));
            if ((Integer) a[2] < 0 || (Integer) a[2] >= rows) {
                throw new Refusal("table " + a[0] + " has no row " + a[2] + ", it has " + rows);
            }
            break;
        case "elementSetProperty":
            element(s, (String) a[1], (Integer) a[2]).put((String) a[3], (String) a[4]);
            reply.put("text", a[4]);
            break;
        case "verifyElementFound":
            element(s, (String) a[1], (Integer) a[2]);
            break;
        case "verifyElementNotFound":
        case "waitForElement":
            boolean found = device(s) != null && !s.launched.isEmpty() && (Integer) a[2] == 0;
            if (found && method.equals("verifyElementNotFound")) {
                throw new Refusal("element " + a[1] + " was found on " + last(s.launched));
            }
            reply.put("found", found);
            break;
        case "sendText":
            foreground(s);
            if (s.focus != null) {
                s.focus.merge("text", ((String) a[0]).replaceAll("\\{[A-Z]+\\}", ""), String::concat);
            }
            break;
        case "elementSendText":
            s.focus = element(s, (String) a[1], (Integer) a[2]);
            s.focus.put("text", (String) a[3]);
            break;
        case "closeKeyboard":
        case "closeDevice":
        case "openDevice":
        case "setDefaultTimeout":
            device(s);
            break;
        case "elementSwipe":
            element(s, (String) a[1], (Integer) a[2]);
            direction((String) a[3]);
            break;
        case "swipe":
            foreground(s);
            direction((String) a[0]);
            break;
        case "elementGetProperty":
            String value = element(s, (String) a[1], (Integer) a[2]).get((String) a[3]);
            if (value != null) {
                reply.put("text", value);
            }
            break;
        case "runNativeAPICall":
            element(s, (String) a[1], (Integer) a[2]);
            throw new Refusal("native API calls cannot run here: no device runtime on this machine");
        case "hybridRunJavascript":
            foreground(s);
            throw new Refusal("scripts cannot run here: no browser engine on this machine");
        case "drag":
            Map<String, String> dragged = element(s, (String) a[1], (Integer) a[2]);
            String[] box = dragged.get("locationSize").split(",");
            dragged.put("locationSize", (Integer.parseInt(box[0]) + (Integer) a[3]) + ","
                    + (Integer.parseInt(box[1]) + (Integer) a[4]) + "," + box[2] + "," + box[3]);
            break;
        case "elementListSelect":
            element(s, (String) a[0], 0);
            Map<String, String> item = element(s, (String) a[1], (Integer) a[2]);
            if ((Boolean) a[3]) {
                s.focus = item;
            }
            break;
        case "hybridSelect":
            String locator = a[2].equals("xpath") ? (String) a[3] : a[2] + "=" + a[3];
            element(s, locator, (Integer) a[1]).put("text", (String) a[4]);
            break;
        case "capture":
            reply.put("outFile", capture(s));
            reply.put("text", reply.get("outFile"));
            break;
        case "getDeviceLog":
            synchronized (device(s).log) {
                reply.put("text", String.join("\n", device(s).log));
            }
            break;
        case "clearDeviceLog":
            synchronized (device(s).log) {
                device(s).log.clear();
            }
            break;
        case "releaseDevice":
            Device named = named((String) a[0]);
            if (s.device != named) {
                throw new Refusal("device " + a[0] + " is not reserved by this session");
            }
            release(s);
            if ((Boolean) a[2]) {
                synchronized (devices) {
                    devices.remove(named);
                }
            }
            break;
        case "reboot":
            device(s);
            s.launched.clear();
            reply.put("found", true);
            break;
        case "uninstall":
            device(s);
            App removed = s.apps.remove(key((String) a[0]));
            s.launched.remove(key((String) a[0]));
            reply.put("found", removed != null);
            break;
        case "applicationClearData":
            installed(s, (String) a[0]).elements.clear();
            break;
        case "applicationClose":
            device(s);
            reply.put("found", s.launched.remove(key((String) a[0])));
            break;
        case "startLoggingDevice":
            device(s);
            s.logFile = resolve(s, (String) a[0]);
            s.logFile.getParentFile().mkdirs();
            new FileWriter(s.logFile, true).close();
            break;
        case "stopLoggingDevice":
            if (s.logFile == null) {
                throw new Refusal("the device log is not being written");
            }
            reply.put("text", s.logFile.getPath());
            s.logFile = null;
            break;
        case "getDeviceProperty":
            Device d = device(s);
            switch ((String) a[0]) {
            case "device.os":
                reply.put("text", d.os.equalsIgnoreCase("ios") ? "IOS_APP" : d.os.toUpperCase());
                break;
            case "device.sn":
                reply.put("text", serial(d));
                break;
            case "device.name":
                reply.put("text", d.name);
                break;
            default:
                throw new Refusal("unknown device property " + a[0]);
            }
            break;
        case "collectSupportData":
            collectSupportData(s, a);
            break;
        default:
            throw new Refusal("unknown command " + method);
        }
    }

    /** Reserves the first free device that the query matches, waiting up to timeout ms for one. */
    private Device reserve(Session s, String query, int timeout) throws Refusal, InterruptedException {
        Predicate<Device> matches = d -> true;
        for (String term : query == null || query.trim().isEmpty() ? new String[0] : query.trim().split("\\s+and\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches() || !Arrays.asList("name", "os", "remote").contains(m.group(1))) {
                throw new Refusal("cannot read the device query " + query);
            }
            String attribute = m.group(1);
            String value = m.group(2);
            matches = matches.and(d -> value.equalsIgnoreCase(attribute.equals("name") ? d.name
                    : attribute.equals("os") ? d.os : String.valueOf(d.remote)));
        }
        long end = System.currentTimeMillis() + timeout;
        synchronized (devices) {
            if (s.device != null && matches.test(s.device)) {
                return s.device;
            }
            if (devices.stream().noneMatch(matches)) {
                throw new Refusal("no device matches the query " + query);
            }
            while (true) {
                for (Device d : devices) {
                    if (matches.test(d) && (d.holder == null || d.holder.reservedUntil < System.currentTimeMillis())) {
                        release(s);
                        if (d.holder != null) {
                            d.holder.device = null;
                        }
                        d.holder = s;
                        s.device = d;
                        return d;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new Refusal("no free device matches the query " + query + " within " + timeout + " ms");
                }
                devices.wait(Math.min(left, 1000));
            }
        }
    }

    private void release(Session s) {
        synchronized (devices) {
            if (s.device != null && s.device.holder == s) {
                s.device.holder = null;
            }
            s.device = null;
            devices.notifyAll();
        }
        s.apps.clear();
        s.launched.clear();
    }

    private void releaseClient(Session s) {
        release(s);
        sessions.remove(s.id);
    }

    private Device device(Session s) throws Refusal {
        if (s.device == null) {
            throw new Refusal("no device is reserved for this session");
        }
        return s.device;
    }

    private Device named(String name) throws Refusal {
        synchronized (devices) {
            for (Device d : devices) {
                if (d.name.equals(name)) {
                    return d;
                }
            }
        }
        throw new Refusal("no device named " + name);
    }

    private static String serial(Device d) {
        return UUID.nameUUIDFromBytes(d.name.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);
    }

    private static String key(String application) {
        return application.matches("https?://.*") ? application : application.split("/")[0];
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private String install(Session s, String path, boolean instrument, boolean keepData) throws Refusal {
        Device d = device(s);
        String name;
        if (path.startsWith("cloud:")) {
            name = path.substring("cloud:".length());
            if (!d.remote) {
                throw new Refusal("cloud application " + name + " cannot be installed on the local device " + d.name
                        + ": it reaches no cloud");
            }
        } else {
            name = existing(s, path).getName().replaceAll("\\.[^.]*$", "");
        }
        App app = keepData && s.apps.containsKey(key(name)) ? s.apps.get(key(name)) : new App();
        app.instrumented = instrument;
        s.apps.put(key(name), app);
        s.launched.remove(key(name));
        return name;
    }

    private App installed(Session s, String application) throws Refusal {
        App app = s.apps.get(key(application));
        if (device(s) == null || app == null || app.page) {
            throw new Refusal("application " + application + " is not installed on device " + s.device.name);
        }
        return app;
    }

    private void launch(Session s, String application, boolean instrument, boolean stopIfRunning) throws Refusal {
        device(s);
        App app = s.apps.get(key(application));
        if (application.matches("https?://.*")) {
            app = app != null ? app : new App();
            app.page = true;
            s.apps.put(application, app);
        } else if (app == null || app.page) {
            throw new Refusal("application " + key(application) + " is not installed on device " + s.device.name);
        } else if (instrument && !app.instrumented) {
            throw new Refusal("application " + key(application) + " was installed without instrumentation");
        }
        if (stopIfRunning) {
            app.elements.clear();
        }
        s.launched.remove(key(application));
        s.launched.add(key(application));
        s.focus = null;
    }

    private App foreground(Session s) throws Refusal {
        if (device(s) != null && s.launched.isEmpty()) {
            throw new Refusal("nothing is launched on device " + s.device.name);
        }
        return s.apps.get(last(s.launched));
    }

    /** The element at index 0 of the foreground application, made on first use. */
    private Map<String, String> element(Session s, String locator, int index) throws Refusal {
        App app = foreground(s);
        if (index != 0) {
            throw new Refusal("element " + locator + " at index " + index + " was not found on " + last(s.launched));
        }
        String key = locator.startsWith("xpath=") ? locator.substring("xpath=".length()) : locator;
        Map<String, String> element = app.elements.get(key);
        if (element == null) {
            element = new HashMap<>();
            element.put("text", "");
            element.put("onScreen", "true");
            element.put("hidden", "false");
            element.put("enabled", "true");
            element.put("locationSize", "10," + (10 + 50 * app.elements.size()) + ",300,40");
            Matcher tag = Pattern.compile("(?:^css=|/)([A-Za-z][\\w-]*)").matcher(key.replaceAll("\\[[^\\]]*\\]", ""));
            while (tag.find()) {
                element.put("nodeName", tag.group(1));
            }
            Matcher plain = Pattern.compile("^(\\w+)=(.*)$").matcher(key);
            if (plain.matches() && !plain.group(1).equals("css")) {
                element.put(plain.group(1), plain.group(2));
            }
            Matcher term = TERM.matcher(key);
            while (term.find()) {
                element.put(term.group(1), term.group(2));
            }
            app.elements.put(key, element);
        }
        return element;
    }

    private static void direction(String direction) throws Refusal {
        if (!DIRECTIONS.contains(direction.toLowerCase())) {
            throw new Refusal("unknown direction " + direction + ", use Up, Down, Left or Right");
        }
    }

    private File resolve(Session s, String path) {
        String p = path.replace('\\', '/');
        if (File.separatorChar == '/' && p.matches("[A-Za-z]:(/.*)?")) {
            return new File(folder, p.charAt(0) + p.substring(2));
        }
        File file = new File(p);
        return file.isAbsolute() ? file : new File(s.baseDir != null ? s.baseDir : folder, p);
    }

    private File existing(Session s, String path) throws Refusal {
        File file = resolve(s, path);
        if (!file.isFile()) {
            throw new Refusal("file " + file + " does not exist");
        }
        return file;
    }

    private File sessionFolder(Session s) {
        return new File(folder, "remoting/" + s.id.replace(':', '_'));
    }

    private void record(Session s, String step, String failure) throws IOException {
        String line = (failure == null ? "passed " : "failed ") + step + (failure == null ? "" : ": " + failure);
        s.steps.add(line);
        Device d = s.device;
        if (d != null) {
            synchronized (d.log) {
                d.log.add(new Date() + " " + s.id + " " + line);
            }
        }
        if (s.logFile != null) {
            try (Writer w = new FileWriter(s.logFile, true)) {
                w.write(new Date() + " " + line + "\n");
            }
        }
    }

    private String capture(Session s) throws Exception {
        App app = foreground(s);
        if (s.reportDir == null) {
            throw new Refusal("capture needs a report folder: call setReporter first");
        }
        BufferedImage image = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 480);
        g.setColor(Color.GRAY);
        for (Map<String, String> e : app.elements.values()) {
            String[] box = e.get("locationSize").split(",");
            g.fillRect(Integer.parseInt(box[0]), Integer.parseInt(box[1]), Integer.parseInt(box[2]), Integer.parseInt(box[3]));
        }
        g.dispose();
        File file = new File(s.reportDir, "capture-" + (s.steps.size() + 1) + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private void generateReport(Session s, String propertiesFile, Map<String, Object> reply) throws Exception {
        if (s.reportDir == null) {
            throw new Refusal("no reporter is set: call setReporter first");
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + escape(s.reportDir.getName()) + "</h1>\n");
        if (propertiesFile != null && !propertiesFile.isEmpty()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(existing(s, propertiesFile))) {
                properties.load(in);
            }
            html.append("<ul>\n");
            for (String name : properties.stringPropertyNames()) {
                html.append("<li>").append(escape(name + " = " + properties.getProperty(name))).append("</li>\n");
            }
            html.append("</ul>\n");
        }
        html.append("<ol>\n");
        for (String step : s.steps) {
            html.append("<li>").append(escape(step)).append("</li>\n");
        }
        Files.write(new File(s.reportDir, "index.html").toPath(), (html + "</ol></body></html>\n").getBytes(StandardCharsets.UTF_8));
        reply.put("text", s.reportDir.getPath());
        if (s.grid) {
            File zip = new File(sessionFolder(s), s.reportDir.getName() + ".zip");
            zip.getParentFile().mkdirs();
            Files.move(Utils.compressFolder(s.reportDir.getPath(), null).toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply.put("download-file", true);
            reply.put("client-file", s.clientReportDir);
            reply.put("remote-file", zip.getPath());
            reply.put("decompress-file", true);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void collectSupportData(Session s, Object[] a) throws Exception {
        Device d = a[2] == null || ((String) a[2]).isEmpty() ? device(s) : named((String) a[2]);
        File file = resolve(s, (String) a[0]);
        file.getParentFile().mkdirs();
        String summary = "application: " + a[1] + "\ndevice: " + d.name + " (" + d.os + ")\nscenario: " + a[3]
                + "\nexpected: " + a[4] + "\nactual: " + a[5] + "\n";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("support.txt"));
            out.write(summary.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("steps.txt"));
            out.write(String.join("\n", s.steps).getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("device.log"));
            synchronized (d.log) {
                out.write(String.join("\n", d.log).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Session transferSession(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("headless-sessionid");
        for (Session s : gridSessions.values()) {
            if (s.id.replace(':', '_').equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Stores the body in the session's folder (unzipped when asked) and answers where. */
    private void upload(HttpExchange exchange) throws IOException {
        Session s = transferSession(exchange);
        String name = exchange.getRequestHeaders().getFirst("file-name");
        if (s == null || name == null) {
            XmlRpcHttp.answer(exchange, 404, "unknown execution session or no file-name");
            return;
        }
        File target = new File(sessionFolder(s), new File(name).getName());
        target.getParentFile().mkdirs();
        Files.copy(exchange.getRequestBody(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("decompress-file"))) {
            File folder = new File(target.getParentFile(), target.getName().replaceAll("\\.zip$", ""));
            folder.mkdirs();
            try {
                // unzips (refusing entries outside the folder) and deletes the uploaded zip
                Utils.unzipFile(folder.getPath(), target.getPath());
            } catch (InternalException e) {
                XmlRpcHttp.answer(exchange, 400, e.getMessage());
                return;
            }
            target = folder;
        }
        XmlRpcHttp.answer(exchange, 200, target.getPath());
    }

    /** Sends the session's file named by the file-path header, with its name in file-name. */
    private void download(HttpExchange exchange) throws IOException {
        Session s = transferSession(exchange);
        String path = exchange.getRequestHeaders().getFirst("file-path");
        File file = s == null || path == null ? null : resolve(s, path).getCanonicalFile();
        if (file == null || !file.isFile() || !file.toPath().startsWith(sessionFolder(s).getCanonicalFile().toPath())) {
            XmlRpcHttp.answer(exchange, 404, "no file " + path + " in this execution session");
            return;
        }
        exchange.getResponseHeaders().set("file-name", file.getName());
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
