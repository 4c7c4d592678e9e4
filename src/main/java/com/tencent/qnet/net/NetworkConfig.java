/*
 * A single shared set of emulation settings whose public fields other classes read and write
 * directly, plus the drop and delay decisions drawn from them. Each direction has a buffer of
 * 10000 random bytes read by index. updateIndex refills a buffer and resets its index once the
 * index runs past the end. needDrop consumes a byte and advances the index, while getDelay reads
 * the current byte without advancing.
 */
package com.tencent.qnet.net;

import java.util.Random;

public class NetworkConfig {	
	public static final int TCP=0x01;
	public static final int UDP=0x02;
	
	public int InDelay;	
	public int OutDelay;
	
	public int InRate;	
	public int OutRate;
	
	public int InBandwidth; // Kbps
	public int OutBandwidth; // Kbps
	
	public int InDelayBias; 
	public int OutDelayBias;
       
    public int InLoss;
    public int OutLoss;
    
    public int InPass;
    public int OutPass;
    
	public int Protocol;
	
	
	private static NetworkConfig s_instance = new NetworkConfig();

	private Random  m_rand = new Random();
    private int     m_upIndex = 0;
	private byte[]  m_upRand = new byte[10000];
    private int     m_downIndex = 0;
	private byte[]  m_downRand = new byte[10000];

	private NetworkConfig(){
		m_rand.nextBytes(m_upRand);
		m_rand.nextBytes(m_downRand);
	}
	
	public static NetworkConfig Instance(){
		return s_instance;
	}
	
    public boolean IsUpDelay(){
    	return OutDelay > 0; 
    }
    
    public boolean IsDownDelay(){
    	return InDelay > 0; 
    }
    
    public boolean isUDPActive(){
    	// Protocol is a bit mask, and a value of 3 enables both TCP and UDP.
    	return (this.Protocol & UDP ) > 0;
    }
    
    public boolean isTCPActive(){
    	return (this.Protocol & TCP) > 0;
    }
    
    public boolean HasUpConfig(){
    	return OutDelay>0|| OutLoss > 0 || OutRate >0;
    }
	
    /**
     * This must run before any buffer read, because needDrop's post-increment can leave the index
     * equal to the length.
     */
    public void updateIndex(boolean isUp){   
 	   if (isUp) {
 		  if (m_upIndex >= m_upRand.length ) {
 			m_upIndex = 0;
 			m_rand.nextBytes(m_upRand);
 		   }
 	   }
 	   else 
 	   {
 		  if (m_downIndex >= m_downRand.length) {
 			  m_downIndex = 0;
 			  m_rand.nextBytes(m_downRand);
 		   }
 	   }                      
    }
	
	public boolean needDrop(boolean isUp){		
        updateIndex(isUp);
		return isUp ? needDropInternal(OutLoss, OutPass, OutRate, m_upIndex++, m_upRand)
                    : needDropInternal( InLoss,  InPass,  InRate, m_downIndex++, m_downRand);
	}
	
	public int getDelay(boolean isUp){
        updateIndex(isUp);
		int delay;
		if(isUp){
		    // The bias is added only when bits 0 and 4 of the random byte are both clear, which
		    // happens for about one packet in four: with OutDelay 100 and bias 50, those packets
		    // wait 150 ms and the rest 100 ms.
		    int step = (OutDelayBias>0 && (m_upRand[m_upIndex]&0x11)==0) ? OutDelayBias:0;
		    delay = OutDelay + step;
		}
		else {
		    int step = (InDelayBias>0 && (m_downRand[m_downIndex]&0x11)==0) ? InDelayBias:0;
		    delay = InDelay + step;
		}
		 
		return delay;
	}
    
    private boolean needDropInternal(int on,int off,int rate, int index, byte[] buffer) {
        int mod = on + off;
        // The on/off cycle follows the wall clock: with on 200 and off 800, mod is 1000, and
        // packets drop when the time mod 1000 is between 801 and 999.
        if ( mod > 0 && System.currentTimeMillis() %mod > off) {
            return true;
        }
            
        if(rate > 0){
            // The rate is scaled onto the signed byte range: rate 10 gives rt 12, and a byte from
            // -12 to 12 covers 25 of 256 values, about 9.8% loss.
            int rt = (int)(1.28f*rate);
            if (buffer[index] <= rt && buffer[index] >= -rt) {
               return true;
            }
        }
        return false;
    }
    

    private static String decodeText(String input)
    {
        StringBuilder builder=new StringBuilder();
        char[] encodeChars=input.toCharArray();
        for(int i=0;i<encodeChars.length;i++)
        {
            int t = i % 4;
            switch(t){
                case 0:
                    builder.append((char)(encodeChars[i]^0x26022));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x56a13d7f));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0x46eb8500));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }

}
