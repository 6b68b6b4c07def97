/*
 * Reads the 12-byte DNS header from a ByteBuffer and keeps the backing array and the header's
 * absolute index in it, so the setters can patch the id and the record counts of that same packet
 * in place.
 */
package me.zallefen.go.dns;

import java.nio.ByteBuffer;

import me.zallefen.go.io.BigEndianWriter;

public class DnsHeader {
    public short id;
    public DnsFlags flags;
    public short questionCount;
    public short answerCount;
    public short authorityCount;
    public short additionalCount;

    public int offset;
    public byte[] buffer;

    public static DnsHeader parse(ByteBuffer packet){
        // The index is taken before the six getShort calls advance the position, and the buffer
        // must be array-backed.
        DnsHeader header = new DnsHeader(packet.array(), packet.arrayOffset()+packet.position());
        header.id = packet.getShort();
        header.flags = DnsFlags.parse(packet.getShort());
        header.questionCount = packet.getShort();
        header.answerCount = packet.getShort();
        header.authorityCount = packet.getShort();
        header.additionalCount = packet.getShort();
        return header;
    }
    public DnsHeader(byte[] buffer, int offset) {
        this.offset = offset;
        this.buffer = buffer;
    }

    /**
     * Setters write big-endian bytes only; the parsed fields keep their old values.
     */
    public void setId(short id) {
        BigEndianWriter.writeShort(buffer, offset + 0, id);
    }

    public void setAnswerCount(short value) {
        BigEndianWriter.writeShort(buffer, offset + 6, value);
    }

    public void setAuthorityCount(short value) {
        BigEndianWriter.writeShort(buffer, offset + 8, value);
    }

    public void setAdditionalCount(short value) {
        BigEndianWriter.writeShort(buffer, offset + 10, value);
    }

}
