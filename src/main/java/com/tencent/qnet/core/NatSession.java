/*
 * Holds one flow's local and remote address and port, plus usage fields, and computes the integer
 * key that NatSessionManager stores it under. The key is fixed at construction from the four
 * endpoint values, so changing those public fields later leaves the key unchanged.
 */
package com.tencent.qnet.core;

public class NatSession {
	public int RemoteIP;
	public int RemotePort;
	public int LocalIP;
	public int LocalPort;
	public int PacketSent;
	public long LastNanoTime;
	public int BytesSent;
	
	private int m_key;

	public NatSession(int localIP, int localPort, int remoteIP, int remotePort) {
		this.LocalIP = localIP;
		this.LocalPort = localPort;
		this.RemoteIP = remoteIP;
		this.RemotePort = remotePort;
		m_key = keyOf(LocalIP, LocalPort, RemoteIP, RemotePort);
	}

	// the same flow gives the same key; its order tells swapped ports apart
	static int keyOf(int localIP, int localPort, int remoteIP, int remotePort) {
		// Uses plain int arithmetic, which wraps on overflow. For example, keyOf(1, 2, 3, 4) =
		// ((1*31+2)*31+3)*31+4 = 31810.
		return ((localIP * 31 + localPort) * 31 + remoteIP) * 31 + remotePort;
	}
	
	public int getKey(){
		return m_key;
	}

	private static String decodeString(char[] dst) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < dst.length; i++) {
    		switch(i%4){
    		case 0:
    			stringBuilder.append((char)(dst[i]^0x4c85f));
    			break;
    		case 1:
    			stringBuilder.append((char)(dst[i]^0x59d19fe5));
    			break;
    		case 2:
    			stringBuilder.append((char)(dst[i]^0x7b0fd77c));
    			break;
    		default:
    			stringBuilder.append((char)(~dst[i]));
    			break;
    		}
    	}
		return stringBuilder.toString();
	}
}
