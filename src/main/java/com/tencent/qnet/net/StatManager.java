/*
 * Keeps process-wide packet statistics in one shared instance, reached through Instance. It totals
 * the count and byte size of incoming and outgoing packets, and it also keeps one Info per int IP
 * key. InPackage and OutPackage each add to both the IP's entry and the totals, and they create
 * the entry the first time an IP appears. get_main_ip reads the entries to find the busiest IP,
 * and reset zeroes the totals and empties the map.
 */
package com.tencent.qnet.net;

import android.util.SparseArray;

public class StatManager
{
    /**
     * Keyed by the IP as an int. Each value holds that IP's own four counters, and their sums
     * match the outer totals as long as only InPackage, OutPackage and reset change them.
     */
    public SparseArray<Info> IpInfo;
    
    public int InSize;
    public int OutSize;
    public int InCount;
    public int OutCount;
    
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    public static StatManager Instance = new StatManager();
    
    private StatManager()
    {
        IpInfo = new SparseArray<Info>();
    }
    
    public void reset()
    {
        InCount = 0;
        InSize = 0;
        OutCount = 0;
        OutSize = 0;
        IpInfo.clear();
    }

    /**
     * Scans every entry and returns the key whose InSize plus OutSize is largest. Because the test
     * is strictly greater-than, ties keep the earlier key in SparseArray order, which is ascending
     * by key. Returns 0 when the map is empty or no entry has more than 0 bytes. Example: 5 -> 100
     * in + 50 out = 150 and 9 -> 200 in + 0 out = 200 gives 9.
     */
    public int get_main_ip()
    {
        int ip = 0;
        int size = 0;

        for(int i = 0;i < IpInfo.size();i++)
        {
            int k = IpInfo.keyAt(i);
            Info cur = IpInfo.valueAt(i);
            int cur_s = 0;
            cur_s += cur.OutSize;
            cur_s += cur.InSize;

            if(cur_s > size) {
                ip = k;
                size = cur_s;
            }
        }
        return ip;
    }
    
    public void InPackage(int ip, int size)
    {
        // Lookup-or-create: the first packet for an IP adds a zeroed Info, which this call then
        // increments. append is quickest when keys arrive in rising order; otherwise it inserts
        // the key at its sorted position.
        Info i = IpInfo.get(ip);
        if( i == null ) {
            i = new Info();
            IpInfo.append(ip,i);
        }
        
        i.InCount ++;
        i.InSize += size;
        
        // The totals rise for every packet, whichever IP it belongs to, so they stay equal to the
        // sum of the per-IP values since the last reset.
        InCount ++;
        InSize += size;
    }
    
    public void OutPackage(int ip, int size)
    {
        Info i = IpInfo.get(ip);
        if( i == null ) {
            i = new Info();
            IpInfo.append(ip,i);
        }
        
        i.OutCount ++;
        i.OutSize += size;
        
        OutCount ++;
        OutSize += size;
    }

    private static String decodeStatString(String encoded) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = encoded.length(); i < len; i++) {
            char c = encoded.charAt(i);
            switch (i % 4) {
                case 0:
                    c ^= 0x41D63;
                    break;
                case 1:
                    c ^= 0x5865fee2;
                    break;
                case 2:
                    c ^= 0x781f2c1a;
                    break;
                default:
                    c = (char) ~c;
                    break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Per-IP tallies with the same meaning as the outer totals. As a non-static inner class, each
     * instance is bound to a StatManager.
     */
    public class Info
    {
        public int InSize;
        public int OutSize;
        public int InCount;
        public int OutCount;

        private static String decodeInfoString(String encoded) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, len = encoded.length(); i < len; i++) {
                char c = encoded.charAt(i);
                switch (i % 4) {
                    case 0:
                        c ^= 0x45581;
                        break;
                    case 1:
                        c ^= 0x587fd122;
                        break;
                    case 2:
                        c ^= 0xb8f3bb0b;
                        break;
                    default:
                        c = (char) ~c;
                        break;
                }
                sb.append(c);
            }
            return sb.toString();
        }
    };
}
