/*
 * Writes text lines to a named file in the app's external cache directory. The constructor only
 * resolves the path, open creates or truncates the file, and write adds a line plus a newline.
 * Every step catches and prints its own errors, and write does nothing until open has succeeded.
 */
package com.tencent.qnet.net;

import android.content.Context;

import com.tencent.qnet.global.QnetApplication;

import java.io.File;
import java.io.FileOutputStream;

public class NetLog {
	
	private Context m_context;
	private File m_log_file;
	private FileOutputStream m_out;
	
	public NetLog(String file_name){	
		m_context = QnetApplication.getContext();
		try{
			if(m_context != null){
				// Without a context, m_log_file stays null and open returns false.
				m_log_file =new File(m_context.getExternalCacheDir(),file_name);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean open(){
		try{
			if(m_log_file != null){
				// The stream opens without the append flag, so any earlier contents are replaced.
				m_out = new FileOutputStream(m_log_file);
				return true;
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public void close(){
		try{
			if(m_out != null)
				m_out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void write (String line){
		try{
		if(m_out != null){
			// getBytes encodes with the platform default charset.
			m_out.write(line.getBytes());
			m_out.write('\n');
		}
		}catch(Exception e){
			e.printStackTrace();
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
                    builder.append((char)(encodeChars[i]^0x3add8));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x58461983));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0xe8d623b5));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }
}
