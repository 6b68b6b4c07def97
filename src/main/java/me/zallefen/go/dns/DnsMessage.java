/*
 * Parses a whole DNS message from a ByteBuffer: the header first, then the questions, answers,
 * authority and additional records in wire order, with each parse call advancing the shared buffer
 * position. readName decodes a domain name at the current position and follows compression
 * pointers backwards into the same array; the question and record parsers call it with the
 * message's array offset.
 */
package me.zallefen.go.dns;

import java.nio.ByteBuffer;

public class DnsMessage {
    public DnsHeader header;
    public DnsQuestion[] questions;
    public DnsResourceRecord[] answers;
    public DnsResourceRecord[] authorities;
    public DnsResourceRecord[] additionals;
    public int size;

    public static DnsMessage parse(ByteBuffer buffer) {
        // 头部12个字节
        if (buffer.limit() < 12)
            return null;
        // Messages over 512 bytes are refused, as are those shorter than the 12-byte header.
        if (buffer.limit() > 512)
            return null;

        DnsMessage msg = new DnsMessage();
        msg.size = buffer.limit();
        msg.header = DnsHeader.parse(buffer);

        // Counts are compared unsigned, so 0xFFFF counts as 65535 and is rejected; passing the
        // check also keeps the array sizes below non-negative.
        if ((msg.header.questionCount & 0xFFFF) > 2 || (msg.header.answerCount & 0xFFFF) > 50 || (msg.header.authorityCount & 0xFFFF) > 50 ||  (msg.header.additionalCount & 0xFFFF) > 50 ) {
            // 数量限制
            return null;
        }

        msg.questions = new DnsQuestion[msg.header.questionCount];
        msg.answers = new DnsResourceRecord[msg.header.answerCount];
        msg.authorities = new DnsResourceRecord[msg.header.authorityCount];
        msg.additionals = new DnsResourceRecord[msg.header.additionalCount];

        for (int i = 0; i < msg.questions.length; i++) {
            msg.questions[i] = DnsQuestion.parse(buffer);
        }

        for (int i = 0; i < msg.answers.length; i++) {
            msg.answers[i] = DnsResourceRecord.parse(buffer);
        }

        for (int i = 0; i < msg.authorities.length; i++) {
            msg.authorities[i] = DnsResourceRecord.parse(buffer);
        }

        for (int i = 0; i < msg.additionals.length; i++) {
            msg.additionals[i] = DnsResourceRecord.parse(buffer);
        }

        return msg;

    }



    public static String readName(ByteBuffer buffer, int offset) {
        return readName(buffer, offset, buffer.arrayOffset() + buffer.position());
    }

    private static String readName(ByteBuffer buffer, int offset, int start) {
        // 长度.字符串.......0
        StringBuilder sb = new StringBuilder();
        int len = 0;
        int pos;
        // Each label is a length byte followed by that many characters, and a zero length ends the
        // name; for 3 a b c 2 d e 0 this builds "abc.de." and the final dot is dropped below.
        while (buffer.hasRemaining()) {
            len = buffer.get() & 0xFF;
            if (len > 0) {
                if ((len & 0xC0) == 0xC0) {
                    // 域指针, 高2位是11标识域指针
                    pos = (((len & 0x3F) << 8) | (buffer.get() & 0xFF));
                    // 域指针只能指向当前名字之前的位置
                    if (pos + offset >= start) {
                        // A forward or self pointer stops decoding and returns the labels read so
                        // far; because each followed pointer lowers start, a chain of pointers
                        // cannot loop.
                        len = 0;
                        break;
                    }
                    // Both pointer bytes are already consumed from the caller's buffer, so its
                    // position ends right after the pointer; decoding goes on in a fresh view at
                    // the target, where 0xC0 0x0C gives target 12, just past the header.
                    buffer = ByteBuffer.wrap(buffer.array(), pos + offset, buffer.arrayOffset() + buffer.limit() - pos - offset);

                    return sb.append(readName(buffer, offset, pos + offset)).toString();
                }
                while (len > 0 && buffer.hasRemaining()) {
                    sb.append((char) (buffer.get() & 0xFF));
                    len--;
                }
                sb.append('.');
            }
            // 结束
            else {
                break;
            }

        }

        if (len == 0 && sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }


}
