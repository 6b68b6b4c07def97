package me.zallefen.go.tunnel;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.zallefen.go.dns.DnsHeader;
import me.zallefen.go.dns.DnsMessage;
import me.zallefen.go.dns.DnsQuestion;
import me.zallefen.go.dns.DnsRecordWriter;
import me.zallefen.go.io.BigEndianWriter;

/**
 * Reads one IPv4 packet per read from the VPN interface. DNS queries to DNS_ADDRESS are answered in
 * place with fake addresses; TCP is rewritten (NAT) to the local proxy and its replies back to the
 * original destination; everything else is dropped.
 */
public class PacketRouter extends Thread {
    public static final int LOCAL_ADDRESS = 0x0A080002;   // 10.8.0.2
    public static final int DNS_ADDRESS = 0x0A080035;     // 10.8.0.53
    private static final int FAKE_POOL = 0x0A090000;      // 10.9.0.0/16

    /**
     * The original destination of a connection, keyed by the app's local port.
     */
    public static class Session {
        public final int address;
        public final int port;

        Session(int address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    public final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> fakeAddresses = new ConcurrentHashMap<>();
    private final Map<Integer, String> fakeNames = new ConcurrentHashMap<>();
    private final FileInputStream in;
    private final FileOutputStream out;
    private final int proxyPort;

    public PacketRouter(FileDescriptor tun, int proxyPort) {
        super("PacketRouter");
        // A read blocked on a closed descriptor may never return: it must not keep the process up.
        setDaemon(true);
        in = new FileInputStream(tun);
        out = new FileOutputStream(tun);
        this.proxyPort = proxyPort;
    }

    public static InetAddress toInetAddress(int address) {
        try {
            return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array());
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The host to ask the server for: the name behind a fake address, else the address itself.
     */
    public String hostOf(int address) {
        String name = fakeNames.get(address);
        return name != null ? name : toInetAddress(address).getHostAddress();
    }

    private synchronized int fakeAddressOf(String name) {
        Integer address = fakeAddresses.get(name);
        if (address == null) {
            address = FAKE_POOL + 1 + fakeAddresses.size();
            fakeAddresses.put(name, address);
            fakeNames.put(address, name);
        }
        return address;
    }

    @Override
    public void run() {
        byte[] packet = new byte[32767];
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        try {
            int n;
            while ((n = in.read(packet)) > 0) {
                int length = route(buffer, n);
                if (length > 0) {
                    out.write(packet, 0, length);
                }
            }
        } catch (IOException e) {
            // The interface was closed.
        }
    }

    /**
     * Rewrites the packet in place; returns the length to write back, or 0 to drop it.
     */
    private int route(ByteBuffer p, int n) {
        if (n < 20 || (p.get(0) >> 4) != 4) {
            return 0;
        }
        int ihl = (p.get(0) & 0x0F) * 4;
        int protocol = p.get(9);
        int source = p.getInt(12);
        int destination = p.getInt(16);
        if (protocol == 17 && destination == DNS_ADDRESS && n >= ihl + 8 && p.getShort(ihl + 2) == 53) {
            int end = answerDns(p, ihl + 8, n - ihl - 8);
            if (end == 0) {
                return 0;
            }
            short sourcePort = p.getShort(ihl);
            p.putShort(ihl, p.getShort(ihl + 2));
            p.putShort(ihl + 2, sourcePort);
            p.putShort(ihl + 4, (short) (end - ihl));
            return finish(p, ihl, end, destination, source, 6);
        }
        if (protocol == 6 && source == LOCAL_ADDRESS && n >= ihl + 20) {
            int sourcePort = p.getShort(ihl) & 0xFFFF;
            int destinationPort = p.getShort(ihl + 2) & 0xFFFF;
            if (sourcePort == proxyPort) {
                // From the proxy back to the app: restore the original destination as the source.
                Session session = sessions.get(destinationPort);
                if (session == null) {
                    return 0;
                }
                p.putShort(ihl, (short) session.port);
                return finish(p, ihl, n, session.address, LOCAL_ADDRESS, 16);
            }
            Session session = sessions.get(sourcePort);
            if (session == null || session.address != destination || session.port != destinationPort) {
                sessions.put(sourcePort, new Session(destination, destinationPort));
            }
            // From the app: to the proxy, which sees the original destination as its peer.
            p.putShort(ihl + 2, (short) proxyPort);
            return finish(p, ihl, n, destination, LOCAL_ADDRESS, 16);
        }
        return 0;
    }

    /**
     * Answers the query at offset in place: each A question gets its fake address; returns the new
     * packet end, or 0 when the query does not parse.
     */
    private int answerDns(ByteBuffer p, int offset, int length) {
        DnsMessage message;
        try {
            message = DnsMessage.parse(ByteBuffer.wrap(p.array(), offset, length).slice());
        } catch (RuntimeException e) {
            return 0;
        }
        if (message == null || message.questions.length == 0) {
            return 0;
        }
        DnsQuestion last = message.questions[message.questions.length - 1];
        int end = last.getStartOffset() + last.getLength();
        short answers = 0;
        for (DnsQuestion question : message.questions) {
            if (question.type != 1) {
                continue;
            }
            DnsRecordWriter record = new DnsRecordWriter(p.array(), end);
            record.setNamePointer((short) (0xC000 | (question.getStartOffset() - offset))); // name: pointer to the question
            record.setType(question.type);
            record.setDnsClass(question.dnsClass);
            record.setTtl(60);
            record.setDataLength((short) 4);
            record.setAddress(fakeAddressOf(question.name));
            end += 16;
            answers++;
        }
        DnsHeader header = message.header;
        BigEndianWriter.writeShort(p.array(), header.offset + 2, (short) 0x8180); // flags: response, recursion desired and available
        header.setAnswerCount(answers);
        header.setAuthorityCount((short) 0);
        header.setAdditionalCount((short) 0);
        return end;
    }

    private static int finish(ByteBuffer p, int ihl, int length, int source, int destination, int checksumOffset) {
        p.putShort(2, (short) length);
        p.putInt(12, source);
        p.putInt(16, destination);
        p.putShort(10, (short) 0);
        p.putShort(10, checksum(p, 0, ihl, 0));
        p.putShort(ihl + checksumOffset, (short) 0);
        // Pseudo header: both addresses, protocol, segment length.
        long pseudo = sum(p, 12, 8) + p.get(9) + length - ihl;
        p.putShort(ihl + checksumOffset, checksum(p, ihl, length - ihl, pseudo));
        return length;
    }

    private static long sum(ByteBuffer p, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += (p.get(offset + i) & 0xFF) << 8;
            if (i + 1 < length) {
                sum += p.get(offset + i + 1) & 0xFF;
            }
        }
        return sum;
    }

    static short checksum(ByteBuffer p, int offset, int length, long initial) {
        long sum = initial + sum(p, offset, length);
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }
}
