/*
 * Holds the 16-byte header that comes before each packet record in a pcap file: seconds and
 * microseconds of the capture time, then captured length and original length. The buffer is reused
 * across records, so writeTimestamp and writeLen must both run again for each packet before
 * getBuff is written. In the record, this header is followed by the link header and then the
 * packet bytes.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

public class PcapDataHeader {
    private byte[] m_data;

    public PcapDataHeader() {
        m_data = new byte[16];
        init();
    }

    public byte[] getBuff() {
        return m_data;
    }

    private void init() {

    }

    public void writeTimestamp() {
        long now = System.currentTimeMillis();
        int now_sec = (int) (now / 1000);
        // Splits milliseconds into whole seconds and the remainder scaled to microseconds. For
        // example, 1234567 ms gives 1234 s and 567000 us.
        int now_usec = (int) (now % 1000) * 1000;
        now_sec = CommonMethods.hton(now_sec);
        now_usec = CommonMethods.hton(now_usec);
        CommonMethods.writeInt(m_data, 0, now_sec);
        CommonMethods.writeInt(m_data, 4, now_usec);
    }

    /**
     * Both length fields get the packet length plus the 16-byte link header. A 60-byte IP packet
     * is therefore recorded as 76 bytes captured and 76 bytes original, and len must not already
     * include that header.
     */
    public void writeLen(int len) {
        len += EthernetHeader.ETHERNET_HEADER_LEN;                    //the Ethernet Len:16
        len = CommonMethods.hton(len);
        CommonMethods.writeInt(m_data, 8, len);
        CommonMethods.writeInt(m_data, 12, len);
    }

    private static String decodePcapDataString(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = encoded.length(); i < len; i++) {
            char c = encoded.charAt(i);
            switch (i % 4) {
                case 0:
                    c ^= 0x2b0d5;
                    break;
                case 1:
                    c ^= 0x56bdd520;
                    break;
                case 2:
                    c ^= 0xadbc44e8;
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
