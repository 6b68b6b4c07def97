package me.zallefen.go.dns;

import me.zallefen.go.io.BigEndianWriter;

/**
 * Writes an A record's big-endian fields at fixed positions from offset across 16 bytes: the name
 * pointer at 0, type at 2, class at 4, TTL at 6, data length at 10 and the address at 12.
 */
public class DnsRecordWriter {
    byte[] buffer;
    int offset;

    /**
     * buffer must hold at least offset + 16 bytes.
     */
    public DnsRecordWriter(byte[] buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    public void setNamePointer(short pointer) {
        BigEndianWriter.writeShort(buffer, offset + 0, pointer);
    }

    public void setType(short value) {
        BigEndianWriter.writeShort(buffer, offset + 2, value);
    }

    public void setDnsClass(short value) {
        BigEndianWriter.writeShort(buffer, offset + 4, value);
    }

    public void setTtl(int ttl) {
        BigEndianWriter.writeInt(buffer, offset + 6, ttl);
    }

    public void setDataLength(short value) {
        BigEndianWriter.writeShort(buffer, offset + 10, value);
    }

    public void setAddress(int address) {
        BigEndianWriter.writeInt(buffer, offset + 12, address);
    }
}
