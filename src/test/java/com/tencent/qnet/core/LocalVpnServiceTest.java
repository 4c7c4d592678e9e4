/*
 * Runs LocalVpnService end to end under Robolectric, with VpnRig's loopback datagram pair standing
 * in for the tun interface. Tests write hand-built IPv4 packets into it and read back what the
 * service writes out. For the kernel's part, they deliver the rewritten packets to real loopback
 * sockets. setUp clears static state and opens a fresh Tun before every test, and tests start the
 * service through VpnRig.start, which waits for the Listener's first status report. tearDown stops
 * a service that is still running, closes the Tun and puts profile, capture and shaping statics
 * back, so no test inherits another's settings.
 */
package com.tencent.qnet.core;

import static com.tencent.qnet.core.VpnRig.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.UDPHeader;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnRig.ShadowTunBuilder.class, VpnRig.ShadowProtectingVpnService.class})
public class LocalVpnServiceTest {
    // One listener for every test. tearDown removes it, and VpnRig.reset also clears the service's
    // listener map before each test.
    private final Listener l = new Listener();

    @Before
    public void setUp() throws Exception {
        VpnRig.reset();
    }

    @After
    public void tearDown() throws Exception {
        // stop needs an open Tun, because it wakes the service's read with a datagram. stop also
        // sets tun to null, so the close below is skipped after it.
        if (tun != null && LocalVpnService.IsRunning) stop(l);
        if (tun != null) tun.close();
        tun = null;
        LocalVpnService.removeOnStatusChangedListener(l);
        // These are statics that the next test would otherwise start with: the default profile,
        // capture off, and every shaping value zero with IsActive true.
        NetProfile.initDefault(null, new ArrayList<String>());
        GlobalSettings.getInstance().setDumpPcap(false);
        VpnRig.noShaping();
    }

    // Grants overlay permission so MainActivity can be set up, and adds the profiles to
    // ProposalManager. It then hands the proposals-loaded message to the activity's sync handler
    // directly, on the test thread, so the list is filled before the method returns.
    private static MainActivity mainWithProfiles(NetProfile... profiles) {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (NetProfile p : profiles) ProposalManager.GetInstance().AddProposal(p);
        Message loaded = new Message();
        loaded.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
        a.m_profile_sync_handler.handleMessage(loaded);
        return a;
    }

    // Returns the profile's position in ProposalManager's list, which the tests pass as the list
    // view's click position, or -1 when no profile has that name.
    private static int indexOf(String name) {
        java.util.List<NetProfile> shown = ProposalManager.GetInstance().GetProposal();
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).Name.equals(name)) return i;
        return -1;
    }

    // A new profile with the given OutDelay and the current time as its update time. Callers set
    // any other parameter they need.
    private static NetProfile profile(String name, int outDelay) {
        NetProfile p = NetProfile.createNew();
        p.Name = name;
        p.UpdateTime = new Date();
        p.setParamIntValue("OutDelay", outDelay);
        return p;
    }

    // Written by the echo peer thread and read by the test thread after join, hence volatile.
    // udpEcho resets it to 0, so 0 afterwards means the peer received nothing.
    private static volatile long peerReceivedAt;

    /**
     * A UDP exchange with an echo peer on 127.0.0.1. The test plays the kernel: the datagram the service
     * turns towards UdpProxy's local endpoint reaches it from the peer's address and the app's port.
     * Returns {sent, answer as written to the interface}; each wait ends after waitMs (then null).
     */
    private static byte[][] udpEcho(String text, int waitMs) throws Exception {
        // Both sockets take ephemeral loopback ports: echo is the remote peer, and app is the
        // app's own socket, from which the kernel would deliver the turned datagram.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket echo = new DatagramSocket(0, loopback);
        DatagramSocket app = new DatagramSocket(0, loopback);
        peerReceivedAt = 0;
        // Receives one datagram, stamps the time and sends it back to its sender, which is the
        // service's outgoing socket, so the answer comes back through the service.
        Thread peer = new Thread(() -> {
            try {
                DatagramPacket d = new DatagramPacket(new byte[100], 100);
                echo.receive(d);
                peerReceivedAt = System.currentTimeMillis();
                echo.send(d);
            } catch (Exception e) { }
        });
        peer.start();
        // The packet claims to come from APP_IP at the app socket's port and go to PEER_IP at the
        // echo port. udp puts the UDP header at offset 20, after a 20-byte IP header.
        byte[] sent = udp(APP_IP, app.getLocalPort(), PEER_IP, echo.getLocalPort(), text.getBytes());
        tun.send(sent);
        // The service writes the datagram back turned: from PEER_IP to APP_IP, source port
        // unchanged, destination port (offset 22) now UdpProxy's local endpoint.
        byte[] turned = tun.receive(waitMs), answer = null;
        if (turned != null) {
            assertChecksums(turned);
            assertEquals(PEER_IP, u32(turned, 12));
            assertEquals(APP_IP, u32(turned, 16));
            assertEquals(app.getLocalPort(), u16(turned, 20));
            // The payload starts at 28, after the 20-byte IP and 8-byte UDP headers. Sending it
            // from the app socket to the turned destination port is the kernel's delivery.
            app.send(new DatagramPacket(turned, 28, turned.length - 28, loopback, u16(turned, 22)));
            // If nothing was turned, this join is skipped and the peer thread is still blocked.
            // echo.close then makes its receive throw, which the thread ignores.
            peer.join(3000);
            answer = tun.receive(waitMs);
        }
        echo.close();
        app.close();
        return new byte[][]{sent, answer};
    }

    @Test
    public void startButtonRunsTheServiceForTheChosenAppAndStopButtonEndsIt() throws Exception {
        NetProfile edge = profile("Edge", 0);
        MainActivity a = mainWithProfiles(edge);
        ((ListView) a.findViewById(R.id.net_config_list)).performItemClick(null, indexOf("Edge"), 0);
        LocalVpnService.addOnStatusChangedListener(l);
        Button button = a.findViewById(R.id.buttonTest);

        // The first click asks for VPN consent. Robolectric only records the activity started for
        // result. Returning RESULT_OK makes MainActivity start LocalVpnService, and the test
        // creates and starts that service itself, because Robolectric only records the intent.
        button.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2017, consent.requestCode);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocalVpnService> service = Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 1);
        // Waits until the listener has seen the running report.
        QnetTestSupport.idleUntil(() -> Boolean.TRUE.equals(l.running));

        assertSame(service.get(), LocalVpnService.Instance);
        assertTrue(LocalVpnService.IsRunning);
        // Only this app is allowed, because reset made it the app under test.
        assertEquals(Collections.singletonList(a.getPackageName()), allowedApps);
        assertEquals(a.getString(R.string.button_stop_test), button.getText().toString());
        // MainActivity opened the app under test and the float window
        Intent app = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getPackageName(), app.getComponent().getPackageName());
        Intent fw = shadowOf(a).getNextStartedService();
        assertEquals(FWService.class.getName(), fw.getComponent().getClassName());
        ServiceController<FWService> fwc = Robolectric.buildService(FWService.class, fw).create();

        // The second click clears IsRunning at once. stop then wakes the read loop and waits for
        // the stopped report, after which the button shows its start text again.
        button.performClick();
        assertFalse(LocalVpnService.IsRunning);
        stop(l);
        assertEquals(a.getString(R.string.button_start_test), button.getText().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(fwc.get()).isStoppedBySelf());
        fwc.destroy(); // its windows were inflated but never added (its WindowManager name is hidden)
        // MainActivity registers itself as a status listener, so it is removed here to keep it
        // from reaching later tests.
        LocalVpnService.removeOnStatusChangedListener(a);
    }

    @Test
    public void withoutAnInterfaceOrAnAppTheServiceReportsAndEnds() throws Exception {
        tun.close();
        // With tun null, ShadowTunBuilder.establish returns null.
        tun = null; // establish() gives no interface
        ServiceController<LocalVpnService> c = start(l);
        assertFalse(l.running);
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(l.logged("could not be established"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        // Clears the first report so start waits for a new one. The second start names a package
        // that the service answers with the no-app report.
        l.running = null;
        AppProxyManager.Instance.setProxyApp("com.example.gone");
        start(l);
        assertFalse(l.running);
        assertTrue(l.logged("no app is chosen"));
    }

    @Test
    public void forwardsTcpThroughTheLocalProxyAndUdpThroughProtectedSockets() throws Exception {
        // With nothing shaped, timing plays no part in this test.
        LocalVpnService.IsActive = false; // the float window's pause: nothing is shaped
        start(l);

        // The real peer: a loopback server with backlog 1 that reads up to five bytes once and
        // answers them upper-cased.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = peer.accept()) {
                byte[] b = new byte[5];
                int n = s.getInputStream().read(b);
                s.getOutputStream().write(new String(b, 0, n).toUpperCase().getBytes());
            } catch (Exception e) { }
        }).start();

        // the app's SYN is turned towards the local proxy
        Socket app = new Socket();
        app.bind(new InetSocketAddress("127.0.0.1", 0));
        int appPort = app.getLocalPort();
        // Flags 2 is a bare SYN. The turned SYN keeps the app's port but names the local proxy's
        // port as its destination, at offset 22.
        tun.send(tcp(APP_IP, appPort, PEER_IP, peer.getLocalPort(), 2, new byte[0]));
        byte[] syn = tun.receive(3000);
        assertChecksums(syn);
        assertEquals(PEER_IP, u32(syn, 12));
        assertEquals(APP_IP, u32(syn, 16));
        assertEquals(appPort, u16(syn, 20));
        int proxyPort = u16(syn, 22);

        // as the kernel would, the connection reaches the proxy, which joins it to the real peer
        app.connect(new InetSocketAddress("127.0.0.1", proxyPort));
        app.getOutputStream().write("hello".getBytes());
        InputStream in = app.getInputStream();
        byte[] answer = new byte[5];
        assertEquals(5, in.read(answer));
        assertEquals("HELLO", new String(answer));
        app.close();
        peer.close();

        // the proxy's packets reach the app from the peer's address
        tun.send(tcp(APP_IP, proxyPort, PEER_IP, appPort, 0x18, "HELLO".getBytes()));
        byte[] back = tun.receive(3000);
        assertChecksums(back);
        assertEquals(PEER_IP, u32(back, 12));
        assertEquals(APP_IP, u32(back, 16));
        assertEquals(peer.getLocalPort(), u16(back, 20));
        assertEquals(appPort, u16(back, 22));

        byte[][] exchange = udpEcho("query", 3000);
        byte[] reply = exchange[1];
        assertChecksums(reply);
        assertEquals(PEER_IP, u32(reply, 12));
        assertEquals(APP_IP, u32(reply, 16));
        // The reply's ports are the request's swapped: it comes from the echo port and goes to the
        // app port.
        assertEquals(u16(exchange[0], 22), u16(reply, 20));
        assertEquals(u16(exchange[0], 20), u16(reply, 22));
        assertEquals("query", new String(reply, 28, reply.length - 28));
    }

    @Test
    public void interfacePacketsAreShapedForTheSelectedProtocolsWhileActive() throws Exception {
        NetworkConfig cfg = NetworkConfig.Instance();
        // Only TCP is shaped, with a 600 ms outgoing delay. The 550 ms bound below leaves slack
        // for timers.
        cfg.Protocol = NetworkConfig.TCP;
        cfg.OutDelay = 600;
        // a profile's periodic change (the parameter list comes from hidden XML names: given here)
        NetProfile changing = profile("Changing", 0);
        changing.setParamIntValue("InDelay", 0);
        changing.getParam("InDelay").setChange(10, 20, 100000);
        NetProfile.initDefault(changing, Arrays.asList("InDelay"));
        NetConfigChange.Instance.setCurrentProfile(changing);
        start(l);
        QnetTestSupport.idleUntil(() -> cfg.InDelay > 0);

        long t0 = System.currentTimeMillis();
        tun.send(tcp(APP_IP, 40001, PEER_IP, 80, 2, new byte[0]));
        assertNotNull(tun.receive(3000));
        // The SYN comes back no sooner than about OutDelay.
        assertTrue(System.currentTimeMillis() - t0 >= 550);

        // UDP is not selected: neither the app's datagram nor its answer is delayed
        t0 = System.currentTimeMillis();
        assertNotNull(udpEcho("fast", 3000)[1]);
        // The whole UDP round trip stays under 450 ms, although OutDelay is 600 and InDelay is now
        // above zero.
        assertTrue(System.currentTimeMillis() - t0 < 450);

        // selected, the app's datagram reaches the peer no sooner than OutDelay
        cfg.Protocol = NetworkConfig.TCP | NetworkConfig.UDP;
        t0 = System.currentTimeMillis();
        udpEcho("slow", 1000);
        assertTrue(peerReceivedAt - t0 >= 550);

        // Clearing IsActive turns shaping off at once, so the next SYN comes straight back.
        LocalVpnService.IsActive = false;
        t0 = System.currentTimeMillis();
        tun.send(tcp(APP_IP, 40002, PEER_IP, 80, 2, new byte[0]));
        assertNotNull(tun.receive(3000));
        assertTrue(System.currentTimeMillis() - t0 < 450);

        LocalVpnService.IsActive = true;
        cfg.OutRate = 100; // every packet lost
        // A SYN and a UDP datagram both vanish: nothing is written back within 800 ms.
        // peerReceivedAt stays 0 because udpEcho reset it and the peer never received anything.
        tun.send(tcp(APP_IP, 40003, PEER_IP, 80, 2, new byte[0]));
        assertNull(tun.receive(800));
        assertNull(udpEcho("lost", 800)[1]);
        assertEquals(0, peerReceivedAt);
    }

    // two UDP flows whose ports are swapped are two sessions
    @Test
    public void udpFlowsWithSwappedPortsKeepTheirOwnSessions() {
        // Same addresses with the ports swapped: a goes 5000 to 6000, b goes 6000 to 5000. The UDP
        // header starts at 20. Each lookup must find its own session, told apart by RemotePort.
        byte[] a = udp(APP_IP, 5000, PEER_IP, 6000, new byte[0]), b = udp(APP_IP, 6000, PEER_IP, 5000, new byte[0]);
        NatSessionManager.createSession(new IPHeader(a, 0), new UDPHeader(a, 20));
        NatSessionManager.createSession(new IPHeader(b, 0), new UDPHeader(b, 20));
        assertEquals(6000, NatSessionManager.getSession(new IPHeader(a, 0), new UDPHeader(a, 20)).RemotePort);
        assertEquals(5000, NatSessionManager.getSession(new IPHeader(b, 0), new UDPHeader(b, 20)).RemotePort);
    }

    @Test
    public void captureTakesBothDirectionsInPcapOnceItHasAFile() throws Exception {
        // Capture on and shaping off before start, so the service tries to open its own capture
        // file.
        GlobalSettings.getInstance().setDumpPcap(true);
        LocalVpnService.IsActive = false;
        start(l);
        // PcapDump's file name is a hidden string: it names the cache directory, which can't be opened
        assertTrue(l.logged("packet capture could not be opened"));
        assertNull(LocalVpnService.Instance.m_PcapDump);

        // A PcapDump is pointed at a file in the external cache by setting its private m_log_file,
        // opened, and given to the running service. Both legs of one UDP exchange are then
        // captured.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "engine.pcap");
        PcapDump dump = new PcapDump("engine");
        Field name = PcapDump.class.getDeclaredField("m_log_file");
        name.setAccessible(true);
        name.set(dump, file);
        assertTrue(dump.open());
        LocalVpnService.Instance.m_PcapDump = dump;
        byte[][] exchange = udpEcho("dump", 3000);
        stop(l);

        // The global header is little-endian: magic number, version 2.4, and the link type at
        // offset 20. Each record holds seconds, microseconds, captured and original length (equal
        // here), a 16-byte cooked header and the IP packet. For example, "dump" makes a 32-byte
        // datagram and a 48-byte record.
        ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xA1B2C3D4, pcap.getInt());
        assertEquals(2, pcap.getShort());
        assertEquals(4, pcap.getShort());
        pcap.position(20);
        assertEquals(113, pcap.getInt()); // Linux cooked capture
        for (byte[] packet : exchange) {
            long sec = pcap.getInt() & 0xFFFFFFFFL;
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sec) < 60);
            pcap.getInt();
            int captured = pcap.getInt();
            assertEquals(captured, pcap.getInt());
            assertEquals(16 + packet.length, captured);
            byte[] link = new byte[16];
            pcap.get(link);
            // The protocol field at offset 14 of the cooked header is the IPv4 EtherType.
            assertEquals(0x0800, u16(link, 14));
            byte[] ip = new byte[packet.length];
            pcap.get(ip);
            assertArrayEquals(packet, ip);
        }
        // Exactly two records: the app's datagram, then the answer written back to it.
        assertFalse(pcap.hasRemaining());
    }

    @Test
    public void countsPacketsByRemoteIpAndRunsWithPingZeroWithoutTheIcmpLibrary() throws Exception {
        LocalVpnService.IsActive = false;
        start(l);
        // IcmpServer's library name is hidden: it can't load
        assertTrue(l.logged("ping unavailable"));
        assertEquals(0, LocalVpnService.Instance.getPing());
        assertEquals(0, LocalVpnService.Instance.getRealPing());

        // A second remote address, so per-IP statistics for PEER_IP count only the UDP exchange.
        int other = PEER_IP + 1;
        byte[] syn = tcp(APP_IP, 40010, other, 80, 2, new byte[0]);
        tun.send(syn);
        assertNotNull(tun.receive(3000));
        byte[][] exchange = udpEcho("count me in", 3000);
        StatManager.Info peer = StatManager.Instance.IpInfo.get(PEER_IP);
        // One datagram each way for PEER_IP. Sizes are whole IP packets as sent and as written
        // back. The SYN counts only as outgoing for the other address.
        assertEquals(1, peer.OutCount);
        assertEquals(1, peer.InCount);
        assertEquals(exchange[0].length, peer.OutSize);
        assertEquals(exchange[1].length, peer.InSize);
        assertEquals(syn.length, StatManager.Instance.IpInfo.get(other).OutSize);
        assertEquals(PEER_IP, StatManager.Instance.get_main_ip());
    }

    @Test
    public void sessionHostComesFromTheTlsServerName() throws Exception {
        LocalVpnService.IsActive = false;
        start(l);
        int remote = com.tencent.qnet.tcpip.CommonMethods.ipStringToInt("93.184.216.34");
        // The payload is a TLS ClientHello naming example.org, sent to port 443.
        tun.send(tcp(APP_IP, 40020, remote, 443, 0x18, HttpHostHeaderParserTest.clientHello("example.org")));
        tun.receive(3000);
        // an HTTP request line: the parser's separators and names are hidden strings, so the IP stands
        tun.send(tcp(APP_IP, 40021, remote, 80, 0x18, "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes()));
        tun.receive(3000);
        // Polls until the port-80 session's log line appears. Nothing in the test fixes the order
        // of the two lines.
        QnetTestSupport.idleUntil(() -> l.logged("93.184.216.34:80 host"));
        assertTrue(l.logged("93.184.216.34:443 host example.org"));
        assertTrue(l.logged("93.184.216.34:80 host 93.184.216.34"));
    }

    @Test
    public void floatWindowBesideARunningTestSwitchesTheProfile() throws Exception {
        NetProfile calm = profile("Calm", 0);
        NetProfile slow = profile("Slow", 400);
        MainActivity a = mainWithProfiles(calm, slow);
        // Calm is the default profile, and OutDelay is its only parameter.
        NetProfile.initDefault(calm, Arrays.asList("OutDelay"));
        ListView list = a.findViewById(R.id.net_config_list);
        // Clicking Calm applies its OutDelay of 0 to NetworkConfig before the service starts.
        list.performItemClick(null, indexOf("Calm"), 0);
        assertEquals(0, NetworkConfig.Instance().OutDelay);
        start(l);

        ServiceController<FWService> fw = Robolectric.buildService(FWService.class).create();
        // its WindowManager lookup names a hidden service: no window, so no pause button touches IsActive
        assertTrue(LocalVpnService.IsActive);
        // its profile list's click: ProposalManager and MainActivity apply the chosen profile
        ProposalManager.GetInstance().getProfileList();
        ProposalManager.GetInstance().OnSelectedProfileChanged(indexOf("Slow"), false);
        QnetTestSupport.idleUntil(() -> NetworkConfig.Instance().OutDelay == 400);
        fw.destroy();
        LocalVpnService.removeOnStatusChangedListener(a);
    }
}
