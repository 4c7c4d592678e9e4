/*
 * Writes a pcap capture file in the app's external cache directory. The constructor only picks the
 * file, using String.format with the given name and a formatted current date. open creates the
 * file and writes the 24-byte PcapHeader, write appends raw bytes, and close ends the stream. open
 * must run before write, because until it succeeds m_out is null and write drops data silently.
 * I/O errors are caught and printed rather than thrown, so open's boolean is the only failure
 * signal.
 */
package com.tencent.qnet.pcap;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PcapDump {
    public static boolean DUMP = false;

    private File m_log_file;
    private DataOutputStream m_out;
    /**
     * Read when the object is created; if the application context is null at that point, no file
     * is chosen and open later returns false.
     */
    private Context m_context = QnetApplication.getContext();

    public PcapDump(String fileName) {
        try {
            SimpleDateFormat formater = new SimpleDateFormat(decodePcapDumpString("").intern());
            String txtfileName = String.format(decodePcapDumpString("").intern(), fileName, formater.format(new Date()));

            if (m_context != null) {
                m_log_file = new File(m_context.getExternalCacheDir(), txtfileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean open() {
        try {
            if (m_log_file != null) {
                // FileOutputStream truncates any existing file of the same name, so each open
                // starts a fresh capture before the global header is written.
                m_out = new DataOutputStream(new FileOutputStream(m_log_file));
                byte[] pcapHead = PcapHeader.getDefault().getBuff();
                m_out.write(pcapHead, 0, pcapHead.length);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * m_out is not cleared, so a later write reaches the closed stream, and its IOException is
     * caught and printed.
     */
    public void close() {
        try {
            if (m_out != null) {
                m_out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole array; buf must not be null, because buf.length is read before any check.
     */
    public void write(byte[] buf) {
        this.write(buf, 0, buf.length);
    }

    /**
     * Bytes go straight to the stream with no framing, so a readable record needs the data header,
     * the link header and the packet written in that order.
     */
    public void write(byte[] buf, int offset, int len) {
        try {
            if (m_out != null) {
                m_out.write(buf, offset, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String decodePcapDumpString(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = encoded.length(); i < len; i++) {
            char c = encoded.charAt(i);
            switch (i % 4) {
                case 0:
                    c ^= 0x32fb0;
                    break;
                case 1:
                    c ^= 0x58110463;
                    break;
                case 2:
                    c ^= 0xec067ea0;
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
