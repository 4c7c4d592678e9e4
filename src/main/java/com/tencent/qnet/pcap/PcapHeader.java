/*
 * Builds, once, the 24-byte global header that starts a pcap file; PcapDump writes it right after
 * opening the file. The fields are the magic number, version 2.4, a zero time-zone offset, zero
 * timestamp accuracy, a snapshot length and the link type. Every value goes through hton or htons
 * before writeInt or writeShort, so the file uses whatever byte order those helpers produce. A
 * pcap reader works out that order from how the magic number reads back.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

public class PcapHeader {
    private static PcapHeader s_instance;
    private byte[] m_data;

    static {
        s_instance = new PcapHeader();
    }

    private PcapHeader() {
        m_data = new byte[24];
        init();
    }

    public static PcapHeader getDefault() {
        return s_instance;
    }

    public byte[] getBuff() {
        return m_data;
    }

    private void init() {
        writeMagic();
        writeMajorVersion();
        writeMinorVersion();
        writeThisZone();
        writeSigFigs();
        writeSnapLen();
        writeLinkType();
    }

    private void writeMagic() {
        // 0xA1B2C3D4 marks microsecond timestamps, which matches how PcapDataHeader fills its
        // second field.
        CommonMethods.writeInt(m_data, 0, CommonMethods.hton(0xA1B2C3D4));
    }

    private void writeMajorVersion() {
        CommonMethods.writeShort(m_data, 4, CommonMethods.htons((short) 2));
    }

    private void writeMinorVersion() {
        CommonMethods.writeShort(m_data, 6, CommonMethods.htons((short) 4));
    }

    private void writeThisZone() {
        CommonMethods.writeInt(m_data, 8, CommonMethods.hton(0));
    }

    private void writeSigFigs() {
        CommonMethods.writeInt(m_data, 12, CommonMethods.hton(0));
    }

    private void writeSnapLen() {
        // 256 * 1024 = 262144 bytes is the largest captured length a reader should expect per
        // record.
        CommonMethods.writeInt(m_data, 16, CommonMethods.hton(256 * 1024));
    }

    private void writeLinkType() {
        // Link type 113 is Linux cooked capture, whose 16-byte per-packet header EthernetHeader
        // supplies.
        CommonMethods.writeInt(m_data, 20, CommonMethods.hton(113));
    }

    private static String decodePcapHeaderString(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = encoded.length(); i < len; i++) {
            char c = encoded.charAt(i);
            switch (i % 4) {
                case 0:
                    c ^= 0x618d7;
                    break;
                case 1:
                    c ^= 0x5a451a60;
                    break;
                case 2:
                    c ^= 0x70f482a2;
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
