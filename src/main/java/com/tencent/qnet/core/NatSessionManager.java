/*
 * Keeps a process-wide table of NatSession objects, keyed by NatSession.keyOf and built from the
 * IP and UDP headers of packets. createSession inserts sessions, the getSession overloads look
 * them up and refresh their timestamps, and clearExpiredSessions drops those idle for over a
 * minute. The table is a static SparseArray, so every caller shares it.
 */
package com.tencent.qnet.core;

import android.util.SparseArray;

import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

public class NatSessionManager {
	static final int MAX_SESSION_COUNT = 60;
	/**
	 * Sixty seconds in nanoseconds, compared against differences of System.nanoTime values.
	 */
	static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;

	static final SparseArray<NatSession> Sessions = new SparseArray<NatSession>();
	
	public static NatSession getSession(int key) {
		NatSession session = Sessions.get(key);
		if (session != null) {
			session.LastNanoTime = System.nanoTime();
		}
		return session;
	}
	
	public static NatSession getSession(IPHeader ipHeader,UDPHeader udpHeader) {
		// Ports are masked to their low 16 bits exactly as createSession does, so a lookup finds
		// the key the session was stored under.
		int ipKey = NatSession.keyOf(ipHeader.getSourceIP(), udpHeader.getSourcePort() & 0xFFFF,
				ipHeader.getDestinationIP(), udpHeader.getDestinationPort() & 0xFFFF);
		NatSession session = Sessions.get(ipKey);
		if (session != null) {
			session.LastNanoTime = System.nanoTime();
		}
		return session;
	}

	public static int getSessionCount() {
		return Sessions.size();
	}

	static void clearExpiredSessions() {
		long nanoTime = System.nanoTime();
		// Walks from the end so that removeAt does not shift entries still to be visited.
		for (int i = Sessions.size() - 1; i >= 0; i--) {
			NatSession session = Sessions.valueAt(i);
			if (nanoTime - session.LastNanoTime > SESSION_TIMEOUT_NS) {
				Sessions.removeAt(i);
			}
		}
	}

	public static NatSession createSession(IPHeader ipHeader,UDPHeader udpHeader) {
		// Expired sessions are swept only once more than 60 exist. An existing session with the
		// same key is replaced by put.
		if (Sessions.size() > MAX_SESSION_COUNT) {
			clearExpiredSessions();//清除过期的会话
		}
		
		int sourcePort = udpHeader.getSourcePort() & 0xFFFF;
		int destinationPort = udpHeader.getDestinationPort() & 0xFFFF;
		
		NatSession session = new NatSession(ipHeader.getSourceIP(), sourcePort, ipHeader.getDestinationIP(), destinationPort);
		int key = session.getKey();
		session.LastNanoTime = System.nanoTime();
		Sessions.put(key, session);
		return session;
	}
	
	private static String decodeString(char[] dst) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < dst.length; i++) {
    		switch(i%4){
    		case 0:
    			stringBuilder.append((char)(dst[i]^0x572c9));
    			break;
    		case 1:
    			stringBuilder.append((char)(dst[i]^0x5a0bc0ba));
    			break;
    		case 2:
    			stringBuilder.append((char)(dst[i]^0xa2261997));
    			break;
    		default:
    			stringBuilder.append((char)(~dst[i]));
    			break;
    		}
    	}
		return stringBuilder.toString();
	}
}
