package me.zallefen.go.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.host.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * APP is the interface's local address, used as the source of every packet the test sends.
     */
    private static final int APP = PacketRouter.LOCAL_ADDRESS, WEB = 0x5DB8D822; // 93.184.216.34
    private DatagramSocket device;

    @Before
    public void startVpn() throws IOException {
        LocalVpnService.stop(true);        // state other tests may leave behind
        LocalVpnService.setListener(null);
        LocalVpnService.serverUrl = "ss://aes-256-ctr:go-test-pass@127.0.0.1:8388";
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        // The shadow returns the other end of the interface as a socket. The 5 s timeout turns a
        // missing reply into a failure instead of a hang.
        device = ShadowVpnBuilder.peer().socket();
        device.setSoTimeout(5000);
    }

    @After
    public void stopVpn() {
        LocalVpnService.stop(true);
    }

    /** An IPv4 packet from the app: UDP, or TCP with a bare SYN header. */
    private static ByteBuffer packet(int protocol, int source, int destination, int sourcePort, int destinationPort, byte[] payload) {
        // A 20-byte IPv4 header plus 20 bytes for TCP or 8 for UDP. For example, a 5-byte TCP
        // payload gives 45 bytes in all.
        int header = 20 + (protocol == 6 ? 20 : 8);
        ByteBuffer p = ByteBuffer.allocate(header + payload.length);
        // Sets version 4 with a five-word header, the total length, TTL 64, the protocol, both
        // addresses and both ports. The checksum fields are left at zero.
        p.put(0, (byte) 0x45).putShort(2, (short) p.capacity()).put(8, (byte) 64).put(9, (byte) protocol)
                .putInt(12, source).putInt(16, destination).putShort(20, (short) sourcePort).putShort(22, (short) destinationPort);
        if (protocol == 6) {
            // TCP gets a data offset of five words and the SYN flag, and UDP gets its own length
            // field.
            p.put(32, (byte) 0x50).put(33, (byte) 2);
        } else {
            p.putShort(24, (short) (8 + payload.length));
        }
        // The payload goes right after the header, and the capacity already covers it.
        p.position(header);
        return p.put(payload);
    }

    private void send(ByteBuffer packet) throws IOException {
        // The whole backing array is sent, whatever the buffer's position.
        device.send(new DatagramPacket(packet.array(), packet.capacity()));
    }

    /** Sends a packet into the interface; returns the next one the service writes, checksums checked. */
    private ByteBuffer exchange(ByteBuffer packet) throws IOException {
        send(packet);
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        device.receive(reply);
        ByteBuffer p = ByteBuffer.wrap(reply.getData(), 0, reply.getLength()).slice();
        // A correct IPv4 header checksum sums to zero over the 20 header bytes.
        assertEquals(0, PacketRouter.checksum(p, 0, 20, 0));
        int length = p.limit() - 20;
        // Rebuilds the pseudo-header the transport checksum covers, followed by the segment
        // itself. It holds the two addresses (8 bytes from offset 12), the protocol as 16 bits and
        // the segment length, and summing all of it must also give zero.
        ByteBuffer pseudo = ByteBuffer.allocate(12 + length).putLong(p.getLong(12)).putShort(p.get(9)).putShort((short) length)
                .put(reply.getData(), 20, length);
        assertEquals(0, PacketRouter.checksum(pseudo, 0, pseudo.capacity(), 0));
        return p;
    }

    private static ByteBuffer query(int server, String name) throws IOException {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // A 12-byte header with id 0x1234, recursion desired and one question. It is followed by
        // the name as length-prefixed labels, then type A and class IN.
        q.write(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            q.write(label.length());
            q.write(label.getBytes());
        }
        q.write(new byte[]{0, 0, 1, 0, 1});
        // Sent from port 5353 to port 53 of the given server.
        return packet(17, APP, server, 5353, 53, q.toByteArray());
    }

    private int fakeAddress(String name) throws IOException {
        ByteBuffer answer = exchange(query(PacketRouter.DNS_ADDRESS, name));
        // The answer's address is the last 4 bytes of the reply.
        return answer.getInt(answer.limit() - 4);
    }

    @Test
    public void dnsQueryIsAnsweredWithAStableFakeAddress() throws IOException {
        // A query to any address other than DNS_ADDRESS gets no reply. If one came, the exchange
        // below would receive it first and fail.
        send(query(0x08080808, "example.com"));  // another server: dropped
        ByteBuffer answer = exchange(query(PacketRouter.DNS_ADDRESS, "example.com"));
        assertEquals(PacketRouter.DNS_ADDRESS, answer.getInt(12));
        assertEquals(APP, answer.getInt(16));
        assertEquals(5353, answer.getShort(22));
        assertEquals(0x12348180, answer.getInt(28));   // id kept, a response
        assertEquals(1, answer.getShort(34));           // one answer
        int address = answer.getInt(answer.limit() - 4);
        // Synthetic addresses start with 10.9. The same name gets the same address again, and a
        // different name gets a different one.
        assertEquals(0x0A09, address >>> 16);
        assertEquals(address, fakeAddress("example.com"));
        assertNotEquals(address, fakeAddress("example.org"));
    }

    @Test
    public void tcpIsRewrittenToTheProxyAndTheReplyBack() throws IOException {
        // The SYN comes back addressed from the web server to the app, with the destination port
        // changed to a local proxy port.
        ByteBuffer toProxy = exchange(packet(6, APP, WEB, 40000, 80, new byte[0]));
        assertEquals(WEB, toProxy.getInt(12));
        assertEquals(APP, toProxy.getInt(16));
        assertEquals(40000, toProxy.getShort(20) & 0xFFFF);
        int proxyPort = toProxy.getShort(22) & 0xFFFF;
        // A packet from that proxy port to port 40000 is treated as the proxy's reply and
        // rewritten to come from WEB port 80 back to the app.
        ByteBuffer toApp = exchange(packet(6, APP, WEB, proxyPort, 40000, "reply".getBytes()));
        assertEquals(WEB, toApp.getInt(12));
        assertEquals(APP, toApp.getInt(16));
        assertEquals(80, toApp.getShort(20));
        assertEquals(40000, toApp.getShort(22) & 0xFFFF);
    }

    @Test
    public void relayFetchesAPageByNameThroughShadowsocks() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        http.start();
        // The app connects to the fake address of "localhost"; its SYN leaves a NAT entry for its port.
        Socket app = new Socket();
        // The real socket binds first so its port can go into the SYN. It then connects to the
        // proxy port the rewritten SYN carries, as the app's traffic would after translation.
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        app.setSoTimeout(10000);
        ByteBuffer syn = exchange(packet(6, APP, fakeAddress("localhost"), app.getLocalPort(), http.getAddress().getPort(), new byte[0]));
        app.connect(new InetSocketAddress("127.0.0.1", syn.getShort(22) & 0xFFFF));
        app.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
        // HTTP/1.0 makes the server close after one response, so readAllBytes returns at end of
        // stream.
        String page = new String(app.getInputStream().readAllBytes());
        http.stop(0);
        assertTrue(page, page.startsWith("HTTP/1.1 200") && page.endsWith("hello"));
        // The counters must cover at least the page received and the 18-byte request sent.
        assertTrue(LocalVpnService.stats.downloadBytes >= page.length() && LocalVpnService.stats.uploadBytes >= 18);
    }
}
