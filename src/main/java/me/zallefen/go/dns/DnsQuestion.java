/*
 * Parses one question entry (name, type, class) at the buffer's position and records where it
 * starts in the backing array and how many bytes it spans.
 */
package me.zallefen.go.dns;

import java.nio.ByteBuffer;

public class DnsQuestion {
    public String name;
    public short type; // 2个字节
    public short dnsClass;// 2个字节
    private int startOffset;
    private int length;

    public int getStartOffset() {
        return startOffset;
    }

    public int getLength() {
        return length;
    }

    public static DnsQuestion parse(ByteBuffer buffer) {
        DnsQuestion q = new DnsQuestion();
        q.startOffset = buffer.arrayOffset() + buffer.position();
        q.name = DnsMessage.readName(buffer, buffer.arrayOffset());
        q.type = buffer.getShort();
        q.dnsClass = buffer.getShort();
        // The length covers the name plus 4 fixed bytes, so a name held as a 2-byte pointer gives
        // 6.
        q.length = buffer.arrayOffset() + buffer.position() - q.startOffset;
        return q;
    }
}
