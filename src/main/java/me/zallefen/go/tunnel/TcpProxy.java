/*
 * Relays the app connections that PacketRouter redirects to this listening port through
 * Shadowsocks. The accept loop gives each client a relay thread. That thread finds the original
 * destination in router.sessions by the client's port, opens a protected socket and wraps it in a
 * ShadowsocksConnection. It then copies upstream on a second thread and downstream on its own.
 * router must be set before start. Every socket is tracked so that close can break the blocked
 * reads.
 */
package me.zallefen.go.tunnel;

import android.net.VpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.zallefen.go.core.LocalVpnService;

/**
 * Accepts the connections PacketRouter rewrites to it and relays each through a Shadowsocks
 * connection to its original destination, counting bytes into LocalVpnService.stats.
 */
public class TcpProxy extends Thread {
    // Bound to every address: rewritten packets arrive at the interface address.
    private final ServerSocket serverSocket = new ServerSocket(0);
    /**
     * Holds the clients and the server sockets, so close can end threads that are blocked on
     * reads.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final VpnService vpnService;
    private final ShadowsocksConfig config;
    public PacketRouter router;

    public TcpProxy(VpnService vpnService, ShadowsocksConfig config) throws IOException {
        super("TcpProxy");
        this.vpnService = vpnService;
        this.config = config;
    }

    /**
     * Port 0 lets the system pick a free port; this is the port PacketRouter rewrites TCP
     * destinations to.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until close shuts the server socket, which throws and ends the loop.
                final Socket client = serverSocket.accept();
                sockets.add(client);
                new Thread(() -> relay(client), "TcpRelay").start();
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void relay(Socket client) {
        // PacketRouter keeps the app's source port, so the client's remote port is the key the
        // router stored the original address and port under.
        PacketRouter.Session session = router.sessions.get(client.getPort());
        Socket socket = new Socket();
        sockets.add(socket);
        try {
            // protect keeps this socket out of the VPN routes; with no session or a failed
            // protect, the finally block closes both sockets.
            if (session == null || !vpnService.protect(socket)) {
                return;
            }
            final ShadowsocksConnection remote = new ShadowsocksConnection(config, socket, router.hostOf(session.address), session.port);
            final InputStream fromApp = client.getInputStream();
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    // At the end of the app's stream the output is half-closed, so the server sees
                    // the end while replies can still flow down.
                    while ((n = fromApp.read(buffer)) > 0) {
                        remote.write(buffer, n);
                        // Both directions add to the shared stats at once, and volatile alone does
                        // not make += atomic, hence the lock.
                        synchronized (LocalVpnService.stats) {
                            LocalVpnService.stats.uploadBytes += n;
                        }
                    }
                    remote.shutdownOutput();
                } catch (IOException e) {
                    // Either side closed.
                }
            }, "TcpRelayUp").start();
            OutputStream toApp = client.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = remote.read(buffer)) >= 0) {
                toApp.write(buffer, 0, n);
                synchronized (LocalVpnService.stats) {
                    LocalVpnService.stats.downloadBytes += n;
                }
            }
        } catch (IOException e) {
            // Either side closed.
        } finally {
            // Closing both sockets also ends the upload thread, whose next read or write then
            // throws.
            sockets.remove(client);
            sockets.remove(socket);
            try {
                client.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
