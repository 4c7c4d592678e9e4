/*
 * Shared rig for LocalVpnServiceTest: a connected pair of loopback DatagramChannels stands in for
 * the tun interface. establish in the Builder shadow gives the service the real descriptor of one
 * end, so every datagram is one packet in either direction. It records allowed apps, treats every
 * socket as protected, and starts and stops the service through a status Listener. It also builds
 * IPv4 TCP and UDP packets with valid checksums and checks checksums independently. tun and
 * allowedApps are statics shared with the tests, and reset must run before each test.
 */
package com.tencent.qnet.core;

import static org.junit.Assert.assertEquals;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;
import com.tencent.qnet.ui.AppProxyManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/** Test rig: a loopback datagram socket pair stands in for the tun interface (one read, one packet). */
public class VpnRig {
    /**
     * The VPN's own address as an int, so a packet from it looks like it comes from the app behind
     * the interface. PEER_IP is loopback so real peers can be reached.
     */
    static final int APP_IP = CommonMethods.ipStringToInt(LocalVpnService.VPN_ADDRESS);
    static final int PEER_IP = CommonMethods.ipStringToInt("127.0.0.1");

    /**
     * Null after stop or after a test closes it, in which case establish gives no interface.
     */
    static Tun tun;
    /**
     * A synchronized list, because builder calls add to it while tests read it.
     */
    static final List<String> allowedApps = Collections.synchronizedList(new ArrayList<String>());

    /** Builder: the String overloads through InetAddress (a JVM has no parseNumericAddress); the tun is the rig's. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        /**
         * The real builder, which the String overloads delegate to through its InetAddress
         * variants.
         */
        @RealObject private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            return real.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return real.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return real.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String pkg) {
            // Recorded only, never passed to the real builder.
            allowedApps.add(pkg);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Returning null here is how a test makes the service find no interface.
            if (tun == null) return null;
            final FileDescriptor fd = tun.fd;
            // The pipe end only satisfies ParcelFileDescriptor's constructor. getFileDescriptor
            // returns the iface socket's descriptor, and close does nothing, so the Tun keeps
            // owning that socket.
            return new ParcelFileDescriptor(ParcelFileDescriptor.createPipe()[0]) {
                @Override public FileDescriptor getFileDescriptor() { return fd; }
                @Override public void close() { }
            };
        }
    }

    /** protect(DatagramSocket) reads an Android-only descriptor accessor: here every socket is protected. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Returns true without touching the socket. Its traffic goes to loopback peers
            // directly.
            return true;
        }
    }

    /**
     * The fake interface: kernel is the test's end, and fd is the service's handle on iface.
     */
    static class Tun {
        final DatagramChannel kernel;   // the test's end: what the service writes arrives here
        final DatagramChannel iface;    // the service's end
        final FileDescriptor fd;

        Tun() throws Exception {
            // Both ends use ephemeral loopback ports and are connected to each other. Writes need
            // no address, and datagrams from any other port are not received.
            kernel = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
            iface = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
            kernel.connect(iface.getLocalAddress());
            iface.connect(kernel.getLocalAddress());
            kernel.socket().setSoTimeout(3000);
            // Sets FileDescriptor's private int to iface's OS descriptor number, so streams the
            // service opens on fd read and write that UDP socket, one datagram per read.
            fd = new FileDescriptor();
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(fd, fdOf(((InetSocketAddress) iface.getLocalAddress()).getPort()));
        }

        // the descriptor number of the bound UDP socket: its inode in /proc/net/udp, then /proc/self/fd
        private static int fdOf(int port) throws IOException {
            String inode = null;
            // Column 1 is the hex local address, column 9 the inode. Port 8080 matches a suffix of
            // ":1F90". If no line matches, inode stays null, no link matches and the method
            // throws.
            for (String line : Files.readAllLines(Paths.get("/proc/net/udp"))) {
                String[] c = line.trim().split("\\s+");
                if (c[1].endsWith(String.format(":%04X", port))) inode = c[9];
            }
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path p : fds) {
                    try {
                        if (Files.readSymbolicLink(p).toString().equals("socket:[" + inode + "]"))
                            return Integer.parseInt(p.getFileName().toString());
                    } catch (IOException gone) { }
                }
            }
            throw new IOException("no descriptor for port " + port);
        }

        void send(byte[] packet) throws IOException {
            kernel.write(ByteBuffer.wrap(packet));
        }

        /** The next packet written to the interface, or null after the timeout. */
        byte[] receive(int timeoutMs) throws IOException {
            // Each call sets its own timeout, replacing the 3000 ms set in the constructor.
            kernel.socket().setSoTimeout(timeoutMs);
            // 65535 bytes holds any IPv4 packet. The copy is cut to the datagram's length.
            DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
            try {
                kernel.socket().receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            byte[] r = new byte[p.getLength()];
            System.arraycopy(p.getData(), 0, r, 0, r.length);
            return r;
        }

        void close() throws IOException {
            kernel.close();
            iface.close();
        }
    }

    static class Listener implements LocalVpnService.onStatusChangedListener {
        /**
         * Log callbacks arrive from the service's threads. logged iterates while holding the
         * list's lock, which a synchronized list needs for iteration.
         */
        final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Null until the first report, so start can wait for any report and stop for false.
         */
        volatile Boolean running;

        @Override public void onStatusChanged(String status, Boolean isRunning) { running = isRunning; }
        @Override public void onLogReceived(String log) { logs.add(log); }

        boolean logged(String part) {
            synchronized (logs) {
                for (String l : logs) if (l.contains(part)) return true;
            }
            return false;
        }
    }

    /** Fresh statics: no listeners of earlier tests, the app itself as the app under test, no shaping. */
    static void reset() throws Exception {
        QnetTestSupport.reset();
        // The service keeps its listeners in a static map. Clearing it drops listeners left by
        // earlier tests.
        Field f = LocalVpnService.class.getDeclaredField("m_OnStatusChangedListeners");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        allowedApps.clear();
        // Makes this app the app under test, so addAllowedApplication records its package.
        new AppProxyManager(RuntimeEnvironment.getApplication()).setProxyApp(RuntimeEnvironment.getApplication().getPackageName());
        noShaping();
        // noShaping zeroes every instance int, Protocol among them, so both protocols are selected
        // again here.
        NetworkConfig.Instance().Protocol = NetworkConfig.TCP | NetworkConfig.UDP;
        tun = new Tun();
    }

    static void noShaping() throws Exception {
        // Every public instance int field of the NetworkConfig singleton is set to 0. IsActive is
        // set to true so shaping stays on but has nothing to apply.
        for (Field c : NetworkConfig.class.getFields())
            if (c.getType() == int.class && !java.lang.reflect.Modifier.isStatic(c.getModifiers())) c.setInt(NetworkConfig.Instance(), 0);
        LocalVpnService.IsActive = true;
    }

    /** Starts the service as startService would, and waits for its report. */
    static ServiceController<LocalVpnService> start(Listener l) throws Exception {
        LocalVpnService.addOnStatusChangedListener(l);
        // Flags 0 and start id 1, as a first startService would deliver.
        ServiceController<LocalVpnService> c = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        QnetTestSupport.idleUntil(() -> l.running != null);
        return c;
    }

    /** The stop button's way: IsRunning false; a datagram wakes the service's blocking read. */
    static void stop(Listener l) throws Exception {
        // The one-byte datagram is no valid packet. It only wakes the blocking read so the loop
        // sees IsRunning false.
        LocalVpnService.IsRunning = false;
        tun.send(new byte[1]);
        QnetTestSupport.idleUntil(() -> Boolean.FALSE.equals(l.running));
        // The Tun is closed only after the stopped report, so the service is no longer reading it.
        tun.close();
        tun = null;
    }

    /**
     * A 20-byte IP header and a 20-byte TCP header with sequence and ack numbers zero. Byte 32
     * sets the data offset to 5 words, byte 33 the flags and byte 34 the window's high byte. Five
     * bytes of data make a 45-byte packet.
     */
    static byte[] tcp(int src, int srcPort, int dst, int dstPort, int flags, byte[] data) {
        byte[] p = new byte[40 + data.length];
        IPHeader ip = ip(p, IPHeader.TCP, src, dst);
        TCPHeader t = new TCPHeader(p, 20);
        t.setSourcePort((short) srcPort);
        t.setDestinationPort((short) dstPort);
        p[32] = 0x50;
        p[33] = (byte) flags;
        p[34] = (byte) 0xFF;
        System.arraycopy(data, 0, p, 40, data.length);
        // The checksum is computed last, once the payload is in place.
        CommonMethods.ComputeTCPChecksum(ip, t);
        return p;
    }

    static byte[] udp(int src, int srcPort, int dst, int dstPort, byte[] data) {
        // 28 header bytes. The UDP length covers header and data: "query" gives 13, in a 33-byte
        // packet.
        byte[] p = new byte[28 + data.length];
        IPHeader ip = ip(p, IPHeader.UDP, src, dst);
        UDPHeader u = new UDPHeader(p, 20);
        u.setSourcePort((short) srcPort);
        u.setDestinationPort((short) dstPort);
        u.setTotalLength(8 + data.length);
        System.arraycopy(data, 0, p, 28, data.length);
        CommonMethods.ComputeUDPChecksum(ip, u);
        return p;
    }

    private static IPHeader ip(byte[] p, byte protocol, int src, int dst) {
        IPHeader ip = new IPHeader(p, 0);
        // Default fills the fixed header fields, and the total length is the whole array, so one
        // array is one packet.
        ip.Default();
        ip.setTotalLength(p.length);
        ip.setProtocol(protocol);
        ip.setSourceIP(src);
        ip.setDestinationIP(dst);
        return ip;
    }

    // checked on their own: the one's complement sums of the IP header and of pseudo header + segment
    static void assertChecksums(byte[] p) {
        // The header length is the low nibble times 4, and the total must equal the array length.
        // A correct header sums to 0xFFFF once folded.
        int ihl = (p[0] & 15) * 4;
        int total = ((p[2] & 255) << 8) | (p[3] & 255);
        assertEquals(total, p.length);
        assertEquals("IP checksum", 0xFFFF, fold(sum(p, 0, ihl)));
        // The pseudo header: source and destination (8 bytes from offset 12), the protocol byte
        // and the segment length. This holds for both TCP and UDP.
        long pseudo = sum(p, 12, 8) + (p[9] & 255) + (total - ihl);
        assertEquals("TCP/UDP checksum", 0xFFFF, fold(pseudo + sum(p, ihl, total - ihl)));
    }

    /**
     * Sums big-endian 16-bit words. An odd last byte is padded with zero.
     */
    private static long sum(byte[] p, int off, int len) {
        long s = 0;
        for (int i = 0; i < len; i += 2)
            s += ((p[off + i] & 255) << 8) | (i + 1 < len ? p[off + i + 1] & 255 : 0);
        return s;
    }

    private static int fold(long s) {
        while ((s >> 16) != 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) s;
    }

    /**
     * Network byte order: the first byte is the high one.
     */
    static int u16(byte[] p, int off) {
        return ((p[off] & 255) << 8) | (p[off + 1] & 255);
    }

    static int u32(byte[] p, int off) {
        return (u16(p, off) << 16) | u16(p, off + 2);
    }
}
