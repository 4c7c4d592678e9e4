/*
 * Checks CommonMethods' packet checksums and its address and byte-order helpers against fixed
 * packets and values whose expected results are written into the test.
 */
package com.tencent.qnet.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonMethodsTest {

    /**
     * Turns hex digit pairs into bytes, two characters per byte; an odd trailing character is
     * dropped by the division, a non-hex pair makes parseInt throw, and pairs above 7f wrap
     * through the byte cast, so "c0" (192) is stored as -64.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void checksumsOfKnownPackets() {
        // an IPv4 header whose checksum is b861
        byte[] ip = hex("450000730000400040110000c0a80001c0a800c7");
        IPHeader h = new IPHeader(ip, 0);
        // ComputeIPChecksum both reports whether the stored checksum already matched and leaves
        // the computed one in the header, so the first call gives false, writes b861, and the
        // second call gives true.
        assertFalse(CommonMethods.ComputeIPChecksum(h)); // it held 0
        assertEquals((short) 0xb861, h.getCrc());
        assertTrue(CommonMethods.ComputeIPChecksum(h));

        // UDP 10.0.0.1:1234 -> 10.0.0.2:53 with an odd payload "abc": pseudo header + segment give 226c
        byte[] udp = hex("4500001f00004000401100000a0000010a000002" + "04d20035000b0000616263");
        IPHeader uh = new IPHeader(udp, 0);
        UDPHeader u = new UDPHeader(udp, 20);
        // The UDP checksum covers a pseudo header taken from the IP header, so both headers are
        // passed; they share one buffer, at offsets 0 and 20.
        CommonMethods.ComputeUDPChecksum(uh, u);
        assertEquals((short) 0x226c, u.getCrc());
    }

    @Test
    public void addressesAndByteOrder() {
        int ip = CommonMethods.ipStringToInt("192.168.0.199");
        assertEquals(0xc0a800c7, ip);
        assertEquals("192.168.0.199", CommonMethods.ipIntToString(ip));
        assertEquals("192.168.0.199", CommonMethods.ipIntToInet4Address(ip).getHostAddress());

        // the pcap header is little-endian: hton swaps, writeInt/writeShort are big-endian
        byte[] b = new byte[6];
        CommonMethods.writeInt(b, 0, CommonMethods.hton(0xA1B2C3D4));
        CommonMethods.writeShort(b, 4, CommonMethods.htons((short) 2));
        assertEquals("d4c3b2a10200", String.format("%02x%02x%02x%02x%02x%02x", b[0], b[1], b[2], b[3], b[4], b[5]));
        // Reading at offset 1 straddles the int written at 0 and takes bytes c3 b2 big-endian; the
        // expected values are cast to short and int because their top bit is set.
        assertEquals((short) 0xc3b2, CommonMethods.readShort(b, 1));
        assertEquals(0xd4c3b2a1, CommonMethods.readInt(b, 0));
    }
}
