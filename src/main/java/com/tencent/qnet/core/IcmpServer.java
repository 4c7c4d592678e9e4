/*
 * Measures round-trip time to the current main address reported by StatManager, using native ICMP
 * calls on a background thread. start spawns the thread, whose run opens and protects the socket,
 * then pings about once a second until stop clears the running flag and closes the socket. Each
 * ping updates the latest reading and, for the first few samples per address, a running average.
 * Both are reset when the main address changes.
 */
package com.tencent.qnet.core;

import com.tencent.qnet.net.StatManager;

public class IcmpServer implements Runnable {
	private Thread m_thread;
	private volatile boolean m_isRunning = false;
	
	volatile int m_socket = 0;
	private int m_main_ip = 0;
	
	private int m_real_ping = 0;
	private int m_effective_ping = 0;//在5次统计时间里。取实测Ping的均值。
	private int m_ping_count = 0;

	private long m_last_ping_time = 0;
	
	static {
		// Loads the native library behind the icmp* methods. This runs once when the class is
		// initialized, before any native call.
		System.loadLibrary(decodeString("".toCharArray()).intern());
	}
	
	public void start()
	{
		m_thread = new Thread(this);
		m_thread.setName(IcmpServer.class.getSimpleName());
		m_thread.start();
	}
	
	public void stop()
	{
		m_isRunning = false;
		
		// stop may run on a different thread from run, so the socket field is volatile. Zeroing it
		// after the close marks it as closed.
		if(m_socket > 0){
			icmpClose(m_socket);
			m_socket = 0;
		}
	}
	
	public int get_ping()
	{
		return m_real_ping;
	}
	
	public int get_main_ip()
	{
		return m_main_ip;
	}
	
	public int get_effective_ping()
	{
		return m_effective_ping;
	}
	
	private void update_main_ip(){
		int main_ip = StatManager.Instance.get_main_ip();
		if(main_ip <= 0)return;
		
		if(m_main_ip != main_ip){
			//主地址在变化，把那些统计信息，清空掉。
			m_ping_count = 0;
			m_real_ping = 0;
			m_effective_ping = 0;
			
			m_main_ip = main_ip;
		}
		
		icmpPing(m_socket, m_main_ip);
		m_real_ping = icmpTryGetPing(m_main_ip);
		
		// Accepts readings from 1 to 499 ms, and at most six per address, since the count stops
		// growing at 6. Each reading adds half its value plus 3 to a running mean; for example,
		// readings of 100 then 80 give (50+3)/1 = 53, then (40+3+53)/2 = 48.
		if(m_real_ping > 0 && m_real_ping < 500 && m_ping_count <= 5){
			m_effective_ping = (m_real_ping/2+3+m_effective_ping*m_ping_count)/(++m_ping_count);
		}
	}
	
	@Override
	public void run() {
		try {
			m_isRunning = true;
			m_socket = icmpSocket();
			if(m_socket <= 0)return;
			
			LocalVpnService.Instance.protect(m_socket);
			
			//每1秒PING一次。
			int interval_ms = 1000;
			// The loop wakes every 100 ms and pings only when more than 1000 ms have passed since
			// the last ping, so stop takes effect within about one sleep or one ping.
			while(m_isRunning){
				long now = System.currentTimeMillis();
				if(now - m_last_ping_time > interval_ms){
					update_main_ip();
					m_last_ping_time = now;
				}else{
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(m_socket > 0)icmpClose(m_socket);
		}
	}

	public static native int icmpSocket();
	public static native void icmpClose(int sock);
	public static native int icmpPing(int sock, int unIPAddr);

	public static native int icmpTryGetPing(int unIPAddr);
	public static native int icmpTryGetPingCount(int unIPAddr);
	
	
	class PingInfo{
		int Ping;
		int PingCount;
		int ToPingCount;
		int Count;
	}

	private static String decodeString(char[] dst) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < dst.length; i++) {
    		switch(i%4){
    		case 0:
    			stringBuilder.append((char)(dst[i]^0x496e4));
    			break;
    		case 1:
    			stringBuilder.append((char)(dst[i]^0x59c236ff));
    			break;
    		case 2:
    			stringBuilder.append((char)(dst[i]^0x461b8881));
    			break;
    		default:
    			stringBuilder.append((char)(~dst[i]));
    			break;
    		}
    	}
		return stringBuilder.toString();
	}
}
