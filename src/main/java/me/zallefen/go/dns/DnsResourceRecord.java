/*
 * Parses one resource record at the buffer's position, copies its data bytes, and records its
 * start index in the backing array and its total byte length.
 */
package me.zallefen.go.dns;

import java.nio.ByteBuffer;

public class DnsResourceRecord {
    public String name;
    public short type;
    public short dnsClass;
    public int ttl;         // 4个字节
    public short dataLength;
    public byte[] data;
    private int startOffset;
    private int length;

    public static DnsResourceRecord parse(ByteBuffer buffer) {
        DnsResourceRecord rr = new DnsResourceRecord();
        rr.startOffset = buffer.arrayOffset() + buffer.position();
        rr.name = DnsMessage.readName(buffer, buffer.arrayOffset());
        rr.type = buffer.getShort();
        rr.dnsClass = buffer.getShort();
        rr.ttl = buffer.getInt();
        rr.dataLength = buffer.getShort();
        // The length is read unsigned, so 0xFFFF asks for 65535 bytes; if fewer bytes remain, get
        // throws BufferUnderflowException.
        rr.data = new byte[rr.dataLength & 0xFFFF];
        buffer.get(rr.data);
        rr.length = buffer.arrayOffset() + buffer.position() - rr.startOffset;
        return rr;
    }
}
