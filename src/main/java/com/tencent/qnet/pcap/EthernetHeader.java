/*
 * Builds, once, a fixed 16-byte link-layer header that goes in front of each captured IP packet.
 * Its layout is the Linux cooked-capture header that matches link type 113 in PcapHeader: packet
 * type, address type, address length, an 8-byte address slot and a protocol. The single instance
 * fills its buffer in the constructor. getBuff hands out that same array every time, so every
 * record shares one set of bytes.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;

public class EthernetHeader {
    /**
     * PcapDataHeader adds this to each packet length, so it has to match the buffer size allocated
     * in the constructor.
     */
    public static int ETHERNET_HEADER_LEN = 16;

    private static EthernetHeader s_instance;
    private byte[] m_data;

    static {
        s_instance = new EthernetHeader();
    }

    private EthernetHeader() {
        m_data = new byte[ETHERNET_HEADER_LEN];
        init();
    }

    public static EthernetHeader getDefault() {
        return s_instance;
    }

    public byte[] getBuff() {
        return m_data;
    }

    private void init() {
        writePackType();
        writeAddrType();
        writeAddrLen();
        writeMac();
        writeUnused();
        writeProtocol();
    }

    private void writePackType() {
        CommonMethods.writeShort(m_data, 0, (short) 0x0000);
    }

    private void writeAddrType() {
        CommonMethods.writeShort(m_data, 2, (short) 0x0001);
    }

    private void writeAddrLen() {
        CommonMethods.writeShort(m_data, 4, (short) 0x0006);
    }

    /**
     * Fills bytes 6 to 11 with 0xAA as the 6-byte address announced by writeAddrLen; writeUnused
     * then zeroes the last two bytes of the 8-byte slot.
     */
    private void writeMac() {
        CommonMethods.writeShort(m_data, 6, (short) 0xAAAA);
        CommonMethods.writeShort(m_data, 8, (short) 0xAAAA);
        CommonMethods.writeShort(m_data, 10, (short) 0xAAAA);
    }

    private void writeUnused() {
        CommonMethods.writeShort(m_data, 12, (short) 0x0000);
    }

    /**
     * Bytes 14 and 15 carry the protocol value from IPHeader.IP, which tells a reader that an IP
     * packet follows this header.
     */
    private void writeProtocol() {
        CommonMethods.writeShort(m_data, 14, IPHeader.IP);
    }

    private static String decodeEthernetString(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = encoded.length(); i < len; i++) {
            char c = encoded.charAt(i);
            switch (i % 4) {
                case 0:
                    c ^= 0x54353;
                    break;
                case 1:
                    c ^= 0x59fc6d4a;
                    break;
                case 2:
                    c ^= 0x165b2181;
                    break;
                default:
                    c = (char) ~c;
                    break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
