package com.tencent.qnet.core;

import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's UDP (DNS included): LocalVpnService turns each datagram towards this proxy's local
 * endpoint, which sends it on through the NatSessionManager session's protected datagram socket;
 * the peer's answers come back to the app as IP packets.
 */
public class UdpProxy implements Runnable {
	public short Port;

	private final LocalVpnService m_Service;
	private final DatagramSocket m_LocalSocket;
	// the sessions by what the local endpoint sees of them: the peer's IP and the app's port
	private final ConcurrentHashMap<Long, NatSession> m_Sessions = new ConcurrentHashMap<Long, NatSession>();
	private final ConcurrentHashMap<Integer, DatagramSocket> m_Sockets = new ConcurrentHashMap<Integer, DatagramSocket>();
	private volatile boolean m_Stopped;

	public UdpProxy(LocalVpnService service) throws IOException {
		m_Service = service;
		m_LocalSocket = new DatagramSocket(0);
		Port = (short) m_LocalSocket.getLocalPort();
	}

	public void start() {
		Thread thread = new Thread(this, "UdpProxyThread");
		thread.start();
	}

	// the app's datagram, before it is turned towards the local endpoint
	public void addSession(IPHeader ipHeader, UDPHeader udpHeader) {
		NatSession session = NatSessionManager.getSession(ipHeader, udpHeader);
		if (session == null) {
			session = NatSessionManager.createSession(ipHeader, udpHeader);
		}
		m_Sessions.put(keyOf(session.RemoteIP, session.LocalPort), session);
	}

	private static long keyOf(int remoteIP, int localPort) {
		return ((remoteIP & 0xFFFFFFFFL) << 16) | (localPort & 0xFFFF);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[65507];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		while (!m_Stopped) {
			try {
				m_LocalSocket.receive(datagram);
				int remoteIP = CommonMethods.readInt(datagram.getAddress().getAddress(), 0);
				NatSession session = m_Sessions.get(keyOf(remoteIP, datagram.getPort()));
				if (session == null) {
					m_Service.writeLog("UDP datagram from port %d has no session", datagram.getPort());
					continue;
				}
				send(session, buffer, datagram.getLength());
			} catch (IOException e) {
				if (!m_Stopped)
					m_Service.writeLog("UDP proxy: %s", e);
			}
		}
	}

	void send(NatSession session, byte[] data, int dataLength) throws IOException {
		session.LastNanoTime = System.nanoTime();
		DatagramSocket socket = m_Sockets.get(session.getKey());
		if (socket == null) {
			socket = new DatagramSocket();
			if (!m_Service.protect(socket)) {
				socket.close();
				m_Service.writeLog("UDP socket could not be protected");
				return;
			}
			m_Sockets.put(session.getKey(), socket);
			startReceiver(session, socket);
		}
		session.PacketSent++;
		session.BytesSent += dataLength;
		socket.send(new DatagramPacket(data, 0, dataLength,
				CommonMethods.ipIntToInet4Address(session.RemoteIP), session.RemotePort));
	}

	public void stop() {
		m_Stopped = true;
		m_LocalSocket.close();
		for (DatagramSocket socket : m_Sockets.values()) {
			socket.close();
		}
	}

	private void startReceiver(final NatSession session, final DatagramSocket socket) {
		Thread thread = new Thread("UdpReceiver-" + session.LocalPort) {
			@Override
			public void run() {
				receive(session, socket);
			}
		};
		thread.start();
	}

	// answers until the session has been idle for NatSessionManager's timeout
	void receive(NatSession session, DatagramSocket socket) {
		byte[] buffer = new byte[65507];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		try {
			socket.setSoTimeout((int) (NatSessionManager.SESSION_TIMEOUT_NS / 1000000L));
			while (!m_Stopped) {
				try {
					socket.receive(datagram);
				} catch (SocketTimeoutException e) {
					if (System.nanoTime() - session.LastNanoTime > NatSessionManager.SESSION_TIMEOUT_NS)
						break;
					continue;
				}
				int dataLength = datagram.getLength();
				byte[] packet = new byte[20 + UDPHeader.HEADER_LENGTH + dataLength];
				IPHeader ipHeader = new IPHeader(packet, 0);
				ipHeader.Default();
				ipHeader.setTotalLength(packet.length);
				ipHeader.setProtocol(IPHeader.UDP);
				ipHeader.setSourceIP(session.RemoteIP);
				ipHeader.setDestinationIP(session.LocalIP);
				UDPHeader udpHeader = new UDPHeader(packet, 20);
				udpHeader.setSourcePort((short) session.RemotePort);
				udpHeader.setDestinationPort((short) session.LocalPort);
				udpHeader.setTotalLength(UDPHeader.HEADER_LENGTH + dataLength);
				System.arraycopy(buffer, 0, packet, 20 + UDPHeader.HEADER_LENGTH, dataLength);
				CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
				m_Service.writeIncoming(packet, packet.length, NetworkConfig.UDP);
			}
		} catch (IOException e) {
			if (!m_Stopped)
				m_Service.writeLog("UDP %s:%d: %s", CommonMethods.ipIntToString(session.RemoteIP), session.RemotePort, e);
		} finally {
			m_Sockets.remove(session.getKey(), socket);
			m_Sessions.remove(keyOf(session.RemoteIP, session.LocalPort), session);
			socket.close();
		}
	}
}
