/*
 * Runs a background thread that, about once a millisecond, moves NetworkConfig fields along the
 * stepped schedules in the current profile. For each name in NetProfile's sorted list whose param
 * has a Change, it computes the value due from the time elapsed since the loop began. It then
 * writes that value by reflection into NetworkConfig's public int field of the same name.
 * setCurrentProfile must come before start, because run reads m_profile on its first pass.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.lang.reflect.Field;
import java.util.List;

public class NetConfigChange implements Runnable {
	
	private NetworkConfig m_config = null;
	private volatile Thread m_thread;
	private volatile boolean m_running = true;
	private NetProfile  m_profile = null;
	
	public static NetConfigChange Instance=new NetConfigChange();
	
	private NetConfigChange(){
		m_config = NetworkConfig.Instance();
	}
	
	public void setCurrentProfile(NetProfile profile){
		// Keeping a clone means later edits to the caller's profile do not change the running
		// schedule.
		m_profile = profile.clone();
	}
	
	public void start() {
		if(m_thread==null){
			m_thread=new Thread(this);
			m_running = true;
			m_thread.start();
		}
	}
	
	public void stop(){
		m_running = false;
		m_thread = null;
	}
	
	@Override
	public void run() {

		long lastTime = System.currentTimeMillis();
		
		try{
			// stop nulls m_thread, which ends this loop and lets a later start launch a fresh
			// thread. The identity check also ends an older thread that a newer one has replaced.
			while(m_running && m_thread == Thread.currentThread()){			
				long currTime = System.currentTimeMillis();
				
				List<String> sorted_name = NetProfile.getSortedList();
				
				for(int i=0;i< sorted_name.size(); ++i){
					String item_name = sorted_name.get(i);
					
					NetProfile.Param pf = m_profile.getParam(item_name);
					NetProfile.Param.Change pc = pf.getChange();
					if(pc == null)
						continue;				
					
					// Param names must match public int fields of NetworkConfig; any other name
					// throws, and the catch ends the thread.
					Field field = m_config.getClass().getField(pf.Name);
					int value = field.getInt(m_config);					
					
					if(pc.Max > pf.getIntValue()){
						// value cycles from the base value up to Max, one Delta per elapsed Interval since start
						int config_num = pf.getIntValue();
						// Example with base 100, Delta 50, Max 200 and Interval 1000: after 2500
						// ms two steps give 200, and after 3500 ms a third step gives 250, which
						// exceeds Max and resets to 100.
						for(long ct= lastTime; currTime - ct > pc.Interval; ct += pc.Interval){
							config_num += pc.Delta;
							if(config_num > pc.Max){
								config_num = pf.getIntValue();
							}
						}
						
						// The field is written only when its value changes.
						if(config_num != value){
							field.setInt(m_config, config_num);
						}						
					}
				}
				
				Thread.sleep(1);
			}						
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG,decodeText("").intern()+e.getMessage());
		}	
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
                    builder.append((char)(encodeChars[i]^0x40be6));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x58641af7));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0x52769479));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }

}
