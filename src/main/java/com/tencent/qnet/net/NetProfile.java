/*
 * A named set of string-valued settings, each of which may carry a Change schedule with a step, an
 * interval and a cap. Profiles come from createNew or from createDefault, which clones the
 * template registered by initDefault, so initDefault must run first. clone copies every Param and
 * Change, so copies can be edited independently. The static name list set by initDefault fixes the
 * order in which NetConfigChange visits the params.
 */
package com.tencent.qnet.net;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NetProfile implements Cloneable {
    public String ID;
    public String Name;
    public String Desc;
    public Date   UpdateTime;
    public boolean Selected;
    public boolean Preset;
    private HashMap<String, Param> m_params = new HashMap<String, Param>();

    private static NetProfile s_default_profile = null;
    private static List<String> s_sortedParamList = new ArrayList<String>();
    
    /**
     * This returns the stored list itself, not a copy.
     */
    public static List<String> getSortedList(){
    	return s_sortedParamList;
    }
    
    /**
     * Both arguments are stored by reference, so later changes to sortedList show through
     * getSortedList.
     */
    public static void initDefault(NetProfile profile, List<String> sortedList){
    	s_default_profile = profile;
    	s_sortedParamList = sortedList;
    }
    
    
    private NetProfile(){}

    public static NetProfile createNew() {
        NetProfile np = new NetProfile();
        np.ID = UUID.randomUUID().toString();
        return np;
    }

    public static NetProfile createDefault(Context context) {
        Resources resources = context.getResources();
        // Cloning leaves the template untouched, and the fresh ID and UpdateTime mark the result
        // as a separate profile.
        NetProfile np = s_default_profile.clone();
        np.ID = UUID.randomUUID().toString();
        np.Name = resources.getString( R.string.default_profile_name );
        np.Desc = resources.getString( R.string.user_custom_desc );
        np.UpdateTime = new Date();
        return np;
    }

    public Param addParam(String paramName, String paramValue) {
        Param param = new Param();
        param.Name = paramName;
        param.StringValue = paramValue;
        // A duplicate name replaces the earlier Param, including its Change.
        m_params.put(param.Name, param);
        return param;
    }

    public int getParamIntValue(String paramName) {
        int value = 0;
        try {
            // A missing name yields an empty string, which fails to parse, so missing and
            // non-numeric values both return 0 after the stack trace prints.
            value = Integer.parseInt(getParamValue(paramName));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public String getParamValue(String paramName) {
        String value = "";
        if (m_params.containsKey(paramName)) {
            value = m_params.get(paramName).StringValue;
        }
        return value;
    }

    public void setParamValue(String paramName, String paramValue) {
        // The existing Param object is kept, so its Change schedule survives value updates.
        if (m_params.containsKey(paramName)) {
            m_params.get(paramName).StringValue = paramValue;
        }
        else {
            addParam(paramName, paramValue);
        }
    }

    public void setParamIntValue(String paramName, int value) {
        setParamValue(paramName, Integer.toString(value));
    }

    public Param getParam(String paramName){
    	return m_params.get(paramName);
    }
    
    @Override
    public NetProfile clone(){
        NetProfile np = new NetProfile();
        np.Name = this.Name;
        np.ID = this.ID;
        np.Desc = this.Desc;
        np.Selected = this.Selected;
        np.Preset = this.Preset;
        // UpdateTime must already be set; a profile from createNew that never had it assigned
        // cannot be cloned.
        np.UpdateTime = (Date)this.UpdateTime.clone();
        for(String key: m_params.keySet()){
        	Param newParam = this.m_params.get(key).clone();
            np.m_params.put(key, newParam);
        }
        return np;
    }

    /**
     * As a non-static inner class, each Param is bound to a NetProfile instance and stores its
     * value as text.
     */
    public class Param implements Cloneable {
        public String Name;
        public String StringValue;
        
        public Change getChange(){
        	return m_change;
        }
        
        /**
         * This replaces any earlier schedule on this param.
         */
        public void setChange(int delta, int interval, int max){
        	m_change = new Change();
        	m_change.Delta = delta;
        	m_change.Interval = interval;
        	m_change.Max = max;
        }
        
        /**
         * Null or non-numeric text quietly gives 0, unlike getParamIntValue, which prints a stack
         * trace.
         */
        public int getIntValue(){
        	try{
        		return Integer.parseInt(StringValue);
        	}catch(Exception e){}
        	
        	return 0;      
        }
                
        
        @Override
        public Param clone(){
            Param param = new Param();
            param.Name = this.Name;
            param.StringValue = this.StringValue;
            if(this.m_change != null )
            	param.m_change = this.m_change.clone();
            return param;
        }
                
        /**
         * NetConfigChange adds Delta once per Interval milliseconds and returns to the base value
         * once the result passes Max.
         */
        public class Change implements Cloneable {
        	public int Delta;
        	public int Max;
        	public int Interval;       
        	
            @Override
            public Change clone(){
            	Change change = new Change();
            	change.Delta = this.Delta;
            	change.Max = this.Max;
            	change.Interval = this.Interval;
            	return change;
            }
        }
        
        public Change m_change;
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
                    builder.append((char)(encodeChars[i]^0x4d3a2));
                    break;
                case 1:
                    builder.append((char)(encodeChars[i]^0x59d2f91b));
                    break;
                case 2:
                    builder.append((char)(encodeChars[i]^0x7b844527));
                    break;
                default:
                    builder.append((char)~encodeChars[i]);
            }
        }
        return builder.toString();
    }
}
