package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stands for the build server that the lab scripts download studio installers from
 * (utils.TCAddress, scripts.InstallLaunchRunMonitor2017). A GET of
 * /guestAuth/repository/download/&lt;build configuration&gt;/&lt;build&gt;/&lt;file&gt; answers a small
 * placeholder installer, a text that names the build asked for; it installs nothing. Any other
 * path is 404, any other method 405.
 */
public class BuildServer {

    private static final String DOWNLOAD_PATH = "/guestAuth/repository/download/";

    private final HttpServer server;

    private BuildServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        BuildServer buildServer = start(port);
        System.out.println("Build server stand-in on port " + buildServer.getPort());
    }

    public static BuildServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", BuildServer::handle);
        server.start();
        return new BuildServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(DOWNLOAD_PATH) ? path.substring(DOWNLOAD_PATH.length()).split("/") : new String[0];
        if (!exchange.getRequestMethod().equals("GET")) {
            XmlRpcHttp.answer(exchange, 405, "Only GET is served here\n");
        } else if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            XmlRpcHttp.answer(exchange, 404, "No build at " + path + "\n");
        } else {
            XmlRpcHttp.answer(exchange, 200, "Placeholder installer " + parts[2] + " of build " + parts[1]
                    + " of build configuration " + parts[0] + "\n");
        }
    }
}
