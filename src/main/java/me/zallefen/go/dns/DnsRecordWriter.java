package me.zallefen.go.dns;

import me.zallefen.go.io.BigEndianWriter;

/**
 * Writes big-endian fields at fixed positions from offset across 16 bytes: shorts at 0, 2 and 4,
 * an int at 6, a short at 10 and an int at 12.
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

    public void setId(short id) {
        BigEndianWriter.writeShort(buffer, offset + 0, id);
    }

    public void setFlags(short value) {
        BigEndianWriter.writeShort(buffer, offset + 2, value);
    }

    public void setQuestionCount(short value) {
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
