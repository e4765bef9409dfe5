package examples;

import com.torlelin.client.Client;
import com.torlelin.client.GridClient;

/**
 * The grid client in short: reserve an android device through the grid, install a local file on
 * it (the file is uploaded to the execution host), then bring the report home and hand the device
 * back. Arguments: application file [grid host] [grid port].
 */
public class GridExample {
    public static void main(String[] args) {
        // args[0], the application file, is required; host and port are optional.
        String host = args.length > 1 ? args[1] : "localhost";
        // The default port is 8889, the same port the launcher waits on for the studio.
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8889;
        GridClient grid = new GridClient(host, port, false, "");
        Client client = grid.lockDeviceForExecution("GridExample", "@os='android'", 10, 60000);
        System.out.println("Report folder: " + client.setReporter("xml", "reports", "GridExample"));
        System.out.println("Installed: " + client.install(args[0], false, false));
        System.out.println("Report: " + client.generateReport(true));
    }
}
