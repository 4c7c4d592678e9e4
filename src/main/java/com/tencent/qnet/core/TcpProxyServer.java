package com.tencent.qnet.core;

import com.tencent.qnet.tcpip.CommonMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local end of the TCP NAT: LocalVpnService turns the app's TCP packets towards this server;
 * each connection it accepts is joined to a protected socket to the peer the app meant.
 */
public class TcpProxyServer implements Runnable {
	static final int MAX_SESSION_COUNT = 200;
	static final long SESSION_TIMEOUT_NS = 120 * 1000000000L;
	static final int CONNECT_TIMEOUT_MS = 10000;

	// the app's TCP connection, known by its source port
	public static class Session {
		public int RemoteIP;
		public short RemotePort;
		public String RemoteHost;
		public int PacketSent;
		public int BytesSent;
		public long LastNanoTime;
	}

	public short Port;

	private final LocalVpnService m_Service;
	private final ServerSocket m_ServerSocket;
	private final ConcurrentHashMap<Integer, Session> m_Sessions = new ConcurrentHashMap<Integer, Session>();
	private final ConcurrentHashMap<Socket, Object> m_Sockets = new ConcurrentHashMap<Socket, Object>();
	private volatile boolean m_Stopped;

	public TcpProxyServer(LocalVpnService service, int port) throws IOException {
		m_Service = service;
		m_ServerSocket = new ServerSocket();
		m_ServerSocket.bind(new InetSocketAddress(port));
		Port = (short) m_ServerSocket.getLocalPort();
	}

	public void start() {
		Thread thread = new Thread(this, "TcpProxyServerThread");
		thread.start();
	}

	public void stop() {
		m_Stopped = true;
		try {
			m_ServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Socket socket : m_Sockets.keySet()) {
			closeQuietly(socket);
		}
	}

	public Session getSession(short localPort) {
		return m_Sessions.get(localPort & 0xFFFF);
	}

	public Session createSession(short localPort, int remoteIP, short remotePort) {
		if (m_Sessions.size() > MAX_SESSION_COUNT) {
			long now = System.nanoTime();
			for (Iterator<Map.Entry<Integer, Session>> it = m_Sessions.entrySet().iterator(); it.hasNext(); ) {
				if (now - it.next().getValue().LastNanoTime > SESSION_TIMEOUT_NS)
					it.remove();
			}
		}
		Session session = new Session();
		session.RemoteIP = remoteIP;
		session.RemotePort = remotePort;
		session.LastNanoTime = System.nanoTime();
		m_Sessions.put(localPort & 0xFFFF, session);
		return session;
	}

	@Override
	public void run() {
		while (!m_Stopped) {
			try {
				final Socket client = m_ServerSocket.accept();
				new Thread("TcpTunnel-" + client.getPort()) {
					@Override
					public void run() {
						tunnel(client);
					}
				}.start();
			} catch (IOException e) {
				if (!m_Stopped)
					e.printStackTrace();
			}
		}
	}

	// joins the app's connection to the peer; each direction is copied until its end
	void tunnel(Socket client) {
		m_Sockets.put(client, 1);
		Socket remote = null;
		try {
			Session session = getSession((short) client.getPort());
			if (session == null) {
				m_Service.writeLog("TCP connection from port %d has no session", client.getPort());
				return;
			}
			remote = SocketChannel.open().socket();
			m_Sockets.put(remote, 1);
			if (!m_Service.protect(remote)) {
				m_Service.writeLog("TCP socket could not be protected");
				return;
			}
			remote.connect(new InetSocketAddress(CommonMethods.ipIntToInet4Address(session.RemoteIP),
					session.RemotePort & 0xFFFF), CONNECT_TIMEOUT_MS);
			final Socket from = remote;
			final Socket to = client;
			Thread down = new Thread("TcpTunnelDown-" + client.getPort()) {
				@Override
				public void run() {
					pump(from, to);
				}
			};
			down.start();
			pump(client, remote);
			down.join();
		} catch (Exception e) {
			m_Service.writeLog("TCP tunnel for port %d: %s", client.getPort(), e);
		} finally {
			closeQuietly(client);
			closeQuietly(remote);
		}
	}

	private void pump(Socket from, Socket to) {
		byte[] buffer = new byte[16 * 1024];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// a reset or a stop: the other direction ends too
			closeQuietly(from);
			closeQuietly(to);
		}
	}

	private void closeQuietly(Socket socket) {
		if (socket == null)
			return;
		m_Sockets.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
