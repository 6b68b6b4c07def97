/*
 * Splits the 16-bit DNS header flags word into separate public fields through the static parse
 * method.
 */
package me.zallefen.go.dns;

public class DnsFlags {
    public boolean recursionAvailable;
    public int reserved;
    public boolean authoritative;
    public boolean truncated;
    public boolean recursionDesired;
    public boolean response;
    public int opcode;
    public int responseCode;

    public static DnsFlags parse(short flags16) {
        // Masking with 0xFFFF undoes sign extension, so bit 15 reads as 1 rather than as a
        // negative shift result; for example 0x8180 gives response, recursion desired and
        // recursion available set, with opcode 0 and response code 0.
        int flags = flags16 & 0xFFFF;
        DnsFlags dnsFlags = new DnsFlags();
        // 1: recursion available
        dnsFlags.recursionAvailable = ((flags >> 7) & 1) == 1;

        // 3: reserved
        dnsFlags.reserved = (flags >> 4) & 0x0007;

        // 1: authoritative
        dnsFlags.authoritative = ((flags >> 10) & 1) == 1;

        // 1: truncated
        dnsFlags.truncated = ((flags >> 9) & 1) == 1;

        // 1: recursion desired
        dnsFlags.recursionDesired = ((flags >> 8) & 1) == 1;

        // 1: response
        dnsFlags.response = (flags >> 15) == 1;

        // 4: opcode
        dnsFlags.opcode = (flags >> 11) & 0x000F;

        // 4: response code
        dnsFlags.responseCode = flags & 0x000F;

        return dnsFlags;
    }
}
