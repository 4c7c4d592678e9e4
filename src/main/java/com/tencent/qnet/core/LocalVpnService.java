/*
 * Runs the test VPN on one worker thread. onStartCommand starts the thread, and run starts the
 * proxies, establishes the interface, starts the shaping helpers and then reads packets until
 * IsRunning clears. onIPPacketReceived counts and captures each of the app's packets, then
 * rewrites its addresses so it reaches a local proxy; TCP replies from the proxy are rewritten to
 * appear to come from the real peer. writeToInterface writes every result, and dispose tears
 * everything down and stops the service.
 */
package com.tencent.qnet.core;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.DelayThread;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.pcap.EthernetHeader;
import com.tencent.qnet.pcap.PcapDataHeader;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The weak-network test: a VPN for the chosen app only. Its TCP packets are turned (NAT) towards a
 * local proxy that opens protected sockets to the real peers, its UDP datagrams (DNS included) towards
 * UdpProxy's local endpoint, which sends them on through protected datagram sockets. Every packet written
 * back to the interface passes DelayThread, which applies NetworkConfig's delay, loss and bandwidth.
 */
public class LocalVpnService extends VpnService implements Runnable {

	/**
	 * Set in onCreate so other classes can reach the running service, for example for
	 * getVPNOutputStream or dumpIp.
	 */
	public static LocalVpnService Instance;
	/**
	 * Volatile because the VPN thread reads it on every loop pass while other threads write it in
	 * onStartCommand, onDestroy and dispose.
	 */
	public static volatile boolean IsRunning = false;
	// false while the float window pauses the shaping
	public static volatile boolean IsActive = true;

	/**
	 * The interface's only address. The app's packets carry it as their source, and rewritten
	 * packets are addressed to it so that the local proxies receive them.
	 */
	static final String VPN_ADDRESS = "10.8.0.2";
	static final String DEFAULT_DNS = "8.8.8.8";
	static final int MTU = 1500;

	private static ConcurrentHashMap<onStatusChangedListener, Object> m_OnStatusChangedListeners = new ConcurrentHashMap<onStatusChangedListener, Object>();

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private Thread m_VPNThread;
	private ParcelFileDescriptor m_VPNInterface;
	private FileOutputStream m_VPNOutputStream;
	private int m_LocalIP;

	private TcpProxyServer m_TcpProxyServer;
	private UdpProxy m_UdpProxy;
	private IcmpServer m_IcmpServer;
	PcapDump m_PcapDump;
	private final PcapDataHeader m_PcapDataHeader = new PcapDataHeader();

	/**
	 * One buffer for every packet read. The three header objects are views into it and are
	 * re-pointed for each packet, so a packet must be fully handled before the next read
	 * overwrites it.
	 */
	private final byte[] m_Packet = new byte[65535];
	private final IPHeader m_IPHeader = new IPHeader(m_Packet, 0);
	private final TCPHeader m_TCPHeader = new TCPHeader(m_Packet, 20);
	private final UDPHeader m_UDPHeader = new UDPHeader(m_Packet, 20);

	public interface onStatusChangedListener {
		public void onStatusChanged(String status, Boolean isRunning);

		public void onLogReceived(String logString);
	}

	public static void addOnStatusChangedListener(onStatusChangedListener listener) {
		if (!m_OnStatusChangedListeners.containsKey(listener)) {
			m_OnStatusChangedListeners.put(listener, 1);
		}
	}

	public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
		if (m_OnStatusChangedListeners.containsKey(listener)) {
			m_OnStatusChangedListeners.remove(listener);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IsRunning = true;
		// A second start command while the thread runs starts nothing new. dispose clears
		// m_VPNThread, so a later start can create a new thread.
		if (m_VPNThread == null) {
			m_VPNThread = new Thread(this, "VPNServiceThread");
			m_VPNThread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		IsRunning = false;
		if (m_VPNThread != null) {
			// The interrupt wakes the loop's sleep, which ends run through InterruptedException. A
			// blocked read ends the loop instead when IsRunning is found false after the read
			// returns.
			m_VPNThread.interrupt();
		}
		super.onDestroy();
	}

	// status changes reach the listeners on the main thread
	private void onStatusChanged(final String status, final boolean isRunning) {
		// Posted to the main looper, so listeners may touch views. Iterating the concurrent map
		// tolerates listeners being added or removed at the same time.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<onStatusChangedListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
					entry.getKey().onStatusChanged(status, isRunning);
				}
			}
		});
	}

	public void writeLog(final String format, Object... args) {
		// Formatted on the calling thread, so a bad format throws there and not on the main
		// thread.
		final String logString = String.format(format, args);
		Log.i(GlobalSettings.LOG_TAG, logString);
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<onStatusChangedListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
					entry.getKey().onLogReceived(logString);
				}
			}
		});
	}

	// the one-way ping (IcmpServer's effective ping) the configured delay already contains
	public int getPing() {
		IcmpServer icmp = m_IcmpServer;
		// Reads the field once into a local because the VPN thread sets it. The result is 0 when
		// ICMP measuring is unavailable.
		return icmp == null ? 0 : icmp.get_effective_ping();
	}

	public int getRealPing() {
		IcmpServer icmp = m_IcmpServer;
		return icmp == null ? 0 : icmp.get_ping();
	}

	public FileOutputStream getVPNOutputStream() {
		return m_VPNOutputStream;
	}

	// one pcap record: record header, link-layer header, the IP packet
	public void dumpIp(IPHeader ipHeader) {
		// The lock serialises use of the shared record header and the dump file. dispose closes
		// the dump under the same lock, so no record is written after close.
		synchronized (m_PcapDataHeader) {
			if (m_PcapDump == null)
				return;
			int len = ipHeader.getTotalLength();
			// Each record is the record header carrying the time and length, then a default
			// Ethernet header, then len bytes of the IP packet starting at its offset.
			m_PcapDataHeader.writeTimestamp();
			m_PcapDataHeader.writeLen(len);
			m_PcapDump.write(m_PcapDataHeader.getBuff());
			m_PcapDump.write(EthernetHeader.getDefault().getBuff());
			m_PcapDump.write(ipHeader.m_Data, ipHeader.m_Offset, len);
		}
	}

	@Override
	public void run() {
		try {
			writeLog("%s starting", getClass().getSimpleName());
			m_LocalIP = CommonMethods.ipStringToInt(VPN_ADDRESS);
			// Both proxies start before the interface exists, so their ports are ready when the
			// first packet is rewritten.
			m_TcpProxyServer = new TcpProxyServer(this, 0);
			m_TcpProxyServer.start();
			m_UdpProxy = new UdpProxy(this);
			m_UdpProxy.start();

			m_VPNInterface = establishVPN();
			// establishVPN returns null when no app is chosen, and Builder.establish returns null
			// when the app has not been prepared for VPN use. The finally block still runs
			// dispose.
			if (m_VPNInterface == null) {
				writeLog("the VPN interface could not be established");
				return;
			}
			// Reads and writes share one descriptor. The output stream is also handed out through
			// getVPNOutputStream.
			m_VPNOutputStream = new FileOutputStream(m_VPNInterface.getFileDescriptor());
			FileInputStream in = new FileInputStream(m_VPNInterface.getFileDescriptor());

			// The shaping threads must run before packets flow, because writeToInterface hands
			// packets to DelayThread.
			startShaping();
			onStatusChanged(getString(R.string.app_name) + " VPN connected", true);

			int size;
			// Each read returns one whole IP packet. The loop ends when IsRunning clears or the
			// descriptor reports end of stream.
			while (IsRunning && (size = in.read(m_Packet)) >= 0) {
				if (size > 0) {
					onIPPacketReceived(size);
				} else {
					Thread.sleep(5);// a non-blocking interface with nothing to read
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (Throwable e) {
			// Any other failure is logged. The finally block tears everything down in every case.
			writeLog("VPN error: %s", e);
		} finally {
			dispose();
		}
	}

	/**
	 * Returns null when no app is chosen. A package that is not installed makes
	 * addAllowedApplication throw, and run logs that as a VPN error.
	 */
	private ParcelFileDescriptor establishVPN() throws Exception {
		AppInfo app = AppProxyManager.Instance == null ? null : AppProxyManager.Instance.getProxyApp();
		if (app == null) {
			writeLog("no app is chosen for the test");
			return null;
		}
		Builder builder = new Builder();
		builder.setMtu(MTU);
		// The /32 address makes the interface a single host, and the default route sends all of
		// the allowed app's IPv4 traffic into it.
		builder.addAddress(VPN_ADDRESS, 32);
		builder.addRoute("0.0.0.0", 0);
		for (String dns : getDnsServers()) {
			builder.addDnsServer(dns);
		}
		// only the app under test goes through the VPN
		builder.addAllowedApplication(app.getPkgName());
		builder.setSession(getString(R.string.app_name));
		writeLog("routing %s (%s) through %s", app.getAppLabel(), app.getPkgName(), VPN_ADDRESS);
		return builder.establish();
	}

	// the DNS servers of the network in use, else a public one
	private String[] getDnsServers() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Uses only the first IPv4 resolver of the active network; IPv6 resolvers are skipped.
			// Any exception falls back to the default resolver.
			LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
			if (lp != null) {
				for (InetAddress address : lp.getDnsServers()) {
					if (address instanceof Inet4Address)
						return new String[]{address.getHostAddress()};
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[]{DEFAULT_DNS};
	}

	private void startShaping() {
		// Counters are reset and the delay and config-change threads started before any packet
		// arrives. dispose stops these threads in the same order.
		StatManager.Instance.reset();
		DelayThread.Instance.Start();
		NetConfigChange.Instance.start();

		try {
			// ICMP measuring is optional: if it cannot start, getPing and getRealPing return 0 and
			// shaping goes on.
			m_IcmpServer = new IcmpServer();
			m_IcmpServer.start();
		} catch (Throwable e) {
			m_IcmpServer = null;
			writeLog("ping unavailable (%s): running with ping 0", e);
		}

		// Captures only when capture is enabled. PcapDump.DUMP is raised only after the file has
		// opened.
		if (GlobalSettings.getInstance().dumpPcap()) {
			PcapDump dump = new PcapDump(getString(R.string.app_name));
			if (dump.open()) {
				m_PcapDump = dump;
				PcapDump.DUMP = true;
				writeLog("capturing packets in %s", getExternalCacheDir());
			} else {
				writeLog("packet capture could not be opened in %s", getExternalCacheDir());
			}
		}
	}

	void onIPPacketReceived(int size) throws IOException {
		IPHeader ipHeader = m_IPHeader;
		// Drops anything shorter than a minimal IPv4 header, any packet whose version nibble is
		// not 4 (0x45 passes, an IPv6 0x60 does not), and any packet not sent from the interface
		// address.
		if (size < 20 || (m_Packet[0] & 0xF0) != 0x40 || ipHeader.getSourceIP() != m_LocalIP)
			return;// IPv4 from the app only
		int ipHeaderLength = ipHeader.getHeaderLength();
		// Only TCP and UDP are handled; packets of other protocols are neither counted nor written
		// back.
		switch (ipHeader.getProtocol()) {
		case IPHeader.TCP:
			TCPHeader tcpHeader = m_TCPHeader;
			// The offset follows the actual IP header length, so IP options are skipped correctly.
			tcpHeader.m_Offset = ipHeaderLength;
			// A packet from the proxy's port is the proxy answering the app, because the app's
			// forwarded packets are addressed to that port with the real peer as their source.
			if (tcpHeader.getSourcePort() == m_TcpProxyServer.Port) {
				// the proxy answers the app: the packet takes the real peer's address again
				TcpProxyServer.Session session = m_TcpProxyServer.getSession(tcpHeader.getDestinationPort());
				if (session == null) {
					writeLog("no session for %s %s", ipHeader, tcpHeader);
					return;
				}
				ipHeader.setSourceIP(session.RemoteIP);
				tcpHeader.setSourcePort(session.RemotePort);
				ipHeader.setDestinationIP(m_LocalIP);
				// Addresses and ports are part of the TCP checksum's pseudo-header, so every
				// rewrite needs a new checksum.
				CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
				writeIncoming(m_Packet, size, NetworkConfig.TCP);
			} else {
				// the app's packet: turn it towards the local proxy
				int remoteIP = ipHeader.getDestinationIP();
				// Ports are signed shorts here. The log masks them with 0xFFFF, so port 50000,
				// stored as -15536, prints correctly.
				short remotePort = tcpHeader.getDestinationPort();
				TcpProxyServer.Session session = m_TcpProxyServer.getSession(tcpHeader.getSourcePort());
				// Creates a new session when the app's port is new or has been reused for a
				// different peer.
				if (session == null || session.RemoteIP != remoteIP || session.RemotePort != remotePort) {
					session = m_TcpProxyServer.createSession(tcpHeader.getSourcePort(), remoteIP, remotePort);
				}
				session.LastNanoTime = System.nanoTime();
				session.PacketSent++;
				// The payload size, which is 0 for a bare SYN or ACK.
				int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();
				// The host is read once per session, from the first packet with a payload. If no
				// host is found there, the peer's dotted address is used.
				if (session.RemoteHost == null && tcpDataSize > 0) {
					// the first bytes: the host of an HTTP request or a TLS ClientHello
					String host = HttpHostHeaderParser.parseHost(m_Packet, ipHeaderLength + tcpHeader.getHeaderLength(), tcpDataSize);
					session.RemoteHost = host != null ? host : CommonMethods.ipIntToString(remoteIP);
					writeLog("TCP %s:%d host %s", CommonMethods.ipIntToString(remoteIP), remotePort & 0xFFFF, session.RemoteHost);
				}
				session.BytesSent += tcpDataSize;
				// Counted and captured before the rewrite, so the statistics and the capture show
				// the real destination.
				onOutgoing(ipHeader, size);

				// The source becomes the peer and the destination the local proxy. The app's
				// source port is kept, because the reply branch above uses it as the session key.
				ipHeader.setSourceIP(remoteIP);
				ipHeader.setDestinationIP(m_LocalIP);
				tcpHeader.setDestinationPort(m_TcpProxyServer.Port);
				CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
				// Marked as upward traffic, so DelayThread shapes it as TCP when the profile
				// selects TCP.
				writeToInterface(m_Packet, size, true, NetworkConfig.TCP);
			}
			break;
		case IPHeader.UDP:
			UDPHeader udpHeader = m_UDPHeader;
			udpHeader.m_Offset = ipHeaderLength;
			onOutgoing(ipHeader, size);
			// the app's datagram: turn it towards the proxy's local endpoint, as TCP is turned
			int udpRemoteIP = ipHeader.getDestinationIP();
			// The session is recorded from the original addresses and ports, before the lines
			// below overwrite them.
			m_UdpProxy.addSession(ipHeader, udpHeader);
			ipHeader.setSourceIP(udpRemoteIP);
			ipHeader.setDestinationIP(m_LocalIP);
			// The port changes as well, so the datagram reaches UdpProxy's endpoint with the real
			// peer as its source.
			udpHeader.setDestinationPort(m_UdpProxy.Port);
			CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
			writeToInterface(m_Packet, size, true, NetworkConfig.UDP);
			break;
		}
	}

	private void onOutgoing(IPHeader ipHeader, int size) {
		// StatManager is shared, so its counters are updated under its own lock.
		synchronized (StatManager.Instance) {
			StatManager.Instance.OutPackage(ipHeader.getDestinationIP(), size);
		}
		dumpIp(ipHeader);
	}

	// a packet from a peer to the app (its source is the peer)
	void writeIncoming(byte[] packet, int size, int protocol) throws IOException {
		// Creates a fresh header view because packet need not be m_Packet.
		IPHeader ipHeader = new IPHeader(packet, 0);
		synchronized (StatManager.Instance) {
			StatManager.Instance.InPackage(ipHeader.getSourceIP(), size);
		}
		writeToInterface(packet, size, false, protocol);
	}

	// shaped by DelayThread for the protocols the profile selects, unless the float window paused it
	void writeToInterface(byte[] packet, int size, boolean isUp, int protocol) throws IOException {
		// Protocol is a bitmask, so a profile that shapes only TCP lets UDP bypass DelayThread.
		// Shaping is also skipped while IsActive is false.
		if (IsActive && (NetworkConfig.Instance().Protocol & protocol) != 0) {
			DelayThread.Instance.Send(packet, 0, size, isUp, 0);
		} else {
			// Downward packets are captured here; upward ones were already captured in onOutgoing
			// before their rewrite.
			if (!isUp)
				dumpIp(new IPHeader(packet, 0));
			m_VPNOutputStream.write(packet, 0, size);
		}
	}

	private void dispose() {
		// Stops the read loop when dispose is reached another way, and tells other classes the
		// service is down.
		IsRunning = false;
		if (m_TcpProxyServer != null) {
			m_TcpProxyServer.stop();
			m_TcpProxyServer = null;
		}
		if (m_UdpProxy != null) {
			m_UdpProxy.stop();
			m_UdpProxy = null;
		}
		DelayThread.Instance.Stop();
		NetConfigChange.Instance.stop();
		if (m_IcmpServer != null) {
			m_IcmpServer.stop();
		}
		// The static flag drops first, then the dump is closed under the lock that dumpIp holds
		// while writing.
		PcapDump.DUMP = false;
		synchronized (m_PcapDataHeader) {
			if (m_PcapDump != null) {
				m_PcapDump.close();
				m_PcapDump = null;
			}
		}
		try {
			if (m_VPNInterface != null) {
				m_VPNInterface.close();
				m_VPNInterface = null;
			}
		} catch (Exception e) {
			// A close error is printed but not rethrown, so the rest of the teardown still runs.
			e.printStackTrace();
		}
		// Lets a later onStartCommand start a new thread.
		m_VPNThread = null;
		writeLog("%s stopped", getClass().getSimpleName());
		onStatusChanged(getString(R.string.app_name) + " VPN disconnected", false);
		// Stops the service itself; onDestroy then finds m_VPNThread already null and interrupts
		// nothing.
		stopSelf();
	}
}
