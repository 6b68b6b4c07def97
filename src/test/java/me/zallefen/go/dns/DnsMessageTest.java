/*
 * Checks DnsMessage.parse on a hand-built query for example.com and on an answer built from it
 * with DnsHeader, BigEndianWriter and DnsRecordWriter. It also covers a message read from inside a
 * larger buffer, and the pointer and size limits that make parse give an empty name or null.
 */
package me.zallefen.go.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import me.zallefen.go.io.BigEndianWriter;

public class DnsMessageTest {
    // id 0x1234, recursion desired, one question: example.com A IN
    private static final byte[] QUERY = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
            7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1};

    private static byte[] answered(byte[] query) {
        // The copy gains 16 bytes for one record: 2 for the name pointer, 2 type, 2 class, 4 TTL,
        // 2 length and 4 address. The record is then written right after the question.
        byte[] packet = Arrays.copyOf(query, query.length + 16);
        // The header is parsed from the first query.length bytes of the copy, and it is then used
        // to set the answer count.
        DnsHeader header = DnsMessage.parse(ByteBuffer.wrap(packet, 0, query.length)).header;
        // Offset 2 holds the flags word. The test below reads it back as a response with recursion
        // desired and available and response code 0.
        BigEndianWriter.writeShort(packet, 2, (short) 0x8180);
        header.setAnswerCount((short) 1);
        DnsRecordWriter record = new DnsRecordWriter(packet, query.length);
        record.setNamePointer((short) 0xC00C);   // the name: a pointer to the question's name
        record.setType((short) 1);      // type A
        record.setDnsClass((short) 1); // class IN
        record.setTtl(60);
        record.setDataLength((short) 4);
        record.setAddress(0x0A090001);
        return packet;
    }

    @Test
    public void parsesQueryAndCompressedAnswer() {
        DnsMessage query = DnsMessage.parse(ByteBuffer.wrap(QUERY));
        assertEquals(0x1234, query.header.id);
        assertFalse(query.header.flags.response);
        assertTrue(query.header.flags.recursionDesired);
        assertEquals(0, query.header.flags.opcode);
        assertEquals("example.com", query.questions[0].name);
        assertEquals(1, query.questions[0].type);
        // The question is everything after the 12-byte header. The encoded name is 1+7+1+3+1 = 13
        // bytes, plus 4 for type and class, giving 17.
        assertEquals(QUERY.length - 12, query.questions[0].getLength());

        DnsMessage answer = DnsMessage.parse(ByteBuffer.wrap(answered(QUERY)));
        assertTrue(answer.header.flags.response);
        assertTrue(answer.header.flags.recursionAvailable && answer.header.flags.recursionDesired);
        assertFalse(answer.header.flags.authoritative || answer.header.flags.truncated);
        assertEquals(0, answer.header.flags.responseCode);
        assertEquals(1, answer.answers.length);
        assertEquals("example.com", answer.answers[0].name);
        assertEquals(60, answer.answers[0].ttl);
        assertArrayEquals(new byte[]{10, 9, 0, 1}, answer.answers[0].data);
    }

    @Test
    public void parsesMessageInsideLargerPacket() {
        // The message sits at offset 28 of a bigger array. slice() makes that offset position 0,
        // so the pointer to offset 12 still lands on the question's name.
        byte[] packet = new byte[28 + QUERY.length + 16];
        byte[] answer = answered(QUERY);
        System.arraycopy(answer, 0, packet, 28, answer.length);
        DnsMessage msg = DnsMessage.parse(ByteBuffer.wrap(packet, 28, answer.length).slice());
        assertEquals("example.com", msg.answers[0].name);
    }

    @Test
    public void refusesForwardPointersAndOversizedMessages() {
        byte[] forward = Arrays.copyOf(QUERY, QUERY.length);
        // A pointer to offset 14, past the name's own start at 12, is not followed, and the name
        // comes out empty.
        forward[12] = (byte) 0xC0;
        forward[13] = 14;  // points past its own start
        assertEquals("", DnsMessage.parse(ByteBuffer.wrap(forward)).questions[0].name);

        byte[] threeQuestions = QUERY.clone();
        // Byte 5 is the low byte of the question count, and three questions are refused. Bytes 6
        // and 7 hold the answer count: 51 is refused, and so is a count with its top bit set.
        // Buffers shorter than the 12-byte header are also refused, as is one of 513 bytes.
        threeQuestions[5] = 3;
        assertNull(DnsMessage.parse(ByteBuffer.wrap(threeQuestions)));
        byte[] manyAnswers = QUERY.clone();
        manyAnswers[7] = 51;
        assertNull(DnsMessage.parse(ByteBuffer.wrap(manyAnswers)));
        manyAnswers[6] = (byte) 0x80; // a count whose high bit is set
        assertNull(DnsMessage.parse(ByteBuffer.wrap(manyAnswers)));
        assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[11])));
        assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[513])));
    }
}
