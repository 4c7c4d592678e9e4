/*
 * Holds outgoing and incoming packets until they are due, then writes them to the VPN output
 * stream, with an optional throughput cap. Send either drops a packet or queues a timestamped copy
 * on the up or down priority queue. Start launches two threads that run the same loop, and each
 * picks its queue by thread name. Each loop sends due packets while a byte budget, refilled every
 * 100 ms, allows it, then sleeps 1 ms. Stop only clears the shared volatile flag that both loops
 * check.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.PriorityBlockingQueue;

public class DelayThread implements Runnable {
	public static DelayThread Instance=new DelayThread();	
	protected Thread m_upThread;
	protected PriorityBlockingQueue<DelayPacket> m_upQueue;
	protected Thread m_downThread;
	protected PriorityBlockingQueue<DelayPacket> m_downQueue;		
	protected volatile boolean m_isRunning;		
	
	SimpleDateFormat dateformat = new SimpleDateFormat(decodeText("").intern());
	private DelayThread(){
		m_upQueue=new PriorityBlockingQueue<DelayPacket>();
		m_downQueue=new PriorityBlockingQueue<DelayPacket>(); 
		m_isRunning=true;
	}
	public void Send(byte[] buffer,int offset, int length,boolean is_up,int realDelay) throws IOException{		
		
		NetworkConfig config=NetworkConfig.Instance();
		// Loss is decided before anything is copied, so a dropped packet allocates nothing and
		// never reaches a queue.
		if(config.needDrop(is_up)){
			return;
		}
		
		PriorityBlockingQueue<DelayPacket> queue=is_up?m_upQueue:m_downQueue;
		int delay=config.getDelay(is_up);
		int internalDelay=LocalVpnService.Instance.getPing();
		// The ping that LocalVpnService reports is already part of the real path, so only the
		// remainder is added, floored at 0: a configured 300 ms with a 120 ms ping waits 180 ms,
		// and a 400 ms ping waits 0.
		delay = (delay<=internalDelay)?0 : delay-internalDelay;		
		byte[] packet=new byte[length];
		
		// The queue keeps its own copy of the bytes, independent of later changes to buffer.
		System.arraycopy(buffer, offset, packet, 0, length);		
		long sendTime=System.currentTimeMillis()+delay;
		
		queue.add(new DelayPacket(packet, sendTime));
	}		
	public void Start(){
		m_isRunning=true;
		// Each call creates two new threads sharing this object's queues and flag.
		m_upThread=new Thread(this);
		m_upThread.setName(decodeText("").intern());
		m_upThread.start();
		
		m_downThread=new Thread(this);
		m_downThread.setName(decodeText("").intern());	
		m_downThread.start();
	}
	public void Stop(){
		m_isRunning=false; 
	}	
	@Override
	public void run() {		
		
		PriorityBlockingQueue<DelayPacket> queue=null;		
		NetworkConfig config=NetworkConfig.Instance();
		// The thread name set in Start decides which queue this loop serves.
		boolean isUp=Thread.currentThread().getName()==decodeText("").intern();
		queue=isUp? m_upQueue:m_downQueue;				
		int bps = 0;
		long lastTime = System.currentTimeMillis();
		int bytesLeft = 0;
		
		try{			
			while(m_isRunning){
				int sleep_ms = 1;

				//如果定要控制带宽
				while ( m_isRunning){
				// Kbps times 128 gives bytes per second, and times 100/1000 gives bytes per 100 ms
				// slot; for example, 1000 Kbps gives 1000*128*100/1000 = 12800 bytes per slot. A
				// value of 0 means no cap.
				if(isUp && config.OutBandwidth > 0)
					bps = config.OutBandwidth * 128 * 100 / 1000;
				else if(!isUp && config.InBandwidth >0)
					bps = config.InBandwidth * 128 *100 /1000;
				else
					bps = 0;

				long currTime = System.currentTimeMillis();

				// refill the byte budget once per elapsed 100 ms slot
				while(currTime - lastTime > 100){
					lastTime += 100;
					// A positive leftover is replaced, not carried, so unused budget never bursts
					// later. A deficit is paid from the next slot: -500 plus 12800 leaves 12300.
					if(bytesLeft > 0 || bps <= 0)
						bytesLeft = bps;
					else
						bytesLeft += bps;
				}

				// The budget is spent, so the loop stops sending until a later pass refills it.
				if(bps > 0 && bytesLeft <= 0)
					break;

				DelayPacket packet = queue.peek();
				if(packet == null)
					break;

				int packet_len = packet.Packet.length;
				// The head is the earliest due packet, so if it is not yet due, none of the others
				// are either.
				if(currTime < packet.SendTime)
					break;
				
				packet=queue.poll();				
				try {
					// Only downstream packets are handed to the capture, and only when
					// PcapDump.DUMP is set.
					if(!isUp && PcapDump.DUMP)
					{
						LocalVpnService.Instance.dumpIp(new IPHeader(packet.Packet,0));
					}
					
					LocalVpnService.Instance.getVPNOutputStream().write(packet.Packet);
					
					// A packet goes out whenever any budget is left, whatever its size, so the
					// budget can go negative by up to one packet.
					if(bps > 0)
						bytesLeft -= packet_len;
				}catch (Exception e) {
					e.printStackTrace();
					break;
				}

				}

				// Sleeping 1 ms keeps an idle or throttled loop from spinning.
				Thread.sleep(sleep_ms);
			}						
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG,decodeText("").intern()+e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private void write_log(NetLog log,byte[] packet) {
		IPHeader ip = new IPHeader(packet, 0);
		if (ip.getProtocol() == IPHeader.TCP) {
			// The transport header is read at byte 20, the size of an IPv4 header without options.
			write_tcp(log,ip, new TCPHeader(packet, 20));
		} else if (ip.getProtocol() == IPHeader.UDP) {
			write_udp(log,ip, new UDPHeader(packet, 20));
		}
	}

	private void write_tcp(NetLog log,IPHeader ip, TCPHeader tcp) {
		String line = String.format(decodeText("").intern(), 
				dateformat.format(System.currentTimeMillis()),
				CommonMethods.ipIntToString(ip.getSourceIP()),
				CommonMethods.ipIntToString(ip.getDestinationIP()),
				tcp.getSourcePort() & 0xFFFF, 
				tcp.getDestinationPort() & 0xFFFF,
				ip.getDataLength() - tcp.getHeaderLength(),
				tcp.getTypeStr(),
				tcp.getSeqID() & 0xFFFFFFFFL,				
				tcp.getAckID() & 0xFFFFFFFFL);
		log.write(line);
	}
	private void write_udp(NetLog log,IPHeader ip, UDPHeader udp) {
		// UDP rows fill the TCP-only columns with an empty flag string and zero sequence numbers,
		// so both kinds of row share one layout.
		String line = String.format(decodeText("").intern(), 
				dateformat.format(System.currentTimeMillis()),
				CommonMethods.ipIntToString(ip.getSourceIP()),
				CommonMethods.ipIntToString(ip.getDestinationIP()),
				udp.getSourcePort() & 0xFFFF, 
				udp.getDestinationPort() & 0xFFFF,
				udp.getTotalLength() - UDPHeader.HEADER_LENGTH,
				"",
				0,
				0);
		log.write(line);
	}

    /**
     * This uses the same per-position XOR and inversion scheme as the other decoders, with its own
     * constants.
     */
    private static String decodeText(String input)
    {
        StringBuilder builder=new StringBuilder();
        char[] encodeChars=input.toCharArray();
        for(int i=0;i<encodeChars.length;i++)
        {
            int t = i % 4;
            switch(t){
                case 0:
                    builder.append((char)(encodeChars[i]^0x29f83));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x56bba555));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0xabc419fe));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }
}
