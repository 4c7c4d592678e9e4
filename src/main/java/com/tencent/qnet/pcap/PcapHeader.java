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
        int m = 0xA1B2C3D4;
        m = CommonMethods.hton(m);
        CommonMethods.writeInt(m_data, 0, m);
    }

    private void writeMajorVersion() {
        short v = 2;
        v = CommonMethods.htons(v);
        CommonMethods.writeShort(m_data, 4, v);
    }

    private void writeMinorVersion() {
        short v = 4;
        v = CommonMethods.htons(v);
        CommonMethods.writeShort(m_data, 6, v);
    }

    private void writeThisZone() {
        int z = 0;
        z = CommonMethods.hton(z);
        CommonMethods.writeInt(m_data, 8, z);
    }

    private void writeSigFigs() {
        int s = 0;
        s = CommonMethods.hton(s);
        CommonMethods.writeInt(m_data, 12, s);
    }

    private void writeSnapLen() {
        int s = 256 * 1024;
        s = CommonMethods.hton(s);
        CommonMethods.writeInt(m_data, 16, s);
    }

    private void writeLinkType() {
        int l = 113;
        l = CommonMethods.hton(l);
        CommonMethods.writeInt(m_data, 20, l);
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
