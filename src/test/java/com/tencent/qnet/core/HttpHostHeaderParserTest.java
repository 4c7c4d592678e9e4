/*
 * Builds TLS ClientHello records byte by byte and checks that HttpHostHeaderParser.parseHost
 * extracts the server_name host. It reads the host at offset 0 and from inside a larger buffer. It
 * answers null for a hello without the extension, a truncated record, non-TLS bytes and a short
 * prefix.
 */
package com.tencent.qnet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class HttpHostHeaderParserTest {

    /** A TLS 1.2 ClientHello record; with a server_name extension when host is not null. */
    static byte[] clientHello(String host) {
        // The extension block is type 0, then a length of h+5 covering the name list, whose own
        // length of h+3 covers the name type, a 2-byte length and the name. A 16-byte host gives
        // 21, then 19.
        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        if (host != null) {
            byte[] h = host.getBytes();
            ext.write(0); ext.write(0);                       // server_name
            short16(ext, h.length + 5);
            short16(ext, h.length + 3);
            ext.write(0);                                     // host_name
            short16(ext, h.length);
            ext.write(h, 0, h.length);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(3); body.write(3);                         // client version
        body.write(new byte[32], 0, 32);                      // random
        body.write(0);                                        // no session id
        // The cipher suite list length of 2 is followed by the one suite's two bytes.
        short16(body, 2); body.write(0x13); body.write(1);   // one cipher suite
        body.write(1); body.write(0);                         // no compression
        short16(body, ext.size());
        body.write(ext.toByteArray(), 0, ext.size());
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // The record header is handshake type 0x16 and version 3.1, then the record length: the
        // body plus the 4-byte handshake header.
        rec.write(0x16); rec.write(3); rec.write(1);
        short16(rec, body.size() + 4);
        // The 24-bit handshake length is written as a 0 byte plus short16, so the body must stay
        // under 65536 bytes.
        rec.write(1); rec.write(0);                           // ClientHello, 24-bit length
        short16(rec, body.size());
        rec.write(body.toByteArray(), 0, body.size());
        return rec.toByteArray();
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        // Big-endian, high byte first; ByteArrayOutputStream.write keeps only the low 8 bits of
        // each int.
        out.write(v >> 8);
        out.write(v);
    }

    @Test
    public void serverNameOfAClientHelloElseNothing() {
        byte[] hello = clientHello("qnet.example.org");
        assertEquals("qnet.example.org", HttpHostHeaderParser.parseHost(hello, 0, hello.length));

        // at an offset inside a larger buffer, as in a packet
        byte[] packet = new byte[40 + hello.length];
        System.arraycopy(hello, 0, packet, 40, hello.length);
        // Starts at offset 40 and passes the hello's own length, not the packet's.
        assertEquals("qnet.example.org", HttpHostHeaderParser.parseHost(packet, 40, hello.length));

        byte[] bare = clientHello(null);
        assertNull(HttpHostHeaderParser.parseHost(bare, 0, bare.length));
        // cut inside the extensions: their length runs past the data
        assertNull(HttpHostHeaderParser.parseHost(hello, 0, hello.length - 4));
        byte[] other = "SSH-2.0-OpenSSH".getBytes();
        assertNull(HttpHostHeaderParser.parseHost(other, 0, other.length));
        byte[] tooShort = Arrays.copyOf(hello, 40);
        // The first 40 bytes hold the 5-byte record header, the 4-byte handshake header, the
        // version and 29 bytes of the random.
        assertNull(HttpHostHeaderParser.parseHost(tooShort, 0, tooShort.length));
    }
}
