package tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the P2P tunnel library, which is not available here. It listens on a loopback port
 * and relays each connection to the device address that the system property "tunnel.&lt;P2P id&gt;"
 * names as host:port.
 */
public class PortMapper {
    private ServerSocket server = null;

    /**
     * Returns the local port that reaches the device, or -1 when no device is set for the id.
     */
    public int mapPort(String p2pId, int devicePort) {
        String target = System.getProperty("tunnel." + p2pId);
        if (target == null) {
            return -1;
        }
        final String host = target.substring(0, target.lastIndexOf(':'));
        final int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        try {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return -1;
        }
        final ServerSocket listener = server;
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket app = listener.accept();
                        Socket device = new Socket(host, port);
                        relay(app, device);
                        relay(device, app);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }.start();
        return server.getLocalPort();
    }

    private static void relay(final Socket from, final Socket to) {
        new Thread() {
            public void run() {
                byte[] buffer = new byte[8192];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // one side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }.start();
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
