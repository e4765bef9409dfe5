package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Plumbing shared by the stand-ins: an HTTP server of the JDK that answers Apache XML-RPC calls
 * at /xmlrpc (extensions on, so nulls pass) by handing each call to a Handler.
 */
public class XmlRpcHttp {

    public interface Handler {
        Object call(String method, Object[] params) throws Exception;
    }

    /**
     * Starts an HTTP server on the port (0 picks a free one) that serves XML-RPC at /xmlrpc; the
     * caller may add more contexts to it.
     */
    public static HttpServer serve(int port, Handler handler) throws IOException {
        XmlRpcServerConfigImpl serverConfig = new XmlRpcServerConfigImpl();
        serverConfig.setEnabledForExtensions(true);
        XmlRpcStreamServer xmlRpcServer = new XmlRpcStreamServer() {
        };
        xmlRpcServer.setConfig(serverConfig);
        xmlRpcServer.setHandlerMapping(name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            try {
                return handler.call(request.getMethodName(), params);
            } catch (XmlRpcException e) {
                throw e;
            } catch (Exception e) {
                throw new XmlRpcException(e.getMessage(), e);
            }
        });

        HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.createContext("/xmlrpc", exchange -> {
            XmlRpcHttpRequestConfigImpl requestConfig = new XmlRpcHttpRequestConfigImpl();
            requestConfig.setEnabledForExtensions(true);
            try {
                xmlRpcServer.execute(requestConfig, connection(exchange));
            } catch (XmlRpcException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return httpServer;
    }

    /** Answers a plain text body with the status code. */
    public static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ServerStreamConnection connection(HttpExchange exchange) {
        return new ServerStreamConnection() {
            @Override
            public InputStream newInputStream() {
                return exchange.getRequestBody();
            }

            @Override
            public OutputStream newOutputStream() throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, 0);
                return exchange.getResponseBody();
            }

            @Override
            public void close() {
            }
        };
    }
}
