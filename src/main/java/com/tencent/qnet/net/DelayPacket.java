/*
 * Holds one copied packet with the wall-clock millisecond time it may be sent, and orders packets
 * by that time so a priority queue hands out the earliest due packet first.
 */
package com.tencent.qnet.net;

class DelayPacket implements Comparable<DelayPacket>{
	public DelayPacket(byte[] packet,long time){
		this.Packet=packet;
		this.SendTime=time; 
	}

	public byte[] Packet;
	public long SendTime;
	@Override
	public int compareTo(DelayPacket another) {
		if(this.SendTime<another.SendTime){
			return -1;
		}else if(this.SendTime>another.SendTime){
			return 1;
		}
		return 0;
	}

    /**
     * Each char at position 0, 1 or 2 mod 4 is XORed with its own constant, and every fourth char
     * is bit-inverted; the char cast keeps the low 16 bits.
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
                    builder.append((char)(encodeChars[i]^0x35315));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x581ea840));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0x1f2b97b7));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }
}
